/*
 * Stand-in for Google Analytics' GoogleAnalytics, which no registry here serves: it hands out
 * trackers and logs activity starts and stops.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics(context.getApplicationContext());
		return instance;
	}

	/**
	 * The tracking id is the string resource with the given id.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker(context.getString(configResId));
	}

	public void reportActivityStart(Activity activity) {
		Log.i("GoogleAnalytics", "start " + activity.getClass().getName());
	}

	public void reportActivityStop(Activity activity) {
		Log.i("GoogleAnalytics", "stop " + activity.getClass().getName());
	}
}
