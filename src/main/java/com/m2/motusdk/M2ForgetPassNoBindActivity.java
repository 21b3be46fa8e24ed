/*
 * Shown when the entered account has no usable phone or email binding. It formats the account from
 * the intent extra into a tip message. A button opening a web feedback page is shown only when the
 * platform value M2_SHOW_CUSTOMER parses as true.
 */
package com.m2.motusdk;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.m2.motusdk.utils.ButtonsUtil;

import java.util.Locale;

public class M2ForgetPassNoBindActivity extends M2Activity {

    private final String TAG = "M2ForgetPassNoBind";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_forgetpass_no_bind);

        M2SDKUtil.setFullscreen(this);
        M2SDKUtil.fitNotchScreen(this, findViewById(R.id.main));

        TextView txtVersion = findViewById(R.id.txt_version);
        String sdkVersion = getResources().getString(R.string.txt_sdk_version)+"1.4.3" + String.format(Locale.ENGLISH, "(%d)", 111);
        txtVersion.setText(sdkVersion);
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String account = getIntent().getStringExtra("account");
        TextView txtTip = findViewById(R.id.txt_to_find_customer);
        String tip = String.format(getResources().getString(R.string.tip_no_bind_should_find_customer),account);
        txtTip.setText(tip);
        String strShowCustomer = PlatformInfo.getInfoWithKey("M2_SHOW_CUSTOMER", "");
        Log.i(TAG, "showCustomer:"+strShowCustomer);
        boolean showCustomer = true;
        try {
            // parseBoolean yields true only for "true" in any letter case, so the empty default or
            // any other value hides the button and the initial true is replaced.
            showCustomer = Boolean.parseBoolean(strShowCustomer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Button button = findViewById(R.id.btn_goto_customer);
        button.setVisibility(showCustomer? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce, so a double tap does not open the page twice.
                if (ButtonsUtil.isFastClick()){
                    return;
                }
                gotoCustomer();
            }
        });
    }

    private void gotoCustomer(){
        // The address is the FAQ base followed by "feedback/", then the web id, the system
        // language and the device id as slash-separated path segments.
        String url = M2Data.FAQ_URL + "feedback/" + M2Data.webId + "/" + M2SDKUtil.getSystemLanguage(M2ForgetPassNoBindActivity.this, 1) + "/" + M2Data.getDeviceId();
        M2SDKUtil.openURL(M2ForgetPassNoBindActivity.this, url, "m2");
    }
}
