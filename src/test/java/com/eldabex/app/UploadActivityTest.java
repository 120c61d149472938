/*
 * Tests UploadActivity under Robolectric as CropperActivity opens it, with the image path and URI
 * as intent extras. Opening the activity may shrink the image at once, while the upload waits in a
 * paused executor until finishUpload runs it and then drains the main looper. startServer launches
 * ImageSearchServer as a separate JVM on the stub.port port, storing files in a per-test temporary
 * folder, and stopServer ends that process after every test. A test must start the server before
 * the upload runs if it expects an answer; the retry test starts it only afterwards, so the first
 * attempt is refused.
 */
package com.eldabex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Uploads to the stub server of stubs/, on the loopback port that surefire's server.url names. */
@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

	/**
	 * Each test gets a fresh folder, so files in uploads/ never carry over from one test to the
	 * next; its root is passed to the server as its data folder.
	 */
	@Rule
	public TemporaryFolder serverFolder = new TemporaryFolder();

	/**
	 * Holds the background work of the activity's AsyncTask until finishUpload, so a test can
	 * check the state right after setup, such as the already shrunk file, before any request is
	 * sent.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	/**
	 * Stays null in tests that never call startServer, and stopServer then has nothing to end.
	 */
	private Process server;

	@After
	public void stopServer() throws InterruptedException {
		if (server != null) {
			// Wait until its port is free, for a test that needs no server to answer
			server.destroy();
			server.waitFor();
		}
	}

	private void startServer() throws IOException {
		// Runs the server's source file with the same JDK that runs the tests; the relative path
		// resolves against the working directory.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/ImageSearchServer.java", System.getProperty("stub.port"), serverFolder.getRoot().getPath())
				.redirectErrorStream(true).start();
		// readLine blocks until the server prints its first line, which comes only after it has
		// started listening, so later requests find the port open; with stderr merged, a startup
		// exception lands in this line and becomes the assertion message.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue(line, line.startsWith("Listening"));
	}

	/** UploadActivity as CropperActivity opens it. */
	private UploadActivity openUpload(File image) {
		// Has to come before setup(), so that any task the activity starts during onCreate goes to
		// the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class)
				.putExtra("filePath", image.getPath()).putExtra("fileUri", Uri.fromFile(image).toString());
		return Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
	}

	private void finishUpload() {
		// runAll performs the request on the test thread, and idle then runs what that work posted
		// back to the main looper, such as starting the result activity or showing the error.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void largeImageIsShrunkUploadedAndSearched() throws IOException {
		startServer();
		int[] noise = new int[1000 * 1000];
		Random random = new Random(1);
		for (int i = 0; i < noise.length; i++) {
			noise[i] = 0xFF000000 | random.nextInt(0x1000000);
		}
		Bitmap bitmap = Bitmap.createBitmap(noise, 1000, 1000, Bitmap.Config.ARGB_8888);
		File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IMG_20261216_101500");
		try (OutputStream out = new FileOutputStream(image)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		assertTrue(image.length() > Config.MAX_IMAGE_SIZE);

		UploadActivity activity = openUpload(image);
		// The shrinking has already happened during setup, before finishUpload, and it rewrote the
		// file at the same path.
		assertTrue(image.length() <= Config.MAX_IMAGE_SIZE);
		finishUpload();

		File uploaded = new File(serverFolder.getRoot(), "uploads/" + image.getName());
		// The server saves under the upload's own file name, so matching bytes show that the
		// shrunk file was sent.
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(uploaded.toPath()));
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageSearchResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(image.getName(), result.getStringExtra("image_name"));
		assertEquals(image.getPath(), result.getStringExtra("filePath"));
		assertEquals(Uri.fromFile(image).toString(), result.getStringExtra("fileUri"));
	}

	@Test
	public void fileThatIsNoImageIsLeftAsItIs() throws IOException {
		File notAnImage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IMG_20261216_101700");
		Files.write(notAnImage.toPath(), "not an image".getBytes());
		// With invalid data disallowed, decoding this text fails, so the activity has no bitmap to
		// shrink and must leave the file as it is.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		openUpload(notAnImage);
		assertEquals("not an image", new String(Files.readAllBytes(notAnImage.toPath())));
	}

	@Test
	public void failedUploadShowsErrorAndRetryUploadsAgain() throws IOException {
		File image = MainActivityTest.writeImage(
				new File(RuntimeEnvironment.getApplication().getFilesDir(), "IMG_20261216_101600"),
				Bitmap.CompressFormat.JPEG);
		// No server is running yet, so the request to stub.port is refused, and the message is
		// expected to say so.
		UploadActivity activity = openUpload(image);
		finishUpload();
		View retry = activity.findViewById(R.id.btnRetry);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertTrue(((TextView) activity.findViewById(R.id.textViewMessage)).getText().toString().contains("refused"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		startServer();
		retry.performClick();
		// The button is hidden as soon as it is clicked, before finishUpload runs the new attempt
		// against the server started above.
		assertEquals(View.GONE, retry.getVisibility());
		finishUpload();
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(image.getName(), result.getStringExtra("image_name"));
	}
}
