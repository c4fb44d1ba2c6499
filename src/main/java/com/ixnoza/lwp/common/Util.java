/*
 * Wraps the file, asset, network and bitmap input and output used to load the settings and their
 * banners. Every text and remote read goes through readAll, which buffers the whole stream and
 * then closes it. Remote reads also go through openRemote, which applies the timeouts and checks
 * the status. A failure shows up in one of three ways: a LoadFailedException for local and asset
 * text and for writes, null for remote reads, missing local text and unreadable assets, or a
 * FileNotFoundException from readLocalBitmap. Local files are opened by plain name in the app's
 * private files directory.
 */
package com.ixnoza.lwp.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Collection;

/**
 * Reads and writes the text files and bitmaps of the remote settings: local files live in the
 * app's private files, assets in the package, remote ones behind a URL.
 */
public class Util {
	/**
	 * Used as both the connect and the read timeout, so a fetch can wait up to five seconds to
	 * connect and up to five seconds on each blocking read.
	 */
	private static final int TIMEOUT_MS = 5000;

	/**
	 * With no connectivity service or no active network this reports false rather than throwing.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The package info is fetched only to learn whether the package is installed; a failed lookup
	 * is the false case.
	 */
	public static boolean packageExists(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * True when the timestamp falls on the current calendar day.
	 */
	public static boolean isToday(long timestamp) {
		// Year and day of year are compared in the default time zone, so 23:59 yesterday is not
		// today even a minute later. Checking the year as well keeps the same date in another year
		// from matching.
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(timestamp);
		return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Reads in 8 KB chunks into memory and closes the stream in the finally block, even when a
	 * read throws, so callers must not reuse the stream afterwards.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Returns the body only after the status check, so the callers never see the body of a failed
	 * response.
	 */
	private static InputStream openRemote(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		// Any status other than 200, such as 404, ends here as an IOException, which the remote
		// readers log and turn into null.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
		}
		return connection.getInputStream();
	}

	/**
	 * @return the file's text, or null when the file does not exist
	 */
	public static String readLocalTextfile(Context context, String filename) throws LoadFailedException {
		try {
			return new String(readAll(context.openFileInput(filename)), "UTF-8");
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			throw new LoadFailedException();
		}
	}

	/**
	 * MODE_PRIVATE without append replaces the file's contents, and the stream is closed even when
	 * the write fails.
	 */
	public static void writeLocalTextfile(Context context, String text, String filename) throws LoadFailedException {
		try {
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new LoadFailedException();
		}
	}

	/**
	 * Unlike readLocalTextfile, a missing asset also ends as a LoadFailedException, not null.
	 */
	public static String readAssetFile(Context context, String path) throws LoadFailedException {
		try {
			return new String(readAll(context.getAssets().open(path)), "UTF-8");
		} catch (IOException e) {
			throw new LoadFailedException();
		}
	}

	/**
	 * @return the text behind the URL, or null when it cannot be fetched
	 */
	public static String readRemoteText(Context context, String url) {
		try {
			// Network failures are logged at debug level and returned as null instead of being
			// thrown.
			return new String(readAll(openRemote(url)), "UTF-8");
		} catch (IOException e) {
			Log.d(Util.class.getName(), "cannot fetch " + url + ": " + e);
			return null;
		}
	}

	/**
	 * Throws FileNotFoundException instead of returning null, so callers can tell a missing file
	 * from one that does not decode. A failure on close is ignored because the bitmap has already
	 * been decoded by then.
	 */
	public static Bitmap readLocalBitmap(Context context, String filename) throws FileNotFoundException {
		InputStream in = context.openFileInput(filename);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A failure to open the asset, including a missing asset, gives null; BitmapFactory also
	 * returns null for data it cannot decode.
	 */
	public static Bitmap readAssetBitmap(Context context, String path) {
		try {
			return BitmapFactory.decodeStream(context.getAssets().open(path));
		} catch (IOException e) {
			return null;
		}
	}

	public static Bitmap readRemoteBitmap(Context context, String url) {
		try {
			// The whole body is buffered and then decoded from the byte array, so readAll has
			// already closed the connection's stream before decoding starts.
			byte[] data = readAll(openRemote(url));
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			Log.d(Util.class.getName(), "cannot fetch " + url + ": " + e);
			return null;
		}
	}

	/**
	 * The bitmap is always saved as PNG, which keeps transparency; the quality of 100 has no
	 * effect on PNG's lossless compression.
	 */
	public static void writeLocalBitmap(Context context, Bitmap bitmap, String filename) throws LoadFailedException {
		try {
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new LoadFailedException();
		}
	}

	/**
	 * Each name is deleted and the boolean result is ignored, so names with no file are skipped
	 * without error.
	 */
	public static void deleteLocalFiles(Context context, Collection<String> filenames) {
		for (String filename : filenames)
			context.deleteFile(filename);
	}
}
