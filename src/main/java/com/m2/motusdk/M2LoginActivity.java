/*
 * Main SDK login screen, reused for account switching when the "isSwitch" extra is true. Under a
 * tab layout it hosts account and phone login fragments, plus third-party and guest buttons whose
 * visibility comes from M2Data flags. Provider logins run through ReflectUtils, and their callback
 * passes the returned credentials to M2LoginUtil.loginNew with the shared loginCallback. That
 * callback sets the activity result and finishes. onActivityResult forwards every result to the
 * provider helpers and also finishes a login for request code REQUEST_REGISTER.
 */
package com.m2.motusdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.m2.motusdk.m2Login.FragmentAccount;
import com.m2.motusdk.m2Login.FragmentPhone;
import com.m2.motusdk.utils.ButtonsUtil;
import com.m2.motusdk.utils.PermissionsUtils;
import com.m2.motusdk.utils.ReflectUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class M2LoginActivity extends M2Activity {

    private static final String TAG = "M2LoginActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motu_login);

        M2SDKUtil.setFullscreen(this);
        M2SDKUtil.fitNotchScreen(this, findViewById(R.id.main));

        boolean hasGuest = M2Data.isOpenGuest;
        TextView txtScription = findViewById(R.id.txt_account_scription);
        // The description text is tied to the guest flag and is shown only when guest login is
        // enabled.
        txtScription.setVisibility(hasGuest? View.VISIBLE : View.GONE);

        final boolean isSwitch = getIntent().getBooleanExtra("isSwitch", false);
        // Stored globally so that onNewIntent can rebuild the fragments in the same mode without
        // the original intent.
        M2Data.isSwitchAccount = isSwitch;
        TextView txtTitle = findViewById(R.id.txt_login_account);
        txtTitle.setText(getResources().getString(isSwitch?R.string.title_switch:R.string.title_login));
        ImageButton btnClose = findViewById(R.id.btn_close);
        // Switch mode shows only the back button and normal mode only the close button; both just
        // finish without setting a result.
        btnClose.setVisibility(isSwitch? View.GONE : View.VISIBLE);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setVisibility(isSwitch? View.VISIBLE : View.GONE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView txtVersion = findViewById(R.id.txt_version);
        String sdkVersion = getResources().getString(R.string.txt_sdk_version)+"1.4.3" + String.format(Locale.ENGLISH, "(%d)", 111);
        txtVersion.setText(sdkVersion);

        // Shared final callback for SDK logins. Both outcomes hide progress, show a notice through
        // M2LoginUtil, set RESULT_OK or RESULT_CANCELED and finish, so the caller learns the
        // outcome only from the result code.
        final M2LoginCallback loginCallback = new M2LoginCallback() {
            @Override
            public void onSuccess(String token) {
                hideProgress();
                //成功，显示通知条，关闭Activity，返回RESULT_OK
                M2LoginUtil.getInstance().showLoginSuccess(M2LoginActivity.this);
                M2LoginActivity.this.setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFail() {
                hideProgress();
                M2LoginUtil.getInstance().showLoginFail(M2LoginActivity.this);
                setResult(RESULT_CANCELED);
                finish();
            }
        };

        // Bridge from a provider login to the SDK login. The provider's JSON must carry userName,
        // userPass, loginType, accountType and extParam, and these are passed unchanged to
        // loginNew with loginCallback.
        final M2LoginCallback thirdLoginCallback = new M2LoginCallback() {
            @Override
            public void onSuccess(String jsonStr) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    String account = jsonObject.getString("userName");
                    String password = jsonObject.getString("userPass");
                    int loginType = jsonObject.getInt("loginType");
                    int accType = jsonObject.getInt("accountType");
                    String extParam = jsonObject.getString("extParam");
                    M2LoginUtil.getInstance().loginNew(M2LoginActivity.this, account, password, loginType, accType, extParam, loginCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFail();
                }
            }

            @Override
            public void onFail() {
                // A provider failure only hides progress and keeps the activity open for another
                // attempt, unlike loginCallback.onFail, which finishes.
                hideProgress();
            }
        };

        Group groupOther = findViewById(R.id.group_other_login);
        // The third-party area is hidden only when no third-party login is enabled and the guest
        // button will not show either. Example: noUseThird is true, guest is on and this is not
        // switch mode, so the area stays visible for the guest button.
        groupOther.setVisibility(M2Data.noUseThird() && (!M2Data.isOpenGuest || isSwitch)? View.GONE : View.VISIBLE);
        Button btnWXLogin = findViewById(R.id.btn_weixin_login);
        btnWXLogin.setVisibility(M2Data.isOpenWxLogin?View.VISIBLE:View.GONE);
        btnWXLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored during the debounce window or while a login is running;
                // showProgress right after this check blocks every other login button as well.
                if (ButtonsUtil.isFastClick() || isOnProgress()){
                    return;
                }
                showProgress();
                // With guest login enabled and the current account type GUEST, the user must
                // confirm the switch warning before the provider starts. Only a result of "true"
                // proceeds; any other result just hides progress.
                if (hasGuest && M2LoginUtil.getInstance().getAccType() == M2Const.ACCOUNT_TYPE.GUEST){
                    M2LoginUtil.getInstance().showConfirm(M2LoginActivity.this, R.string.txt_switch_warn, new M2CommonCallback() {
                        @Override
                        public void onResult(String code) {
                            if (code.equals("true")){
                                ReflectUtils.wechat_login(M2LoginActivity.this, thirdLoginCallback);
                            }else {
                                hideProgress();
                            }
                        }
                    });
                }else {
                    ReflectUtils.wechat_login(M2LoginActivity.this, thirdLoginCallback);
                }

            }
        });

        Button btnQQLogin = findViewById(R.id.btn_qq_login);
        btnQQLogin.setVisibility(M2Data.isOpenQQLogin?View.VISIBLE:View.GONE);
        btnQQLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guarded flow as the button above, with only the provider call changed.
                if (ButtonsUtil.isFastClick() || isOnProgress()){
                    return;
                }
                showProgress();
                if (hasGuest && M2LoginUtil.getInstance().getAccType() == M2Const.ACCOUNT_TYPE.GUEST){
                    M2LoginUtil.getInstance().showConfirm(M2LoginActivity.this, R.string.txt_switch_warn, new M2CommonCallback() {
                        @Override
                        public void onResult(String code) {
                            if (code.equals("true")){
                                ReflectUtils.qq_login(M2LoginActivity.this, thirdLoginCallback);
                            }else {
                                hideProgress();
                            }
                        }
                    });
                }else {
                    ReflectUtils.qq_login(M2LoginActivity.this, thirdLoginCallback);
                }

            }
        });

        Button btnFBLogin = findViewById(R.id.btn_fb_login);
        btnFBLogin.setVisibility(M2Data.isOpenFbLogin?View.VISIBLE:View.GONE);
        btnFBLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guarded flow: debounce, progress, optional switch confirmation, then the
                // provider call.
                if (ButtonsUtil.isFastClick() || isOnProgress()){
                    return;
                }
                showProgress();
                if (hasGuest && M2LoginUtil.getInstance().getAccType() == M2Const.ACCOUNT_TYPE.GUEST){
                    M2LoginUtil.getInstance().showConfirm(M2LoginActivity.this, R.string.txt_switch_warn, new M2CommonCallback() {
                        @Override
                        public void onResult(String code) {
                            if (code.equals("true")){
                                ReflectUtils.facebook_login(M2LoginActivity.this, thirdLoginCallback);
                            }else {
                                hideProgress();
                            }
                        }
                    });
                }else {
                    ReflectUtils.facebook_login(M2LoginActivity.this, thirdLoginCallback);
                }

            }
        });

        Button btnHWLogin = findViewById(R.id.btn_hw_login);
        btnHWLogin.setVisibility(M2Data.isOpenHWLogin?View.VISIBLE:View.GONE);
        btnHWLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guarded flow; the result returns through thirdLoginCallback like the other
                // providers.
                if (ButtonsUtil.isFastClick() || isOnProgress()){
                    return;
                }
                showProgress();
                if (hasGuest && M2LoginUtil.getInstance().getAccType() == M2Const.ACCOUNT_TYPE.GUEST){
                    M2LoginUtil.getInstance().showConfirm(M2LoginActivity.this, R.string.txt_switch_warn, new M2CommonCallback() {
                        @Override
                        public void onResult(String code) {
                            if (code.equals("true")){
                                ReflectUtils.huawei_login(M2LoginActivity.this, thirdLoginCallback);
                            }else {
                                hideProgress();
                            }
                        }
                    });
                }else {
                    ReflectUtils.huawei_login(M2LoginActivity.this, thirdLoginCallback);
                }

            }
        });

        Button btnGPlusLogin = findViewById(R.id.btn_gp_login);
        btnGPlusLogin.setVisibility(M2Data.isOpenGpLogin?View.VISIBLE:View.GONE);
        btnGPlusLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guarded flow as the other provider buttons.
                if (ButtonsUtil.isFastClick() || isOnProgress()){
                    return;
                }
                showProgress();
                if (hasGuest && M2LoginUtil.getInstance().getAccType() == M2Const.ACCOUNT_TYPE.GUEST){
                    M2LoginUtil.getInstance().showConfirm(M2LoginActivity.this, R.string.txt_switch_warn, new M2CommonCallback() {
                        @Override
                        public void onResult(String code) {
                            if (code.equals("true")){
                                ReflectUtils.google_login(M2LoginActivity.this, thirdLoginCallback);
                            }else {
                                hideProgress();
                            }
                        }
                    });
                }else {
                    ReflectUtils.google_login(M2LoginActivity.this, thirdLoginCallback);
                }

            }
        });

        Button btnGuest = findViewById(R.id.btn_yk_login);
        // The guest button is hidden in switch mode even when guest login is enabled.
        btnGuest.setVisibility(M2Data.isOpenGuest && !isSwitch?View.VISIBLE:View.GONE);

        btnGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ButtonsUtil.isFastClick()){
                    return;
                }
                //检查存储权限，没有则申请权限，有则快速登录
                PermissionsUtils.checkWriteExternalPermission(M2LoginActivity.this);
                // Login continues only if PermissionsUtils.hasWriteExternalPermission is true
                // right after the check; otherwise this tap ends here and the user has to tap
                // again.
                if (!isOnProgress()){
                    if (PermissionsUtils.hasWriteExternalPermission){
                        showProgress();
                        if (hasGuest && M2LoginUtil.getInstance().getAccType() == M2Const.ACCOUNT_TYPE.GUEST){
                            M2LoginUtil.getInstance().showConfirm(M2LoginActivity.this, R.string.txt_switch_warn, new M2CommonCallback() {
                                @Override
                                public void onResult(String code) {
                                    if (code.equals("true")){
                                        // Guest login skips thirdLoginCallback and reports
                                        // straight to loginCallback, so it ends the activity on
                                        // both outcomes.
                                        M2LoginUtil.getInstance().guestLogin(M2LoginActivity.this, loginCallback);
                                    }else {
                                        hideProgress();
                                    }
                                }
                            });
                        }else {
                            M2LoginUtil.getInstance().guestLogin(M2LoginActivity.this, loginCallback);
                        }

                    }

                }

            }
        });

        TabLayout tabLayout = findViewById(R.id.tablayout_login);
        if (!M2Data.isOpenAccountLogin){
            tabLayout.removeTabAt(0);
        }
        // The phone tab is the last one, at index 0 once the account tab is gone.
        if (!M2Data.isOpenPhone){
            tabLayout.removeTabAt(tabLayout.getTabCount() - 1);
        }
        // Tabs are recognised by label text: the account label loads the account fragment, and any
        // other labelled tab loads the phone fragment.
        TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CharSequence charSequence = tab.getText();
                if (charSequence != null){
                    String txtTabAccount = M2LoginActivity.this.getResources().getString(R.string.tab_account);
                    if (charSequence.toString().equals(txtTabAccount)){
                        initAccountFragment(isSwitch);
                    }else {
                        initPhoneFragment(isSwitch);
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

        // The starting fragment is loaded explicitly here, after the listener is attached.
        refreshTabFragment(tabLayout, isSwitch);
    }
    /**
     * Opens the phone tab when phone login is enabled and either no saved account exists or the
     * last login way is not LOGIN_ACCOUNT; otherwise opens the account tab. Example: a saved
     * account whose last way is LOGIN_ACCOUNT opens the account fragment, while an empty saved
     * account with phone enabled opens the phone fragment.
     */
    private void refreshTabFragment(TabLayout tabLayout, boolean isSwitch){
        if (M2Data.isOpenPhone && (M2LoginUtil.getInstance().getAccount().equals("") || M2LoginUtil.getInstance().getLastM2AccLoginWay() != M2Const.LOGIN_ACCOUNT)){
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            if (tab != null){
                tab.select();
            }
            // Called even after selecting the tab, so the phone fragment is loaded when the tab
            // was already selected or does not exist.
            initPhoneFragment(isSwitch);
        }else {
            initAccountFragment(isSwitch);
        }
    }

    private void initAccountFragment(boolean isSwitch) {
        // Every call creates a new fragment with empty prefill strings and passes the switch flag
        // on.
        FragmentAccount mFragment = FragmentAccount.newInstance("", "", false, isSwitch);
        initFragmentFirst(mFragment);
    }

    private void initPhoneFragment(boolean isSwitch) {
        FragmentPhone mFragment = FragmentPhone.newInstance("", false, isSwitch);
        initFragmentFirst(mFragment);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The fragment is rebuilt from the stored M2Data.isSwitchAccount, not from any extra of
        // the new intent.
        super.onNewIntent(intent);

        refreshTabFragment(findViewById(R.id.tablayout_login), M2Data.isSwitchAccount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to all four provider helpers before this activity's own check.
        ReflectUtils.google_onActivityResult(requestCode, resultCode, data);
        ReflectUtils.facebook_onActivityResult(requestCode, resultCode, data);
        ReflectUtils.qq_onActivityResult(requestCode, resultCode, data);
        ReflectUtils.huawei_onActivityResult(M2LoginActivity.this, requestCode, resultCode, data);
        // Only request code REQUEST_REGISTER with RESULT_OK and non-null data is handled here; the
        // account and pwd extras go to loginNew with fixed type arguments.
        if (requestCode == M2Const.REQUEST_REGISTER && resultCode == RESULT_OK){
            if (data != null){
                String account = data.getStringExtra("account");
                String password = data.getStringExtra("pwd");
                M2LoginUtil.getInstance().loginNew(M2LoginActivity.this, account, password, M2Const.LOGIN_ACCOUNT, M2Const.ACCOUNT_TYPE.M2SDK, "", new M2LoginCallback() {
                    @Override
                    public void onSuccess(String token) {
                        // Unlike loginCallback, this success path neither hides progress nor shows
                        // the success notice; it only sets the result and finishes.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFail() {
                        M2LoginUtil.getInstance().showLoginFail(M2LoginActivity.this);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Replaces the container's current fragment and commits without a back stack entry, so
     * switching tabs does not pile up fragments.
     */
    public void initFragmentFirst(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.layout_container, fragment);
        fragmentTransaction.commit();
    }
}
