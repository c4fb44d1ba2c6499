/*
 * Keeps the process-wide Settings and fills it from the cached JSON file, a remote URL or a
 * bundled asset. load picks the order of these sources from network state and from whether a
 * remote fetch already happened today. It then saves the open ad unit id, loads banner images,
 * marks itself loaded and messages each waiting Handler once. Processing new settings also caches
 * their images and deletes old images that are no longer listed. Banner preferences read through
 * isBannerAvailable and getBanner.
 */
package com.ixnoza.lwp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.HashSet;

public class RemoteSettings {
	public Context context;
    private static final String SETTINGS_FILE_NAME = "_settings.json";
    private static final String TIME_STAMP_KEY = "remoteSettingsLastCheck";
	public static final String OPEN_AD_UNIT_ID_KEY = "openAdUnitId";
    /**
     * Created eagerly, so getInstance never returns null and all callers share one state.
     */
    private static RemoteSettings instance = new RemoteSettings();
    private Settings settings = new Settings();
    /**
     * Settings from the previously cached file, read only to learn which image files to delete
     * after a new file is processed.
     */
    private Settings existingSettings = null;
    private SharedPreferences sharedPreferences;
    /**
     * Set once a load completes and stays true, which lets load skip its work later on the same
     * day.
     */
    private boolean loaded = false;
    private HashSet<Handler> handlers = new HashSet<Handler>();

