/*
 * Runs the account registration screen, with a user name field, a password field that has a
 * show/hide toggle, and a debounced register button. register checks the input with
 * M2SDKUtil.isWrongAccount and isWrongPassword, then calls M2LoginUtil.register while a progress
 * indicator is shown. After success it shows a warning dialog. When that dialog's callback runs,
 * it returns the account and password to the caller as RESULT_OK extras "account" and "pwd" and
 * finishes.
 */
package com.m2.motusdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.m2.motusdk.utils.ButtonsUtil;

import java.util.Locale;

public class M2RegisterActivity extends M2Activity {
    private final String TAG = "M2RegisterActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_register);

        final CheckBox btnShowPass;
        final EditText inputPwd;

        M2SDKUtil.setFullscreen(this);
        M2SDKUtil.fitNotchScreen(this, findViewById(R.id.main));

        ((TextView) findViewById(R.id.txt_version)).setText(getResources()
                .getString(R.string.txt_sdk_version) + "1.4.3"
                + String.format(Locale.ENGLISH, "(%d)", 111));

        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button btnRegister = findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isFastClick drops rapid repeat taps, so one press sends at most one
                // registration.
                if (ButtonsUtil.isFastClick()) {
                    return;
                }
                register();
            }
        });

        inputPwd = findViewById(R.id.input_account_password);
        btnShowPass = findViewById(R.id.btn_password_show);
        // The toggle starts checked and setShowPwd is applied by hand because the listener is
        // attached afterwards, so the password starts out visible.
        btnShowPass.setChecked(true);
        M2SDKUtil.setShowPwd(this, btnShowPass, inputPwd);
        btnShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    M2SDKUtil.setShowPwd(M2RegisterActivity.this, btnShowPass, inputPwd);
                } else {
                    M2SDKUtil.setHidePwd(M2RegisterActivity.this, btnShowPass, inputPwd);
                }
            }
        });
    }

    private void register() {
        EditText inputUser = findViewById(R.id.input_account_user);
        final EditText inputPwd = findViewById(R.id.input_account_password);

        final String userName = inputUser.getText().toString();
        // Both checks get the activity and return true to stop registration; this method shows no
        // tip of its own on failure.
        if (M2SDKUtil.isWrongAccount(this, userName)) {
            return;
        }

        final String userPass = inputPwd.getText().toString();
        if (M2SDKUtil.isWrongPassword(this, userPass)) {
            return;
        }

        showProgress();

        M2LoginUtil.getInstance().register(this, userName, userPass, new M2LoginCallback() {
            @Override
            public void onSuccess(String response) {
                hideProgress();

                // The result is set and the screen finished only inside the warning's callback,
                // whose string argument is ignored; until that callback runs, the screen stays
                // open.
                M2LoginUtil.getInstance().showWarning(M2RegisterActivity.this, R.string.registerSuccess, new M2CommonCallback() {
                    @Override
                    public void onResult(String s) {
                        Intent intent = new Intent();
                        intent.putExtra("account", userName);
                        intent.putExtra("pwd", userPass);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }

            @Override
            public void onFail() {
                // On failure only the progress is hidden; the fields keep their values for another
                // try.
                hideProgress();
            }
        });
    }
}
