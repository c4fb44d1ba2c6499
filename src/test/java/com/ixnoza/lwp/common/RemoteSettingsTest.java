/*
 * Serves the settings file and a banner image from a local HTTP server on port 8765, and in one
 * test also over HTTPS on 8766. It then checks what RemoteSettings loads, caches in the app's
 * private files and shows on the settings screen. load builds a new RemoteSettings and clears the
 * last check time so that each call loads again, and open waits until the cached settings file
 * exists. With no server the asset copy is used, or the cache once one has been written. The rate
 * popup and ad tests drive the AppPreferences counts directly or through openings of
 * SettingsActivity, and ad showings are counted from log entries.
 */
package com.ixnoza.lwp.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.ixnoza.lwp.loveGlobeFree.R;
import com.ixnoza.lwp.loveGlobeFree.SettingsActivity;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static com.ixnoza.lwp.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 to 16: remote settings, their banners, the rate popup and the ads. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {
	private static final String PREFS = SettingsActivity.PREFS_NAME;
	/**
	 * Maps request paths to response bodies; a test can change an entry to serve an edited
	 * settings file on the next load.
	 */
	private final Map<String, byte[]> served = new HashMap<String, byte[]>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		reset();
		served.put("/_settings.json", Files.readAllBytes(Paths.get("stubs/remote/_settings.json")));
		// Both bodies are read from files under stubs/remote, relative to the working directory of
		// the test run.
		served.put("/banner_2.png", Files.readAllBytes(Paths.get("stubs/remote/banner_2.png")));
	}

	@After
	public void tearDown() {
		stopServer();
	}

	/**
	 * Any path not in served gets a 404 with no body, so an unknown URL fails like a missing file;
	 * -1 is the HttpServer length for an empty body.
	 */
	private final HttpHandler serve = exchange -> {
		byte[] body = served.get(exchange.getRequestURI().getPath());
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			exchange.getResponseBody().write(body);
		exchange.close();
	};

	private void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", serve);
		server.start();
	}

	/** The same files over TLS on localhost:8766, with a new self-signed key that this JVM trusts. */
	private HttpsServer startSecureServer() throws Exception {
		File keys = new File(context().getCacheDir(), "tls.p12");
		// keytool writes a new RSA key pair for localhost into a PKCS12 store in the cache
		// directory. The subject alternative name lets the host name check pass, and waitFor
		// blocks until the store has been written.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
				"-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost")
				.start().waitFor();
		KeyStore store = KeyStore.getInstance(keys, "secret".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "secret".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store is used as trust material, so connections trust exactly this self-signed
		// key.
		trustManagers.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// Installed as the default for every HttpsURLConnection in this JVM, which is why the
		// caller restores the previous factory afterwards.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		secure.createContext("/", serve);
		secure.start();
		return secure;
	}

	private void stopServer() {
		if (server != null)
			server.stop(0);
		// Cleared so that a later call, such as the one in tearDown after a test has already
		// stopped the server, does nothing.
		server = null;
	}

	private File cached(String name) {
		// getFileStreamPath resolves the same private files directory that openFileInput and
		// openFileOutput use.
		return context().getFileStreamPath(name);
	}

	/** Loads anew, as a new process would on its first load of the day. */
	private Settings load() throws Exception {
		setStatic(RemoteSettings.class, "instance", new RemoteSettings());
		// With the stored last check removed, this load counts as the first of the day, so it
		// loads again even after an earlier load in the same test.
		context().getSharedPreferences(PREFS, 0).edit().remove("remoteSettingsLastCheck").commit();
		RemoteSettings.getInstance().load(context(), PREFS, context().getString(R.string.remoteSettingsUrl));
		return RemoteSettings.getInstance().getSettings();
	}

	private SettingsActivity open() throws Exception {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The cached file is written by the load that the activity starts; waitFor idles the main
		// looper for up to ten seconds until the file appears.
		assertTrue(waitFor(() -> cached("_settings.json").exists()));
		return activity;
	}

	/** How many full-screen ads the stand-in has logged as shown. */
	private int shows() {
		// Each entry logged under the InterstitialAd tag counts as one shown ad, so tests compare
		// counts before and after rather than absolute numbers.
		return ShadowLog.getLogsForTag("InterstitialAd").size();
	}

	/** Scrolls the settings list to the row of the key and returns that row. */
	private View row(SettingsActivity activity, String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				// Rows far down are not laid out until selected. The list is therefore scrolled to
				// the row and the looper run for 100 ms before the child is taken relative to the
				// first visible position.
				list.setSelection(i);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		// Null when no preference in the list has the key.
		return null;
	}

	@Test
	public void theRemoteFileWinsIsCachedAndItsBannerRowOpensTheLink() throws Exception {
		startServer();
		SettingsActivity activity = open();
		String remote = new String(served.get("/_settings.json"), "UTF-8");
		assertTrue(waitFor(() -> cached("banner_2.png").exists()));
		// The remote file wins over the asset and is cached byte for byte.
		assertEquals(remote, new String(Files.readAllBytes(cached("_settings.json").toPath()), "UTF-8"));
		assertEquals("ca-app-pub-0000000000000000/3000000001",
				context().getSharedPreferences(PREFS, 0).getString(RemoteSettings.OPEN_AD_UNIT_ID_KEY, null));

		ViewGroup row = (ViewGroup) row(activity, "banner_2");
		ImageView banner = (ImageView) row.getChildAt(0);
		// The banner image loads after the row is built, so the test waits for the drawable before
		// reading its pixel.
		assertTrue(waitFor(() -> banner.getDrawable() != null));
		assertEquals(Color.rgb(30, 136, 229), ((BitmapDrawable) banner.getDrawable()).getBitmap().getPixel(5, 5));
		assertEquals(20 + row.getWidth() / 3, row.getLayoutParams().height); // the 600x200 image at the row's width
		banner.performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// A click on the banner opens its link with ACTION_VIEW.
		assertEquals("http://localhost:8765/", link.getDataString());
	}

	@Test
	public void withTheServerDownTheCacheIsUsedAndWithNoCacheTheAsset() throws Exception {
		assertEquals(5, load().fullScreenAdFrequencyOnClose); // the asset
		// The asset's first enabled banner is 1, and its image is cached at load even when no
		// server is running.
		assertEquals(Integer.valueOf(1), RemoteSettings.getInstance().getSettings().enabledBanners.get(0));
		assertTrue(cached("banner_1.png").exists());
		startServer();
		assertEquals(3, load().fullScreenAdFrequencyOnClose); // the remote file
		// With the server stopped the cached remote file is the source, so banner 2 is available
		// and banner 1 is not.
		stopServer();
		assertEquals(3, load().fullScreenAdFrequencyOnClose); // its cache
		assertTrue(RemoteSettings.getInstance().isBannerAvailable("2"));
		assertFalse(RemoteSettings.getInstance().isBannerAvailable("1"));
	}

	@Test
	public void aBannerImageOnASecureUrlIsFetchedAndCached() throws Exception {
		// The JVM-wide default factory is saved first so that the finally block can restore it for
		// the other tests.
		SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsServer secure = startSecureServer();
		try {
			String remote = new String(served.get("/_settings.json"), "UTF-8");
			// The banner URL in the settings file is rewritten to point at the HTTPS server, which
			// serves the same map, so the banner fetch goes over TLS.
			served.put("/_settings.json", remote.replace("http://localhost:8765/banner_2.png", "https://localhost:8766/banner_2.png").getBytes("UTF-8"));
			startServer();
			load();
			assertTrue(cached("banner_2.png").exists());
		} finally {
			secure.stop(0);
			HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void eachAdRowShowsItsOwnUnitInABannerThatFitsTheScreen() throws Exception {
		RuntimeEnvironment.setQualifiers("w400dp-h900dp-xxhdpi"); // a phone of 6.2 inches, 400 dp wide
		startServer();
		load();
		SettingsActivity activity = open();
		ListView list = activity.getListView();
		ViewGroup first = (ViewGroup) list.getChildAt(0);
		// The first row's ad view must be no wider than the screen in pixels: 400 dp at xxhdpi,
		// which is 1200 px.
		assertTrue(first.getChildAt(0).getLayoutParams().width <= activity.getResources().getDisplayMetrics().widthPixels);
		for (String key : new String[] { "ad_settings1", "ad_settings2" }) {
			// Each ad row is built on its own through getView, so it must be a view separate from
			// the first row and hold an AdView.
			ViewGroup row = (ViewGroup) activity.findPreference(key).getView(null, list);
			assertNotSame(first, row);
			assertTrue(row.getChildAt(0) instanceof AdView);
		}
		// Each of the three unit ids must appear in some AdView log entry.
		for (String unit : new String[] { "3000000001", "3000000002", "3000000003" })
			assertTrue(unit, ShadowLog.getLogsForTag("AdView").stream().anyMatch(log -> log.msg.contains(unit)));
	}

	@Test
	public void aBannerDroppedFromTheRemoteFileHasItsImageDeleted() throws Exception {
		startServer();
		load();
		assertTrue(cached("banner_2.png").exists());
		String remote = new String(served.get("/_settings.json"), "UTF-8");
		// Everything from the availableBanners key onwards is cut and replaced by an empty array
		// that closes the object, so the next load has no banners.
		served.put("/_settings.json", (remote.substring(0, remote.indexOf("\"availableBanners\"")) + "\"availableBanners\": []}").getBytes("UTF-8"));
		load();
		assertNull(RemoteSettings.getInstance().getBanner("2"));
		// The dropped banner's cached image is deleted as well.
		assertFalse(cached("banner_2.png").exists());
	}

	@Test
	public void theRatePopupShowsWhenTheCountsSaySoAndRateOpensTheStore() throws Exception {
		open();
		// On the first opening the counts are too low for the popup.
		assertNull(SettingsActivity.popupWindow);
		// Lowering the exit count to 2 makes the second opening show the popup.
		RemoteSettings.getInstance().getSettings().rateMeShowExitCount = 2;
		SettingsActivity activity = open();
		assertTrue(SettingsActivity.popupWindow.isShowing());
		SettingsActivity.popupWindow.getContentView().findViewById(R.id.button_rate).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.rate_uri), store.getDataString());
		// A new AppPreferences counts one more opening of the same class, but rated is still set,
		// so the popup stays off.
		assertFalse(new AppPreferences(activity, SettingsActivity.class.getName()).showRatePopup());
	}

	@Test
	public void noAndLaterPushTheRatePopupBackByTheirIncrements() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings s = RemoteSettings.getInstance().getSettings();
		s.rateMeShowExitCount = 1;
		s.rateMeLaterIncrement = 2;
		s.rateMeNoCountIncrement = 3;
		// Trace with these numbers: this construction makes the opening count 1, which meets the
		// default next count of 1. Later sets the next count to 1 + 2 = 3, so openings 2 and 3
		// give false and true. No then sets it to 3 + 3 = 6, so openings 4 and 5 give false and
		// opening 6 gives true.
		AppPreferences prefs = new AppPreferences(activity, "A");
		assertTrue(prefs.showRatePopup());
		prefs.saveLaterResponse();
		assertFalse(new AppPreferences(activity, "A").showRatePopup());
		assertTrue(new AppPreferences(activity, "A").showRatePopup()); // two openings later
		prefs.saveNoResponse();
		assertFalse(new AppPreferences(activity, "A").showRatePopup());
		assertFalse(new AppPreferences(activity, "A").showRatePopup());
		assertTrue(new AppPreferences(activity, "A").showRatePopup()); // three openings later
		assertTrue(new AppPreferences(activity, "B").showRatePopup()); // counted for each activity
	}

	@Test
	public void fullScreenAdsShowAtTheirFrequenciesAndTheBannerAdShowsWhileLocked() throws Exception {
		Settings s = RemoteSettings.getInstance().getSettings();
		s.fullScreenAdFrequencyOnOpen = 2;
		// With nothing shown yet, a start frequency of 2 makes the second opening show the start
		// ad, and a close frequency of 1 shows the stop ad on every close.
		s.fullScreenAdFrequencyOnClose = 1;
		int shown = shows();
		ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
		assertTrue(waitFor(() -> cached("_settings.json").exists()));
		assertEquals(shown, shows()); // first opening: no start ad yet
		assertTrue(((ViewGroup) first.get().getListView().getChildAt(0)).getChildAt(0) instanceof AdView);
		first.get().onBackPressed();
		assertEquals(shown + 1, shows()); // the stop ad
		// The frequencies are set again in case the settings loaded during the first opening
		// replaced them.
		s.fullScreenAdFrequencyOnOpen = 2;
		s.fullScreenAdFrequencyOnClose = 1;
		Robolectric.buildActivity(SettingsActivity.class).setup();
		// The start ad shows asynchronously, so the test waits for the count instead of checking
		// it at once.
		assertTrue(waitFor(() -> shows() == shown + 2)); // second opening: the start ad
	}
}
