package com.m2.motusdk.utils;

import android.os.SystemClock;

/**
 * Drops a tap that follows the last accepted one too closely, so one press starts one request.
 */
public class ButtonsUtil {
    private static final long MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime = -MIN_CLICK_DELAY_TIME;

    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
