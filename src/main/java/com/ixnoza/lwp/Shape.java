/*
 * One flake sprite: an injected bitmap drawn at the position of its own Flake, optionally rotated
 * each frame by a per-shape random step. Drawing also advances the Flake, so each draw is one
 * movement step.
 */
package com.ixnoza.lwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.Random;

class Shape extends ImageSource
{
	private Flake flake;
	private Matrix matrix = new Matrix();
	float degrees = random.nextFloat() * 360;
	/**
	 * Rotation step in [-5, 5) degrees per draw.
	 */
	float rotationDiff = (random.nextFloat() * 10) - 5;
	private static Random random = new Random();

	public Shape(Config config)
	{
		super(config, null);
		flake = new Flake(config);
	}
	
	public void reload(String filename) {
		reset();
		this.mSource = filename;
		load();
	}
	
	/**
	 * Also sizes the flake's sink and centering from the bitmap width.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
		flake.setImageWidth(bitmap.getWidth());
	}
	
	/**
	 * Keeps the bitmap and only re-reads its width, refreshing the sink after speed changes.
	 */
	public void reset() { 
		if(this.mBitmap != null)
		    flake.setImageWidth(this.mBitmap.getWidth());
	}

	private static Paint paint = null;
	static
	{
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setDither(true);
		paint.setFilterBitmap(true);
	}

	public void move()
	{
		this.flake.move();
	}

	public void draw(Canvas lienzo)
	{
		if (FlakeCollection.rotate) {
			// Rotates about the bitmap center, then moves it to the flake position.
			matrix.setRotate(degrees, this.mBitmap.getWidth() / 2, this.mBitmap.getHeight() / 2);
			matrix.postTranslate(flake.position.x, flake.position.y);

			degrees += rotationDiff;
			if (degrees >= 360)
				degrees = 0;
			else if (degrees <= 0)
				degrees = 360;

			lienzo.drawBitmap(this.mBitmap, matrix, paint);
		} else {
			lienzo.drawBitmap(this.mBitmap, flake.position.x, flake.position.y, paint);
		}

		flake.move();
	}
}
