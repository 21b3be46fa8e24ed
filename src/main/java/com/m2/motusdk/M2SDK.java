/*
 * Static public entry point of the SDK: every method passes its arguments unchanged to the single
 * M2SDKInterface from M2SDKFactory.getM2SDK, so callers never hold the implementation. Host apps
 * set the config, forward application and activity lifecycle calls and permission results, and
 * call initSDK with an activity and callback. They then use the account, payment, sharing and
 * event methods, most of which take a JSON string. With the Google implementation, initSDK must
 * come before pay, checkOrder, requestProductInfo and onDestroy, because it builds the billing
 * helper those use.
 */
package com.m2.motusdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class M2SDK {
    /**
     * The only event type that M2SDKImpl.sendEvent routes, to M2BiUtil; the deprecated types below
     * reach its default branch and are only logged as unsupported.
     */
    public static final String EVENT_BI = "biEvent";
    /**
     * use instead {@link #EVENT_BI}
     */
    @Deprecated
    public static final String EVENT_ADJUST = "adjustEvent";
    /**
     * use instead {@link #EVENT_BI}
     */
    @Deprecated
    public static final String EVENT_RANGERS = "rangersAppLogEvent";
    /**
     * use instead {@link #EVENT_BI}
     */
    @Deprecated
    public static final String EVENT_TRACKINGIO = "trackingIOEvent";

    /**
     * Names accepted by sendBiEvent: INSTALL leads to M2BiUtil.sendBiInstall and START_UP to
     * sendBiStartup. Any other string is ignored.
     */
    public interface BI {
        String INSTALL = "install";
        String START_UP = "start_up";
    }

    /**
     * use instead {@link #setConfig(String)}
     */
    @Deprecated
    public static void setConfig(@NonNull M2Config config) {
        // In M2SDKImpl this overload has an empty body, while the String overload stores the
        // config through M2Data.setConfig.
        M2SDKFactory.getM2SDK().setConfig(config);
    }

    public static void setConfig(@NonNull String config) {
        M2SDKFactory.getM2SDK().setConfig(config);
    }

    public static void onCreate(@NonNull Application application, @Nullable M2CommonCallback callback) {
        M2SDKFactory.getM2SDK().onCreate(application, callback);
    }

    /**
     * The base implementation stores the activity and callback in M2Data here, then runs
     * M2Data.initM2Data. The Google implementation also sets up billing, Google and Facebook at
     * this point.
     */
    public static void initSDK(@NonNull Activity activity, @NonNull M2SDKCallback callback) {
        M2SDKFactory.getM2SDK().initSDK(activity, callback);
    }

    public static void login(@NonNull String loginParamsJson) {
        M2SDKFactory.getM2SDK().login(loginParamsJson);
    }

    public static void switchAccount(@NonNull String switchAccountParamsJson) {
        M2SDKFactory.getM2SDK().switchAccount(switchAccountParamsJson);
    }

    public static void logout(@NonNull String logoutParamsJson) {
        M2SDKFactory.getM2SDK().logout(logoutParamsJson);
    }

    public static void accountInfo() {
        M2SDKFactory.getM2SDK().accountInfo();
    }

    /**
     * use instead {@link #sendEvent(String, String, String)}
     */
    @Deprecated
    public static void setUserUniqueId(String userId) {
        M2SDKFactory.getM2SDK().setUserUniqueId(userId);
    }

    public static void sendEvent(@NonNull String eventType, @NonNull String eventName,
                                 @NonNull String eventValue) {
        M2SDKFactory.getM2SDK().sendEvent(eventType, eventName, eventValue);
    }

    public static void pay(@NonNull String payParamsJson) {
        M2SDKFactory.getM2SDK().pay(payParamsJson);
    }

    public static void checkOrder(@NonNull String orderInfoJson) {
        M2SDKFactory.getM2SDK().checkOrder(orderInfoJson);
    }

    public static void requestProductInfo(@NonNull String productId, M2CommonCallback callback) {
        M2SDKFactory.getM2SDK().requestProductInfo(productId, callback);
    }

    public static void share(@NonNull String shareParamsJson) {
        M2SDKFactory.getM2SDK().share(shareParamsJson);
    }

    public static void onPause() {
        M2SDKFactory.getM2SDK().onPause();
    }

    public static void onResume() {
        M2SDKFactory.getM2SDK().onResume();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        M2SDKFactory.getM2SDK().onActivityResult(requestCode, resultCode, data);
    }

    public static void onDestroy() {
        M2SDKFactory.getM2SDK().onDestroy();
    }

    /**
     * Returns whatever PermissionsUtils.onRequestPermissionsResult reports for these arguments.
     */
    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return M2SDKFactory.getM2SDK().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the result of PermissionsUtils.requestPermissions for the given activity.
     */
    public static boolean requestPermissions(Activity activity) {
        return M2SDKFactory.getM2SDK().requestPermissions(activity);
    }

    /**
     * @return 返回true表示权限允许，否则表示权限拒绝
     */
    @Deprecated
    public static boolean isPermissionsGranted() {
        return M2SDKFactory.getM2SDK().isPermissionsGranted();
    }

    public static String getSDKInfo() {
        return M2SDKFactory.getM2SDK().getSDKInfo();
    }

    public static void openAgreement(M2CommonCallback callback) {
        M2SDKFactory.getM2SDK().openAgreement(callback);
    }

    public static void checkRealName() {
        M2SDKFactory.getM2SDK().checkRealName();
    }

    public static void sendBiEvent(String eventType) {
        M2SDKFactory.getM2SDK().sendBiEvent(eventType);
    }
}
