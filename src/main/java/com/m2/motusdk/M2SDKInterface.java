/*
 * Lists every call the facade passes on to one SDK implementation. The calls cover the application
 * start, settings and init, the account flows, events and BI, payment, product info, sharing, the
 * activity's lifecycle and results, permissions, the agreement and the real-name check. Most
 * methods return nothing, and their results reach the game later through the M2SDKCallback given
 * to initSDK or through an M2CommonCallback. Only getSDKInfo and the permission calls answer at
 * once.
 */
package com.m2.motusdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * What the facade M2SDK calls on the implementation that M2SDKFactory creates by name.
 */
public interface M2SDKInterface {
    void attachBaseContext(Context base);

    void setConfig(String config);

    void setConfig(M2Config config);

    void onCreate(Application application, M2CommonCallback callback);

    String getSDKInfo();

    void initSDK(Activity activity, M2SDKCallback callback);

    void login(String loginParamsJson);

    void switchAccount(String switchAccountParamsJson);

    void logout(String logoutParamsJson);

    void accountInfo();

    void setUserUniqueId(String userId);

    void sendEventPoint(String eventName, String eventValue);

    void sendEvent(String eventType, String eventName, String eventValue);

    void pay(String orderInfoJson);

    void checkOrder(String orderInfoJson);

    void requestProductInfo(String skuId, M2CommonCallback callback);

    void share(String shareParamsJson);

    void onPause();

    void onResume();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    boolean requestPermissions(Activity activity);

    boolean isPermissionsGranted();

    void openAgreement(M2CommonCallback callback);

    void checkRealName();

    void sendBiEvent(String eventType);
}
