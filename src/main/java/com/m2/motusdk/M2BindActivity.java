/*
 * Hosts the binding screen, with account and phone tabs that each show the matching login fragment
 * in bind mode. onCreate drops tabs whose feature is switched off in M2Data or that are already
 * bound according to the intent extras. It then listens for tab changes by title and opens on the
 * phone fragment when the "way" extra is "phone", otherwise on the account fragment. A result for
 * request REQUEST_REGISTER carrying an account and password is forwarded to M2LoginUtil.newBind.
 * newBind's outcome closes this screen with RESULT_OK and a needClose flag for the caller.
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
import com.m2.motusdk.m2Login.FragmentAccount;
import com.m2.motusdk.m2Login.FragmentPhone;

import java.util.Locale;

public class M2BindActivity extends M2Activity {
    private final String TAG = "M2BindActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_m2_bind);
        M2SDKUtil.setFullscreen(this);
        M2SDKUtil.fitNotchScreen(this, findViewById(R.id.main));

        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView txt_version = findViewById(R.id.txt_version);
        txt_version.setText(getResources().getString(R.string.txt_sdk_version) + "1.4.3" + String.format(Locale.ENGLISH, "(%d)", 111));

        // Both extras default to false, so without them only the M2Data flags decide which tabs
        // stay.
        boolean hasBindAccount = getIntent().getBooleanExtra("hasBindAccount", false);
        boolean hasBindPhone = getIntent().getBooleanExtra("hasBindPhone", false);
        TabLayout tabLayout = findViewById(R.id.tablayout_login);

        // Removes the tab at index 0 when account login is off or an account is already bound.
        if (!M2Data.isOpenAccountLogin || hasBindAccount) {
            tabLayout.removeTabAt(0);
        }

        // The phone tab is the last one, at index 0 once the account tab is gone.
        if (!M2Data.isOpenPhone || hasBindPhone) {
            tabLayout.removeTabAt(tabLayout.getTabCount() - 1);
        }

        // Attached after the removals, so selection changes caused by removing tabs do not swap
        // fragments.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CharSequence title = tab.getText();
                if (title == null) {
                    return;
                }
                // Matching by title rather than by position keeps working after tabs are removed;
                // any titled tab other than the account one shows the phone fragment.
                String accountTabTitle = getResources().getString(R.string.tab_bind_account);
                if (title.toString().equals(accountTabTitle)) {
                    initFragmentFirst(FragmentAccount.newInstance("", "", true));
                } else {
                    initFragmentFirst(FragmentPhone.newInstance("", true));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        String way = getIntent().getStringExtra("way");
        if (way != null && way.equals("phone")) {
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            // select fires onTabSelected only if the tab was not already selected, so the explicit
            // call below makes sure the phone fragment is shown either way; when both run, the
            // later replace wins.
            if (tab != null) {
                tab.select();
            }
            initFragmentFirst(FragmentPhone.newInstance("", true));
        } else {
            // Any other or missing "way" shows the account fragment without changing which tab is
            // selected.
            initFragmentFirst(FragmentAccount.newInstance("", "", true));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, non-OK results and a null data intent are ignored here.
        if (requestCode == M2Const.REQUEST_REGISTER && resultCode == RESULT_OK) {
            if (data != null) {
                String account = data.getStringExtra("account");
                String password = data.getStringExtra("pwd");
                // The "account" and "pwd" extras are passed on as received, together with
                // LOGIN_ACCOUNT, ACCOUNT_TYPE.M2SDK and an empty string.
                M2LoginUtil.getInstance().newBind(this, account, password, M2Const.LOGIN_ACCOUNT, M2Const.ACCOUNT_TYPE.M2SDK, "", new M2BindCallback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent();
                        // needClose is false on a plain success and true when newBind reports
                        // onNeedCheck; both paths finish with RESULT_OK.
                        intent.putExtra("needClose", false);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onNeedCheck() {
                        Intent intent = new Intent();
                        intent.putExtra("needClose", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    // On failure nothing is set or finished, so the screen stays open; if it is
                    // closed later, the caller receives the default RESULT_CANCELED.
                    @Override
                    public void onFail() {

                    }
                });
            }
        }
    }

    // 初始化第一个fragment
    public void initFragmentFirst(Fragment fragment){
        // Replaces whatever sits in layout_container without adding to the back stack, so Back
        // leaves the activity instead of returning to the previous tab's fragment; commit is
        // asynchronous and must run before the activity saves its state.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.layout_container, fragment);
        fragmentTransaction.commit();
    }
}
