/*
 * Stand-in for the Vungle SDK, which no registry here serves: it logs its calls and plays no
 * video ads, so its listeners are never called.
 */
package com.vungle.publisher;

import android.content.Context;
import android.util.Log;

public class VunglePub {
	private static final VunglePub INSTANCE = new VunglePub();

	public static VunglePub getInstance() {
		return INSTANCE;
	}

	public void init(Context context, String appId) {
		Log.i("VunglePub", "init " + appId);
	}

	public void setEventListeners(EventListener... eventListeners) {
		Log.i("VunglePub", eventListeners.length + " event listeners");
	}
}
