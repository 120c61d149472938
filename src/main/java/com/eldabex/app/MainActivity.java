/*
 * Home screen that gets a photo from the camera, the gallery or another app's share, and sends it
 * on. Camera and gallery requests go out through startActivityForResult and come back in
 * onActivityResult, keyed by the three request codes. When external storage is mounted, the other
 * app is told to write straight into fileUriExternal. Otherwise the image comes back as a small
 * bitmap or a content URI. Those images, and shared ones, are re-encoded into a new timestamped
 * file and passed to CropperActivity. A gallery pick that was already written to fileUriExternal
 * goes straight to UploadActivity. fileUriExternal must survive until the result arrives, so it is
 * saved and restored with the instance state.
 */
package com.eldabex.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {

	private Button btnGallery, btnCamera, btnPriceGrabber;
	/**
	 * Request codes that onActivityResult switches on; the two camera codes record whether the
	 * photo was written to fileUriExternal or returned inline in the result intent.
	 */
	private static final int CAMERA_CAPTURE_INTERNAL = 555;
	private static final int CAMERA_CAPTURE_EXTERNAL = 666;
	private static final int GALLERY_IMAGE = 777;

	/**
	 * Static so that the static getOutputMediaFileExternal can show a toast; it is set in onCreate
	 * before any file is created.
	 */
	private static Context mContext;
	/**
	 * Captured once in onCreate; every later choice between external files and inline data uses
	 * this snapshot, not the live storage state.
	 */
	private boolean isExternalStorageWritable;
	/**
	 * Destination passed to the camera or gallery as EXTRA_OUTPUT and read back when the result
	 * arrives.
	 */
	public Uri fileUriExternal;
	
	public static final String APP_LINK = "https://play.google.com/store/apps/details?id=com.eldabex.app";
	
	/********** AppRater Configuration **********/
	private static final int DAYS_BEFORE_PROMPT = 3;
	private static final int LAUNCHES_BEFORE_PROMPT = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Assigned first so that the file helpers and the alert dialog, which use mContext, always
		// see this activity.
		mContext = MainActivity.this;
		// Restores the pending output URI if the activity was recreated while the camera or
		// gallery was open; without it the CAMERA_CAPTURE_EXTERNAL result would find null.
		if (savedInstanceState != null) {
			fileUriExternal = savedInstanceState.getParcelable("fileUriExternal");
		}
		
		/** Initialise controls */
		btnGallery = (Button) findViewById(R.id.btnGallery);
		btnGallery.setOnClickListener(this);

		btnCamera = (Button) findViewById(R.id.btnCamera);
		btnCamera.setOnClickListener(this);
		
		btnPriceGrabber = (Button) findViewById(R.id.btnPriceGrabber);
		btnPriceGrabber.setOnClickListener(this);
		
		/** Check whether external storage available for writing */
		isExternalStorageWritable = isExternalStorageWritable();
		L.v("isExternalStorageWritable-->" + isExternalStorageWritable);
		
		showAppRaterDialog();
		
		// Get intent, action and MIME type  
		if (getIntent().getExtras()!=null) {
		    Intent intent = getIntent();
		    String action = intent.getAction();
		    String type = intent.getType();
		
		    if (Intent.ACTION_SEND.equals(action) && type != null) 
		    {
		        if (type.startsWith("image/")) {
		            handleSendImage(intent); // Handle single image being sent
		        }
		    }
		    // Ignore else case
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("fileUriExternal", fileUriExternal);
	}

	private void handleSendImage(Intent intent) {
	    
		Bundle extra = intent.getExtras();
		if(extra != null)
		{
		    // The shared image arrives as a URI in EXTRA_STREAM; it is copied into this app's own
		    // file before cropping, so later steps never depend on the sender's URI.
		    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		    
		    if (imageUri != null) {
			    /** Try saving and cropping the image here */
			    L.v("imageUri from other APP-->" +imageUri);
			    if(imageUri.getPath().toString() != null && imageUri.getPath().toString() != "") {
			    	saveImageFromUri(imageUri);
			    }
		    }
		    else
		    {
		    	L.v("imageUri = null");
		    }
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGallery:
			if(isConnected()) {
				openGallery();
			} else {
				showAlertDialog();
			}
		break;
		case R.id.btnCamera:
			if(isConnected()) {
				openCamera();
			} else {
				showAlertDialog();
			}		
		break;
		// Needs no image, so it skips the connection check.
		case R.id.btnPriceGrabber:
			Intent intent = new Intent(this, PriceGrabberActivity.class);
			startActivity(intent);
		break;
		 
		default:
			break;
		}
	}

	private void openCamera() {
		try {
			// With EXTRA_OUTPUT the camera writes the full-size photo into the new file and
			// returns no data; without it the result intent carries only a small bitmap under
			// "data".
			if (isExternalStorageWritable) {
				fileUriExternal = getOutputMediaExternalFileUri();

				if (fileUriExternal != null && fileUriExternal.toString() != "") {
					Intent captureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							fileUriExternal);
					startActivityForResult(captureIntent,
							CAMERA_CAPTURE_EXTERNAL);
				} else {
					Toast.makeText(mContext, "Unable to create file", Toast.LENGTH_LONG).show();
				}
			} else {
				Intent captureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(captureIntent, CAMERA_CAPTURE_INTERNAL);
			}
		} catch (ActivityNotFoundException anfe) {
			// display an error message
			String errorMessage = "This device doesn't have camera!";
			// Reached when startActivityForResult finds no installed app that handles the capture
			// intent.
			Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	private void openGallery() {
		// The picker is asked to crop and to write into fileUriExternal; whether it does so
		// depends on the picker, so onActivityResult checks the file before using it.
		if (isExternalStorageWritable) {
			fileUriExternal = getOutputMediaExternalFileUri();
			if (fileUriExternal != null) {
				// create new Intent
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				photoPickerIntent.setType("image/*");
				photoPickerIntent.putExtra("crop", "true");
				photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						fileUriExternal);

				startActivityForResult(photoPickerIntent, GALLERY_IMAGE);
			} else {
				L.v("fileUri = null");
			}
		} else {
			// Create intent to Open Image applications like Gallery, Google
			// Photos
			Intent galleryIntent = new Intent();
			// No output file is offered on this path, so the picked image comes back only as a
			// content URI in the result data.
			galleryIntent.setType("image/*");
			galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

			startActivityForResult(Intent.createChooser(galleryIntent,
					"Select Picture"), GALLERY_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		// Inline result: the bitmap under "data" is saved to internal storage and then sent to the
		// cropper.
		case CAMERA_CAPTURE_INTERNAL:
			if (resultCode == RESULT_OK) {

				// get the captured image
				Bitmap thePic = imageReturnedIntent.getExtras().getParcelable(
						"data");

				if (thePic != null) {
					saveImageFromBitmap(thePic);
				} else {
					L.v("Bitmap null");
				}

			} else if (resultCode == RESULT_CANCELED) {
				// user cancelled Image capture
				L.v("User cancelled image capture");
			} else {
				// image capture failed, advise user
				Toast.makeText(getApplicationContext(),
						"Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
			}
		break;

		case CAMERA_CAPTURE_EXTERNAL:
			// The photo is already in fileUriExternal, so only its path and URI string are
			// forwarded, with flags marking it as a camera capture.
			if (resultCode == RESULT_OK) {

				// get the Uri for the captured image
				if (fileUriExternal != null) {
					Intent intentLaunchActivity = new Intent(this,
							CropperActivity.class);
					intentLaunchActivity
							.putExtra("filePath", fileUriExternal.getPath());
					intentLaunchActivity.putExtra("fileUri",
							fileUriExternal.toString());
					intentLaunchActivity.putExtra("is_from_camera", true);
					intentLaunchActivity.putExtra("is_shared_from_app", false);
					startActivity(intentLaunchActivity);
				} else {
					L.v("fileUri = null");
					Toast.makeText(mContext, "191 fileUri = null",
							Toast.LENGTH_LONG).show();
				}

			} else if (resultCode == RESULT_CANCELED) {
				// user cancelled Image capture
				L.v("User cancelled image capture");
			} else {
				// image capture failed, advise user
				Toast.makeText(getApplicationContext(),
						"Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
			}
		break;

		case GALLERY_IMAGE:
			L.v("GALLERY_IMAGE");
			if (resultCode == RESULT_OK) {

				// A non-empty output file means the picker cropped and wrote the image itself, so
				// cropping is skipped and upload starts. File.length() returns 0 for a missing
				// file. Example: a picker that ignores EXTRA_OUTPUT leaves length 0, so the URI in
				// the result data is re-encoded instead.
				if (isExternalStorageWritable && fileUriExternal != null && new File(fileUriExternal.getPath()).length() > 0) {
					launchUploadActivity(fileUriExternal);
				} else {
					// Get the Image from data, also when the gallery did not write to the output file
					Uri sourceUri = imageReturnedIntent.getData();
					if (sourceUri != null) {
						saveImageFromUri(sourceUri);
					} else {
						L.v("sourceUri = null");
					}
				}
			} else {
				L.v("RESULT_NOT_OK");
			}

		break;
		}
	}

	private void startCropActivity(final Uri file) {

		// Asks the media scanner to index the new file; the scan is asynchronous and the cropper
		// starts without waiting for it.
		MediaScannerConnection.scanFile(this, new String[] {file.getPath()},
				new String[] { "image/jpeg"}, null);

			Intent intentLaunchActivity = new Intent(this, CropperActivity.class);
			intentLaunchActivity.putExtra("filePath", file.getPath());
			intentLaunchActivity.putExtra("fileUri", file.toString());
			// Every image that reaches this method gets these flags, including camera thumbnails
			// and gallery fallbacks.
			intentLaunchActivity.putExtra("is_from_camera", false);
			intentLaunchActivity.putExtra("is_shared_from_app", true);
			startActivity(intentLaunchActivity);
	}

	private void launchUploadActivity(final Uri file) {
		// Does nothing unless the URI has a non-null path, so a failed file creation never opens
		// the upload screen.
		if (file != null && file.getPath() != null && file.getPath() != "") {
			Intent intentLaunchActivity = new Intent(MainActivity.this,
					UploadActivity.class);
			intentLaunchActivity.putExtra("filePath", file.getPath());
			intentLaunchActivity.putExtra("fileUri", file.toString());
			startActivity(intentLaunchActivity);
		}
	}

	public Uri getOutputMediaInternalFileUri() {
		// Builds a file URI for a name in the app's private files directory; the file itself is
		// created only when something writes to it.
		Uri uri = Uri.fromFile(getOutputMediaFileInternal());
		L.v("uri-->" + uri);
		return uri;
	}

	public Uri getOutputMediaExternalFileUri() {
		File mediaFile = getOutputMediaFileExternal();
		// Null when the picture directory could not be created; every caller tests for this before
		// using the URI.
		Uri uri = mediaFile != null ? Uri.fromFile(mediaFile) : null;
		L.v("uri-->" + uri);
		return uri;
	}

	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state counts; read-only, shared or absent media return false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/*
	 * Create a media file name
	 */
	public File getOutputMediaFileInternal() {
		File mediaFile = null;
		try {
			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
			String imageFileName = "IMG_" + timeStamp;
			// Unlike the external name, no extension is added here.
			mediaFile = new File(mContext.getFilesDir(), imageFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mediaFile;
	}

	/*
	 * Create a media file name
	 */
	private static File getOutputMediaFileExternal() {

		File mediaFile = null;
		try {
			// to this path add a new directory path
			File dir = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					Config.IMAGE_DIRECTORY_NAME);

			// create this directory if not already created
			if (!dir.exists() && !dir.mkdirs()) {
				// failed to create directory
				L.v("Oops! Failed to create ImgSearch directory");
				Toast.makeText(mContext, "Oops! Failed to create ImgSearch directory",
						Toast.LENGTH_LONG).show();
			} else {

				// Create a media file name
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
				String imageFileName = "IMG_" + timeStamp;
				String fileName = imageFileName + ".jpg";
				String targetPath = dir.getPath() + File.separator + fileName;

				mediaFile = new File(targetPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mediaFile;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_share) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Take a look at \"Search By An Image\" - " + APP_LINK);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "Share to others"));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void showAppRaterDialog() {
		// Built again on every onCreate; the day and launch thresholds and the phrase resources
		// are set before show() is called.
		AppRater appRater = new AppRater(this);
		appRater.setDaysBeforePrompt(DAYS_BEFORE_PROMPT);
		appRater.setLaunchesBeforePrompt(LAUNCHES_BEFORE_PROMPT);
		appRater.setPhrases(R.string.rate_title, R.string.rate_explanation, R.string.rate_now, R.string.rate_later, R.string.rate_never);
		appRater.show();
	}

	// Always reports a connection as available
		private boolean isConnected() {
			return true;
		}
		
		private void showAlertDialog() {
			// Built on mContext, which is this activity; the Settings button opens the system
			// settings screen.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
			alertDialog.setTitle("Internet Not Available");
			alertDialog.setMessage("Please connect to internet and try again.");

			alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {						
					startActivity(new Intent(Settings.ACTION_SETTINGS));
				}
			});

			alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			});

			alertDialog.show();
		}
		
		private void saveImageFromUri(Uri imageUri) {
			Uri fileUri = null;
			try {
				// Decodes at the largest power-of-two fraction of full size whose longer side stays
				// within twice the screen's longer side, so that a camera photo fits in the heap
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass only fills outWidth and outHeight, without allocating pixels. The
				// stream is then closed and reopened, because decoding used it up.
				options.inJustDecodeBounds = true;
				InputStream inputStream = mContext.getContentResolver().openInputStream(imageUri);
				BitmapFactory.decodeStream(inputStream, null, options);
				inputStream.close();
				int maxSide = 2 * Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
				options.inSampleSize = 1;
				// Example: on a 1080x1920 screen maxSide is 3840. A 4000x3000 photo gives 4000 >
				// 3840 at size 1, then 2000 at size 2, so it decodes at 2000x1500.
				while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
					options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				inputStream = mContext.getContentResolver().openInputStream(imageUri);
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
				inputStream.close();
				// decodeStream returns null for data it cannot read; throwing here skips both the
				// save and the cropper, because fileUri is still null.
				if (bitmap == null) {
					throw new IOException("Unable to decode " + imageUri);
				}
				if(isExternalStorageWritable) {
					fileUri = getOutputMediaExternalFileUri();
				} else {
					fileUri= getOutputMediaInternalFileUri();
				}
				if (fileUri == null) {
					throw new IOException("Unable to create file");
				}
			    OutputStream outputStream = new FileOutputStream(fileUri.getPath());
			    // Re-encoded as JPEG at quality 80 into the new file, whatever the source format
			    // was.
			    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
			    outputStream.flush();
			    outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs after the try, so the cropper starts only when a destination URI was obtained
			// before any exception.
			if (fileUri != null && fileUri.getPath().toString() != null && fileUri.getPath().toString() != "") {
				startCropActivity(fileUri);
			}
		}
		
		private void saveImageFromBitmap(Bitmap thePic) {
			try {
				// Thumbnail bitmaps always go to internal storage, whatever the external state,
				// and are written as lossless PNG.
				Uri fileUri = getOutputMediaInternalFileUri();
				 if (fileUri != null) {
					 FileOutputStream fos = null;
					 try {
					      fos = new FileOutputStream(fileUri.getPath());
				    	   if (fos != null) {
				             thePic.compress(Bitmap.CompressFormat.PNG, 100, fos);
				         }
					    } catch (IOException e) {
					      L.e("Cannot open file: " + e);
					    } catch (Exception e) {
					    	L.e("Cannot open file: " + e);
					    } finally {
				        // Always close the FileOutputStream
				    	  try {
				    		  L.v("Flush called");
			    		  	  if(fos != null)
			    		  	  {
			    		 	  fos.flush();
			                  fos.close();
			                  // The bitmap is recycled only after its bytes are written and the
			                  // stream closed; after this it must not be drawn or compressed
			                  // again.
			                  thePic.recycle();
			    		  	  }
			    		  } catch (IOException ex) 
	    		  	  {
			        		ex.printStackTrace();
	    		  	  }
				      }
				}
				if(fileUri != null && fileUri.getPath().toString() != null && fileUri.getPath().toString() != "") {
					startCropActivity(fileUri);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
}
