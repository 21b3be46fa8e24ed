package com.m2.motusdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own settings file: flags such as the accepted agreement, the permission answers, the
 * login list of the last config, and the stored Google Play orders.
 */
public class PreferencesUtils {
    private static final String PREFERENCE_NAME = "m2sdk_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
}
