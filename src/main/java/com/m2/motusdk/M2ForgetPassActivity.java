/*
 * Second recovery step: the user picks phone or email recovery from a tab layout, and the matching
 * fragment is shown in R.id.layout_container. Account, phone and email arrive as intent extras
 * from the account-entry screen. The phone option needs a non-empty phone extra and
 * M2Data.isOpenPhone, and the email option a non-empty email extra and M2Data.isOpenEmail.
 * Selecting a tab swaps the hint text and replaces the fragment. onCreate loads the first fragment
 * itself, keeping it consistent with the hint it sets.
 */
package com.m2.motusdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.m2.motusdk.m2Login.FragForgetPwdEmail;
import com.m2.motusdk.m2Login.FragForgetPwdPhone;

import java.util.Locale;

/**
 * 忘记密码-选择方式
 */
public class M2ForgetPassActivity extends M2Activity {

    private final String TAG = "M2ForgetPassActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_forgetpass);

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

        Intent intent = getIntent();
        final String account = intent.getStringExtra("account");
        final String phone = intent.getStringExtra("phone");
        final String email = intent.getStringExtra("email");
        // The phone option needs phone login on (M2Data.isOpenPhone) and a non-empty phone extra.
        boolean isOpenPhone = M2Data.isOpenPhone && phone != null && !phone.equals("");
        final TextView txtFillIn = findViewById(R.id.txt_fill_in);
        // This hint must match the fragment loaded at the end of onCreate.
        txtFillIn.setText(isOpenPhone?R.string.tip_fill_in_phone:R.string.tip_fill_in_email);
        TabLayout tabLayout = findViewById(R.id.tablayout_find_pwd);
        if (!isOpenPhone){
            tabLayout.removeTabAt(0);
        }
        if (email == null || email.equals("") || !M2Data.isOpenEmail){
            tabLayout.removeTabAt(1);
        }

        // Tabs are told apart by their visible text: a tab whose label equals the phone tab string
        // loads the phone fragment, and any other labelled tab loads the email fragment.
        TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CharSequence charSequence = tab.getText();
                if (charSequence != null){
                    String txtTabPhone = M2ForgetPassActivity.this.getResources().getString(R.string.tab_change_pwd_by_phone);
                    if (charSequence.toString().equals(txtTabPhone)){
                        txtFillIn.setText(R.string.tip_fill_in_phone);
                        // Each selection builds a new fragment instance, so input typed into the
                        // previous tab's fragment is not carried over.
                        initFragmentFirst(FragForgetPwdPhone.newInstance(account, phone));
                    }else {
                        txtFillIn.setText(R.string.tip_fill_in_email);
                        initFragmentFirst(FragForgetPwdEmail.newInstance(account, email));
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        tabLayout.addOnTabSelectedListener(listener);

        // The same isOpenPhone decision as the hint text, so the hint and the fragment agree on
        // first display.
        if (isOpenPhone){
            initFragmentFirst(FragForgetPwdPhone.newInstance(account, phone));
        }else {
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            // The null check covers a layout where no tab is left at index 1 after the removals
            // above.
            if (tab != null){
                tab.select();
            }
            initFragmentFirst(FragForgetPwdEmail.newInstance(account, email));
        }
    }

    /**
     * Replaces whatever fragment is in the container and commits without adding to the back stack,
     * so Back finishes the activity instead of returning to a previous tab.
     */
    public void initFragmentFirst(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.layout_container, fragment);
        fragmentTransaction.commit();
    }
}
