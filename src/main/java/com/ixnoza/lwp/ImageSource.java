/*
 * Base for drawable images: holds an asset path and the bitmap decoded from it through
 * Config.getBitmap, keeps width and height in step with that bitmap, and offers draw helpers that
 * skip drawing while no bitmap is loaded.
 */
package com.ixnoza.lwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class ImageSource implements Drawable {
	// the primary image, may be null
	protected Bitmap mBitmap;
	
	public String mSource;
	private Paint mPaint = new Paint();
	protected Config mConfig;
	/**
	 * Picks ARGB_8888 decoding when true and RGB_565 otherwise.
	 */
	public boolean mTransparent = true;
	protected int width, height;
	
	protected ImageSource(Config config, String filename) {
		mConfig = config;
		mSource = filename;
	}
	
	protected ImageSource(Config config, String filename, float scale) {
		mConfig = config;
		mSource = filename;
	}
	
	public boolean canDraw() {
		return mBitmap != null;
	}

	/**
	 * Clearing the source makes canLoad false, so a later load keeps no bitmap.
	 */
	public void reset() {
		this.mSource = null;
		if(mBitmap != null)
			mBitmap.recycle();
		mBitmap = null;
	}
	
	public boolean canLoad() {
		return mSource != null;
	}
	
	public void load() {
		// With a null source an injected bitmap, as in Shape, is kept and only its size is read.
		// If decoding fails the bitmap becomes null while width and height keep their old values.
		if(mSource != null) {
			if(mBitmap != null)
				mBitmap.recycle();
			
			mBitmap = mConfig.getBitmap(mSource, true, 1f, mTransparent);
		}
		if(mBitmap != null)
		{
			width = mBitmap.getWidth();
			height = mBitmap.getHeight();
		}
	}
	
	public void recalculate() {}
	
	public abstract void draw(Canvas canvas);
	
	protected void draw(final Canvas canvas, Rect origin, Rect to) {
		if(mBitmap != null)
			canvas.drawBitmap(mBitmap, origin, to, mPaint);
	}
	
	protected void draw(final Canvas canvas, int x, int y) {
		if(mBitmap != null)
			draw(mBitmap, canvas, x, y, mPaint);
	}
	
	protected void draw(final Canvas canvas, int x, int y, Paint paint) {
		if(mBitmap != null)
			draw(mBitmap, canvas, x, y, paint);
	}
	
	protected void draw(Bitmap b, final Canvas canvas, int x, int y, Paint paint) {
		if(b != null)
			canvas.drawBitmap(b, x, y, paint);
	}
}
