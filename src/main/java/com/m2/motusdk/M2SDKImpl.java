/*
 * Base implementation of M2SDKInterface, routing each call to the SDK helpers. M2Data handles
 * config, the activity, the callback, SDK info and the privacy tips. M2LoginUtil handles login,
 * account and real-name work and login activity results; M2ShareUtil handles sharing, M2BiUtil
 * handles events, and PermissionsUtils handles permissions. Payment, order and product methods and
 * several hooks have empty bodies here, and M2SDKGoogleImpl overrides some of them. initSDK must
 * run first, because it stores the activity and callback that M2SDKGoogleImpl and the init step
 * read from M2Data.
 */
package com.m2.motusdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.m2.motusdk.utils.PermissionsUtils;

class M2SDKImpl implements M2SDKInterface {
    /**
     * Carries the subclass's name, so the log lines written by sendEvent use that tag.
     */
    private final String TAG = "M2SDKGoogleImpl";

    @Override
    public void attachBaseContext(Context base) {

    }

    @Override
    public void setConfig(@NonNull String config) {
        M2Data.setConfig(config);
    }

    @Override
    public void setConfig(M2Config config) {

    }

    @Override
    public void onCreate(Application application, M2CommonCallback callback) {

    }

    @Override
    public String getSDKInfo(){
        return M2Data.getSDKInfo();
    }

    @Override
    public void initSDK(Activity activity, M2SDKCallback callback) {
        // The activity and callback are stored before onPermissionResult, so M2Data.initM2Data
        // runs with both already in place.
        M2Data.setActivity(activity);
        M2Data.setSDKCallback(callback);
        onPermissionResult();
    }

    public void onPermissionResult() {
        M2Data.getActivity();
        M2Data.initM2Data();
    }

    @Override
    public void login(@NonNull String loginParamsJson) {
        M2LoginUtil.getInstance().login(loginParamsJson);
    }

    @Override
    public void switchAccount(@NonNull String switchAccountParamsJson) {
        M2LoginUtil.getInstance().switchAccount(switchAccountParamsJson);
    }

    @Override
    public void logout(@NonNull String logoutParamsJson) {
        // The JSON parameter is ignored; logout takes no arguments from it.
        M2LoginUtil.getInstance().logout();
    }

    @Override
    public void accountInfo() {
        M2LoginUtil.getInstance().showAccountInfo();
    }

    @Override
    public void setUserUniqueId(String userId) {

    }

    @Override
    public void sendEventPoint(String eventName, String eventValue) {

    }

    @Override
    public void sendEvent(@NonNull String eventType, @NonNull String eventName, @NonNull String eventValue) {
        // Only EVENT_BI goes to M2BiUtil.sendEvent. For example, eventType "adjustEvent" only logs
        // "not support event type: adjustEvent". As with any String switch, a null eventType
        // throws NullPointerException here.
        switch (eventType) {
            case M2SDK.EVENT_BI:
                M2BiUtil.sendEvent(eventName, eventValue);
                break;
            default:
                Log.e(TAG, "not support event type: " + eventType);
                break;
        }
    }

    @Override
    public void pay(@NonNull String orderInfoJson) {

    }

    @Override
    public void checkOrder(@NonNull String orderInfoJson) {

    }

    @Override
    public void requestProductInfo(@NonNull String skuId, M2CommonCallback callback) {

    }

    @Override
    public void share(@NonNull String shareParamsJson) {
        M2ShareUtil.getInstance().share(shareParamsJson);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        PermissionsUtils.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to both the login and share handlers, and each receives the
        // same request code.
        M2LoginUtil.getInstance().onLoginActivityResult(requestCode, resultCode, data);
        M2ShareUtil.getInstance().onShareResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Hides any progress indicator still held by the login and share helpers, in that order.
        M2LoginUtil.getInstance().hideProgress();
        M2ShareUtil.getInstance().hideProgress();
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return PermissionsUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean requestPermissions(Activity activity) {
        return PermissionsUtils.requestPermissions(activity);
    }

    @Override
    public boolean isPermissionsGranted() {
        // Returns PermissionsUtils.isRequestPermissionsResult, which M2SDK documents as true when
        // permissions are granted.
        return PermissionsUtils.isRequestPermissionsResult();
    }

    @Override
    public void openAgreement(M2CommonCallback callback) {
        M2Data.openPrivacyTips(callback);
    }

    @Override
    public void checkRealName() {
        M2LoginUtil.getInstance().beginCheckRealName();
    }

    @Override
    public void sendBiEvent(String eventType) {
        // Unknown names reach the default branch silently, unlike sendEvent, which logs them.
        switch (eventType) {
            case M2SDK.BI.START_UP:
                M2BiUtil.sendBiStartup();
                break;
            case M2SDK.BI.INSTALL:
                M2BiUtil.sendBiInstall();
                break;
            default:
                break;
        }
    }
}
