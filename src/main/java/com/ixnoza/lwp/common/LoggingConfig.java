/*
 * Sends each log string to Flurry as an event name and to Google Analytics as the label of an
 * event with category and action "." and value 1.
 */
package com.ixnoza.lwp.common;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LoggingConfig {

	public static final boolean ON = true;

	public static void log(String theLog, Activity activity) {
		//flurry
		FlurryAgent.logEvent(theLog);
		
		//GA log
		// Get tracker.
		Tracker t = AnalyticsApplication.getDefaultTracker(activity);

		// Build and send an Event.
		t.send(new HitBuilders.EventBuilder().setCategory(".").setAction(".").setLabel(theLog).setValue(1).build());
	}
	
}
