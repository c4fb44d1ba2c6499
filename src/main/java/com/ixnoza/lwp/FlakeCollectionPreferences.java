/*
 * Holds flake settings as string index lists and turns them into Shapes: each getNextShape picks a
 * random style image, a random size class and, when isOverlayColor is set, a random tint from a
 * resource color array. All setters must be called before getNextShape, equals or noShow, since
 * the lists start null.
 */
package com.ixnoza.lwp;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;

import com.ixnoza.lwp.loveGlobeFree.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FlakeCollectionPreferences
{
	private int quantity, speed;
	public boolean isOverlayColor = true;
	private List<String> baselineSizes, styleIndices, directions, colorIndices; 
	private Config mConfig;
	private static Random random = new Random();
	
	public FlakeCollectionPreferences(Config config) {
		mConfig = config;
	}
	
	/**
	 * Overload, not equals(Object); compares every setting except isOverlayColor.
	 */
	public boolean equals(FlakeCollectionPreferences rhs) {
		return rhs.styleIndices.equals(styleIndices) &&
				rhs.colorIndices.equals(colorIndices) &&
				rhs.directions.equals(directions) &&
				rhs.quantity == quantity &&
				rhs.baselineSizes.equals(baselineSizes) &&
				rhs.speed == speed;		
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public void setDirection(ArrayList<String> directions)
	{
		this.directions = directions;
	}

	public void setBaselineSizes(ArrayList<String> baseline)
	{
		baselineSizes = baseline;
	}

	public void setSpeed(int rate)
	{
		speed = rate;
	}

	public void setSelectedStyles(ArrayList<String> styles)
	{
		styleIndices = styles;
	}
	
	public void setSelectedColors(ArrayList<String> colors)
	{
		colorIndices = colors;
	}

	public Shape getNextShape()
	{
		Shape s = new Shape(mConfig);
		s.setBitmap(getRandomImage());
		return s;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public int getSpeed()
	{
		return speed;
	}
	
	/**
	 * A first selected style of "1" means show no flakes.
	 */
	public boolean noShow() {
		return styleIndices.size() > 0 && styleIndices.get(0).equals("1");
	}

	// range 1, 2, 3.xx
	private float getScale(String baseline)
	{
		float result;
		// "1" gives [1, 1.25), "3" gives [2.75, 3.25), any other value [1.75, 2.25).
		if (baseline.equals("1"))
			result = 1 + random.nextFloat() / 4f;
		else if (baseline.equals("3"))
			result = 2.75f + random.nextFloat() / 2f;
		else
			result = 1.75f + random.nextFloat() / 2f;
		return result;
	}

	private Bitmap getRandomImage()
	{
		// Style indices are 1-based, so style "3" loads "flake/s2.png".
		int x = Integer.parseInt(styleIndices.get(random.nextInt(styleIndices.size()))) - 1;
		String image = "flake/s" + x + ".png";
		
		String baselineSize = baselineSizes.get(random.nextInt(baselineSizes.size()));
		
		// Dividing by 3 brings the largest class near 1; class "2" gives about 0.58 to 0.75 of the
		// screen-scaled asset.
		float scale = getScale(baselineSize) / 3f;
		
		Bitmap bmp = mConfig.getBitmap(image, true, scale, true);
		
		if(isOverlayColor)
			bmp = mConfig.overlayColor(bmp, getRandomOverlayColor());
		
		return bmp;
	}
	
	private int getRandomOverlayColor()
	{
		Resources res = mConfig.getContext().getResources();
		TypedArray colors = res.obtainTypedArray(R.array.pref_flake_images_colors);
		// Color indices are 1-based too; a missing entry yields 0 from getInteger.
		int index = Integer.parseInt(colorIndices.get(random.nextInt(colorIndices.size()))) - 1;
		
		int c= colors.getInteger(index, 0);
		// TypedArray must be recycled after use.
		colors.recycle();
		return c;
	}
}
