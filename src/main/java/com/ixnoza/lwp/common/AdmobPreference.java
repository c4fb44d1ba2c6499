package com.ixnoza.lwp.common;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ixnoza.lwp.loveGlobeFree.R;

/**
 * Preference whose view is a banner ad. Each AdmobPreference keeps its own container and ad view.
 */
public class AdmobPreference extends Preference {

	public LinearLayout adContainer;
	public AdView mAdView;

	public AdmobPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdmobPreference(Context context) {
		super(context, null);
	}

	@Override
	protected View onCreateView(final ViewGroup parent) {
		Settings s = RemoteSettings.getInstance().getSettings();
		String key = getKey();
		String unitId = "";
		if (key.endsWith("open")) {
			unitId = s.openAdUnitId;
		} else if (key.endsWith("settings1")) {
			unitId = s.settingsAd1UnitId;
		} else if (key.endsWith("settings2")) {
			unitId = s.settingsAd2UnitId;
		}
		// Rebuild only when there is no container yet, or an earlier attempt made no ad view and
		// the network is now up. Otherwise the old container is returned.
		if (adContainer == null || (mAdView == null && Util.isNetworkAvailable(getContext()))) {
			adContainer = new LinearLayout(getContext());
			adContainer.setOrientation(LinearLayout.VERTICAL);
			adContainer.setGravity(Gravity.CENTER_HORIZONTAL);
			adContainer.setPadding(0, 10, 0, 10);

			// The string resource is used when the key suffix matched none of the cases or the
			// remote value was empty.
			if ("".equals(unitId)) {
				unitId = getContext().getString(R.string.Admob_id);
			}
			if (!com.ixnoza.lwp.preferences.Settings.unlocked(getContext()) && !unitId.equals("") && Util.isNetworkAvailable(getContext())) {
				AdSize size = AdSize.BANNER;
				DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
				// pixels per inch
				double density = displayMetrics.density * 160.0F;
				// At density 2.0 (320 px per inch), 1080x1920 px gives 3.375 x 6 in and a diagonal
				// of about 6.88 in, which selects 460x60. A size is taken only where its width fits.
				double widthDp = displayMetrics.widthPixels / displayMetrics.density;
				double widthInchSquared = Math.pow(displayMetrics.widthPixels / density, 2);
				double heightInchSquared = Math.pow(displayMetrics.heightPixels / density, 2);
				// screen diagonal in inches
				double diagonalInch = Math.sqrt(widthInchSquared + heightInchSquared);
				if (diagonalInch > 8.0 && widthDp >= 728) {
					size = new AdSize(728, 90);
				} else if (diagonalInch > 6.0 && widthDp >= 460) {
					size = new AdSize(460, 60);
				} else {
					size = new AdSize(320, 50);
				}
				// Create the adView
				mAdView = new AdView(getContext());
				mAdView.setAdSize(size);
				mAdView.setAdUnitId(unitId);
				final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
				adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
				adContainer.addView(mAdView);
				mAdView.loadAd(adRequestBuilder.build());
			}
		}
		return adContainer;
	}

}
