package com.m2.motusdk;

/**
 * What the game hands to initSDK. Each result is a JSON string whose "result" is one of
 * {@link M2Const.RESULT}: "0" ok, "-1" fail, "1" cancel.
 */
public interface M2SDKCallback {
    /** The SDK is ready; the argument is {@link M2SDK#getSDKInfo()}'s JSON. */
    void onInitSuccess(String sdkInfo);

    /** A login ended: result, and on success accountid, token, account and accounttype. */
    void onLoginRespone(String json);

    /** A switch of account ended, in the same form as a login. */
    void onSwitchAccountRespone(String json);

    /** The session ended: the player logged out or must sign in again. */
    void onLogoutRespone(String json);

    void onPayRespone(String json);

    void onShareRespone(String json);

    void onPermissionsOK();
}
