/*
 * Sets the SDK up in onCreate with a JSON settings string and then initSDK, giving itself as both
 * the activity and the M2SDKCallback. After that it passes its activity-result, permission, resume
 * and destroy events on to M2SDK. Each SDK answer arrives through one of the callback methods,
 * which all print it the same way.
 */
package com.m2.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.m2.motusdk.M2SDK;
import com.m2.motusdk.M2SDKCallback;

/**
 * The example game: it sets the SDK up, hands every activity event on to it, and prints each
 * answer that the SDK gives.
 */
public class GameActivity extends Activity implements M2SDKCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings are given before initSDK, so the SDK already holds them when it starts.
        M2SDK.setConfig("{\"channelId\":1}");
        M2SDK.initSDK(this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Screens that the SDK starts for a result from this activity return their results here,
        // and forwarding them lets the SDK finish its login, switch and bind flows.
        M2SDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        M2SDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        M2SDK.onResume();
    }

    @Override
    protected void onDestroy() {
        // The SDK is told before the activity's own teardown runs in super.onDestroy.
        M2SDK.onDestroy();
        super.onDestroy();
    }

    protected void print(String call, String json) {
        System.out.println("[game] " + call + " " + json);
    }

    @Override
    public void onInitSuccess(String sdkInfo) {
        print("onInitSuccess", sdkInfo);
    }

    @Override
    public void onLoginRespone(String json) {
        print("onLoginRespone", json);
    }

    @Override
    public void onSwitchAccountRespone(String json) {
        print("onSwitchAccountRespone", json);
    }

    @Override
    public void onLogoutRespone(String json) {
        print("onLogoutRespone", json);
    }

    @Override
    public void onPayRespone(String json) {
        print("onPayRespone", json);
    }

    @Override
    public void onShareRespone(String json) {
        print("onShareRespone", json);
    }

    @Override
    public void onPermissionsOK() {
        // This callback has no payload, so an empty string is printed after the name.
        print("onPermissionsOK", "");
    }
}
