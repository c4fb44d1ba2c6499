/*
 * Runs the live wallpaper: each engine paints through the shared Renderer on a handler loop paced
 * by its FPS and feeds it touch, swipe and accelerometer input. Visibility and surface callbacks
 * create or resize the renderer, and drawFrame then paints and reposts itself while the wallpaper
 * is visible. The accelerometer listener rotates readings to screen orientation, writes them into
 * the config as a tilt when gravity is on, and starts flakes when a smoothed change in
 * acceleration passes a threshold. The service opens and closes an analytics session, and each
 * engine sends create and destroy events.
 */
package com.ixnoza.lwp.loveGlobeFree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnoza.lwp.Config;
import com.ixnoza.lwp.common.SettingsHelper;
import com.ixnoza.lwp.common.SwipeHandler;

public class Service extends WallpaperService {
	public final static String PREFERENCE_NS = "http://schemas.android.com/apk/res/com.ixnoza.lwp.loveGlobeFree";
	
	/**
	 * Shared by all engines; each new engine replaces it with a fresh tracker.
	 */
	public static Tracker mTracker = null;
	/**
	 * Static so every engine, including later ones, draws through the same renderer.
	 */
	public static Renderer mRenderer = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Defaults are written before any engine reads settings.
		SettingsHelper.checkDefaults(this);
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id)); 
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FlurryAgent.onEndSession(this);
	}
	
	
	@Override
	public Engine onCreateEngine() {
		return new LWPEngine();
	}

	/**
	 * One engine per wallpaper surface; mHandler runs frames on the thread that built the engine,
	 * and mVisible decides whether the next frame is posted.
	 */
	class LWPEngine extends Engine {

		private final Handler mHandler = new Handler();
		private boolean mVisible;
		/**
		 * Created with the engine but registered only from registerSensor, when gravity or shake
		 * is enabled.
		 */
		private final SensorEventListener mSensorListener = getSensorEventListener();
		/**
		 * Smoothed change in acceleration magnitude; each reading keeps 90% of it and adds the new
		 * change.
		 */
		private float mAccel = 0;
		
		private SensorManager mSensorManager;
		private Sensor defaultSensor;

		private final Runnable mDraw = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		public LWPEngine() {
			mTracker = GoogleAnalytics.getInstance(getApplicationContext())
					.newTracker(R.string.ga_trackingId); 
			if (mTracker != null) {
				mTracker
						.send(new HitBuilders.EventBuilder().setCategory(
								"service").setAction("engine")
								.setLabel("create").setValue(1).build());
			}
		}

		private SensorEventListener getSensorEventListener() {
			return new SensorEventListener() {

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if (mRenderer != null) {	
						float x = event.values[0];
						float y = event.values[1];
						
						// The display is looked up on every reading, so a rotation change applies
						// at once.
						Display display = ((WindowManager) getSystemService(
								Context.WINDOW_SERVICE)).getDefaultDisplay();
						int rotation = display.getRotation();
						// Rotates raw x and y into screen axes: at 90 degrees (x, y) becomes (-y,
						// x), at 180 both flip, at 270 it becomes (y, -x), and ROTATION_0 keeps
						// them. For example, raw (3, 4) at 90 gives (-4, 3).
						switch (rotation) {
						case Surface.ROTATION_90:
							float temp = x;
							x = y * -1;
							y = temp;
						break;
						case Surface.ROTATION_180:
							x = -1 * x;
							y = -1 * y;
						break;
						case Surface.ROTATION_270:
							temp = x;
							x = y;
							y = -1 * temp;
						break;
						}
						
						// Gravity mode writes the rotated tilt and its magnitudes into the shared
						// config that the renderer uses.
						if (mGravityOn) {
							mRenderer.mConfig.xAdjust = x;
							mRenderer.mConfig.xAdjustAbs = Math.abs(x);
							mRenderer.mConfig.yAdjust = y;
							mRenderer.mConfig.yAdjustAbs = Math.abs(y);
						}
						
						if (mShakeable) {
							float z = event.values[2];
							
							// Rotation only swaps and negates axes, so the magnitude is
							// unaffected. Starting from mAccel 0, a magnitude jump from 9.81 to
							// 12.0 gives 2.19, above 1.7, so flakes start; with no further change
							// it decays to about 1.97, 1.77, then 1.60, calling shakeUp twice
							// more, which does not move a running timed end.
							mAccelLast = mAccelCurrent;
							mAccelCurrent = (float) Math.sqrt(x * x + y
									* y + z * z);
							float delta = mAccelCurrent - mAccelLast;
							mAccel = mAccel * 0.9f + delta;
							
							if (mAccel > 1.7){
								mRenderer.shakeUp(mShakeLength);
							}
						}
					}
				}

			};
		}

		// gravity acceleration rates
		private float mAccelCurrent;
		private float mAccelLast;

		private boolean mGravityOn = false;
		private boolean mShakeable = false;
		private String mShakeLength = "1";
		private SwipeHandler mSwipeHandler = new SwipeHandler();

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			
			// Both start at standard gravity, so the first reading of a device at rest gives a
			// change near zero instead of a false shake.
			mAccelCurrent = SensorManager.GRAVITY_EARTH;
			mAccelLast = SensorManager.GRAVITY_EARTH;
			
			
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Stops the frame loop and the sensor so nothing keeps running once the engine is
			// gone.
			if (mHandler != null) {
				mHandler.removeCallbacks(mDraw);
			}
			
			if(mSensorManager != null) {
				mSensorManager.unregisterListener(mSensorListener);
			}
			
			if (mTracker != null) {
				mTracker
						.send(new HitBuilders.EventBuilder().setCategory(
								"service").setAction("engine")
								.setLabel("destroy").setValue(1).build());
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			// On show, any pending frame is dropped first so only one draw loop runs, and the
			// renderer is checked against the current size before the first frame.
			if (visible) {
				mHandler.removeCallbacks(mDraw);
				checkRenderer();
				drawFrame();
				registerSensor();
			} else {
				mHandler.removeCallbacks(mDraw);
				mSensorManager.unregisterListener(mSensorListener);
			}
		}

		/**
		 * Creates the renderer for a non-empty surface, or resets config and layers when
		 * orientation flips or the surface grows in either dimension. For example, a stored
		 * 1080x1920 and a new 1920x1080 resets for orientation, while a new 1080x1800 is smaller
		 * and keeps the current layout.
		 */
		private void checkRenderer() {
			final Rect frame = getSurfaceHolder().getSurfaceFrame();
			final int width = frame.width();
			final int height = frame.height();
			
			if (width == 0 || height == 0) {
				return;
			}
			
			if (mRenderer == null) {
				// This config takes effect only because no renderer exists yet; getInstance
				// ignores configs after the first.
				Config config = new Config(getBaseContext(), width, height);
				mRenderer = Renderer.getInstance(config);
			} else {
				int currentWidth = mRenderer.mConfig.screenWidth;
				int currentHeight = mRenderer.mConfig.screenHeight;
				
				if ((width > height && currentWidth < currentHeight) || 
						(width < height && currentWidth > currentHeight)) {
					mRenderer.mConfig.reset(width, height);
					mRenderer.reset();
				} else if (currentWidth < width || currentHeight < height) {////只在变大时更新
					mRenderer.mConfig.reset(width, height);
					mRenderer.reset();
				}
			}
			
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			
			// A zero-sized surface is ignored. The first real size creates the renderer and paints
			// once, and checkRenderer then finds the same size and changes nothing.
			if (width == 0 || height == 0) {
				return;
			}
			if (mRenderer == null) {
				mHandler.removeCallbacks(mDraw);
				Config config = new Config(getBaseContext(), width, height);
				mRenderer = Renderer.getInstance(config);
				drawFrame();
			}
			checkRenderer();
		}
		
		/**
		 * Rereads gravity and shake settings each time the wallpaper becomes visible; the listener
		 * is removed first so it is not registered twice.
		 */
		private void registerSensor() {
			if (mSensorManager == null) {
				mSensorManager = (SensorManager) Service.this
						.getSystemService(Context.SENSOR_SERVICE);
				defaultSensor = mSensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
			mSensorManager.unregisterListener(mSensorListener);
			
			if (mRenderer != null) {
				mGravityOn = SettingsHelper.gravityOn(
						getApplicationContext(), mRenderer.mConfig);
				
				mShakeLength = SettingsHelper.getFlakeDuration(
						getApplicationContext(), mRenderer.mConfig);
				
				// Shake length "1" means flakes always run, so no shake detection is needed and
				// flakes start now.
				mShakeable = !mShakeLength.equals("1");
				
				if (!mShakeable) {
					mRenderer.shakeUp("1");
				}
				
				// The accelerometer is used only when its readings matter; otherwise fixed adjust
				// values replace any tilt left in the config.
				if (mGravityOn || mShakeable) {
					mSensorManager.registerListener(mSensorListener,
							defaultSensor, SensorManager.SENSOR_DELAY_NORMAL);
				} else {////重力和抖动都没选的话，中心偏移量赋成（0，10）
					mRenderer.mConfig.xAdjust = 0f;
					mRenderer.mConfig.xAdjustAbs = 0f;
					mRenderer.mConfig.yAdjust = 10;
					mRenderer.mConfig.yAdjustAbs = 10;
				}
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Marking the engine invisible stops drawFrame from posting another frame, even if one
			// is already running.
			mVisible = false;
			mHandler.removeCallbacks(mDraw);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
			// Launcher offsets apply only in swipe mode and only when mSwipeHandler accepts this
			// offset; touch events go to the same handler in onTouchEvent.
			if (mRenderer != null && mRenderer.swipeOn) {
				if (mSwipeHandler.isDefaultOffsetHandlerWorking(xOffset)) {
					mRenderer.mConfig.setOffset(xOffset);
				}
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (mRenderer != null && mRenderer.swipeOn) {
				mSwipeHandler.processEvent(event, mRenderer);
			} 
		}

		/**
		 * Paints one frame and schedules the next: the delay is the frame budget of 1000 / FPS
		 * minus the time spent drawing, floored at 0. For example, FPS 30 gives 33 ms, and a 10 ms
		 * draw leaves 23 ms.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();

			if (mRenderer != null) {
				Canvas c = null;
				long delay = 1000 / mRenderer.FPS;

				try {
					// lockCanvas returns null when the surface is not ready; then nothing is drawn
					// and the full delay is used.
					c = holder.lockCanvas();
					
					if (c != null) {
						long now = System.currentTimeMillis();
						
						// In timed shake mode, flakes stop once the end time set by shakeUp has
						// passed; while mFlakeEnd is still -1 this check is already true.
						if (mShakeable && mRenderer.mFlakeEnd < now) {
							mRenderer.suspendFlakes();
						}
						
						mRenderer.draw(c);
						delay -= System.currentTimeMillis() - now;
						if (delay < 0) delay = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The canvas is posted even if drawing threw, so the surface is not left
					// locked; an IllegalArgumentException from posting is ignored.
					if (c != null) {
						try {
							holder.unlockCanvasAndPost(c);
						} catch (IllegalArgumentException e) {
							// say nothing
						}
					}
				}
				// Any queued frame is removed before posting, so at most one is pending; nothing
				// is posted while hidden, which ends the loop.
				mHandler.removeCallbacks(mDraw);
				if (mVisible) {
					mHandler.postDelayed(mDraw, delay);////控制帧数
				}
			}
		}
	}
}
