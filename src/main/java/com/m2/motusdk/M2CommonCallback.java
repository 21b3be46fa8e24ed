package com.m2.motusdk;

/**
 * A one-shot answer as a string: a server reply ("" when the request failed), "true"/"false" from
 * a confirm dialog, or a result JSON for the game.
 */
public interface M2CommonCallback {
    void onResult(String result);
}
