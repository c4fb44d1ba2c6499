package com.ixnoza.lwp.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's surface: Robolectric gives a wallpaper engine's holder no canvas, so every holder
 * paints into one bitmap of the size that setSize gives.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowBaseSurfaceHolder {
	public static Bitmap surface;
	/** how many frames were posted */
	public static int frames;

	public static void setSize(int width, int height) {
		surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		frames = 0;
	}

	@Implementation
	protected Canvas lockCanvas() {
		return new Canvas(surface);
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas) {
		frames++;
	}

	@Implementation
	protected Rect getSurfaceFrame() {
		return new Rect(0, 0, surface.getWidth(), surface.getHeight());
	}
}
