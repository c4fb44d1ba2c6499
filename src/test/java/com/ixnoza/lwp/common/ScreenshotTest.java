/*
 * Tests the screenshot sharing on the settings screen under Robolectric. Each test builds a new
 * SettingsActivity after reset(). Tests that need a frame start the wallpaper at 540 by 960
 * through Start before calling ScreenshotHandler.process, which fills the static
 * SettingsActivity.popupWindow. The share helper taps a popup button, waits for the chooser and
 * returns the file that the send intent streams; the tests then decode that file with
 * BitmapFactory or javax.imageio. The last test uses AnimatedGifEncoder on its own and compares
 * one encoded frame with its source pixel for pixel.
 */
package com.ixnoza.lwp.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixnoza.lwp.host.Start;
import com.ixnoza.lwp.loveGlobeFree.R;
import com.ixnoza.lwp.loveGlobeFree.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import static com.ixnoza.lwp.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: sending a screenshot as a picture or as an animated GIF. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
	private SettingsActivity activity;

	/**
	 * reset() runs before the activity is built, so whatever it restores is already in place when
	 * the settings screen is created.
	 */
	@Before
	public void setUp() throws Exception {
		reset();
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private boolean process() {
		// Passes the activity twice and its content view; the boolean result says whether a popup
		// was shown.
		return new ScreenshotHandler().process(activity, activity, (ViewGroup) activity.findViewById(android.R.id.content));
	}

	private View popup(int id) {
		// Reads the static popup, so it only works after process has shown one; otherwise
		// popupWindow is null and this throws.
		return SettingsActivity.popupWindow.getContentView().findViewById(id);
	}

	/** Taps a popup button and returns the shared file once the chooser opens. */
	private File share(int button, String type) throws Exception {
		popup(button).performClick();
		// A one-element array lets the lambda store the intent it polls for, since a lambda can
		// only capture effectively final locals.
		final Intent[] chooser = new Intent[1];
		assertTrue(waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(type, send.getType());
		assertEquals(activity.getString(R.string.prefs_share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Sharing must also close the popup, so the helper waits for that before returning.
		assertTrue(waitFor(() -> !SettingsActivity.popupWindow.isShowing()));
		return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void withNoWallpaperNothingShows() {
		assertFalse(process());
		// With nothing to capture, no popup is even created, so this relies on popupWindow being
		// null when the test starts.
		assertNull(SettingsActivity.popupWindow);
	}

	@Test
	public void pictureSharesAPngOfTheFrame() throws Exception {
		Start.startWallpaper(540, 960);
		assertTrue(process());
		assertTrue(SettingsActivity.popupWindow.isShowing());
		Bitmap preview = ((BitmapDrawable) ((ImageView) popup(R.id.imageView1)).getDrawable()).getBitmap();
		// The preview is 400 pixels wide, while the shared PNG below keeps the wallpaper's full
		// 540.
		assertEquals(400, preview.getWidth());
		assertEquals(activity.getString(R.string.send_picture_btn_text), ((Button) popup(R.id.unlock_button)).getText());
		Bitmap png = BitmapFactory.decodeFile(share(R.id.unlock_button, "image/png").getPath());
		assertEquals(540, png.getWidth());
		assertTrue(near(png.getPixel(2, 2), 40, 20, 60));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void theRowStillOpensThePopupOnTheScreenThatAThemeRebuilt() {
		Start.startWallpaper(540, 960);
		((ListPreference) activity.findPreference(activity.getString(R.string.prefs_theme))).setValue("9");
		// Idling the main looper lets the theme change rebuild the screen before the list is read,
		// so the click reaches a row of the new screen.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if ("send_screenshot".equals(((Preference) list.getItemAtPosition(i)).getKey()))
				list.performItemClick(null, i, 0);
		assertNotNull(SettingsActivity.popupWindow);
	}

	@Test
	public void animationSharesALoopingGifOfThreeFramesWithMovedHearts() throws Exception {
		Start.startWallpaper(540, 960);
		// The result is not checked here, because the button text below already needs the popup.
		process();
		assertEquals(activity.getString(R.string.send_animation_btn_text), ((Button) popup(R.id.cancel_button)).getText());
		File gif = share(R.id.cancel_button, "image/gif");
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		ImageInputStream in = ImageIO.createImageInputStream(gif);
		reader.setInput(in);
		// Passing true makes the reader scan the whole stream, so the count covers every frame
		// written.
		assertEquals(3, reader.getNumImages(true));
		int[][] frames = new int[3][];
		for (int i = 0; i < 3; i++) {
			assertEquals(400, reader.getWidth(i));
			// Reads 400 by 711 pixels; 711 is 960 × 400 / 540 rounded down, the 540 by 960 frame
			// scaled to the 400-pixel width.
			frames[i] = reader.read(i).getRGB(0, 0, 400, 711, null, 0, 400);
			IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
			// A GIF delay is in hundredths of a second, so each frame shows for 0.2 s.
			assertEquals("20", ((IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
		}
		// Neighbouring frames must differ, which shows the wallpaper moved between captures.
		assertFalse(Arrays.equals(frames[0], frames[1]));
		assertFalse(Arrays.equals(frames[1], frames[2]));
		IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
		Node loop = tree.getElementsByTagName("ApplicationExtension").item(0);
		assertEquals("NETSCAPE", ((IIOMetadataNode) loop).getAttribute("applicationID"));
		// In the NETSCAPE block, sub-block 1 carries a little-endian loop count, and a count of 0
		// makes the GIF loop forever.
		assertArrayEquals(new byte[] { 1, 0, 0 }, (byte[]) ((IIOMetadataNode) loop).getUserObject());
		in.close();
	}

	@Test
	public void theEncoderKeepsEveryPixelThroughTableResets() throws Exception {
		// random colours fill the 4096-entry code table several times over
		int size = 300;
		int[] colors = new int[size * size];
		Random random = new Random(1);
		for (int i = 0; i < colors.length; i++) {
			int index = random.nextInt(256);
			// Splits a random index into 3 red, 3 green and 2 blue bits, each scaled to 0..255, so
			// there are at most 256 colours and a GIF palette can hold all of them exactly. For
			// example, 182 gives red 5 → 182, green 5 → 182 and blue 2 → 170.
			colors[i] = 0xFF000000 | (((index >> 5) & 7) * 255 / 7) << 16 | (((index >> 2) & 7) * 255 / 7) << 8 | (index & 3) * 255 / 3;
		}
		// 0xFFFF0000 is exactly the colour that index 224 produces (red bits 7 → 255, the others
		// 0), so the exact comparison still holds.
		colors[0] = 0xFFFF0000; // mapped to the nearest table colour
		Bitmap frame = Bitmap.createBitmap(colors, size, size, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(out);
		encoder.addFrame(frame);
		encoder.finish();
		int[] decoded = ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getRGB(0, 0, size, size, null, 0, size);
		// Any code lost or misread at a table reset would shift every later pixel, so full
		// equality checks the whole code stream.
		assertArrayEquals(colors, decoded);
	}
}
