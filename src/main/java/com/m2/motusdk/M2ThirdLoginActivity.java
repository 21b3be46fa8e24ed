/*
 * A login or switch-account screen that lists third-party login buttons and a guest button, each
 * gated by an M2Data switch. Each third-party button runs the same sequence. It drops fast double
 * taps and taps while progress is showing, then shows progress. If a guest account would be
 * replaced it asks for confirmation, and it then starts the ReflectUtils login with
 * thirdLoginCallback. That callback turns the platform's JSON result into an M2LoginUtil.loginNew
 * call. The outcome of loginNew reaches loginCallback, which sets RESULT_OK or RESULT_CANCELED and
 * finishes. onActivityResult forwards every result to the platform handlers, because their flows
 * return through this activity.
 */
package com.m2.motusdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.m2.motusdk.utils.ButtonsUtil;
import com.m2.motusdk.utils.PermissionsUtils;
import com.m2.motusdk.utils.ReflectUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class M2ThirdLoginActivity extends M2Activity {
    private static final String TAG = "M2ThirdLoginActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motu_thirdlogin);
        M2SDKUtil.setFullscreen(this);
        M2SDKUtil.fitNotchScreen(this, findViewById(R.id.main));
        // Read once at creation. It both shows the account description and decides whether the
        // switch warning appears, so later changes to M2Data.isOpenGuest do not affect this
        // screen.
        boolean hasGuest = M2Data.isOpenGuest;
        TextView txt_scription = findViewById(R.id.txt_account_scription);
        txt_scription.setVisibility(hasGuest ? View.VISIBLE : View.GONE);
        // The "isSwitch" extra defaults to false. It picks the title, decides which of the close
        // and back buttons is shown, and hides the guest button in switch mode.
        boolean isSwitch = getIntent().getBooleanExtra("isSwitch", false);
        TextView txtLoginAccount = findViewById(R.id.txt_login_account);
        String title = getResources().getString(isSwitch ? R.string.title_switch : R.string.title_login);
        txtLoginAccount.setText(title);

        ImageButton btn_close = findViewById(R.id.btn_close);
        // Exactly one of close and back is visible. Both only finish, without setting a result, so
        // the caller sees the default cancelled result.
        btn_close.setVisibility(isSwitch ? View.GONE : View.VISIBLE);
        btn_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        TextView txtVersion = findViewById(R.id.txt_version);
        String txtSdkVersion = getResources().getString(R.string.txt_sdk_version);
        String sdkVersionName = "1.4.3";
        // Locale.ENGLISH keeps the digits ASCII on every device locale. The label becomes the
        // txt_sdk_version text, then the version name, then "(111)".
        String sdkVersionCode = String.format(Locale.ENGLISH,"(%d)", 111);
        txtVersion.setText(txtSdkVersion + sdkVersionName + sdkVersionCode);

        // The final stage, shared by guest login and loginNew. It hides progress, shows the
        // success or failure UI, sets the matching result and always finishes, so the caller gets
        // a result either way.
        final M2LoginCallback loginCallback = new M2LoginCallback() {
            @Override
            public void onSuccess(String result) {
                hideProgress();
                M2LoginUtil.getInstance().showLoginSuccess(M2ThirdLoginActivity.this);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFail() {
                hideProgress();
                M2LoginUtil.getInstance().showLoginFail(M2ThirdLoginActivity.this);
                setResult(RESULT_CANCELED);
                finish();
            }
        };

        // The first stage, fed by the platform login. It needs the keys userName, userPass,
        // loginType, accountType and extParam, with the two type fields as ints. A missing key or
        // a bad type throws JSONException, which is handled like a platform failure, and then
        // loginNew is never called.
        final M2LoginCallback thirdLoginCallback = new M2LoginCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String account = json.getString("userName");
                    String pwd = json.getString("userPass");
                    int loginType = json.getInt("loginType");
                    int accType = json.getInt("accountType");
                    String extParam = json.getString("extParam");
                    M2LoginUtil.getInstance().loginNew(M2ThirdLoginActivity.this, account, pwd, loginType, accType, extParam, loginCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFail();
                }
            }

            @Override
            public void onFail() {
                // A platform failure only hides progress. The activity stays open with no result
                // set, so the user can pick another method.
                hideProgress();
            }
        };

        //WX login
        Button btn_wx_login = findViewById(R.id.btn_weixin_login);
        btn_wx_login.setVisibility(M2Data.isOpenWxLogin ? View.VISIBLE : View.GONE);
        btn_wx_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // 快速点击验证
                if (ButtonsUtil.isFastClick()){return;}
                // showProgress below makes isOnProgress true, so later taps on any login button
                // stop here until hideProgress runs, and only one login is pending at a time.
                if (isOnProgress()) {
                    return;
                }
                showProgress();
                // The warning appears only when guest mode was on at creation and getAccType()
                // returns GUEST. In that case, a choice equal to the string "true" starts the
                // login, and any other value hides progress and aborts. With any other account type
                // the login starts at once, with no dialog.
                if (hasGuest && M2LoginUtil.getInstance().getAccType() == M2Const.ACCOUNT_TYPE.GUEST) {
                    M2LoginUtil.getInstance().showConfirm(M2ThirdLoginActivity.this, R.string.txt_switch_warn, new M2CommonCallback() {
                        @Override
                        public void onResult(String choice) {
                            if (choice.equals("true")) {
                                ReflectUtils.wechat_login(M2ThirdLoginActivity.this, thirdLoginCallback);
                            } else {
                                hideProgress();
                            }
                        }
                    });
                } else {
                    ReflectUtils.wechat_login(M2ThirdLoginActivity.this, thirdLoginCallback);
                }
            }
        });

        //QQ login
        Button btn_qq_login = findViewById(R.id.btn_qq_login);
        btn_qq_login.setVisibility(M2Data.isOpenQQLogin ? View.VISIBLE : View.GONE);
        // Same sequence as the button above; only the ReflectUtils login call differs. The three
        // buttons below follow the same pattern.
        btn_qq_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // 快速点击验证
                if (ButtonsUtil.isFastClick()){return;}
                if (isOnProgress()) {
                    return;
                }
                showProgress();
                if (hasGuest && M2LoginUtil.getInstance().getAccType() == M2Const.ACCOUNT_TYPE.GUEST) {
                    M2LoginUtil.getInstance().showConfirm(M2ThirdLoginActivity.this, R.string.txt_switch_warn, new M2CommonCallback() {
                        @Override
                        public void onResult(String choice) {
                            if (choice.equals("true")) {
                                ReflectUtils.qq_login(M2ThirdLoginActivity.this, thirdLoginCallback);
                            } else {
                                hideProgress();
                            }
                        }
                    });
                } else {
                    ReflectUtils.qq_login(M2ThirdLoginActivity.this, thirdLoginCallback);
                }
            }
        });

        //FB login
        Button btn_fb_login = findViewById(R.id.btn_fb_login);
        btn_fb_login.setVisibility(M2Data.isOpenFbLogin? View.VISIBLE : View.GONE);
        btn_fb_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 快速点击验证
                if (ButtonsUtil.isFastClick()){return;}
                if (isOnProgress()) {
                    return;
                }
                showProgress();
                if (hasGuest && M2LoginUtil.getInstance().getAccType() == M2Const.ACCOUNT_TYPE.GUEST) {
                    M2LoginUtil.getInstance().showConfirm(M2ThirdLoginActivity.this, R.string.txt_switch_warn, new M2CommonCallback() {
                        @Override
                        public void onResult(String choice) {
                            if (choice.equals("true")) {
                                ReflectUtils.facebook_login(M2ThirdLoginActivity.this, thirdLoginCallback);
                            } else {
                                hideProgress();
                            }
                        }
                    });
                } else {
                    ReflectUtils.facebook_login(M2ThirdLoginActivity.this, thirdLoginCallback);
                }
            }
        });

        //HW login
        Button btn_hw_login = findViewById(R.id.btn_hw_login);
        btn_hw_login.setVisibility(M2Data.isOpenHWLogin? View.VISIBLE : View.GONE);
        btn_hw_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 快速点击验证
                if (ButtonsUtil.isFastClick()){return;}
                if (isOnProgress()) {
                    return;
                }
                showProgress();
                if (hasGuest && M2LoginUtil.getInstance().getAccType() == M2Const.ACCOUNT_TYPE.GUEST) {
                    M2LoginUtil.getInstance().showConfirm(M2ThirdLoginActivity.this, R.string.txt_switch_warn, new M2CommonCallback() {
                        @Override
                        public void onResult(String choice) {
                            if (choice.equals("true")) {
                                ReflectUtils.huawei_login(M2ThirdLoginActivity.this, thirdLoginCallback);
                            } else {
                                hideProgress();
                            }
                        }
                    });
                } else {
                    ReflectUtils.huawei_login(M2ThirdLoginActivity.this, thirdLoginCallback);
                }
            }
        });

        //GP login
        Button btn_gp_login = findViewById(R.id.btn_gp_login);
        btn_gp_login.setVisibility(M2Data.isOpenGpLogin? View.VISIBLE : View.GONE);
        btn_gp_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 快速点击验证
                if (ButtonsUtil.isFastClick()){return;}
                if (isOnProgress()) {
                    return;
                }
                showProgress();
                if (hasGuest && M2LoginUtil.getInstance().getAccType() == M2Const.ACCOUNT_TYPE.GUEST) {
                    M2LoginUtil.getInstance().showConfirm(M2ThirdLoginActivity.this, R.string.txt_switch_warn, new M2CommonCallback() {
                        @Override
                        public void onResult(String choice) {
                            if (choice.equals("true")) {
                                ReflectUtils.google_login(M2ThirdLoginActivity.this, thirdLoginCallback);
                            } else {
                                hideProgress();
                            }
                        }
                    });
                } else {
                    ReflectUtils.google_login(M2ThirdLoginActivity.this, thirdLoginCallback);
                }
            }
        });

        Button btn_yk_login = findViewById(R.id.btn_yk_login);
        // Shown only when guest mode is on and the screen is not in switch mode.
        btn_yk_login.setVisibility(M2Data.isOpenGuest && !isSwitch ? View.VISIBLE : View.GONE);
        btn_yk_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 快速点击验证
                if (ButtonsUtil.isFastClick()){return;}
                // 需要写SDCard权限
                PermissionsUtils.checkWriteExternalPermission(M2ThirdLoginActivity.this);
                // The permission flag is read straight after checkWriteExternalPermission. While
                // it is false the tap does nothing, and the guest login starts only on a tap made
                // once the flag is true.
                if (isOnProgress() || !PermissionsUtils.hasWriteExternalPermission) {
                    return;
                }

                showProgress();
                if (hasGuest && M2LoginUtil.getInstance().getAccType() == M2Const.ACCOUNT_TYPE.GUEST) {
                    M2LoginUtil.getInstance().showConfirm(M2ThirdLoginActivity.this, R.string.txt_switch_warn, new M2CommonCallback() {
                        @Override
                        public void onResult(String choice) {
                            if (choice.equals("true")) {
                                // Guest login reports straight to loginCallback, because there is
                                // no platform result to convert first.
                                M2LoginUtil.getInstance().guestLogin(M2ThirdLoginActivity.this, loginCallback);
                            } else {
                                hideProgress();
                            }
                        }
                    });
                } else {
                    M2LoginUtil.getInstance().guestLogin(M2ThirdLoginActivity.this,loginCallback);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to all four platform handlers in this order, whatever the request
        // code, so each login flow started from this activity receives its result.
        ReflectUtils.google_onActivityResult(requestCode, resultCode, data);
        ReflectUtils.facebook_onActivityResult(requestCode, resultCode, data);
        ReflectUtils.qq_onActivityResult(requestCode, resultCode, data);
        ReflectUtils.huawei_onActivityResult(M2ThirdLoginActivity.this, requestCode, resultCode, data);

        // Code REQUEST_REGISTER brings back "account" and "pwd" extras. They are passed to loginNew
        // with fixed loginType LOGIN_ACCOUNT, accountType M2SDK and an empty extParam. Without
        // RESULT_OK and non-null data, nothing happens here.
        if (requestCode == M2Const.REQUEST_REGISTER) {
            if (resultCode == RESULT_OK && data != null) {
                String account = data.getStringExtra("account");
                String pwd = data.getStringExtra("pwd");
                M2LoginUtil.getInstance().loginNew(M2ThirdLoginActivity.this, account, pwd, M2Const.LOGIN_ACCOUNT, M2Const.ACCOUNT_TYPE.M2SDK, "", new M2LoginCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // This path only sets the result and closes; it calls neither hideProgress
                        // nor showLoginSuccess, unlike loginCallback.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFail() {
                        M2LoginUtil.getInstance().showLoginFail(M2ThirdLoginActivity.this);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        }
    }
}
