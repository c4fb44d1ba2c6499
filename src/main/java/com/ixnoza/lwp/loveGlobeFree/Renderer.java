/*
 * Keeps one shared renderer that owns the wallpaper's layered images and falling flakes and paints
 * them each frame. loadElements builds the background, object, flakes, decoration, table and globe
 * in that order and loads them, so list order is paint order from back to front. draw runs once
 * per frame; when the static reload flag is set, it rereads settings after painting and reloads
 * only the layers whose source changed. The object layer can come from a user image in app
 * storage, and when that file is missing the setting is rewritten to a built-in choice. shakeUp
 * starts flakes, and the caller stops them through suspendFlakes once mFlakeEnd has passed.
 */
package com.ixnoza.lwp.loveGlobeFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.ixnoza.lwp.CenterImage;
import com.ixnoza.lwp.Config;
import com.ixnoza.lwp.Drawable;
import com.ixnoza.lwp.FixedImage;
import com.ixnoza.lwp.FlakeCollection;
import com.ixnoza.lwp.PannableImage;
import com.ixnoza.lwp.common.SettingsHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class Renderer {
	/**
	 * Set from outside to request a settings reload; draw clears it and then calls reloadElements
	 * after the current frame is painted, so one request gives one reload.
	 */
	public static boolean reload = false;
	/**
	 * Created on the first getInstance call that passes a non-null Config.
	 */
	private static Renderer mRenderer = null;

	/**
	 * Config instance for scaling and screen dimensions
	 */
	public Config mConfig;

	/**
	 * Keeps a list of elements to render.
	 */
	protected ArrayList<Drawable> elements = new ArrayList<Drawable>();

	/**
	 * The frames per second.
	 */	
	public long FPS = 30;
	/**
	 * When false the view is held at offset 0.5, and the service ignores launcher offsets and
	 * touch swipes.
	 */
	public boolean swipeOn = true;
	
	/**
	 * Wall-clock time in ms after which timed flakes should stop; it stays -1 until a timed shake
	 * sets it, and the service compares it with the current time each frame.
	 */
	public long mFlakeEnd = -1L;
	
	private boolean mRunning = true;
	
	public boolean isRunning() {
		return mRunning;
	}
	
	public void activate() {
		mRunning = true;
	}
	
	/**
	 * Maps the shake-length setting to flake timing: "1" runs flakes with no end time, while "2",
	 * "3" and any other value set mFlakeEnd to now plus 15, 30 or 60 seconds. A timed shake while
	 * flakes already run does not extend the end time, so a second shake 5 s into a 15 s run still
	 * ends at the first deadline.
	 */
	public void shakeUp(String length) {
		if (length.equals("1"))
			// flakes always run
			flakes.setRunning(true);
		else if (!flakes.isRunning()) { 
			// otherwise run the flakes for a limited time
			if (length.equals("2"))
				mFlakeEnd = System.currentTimeMillis() + 15000;
			else if (length.equals("3"))
				mFlakeEnd = System.currentTimeMillis() + 30000;
			else
				mFlakeEnd = System.currentTimeMillis() + 60000;
			flakes.setRunning(true);
		}
	}
	
	/**
	 * The service calls this once mFlakeEnd has passed; a later shakeUp restarts the flakes.
	 */
	public void suspendFlakes() {
		flakes.setRunning(false);
	}

	public FlakeCollection flakes;

	/**
	 * reloadElements compares this path with the current setting to skip reloading an unchanged
	 * background.
	 */
	public String getBackgroundSource() {///获取背景文件地址
		return background.mSource;
	}

	/**
	 * Resets the background image.
	 */
	public void resetBackground() {
		background.reset();
	}

	/**
	 * If this returns false, a plain color is drawn instead of the elements.
	 * 
	 * @return true if the background is loaded, otherwise, false
	 */
	public boolean canDraw() {/////判断是否可以画背景
		
		// Only the background's load state decides, so other layers that are not ready are skipped
		// one by one in drawOnCanvas rather than blanking the frame.
		return background.isLoaded();
	}

	/**
	 * Convenience method that creates a singleton object.
	 * 
	 * @param config
	 *            a config instance
	 * @return the renderer instance
	 */

	public static Renderer getInstance(Config config) {
		// A null config never creates an instance and returns whatever exists, possibly null. A
		// non-null config is used only for the first creation and is ignored afterwards.
		if (config == null) {
			return mRenderer;
		}

		if (mRenderer == null) {
			mRenderer = new Renderer(config);

		} 

		return mRenderer;
	}

	private PannableImage background;
	private FixedImage object;
	private FixedImage decoration;
	private FixedImage table;
	private FixedImage globe;

	/**
	 * Private so instances come only from getInstance; every layer is built and loaded before the
	 * constructor returns.
	 */
	private Renderer(Config config) {
		this.mConfig = config;

		loadElements();
	}

	/**
	 * Called after the screen size changes: each layer recomputes its geometry, then a
	 * user-supplied object image is decoded and scaled again, because getInsertImage scales it
	 * through mConfig.
	 */
	public void reset() {
		for (Drawable element : elements) {
			element.recalculate();
		}
		
		String file = SettingsHelper.getObjectFile(mConfig.getContext());
		
		// The literal "insert" marks user-image mode rather than naming a file.
		if (file.equals("insert")) {
			Bitmap bmp = getInsertImage();
			object.reset();
			if (bmp == null) {
				object.mSource = resetObject();
			}
			object.setBitmap(bmp);
			object.load();
		}
	}

	public void draw(Canvas canvas) {
		mConfig.catchupOffset();

		if (canDraw()) {
			drawOnCanvas(canvas);
		} else {
			// Fills with one fixed colour instead of the layers, so a frame is still produced
			// while the background loads.
			canvas.drawColor(0x99AAAAAA);
		}
		
		// The reload runs after painting, so new settings show from the next frame on.
		if (reload) {
			reload = false;
			reloadElements();
		}
	}

	private void drawOnCanvas(Canvas c) {
		// The size is read once and an index loop avoids creating an iterator each frame; null
		// entries and layers not ready to draw are skipped.
		int s = elements.size();

		for (int i = 0; i < s; i++) {
			final Drawable d = elements.get(i);

			if (d != null && d.canDraw()) {
				d.draw(c);
			}
		}
	}
	
	/**
	 * Rereads frame rate, swipe mode and each layer's source, reloading only what changed. In
	 * insert mode the object is always rebuilt, since the user file can change while the setting
	 * stays "insert".
	 */
	public void reloadElements() {
		Context c = mConfig.getContext();
		FPS = SettingsHelper.getFps(c, mConfig);
		
		swipeOn = SettingsHelper.swipeOn(c, mConfig);
		
		if (!swipeOn) {
			
			mConfig.setOffset(0.5f);////不跟随移动，总是居中
		}
		
		String file = SettingsHelper.getBackgroundFile(c);///获取背景文件地址
		if (background.mSource == null || !background.mSource.equals(file)) {
			//background为空或者背景图片改变了，才调用reload
			background.reload(file);
		}
		
		file = SettingsHelper.getObjectFile(c);///获取保存东西的文件地址
		if (file.equals("insert")) {
			Bitmap bmp = getInsertImage();
			object.reset();
			if (bmp == null) {
				object.mSource = resetObject();
			}
			object.setBitmap(bmp);
			object.load();
		} else if (!file.equals(object.mSource)) {
			object.reset();
			object.mSource = file;
			object.load();
		}
		
		file = SettingsHelper.getDecorationFile(c);
		if (decoration.mSource == null || !decoration.mSource.equals(file)) {
			decoration.reload(file);
		}
		
		// Flakes and the static rotation flag are refreshed on every reload, unlike the image
		// layers.
		flakes.reload(SettingsHelper.getFlakePreferences(c, mConfig));
		
		FlakeCollection.rotate = SettingsHelper.flakeRotationOn(c, mConfig);
	}
	
	/**
	 * Decodes the user image from app-private storage and scales both sides through mConfig.scale.
	 * The unscaled bitmap is recycled unless createScaledBitmap returned the same object, which it
	 * does when the size is unchanged. A missing file logs an error and yields null.
	 */
	private Bitmap getInsertImage() {
		Context c = mConfig.getContext();
		
		Bitmap bitmap = null;
		
		
		try {
			FileInputStream fis = c
					.openFileInput("loveGlobeTempFile.png");
			Bitmap bmp = BitmapFactory.decodeStream(fis);
			try { fis.close(); } catch (IOException e) {}
			int width = mConfig.scale(bmp.getWidth());
			int height = mConfig.scale(bmp.getHeight());
			bitmap = Bitmap.createScaledBitmap(bmp, width, height,
					false);
			if (bitmap != bmp) {
				bmp.recycle();
			}

		} catch (FileNotFoundException e) {
			Log.e(Renderer.class.getSimpleName(), 
					"caught file not found exception, resetting the object");
			bitmap = null;
		}
		
		return bitmap;
	}
	
	/**
	 * Writes "2" to the object image setting in the app's private preferences, commits
	 * synchronously, and returns the file that setting now maps to, so callers fall back to a
	 * built-in object.
	 */
	private String resetObject() {
		Context c = mConfig.getContext();
		
		SharedPreferences prefs = c.getSharedPreferences(
				"com.ixnoza.lwp.loveGlobeFree", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		
		SettingsHelper.saveStringSetting(c, edit, 
				R.string.prefs_object_image, 
				"2");
		edit.commit();
		
		return SettingsHelper.getObjectFile(c);
		
	}
	
	/**
	 * Builds the object layer: in insert mode with a readable user file, the bitmap is attached
	 * and loaded here. Otherwise, including after a fallback, a CenterImage is made from the file
	 * name and loaded later with the other layers.
	 */
	private FixedImage getObject() {
		Context c = mConfig.getContext();
		
		FixedImage img = null;
		
		String file = SettingsHelper.getObjectFile(c);
		if (file.equals("insert")) {
			Bitmap bmp = getInsertImage();
			if (bmp == null) {
				file = resetObject();
			} else {
				img = new CenterImage(mConfig, null, -3, 257);
				img.setBitmap(bmp);
				img.load();
			}
		}
		
		if (img == null) {
			img = new CenterImage(mConfig, file, 
					-3, 257);
		}
		
		return img;
	}

	public void loadElements() {
		Context c = mConfig.getContext();
		
		FPS = SettingsHelper.getFps(c, mConfig);////初始化刷新率
		
		swipeOn = SettingsHelper.swipeOn(c, mConfig);///初始化跟随效果选项
		if (!swipeOn)
			mConfig.setOffset(0.5f);
		
		FlakeCollection.rotate = SettingsHelper.flakeRotationOn(c, mConfig);
	
		background = new PannableImage(mConfig, 
				SettingsHelper.getBackgroundFile(c));
		background.mTransparent = false;
		
		object = getObject();
		
		flakes = new FlakeCollection(mConfig, 
				SettingsHelper.getFlakePreferences(c, mConfig));
		
		decoration = new CenterImage(mConfig, 
				SettingsHelper.getDecorationFile(c), 
				-1, 350);
		table = new FixedImage(mConfig, "table.png",
				0, 0);
		globe = new CenterImage(mConfig, "globe2.png",//////地球
				0, 0);

		// This order is the draw order in drawOnCanvas: later layers paint over earlier ones, so
		// the globe ends up on top.
		this.elements.add(background);
		this.elements.add(object);
		this.elements.add(flakes);
		this.elements.add(decoration);
		this.elements.add(table);
		this.elements.add(globe);

		for (Drawable element : elements) {
			// load all of the elements synchronously
			if (element != null && element.canLoad()) {
				element.load();
			}
		}

	}
}
