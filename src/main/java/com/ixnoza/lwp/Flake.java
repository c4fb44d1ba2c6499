/*
 * Tracks one flake's position inside the globe circle from Config. It starts at a random point in
 * the circle and each move() drifts it by a sink speed scaled by flake size and
 * FlakeCollection.speed, plus a sine swing; leaving the circle respawns it inside. setImageWidth
 * sets halfSize and sink, which are zero until it is called.
 */
package com.ixnoza.lwp;

import android.graphics.Point;

import java.util.Random;

public class Flake
{
	static Random random = new Random();
	
	private Config config;
	Point position = new Point(0, 0);
	int size, halfSize;
	double angle = 0;
	private double adjustedSink;
	double angleStep;
	int swingDirection = 0;
	
	public Flake(Config helper)
	{
		config = helper;
		swingDirection = randommaker(3);
		this.angle = randommaker(6);
		angleStep = 0.05 + (Math.random() / 10f); // between [0.05 and 0.15)
		setNewRandomPointInsideCircle(false);
	}
	
	public void setImageWidth(int width) {
		// bigger flakes sink faster
		halfSize = width / 2;
		// Bigger flakes sink faster: width 30 gives halfSize 15, adjust ceil(5)+1 = 6, and at
		// speed 1 a sink of 0.3.
		double adjust = Math.ceil(halfSize / 3.0) + 1;
		adjustedSink = (adjust * FlakeCollection.speed) / 20f;
	}

	// between [0, range)
	private int randommaker(int range)
	{
		return (int) (range * Math.random());
	}

	private void setNewRandomPointInsideCircle(boolean force)
	{
		double rand = random.nextFloat() * Math.PI * 2; // 0 - 360 degrees
		// Folding the sum of two uniform draws back into [0, R] gives radii whose density rises
		// with r, spreading points evenly over the disk area.
		int sum = (random.nextInt(config.globeRadius) + random.nextInt(config.globeRadius));

		double r = sum;
		if (sum > config.globeRadius)
			r = (config.globeRadius * 2) - sum;

		position.x = config.globeCenter.x + (int) (r * Math.cos(rand)) - halfSize;
		int sinValue = (int) (r * Math.sin(rand));
		// Forcing a positive sine puts the point on or above the center, since screen y grows
		// downward.
		if (force)
			sinValue = Math.abs(sinValue);
		position.y = config.globeCenter.y - sinValue  - halfSize;
	}

	private boolean isOutsideCircle()
	{
		int x = config.globeCenter.x - (position.x + halfSize);
		int y = config.globeCenter.y - (position.y + halfSize);
		return x * x + y * y > config.globeRadius * config.globeRadius;
	}
	
	public void move() {
		angle += angleStep;

		if (angle >= (float) twoPI)
			angle = 0;

		double swing = (swingDirection * Math.sin(angle)) / 25f;

		double xAdjustAmount = (adjustedSink * config.xAdjust) + (swing * (1 - config.yAdjustAbs));
		// Compound assignment narrows back to int, so each step's fractional part is dropped.
		position.x -= xAdjustAmount;

		// yAdjust / yAdjustAbs supplies a constant one-unit fall in the sign of yAdjust.
		double yAdjustAmount = (config.yAdjust / config.yAdjustAbs) + (adjustedSink * config.yAdjust) + (swing * (1 - config.xAdjustAbs));
		position.y += yAdjustAmount;

		if (isOutsideCircle()) {
			setNewRandomPointInsideCircle(config.yAdjust > 0);
		}
	}
	
	private static final double twoPI = 2 * Math.PI;
}
