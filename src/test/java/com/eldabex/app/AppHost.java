/*
 * Resolves the app's launcher activity through the package manager, starts it through its full
 * lifecycle, and prints the activity's class name, its title and every visible non-empty text on
 * screen by walking the view tree down from the window's decor view.
 */
package com.eldabex.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host, as a tap on the launcher icon would, and prints what
 * the screen shows. Not part of the test suite: run it with mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher component is known only as a class name string, so it is loaded
		// reflectively and narrowed to an Activity subclass for buildActivity.
		Class<?> launcher = Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// An invisible or gone view hides its whole subtree, so returning here skips its children
		// too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons extend TextView, so their labels print here as well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
