package com.ixnoza.lwp.common;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ixnoza.lwp.loveGlobeFree.R;

/**
 * This class is for GA tracking.
 *
 */
public class AnalyticsApplication extends Application {

	private static Tracker mTracker;

	/**
	 * Gets a {@link Tracker} for the given {@link Activity}.
	 * 
	 * @return tracker
	 */
	synchronized public static Tracker getDefaultTracker(Activity activity) {
		// Each call asks the library for a tracker by resource id; this class keeps no tracker
		// between calls.
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
		analytics.newTracker(R.string.ga_trackingId);
		return analytics.newTracker(R.string.ga_trackingId);
	}

}
