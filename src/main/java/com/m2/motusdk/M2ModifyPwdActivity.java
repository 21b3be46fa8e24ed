/*
 * Runs the change-password screen for the account passed in the launching intent under the
 * "account" extra. onCreate wires the back button, a show/hide toggle for each of the two password
 * fields and a debounced confirm button. modifyPwd checks both fields locally, then sends the
 * change through M2LoginUtil.modifyPwd while a progress indicator is shown. On success it stores
 * the new password with DataStoreUtils under "m2sdkPwd", calls M2LoginUtil.onChangePwd and brings
 * the activity held by M2Data back to the top.
 */
package com.m2.motusdk;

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
import com.m2.motusdk.utils.DataStoreUtils;

import java.util.Locale;

public class M2ModifyPwdActivity extends M2Activity {
    private final String TAG = "M2ModifyPwdActivity";
    /**
     * Set once in onCreate from the "account" extra and passed unchanged to the server call; it is
     * null if the launching intent has no such extra.
     */
    private String currentAccount;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_modify_pwd);

        final CheckBox btnShowPass, btnShowPass2;
        final EditText oldPwdEditText, newPwdEditText;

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

        TextView accountText = findViewById(R.id.txt_account);

        Intent intent = getIntent();
        currentAccount = intent.getStringExtra("account");
        accountText.setText(currentAccount);

        oldPwdEditText = findViewById(R.id.input_account_password);
        btnShowPass = findViewById(R.id.btn_password_show);

        // The toggle is checked and setShowPwd is applied by hand before the listener is attached,
        // so the listener does not fire for this starting state.
        btnShowPass.setChecked(true);
        M2SDKUtil.setShowPwd(this, btnShowPass, oldPwdEditText);
        btnShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    M2SDKUtil.setShowPwd(M2ModifyPwdActivity.this, btnShowPass, oldPwdEditText);
                } else {
                    M2SDKUtil.setHidePwd(M2ModifyPwdActivity.this, btnShowPass, oldPwdEditText);
                }
            }
        });

        newPwdEditText = findViewById(R.id.input_account_password2);
        btnShowPass2 = findViewById(R.id.btn_password_show2);

        btnShowPass2.setChecked(true);
        M2SDKUtil.setShowPwd(this, btnShowPass2, newPwdEditText);
        btnShowPass2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    M2SDKUtil.setShowPwd(M2ModifyPwdActivity.this, btnShowPass2, newPwdEditText);
                } else {
                    M2SDKUtil.setHidePwd(M2ModifyPwdActivity.this, btnShowPass2, newPwdEditText);
                }
            }
        });

        Button btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isFastClick drops rapid repeat taps, so a double tap cannot send two change
                // requests.
                if (ButtonsUtil.isFastClick()) {
                    return;
                }
                modifyPwd();
            }
        });
    }

    /**
     * Each field goes through the same rules in order: not empty, no "%" character, then
     * isLengthWrong; the first rule that fails shows its tip and stops. The old password is fully
     * checked before the new one is read. The last rule needs the two to differ: old "abc123" and
     * new "abc123" pass every per-field rule but stop at error_new_pwd_equals_old.
     */
    private void modifyPwd() {
        String oldPwdString = ((EditText) findViewById(R.id.input_account_password)).getText().toString();

        if (oldPwdString.equals("")) {
            M2LoginUtil.getInstance().showTip(this, R.string.emptyPwd);
            return;
        }

        if (oldPwdString.contains("%")) {
            M2LoginUtil.getInstance().showTip(this, R.string.error_wrong_pass);
            return;
        }

        if (M2SDKUtil.isLengthWrong(oldPwdString)) {
            M2LoginUtil.getInstance().showTip(this, R.string.error_wrong_old_password);
            return;
        }

        final String newPwdString = ((EditText) findViewById(R.id.input_account_password2)).getText().toString();

        if (newPwdString.equals("")) {
            M2LoginUtil.getInstance().showTip(this, R.string.emptyPwd);
            return;
        }
        if (newPwdString.contains("%")) {
            M2LoginUtil.getInstance().showTip(this, R.string.error_wrong_pass);
            return;
        }

        if (M2SDKUtil.isLengthWrong(newPwdString)) {
            M2LoginUtil.getInstance().showTip(this, R.string.error_wrong_new_password);
            return;
        }

        if (newPwdString.equals(oldPwdString)) {
            M2LoginUtil.getInstance().showTip(this, R.string.error_new_pwd_equals_old);
            return;
        }

        // Progress is shown only after every local check passes, and both callback branches hide
        // it again.
        showProgress();

        M2LoginUtil.getInstance().modifyPwd(this, currentAccount, oldPwdString, newPwdString, new M2LoginCallback() {
            @Override
            public void onSuccess(String response) {
                hideProgress();

                M2LoginUtil.getInstance().showTip(M2ModifyPwdActivity.this, R.string.tip_modify_pwd_success);
                DataStoreUtils.putString("m2sdkPwd", newPwdString);

                M2LoginUtil.getInstance().onChangePwd();

                // Targets the class of the activity stored in M2Data. If that activity is already
                // in the task, CLEAR_TOP together with SINGLE_TOP finishes everything above it,
                // this screen included, and hands the intent to the existing instance instead of
                // creating a new one.
                Intent intent = new Intent(M2ModifyPwdActivity.this, M2Data.getActivity().getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }

            @Override
            public void onFail() {
                // On failure only the progress is hidden and no tip is shown here; the screen
                // stays open with the typed values.
                hideProgress();
            }
        });
    }
}
