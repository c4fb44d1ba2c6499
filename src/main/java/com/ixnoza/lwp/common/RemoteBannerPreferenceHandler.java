package com.ixnoza.lwp.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Messaged by RemoteSettings when loading ends; hands the message to its preference on the main
 * thread.
 */
public class RemoteBannerPreferenceHandler extends Handler {
	private final RemoteBannerPreference mPreference;

	public RemoteBannerPreferenceHandler(RemoteBannerPreference preference) {
		super(Looper.getMainLooper());
		mPreference = preference;
	}

	@Override
	public void handleMessage(Message msg) {
		mPreference.handleMessage(msg);
	}
}
