/*
 * Shrinks a received image file in place and uploads it as a multipart POST, then opens the search
 * results for the name the server returns. onCreate reads the path. previewMedia re-encodes and
 * downsamples the file until it is within Config.MAX_IMAGE_SIZE bytes and shows it.
 * startUploadTask then runs UploadFileToServer on a background thread. A response containing IMG_
 * leads to ImageSearchResultActivity; anything else is shown with a retry button that starts a
 * fresh task. The file is overwritten before upload, so the shrunk version is what gets sent.
 */
package com.eldabex.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadActivity extends ActionBarActivity implements View.OnClickListener {

	private TextView textViewMessage;
	private ImageView imgPreview;
	private ProgressBar progressBar;
	private UploadFileToServer uploadFileTask;
	private Button btnRetry;
	/**
	 * Preview bitmap; it is recycled in startSearchActivity before this activity finishes.
	 */
	private Bitmap bitmap;

	public static Uri fileUriStatic = null;

	/**
	 * Total multipart length in bytes, set just before the request runs and read by the progress
	 * listener on the worker thread.
	 */
	private long totalSize = 0;

	// Image file path
	private String filePath = null;
	/**
	 * Only passed on to the results screen.
	 */
	private Uri fileUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);

		imgPreview = (ImageView) findViewById(R.id.imgPreview);
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		btnRetry = (Button) findViewById(R.id.btnRetry);
		btnRetry.setOnClickListener(this);

		// Receiving the data from previous activity
		Intent i = getIntent();

		// image file path
		filePath = i.getStringExtra("filePath");
		fileUri = Uri.parse(i.getStringExtra("fileUri"));

		L.v("filePath-->" + filePath);
		// Displaying the image on the screen
		if (filePath != null) {
			previewMedia();

		} else {
			Toast.makeText(getApplicationContext(),
					"Sorry, file path is missing!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Displaying captured image on the screen
	 * */
	private void previewMedia() {
		imgPreview.setVisibility(View.VISIBLE);

		File file = new File(filePath);
		long fileSize = file.length();
		L.v("fileSize BEFORE-->" + fileSize);

		try {
			// bitmap factory
			BitmapFactory.Options options1 = new BitmapFactory.Options();
			options1.inPreferredConfig = Bitmap.Config.ARGB_8888;

			bitmap = BitmapFactory.decodeFile(filePath, options1);
			if (bitmap == null) {
				throw new IOException("Unable to decode " + filePath);
			}

			// Compress image using quality-100
			OutputStream outputStreamCompressed = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
					outputStreamCompressed);
			outputStreamCompressed.flush();
			outputStreamCompressed.close();

			fileSize = file.length();
			L.v("fileSize AFTER-->" + fileSize);

			// Compare file is bigger than 1MB
			if (fileSize > Config.MAX_IMAGE_SIZE) {
				L.v("TRUE fileSize > 1000000");
				// Each pass decodes the file just written at half width and height and rewrites it
				// at quality 80, leaving a quarter of the pixels. Example: a 4000x3000 file over
				// the limit becomes 2000x1500, then 1000x750 if it is still too large.
				while (fileSize > Config.MAX_IMAGE_SIZE) {
					L.v("Downsampling...");
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					options.inSampleSize = 2;
					bitmap = BitmapFactory.decodeFile(filePath, options);
					if (bitmap == null) {
						throw new IOException("Unable to decode " + filePath);
					}

					// Compress image using quality-80
					OutputStream outputStream = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
							outputStream);
					outputStream.flush();
					outputStream.close();

					fileSize = file.length();
					L.v("fileSize-->" + fileSize);
				}
			} else {
				L.v("FALSE fileSize > 1000000");
			}

			imgPreview.setImageBitmap(bitmap);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// start upload
		startUploadTask();
	}

	private void startUploadTask() {
		// hide the corresponding button
		btnRetry.setVisibility(View.GONE);

		// showing the progress bar
		textViewMessage.setText("Uploading File...");
		textViewMessage.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		uploadFileTask = new UploadFileToServer();
		uploadFileTask.execute();
	}

	/**
	 * Uploading the file to server
	 * */
	private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			L.v("onPreExecute()");
		}

		@Override
		protected String doInBackground(Void... params) {
			return uploadFile();
		}

		@SuppressWarnings("deprecation")
		private String uploadFile() {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Config.FILE_UPLOAD_URL);

			String responseString = null;
			try {
				AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
						new AndroidMultiPartEntity.ProgressListener() {

							@Override
							public void transferred(long num) {
								// Example: 512000 of 2048000 bytes sent gives (512000 / 2048000) *
								// 100 = 25. The float cast avoids integer division, which would
								// give 0.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});

				File sourceFile = new File(filePath);

				// Adding file data to http body
				entity.addPart("image", new FileBody(sourceFile));

				// Set before execute, so progress callbacks divide by the real length rather than
				// by 0.
				totalSize = entity.getContentLength();
				httppost.setEntity(entity);

				// Making server call
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity r_entity = response.getEntity();

				int statusCode = response.getStatusLine().getStatusCode();
				// Only status 200 returns the body. Other codes and I/O failures become a message
				// string that reaches onPostExecute the same way.
				if (statusCode == 200) {
					// Server response
					responseString = EntityUtils.toString(r_entity);

				} else {
					responseString = "Error occurred! Http Status Code: "
							+ statusCode;
				}

			} catch (ClientProtocolException e) {
				responseString = e.toString();
			} catch (IOException e) {
				responseString = e.toString();
			}

			return responseString;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			L.v("Response from server-->" + result);
			// result should be the uploaded image name, starting with IMG_
			if (result.trim().contains("IMG_")) {
				startSearchActivity(result.trim());
			} else {
				L.v("Error uploading file");
				showErrorMessage(result);
			}
		}
	}

	private void startSearchActivity(String imageName) {
		// Frees the preview bitmap before the results screen loads. finish() removes this screen,
		// so Back from the results does not return here.
		if(bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
		System.gc();
		Intent imageSearchIntent = new Intent(this,
				ImageSearchResultActivity.class);
		imageSearchIntent.putExtra("image_name", imageName);
		imageSearchIntent.putExtra("filePath", filePath);
		imageSearchIntent.putExtra("fileUri", fileUri.toString());
		startActivity(imageSearchIntent);
		UploadActivity.this.finish();
	}

	private void showErrorMessage(String message) {
		btnRetry.setVisibility(View.VISIBLE);
		textViewMessage.setText(message);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cancelling means the platform skips onPostExecute, so no results screen or error view
		// appears after the user leaves.
		if (uploadFileTask != null) {
			L.v("Cancel uploadFileTask");
			uploadFileTask.cancel(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRetry:
			startUploadTask();
			break;

		default:
			break;
		}
	}
}
