/*
 * Starts the live wallpaper on a host surface of a given size and checks the painted frames and
 * the renderer's Config as settings, sensors, touches, offsets and surface changes arrive. Frames
 * come from frameAfter, which idles the main looper and copies the surface, so the pixel checks
 * read colours at fixed points. Each test starts from reset. Settings are written with put before
 * or after the start, and a reload is forced either through Renderer.reload or by hiding and
 * showing the engine. Sensor values are sent to the registered accelerometer listeners through the
 * shadow sensor manager.
 */
package com.ixnoza.lwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.ixnoza.lwp.host.ShadowBaseSurfaceHolder;
import com.ixnoza.lwp.host.Start;
import com.ixnoza.lwp.loveGlobeFree.R;
import com.ixnoza.lwp.loveGlobeFree.Renderer;
import com.ixnoza.lwp.loveGlobeFree.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;

import java.lang.reflect.Field;

import static com.ixnoza.lwp.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 6: the wallpaper paints, pans, tilts, shakes, resizes and follows the settings. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	/**
	 * Holds the engine from the last startWallpaper call, so touches, offsets, visibility and
	 * surface changes reach that engine.
	 */
	private WallpaperService.Engine engine;

	@Before
	public void setUp() throws Exception {
		reset();
	}

	private Config config() {
		// Read through the current renderer on every call rather than kept, so checks after a
		// reload or a surface change see the Config in use at that moment.
		return renderer().mConfig;
	}

	private void sensor(float x, float y, float z) {
		SensorManager sm = (SensorManager) Start.service.getSystemService(Context.SENSOR_SERVICE);
		// The given x, y and z, with a timestamp of 1, go straight to the listeners. The values
		// are in m/s², so (0, 9.81, 0) is an upright phone at rest.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, z })
				.setTimestamp(1).build());
	}

	/** How far the heart falls in one step from the globe's centre. */
	private int fall(Shape heart) throws Exception {
		// The heart's flake is private to Shape, so it is reached by reflection. Placing it at the
		// globe centre keeps it away from the glass, so one move shows the plain fall.
		Field field = Shape.class.getDeclaredField("flake");
		field.setAccessible(true);
		Flake flake = (Flake) field.get(heart);
		flake.position.set(config().globeCenter.x, config().globeCenter.y);
		flake.move();
		// The vertical distance in pixels after one move; a positive value is downward, because
		// screen y grows down.
		return flake.position.y - config().globeCenter.y;
	}

	private void touch(int action, float x) {
		// Every event uses y = 400 and a down time of 0, so only x varies between the events of a
		// swipe.
		engine.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 400, 0));
	}

	@Test
	public void paintsEveryLayerBackToFront() {
		put(R.string.prefs_flake_style, "1");
		engine = Start.startWallpaper(540, 960);
		Bitmap f = frameAfter(100);
		assertTrue(near(f.getPixel(2, 2), 40, 20, 60)); // background 1
		assertTrue(near(f.getPixel(2, 955), 121, 85, 72)); // table
		Point c = config().globeCenter;
		assertTrue(near(f.getPixel(c.x - config().globeRadius, c.y), 230, 245, 255)); // globe rim
		int object = f.getPixel(215, 501), decoration = f.getPixel(270, 600);
		assertTrue(Color.red(object) > 150 && Color.green(object) < 110); // red heart, seen through the globe
		assertTrue(Color.red(decoration) > 200 && Color.green(decoration) > 180 && Color.blue(decoration) < 100);
		renderer().resetBackground();
		assertTrue(near(frameAfter(1000).getPixel(2, 2), 0xAA, 0xAA, 0xAA)); // grey while the background is missing
	}

	@Test
	public void heartsMoveBetweenFramesAndStayInsideTheGlobe() {
		engine = Start.startWallpaper(540, 960);
		// The second frame is taken 200 ms of looper time after the first.
		Bitmap a = frameAfter(100), b = frameAfter(200);
		Point c = config().globeCenter;
		int r = config().globeRadius, inside = 0;
		// Samples every second pixel in both directions. A change more than 60 pixels beyond the
		// globe radius fails the test, and more than 100 changed samples within that ring show
		// that the hearts moved.
		for (int x = 0; x < 540; x += 2)
			for (int y = 0; y < 960; y += 2) {
				boolean changed = a.getPixel(x, y) != b.getPixel(x, y);
				double d = Math.hypot(x - c.x, y - c.y);
				if (d > r + 60)
					assertFalse("changed at " + x + "," + y, changed);
				else if (changed)
					inside++;
			}
		assertTrue(inside > 100);
	}

	@Test
	public void theStoredSpeedSinksTheHeartsAtTheStartAsAfterAReload() throws Exception {
		put(R.string.prefs_flake_size, "3");
		// The speed is stored as an int, unlike the string choices written through put.
		prefs().edit().putInt(context().getString(R.string.prefs_flake_speed), 80).commit();
		engine = Start.startWallpaper(540, 960);
		// The first heart's fall at start is compared with its fall after a forced reload. The two
		// must agree within one pixel, so the stored speed of 80 is applied on the first load as
		// on later ones.
		int atStart = fall(renderer().flakes.elements.get(0));
		Renderer.reload = true;
		frameAfter(100);
		assertEquals(fall(renderer().flakes.elements.get(0)), atStart, 1);
	}

	@Test
	public void launcherOffsetsAndSwipesPanTheBackgroundOnlyWhenSwipeIsOn() throws Exception {
		engine = Start.startWallpaper(540, 960);
		int left = frameAfter(100).getPixel(520, 200);
		// The arguments are an x offset of 1 (the last launcher page), a y offset of 0 and a step
		// of 0.25. Three seconds of frames give the pan time to arrive.
		engine.onOffsetsChanged(1f, 0, 0.25f, 0, 0, 0);
		assertNotEquals(left, frameAfter(3000).getPixel(520, 200)); // the light moon has panned away
		assertEquals(1f, config().offset, 0.001f);

		reset();
		engine = Start.startWallpaper(540, 960);
		// Moving from x 500 to 420 covers 80 pixels, which is less than 180, a third of the
		// 540-pixel width.
		touch(MotionEvent.ACTION_DOWN, 500);
		touch(MotionEvent.ACTION_MOVE, 420);
		touch(MotionEvent.ACTION_UP, 420); // a short swipe does nothing
		assertEquals(0f, config().destinationOffset, 0);
		// Moving from 500 to 300 covers 200 pixels, which is more than 180, so the destination
		// moves by one step of 0.25.
		touch(MotionEvent.ACTION_DOWN, 500);
		touch(MotionEvent.ACTION_MOVE, 400);
		touch(MotionEvent.ACTION_UP, 300); // a third of the screen turns one page
		assertEquals(0.25f, config().destinationOffset, 0);

		put(R.string.pref_key_swipe, "0");
		Renderer.reload = true;
		frameAfter(100);
		// With swipe off, the reload puts the destination at 0.5. After that, neither the launcher
		// offset nor a 400-pixel swipe moves it.
		assertEquals(0.5f, config().destinationOffset, 0);
		engine.onOffsetsChanged(1f, 0, 0.25f, 0, 0, 0);
		touch(MotionEvent.ACTION_DOWN, 500);
		touch(MotionEvent.ACTION_UP, 100);
		assertEquals(0.5f, config().destinationOffset, 0);
	}

	@Test
	public void gravityTiltsTheHeartsDriftAndOffDropsThemStraightDown() {
		engine = Start.startWallpaper(540, 960);
		// With gravity on, x 6 and y 7.5 are copied unchanged into xAdjust and yAdjust, and the
		// positive x moves a heart at least one pixel to the left in one step.
		sensor(6f, 7.5f, 2f);
		assertEquals(6f, config().xAdjust, 0);
		assertEquals(7.5f, config().yAdjust, 0);
		Flake tilted = new Flake(config());
		tilted.setImageWidth(30);
		tilted.position.set(config().globeCenter.x, config().globeCenter.y); // far from the glass
		int x = tilted.position.x;
		tilted.move();
		assertTrue(tilted.position.x <= x - 1);

		put(R.string.prefs_flake_gravity, "0");
		// Hiding and showing the engine rereads the settings, here the gravity switched off.
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		sensor(6f, 7.5f, 2f);
		assertEquals(0f, config().xAdjust, 0);
		// With gravity off, xAdjust is 0 and yAdjust a fixed 10 whatever the sensor sends. A heart
		// then moves at most one pixel sideways and at least three pixels down.
		assertEquals(10f, config().yAdjust, 0);
		Flake straight = new Flake(config());
		straight.setImageWidth(30);
		straight.position.set(config().globeCenter.x, config().globeCenter.y);
		Point before = new Point(straight.position);
		straight.move();
		assertTrue(Math.abs(straight.position.x - before.x) <= 1);
		assertTrue(straight.position.y >= before.y + 3);
	}

	@Test
	public void shakeStartsTimedHeartsAndDurationOneKeepsThemRunning() {
		put(R.string.prefs_flake_duration, "2");
		engine = Start.startWallpaper(540, 960);
		assertFalse(renderer().flakes.isRunning());
		// A y of 9.81 alone is gravity at rest and does not count as a shake; a y of 20 does.
		sensor(0, 9.81f, 0);
		assertFalse(renderer().flakes.isRunning()); // at rest, no shake
		sensor(0, 20f, 0);
		assertTrue(renderer().flakes.isRunning());
		long left = renderer().mFlakeEnd - System.currentTimeMillis();
		// With duration setting 2 the run lasts about 15 s; the lower bound of 14 s allows for the
		// time that passes between the shake and this check.
		assertTrue(left > 14000 && left <= 15000);
		frameAfter(100);
		assertTrue(renderer().flakes.isRunning());
		renderer().mFlakeEnd = System.currentTimeMillis() - 1; // as 15 s later
		frameAfter(100);
		assertFalse(renderer().flakes.isRunning());

		put(R.string.prefs_flake_duration, "1");
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		// With duration 1 the hearts run as soon as the engine is shown again, and an end time
		// that has passed no longer stops them.
		assertTrue(renderer().flakes.isRunning());
		renderer().mFlakeEnd = System.currentTimeMillis() - 1;
		frameAfter(100);
		assertTrue(renderer().flakes.isRunning());
	}

	@Test
	public void aTurnedOrLargerSurfaceResetsConfigAndLayers() {
		engine = Start.startWallpaper(540, 960);
		// The 540 by 900 surface is no larger in either direction, so the config keeps its height
		// of 960.
		ShadowBaseSurfaceHolder.setSize(540, 900);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 540, 900);
		assertEquals(960, config().screenHeight); // smaller: kept
		ShadowBaseSurfaceHolder.setSize(960, 540);
		// Turned to 960 by 540, the config takes the new width and a screen scale of 0.5, and the
		// table and background are rebuilt out to the new right edge.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 960, 540);
		assertEquals(960, config().screenWidth);
		assertEquals(0.5f, config().screenScale, 0.001f);
		Bitmap f = frameAfter(100);
		assertTrue(near(f.getPixel(950, 535), 121, 85, 72)); // the table spans the wider screen
		assertTrue(near(f.getPixel(950, 5), 40, 20, 60));
		ShadowBaseSurfaceHolder.setSize(1200, 600);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1200, 600);
		assertEquals(1200, config().screenWidth); // larger: reset
	}

	@Test
	public void aTurnedSurfaceRebuildsTheHeartsAtTheNewSize() {
		put(R.string.prefs_flake_size, "1");
		engine = Start.startWallpaper(480, 800);
		// The smallest heart width at 480 by 800 is the bound that every heart must fall below
		// after the turn to 900 by 540.
		int before = Integer.MAX_VALUE;
		for (Shape heart : renderer().flakes.elements)
			before = Math.min(before, heart.mBitmap.getWidth());
		ShadowBaseSurfaceHolder.setSize(900, 540);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 900, 540);
		for (Shape heart : renderer().flakes.elements)
			assertTrue(heart.mBitmap.getWidth() < before);
	}

	@Test
	public void aFixedImageReloadedWithAnotherHeightStandsOnItsOffset() {
		Start.startWallpaper(540, 960);
		FixedImage image = new FixedImage(config(), "objects/2.png", 0, 10);
		image.load();
		image.reload("decorations/2.png");
		// The image stands 10 units above the bottom. After the reload with a different bitmap its
		// top is worked out again from the new bitmap's height, so it still stands on the scaled
		// offset.
		assertEquals(config().screenHeight - config().scale(10) - image.mBitmap.getHeight(), image.mY);
	}

	@Test
	public void aChangedSettingOrLeavingTheScreenReloadsTheRenderer() {
		engine = Start.startWallpaper(540, 960);
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		put(R.string.prefs_background_image, "2");
		// Writing a setting while the settings screen is open sets Renderer.reload, and the next
		// frame paints background 2.
		assertTrue(Renderer.reload);
		assertTrue(near(frameAfter(100).getPixel(2, 2), 20, 40, 70));
		put(R.string.prefs_flake_rotation, "0");
		frameAfter(100);
		assertFalse(FlakeCollection.rotate);
		// Leaving the screen sets reload as well, so the rotation change written after it is
		// applied on the next frame.
		settings.pause().stop();
		assertTrue(Renderer.reload);
		put(R.string.prefs_flake_rotation, "1");
		frameAfter(100);
		assertTrue(FlakeCollection.rotate);
	}

	@Test
	public void rotationOffStoredBeforeTheStartHoldsFromTheFirstFrame() {
		// Stored before the wallpaper starts, the setting is already in FlakeCollection.rotate
		// without any reload or frame.
		put(R.string.prefs_flake_rotation, "0");
		engine = Start.startWallpaper(540, 960);
		assertFalse(FlakeCollection.rotate);
	}
}
