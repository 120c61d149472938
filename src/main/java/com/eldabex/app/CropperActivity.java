/*
 * Lets the user crop and rotate an image, then saves the result and moves on to the upload screen.
 * onCreate reads the file path, content URI and camera flag from the intent. previewMedia decodes
 * the file at a reduced size and shows it turned by its EXIF orientation. The Done button starts
 * SaveCroppedImageTask, which writes the crop as JPEG to the content URI, frees the bitmaps, asks
 * the media scanner to rescan the path and launches UploadActivity with the same path and URI.
 * Cancel frees the bitmap and closes, and each button does nothing while myBitmap is null.
 */
package com.eldabex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class CropperActivity extends Activity implements View.OnClickListener {

	private FrameLayout btnDone, btnCancel, btnRotate;
	private Bitmap myBitmap;
	private Context mContext;
	private CropImageView cropImageView;
	/**
	 * Used for decoding, reading EXIF data and media scanning, while fileUri is the write target,
	 * so both must point to the same image.
	 */
	private String filePath = null;
	private Uri fileUri = null;
	/**
	 * Chooses the JPEG quality used when saving: 80 when true, 90 otherwise.
	 */
	private boolean isFromCamera;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cropper);

		mContext = this;

		cropImageView = (CropImageView) findViewById(R.id.cropImageView);
		btnDone = (FrameLayout) findViewById(R.id.btnDone);
		btnCancel = (FrameLayout) findViewById(R.id.btnCancel);
		btnRotate = (FrameLayout) findViewById(R.id.btnRotate);

		btnDone.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnRotate.setOnClickListener(this);

		cropImageView.setGuidelines(1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			cropImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		Intent intent = getIntent();
		filePath = intent.getStringExtra("filePath");
		fileUri = Uri.parse(intent.getStringExtra("fileUri"));
		isFromCamera = intent.getBooleanExtra("is_from_camera", false);

		mContext.getContentResolver().notifyChange(fileUri, null);
		previewMedia();

	}

	private void previewMedia() {
		// load a bitmap from the file and set it in the CropImageView
		final int rotate = getCameraPhotoOrientation(mContext, filePath);
		L.v("rotate-->" + rotate);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// Decodes at the largest power-of-two fraction of full size whose longer side stays within
		// twice the screen's longer side, so that a camera photo fits in the heap
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int maxSide = 2 * Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		options.inSampleSize = 1;
		// Integer halving example on a 1080x1920 screen, where maxSide is 3840: for a 4000x3000
		// photo, 4000/1 exceeds 3840, so the size becomes 2, and 4000/2 = 2000 stops the loop. If
		// the bounds pass fails, the outputs are -1, so the size stays 1.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		myBitmap = BitmapFactory.decodeFile(filePath, options);
		
		// decodeFile returns null for a missing or undecodable file, which leaves the crop view
		// unchanged and disables the buttons.
		if (myBitmap != null){
			cropImageView.setImageBitmap(myBitmap);
			cropImageView.rotateImage(rotate);
			cropImageView.setVisibility(View.VISIBLE);
		}else{
			L.v("myBitmap NULL");
			Toast.makeText(mContext, "Unable to load image, please try again", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancel:
			if (myBitmap != null) {
				myBitmap.recycle();
				myBitmap = null;
			}
			finish();
			break;

		case R.id.btnRotate:
			// Each tap adds 90 degrees to the current rotation; with no image there is nothing to turn or save.
			if (myBitmap != null) {
				cropImageView.rotateImage(90);
			}
			break;

		case R.id.btnDone:
			if (myBitmap != null) {
				new SaveCroppedImageTask().execute();
			}
			break;
		}
	}

	/**
	 * The crop is taken and written off the UI thread. Write errors are only logged, and
	 * onPostExecute still rescans the file and opens UploadActivity.
	 */
	private class SaveCroppedImageTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog dialog;
		Bitmap croppedImage;

		protected void onPreExecute() {
			dialog = ProgressDialog.show(CropperActivity.this, "",
					"Processing", true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			croppedImage = cropImageView.getCroppedImage();

			// With no file path nothing is written, yet the task still continues to the upload
			// screen.
			if (filePath != null) {
				OutputStream outstream = null;
				try {
					outstream = getContentResolver().openOutputStream(fileUri);
					if (outstream != null) {
						if (isFromCamera) {
							croppedImage.compress(Bitmap.CompressFormat.JPEG,
									80, outstream);

						} else {
							croppedImage.compress(Bitmap.CompressFormat.JPEG,
									90, outstream);
						}
					}
				} catch (IOException e) {
					L.e("Cannot open file: " + e);
				} catch (Exception e) {
					L.e("Cannot open file: " + e);
				} finally {
					// Flush and close run even after a failed compress, so the stream is released.
					try {
						L.v("Flush called");
						if (outstream != null) {
							outstream.flush();
							outstream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			return null;
		}

		/**
		 * Both bitmaps are recycled only after the write has finished in the background. finish()
		 * removes this screen, so Back from the upload screen does not return here.
		 */
		protected void onPostExecute(Void param) {

			super.onPostExecute(param);

			if (myBitmap != null) {
				myBitmap.recycle();
				myBitmap = null;
			}
			if (croppedImage != null) {
				croppedImage.recycle();
				croppedImage = null;
			}

			dialog.cancel();
			MediaScannerConnection.scanFile(CropperActivity.this,
					new String[] { filePath },
					new String[] { "image/jpeg" }, null);

			Intent intentLaunchActivity = new Intent(CropperActivity.this,
					UploadActivity.class);
			intentLaunchActivity.putExtra("filePath", filePath);
			intentLaunchActivity.putExtra("fileUri", fileUri.toString());
			startActivity(intentLaunchActivity);
			finish();
		}

	}

	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees. Every other value, including
	 * normal, mirrored or missing, gives 0. A missing or empty file also gives 0, and an exception
	 * shows a toast and returns 0.
	 */
	public int getCameraPhotoOrientation(Context context, String imagePath) {
		int rotate = 0;
		try {
			File imageFile = new File(imagePath);
			if (imageFile.exists()) {
				if (imageFile.length() > 0) {
					ExifInterface exif = new ExifInterface(
							imageFile.getAbsolutePath());
					if (exif != null) {
						int orientation = exif.getAttributeInt(
								ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL);

						switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotate = 270;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotate = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotate = 90;
							break;
						}

						L.v("Exif orientation: " + orientation);
					} else {
						L.v("(exif = null");
					}
				} else {
					L.v("imageFile.length() < 0");
				}
			} else {
				L.v("imageFile.exists() FALSE");
			}

		} catch (IOException ex) {
			Toast.makeText(mContext, "IO Exception", Toast.LENGTH_LONG).show();
			L.v("IO Exception");
			ex.printStackTrace();
		} catch (Exception e) {
			Toast.makeText(mContext, "Exif Exception", Toast.LENGTH_LONG)
					.show();
			L.v("Exif Exception");
			e.printStackTrace();
		}

		return rotate;
	}

}
