/*
 * Center image backed by a DecorationInfo record that it can swap, reposition from the record's
 * coordinates, tint with the record's color when colored is set, and pin to the left or right
 * screen edge.
 */
package com.ixnoza.lwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class Decoration extends CenterImage {
	private DecorationInfo di;
	public boolean colored = false;

	public Decoration(Config helper, DecorationInfo di, int xDisposition,
			int yDisposition) {
		super(helper, di.image, xDisposition, yDisposition);
		this.di = di;
	}

	/**
	 * Relies on DecorationInfo.equals; an equal record leaves the current bitmap untouched.
	 */
	public void reload(DecorationInfo di) {
		if (!this.di.equals(di)) {
			this.di = di;
			this.mSource = di.image;
			recalculate();
		}
	}

	public void recalculate() {
		mX = mConfig.scale(di.x);
		mY = mConfig.scale(di.y);

		// Dropping the bitmap forces setNewColor to decode the new source; when it does,
		// CenterImage.load sets mY from yDisposition.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		load();
	}

	// loads the bitmap if needed, then aligns it to the left or right edge
	public void load() {
		if (mSource != null) {
			setNewColor();
			// width is refreshed by ImageSource.load from the decoded bitmap; any value but "r"
			// pins to the left.
			if ("r".equals(di.position)) {
				mX = mConfig.screenWidth - this.width;
			} else {
				mX = 0;
			}
		}
	}

	protected void setNewColor() {
		if (mBitmap == null)
			super.load();

		// Same SRC_ATOP tint as Config.overlayColor, using the record's color.
		if (colored) {
			Bitmap color = mBitmap;
			int width = color.getWidth();
			int height = color.getHeight();

			Bitmap result = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(color, 0f, 0f, null);

			Paint paint = new Paint();
			paint.setColor(di.color);
			paint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.SRC_ATOP));

			canvas.drawRect(0f, 0f, width, height, paint);

			mBitmap.recycle();
			mBitmap = result;
		}
	}
}
