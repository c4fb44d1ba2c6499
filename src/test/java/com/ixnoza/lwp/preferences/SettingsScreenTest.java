/*
 * Tests the settings screen on a fresh SettingsActivity built after reset(). The tests read stored
 * values through the shared preferences of the fixtures. They cover the defaults written on first
 * run, a theme that writes many values and rebuilds the screen, rows of image buttons whose taps
 * edit a comma-separated stored list, and the change-listener veto. Locked items open the static
 * unlock popup, which leads to the store. Some tests also start the wallpaper through Start to
 * check that the renderer picks up what the screen stored.
 */
package com.ixnoza.lwp.preferences;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixnoza.lwp.common.SettingsHelper;
import com.ixnoza.lwp.host.Start;
import com.ixnoza.lwp.loveGlobeFree.R;
import com.ixnoza.lwp.loveGlobeFree.Renderer;
import com.ixnoza.lwp.loveGlobeFree.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.ixnoza.lwp.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 to 10 and 17: the settings screen, themes, image and list choices, the lock. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	private SettingsActivity activity;

	@Before
	public void setUp() throws Exception {
		reset();
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/**
	 * Returns null when the key was never written, so a failed assertion shows a missing value
	 * apart from a wrong one.
	 */
	private String stored(int key) {
		return prefs().getString(activity.getString(key), null);
	}

	@SuppressWarnings("deprecation")
	private Preference preference(String key) {
		return activity.findPreference(key);
	}

	private View button(int key, int value) {
		// imageChoice from the fixtures finds the button that stands for value in the row of the
		// preference keyed by key.
		return imageChoice(activity, key, value);
	}

	@Test
	public void opensWithEverySettingAndWritesTheDefaultsOnFirstRun() {
		for (int key : new int[] { R.string.prefs_theme, R.string.prefs_background_image, R.string.prefs_object_image,
				R.string.prefs_decoration_image, R.string.prefs_flake_style, R.string.prefs_flake_color,
				R.string.prefs_flake_size, R.string.prefs_flake_duration, R.string.prefs_flake_gravity,
				R.string.prefs_flake_rotation, R.string.pref_key_fps, R.string.pref_key_swipe })
			assertNotNull(preference(activity.getString(key)));
		for (String key : new String[] { "send_screenshot", "ad_open", "ad_settings1", "ad_settings2", "banner_1", "banner_2" })
			assertNotNull(preference(key));
		// The defaults are present without any tap, so building the screen alone writes them.
		assertEquals("1", stored(R.string.prefs_background_image));
		assertEquals("3", stored(R.string.prefs_object_image));
		assertEquals("2,3,12", stored(R.string.prefs_flake_style));
		assertEquals("30", stored(R.string.pref_key_fps));
		// The quantity is stored as an int, unlike the string-valued list settings above it.
		assertEquals(62, prefs().getInt(activity.getString(R.string.prefs_flake_quantity), 0));
		// More than three child views means the list actually laid out its rows.
		assertTrue(activity.getListView().getChildCount() > 3);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void aThemeSavesAllItsValuesAndRebuildsTheScreen() {
		PreferenceScreen before = activity.getPreferenceScreen();
		((ListPreference) preference(activity.getString(R.string.prefs_theme))).setValue("9");
		// All of these come from the single setValue("9") on the theme above, which writes every
		// setting at once.
		assertEquals("8", stored(R.string.prefs_background_image));
		assertEquals("12", stored(R.string.prefs_object_image));
		assertEquals("8", stored(R.string.prefs_decoration_image));
		assertEquals("3,10,15", stored(R.string.prefs_flake_style));
		assertEquals("5,8,9,10,12", stored(R.string.prefs_flake_color));
		assertEquals("2,3", stored(R.string.prefs_flake_size));
		assertEquals(40, prefs().getInt(activity.getString(R.string.prefs_flake_speed), 0));
		// A new PreferenceScreen object shows the screen was rebuilt, not just refreshed.
		assertNotSame(before, activity.getPreferenceScreen());
	}

	@Test
	public void imageChoicesChangeTheStoredListByTheirRules() {
		button(R.string.prefs_flake_style, 1).performClick(); // "none" clears the rest
		assertEquals("1", stored(R.string.prefs_flake_style));
		button(R.string.prefs_flake_style, 5).performClick();
		assertEquals("5", stored(R.string.prefs_flake_style));
		button(R.string.prefs_flake_style, 5).performClick(); // the last one gives "none"
		assertEquals("1", stored(R.string.prefs_flake_style));

		// After 2, a tap on 3 adds it and a further tap on 2 removes it, leaving "3" rather than
		// an empty list.
		button(R.string.prefs_flake_size, 2).performClick(); // no "none": the last one stays
		assertEquals("2", stored(R.string.prefs_flake_size));
		button(R.string.prefs_flake_size, 3).performClick();
		button(R.string.prefs_flake_size, 2).performClick();
		assertEquals("3", stored(R.string.prefs_flake_size));

		button(R.string.prefs_decoration_image, 2).performClick(); // single choice: again gives "none"
		assertEquals("1", stored(R.string.prefs_decoration_image));
		button(R.string.prefs_decoration_image, 4).performClick();
		assertEquals("4", stored(R.string.prefs_decoration_image));

		button(R.string.prefs_flake_color, 1).performClick(); // colours: swatches of the colour list
		// The tapped colour is appended after the existing entries, not sorted into them, so 1
		// comes last.
		assertEquals("5,7,13,15,16,1", stored(R.string.prefs_flake_color));
		ColorSelectPreference colors = (ColorSelectPreference) preference(activity.getString(R.string.prefs_flake_color));
		// The first cached swatch image is filled with the first colour of the list; a pixel
		// inside it is checked.
		assertEquals(0xFFE0245E, colors.imageCache[0].getPixel(10, 10));
	}

	@Test
	public void aRecycledRowKeepsOneButtonPerImage() {
		Preference styles = preference(activity.getString(R.string.prefs_flake_style));
		// A null convertView makes a new row; passing that row back below simulates the ListView
		// recycling it.
		View row = styles.getView(null, activity.getListView());
		int buttons = ((LinearLayout) row.findViewById(R.id.ll)).getChildCount();
		View again = styles.getView(row, activity.getListView());
		// Reusing the row must not add a second set of buttons to the same layout.
		assertEquals(buttons, ((LinearLayout) again.findViewById(R.id.ll)).getChildCount());
	}

	@Test
	public void aTapAsksTheChangeListenerOnceAndItsVetoKeepsTheStoredValue() {
		int[] asked = { 0 };
		// The listener returns ++asked[0] < 0, which is false for every positive count: the first
		// call makes the count 1 and vetoes the change.
		preference(activity.getString(R.string.prefs_flake_style)).setOnPreferenceChangeListener((p, value) -> ++asked[0] < 0);
		ImageButton five = (ImageButton) button(R.string.prefs_flake_style, 5);
		five.performClick();
		assertEquals(1, asked[0]);
		// Because of the veto, the default list stays stored.
		assertEquals("2,3,12", stored(R.string.prefs_flake_style));
		// A single layer is the look of an unchosen button, so a vetoed tap does not change the
		// drawing either.
		assertEquals(1, ((LayerDrawable) five.getDrawable()).getNumberOfLayers()); // shown as not chosen
	}

	@Test
	public void theRendererShowsAChosenImage() {
		Start.startWallpaper(540, 960);
		button(R.string.prefs_background_image, 4).performClick();
		// The tap sets the static Renderer.reload flag, which tells the running wallpaper to pick
		// up the new image.
		assertTrue(Renderer.reload);
		assertTrue(near(frameAfter(100).getPixel(2, 2), 15, 55, 45)); // background 4
	}

	@Test
	public void aLockedItemOpensTheUnlockPopupWhoseButtonOpensTheStore() {
		assertFalse(SettingsHelper.unlocked(activity));
		// A locked item draws one more layer than a free one.
		assertEquals(2, ((LayerDrawable) ((ImageButton) button(R.string.prefs_background_image, 5)).getDrawable()).getNumberOfLayers());
		assertEquals(1, ((LayerDrawable) ((ImageButton) button(R.string.prefs_background_image, 4)).getDrawable()).getNumberOfLayers());
		button(R.string.prefs_background_image, 5).performClick();
		// A locked item is never stored; the previous value "1" stays.
		assertEquals("1", stored(R.string.prefs_background_image));
		assertTrue(SettingsActivity.popupWindow.isShowing());
		SettingsActivity.popupWindow.getContentView().findViewById(R.id.cancel_button).performClick();
		assertFalse(SettingsActivity.popupWindow.isShowing());

		button(R.string.prefs_background_image, 5).performClick();
		SettingsActivity.popupWindow.getContentView().findViewById(R.id.unlock_button).performClick();
		// The unlock button starts an ACTION_VIEW intent for the store address and closes the
		// popup.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(activity.getString(R.string.playstore_url), store.getDataString());
		assertFalse(SettingsActivity.popupWindow.isShowing());

		button(R.string.prefs_background_image, 4).performClick(); // the last free one
		assertEquals("4", stored(R.string.prefs_background_image));
	}

	@Test
	public void listChoicesAreStoredAsTheStringsThatTheWallpaperReads() {
		Start.startWallpaper(540, 960);
		((ListPreference) preference(activity.getString(R.string.pref_key_fps))).setValue("60");
		((ListPreference) preference(activity.getString(R.string.prefs_flake_gravity))).setValue("0");
		((ListPreference) preference(activity.getString(R.string.prefs_flake_duration))).setValue("3");
		assertEquals("60", stored(R.string.pref_key_fps));
		// A gravity value of "0" reads as off in SettingsHelper, and the duration comes back as
		// the same string.
		assertFalse(SettingsHelper.gravityOn(activity, null));
		assertEquals("3", SettingsHelper.getFlakeDuration(activity, null));
		frameAfter(100);
		// Rendering a frame makes the renderer read the stored "60" as its frame rate.
		assertEquals(60, renderer().FPS);
	}

	@Test
	public void theImageRowShowsItsPicture() {
		View row = preference("settings_image").getView(null, activity.getListView());
		// The row must show an image in its background view; only its presence is checked, not
		// what it depicts.
		assertNotNull(((ImageView) row.findViewById(R.id.background)).getDrawable());
	}
}
