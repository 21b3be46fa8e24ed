/*
 * First step of password recovery: it takes an account name, prefilled from the account
 * M2LoginUtil holds, checks it locally, then asks the server which contacts are bound to it. The
 * JSON reply decides the next screen. The recovery-method screen gets the account, phone and email
 * when a bound contact is usable under the M2Data flags. Otherwise the no-binding screen gets only
 * the account. A progress indicator is shown before the request and hidden in both callbacks.
 */
package com.m2.motusdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.m2.motusdk.utils.ButtonsUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码-输入账号
 */
public class M2ForgetPassAccountActivity extends M2Activity {

    private final String TAG = "M2ForgetPassAccountActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_forgetpass_account);

        M2SDKUtil.setFullscreen(this);
        M2SDKUtil.fitNotchScreen(this, findViewById(R.id.main));

        TextView txtVersion = findViewById(R.id.txt_version);
        // Label is the localized prefix plus fixed text and a build number in parentheses;
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        String sdkVersion = getResources().getString(R.string.txt_sdk_version)+"1.4.3" + String.format(Locale.ENGLISH, "(%d)", 111);
        txtVersion.setText(sdkVersion);
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnFindPWD = findViewById(R.id.btn_find_password);
        btnFindPWD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce, so one press cannot start two binding checks.
                if (ButtonsUtil.isFastClick()){
                    return;
                }
                checkAccount();
            }
        });

        EditText inputAccUser = findViewById(R.id.input_account_user);
        // Prefills the last known account so the user usually only has to confirm it.
        inputAccUser.setText(M2LoginUtil.getInstance().getAccount());
    }

    private void checkAccount(){
        // The field is read again at click time, so edits made after onCreate are used.
        EditText inputAccUser = findViewById(R.id.input_account_user);
        final String account = inputAccUser.getText().toString();
        // When the account is rejected the method stops before any progress indicator or request.
        if(M2SDKUtil.isWrongAccount(M2ForgetPassAccountActivity.this, account)){
            return;
        }
        // Progress is shown before the asynchronous call; each callback hides it again.
        showProgress();
        M2LoginUtil.getInstance().checkBind(M2ForgetPassAccountActivity.this, account, new M2LoginCallback() {
            @Override
            public void onSuccess(String jsonStr) {
                hideProgress();
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    // Missing keys fall back to empty strings, so the checks below need no null
                    // tests.
                    String userPhone = "";
                    if (json.has("phone")){
                        userPhone = json.getString("phone");
                    }
                    String userEmail = "";
                    if (json.has("email")){
                        userEmail = json.getString("email");
                    }
                    // A contact counts only if the reply contains it and its feature flag is on.
                    // Example: the reply has a phone, M2Data.isOpenPhone is false and the email is
                    // empty, so the no-binding screen opens.
                    if ((!userPhone.equals("") && M2Data.isOpenPhone) || (!userEmail.equals("") && M2Data.isOpenEmail)){
                        Intent intent = new Intent(M2ForgetPassAccountActivity.this, M2ForgetPassActivity.class);
                        intent.putExtra("account", account);
                        intent.putExtra("phone", userPhone);
                        intent.putExtra("email", userEmail);
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(M2ForgetPassAccountActivity.this, M2ForgetPassNoBindActivity.class);
                        intent.putExtra("account", account);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; progress is already hidden and the user
                    // stays on this screen.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail() {
                // On failure the user stays here and can press the button again.
                hideProgress();
            }
        });
    }
}
