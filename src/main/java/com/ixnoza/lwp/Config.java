/*
 * Holds the screen size and the scale that maps a 1920x1080 design onto it, the globe center and
 * radius derived from that scale, a smoothed scroll offset, and the asset bitmap loader. The
 * constructor calls reset(), which sets the values that scale(), the globe and getBitmap() read.
 * getBitmap decodes an asset, then getScaledBitmap redraws it at screen scale times an extra
 * factor.
 */
package com.ixnoza.lwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Provides the settings that need to be passed around
 * 
 */
public class Config {
	public float xAdjust = 0, xAdjustAbs = 0, yAdjust = 10, yAdjustAbs = 10;
	public int screenWidth, screenHeight;
	private Context mContext;
	public float offset = 0, destinationOffset = 0;
	public int globeRadius;
	public Point globeCenter = new Point();
	public float screenScale = 1; // 1 means a 1920x1080 image fills the screen

	public Config(Context ctx, int width, int height) {
		mContext = ctx;

		reset(width, height);
	}

	public void reset(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		if (screenWidth > screenHeight) {
			float ratio = screenHeight / (float) screenWidth;

			// Wide screens fill the width: 2400x1080 gives ratio 0.45 < 0.5625, so scale is
			// 2400/1920 = 1.25; 1920x1200 gives ratio 0.625, so scale comes from height, 1200/1080
			// ≈ 1.11.
			if (ratio < (9 / 16f))
				screenScale = screenWidth / (float) imageWidth;
			else
				screenScale = screenHeight / (float) imageHeight;
		} else {
			// Portrait screens always scale from height, so 1080x1920 gives 1920/1080 ≈ 1.78.
			screenScale = screenHeight / (float) imageHeight;
		}

		// Globe sits 560 design pixels above the bottom with radius 285; at scale 1 on 1920x1080
		// the center is (960, 520).
		int centerY = (int) (560f * screenScale);
		globeCenter.set(width / 2, height - centerY);
		globeRadius = (int) (285 * screenScale);
	}

	/**
	 * Overloads rather than overrides equals(Object), and compares only screen size.
	 */
	public boolean equals(Config config) {
		return screenWidth == config.screenWidth
				&& screenHeight == config.screenHeight;
	}

	public void setOffset(float destination) {
		destinationOffset = destination;
	}

	/**
	 * Each call moves offset a tenth of the remaining distance, snapping once within 0.001; from 0
	 * toward 1 it goes 0.1, 0.19, 0.271, and so on.
	 */
	public void catchupOffset() {
		if (destinationOffset != offset) {
			float diff = destinationOffset - offset;
			if (diff > -.001 && diff < 0.001) {
				offset = destinationOffset;
			} else {
				offset += diff / 10f;
			}
		}
	}

	public float getOffsetDiff() {
		return destinationOffset - offset;
	}

	public static final int imageWidth = 1920;
	public static final int imageHeight = 1080;

	public int scale(int number) {
		return (int) (number * screenScale);
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Target size is original times screenScale times scale; a 100 px image at screenScale 1.5 and
	 * scale 0.5 becomes (int)(150 * 0.5) = 75 px. The original is drawn centered at native size
	 * and the matrix scales it about the new bitmap's center.
	 */
	private Bitmap getScaledBitmap(Bitmap original, float scale, boolean transparency) {
		int originalWidth = original.getWidth();
		int originalHeight = original.getHeight();
		int width = (int) (scale(originalWidth) * scale);
		int height = (int) (scale(originalHeight) * scale);
		Bitmap newBitmap;
		if(transparency)
		    newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		else
			newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

		float localScale = screenScale * scale;

		float middleX = width / 2f;
		float middleY = height / 2f;

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(localScale, localScale, width / 2f, height / 2f);

		Canvas canvas = new Canvas(newBitmap);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(original, middleX - originalWidth / 2,
				middleY - originalHeight / 2, new Paint(
						Paint.FILTER_BITMAP_FLAG));

		return newBitmap;
	}

	/**
	 * SRC_ATOP paints the color only where the source has alpha, tinting the shape and keeping its
	 * transparency. The input bitmap is recycled, so callers must use only the returned one.
	 */
	public Bitmap overlayColor(Bitmap color, int overlay) {
		int width = color.getWidth();
		int height = color.getHeight();

		Bitmap result = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(color, 0f, 0f, null);

		Paint paint = new Paint();
		paint.setColor(overlay);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		canvas.drawRect(0f, 0f, width, height, paint);
		
		color.recycle();

		return result;
	}

	public static Random RANDOM = new Random();

	/**
	 * Loads bitmap from assets folder. 
	 * 
	 * @param loc
	 *            Location must have no leading slash.
	 * @param scale
	 *            Extra scale applied on top of the screen scale.
	 * @return Bitmap from the given location or null if it cannot be loaded.
	 */
	public Bitmap getBitmap(String loc, boolean dummy, float scale, boolean transparency) {
		Bitmap result = null;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if(transparency)
			    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			else
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			// Keeps asset pixel size regardless of screen density, so only the scaling below
			// applies.
			options.inScaled = false;
			options.inSampleSize = 1 ;
			// On small scales the asset is decoded at half resolution, and doubling the extra
			// scale keeps the final size the same.
			if(screenScale <= 0.5f) {
				options.inSampleSize = 2 ;
				scale *= 2;
			}
			InputStream in = mContext.getAssets().open(loc);
			Bitmap tempbmp = BitmapFactory.decodeStream(in, null, options);
			in.close();
			result = getScaledBitmap(tempbmp, scale, transparency);
			// getScaledBitmap always creates a new bitmap, so the decoded one is freed here.
			if(result != tempbmp)
				tempbmp.recycle();
		} catch (IOException e) {
			Log.e("Config", "Cannot load " + loc, e);
		} catch (NullPointerException e) {
			Log.e("Config", "Got  null pointer exception trying to load " + loc,
					e);
		}
		return result;
	}
}
