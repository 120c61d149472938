/*
 * Shows five numbered instructions for sending a captured image and then hands that image to a
 * messaging app. onCreate reads the image URI from the launch intent's "fileUri" extra and finds
 * the five text views. spanText then fills those views, with key phrases coloured red. Tapping the
 * send button calls sendMms, which builds an ACTION_SEND intent with a fixed recipient, body text
 * and the image as a stream. The action bar's share item sends a plain-text recommendation through
 * a chooser instead. mContext is set in onCreate and is what sendMms and the static file helper
 * use to start activities and show toasts.
 */
package com.eldabex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ApplianceGenieActivity extends ActionBarActivity implements
		View.OnClickListener {

	/**
	 * Recipient number, placed in the "address" extra of the intent built by sendMms.
	 */
	public static final String PHONE_NUMBER = "5550100199";
	/**
	 * Message body, placed in the "sms_body" extra next to the attached image.
	 */
	public final String SMS_TEXT = "A Snapshot of Product from Search By An Image.";
	public String emailMessage;
	public Uri fileUriExternal;
	/**
	 * Image to send, parsed once in onCreate; onClick checks its path before sending.
	 */
	private Uri fileUri;
	private Button btnSendImage;
	private TextView textViewMessage1, textViewMessage2, textViewMessage3,
			textViewMessage4, textViewMessage5;

	/**
	 * Static so the static getOutputMediaFileExternal can show a Toast; it refers to whichever
	 * instance last ran onCreate.
	 */
	private static Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main3);

		mContext = this;

		btnSendImage = (Button) findViewById(R.id.btnSendImage);
		btnSendImage.setOnClickListener(this);

		// The caller must supply "fileUri" as a string extra, since Uri.parse does not accept
		// null.
		fileUri = Uri.parse(getIntent().getStringExtra("fileUri"));

		textViewMessage1 = (TextView) findViewById(R.id.textViewMessage1);
		textViewMessage2 = (TextView) findViewById(R.id.textViewMessage2);
		textViewMessage3 = (TextView) findViewById(R.id.textViewMessage3);
		textViewMessage4 = (TextView) findViewById(R.id.textViewMessage4);
		textViewMessage5 = (TextView) findViewById(R.id.textViewMessage5);

		// Must run after the five findViewById calls, because spanText writes into those views.
		spanText();
	}

	/**
	 * Each instruction is built from pieces, and each piece is wrapped in its own
	 * ForegroundColorSpan covering its whole length, from 0 to length(). Normal text uses txt_font
	 * and highlighted phrases use red_text_color. Instructions 4 and 5 are set as plain strings.
	 */
	private void spanText() {
		String textView1Part1 = "1) Your Image is ready to be sent to us for further analysis. Click on ";
		String textView1Part2 = "Send Tab";
		String textView1Part3 = " below to send us the image.";

		String part1 = "2) Once prompted for the ";
		String part2 = "\"Complete action using\"";
		String part3 = ", please choose the Text App. Text App is called ";
		String part4 = "\"Messages\"";
		String part5 = " in Samsung or ";
		String part6 = "\"Messaging\"";
		String part7 = " in Motorola Cell Phones. Please do not use any other apps such as Facebook, Gmail, Messenger, or Google+. The App you choose must only be the Text App you use for texting.";

		String textView3Part1 = "3) After choosing the Text App you will see that the image is inserted and it is ready to be sent. Please click on the ";
		String textView3Part2 = "Send";
		String textView3Part3 = " Tab in text window to send us the image.";

		String textView4 = "4) Once we receive the image, we will give you a call for further consultation.";
		String textView5 = "5) We can consult on location of the image, type of product or image, more pricing options, .....or whatever you have in mind.";

		Spannable text1word1 = new SpannableString(textView1Part1);
		text1word1.setSpan(
				new ForegroundColorSpan(getResources()
						.getColor(R.color.txt_font)), 0, text1word1.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// setText replaces any earlier content, so it must come before the append calls that add
		// the rest of the line in reading order.
		textViewMessage1.setText(text1word1);

		Spannable text1word2 = new SpannableString(textView1Part2);
		text1word2.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.red_text_color)), 0, text1word2.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Append keeps the earlier pieces and their spans, so this red phrase follows the first
		// piece directly.
		textViewMessage1.append(text1word2);

		Spannable text1word3 = new SpannableString(textView1Part3);
		text1word3.setSpan(
				new ForegroundColorSpan(getResources()
						.getColor(R.color.txt_font)), 0, text1word3.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textViewMessage1.append(text1word3);

		Spannable word1 = new SpannableString(part1);
		word1.setSpan(
				new ForegroundColorSpan(getResources()
						.getColor(R.color.txt_font)), 0, word1.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Instruction 2 alternates normal and red pieces: part1, part2 in red, part3, part4 in
		// red, part5, part6 in red, then part7.
		textViewMessage2.setText(word1);

		Spannable word2 = new SpannableString(part2);
		word2.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.red_text_color)), 0, word2.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textViewMessage2.append(word2);

		Spannable word3 = new SpannableString(part3);
		word3.setSpan(
				new ForegroundColorSpan(getResources()
						.getColor(R.color.txt_font)), 0, word3.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textViewMessage2.append(word3);

		Spannable word4 = new SpannableString(part4);
		word4.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.red_text_color)), 0, word4.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textViewMessage2.append(word4);

		Spannable word5 = new SpannableString(part5);
		word5.setSpan(
				new ForegroundColorSpan(getResources()
						.getColor(R.color.txt_font)), 0, word5.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textViewMessage2.append(word5);

		Spannable word6 = new SpannableString(part6);
		word6.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.red_text_color)), 0, word6.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textViewMessage2.append(word6);

		Spannable word7 = new SpannableString(part7);
		word7.setSpan(
				new ForegroundColorSpan(getResources()
						.getColor(R.color.txt_font)), 0, word7.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textViewMessage2.append(word7);

		Spannable text3word1 = new SpannableString(textView3Part1);
		text3word1.setSpan(
				new ForegroundColorSpan(getResources()
						.getColor(R.color.txt_font)), 0, text3word1.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Instruction 3 follows the same three-piece pattern as instruction 1, with "Send"
		// highlighted.
		textViewMessage3.setText(text3word1);

		Spannable text3word2 = new SpannableString(textView3Part2);
		text3word2.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.red_text_color)), 0, text3word2.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textViewMessage3.append(text3word2);

		Spannable text3word3 = new SpannableString(textView3Part3);
		text3word3.setSpan(
				new ForegroundColorSpan(getResources()
						.getColor(R.color.txt_font)), 0, text3word3.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textViewMessage3.append(text3word3);

		// No span here, so the view's own text colour applies.
		textViewMessage4.setText(textView4);
		textViewMessage5.setText(textView5);

	}

	/**
	 * Only the send button is handled. A missing or empty image path makes the tap do nothing,
	 * with no message shown.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSendImage:
			// The null check on getPath must come first so the equals call never runs on null.
			if (fileUri != null && fileUri.getPath() != null
					&& !fileUri.getPath().equals("")) {
				sendMms();
			}
			break;

		default:
			break;
		}

	}

	private void getFileUri() {
	}

	/**
	 * Builds, but does not create, a file in the public Pictures directory under the
	 * IMAGE_DIRECTORY_NAME subfolder, making that folder first if needed. The file name is "IMG_"
	 * plus a yyyyMMdd_HHmmss timestamp and ".jpg", so two calls in the same second give the same
	 * name. It returns null if the folder cannot be made or any exception occurs.
	 */
	@SuppressWarnings("unused")
	private static File getOutputMediaFileExternal() {
		File mediaStorageDir = null;
		File mediaFile = null;
		try {

			mediaStorageDir = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					Config.IMAGE_DIRECTORY_NAME);
			if (!mediaStorageDir.exists()) {
				// On failure the method logs, shows a toast through the static mContext and
				// returns null before building a name.
				if (!mediaStorageDir.mkdirs()) {
					L.v("Oops! Failed to create " + Config.IMAGE_DIRECTORY_NAME
							+ " directory");
					Toast.makeText(
							mContext,
							"Oops! Failed to create "
									+ Config.IMAGE_DIRECTORY_NAME
									+ " directory", Toast.LENGTH_LONG).show();
					return null;
				}
			}
			// Uses the default locale for formatting the digits of the timestamp.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
					Locale.getDefault()).format(new Date());
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mediaFile;
	}

	/**
	 * Starts the intent directly rather than through createChooser, so the system decides which
	 * app opens. The on-screen text asks the user to pick their texting app when prompted. If no
	 * app handles the intent, startActivity throws ActivityNotFoundException, which is not caught
	 * here.
	 */
	private void sendMms() {
		Intent mmsIntent = new Intent(Intent.ACTION_SEND);
		mmsIntent.putExtra("sms_body", SMS_TEXT);
		mmsIntent.setData(Uri.parse("smsto:"));
		mmsIntent.putExtra("address", PHONE_NUMBER);
		// The receiving app reads the image from this URI.
		mmsIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

		mmsIntent.setType("image/png");
		mContext.startActivity(mmsIntent);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * The share item sends a plain-text message containing the app link. Any other item goes to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_share:

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							"Take a look at \"Search By An Image\" - " + MainActivity.APP_LINK);
			sendIntent.setType("text/plain");
			// createChooser makes the picker titled "Share to others" appear every time, even if a
			// default app is set.
			startActivity(Intent.createChooser(sendIntent, "Share to others"));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
