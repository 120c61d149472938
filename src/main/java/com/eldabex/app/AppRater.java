/*
 * Decides on each call to show() whether to put up a rate-the-app dialog, using a launch counter
 * and a first-launch time stored in a private SharedPreferences file. The thresholds and the
 * dialog's string resource ids must be set before show(); unset thresholds stay 0, so the first
 * show() would prompt at once. The dialog's buttons write back to the same preferences: the
 * positive and negative buttons stop all later prompts, and the neutral one restarts both counts.
 */
package com.eldabex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and, once enough launches and days have passed since the first, asks the user
 * to rate the app. The count and the first launch's time are kept in SharedPreferences.
 */
public class AppRater {

	private static final String PREFS_NAME = "apprater";
	private static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
	private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

	private final Context mContext;
	private int daysBeforePrompt;
	private int launchesBeforePrompt;
	/**
	 * String resource ids, passed to the int overloads of AlertDialog.Builder rather than used as
	 * text.
	 */
	private int title, explanation, rateNow, rateLater, rateNever;

	public AppRater(Context context) {
		mContext = context;
	}

	public void setDaysBeforePrompt(int days) {
		daysBeforePrompt = days;
	}

	public void setLaunchesBeforePrompt(int launches) {
		launchesBeforePrompt = launches;
	}

	public void setPhrases(int title, int explanation, int rateNow, int rateLater, int rateNever) {
		this.title = title;
		this.explanation = explanation;
		this.rateNow = rateNow;
		this.rateLater = rateLater;
		this.rateNever = rateNever;
	}

	public void show() {
		final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
			return;
		}

		long now = System.currentTimeMillis();
		// The stored count becomes this launch's number: the first call stores 1, because the
		// stored default is 0.
		long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		// A stored 0 means no launch yet, so the first call stamps the current time and every
		// later call keeps that stamp.
		if (firstLaunch == 0) {
			firstLaunch = now;
		}
		// commit() writes synchronously, so the new count is stored before the dialog or the next
		// launch reads it.
		prefs.edit().putLong(KEY_LAUNCH_COUNT, launchCount).putLong(KEY_FIRST_LAUNCH, firstLaunch).commit();
		L.v("AppRater launchCount-->" + launchCount);

		// Both thresholds must be met. Example with 7 launches and 3 days: the seventh launch on
		// the first day shows nothing, and the next launch once 3 days have passed prompts. show()
		// never resets the count, so once both are met every launch prompts until a button is
		// pressed.
		if (launchCount >= launchesBeforePrompt && now >= firstLaunch + daysBeforePrompt * DAY_MILLIS) {
			showRateDialog(prefs);
		}
	}

	private void showRateDialog(final SharedPreferences prefs) {
		AlertDialog.Builder rateDialog = new AlertDialog.Builder(mContext);
		rateDialog.setTitle(title);
		rateDialog.setMessage(explanation);

		rateDialog.setPositiveButton(rateNow, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is set before leaving for the store page, so show() returns early on
				// every later launch.
				prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
				mContext.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + mContext.getPackageName())));
			}
		});

		rateDialog.setNeutralButton(rateLater, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Count launches and days afresh from now
				prefs.edit().putLong(KEY_LAUNCH_COUNT, 0)
						.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).commit();
			}
		});

		rateDialog.setNegativeButton(rateNever, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
			}
		});

		rateDialog.show();
	}
}
