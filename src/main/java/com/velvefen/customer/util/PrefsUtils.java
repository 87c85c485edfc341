/*
 * Static wrapper over one private SharedPreferences file named "velvefen_customer". init must run
 * before any get or put, because both fields stay null until then. All writes go through one
 * shared editor and are applied asynchronously. Missing strings read as "", and missing ints read
 * as 0 unless a default is given.
 */
package com.velvefen.customer.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    private static SharedPreferences preferences = null;
    private static SharedPreferences.Editor editor = null;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("velvefen_customer", Context.MODE_PRIVATE);

        editor = preferences.edit();
    }

    public static void putString(String key, String value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.putString(key, value).apply();
    }

    public static  String getString(String key) {
        return preferences.getString(key, "");
    }

    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }
}
