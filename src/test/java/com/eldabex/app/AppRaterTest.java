/*
 * Checks AppRater's prompt rules end to end by launching MainActivity repeatedly and moving
 * Robolectric's clock forward between launches. Dialogs are seen through ShadowAlertDialog's
 * latest dialog, so an assertSame against an earlier dialog proves that no new prompt was made.
 */
package com.eldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The app's classes are instrumented so that their clock is Robolectric's, which the test moves on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.eldabex.app")
public class AppRaterTest {

	private static void launch(int times) {
		for (int i = 0; i < times; i++) {
			// Each call builds a fresh launcher activity, and all of them share one preferences
			// file, so the counter grows across calls.
			MainActivityTest.launch();
		}
	}

	/** Seven launches within the first 3 days ask nothing; the next launch after them asks. */
	private static AlertDialog promptAfterThreeDays() {
		launch(7);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ShadowSystemClock.advanceBy(Duration.ofDays(3));
		MainActivityTest.launch();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A dialog button's click reaches its listener through the main looper. */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void seventhLaunchAfterThreeDaysShowsThePrompt() {
		// The first launch stamps the first-launch time; after 3 days, launches 2 to 6 stay under
		// the launch threshold, and launch 7 meets both.
		MainActivityTest.launch();
		ShadowSystemClock.advanceBy(Duration.ofDays(3));
		launch(5);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		MainActivityTest.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_title), shadowOf(dialog).getTitle());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_explanation),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The button labels are compared as literal text, while title and message are compared
		// with their string resources.
		assertEquals("Rate now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Never", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void neverStopsThePrompt() {
		AlertDialog dialog = promptAfterThreeDays();
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Thirty days and ten launches pass both thresholds many times over, yet no new dialog is
		// made.
		ShadowSystemClock.advanceBy(Duration.ofDays(30));
		launch(10);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rateNowOpensTheStorePage() {
		AlertDialog dialog = promptAfterThreeDays();
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.eldabex.app"), store.getData());

		// The positive button also sets the stop flag, so one more launch makes no dialog.
		MainActivityTest.launch();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void laterCountsLaunchesAndDaysAfresh() {
		click(promptAfterThreeDays(), DialogInterface.BUTTON_NEUTRAL);
		// Clearing the latest dialog lets promptAfterThreeDays assert null again; that holds only
		// because Later restarted both the count and the first-launch time, so seven more launches
		// within 3 days ask nothing.
		ShadowAlertDialog.reset();
		assertNotNull(promptAfterThreeDays());
	}
}
