/*
 * Preference that shows the remote banner whose number follows the last '_' in its key. getView
 * builds the layout once and registers a RemoteBannerPreferenceHandler, built around this
 * preference, with RemoteSettings, which messages it when loading ends or at once if already
 * loaded. handleMessage then sizes the image to the bitmap's aspect ratio and makes a click open
 * the banner link and log it.
 */
package com.ixnoza.lwp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class RemoteBannerPreference extends Preference {

	final RemoteSettings rs = RemoteSettings.getInstance();
	protected LinearLayout mView;
	protected ImageView mImageView;
	protected String mIndex;
	protected Context mContext;

	public RemoteBannerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		String key = getKey();
		// A key of "banner_3" gives "3"; this value must parse as an int later in RemoteSettings.
		mIndex = key.substring(key.lastIndexOf('_') + 1);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		if (mView == null) {
			mView = new LinearLayout(getContext());

			mImageView = new ImageView(getContext());
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
			mImageView.setLayoutParams(lp);
			mView.addView(mImageView);
			if (rs.isBannerAvailable(mIndex)) {
				// Reserves 120 px while the bitmap is pending; otherwise the image starts at
				// height 0.
				mImageView.getLayoutParams().height = 120;
				mImageView.requestLayout();
			}

			RemoteSettings.getInstance().addBannerHandler(new RemoteBannerPreferenceHandler(this));
		}
		return mView;
	}

	public void handleMessage(Message msg) {
		final Banner b = rs.getBanner(mIndex);
		if (b != null && b.getImageBmp() != null) {

			float ratio = (float) b.getImageBmp().getHeight() / (float) b.getImageBmp().getWidth();
			// This value is used as the image height: a 600x200 bitmap in a 900 px wide view gives
			// 300, and the row gets 320 to make room for the 10 px margins.
			int adjustedImageWidth = (int) (ratio * mImageView.getWidth());

			mImageView.setImageBitmap(b.getImageBmp());
			mView.getLayoutParams().height = 20 + adjustedImageWidth;
			mImageView.getLayoutParams().height = adjustedImageWidth;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.setMargins(0, 10, 0, 10);
			mImageView.setLayoutParams(lp);

			mImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(b.getLinkUrl()));
					mContext.startActivity(intent);

					// log
					String log = "banner: " + b.getLinkUrl();
					LoggingConfig.log(log, (Activity) getContext());
				}
			});
		}

	}

}
