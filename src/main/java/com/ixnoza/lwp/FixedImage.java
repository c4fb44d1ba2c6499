package com.ixnoza.lwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class FixedImage extends ImageSource {
	public int mX = 0, mY = 0;
	/**
	 * Makes the lift by bitmap height happen once per setCoordinates; without it every load()
	 * would move the image up again.
	 */
	private boolean mAdjustY = true;

	// used when the coordinates are recalculated
	private int xOffset = 0, yOffset = 0;
	
	public FixedImage(Config helper, String bitmap, int xOffset, int yOffset) {
		super(helper, bitmap);
		setCoordinates(xOffset, yOffset);
		
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}
	
	public void setBitmap(Bitmap image) {
		mBitmap = image;
	}
	
	/**
	 * reset() recycles the bitmap and clears the source first, so load() decodes the new key;
	 * setCoordinates() lets load() lift it by the new bitmap's height.
	 */
	public void reload(String individualKey) {
		reset();
		mSource = individualKey;
		setCoordinates(xOffset, yOffset);
		load();
	}
	
	public void setCoordinates(int x, int y) {
		xOffset = x;
		yOffset = y;
		
		// the y offset is measured upwards from the bottom of the screen;
		// load() then lifts the image by the bitmap's height
		this.mX = mConfig.scale(xOffset);
		this.mY = mConfig.screenHeight - mConfig.scale(yOffset);
		
		mAdjustY = true;
	}
	
	public void recalculate() {
		setCoordinates(xOffset, yOffset);
		load();
	}
	
	public void load() {
		super.load();
		
		if(mAdjustY && mBitmap != null) {
			this.mY = mY - mBitmap.getHeight();
			mAdjustY = false;				
		}
	}

	public void draw(Canvas lienzo){
		super.draw(lienzo, mX, mY);
	}
}
