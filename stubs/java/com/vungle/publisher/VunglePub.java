/*
 * Stand-in for the Vungle SDK, which no registry here serves: it keeps the app id and listeners
 * and plays no video ads.
 */
package com.vungle.publisher;

import android.content.Context;
import android.util.Log;

public class VunglePub {
	private static final VunglePub INSTANCE = new VunglePub();
	private EventListener[] listeners = new EventListener[0];

	public static VunglePub getInstance() {
		return INSTANCE;
	}

	public void init(Context context, String appId) {
		Log.i("VunglePub", "init " + appId);
	}

	public void setEventListeners(EventListener... eventListeners) {
		listeners = eventListeners;
	}
}
