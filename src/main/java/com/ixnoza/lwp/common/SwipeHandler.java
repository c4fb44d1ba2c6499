/*
 * Turns horizontal touch swipes into page changes of the wallpaper offset, but only until the
 * system's own offset callbacks are seen to work. Movement is summed across events in delta. On
 * release, a long enough swipe moves config.destinationOffset by a quarter, kept within 0 to 1.
 */
package com.ixnoza.lwp.common;

import android.view.MotionEvent;

import com.ixnoza.lwp.Config;
import com.ixnoza.lwp.loveGlobeFree.Renderer;

public class SwipeHandler {
	private boolean offsetChangedWorking = false;
	private int touchX = -1;
	private int delta = 0;
	private int absDelta = 0;
	private boolean swiping = false;
	
	
	/**
	 * Latches true the first time an offset other than 0 or 0.5 arrives and never resets. From
	 * then on processEvent ignores every touch.
	 */
	public boolean isDefaultOffsetHandlerWorking(float xOffset){
		if (!offsetChangedWorking && xOffset != 0 && xOffset != 0.5){
			offsetChangedWorking = true;
		}
		return offsetChangedWorking;
	}
	
	public void processEvent(MotionEvent event, Renderer renderer){
		if (renderer == null){
			return;
		}
		Config config = renderer.mConfig;
		if (offsetChangedWorking){
			return;
		}
		
		int x = (int)event.getX();
		// touchX of -1 means no previous point, so the first event adds nothing. delta otherwise
		// sums the x changes in pixels.
		delta = touchX == -1 ? 0 : delta + (x - touchX);
		absDelta = delta < 0 ? -delta : delta;
		touchX = x;
		
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				delta = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				// More than 20 pixels of summed travel marks the gesture as a swipe.
				if (absDelta > 20){
					swiping = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			    // A short tap exits without resetting; the next ACTION_DOWN clears delta.
			    if (absDelta < 20 && !swiping){
			    	break;
			    }			    
			    
				// a swipe of at least a third of the screen moves the offset by one page
				if (Math.abs(delta) >= (config.screenWidth / 3)){
					if (delta > 0){
						// A positive delta, a rightward drag, lowers the offset. With a width of
						// 1080 the threshold is 360, so delta +400 at offset 0.5 gives 0.25, and a
						// result below 0 is clamped to 0.
						config.destinationOffset -= 0.25f;
					} else if (delta < 0) {
						config.destinationOffset += 0.25f;						
					} 
					
					if (config.destinationOffset > 1){
						config.destinationOffset = 1;
					}
					
					if (config.destinationOffset < 0){
						config.destinationOffset = 0;
					}					
				}
			    delta = 0;
			    touchX = -1;
			    swiping = false;
			    break;
		    }
	}
}
