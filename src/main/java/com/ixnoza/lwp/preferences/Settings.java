/*
 * Static helpers for reading and writing preference values keyed by string resources, where list
 * choices are stored as comma-separated 1-based indexes.
 */
package com.ixnoza.lwp.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnoza.lwp.loveGlobeFree.R;

public class Settings {

    /**
     * Returns the first comma-separated number: "3,5" gives 3, "" and "," give defaultValue, and a
     * non-numeric first token throws NumberFormatException.
     */
    protected static Integer getFirst(String csv, int defaultValue) {
        return (csv.length() == 0) ? defaultValue : ((csv.split(",").length > 0) ? Integer.parseInt(csv
                .split(",")[0]) : defaultValue);
    }

    public static void saveIntSetting(Context c, SharedPreferences.Editor e, int keyResource, int value) {
        String key = c.getString(keyResource);
        e.putInt(key, value);
    }

    public static void saveStringSetting(Context c, SharedPreferences.Editor e, int keyResource, String value) {
        String key = c.getString(keyResource);
        e.putString(key, value);
    }

    /**
     * Example: a stored "2" returns entries[1]; an entry spelled "null" is returned as a Java
     * null.
     */
    protected static String getFile(Context context, String prefName, int keyResource, int arrayResource) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        String key = context.getString(keyResource);
        // A missing key means the first entry. The 1-based index maps to entries[index - 1].
        int index = getFirst(prefs.getString(key, "1"), 1);
        String[] entries = context.getResources().getStringArray(arrayResource);
        return "null".equals(entries[index - 1]) ? null : entries[index - 1];
    }
    
    public static boolean unlocked(Context context) {
	// True only when the locked_app string resource is exactly "0".
	return ("0".equals(context.getResources().getString(R.string.locked_app)));
    }

}
