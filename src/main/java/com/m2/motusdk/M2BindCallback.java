package com.m2.motusdk;

/**
 * The outcome of a binding: bound, failed (the screen stays), or the player must sign in again.
 */
public interface M2BindCallback {
    void onSuccess();

    void onFail();

    void onNeedCheck();
}
