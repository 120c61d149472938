/*
 * Tests MainActivity's entry points through the intents it starts and the results it receives: the
 * launcher screen, the share menu, Gallery and Camera with and without mounted external storage,
 * images shared from other apps, and the price site button. Results are fed back with
 * receiveResult, which answers a request the activity started, so each test first takes that
 * request off the started queue. The static helpers also serve the other test classes: launch()
 * for AppRaterTest, writeImage and isJpeg for the crop tests.
 */
package com.eldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Uses the launcher intent from the package manager, so the start matches a tap on the icon,
	 * and each call creates a new activity over the same app data.
	 */
	static MainActivity launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.eldabex.app");
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	static File writeImage(File file, Bitmap.CompressFormat format) throws IOException {
		return writeImage(file, format, 40, 20);
	}

	static File writeImage(File file, Bitmap.CompressFormat format, int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The tests check only size and format, so the content is one solid colour.
		bitmap.eraseColor(Color.BLUE);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 90, out);
		}
		return file;
	}

	static boolean isJpeg(File file) throws IOException {
		try (FileInputStream in = new FileInputStream(file)) {
			// A JPEG starts with the bytes 0xFF 0xD8; the && skips the second read when the first
			// byte differs, and an empty file reads -1 and so gives false.
			return in.read() == 0xFF && in.read() == 0xD8;
		}
	}

	private static Intent nextStarted(Activity activity) {
		// Each call removes the intent it returns from the shadow's queue, so consecutive calls
		// see consecutive starts, and null once none are left.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launcherShowsTheThreeButtonsUnderMyApplication() {
		MainActivity activity = launch();
		// Confirms the manifest names MyApplication as the application class.
		assertTrue(activity.getApplication() instanceof MyApplication);
		assertEquals("Gallery", ((Button) activity.findViewById(R.id.btnGallery)).getText().toString());
		assertEquals("Camera", ((Button) activity.findViewById(R.id.btnCamera)).getText().toString());
		assertEquals("Price Grabber", ((Button) activity.findViewById(R.id.btnPriceGrabber)).getText().toString());
	}

	@Test
	public void shareStartsChooserWithStoreLink() {
		MainActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent chooser = nextStarted(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(MainActivity.APP_LINK));
	}

	@Test
	public void galleryWithoutExternalStorageCopiesPickedImageAsJpegThenCrops() throws IOException {
		MainActivity activity = launch();
		// External storage is left at Robolectric's default here, which these tests treat as not
		// mounted, unlike those that call setExternalStorageState.
		activity.findViewById(R.id.btnGallery).performClick();
		Intent chooser = nextStarted(activity);
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		File picked = writeImage(new File(activity.getCacheDir(), "picked.png"), Bitmap.CompressFormat.PNG);
		// The result must answer the chooser intent, since that is what the activity started, and
		// it carries the picked file as its data.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		Intent crop = nextStarted(activity);
		assertEquals(CropperActivity.class.getName(), crop.getComponent().getClassName());
		File copy = new File(crop.getStringExtra("filePath"));
		// A PNG was picked, so a JPEG in the files directory shows the image was decoded and saved
		// as a copy, not passed on.
		assertEquals(activity.getFilesDir(), copy.getParentFile());
		assertTrue(isJpeg(copy));
	}

	/** Taps the button, and the other app writes an image to EXTRA_OUTPUT. */
	private static Intent answerIntoOutputFile(MainActivity activity, int button, String action) throws IOException {
		activity.findViewById(button).performClick();
		Intent request = nextStarted(activity);
		assertEquals(action, request.getAction());
		Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The other app writes a JPEG at the EXTRA_OUTPUT path and returns an empty intent, so
		// MainActivity can find the image only through the output file it chose.
		writeImage(new File(output.getPath()), Bitmap.CompressFormat.JPEG);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
		return nextStarted(activity);
	}

	@Test
	public void galleryWithExternalStoragePicksIntoOutputFileThenUploads() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = launch();
		Intent upload = answerIntoOutputFile(activity, R.id.btnGallery, Intent.ACTION_PICK);
		assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
		// fileUriExternal holds the output file MainActivity offered; with storage mounted, a
		// Gallery pick goes to Upload with it and skips the crop step.
		assertEquals(activity.fileUriExternal.getPath(), upload.getStringExtra("filePath"));
		assertEquals(activity.fileUriExternal.toString(), upload.getStringExtra("fileUri"));
	}

	@Test
	public void galleryThatIgnoresTheOutputFileHasItsPickedImageCropped() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = launch();
		activity.findViewById(R.id.btnGallery).performClick();
		File picked = writeImage(new File(activity.getCacheDir(), "picked.png"), Bitmap.CompressFormat.PNG);
		// The result carries picked data while the offered output file is never written, and
		// MainActivity still goes on to crop a JPEG copy of the picked image.
		shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		Intent crop = nextStarted(activity);
		assertEquals(CropperActivity.class.getName(), crop.getComponent().getClassName());
		assertTrue(isJpeg(new File(crop.getStringExtra("filePath"))));
	}

	@Test
	public void cameraWithExternalStorageCropsTheOutputFile() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = launch();
		Intent crop = answerIntoOutputFile(activity, R.id.btnCamera, MediaStore.ACTION_IMAGE_CAPTURE);
		assertEquals(CropperActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(activity.fileUriExternal.getPath(), crop.getStringExtra("filePath"));
		// CropperActivityTest's camera cases set the same is_from_camera flag.
		assertTrue(crop.getBooleanExtra("is_from_camera", false));
	}

	@Test
	public void cameraPhotoIsCroppedWhenTheScreenWasRecreatedMeanwhile() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.btnCamera).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(controller.get()).getNextStartedActivityForResult();
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeImage(new File(output.getPath()), Bitmap.CompressFormat.JPEG);

		// recreate() destroys the activity and builds a new one, and the result reaches the new
		// one with the original request code and an empty intent, so the output path must outlive
		// the recreation.
		MainActivity recreated = controller.recreate().get();
		shadowOf(recreated).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, new Intent());
		Intent crop = nextStarted(recreated);
		assertEquals(CropperActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(output.getPath(), crop.getStringExtra("filePath"));
	}

	@Test
	public void cameraAndShareWithoutPicturesFolderStartNothing() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Swapping the public Pictures directory for a plain file leaves nowhere to create an
		// output file; delete succeeds only on an empty directory.
		assertTrue(pictures.delete() && pictures.createNewFile());
		MainActivity activity = launch();
		activity.findViewById(R.id.btnCamera).performClick();
		assertEquals("Unable to create file", ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted(activity));

		// Sharing needs that folder too, so even a valid shared image starts nothing.
		assertEquals(null, nextStarted(share(writeImage(new File(activity.getCacheDir(), "shared.png"), Bitmap.CompressFormat.PNG))));
	}

	@Test
	public void cameraWithoutExternalStorageSavesReturnedBitmapThenCrops() throws IOException {
		MainActivity activity = launch();
		activity.findViewById(R.id.btnCamera).performClick();
		Intent capture = nextStarted(activity);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

		Bitmap thumbnail = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// With storage unmounted, the image arrives as a bitmap in the data extra, which
		// MainActivity saves into its files directory before cropping.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
		Intent crop = nextStarted(activity);
		assertEquals(CropperActivity.class.getName(), crop.getComponent().getClassName());
		File saved = new File(crop.getStringExtra("filePath"));
		assertEquals(activity.getFilesDir(), saved.getParentFile());
		assertTrue(saved.length() > 0);
	}

	@Test
	public void cameraErrorsShowToasts() {
		MainActivity activity = launch();
		// With activity checking on, no installed app resolves the capture intent here, so the tap
		// toasts instead of starting one.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.btnCamera).performClick();
		assertEquals("This device doesn't have camera!", ShadowToast.getTextOfLatestToast());

		shadowOf(activity.getApplication()).checkActivities(false);
		activity.findViewById(R.id.btnCamera).performClick();
		// RESULT_FIRST_USER is neither RESULT_OK nor RESULT_CANCELED, and the data intent is null.
		shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_FIRST_USER, null);
		assertEquals("Sorry! Failed to capture image", ShadowToast.getTextOfLatestToast());
	}

	private static MainActivity share(File shared) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
		// Fails unless the manifest declares a SEND filter matching image/png, so these tests go
		// through a share target other apps can reach.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0));
		return Robolectric.buildActivity(MainActivity.class, send).setup().get();
	}

	@Test
	public void imageSharedFromAnotherAppIsSavedThenCropped() throws IOException {
		MainActivity activity = share(writeImage(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png"),
				Bitmap.CompressFormat.PNG));
		Intent crop = nextStarted(activity);
		assertEquals(CropperActivity.class.getName(), crop.getComponent().getClassName());
		assertTrue(isJpeg(new File(crop.getStringExtra("filePath"))));
	}

	@Test
	public void largeSharedPhotoIsSavedAtAFractionThatFitsTheScreen() throws IOException {
		MainActivity activity = share(writeImage(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png"),
				Bitmap.CompressFormat.PNG, 3000, 2000));
		Bitmap saved = BitmapFactory.decodeFile(nextStarted(activity).getStringExtra("filePath"));
		// Default screen 320x470: a quarter of each side is the largest that stays within 940
		assertEquals(750, saved.getWidth());
		assertEquals(500, saved.getHeight());
	}

	@Test
	public void sharedFileThatIsNoImageStartsNothing() throws IOException {
		File notAnImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.png");
		try (FileWriter writer = new FileWriter(notAnImage)) {
			writer.write("not an image");
		}
		// Robolectric otherwise accepts any bytes as image data; turning that off makes decoding
		// fail as on a device.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		assertEquals(null, nextStarted(share(notAnImage)));
	}

	@Test
	public void priceGrabberButtonOpensTheSite() {
		MainActivity activity = launch();
		activity.findViewById(R.id.btnPriceGrabber).performClick();
		Intent intent = nextStarted(activity);
		assertEquals(PriceGrabberActivity.class.getName(), intent.getComponent().getClassName());

		PriceGrabberActivity priceGrabber = Robolectric.buildActivity(PriceGrabberActivity.class, intent).setup().get();
		WebView webView = (WebView) priceGrabber.findViewById(R.id.webView);
		// The literal is the URL Config.PRICE_GRABBER_URL must hold for this to pass.
		assertEquals("http://www.pricegrabber.com/", shadowOf(webView).getLastLoadedUrl());
	}
}
