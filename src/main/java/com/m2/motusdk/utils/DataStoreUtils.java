package com.m2.motusdk.utils;

import android.content.Context;

import com.m2.motusdk.M2Data;

/**
 * The saved session and the account that is prefilled next time, under the keys of
 * M2Const.KEY, in the private store of the game that initSDK was given.
 */
public class DataStoreUtils {
    private static final String STORE_NAME = "m2sdk_account";

    public static String getString(String key, String defaultValue) {
        return M2Data.getActivity().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
                .getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        M2Data.getActivity().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }
}
