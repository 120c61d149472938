/*
 * Sends verbose and error log messages under one fixed tag, so all the app's output filters
 * together.
 */
package com.eldabex.app;

import android.util.Log;

/**
 * Logging shorthand used by every screen.
 */
public class L {

	private static final String TAG = "ImgSearch";

	public static void v(String message) {
		Log.v(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}
}
