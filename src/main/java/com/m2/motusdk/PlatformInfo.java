package com.m2.motusdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The game's manifest meta-data and the device fields that the BI reports carry. Every value is a
 * string, "" where the device gives none, so callers can compare it without a null check.
 */
public class PlatformInfo {
    /** Set by a device-id provider where one is packaged; none is, so it stays empty. */
    public static String oaid = "";

    /**
     * A meta-data value of the game's application element as a string, whether the manifest wrote
     * it as a number or as text; defaultValue where the key is missing.
     */
    public static String getInfoWithKey(String key, String defaultValue) {
        try {
            Context context = M2Data.getActivity();
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI() {
        Context context = M2Data.getActivity();
        String imei = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && context.checkCallingOrSelfPermission(
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = manager == null ? null : manager.getDeviceId();
        }
        return imei == null ? "" : imei;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidID() {
        String id = Settings.Secure.getString(M2Data.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDevice() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /** "WIFI", "MOBILE" or another type name of the active network, "NONE" without one. */
    @SuppressLint("MissingPermission")
    public static String getNetWorkStates() {
        ConnectivityManager manager = (ConnectivityManager) M2Data.getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getTypeName() == null ? "" : info.getTypeName().toUpperCase();
    }

    public static String getOperators(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getSimOperatorName();
        return operator == null ? "" : operator;
    }

    public static String getVersionName() {
        Context context = M2Data.getActivity();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
