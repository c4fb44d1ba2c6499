/*
 * Stand-in for Flurry's analytics SDK, which no registry here serves: sessions and events go to
 * the log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end");
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}
}
