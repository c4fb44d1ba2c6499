package com.ixnoza.lwp;

/**
 * Describes a decoration: its asset, its position in image space, the screen edge it is aligned
 * to ("r" for right) and its tint colour.
 */
public class DecorationInfo {
	public String image;
	public int x, y;
	public String position;
	public int color;
}
