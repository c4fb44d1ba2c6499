/*
 * Builds the swatches for a color picker that reuses the image selector of its parent class: each
 * integer in the entries array becomes one solid tile sized like the frame drawable, and the
 * parent layers the frame and lock overlays on top.
 */
package com.ixnoza.lwp.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.ixnoza.lwp.loveGlobeFree.R;

public class ColorSelectPreference extends
	ImageSelectPreference

{

    public ColorSelectPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    @Override
    protected Bitmap[] getImageCache()
    {
	Resources r = getContext().getResources();
	TypedArray colors = r.obtainTypedArray(iconsResource);
	Bitmap[] cache = new Bitmap[colors.length()];

	// The frame is decoded only for its width and height; it is not drawn into the tiles.
	Bitmap frame = BitmapFactory
		.decodeResource(r, R.drawable.b_frame);
	for (int i = 0; i < colors.length(); i++) {
	    // An entry that is not defined falls back to white.
	    int color = colors.getInteger(i, Color.WHITE);
	    Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(),
		    frame.getHeight(), Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    canvas.drawColor(color);
	    cache[i] = bitmap;
	}
        colors.recycle();
	return cache;
    }

}
