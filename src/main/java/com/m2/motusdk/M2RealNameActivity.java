/*
 * Collects a name and ID card number and sends them for real-name verification through
 * M2LoginUtil.addRealName. The close button and the Back key both go through clickClose, which
 * keeps the screen open while M2Data.realNameCode is 2. The switch-account link opens either the
 * third-party or the standard login screen, depending on M2Data.isUseThird. When that login screen
 * returns RESULT_OK, this screen finishes. After a successful verification the screen sets
 * RESULT_OK and finishes.
 */
package com.m2.motusdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.m2.motusdk.utils.ButtonsUtil;

import java.util.Locale;

public class M2RealNameActivity extends M2Activity {
    private final String TAG = "M2RealNameActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_real_name);

        M2SDKUtil.setFullscreen(this);
        M2SDKUtil.fitNotchScreen(this, findViewById(R.id.main));

        ((TextView) findViewById(R.id.txt_version)).setText(getResources()
                .getString(R.string.txt_sdk_version) + "1.4.3"
                + String.format(Locale.ENGLISH, "(%d)", 111));

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickClose();
            }
        });

        // "isSwitch" tells the login screen it was opened to switch accounts. It is started for a
        // result with REQUEST_SWITCH so that onActivityResult can close this screen once the
        // switch succeeds.
        findViewById(R.id.txt_switch_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (M2Data.isUseThird()) {
                    intent = new Intent(M2RealNameActivity.this, M2ThirdLoginActivity.class);
                } else {
                    intent = new Intent(M2RealNameActivity.this, M2LoginActivity.class);
                }
                intent.putExtra("isSwitch", true);
                startActivityForResult(intent, M2Const.REQUEST_SWITCH);
            }
        });

        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ButtonsUtil.isFastClick()) {
                    return;
                }
                realNameAuth();
            }
        });
    }

    private void clickClose() {
        // With realNameCode 2 the screen cannot be dismissed: a dialog with warn_need_real_name is
        // shown instead. Any other value simply finishes.
        if (M2Data.realNameCode == 2) {
            M2SDKUtil.showCancel(this, R.string.warn_need_real_name, R.string.confirm, null);
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routing Back through clickClose applies the same realNameCode rule. Returning true
        // consumes the key, so the default back handling does not finish the screen anyway.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clickClose();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only empty input is rejected here; this class does no format check on the ID number before
     * sending it.
     */
    private void realNameAuth() {
        final EditText nameInput = findViewById(R.id.input_name);
        EditText idCardNumberInput = findViewById(R.id.input_id_card_number);

        final String name = nameInput.getText().toString();
        if (name.equals("")) {
            M2LoginUtil.getInstance().showTip(this, R.string.error_empty_name);
            return;
        }

        final String idCardNumber = idCardNumberInput.getText().toString();
        if (idCardNumber.equals("")) {
            M2LoginUtil.getInstance().showTip(this, R.string.error_empty_id_card_number);
            return;
        }

        showProgress();
        M2LoginUtil.getInstance().addRealName(this, idCardNumber, name, new M2LoginCallback() {
            @Override
            public void onSuccess(String response) {
                hideProgress();

                // The result is set before finish so the caller receives RESULT_OK.
                setResult(Activity.RESULT_OK);

                M2LoginUtil.getInstance().showTip(M2RealNameActivity.this, R.string.tip_real_name_auth_success);
                finish();
            }

            @Override
            public void onFail() {
                hideProgress();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is handed to M2LoginUtil first, so the login flow opened from the switch
        // link gets its result even when this screen then closes.
        M2LoginUtil.getInstance().onLoginActivityResult(requestCode, resultCode, data);
        if (requestCode == M2Const.REQUEST_SWITCH) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
                return;
            }
        }
    }
}
