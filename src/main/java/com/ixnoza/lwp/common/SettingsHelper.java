/*
 * Reads and writes the wallpaper's user preferences. It saves either a full default set or a named
 * theme, and reads back the selected image files, flake settings and on/off switches with fallback
 * values. saveSettings writes every key of an AllSettings through one editor and commits it.
 * checkDefaults calls saveSettings only when the background key has never been stored. Each reader
 * returns a built-in default when its key is absent.
 */
package com.ixnoza.lwp.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnoza.lwp.Config;
import com.ixnoza.lwp.FlakeCollectionPreferences;
import com.ixnoza.lwp.loveGlobeFree.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * All reads and writes go to the private preferences file "com.ixnoza.lwp.loveGlobeFree".
 */
public class SettingsHelper extends com.ixnoza.lwp.preferences.Settings{
	/**
	 * Besides the AllSettings values, every call sets rotation to "1", fps to "30" and swipe to
	 * "1". So applying a theme or the defaults also resets those three choices. commit writes
	 * synchronously before returning.
	 */
	private static void saveSettings(Context c, AllSettings s){
		SharedPreferences sharedPref = c.getSharedPreferences("com.ixnoza.lwp.loveGlobeFree", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		saveStringSetting(c, editor, R.string.prefs_background_image, s.bg);
		saveStringSetting(c, editor, R.string.prefs_decoration_image, s.decoration);
		saveStringSetting(c, editor, R.string.prefs_object_image, s.overlay);
		
		saveStringSetting(c, editor, R.string.prefs_flake_style, s.flake.styles);
		saveStringSetting(c, editor, R.string.prefs_flake_color, s.flake.colors);
		saveStringSetting(c, editor, R.string.prefs_flake_size, s.flake.sizes);
		saveIntSetting(c, editor, R.string.prefs_flake_speed, s.flake.speed);
		saveIntSetting(c, editor, R.string.prefs_flake_quantity, s.flake.quantity);
		saveStringSetting(c, editor, R.string.prefs_flake_gravity, s.flake.gravity);
		saveStringSetting(c, editor, R.string.prefs_flake_duration, s.flake.duration);
		saveStringSetting(c, editor, R.string.prefs_flake_rotation, "1");
		saveStringSetting(c, editor, R.string.pref_key_fps, "30");
		saveStringSetting(c, editor, R.string.pref_key_swipe, "1");
		editor.commit();
	}
	
	public static void checkDefaults(Context c){
		SharedPreferences sharedPref = c.getSharedPreferences("com.ixnoza.lwp.loveGlobeFree", Context.MODE_PRIVATE);
		
		String key = c.getString(R.string.prefs_background_image);
		// "zzz" stands for an absent background key. Defaults are written only in that case, so
		// settings the user already has are left alone here.
		if (sharedPref.getString(key, "zzz").equals("zzz")){
			AllSettings defaultSettings = AllSettings.getDefault(c);
			saveSettings(c, defaultSettings);
		}
	}
	
	/**
	 * Overwrites every key that saveSettings writes, including the three fixed switches.
	 */
	public static void applyTheme(Context c, String theme){
		AllSettings themeSettings = AllSettings.getTheme(c, theme);
		saveSettings(c, themeSettings);
	}
	
	/**
	 * The lookup goes to the inherited getFile with the background key and the backgrounds array
	 * resource.
	 */
	public static String getBackgroundFile(Context c){
		return getFile(c, "com.ixnoza.lwp.loveGlobeFree", R.string.prefs_background_image, R.array.backgrounds);
	}
	
	
	public static String getDecorationFile(Context c){
		return getFile(c, "com.ixnoza.lwp.loveGlobeFree", R.string.prefs_decoration_image, R.array.decorations);
	}
	
	public static String getObjectFile(Context c){	
		return getFile(c, "com.ixnoza.lwp.loveGlobeFree", R.string.prefs_object_image, R.array.objects);		
	}
	
	
	/**
	 * Splits a comma-separated stored value into a list, falling back to a one-element list
	 * holding the default. split drops trailing empties, so "1," gives [1], and remove("") deletes
	 * the first empty entry, so "1,,2" gives [1, 2]. A stored "" splits to [""], which becomes
	 * empty and then [default].
	 */
	private static ArrayList<String> getListFromStringPreference(SharedPreferences sharedPref, String key, String defaultValue){
		String s = sharedPref.getString(key, defaultValue);
		ArrayList<String> selectedValuesList = new ArrayList<String>(Arrays.asList(s.split(",")));
		selectedValuesList.remove("");
		if (selectedValuesList.size() == 0){
			selectedValuesList.add(defaultValue);
		}
		return selectedValuesList;
	}
	
	
	public static int getFps(Context c, Config config){
		SharedPreferences sharedPref = c.getSharedPreferences("com.ixnoza.lwp.loveGlobeFree", Context.MODE_PRIVATE);
		String fpsKey = c.getString(R.string.pref_key_fps);
		// The fps value is stored as a string, so a stored value that isn't a whole number makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(sharedPref.getString(fpsKey, "30"));
	}
	
	/**
	 * This switch, like gravityOn and flakeRotationOn, is on when the stored string is exactly "1"
	 * or when the key is absent; any other value means off.
	 */
	public static boolean swipeOn(Context c, Config config){
		SharedPreferences sharedPref = c.getSharedPreferences("com.ixnoza.lwp.loveGlobeFree", Context.MODE_PRIVATE);
		String key = c.getString(R.string.pref_key_swipe);
		return (sharedPref.getString(key, "1").equals("1"));
	}
	
	public static boolean gravityOn(Context c, Config config){
		SharedPreferences sharedPref = c.getSharedPreferences("com.ixnoza.lwp.loveGlobeFree", Context.MODE_PRIVATE);
		String gravityKey = c.getString(R.string.prefs_flake_gravity);
		return (sharedPref.getString(gravityKey, "1").equals("1"));

	}

	public static boolean flakeRotationOn(Context c, Config config){
		SharedPreferences sharedPref = c.getSharedPreferences("com.ixnoza.lwp.loveGlobeFree", Context.MODE_PRIVATE);
		String key = c.getString(R.string.prefs_flake_rotation);
		return (sharedPref.getString(key, "1").equals("1"));
	}

	
	public static String getFlakeDuration(Context c, Config config){
		SharedPreferences sharedPref = c.getSharedPreferences("com.ixnoza.lwp.loveGlobeFree", Context.MODE_PRIVATE);
		String key = c.getString(R.string.prefs_flake_duration);
		// Returns the raw stored string, or "1" when unset.
		return sharedPref.getString(key, "1");
	}
	
	/**
	 * Styles, colors and sizes are comma lists with defaults "2", "1" and "2". Speed and quantity
	 * are stored as ints, defaulting to 5 and 25.
	 */
	public static FlakeCollectionPreferences getFlakePreferences(Context c, Config config){
		SharedPreferences sharedPref = c.getSharedPreferences("com.ixnoza.lwp.loveGlobeFree", Context.MODE_PRIVATE);
		FlakeCollectionPreferences preferences = new FlakeCollectionPreferences(config);
		String styleKey = c.getString(R.string.prefs_flake_style);
		preferences.setSelectedStyles(getListFromStringPreference(sharedPref, styleKey, "2"));
		String colorKey = c.getString(R.string.prefs_flake_color);
		preferences.setSelectedColors(getListFromStringPreference(sharedPref, colorKey, "1"));
		String sizeKey = c.getString(R.string.prefs_flake_size);
		preferences.setBaselineSizes(getListFromStringPreference(sharedPref, sizeKey, "2"));
		String speedKey = c.getString(R.string.prefs_flake_speed);
		preferences.setSpeed(sharedPref.getInt(speedKey, 5));
		String quantityKey = c.getString(R.string.prefs_flake_quantity);
		preferences.setQuantity(sharedPref.getInt(quantityKey, 25));
		return preferences;
	}
}
