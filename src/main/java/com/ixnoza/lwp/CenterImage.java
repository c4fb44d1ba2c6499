/*
 * Places a loaded image horizontally centered, shifted by a scaled x amount, with its bottom edge
 * lifted a scaled y amount above the screen bottom.
 */
package com.ixnoza.lwp;

public class CenterImage extends FixedImage {
	private int xDisposition, yDisposition;
	
	public CenterImage(Config helper, String source, int xDisposition, int yDisposition) {
		super(helper, source, 0, 0);
		this.xDisposition = xDisposition;
		this.yDisposition = yDisposition;
	}
	
	public void load() {
		super.load();
		
		if(mBitmap != null) {
			mX = mConfig.screenWidth / 2 - mBitmap.getWidth() / 2 + mConfig.scale(xDisposition);
			mY = mConfig.screenHeight - mBitmap.getHeight() - mConfig.scale(yDisposition);
		}
	}
}
