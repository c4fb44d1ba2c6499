/*
 * Follows the own picture through the settings screen. A click on the first object choice starts
 * the gallery pick, the pick result leads to a crop request, and the crop result is saved as a
 * masked PNG that the running wallpaper paints inside the globe. Before each test the shared state
 * is reset, decoration and flake style 1 are stored, the wallpaper is started at 540 by 960 and
 * the settings screen is opened. The other tests check the toast when no crop app resolves, and
 * the fallback to object 2 when the saved picture is missing, both at start and after a reload.
 */
package com.ixnoza.lwp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixnoza.lwp.host.Start;
import com.ixnoza.lwp.loveGlobeFree.R;
import com.ixnoza.lwp.loveGlobeFree.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.ixnoza.lwp.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the own picture goes from the gallery through the crop into the globe. */
@RunWith(RobolectricTestRunner.class)
public class OwnPictureTest {
	private ActivityController<SettingsActivity> settings;
	private SettingsActivity activity;
	private ShadowActivity shadow;

	@Before
	public void setUp() throws Exception {
		reset();
		put(R.string.prefs_decoration_image, "1"); // no decoration and no hearts in front of the object
		put(R.string.prefs_flake_style, "1");
		Start.startWallpaper(540, 960);
		settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		activity = settings.get();
		shadow = shadowOf(activity);
	}

	/** Chooses the own picture and hands back the gallery's pick; returns what the app started then. */
	private ShadowActivity.IntentForResult pick() {
		imageChoice(activity, R.string.prefs_object_image, 1).performClick();
		ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
		// The gallery's answer comes back through receiveResult on the pick intent. The next
		// activity started for a result is then the crop request, or null when none was started.
		shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		return shadow.getNextStartedActivityForResult();
	}

	@Test
	public void theCroppedPictureIsCutToTheMaskAndShownInTheGlobe() throws Exception {
		ResolveInfo cropApp = new ResolveInfo();
		cropApp.activityInfo = new ActivityInfo();
		cropApp.activityInfo.packageName = "com.example.crop";
		cropApp.activityInfo.name = "Crop";
		// Registers a resolver for the crop action on images. Without it the app finds no crop
		// app, as in withNoCropAppAToastShows.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.android.camera.action.CROP").setType("image/*"), cropApp);
		ShadowActivity.IntentForResult crop = pick();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop asks for an output width of 400, and the saved file is 400 wide even though the
		// photo written below is 300 by 300.
		assertEquals(400, crop.intent.getIntExtra("outputX", 0));

		// the crop app writes its picture where the app asked
		File cropped = new File(Environment.getExternalStorageDirectory(), "temporary_holder.jpg");
		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(0, 200, 0));
		FileOutputStream out = new FileOutputStream(cropped);
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		// An empty result intent is enough, because the app reads the picture from the file on
		// external storage and not from the intent's data.
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

		Bitmap saved = BitmapFactory.decodeFile(activity.getFileStreamPath("loveGlobeTempFile.png").getPath());
		assertEquals(400, saved.getWidth());
		assertEquals(0, Color.alpha(saved.getPixel(5, 5))); // cut to the round mask
		assertTrue(near(saved.getPixel(200, 200), 0, 200, 0));
		// The temporary crop file has been deleted once the picture is saved.
		assertFalse(cropped.exists());

		// Point (215, 501) lies inside the globe where the object is drawn. Green above 150 with
		// red below 100 means the green photo is shown there, not the default red heart.
		int inGlobe = frameAfter(100).getPixel(215, 501);
		assertTrue(Color.green(inGlobe) > 150 && Color.red(inGlobe) < 100);
	}

	@Test
	public void withNoCropAppAToastShows() {
		assertNull(pick());
		assertEquals("Can not find image crop app", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMissingPictureFallsBackToObjectTwo() throws Exception {
		put(R.string.prefs_object_image, "1");
		// Resetting after the setting is stored makes the next start find no picture file, and
		// that start rewrites the setting to 2.
		reset();
		Start.startWallpaper(540, 960);
		assertEquals("2", prefs().getString(activity.getString(R.string.prefs_object_image), null));
		int object = frameAfter(100).getPixel(268, 500); // the green triangle
		assertTrue(Color.green(object) > Color.red(object) + 40);
	}

	@Test
	public void aPictureGoneWhileTheWallpaperRunsFallsBackToObjectTwoOnTheNextFrames() {
		put(R.string.prefs_object_image, "1"); // the own picture, with no file
		settings.pause().stop(); // leaving the screen reloads the wallpaper
		// This first frame runs the reload that finds no file and switches the setting; the next
		// frame is painted with object 2.
		frameAfter(100);
		assertEquals("2", prefs().getString(activity.getString(R.string.prefs_object_image), null));
		int object = frameAfter(100).getPixel(268, 500);
		assertTrue(Color.green(object) > Color.red(object) + 40);
	}
}
