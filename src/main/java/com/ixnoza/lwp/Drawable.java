/*
 * Contract for scene items that load resources, draw onto a canvas, and reset, reload or
 * recalculate.
 */
package com.ixnoza.lwp;

import android.graphics.Canvas;

public interface Drawable
{
	void reset();
	
	boolean canDraw();
	
	boolean canLoad();
	
	void draw(Canvas canvas);
	
	void load();
	
	// when resource is getting replaced
	void reload(String individualKey);
	
	void recalculate();
}
