/*
 * Builds preset bundles of wallpaper appearance values: a background, overlay and decoration code
 * plus a HeartStyle with style, color and size lists, a quantity and a speed. getDefault returns
 * one fixed preset. getTheme returns presets "2" to "12" by exact string match and hands every
 * other value, "1" included, to getDefault. Each call creates fresh objects, so a caller may
 * change the result without touching any other preset.
 */
package com.ixnoza.lwp.common;

import android.content.Context;

class AllSettings {

	/**
	 * Background, overlay and decoration are kept as numeric strings, not ints.
	 */
	String bg;
	String overlay;
	String decoration;
	/**
	 * Created per instance, so presets never share one HeartStyle; gravity and duration keep the
	 * HeartStyle defaults because no preset sets them.
	 */
	HeartStyle flake = new HeartStyle();
	Context mContext;

	/**
	 * Returns the same values on every call, and getTheme also uses it as the fallback for unknown
	 * theme numbers.
	 */
	public static AllSettings getDefault(Context context) {

		AllSettings allSetting = new AllSettings();
		allSetting.bg = "1";
		allSetting.overlay = "3";
		allSetting.decoration = "2";
		// Styles, colors and sizes are comma-separated lists of numbers (three styles and five
		// colors here), while quantity and speed are plain ints.
		allSetting.flake.styles = "2,3,12";
		allSetting.flake.colors = "5,7,13,15,16";
		allSetting.flake.quantity = 62;
		allSetting.flake.speed = 60;
		allSetting.flake.sizes = "2";

		return allSetting;
	}

	/**
	 * num must not be null, since num.equals would throw NullPointerException; matching is exact,
	 * so "02" or " 2" fall through to the default preset.
	 */
	public static AllSettings getTheme(Context context, String num) {
		AllSettings allSetting = new AllSettings();

		if (num.equals("2")) {
			allSetting.bg = "3";
			allSetting.overlay = "4";
			allSetting.decoration = "3";
			allSetting.flake.styles = "2,3,5";
			allSetting.flake.colors = "4,11,15,16";
			allSetting.flake.quantity = 52;
			allSetting.flake.speed = 40;
			allSetting.flake.sizes = "2";
		} else if (num.equals("3")) {
			allSetting.bg = "2";
			allSetting.overlay = "2";
			allSetting.decoration = "3";
			allSetting.flake.styles = "2,3,6,10,15";
			allSetting.flake.colors = "5,11";
			allSetting.flake.quantity = 47;
			allSetting.flake.speed = 50;
			allSetting.flake.sizes = "2,3";
		} else if (num.equals("4")) {
			allSetting.bg = "4";
			allSetting.overlay = "5";
			allSetting.decoration = "1";
			allSetting.flake.styles = "2,3,6,10,15";
			allSetting.flake.colors = "2,4,5,7,8,11,12,14,15,16";
			allSetting.flake.quantity = 62;
			allSetting.flake.speed = 60;
			allSetting.flake.sizes = "1,2,3";
		} else if (num.equals("5")) {
			allSetting.bg = "5";
			allSetting.overlay = "9";
			allSetting.decoration = "1";
			allSetting.flake.styles = "2";
			allSetting.flake.colors = "5,11,13";
			allSetting.flake.quantity = 47;
			allSetting.flake.speed = 40;
			allSetting.flake.sizes = "2";
		} else if (num.equals("6")) {
			allSetting.bg = "6";
			allSetting.overlay = "6";
			allSetting.decoration = "4";
			allSetting.flake.styles = "4,5,9,13";
			allSetting.flake.colors = "1,4,12,13";
			allSetting.flake.quantity = 62;
			allSetting.flake.speed = 50;
			allSetting.flake.sizes = "1";
		} else if (num.equals("7")) {
			allSetting.bg = "7";
			allSetting.overlay = "8";
			allSetting.decoration = "4";
			allSetting.flake.styles = "4,5,9,11,12,13";
			allSetting.flake.colors = "1,4,5,8,9,10,11,13";
			allSetting.flake.quantity = 62;
			allSetting.flake.speed = 50;
			allSetting.flake.sizes = "1,2";
		} else if (num.equals("8")) {
			allSetting.bg = "2";
			allSetting.overlay = "7";
			allSetting.decoration = "1";
			allSetting.flake.styles = "3,10,15";
			allSetting.flake.colors = "5,8,9,10,11,12,13";
			allSetting.flake.quantity = 56;
			allSetting.flake.speed = 50;
			allSetting.flake.sizes = "2,3";
		} else if (num.equals("9")) {
			allSetting.bg = "8";
			allSetting.overlay = "12";
			allSetting.decoration = "8";
			allSetting.flake.styles = "3,10,15";
			allSetting.flake.colors = "5,8,9,10,12";
			allSetting.flake.quantity = 62;
			allSetting.flake.speed = 40;
			allSetting.flake.sizes = "2,3";
		} else if (num.equals("10")) {
			allSetting.bg = "9";
			allSetting.overlay = "10";
			allSetting.decoration = "7";
			allSetting.flake.styles = "2,12,14";
			allSetting.flake.colors = "6,15,16";
			allSetting.flake.quantity = 62;
			allSetting.flake.speed = 40;
			allSetting.flake.sizes = "2";
		} else if (num.equals("11")) {
			allSetting.bg = "12";
			allSetting.overlay = "13";
			allSetting.decoration = "1";
			allSetting.flake.styles = "2,3,15";
			allSetting.flake.colors = "4,5,11";
			allSetting.flake.quantity = 62;
			allSetting.flake.speed = 40;
			allSetting.flake.sizes = "1,3";
		} else if (num.equals("12")) {
			allSetting.bg = "4";
			allSetting.overlay = "11";
			allSetting.decoration = "1";
			allSetting.flake.styles = "3,10,15";
			allSetting.flake.colors = "1,15,16";
			allSetting.flake.quantity = 62;
			allSetting.flake.speed = 40;
			allSetting.flake.sizes = "1,2,3";
		} else {
			// Drops the instance built above and returns a new default one.
			allSetting = getDefault(context);
		}
		return allSetting;
	}
}
