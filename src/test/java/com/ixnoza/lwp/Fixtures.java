package com.ixnoza.lwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import com.ixnoza.lwp.common.RemoteSettings;
import com.ixnoza.lwp.common.SettingsHelper;
import com.ixnoza.lwp.host.ShadowBaseSurfaceHolder;
import com.ixnoza.lwp.loveGlobeFree.R;
import com.ixnoza.lwp.loveGlobeFree.Renderer;
import com.ixnoza.lwp.loveGlobeFree.Service;
import com.ixnoza.lwp.loveGlobeFree.SettingsActivity;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Shared test set-up: the app's process-wide state starts anew for each test. */
public class Fixtures {
	public static void reset() throws Exception {
		Service.mRenderer = null;
		setStatic(Renderer.class, "mRenderer", null);
		setStatic(RemoteSettings.class, "instance", new RemoteSettings());
		Renderer.reload = false;
		SettingsActivity.popupWindow = null;
		FlakeCollection.rotate = true;
		FlakeCollection.speed = 1;
	}

	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return context().getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Stores a setting over the first run's defaults. */
	public static void put(int keyResource, String value) {
		SettingsHelper.checkDefaults(context());
		prefs().edit().putString(context().getString(keyResource), value).commit();
	}

	/** The button of an image choice row on the settings screen, for the 1-based value. */
	@SuppressWarnings("deprecation")
	public static View imageChoice(SettingsActivity activity, int key, int value) {
		View row = activity.findPreference(activity.getString(key)).getView(null, activity.getListView());
		return ((LinearLayout) row.findViewById(R.id.ll)).getChildAt(value - 1);
	}

	public static Renderer renderer() {
		return Renderer.getInstance(null);
	}

	/** Runs the engine's draw loop for the given looper time and returns a copy of the frame. */
	public static Bitmap frameAfter(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		return ShadowBaseSurfaceHolder.surface.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** True when the pixel is within 12 of the colour in each channel. */
	public static boolean near(int pixel, int r, int g, int b) {
		return Math.abs(Color.red(pixel) - r) <= 12 && Math.abs(Color.green(pixel) - g) <= 12
				&& Math.abs(Color.blue(pixel) - b) <= 12;
	}

	/** Idles the main looper until the condition holds, for up to ten seconds of real time. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
