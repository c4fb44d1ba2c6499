/*
 * Owns the flake shapes built from FlakeCollectionPreferences and draws them. Stopping does not
 * hide them at once: draw() shows one fewer element per call until none remain, while
 * setRunning(true) shows all again. speed and rotate are static, shared by every Shape.
 */
package com.ixnoza.lwp;

import android.graphics.Canvas;

import java.util.ArrayList;

public class FlakeCollection implements Drawable
{
	public static float speed = 1;

	public static boolean rotate = true;

	ArrayList<Shape> elements;
	private boolean mRunning = false;
	private int mShowingElementCount = 0;
	private FlakeCollectionPreferences mSettings;

	public FlakeCollection(Config config, FlakeCollectionPreferences settings)
	{
		loadShapes(settings);
	}
	
	public void reload(FlakeCollectionPreferences settings) {
		loadShapes(settings);
		load();
	}
	
	/**
	 * Builds fresh shapes, with new random images and positions, from the last settings.
	 */
	public void recalculate() {
		reload(mSettings);
	}
	
	public void reload(String key) {}
	
	public boolean isRunning()
	{
		return mRunning;
	}

	public void setRunning(boolean value)
	{
		if (value)
		{
			mRunning = true;
			mShowingElementCount = elements.size();
		}
		else
		{
			mRunning = false;
		}
	}

	private void loadShapes(FlakeCollectionPreferences settings)
	{
		mSettings = settings;
		ArrayList<Shape> temp = new ArrayList<Shape>();
		
		// Static and shared by all flakes; setting 20 gives 1.0. Set first, as the shapes read it
		// in setImageWidth.
		speed = (settings.getSpeed() + 30) / 50f;
		
		// With noShow the list stays empty and nothing is drawn.
		if(!settings.noShow())
			for (int i = 0; i < settings.getQuantity(); i++) {
				temp.add(settings.getNextShape());
			}
		
		elements = temp;
		
		// Keeps the visible count matching the new list while running.
		if (mRunning) 
			mShowingElementCount = elements.size();
		else 
			mShowingElementCount = 0;
	}
	
	public void reset() {
	}
	
	public boolean canDraw() {
		return true;
	}
	
	public boolean canLoad() {
		return true;
	}

	public void draw(Canvas lienzo)
	{
		// After stopping with 5 elements, successive draws show 4, 3, 2, 1, then nothing.
		if(!mRunning) 
		{
			if(mShowingElementCount <= 0)
				return;
			mShowingElementCount --;
		}
		
		for (int i = 0; i < mShowingElementCount; i++)
			elements.get(i).draw(lienzo);
	}
	
	public void load() {
		int s = elements.size();
		for (int i = 0; i < s; i++)
		{
			elements.get(i).load();
		}
	}

	/**
	 * Advances every element count steps, on top of the step each Shape takes when drawn.
	 */
	public void move(int count)
	{
		int s = elements.size();
		for (int i = 0; i < count; i++)
			for (int j = 0; j < s; j++)
				elements.get(j).move();
	}
}
