/*
 * Wraps one SharedPreferences file named after the package. getInstance builds a new wrapper on
 * every call. Each setter writes with apply(), so later reads see the value at once while the disk
 * write finishes in the background.
 */
package com.zallalin.aplication.template.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored int and boolean values of the game (hints, progress, music).
 */
public class PreferencesManager {

    private SharedPreferences preferences;

    private PreferencesManager(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static PreferencesManager getInstance(Context context) {
        // No instance is kept. Every call opens the same file.
        return new PreferencesManager(context);
    }

    public int getIntValue(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void setIntValue(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBooleanValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
