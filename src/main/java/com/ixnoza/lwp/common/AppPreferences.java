package com.ixnoza.lwp.common;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Counts the openings of one activity and decides from them, with the rate-me numbers and ad
 * frequencies of the loaded remote Settings, when the rate popup and the full-screen ads show.
 * The counts live in a preferences file named after the activity's class; each construction
 * counts one opening.
 */
public class AppPreferences {
	private final SharedPreferences mPrefs;
	private final SharedPreferences mAppPrefs;

	public AppPreferences(Activity activity, String className) {
		mPrefs = activity.getSharedPreferences(className, Activity.MODE_PRIVATE);
		mAppPrefs = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
		putInt("openCount", getOpenCount() + 1);
	}

	private int getInt(String key, int defaultValue) {
		return mPrefs.getInt(key, defaultValue);
	}

	private void putInt(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	private int getOpenCount() {
		return getInt("openCount", 0);
	}

	private Settings getSettings() {
		return RemoteSettings.getInstance().getSettings();
	}

	/**
	 * Shown once the openings reach the next rate count, which starts at the exit count; after
	 * "rate" it never shows again.
	 */
	public boolean showRatePopup() {
		return !mPrefs.getBoolean("rated", false)
				&& getOpenCount() >= getInt("nextRateCount", getSettings().rateMeShowExitCount);
	}

	public void saveRateResponse() {
		mPrefs.edit().putBoolean("rated", true).commit();
	}

	public void saveNoResponse() {
		putInt("nextRateCount", getOpenCount() + getSettings().rateMeNoCountIncrement);
	}

	public void saveLaterResponse() {
		putInt("nextRateCount", getOpenCount() + getSettings().rateMeLaterIncrement);
	}

	/**
	 * The ad unit id that RemoteSettings stored, in the app's preferences file, under
	 * OPEN_AD_UNIT_ID_KEY from the winning settings file; empty when none was stored.
	 */
	public String getFullScreenAdUnitId() {
		return mAppPrefs.getString(RemoteSettings.OPEN_AD_UNIT_ID_KEY, "");
	}

	/**
	 * A frequency of n shows the ad on every n-th opening since the last one shown; 0 never shows
	 * it.
	 */
	private boolean isAdDue(int frequency, String shownKey) {
		return frequency > 0 && getOpenCount() - getInt(shownKey, 0) >= frequency;
	}

	public boolean showStartFullScreenAd() {
		return isAdDue(getSettings().fullScreenAdFrequencyOnOpen, "startAdShownAt");
	}

	public boolean showStopFullScreenAd() {
		return isAdDue(getSettings().fullScreenAdFrequencyOnClose, "stopAdShownAt");
	}

	public void fullScreenStartAdShown() {
		putInt("startAdShownAt", getOpenCount());
	}

	public void fullScreenStopAdShown() {
		putInt("stopAdShownAt", getOpenCount());
	}
}
