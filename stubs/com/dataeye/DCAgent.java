// Stand-in for DataEye's analytics agent (an outside service, not rebuilt here): logs each event with what it was given.
package com.dataeye;

import android.content.Context;
import android.util.Log;

/**
 * Only logs here, while DataEye's agent reports these events to its service.
 */
public class DCAgent {
	public static final String TAG = "DCAgent";

	public static void setReportMode(int mode) {
		Log.i(TAG, "setReportMode " + mode);
	}

	public static void setDebugMode(boolean debug) {
		Log.i(TAG, "setDebugMode " + debug);
	}

	public static void setVersion(String version) {
		Log.i(TAG, "setVersion " + version);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onKillProcessOrExit() {
		Log.i(TAG, "onKillProcessOrExit");
	}
}
