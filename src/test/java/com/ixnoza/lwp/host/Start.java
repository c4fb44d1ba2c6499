package com.ixnoza.lwp.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import com.ixnoza.lwp.loveGlobeFree.Service;
import com.ixnoza.lwp.loveGlobeFree.SettingsActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: it serves the remote settings of stubs/remote
 * on localhost:8765, runs the wallpaper on a surface of -Dstart.size (default 1080x1920) for a few
 * seconds and saves its last frame, then opens the settings screen and saves its window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {
	/** the service that startWallpaper created */
	public static Service service;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		File out = new File(System.getProperty("start.out", "target/start"));
		out.mkdirs();
		Process server = serveRemoteSettings();
		try {
			String[] size = System.getProperty("start.size", "1080x1920").split("x");
			startWallpaper(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
			save(ShadowBaseSurfaceHolder.surface, new File(out, "wallpaper.png"));
			SettingsActivity activity = openSettings();
			save(screenshot(activity), new File(out, "settings.png"));
			System.out.println("wrote " + out + "/wallpaper.png (" + ShadowBaseSurfaceHolder.frames
					+ " frames) and " + out + "/settings.png");
		} finally {
			server.destroy();
		}
	}

	/** Serves stubs/remote on localhost:8765 with python3's http.server, once it answers. */
	public static Process serveRemoteSettings() throws Exception {
		Process server = new ProcessBuilder("python3", "-m", "http.server", "8765", "--bind", "127.0.0.1",
				"--directory", "stubs/remote").redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", 8765).close();
				return server;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		server.destroy();
		throw new IOException("the remote settings server did not start");
	}

	/**
	 * Does the system's part for a wallpaper: creates the service and its engine, gives it a
	 * surface and an accelerometer, shows it and lets its draw loop run for three seconds.
	 */
	public static WallpaperService.Engine startWallpaper(int width, int height) {
		ShadowBaseSurfaceHolder.setSize(width, height);
		service = Robolectric.buildService(Service.class).create().get();
		SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		WallpaperService.Engine engine = service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return engine;
	}

	/** Opens the settings screen and waits, up to ten seconds, for its remote settings. */
	public static SettingsActivity openSettings() throws InterruptedException {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (int i = 0; i < 100 && !activity.getFileStreamPath("_settings.json").exists(); i++)
			Thread.sleep(100);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	public static Bitmap screenshot(SettingsActivity activity) {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static void save(Bitmap bitmap, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