    public static RemoteSettings getInstance() {
        return instance;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Loads the settings file from either a local file, remote URL, or local storage bundle depending
     * on the availability and state of the other sources. Also loads the remote banners if possible.
     * @param context
     * @param prefName
     * @param url
     */
    public void load(Context context, String prefName, String url) {

		this.context = context;
		sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        long lastCheckTimestamp = sharedPreferences.getLong(TIME_STAMP_KEY, -1);
        Log.d(getClass().getName(), "loading remote settings>>>");
        // Skips everything only when the last successful remote fetch was today and a load already
        // finished; -1 means no fetch was ever recorded.
        if (Util.isToday(lastCheckTimestamp) && loaded) {
            Log.d(getClass().getName(),"settings are fresh and already loaded...");
        }
        else {
            loaded = false;
            try {
                // first, pre-load the cached file in case it exists
                Log.d(getClass().getName(), "pre-loading cached first");
                // Snapshot of the old cache, used for image cleanup; if it throws, the asset is
                // processed, which also writes the asset JSON over the cache file.
                loadLocalTemp();
            } catch (LoadFailedException e1) {
                Log.d(getClass().getName(), "failed to load cached settings, loading asset");
                loadLocalAsset();
            }

            // if we have no network, load local settings file
            if (!Util.isNetworkAvailable(context)) {
                try {
                    Log.d(getClass().getName(), "no network available, loading cached settings");
                    loadLocal();
                } catch (LoadFailedException e) {
                    Log.d(getClass().getName(), "failed to load cached settings, loading asset");
                    loadLocalAsset();
                }
            }
            // if we already checked today load cached file (if available)
            else if (Util.isToday(lastCheckTimestamp)) {
    			if(Util.isNetworkAvailable(context)){
    				Log.d("util Class ","Network Unuvileable");
    			}
                try {
                    Log.d(getClass().getName(), "already checked remote today, loading cached settings");
                    // Remote is only a fallback in this branch, so a newer remote file is not
                    // picked up until a later day.
                    loadLocal();
                } catch (LoadFailedException e) {
                	e.printStackTrace();
                    try {
                        Log.d(getClass().getName(), "failed to load cached settings, trying remote");
                        loadRemote(url);
                    } catch (LoadFailedException e1) {
                    	e1.printStackTrace();
                        Log.d(getClass().getName(), "failed to load remote, loading asset");
                        loadLocalAsset();
                    }
                }
            }
            // attempt to load new remote file or load cached file if failure
            else {
                try {
                    Log.d(getClass().getName(), "checking remote settings");
                    loadRemote(url);
                } catch (LoadFailedException e1) {
                	e1.printStackTrace();
                    try {
                        Log.d(getClass().getName(), "failed to load remote, trying cached");
                        loadLocal();
                    } catch (LoadFailedException e) {
                    	e.printStackTrace();
                        Log.d(getClass().getName(), "failed to load cached, trying local");
                        loadLocalAsset();
                    }
                }
            }
            // Runs after every branch and saves the id from whichever settings are now held.
            sharedPreferences.edit().putString(OPEN_AD_UNIT_ID_KEY, settings.openAdUnitId).commit();
            settings.loadImages(context);
            loaded = true;
            // Each waiting handler gets message 0 once, then the set is emptied; handlers added
            // later are messaged directly by addBannerHandler.
            for (Handler h : handlers)
                h.sendEmptyMessage(0);
            handlers.clear();
        }
    }
    
    public void loadLocalTemp() throws LoadFailedException {
        String jsonStr = Util.readLocalTextfile(context, SETTINGS_FILE_NAME);
        Log.d(getClass().getName(), "pre-loading local with json content: " + jsonStr);
        // A missing file is not an error here: existingSettings becomes null and no images are
        // treated as old.
        if (jsonStr == null)
            existingSettings = null;
        else {
            existingSettings = new Settings();
            existingSettings.parseJSON(context, jsonStr);
        }
    }

    public void loadLocal() throws LoadFailedException {
        String jsonStr = Util.readLocalTextfile(context, SETTINGS_FILE_NAME);
        if (jsonStr == null)
            throw new LoadFailedException();
        settings.parseJSON(context, jsonStr);
    }
    
    private void loadRemote(String url) throws LoadFailedException {
        String jsonStr = Util.readRemoteText(context, url);
        if (jsonStr == null)
            throw new LoadFailedException();
        processSettingsFile(jsonStr);
        // The timestamp is written only after processing succeeds, so a failed fetch is retried on
        // the next load.
        sharedPreferences.edit().putLong(TIME_STAMP_KEY,System.currentTimeMillis()).commit();
    }


    public void loadLocalAsset() {
        try {
			processSettingsFile(Util.readAssetFile(context, "settings/" + SETTINGS_FILE_NAME));
		} catch (LoadFailedException e) {
			Log.e(getClass().getName(), "failed to process asset settings");
			e.printStackTrace();
		}
    }
    /**
     * Same steps as processSettingsFile, but parsing and writing the JSON use con while image
     * caching and deletion use the stored context.
     */
    public void processSettingsFileWithContext(String jsonStr, Context con) throws LoadFailedException {
        settings.parseJSON(con, jsonStr);
        Util.writeLocalTextfile(con, jsonStr, SETTINGS_FILE_NAME);
        HashSet<String> existingImages;
        if (existingSettings != null)
            existingImages = existingSettings.getAvailableFilenames();
        else
            existingImages = new HashSet<String>();
        settings.cacheImages(context,existingImages);
        existingImages.removeAll(settings.getAvailableFilenames());
        Util.deleteLocalFiles(context,existingImages);
    }

    /**
     * Parses into the live settings, stores the raw JSON as the cache file, caches images given
     * the old filenames, then deletes old files that are no longer listed: old a.png and b.png
     * with new b.png and c.png deletes a.png.
     */
    public void processSettingsFile(String jsonStr) throws LoadFailedException {
        settings.parseJSON(context, jsonStr);
        Util.writeLocalTextfile(context, jsonStr, SETTINGS_FILE_NAME);
        HashSet<String> existingImages;
        if (existingSettings != null)
            existingImages = existingSettings.getAvailableFilenames();
        else
            existingImages = new HashSet<String>();
        settings.cacheImages(context,existingImages);
        existingImages.removeAll(settings.getAvailableFilenames());
        Util.deleteLocalFiles(context,existingImages);
    }

    public boolean isBannerAvailable(String index) {
        // index must be numeric or Integer.parseInt throws NumberFormatException. A banner counts
        // only if its number is in enabledBanners at a position that availableBanners also has, so
        // enabledBanners [3,5] with one available banner makes "5" unavailable.
        int i = Integer.parseInt(index);
        int j = settings.enabledBanners.indexOf(i);
        if (j == -1 || j >= settings.availableBanners.size())
            return false;
        else
            return true;
    }

    /**
     * Same test as isBannerAvailable, returning null wherever that returns false.
     */
    public Banner getBanner(String index) {
        int i = Integer.parseInt(index);
        int j = settings.enabledBanners.indexOf(i);
        if (j == -1 || j >= settings.availableBanners.size()) {
            return null;
        } else {
            return settings.availableBanners.get(j);
        }
    }
    /**
     * Pending handlers are kept in a HashSet, so adding the same one twice before loading ends
     * messages it only once.
     */
    public void addBannerHandler(Handler h) {
        if (loaded)
            h.sendEmptyMessage(0);
        else handlers.add(h);
    }
}
