/*
 * Writes to logcat under one shared tag. A global switch silences debug and verbose output only,
 * while errors and warnings always print. A null message is logged as a single space.
 */
package com.misaza.sdkbox.core;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public class GLog {
	public static final String	TAG = "sdkbox";
	private static boolean		show_debug = true;

	public static void		enableDebugOutput(boolean show) { show_debug = show; }
	public static void		log(final String str) { if (show_debug) Log.d(TAG, (str != null) ? str : " "); }
	public static void      logError(final String str) { Log.e(TAG, (str != null) ? str : " "); }
	/**
	 * t must not be null; its toString is appended with no separator, and no stack trace is
	 * logged.
	 */
	public static void      logError(final String str, final Throwable t) { Log.e(TAG, ((str != null) ? str : " ") + t.toString()); }
	public static void		logWarning(final String str) { Log.w(TAG, (str != null) ? str : " "); }
	public static void		verbose(final String str) { if (show_debug) Log.v(TAG, (str != null) ? str : " "); }
	/**
	 * runOnUiThread puts the toast on the UI thread, so this can be called from any thread.
	 */
	public static void      showToast(final Activity activity, final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}//class
