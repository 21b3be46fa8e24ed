package com.m2.motusdk.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.m2.motusdk.R;

/**
 * The send-code button's countdown: after a code was sent the button is disabled and counts the
 * seconds down, then comes back enabled with its own text. One button at a time, the one that the
 * screen on top handed in last.
 */
public class TimerHelper {
    private static final int COUNT_DOWN_SECONDS = 60;
    private static TimerHelper mTimerHelper;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView timerView;
    private CharSequence originalText;
    private int secondsLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (secondsLeft <= 0) {
                timerView.setEnabled(true);
                timerView.setText(originalText);
                return;
            }
            timerView.setText(timerView.getResources().getString(R.string.txt_count_down, secondsLeft));
            secondsLeft--;
            handler.postDelayed(this, 1000);
        }
    };

    public static TimerHelper getInstance() {
        if (mTimerHelper == null) {
            mTimerHelper = new TimerHelper();
        }
        return mTimerHelper;
    }

    public void setTimer(TextView view) {
        handler.removeCallbacks(tick);
        timerView = view;
        originalText = view.getText();
    }

    public void beginTimer(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(tick);
                timerView.setEnabled(false);
                secondsLeft = COUNT_DOWN_SECONDS;
                tick.run();
            }
        });
    }
}
