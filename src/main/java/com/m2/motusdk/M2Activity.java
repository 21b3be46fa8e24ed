/*
 * Base activity for the SDK screens, adding three shared behaviours. It lazily creates a progress
 * dialog that subclasses show and hide around network calls, with isOnProgress tracking whether
 * the dialog is up. A tap that lands outside the focused text field closes the soft keyboard. The
 * system font scale is reset to defaults whenever resources are fetched, so layouts keep their
 * designed text size.
 */
package com.m2.motusdk;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class M2Activity extends AppCompatActivity {
    private CustomProgressDialog progressDialog;
    /**
     * Set true in showProgress and cleared only by the dialog's dismiss listener, so it follows
     * the dialog's real state.
     */
    private boolean isOnProgress = false;

    public M2Activity() {

    }

    public boolean isOnProgress() {
        return this.isOnProgress;
    }
    /**
     * Created on first use and then reused; touches outside the dialog do not close it.
     */
    private CustomProgressDialog getProgressDialog() {
        if (this.progressDialog == null) {
            this.progressDialog = new CustomProgressDialog(this, R.style.progressDialog);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    M2Activity.this.isOnProgress = false;
                }
            });
        }
        return this.progressDialog;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The check runs once per gesture, at its start.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = this.getCurrentFocus();
            if (this.isHideInput(view, ev)) {
                this.HideSoftInput(view.getWindowToken());
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    private boolean isHideInput(View v, MotionEvent ev) {
        if (v instanceof EditText) {
            int[] location = new int[]{0, 0};
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // True when the touch falls outside the field's rectangle in window coordinates; the
            // bounds are strict, so for a field at left 100 with width 200 a tap at x = 150 keeps
            // the keyboard, while x = 100 or x = 300 hides it.
            return !(left < ev.getX()) || !(right > ev.getX()) || !(top < ev.getY()) || !(bottom > ev.getY());
        } else {
            // Non-text views, including a null focus, never hide the keyboard.
            return false;
        }
    }

    private void HideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager manager = (InputMethodManager)this.getSystemService("input_method");
            manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1.0F) {
            // Calling getResources here triggers the reset below when the font scale has changed.
            this.getResources();
        }

        super.onConfigurationChanged(newConfig);
    }

    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1.0F) {
            Configuration newConfig = new Configuration();
            // setToDefaults resets every field of the new configuration, including fontScale to
            // 1.0, before it is applied.
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }

        return res;
    }

    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog does not outlive its activity window.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    public void showProgress() {
        // Skipped while the activity is finishing, since showing a dialog on a closing window can
        // fail.
        if (!this.isFinishing()) {
            this.isOnProgress = true;
            this.getProgressDialog().show();
        }
    }
    public void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }
}
