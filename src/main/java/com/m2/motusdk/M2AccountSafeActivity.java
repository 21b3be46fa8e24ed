/*
 * Lets the user attach an email address to the account passed in the launching intent's "account"
 * extra. onCreate wires up four controls: a password field whose visibility follows a checkbox, an
 * email field, a send-code button and a confirm button. The send-code button asks M2LoginUtil for
 * a code and starts the shared TimerHelper countdown once the send succeeds. The confirm button
 * runs bindEmail, which checks password, email and code in that order, then calls
 * M2LoginUtil.bindEmail and closes with RESULT_OK on success. The progress dialog from M2Activity
 * is shown around each request and hidden on both outcomes.
 */
package com.m2.motusdk;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.m2.motusdk.utils.ButtonsUtil;
import com.m2.motusdk.utils.TimerHelper;

import java.util.Locale;

public class M2AccountSafeActivity extends M2Activity {
    private final String TAG = "M2AccountSafeActivity";
    /**
     * Kept as fields because the click listeners and bindEmail read them after onCreate has
     * returned.
     */
    private EditText accPwdEditText, emailEditText;
    /**
     * Read from the launching intent in onCreate; it is null if the extra is absent, and bindEmail
     * passes it on unchanged.
     */
    private String currentAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_m2_account_safe);
        M2SDKUtil.setFullscreen(this);
        M2SDKUtil.fitNotchScreen(this, findViewById(R.id.main));

        TextView txt_version = findViewById(R.id.txt_version);
        // Locale.ENGLISH keeps the formatted number in ASCII digits whatever the device locale is.
        txt_version.setText(getResources().getString(R.string.txt_sdk_version) + "1.4.3" + String.format(Locale.ENGLISH, "(%d)", 111));

        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        currentAccount = getIntent().getStringExtra("account");
        TextView txtAccount = findViewById(R.id.txt_account);
        txtAccount.setText(currentAccount);

        accPwdEditText = findViewById(R.id.input_account_password);
        CheckBox btnShowPass = findViewById(R.id.btn_password_show);
        // Checked and shown before the listener is attached, so the field starts with the password
        // visible and the listener is not fired for this initial state.
        btnShowPass.setChecked(true);
        M2SDKUtil.setShowPwd(M2AccountSafeActivity.this, btnShowPass, accPwdEditText);
        btnShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    M2SDKUtil.setShowPwd(M2AccountSafeActivity.this, btnShowPass, accPwdEditText);
                } else {
                    M2SDKUtil.setHidePwd(M2AccountSafeActivity.this, btnShowPass, accPwdEditText);
                }
            }
        });

        emailEditText = findViewById(R.id.input_email);

        TextView txtBtnPhoneCode = findViewById(R.id.btn_phone_code);
        txtBtnPhoneCode.setEnabled(true);
        // The TimerHelper singleton is handed this button here, and its countdown is begun only
        // from the success callback below.
        TimerHelper.getInstance().setTimer(txtBtnPhoneCode);
        txtBtnPhoneCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops taps that ButtonsUtil treats as too quick, so a burst of taps sends a
                // single request.
                if (ButtonsUtil.isFastClick()) {
                    return;
                }
                String email = emailEditText.getText().toString();
                // Only an exactly empty string is rejected; the text is not trimmed, so an address
                // of spaces still goes to the server.
                if (email.equals("")) {
                    M2LoginUtil.getInstance().showTip(M2AccountSafeActivity.this, R.string.emptyEmail);
                    return;
                }
                showProgress();
                M2LoginUtil.getInstance().getCode(M2AccountSafeActivity.this, "", email, M2Const.GET_CODE_BIND_EMAIL, new M2LoginCallback() {
                    @Override
                    public void onSuccess(String msg) {
                        hideProgress();
                        M2LoginUtil.getInstance().showTip(M2AccountSafeActivity.this, R.string.tip_send_code_success);
                        // The countdown starts only after a confirmed send, so a failed request
                        // does not start it.
                        TimerHelper.getInstance().beginTimer(M2AccountSafeActivity.this);
                    }

                    @Override
                    public void onFail() {
                        // No tip is shown from here on failure; only the progress dialog is
                        // closed.
                        hideProgress();
                    }
                });
            }
        });

        Button btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ButtonsUtil.isFastClick()) {
                    return;
                }
                bindEmail();
            }
        });
    }

    // Binds the entered email to the current account using the verification code
    private void bindEmail() {
        // The checks stop at the first failure; when isWrongPassword returns true the attempt ends
        // without any further message from this method.
        String accPwd = accPwdEditText.getText().toString();
        if (M2SDKUtil.isWrongPassword(M2AccountSafeActivity.this, accPwd)) {
            return;
        }

        emailEditText = findViewById(R.id.input_email);
        final String email = emailEditText.getText().toString();
        if (email.equals("")) {
            M2LoginUtil.getInstance().showTip(this, R.string.emptyEmail);
            return;
        }

        // The code field is looked up here because only this method reads it.
        EditText editText = findViewById(R.id.input_sms_code);
        final String code = editText.getText().toString();
        if (code.equals("")) {
            M2LoginUtil.getInstance().showTip(this, R.string.emptyCode);
            return;
        }

        showProgress();
        M2LoginUtil.getInstance().bindEmail(this, currentAccount, accPwd, email, code, new M2LoginCallback() {
            @Override
            public void onSuccess(String data) {
                hideProgress();
                // Set before finish so the caller's onActivityResult receives RESULT_OK; no data
                // intent is attached.
                setResult(RESULT_OK);

                M2LoginUtil.getInstance().showTip(M2AccountSafeActivity.this, R.string.tip_bind_email_success);
                finish();
            }

            @Override
            public void onFail() {
                // On failure the screen stays open with the entered values, so the user can
                // correct them and confirm again.
                hideProgress();
            }
        });
    }
}
