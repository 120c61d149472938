/*
 * Tests the crop screen as MainActivity or a camera photo would open it: which image it shows, how
 * it scales and turns it, what Done writes and starts, and how it behaves on undecodable data.
 * Images come from MainActivityTest.writeImage, a solid 40x20 bitmap unless a size is given,
 * written into the app's cache directory.
 */
package com.eldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CropperActivityTest {

	/** The crop screen as MainActivity opens it for an image shared from another app. */
	private static CropperActivity openCropper(File image) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, send).setup().get();
		// MainActivity answers the share by starting the crop screen, so its next started intent
		// carries the extras CropperActivity really receives.
		Intent crop = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(CropperActivity.class, crop).setup().get();
	}

	private static File cacheFile(String name) {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	}

	/** What the crop window holds when MainActivity opens the crop screen on a camera photo. */
	private static Bitmap cropOfCameraPhoto(File photo) {
		// Built directly rather than through MainActivity, so each test controls the exact file
		// and its EXIF data.
		Intent crop = new Intent(RuntimeEnvironment.getApplication(), CropperActivity.class)
				.putExtra("filePath", photo.getPath()).putExtra("fileUri", Uri.fromFile(photo).toString())
				.putExtra("is_from_camera", true);
		CropperActivity activity = Robolectric.buildActivity(CropperActivity.class, crop).setup().get();
		return ((CropImageView) activity.findViewById(R.id.cropImageView)).getCroppedImage();
	}

	@Test
	public void doneWritesTheRotatedCropOverTheFileAndOpensUpload() throws IOException {
		CropperActivity activity = openCropper(MainActivityTest.writeImage(cacheFile("in.png"), Bitmap.CompressFormat.PNG));
		PausedExecutorService executor = new PausedExecutorService();
		// The executor must be installed before Done is tapped so the task Done starts queues on
		// it instead of running at once; runAll then does the background work, and idling the main
		// looper delivers its result on the main thread.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		activity.findViewById(R.id.btnRotate).performClick();
		// Idling lets Rotate finish before Done is tapped, so Done saves the turned image.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.btnDone).performClick();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		String filePath = activity.getIntent().getStringExtra("filePath");
		Bitmap written = BitmapFactory.decodeFile(filePath);
		// The 40x20 image turned upright, less the crop window's margin
		assertEquals(16, written.getWidth());
		assertEquals(32, written.getHeight());
		// The input was PNG, so this shows the crop is re-encoded as JPEG at the same path.
		assertTrue(MainActivityTest.isJpeg(new File(filePath)));
		Intent upload = shadowOf(activity).getNextStartedActivity();
		assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(filePath, upload.getStringExtra("filePath"));
		assertEquals(activity.getIntent().getStringExtra("fileUri"), upload.getStringExtra("fileUri"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void imageIsShownTurnedByItsExifOrientation() throws IOException {
		File image = MainActivityTest.writeImage(cacheFile("in.jpg"), Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(image.getAbsolutePath());
		// ORIENTATION_ROTATE_90 on a 40x20 file yields the same 16x32 as a manual Rotate, which
		// shows the EXIF turn is applied before display.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Bitmap shown = cropOfCameraPhoto(image);
		assertEquals(16, shown.getWidth());
		assertEquals(32, shown.getHeight());
	}

	@Test
	public void largeCameraPhotoIsShownAtAFractionThatFitsTheScreen() throws IOException {
		File photo = MainActivityTest.writeImage(cacheFile("photo.jpg"), Bitmap.CompressFormat.JPEG, 3000, 2000);
		Bitmap shown = cropOfCameraPhoto(photo);
		// A quarter of each side, 750x500, less the crop window's margin
		assertEquals(600, shown.getWidth());
		assertEquals(400, shown.getHeight());
	}

	@Test
	public void unreadableImageShowsToastAndCancelCloses() throws IOException {
		File notAnImage = cacheFile("broken.jpg");
		try (FileWriter writer = new FileWriter(notAnImage)) {
			writer.write("not an image");
		}
		// As on a device, undecodable data gives no bitmap
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Intent crop = new Intent(RuntimeEnvironment.getApplication(), CropperActivity.class)
				.putExtra("filePath", notAnImage.getPath()).putExtra("fileUri", Uri.fromFile(notAnImage).toString());

		CropperActivity activity = Robolectric.buildActivity(CropperActivity.class, crop).setup().get();
		assertEquals("Unable to load image, please try again", ShadowToast.getTextOfLatestToast());
		// The crop view is hidden rather than left empty.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.cropImageView).getVisibility());
		// With no image, Rotate and Done do nothing
		activity.findViewById(R.id.btnRotate).performClick();
		activity.findViewById(R.id.btnDone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Idling the looper first gives any posted work the chance to start an activity, so null
		// here means Done did nothing.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		activity.findViewById(R.id.btnCancel).performClick();
		assertTrue(activity.isFinishing());
	}
}
