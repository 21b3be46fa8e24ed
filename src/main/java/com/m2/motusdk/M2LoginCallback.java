package com.m2.motusdk;

/**
 * The outcome of a login-like request: onSuccess carries the server's or provider's JSON.
 */
public interface M2LoginCallback {
    void onSuccess(String result);

    void onFail();
}
