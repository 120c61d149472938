/*
 * Follows an uploaded image from the search result screen to the texting screen: the search URL
 * loaded, the fileUri handed between screens, the styled instruction lines, and the SEND intent
 * that texts the image to a fixed number. Each screen is built from the intent the previous one
 * starts, so the handoff extras are the real ones.
 */
package com.eldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchResultAndSendTest {

	/**
	 * A file URI in the app's files directory; the tests compare it only as a string and as a
	 * parsed Uri.
	 */
	private static final String FILE_URI = "file:///data/user/0/com.eldabex.app/files/IMG_20261216_101500";

	/** The result screen as UploadActivity opens it. */
	private static ImageSearchResultActivity openResult(String fileUri) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSearchResultActivity.class)
				.putExtra("image_name", "IMG_20261216_101500").putExtra("filePath", Uri.parse(fileUri).getPath())
				.putExtra("fileUri", fileUri);
		return Robolectric.buildActivity(ImageSearchResultActivity.class, intent).setup().get();
	}

	/** The texting screen as the result screen opens it. */
	private static ApplianceGenieActivity openTextingScreen(String fileUri) {
		ImageSearchResultActivity result = openResult(fileUri);
		result.findViewById(R.id.btnNext).performClick();
		Intent next = shadowOf(result).getNextStartedActivity();
		return Robolectric.buildActivity(ApplianceGenieActivity.class, next).setup().get();
	}

	@Test
	public void resultScreenShowsTheSearchAndHandsTheImageOn() {
		ImageSearchResultActivity activity = openResult(FILE_URI);
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		// The loaded URL is a fixed search prefix, then Config.IMAGE_URL, then the image name,
		// with no separator or encoding added.
		assertEquals("http://images.google.com/searchbyimage?site=search&image_url="
				+ Config.IMAGE_URL + "IMG_20261216_101500", shadowOf(webView).getLastLoadedUrl());

		activity.findViewById(R.id.btnNext).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ApplianceGenieActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(FILE_URI, next.getStringExtra("fileUri"));
	}

	@Test
	public void textingScreenShowsFiveLinesAndSendsTheImage() {
		ApplianceGenieActivity activity = openTextingScreen(FILE_URI);
		TextView first = (TextView) activity.findViewById(R.id.textViewMessage1);
		Spanned text = (Spanned) first.getText();
		int marked = text.toString().indexOf("Send Tab");
		// The last span over "Send Tab" must be the red one, so the red is applied over the line's
		// base colour.
		ForegroundColorSpan[] spans = text.getSpans(marked, marked + 1, ForegroundColorSpan.class);
		assertEquals(activity.getResources().getColor(R.color.red_text_color), spans[spans.length - 1].getForegroundColor());
		spans = text.getSpans(0, 1, ForegroundColorSpan.class);
		// The line's first character keeps the txt_font colour, so the red marks only part of the
		// line.
		assertEquals(activity.getResources().getColor(R.color.txt_font), spans[0].getForegroundColor());
		assertTrue(((TextView) activity.findViewById(R.id.textViewMessage5)).getText().toString().startsWith("5) "));

		activity.findViewById(R.id.btnSendImage).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals(Uri.parse(FILE_URI), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The message text and the recipient travel as the sms_body and address extras.
		assertEquals(activity.SMS_TEXT, send.getStringExtra("sms_body"));
		assertEquals(ApplianceGenieActivity.PHONE_NUMBER, send.getStringExtra("address"));
	}

	@Test
	public void uriWithEmptyPathSendsNothing() {
		ApplianceGenieActivity activity = openTextingScreen("file://");
		activity.findViewById(R.id.btnSendImage).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void textingScreenSharesTheStoreLink() {
		ApplianceGenieActivity activity = openTextingScreen(FILE_URI);
		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		// The share menu here builds the same chooser as MainActivity's, ending with the same
		// store link.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(MainActivity.APP_LINK));
	}
}
