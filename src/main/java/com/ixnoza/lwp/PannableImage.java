/*
 * Background image wider than the screen, shown as a screen-wide window that slides across it by
 * the fraction in Config.offset.
 */
package com.ixnoza.lwp;

import android.graphics.Canvas;
import android.graphics.Rect;

public class PannableImage extends ImageSource {

	// the scroll distance
	protected int mOffsetWidth;
	
	private Rect mFromRect = new Rect();
	private Rect mToRect = new Rect();

	protected int mY = 0;
	
	public PannableImage(Config config, String bitmap) {
		super(config, bitmap);
	}
	
	public void reload(String bitmap) {
		this.mSource = bitmap;
		load();
	}
	
	public void load() {
		super.load();
		
		// A 2400 px bitmap on a 1080 px screen gives 1320 px of scroll.
		if(mBitmap != null)
			mOffsetWidth = mBitmap.getWidth() - mConfig.screenWidth;
	}
	
	public boolean isLoaded() {
		return mBitmap != null;
	}
	
	public void draw(Canvas lienzo) {
		// only the screen-wide part of the image at the current scroll offset is drawn
		int mOffsetPixels = (int) (mOffsetWidth * mConfig.offset);		
		mFromRect.set(mOffsetPixels, 0, mConfig.screenWidth + mOffsetPixels, height);

		// Stretches the window from mY down to the screen bottom.
		mToRect.set(0,mY, mConfig.screenWidth, mConfig.screenHeight);

		super.draw(lienzo, mFromRect, mToRect);
	}
	
	public void recalculate() {
		load();
	}
}
