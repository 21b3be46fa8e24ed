/*
 * Shows an account-and-password form that either signs the user in or, when the bind flag is set,
 * binds an account. onAttach copies the newInstance arguments into fields, and onCreateView uses
 * them to prefill and wire the views. The keyboard Done action and the button both lead to login,
 * which validates the input, shows progress and sends the request through the M2LoginUtil
 * singleton. Bind results go back to the caller by finishing the host M2Activity with a result
 * intent.
 */
package com.m2.motusdk.m2Login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.m2.motusdk.M2Activity;
import com.m2.motusdk.M2BindCallback;
import com.m2.motusdk.M2Const;
import com.m2.motusdk.M2ForgetPassAccountActivity;
import com.m2.motusdk.M2LoginCallback;
import com.m2.motusdk.M2LoginUtil;
import com.m2.motusdk.M2RegisterActivity;
import com.m2.motusdk.M2SDKUtil;
import com.m2.motusdk.R;
import com.m2.motusdk.utils.ButtonsUtil;

public class FragmentAccount extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onAttach; if one side is renamed alone,
     * onAttach falls back to its defaults.
     */
    private static final String ACCOUNT = "account";
    private static final String PWD = "pwd";
    private static final String IS_BIND = "is_bind";
    private static final String IS_SWITCH = "is_switch";
    /**
     * These fields are set only in onAttach, and only when arguments exist. onCreateView calls
     * equals on mAccount and mPWD, so the fragment relies on being built through newInstance.
     */
    private String mAccount;
    private String mPWD;
    /**
     * mIsBind switches the whole form between sign-in and bind mode; mIsSwitch only stops saved
     * credentials from being prefilled.
     */
    private boolean mIsBind;
    private boolean mIsSwitch;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {
            // getString with a default also returns "" when null was stored, so newInstance(null,
            // null, false) still leaves both strings non-null.
            mAccount = getArguments().getString(ACCOUNT, "");
            mPWD = getArguments().getString(PWD, "");
            mIsBind = getArguments().getBoolean(IS_BIND, false);
            mIsSwitch = getArguments().getBoolean(IS_SWITCH, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_account, container, false);

        // With no attached activity, the bare view is returned and no listener is set.
        final M2Activity mActivity = (M2Activity) getActivity();
        if (mActivity == null)
            return view;

        userAccountEditText = view.findViewById(R.id.input_account_user);
        // An empty argument falls back to the account held by M2LoginUtil. The text is shown only
        // for a plain login, so switch and bind mode start with a blank field.
        if (mAccount.equals(""))
            mAccount = M2LoginUtil.getInstance().getAccount();
        if (!mIsSwitch && !mIsBind)
            userAccountEditText.setText(mAccount);
        userAccountEditText.setHint(mIsBind? R.string.prompt_bind_account : R.string.prompt_account_user);

        passwordAccountEditText = view.findViewById(R.id.input_account_password);
        // The saved password is fetched only when an account is known and no password was passed.
        // For example, newInstance("", "", false) with a stored account fills in both.
        if (mPWD.equals("") && !mAccount.equals(""))
            mPWD = M2LoginUtil.getInstance().getPassword();
        if (!mIsSwitch && !mIsBind)
            passwordAccountEditText.setText(mPWD);
        // Done on the password keyboard submits just like the button. Returning false leaves the
        // action unconsumed, so the editor's default handling still runs.
        passwordAccountEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    // The two guards stop a repeated tap, or a tap during a running request, from
                    // starting a second login.
                    if (!ButtonsUtil.isFastClick() && !mActivity.isOnProgress()) {
                        login();
                    }
                }
                return false;
            }
        });

        Button goLoginButton = view.findViewById(R.id.login);
        goLoginButton.setText(getResources().getString(mIsBind ? R.string.bind : R.string.action_sign_in));
        goLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ButtonsUtil.isFastClick() && !mActivity.isOnProgress()) {
                    login();
                }
            }
        });

        TextView registerTextView = view.findViewById(R.id.text_register);
        // In bind mode the register link is GONE, and so is the forgot-password link below.
        registerTextView.setVisibility(mIsBind ? View.GONE : View.VISIBLE);
        registerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, M2RegisterActivity.class);
                // the hosting activity handles the registration result by this request code
                mActivity.startActivityForResult(intent, M2Const.REQUEST_REGISTER);
            }
        });

        TextView forgetPasswordTextView = view.findViewById(R.id.text_forget_password);
        forgetPasswordTextView.setVisibility(mIsBind ? View.GONE : View.VISIBLE);
        forgetPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, M2ForgetPassAccountActivity.class);
                mActivity.startActivity(intent);
            }
        });

        final CheckBox btnShowPass = view.findViewById(R.id.btn_password_show);
        // The checkbox state and the field's visibility are set together, so the first toggle
        // matches what is on screen. Bind mode starts with the password visible.
        if (mIsBind) {
            btnShowPass.setChecked(true);
            M2SDKUtil.setShowPwd(mActivity, btnShowPass, passwordAccountEditText);
        } else {
            btnShowPass.setChecked(false);
            M2SDKUtil.setHidePwd(mActivity, btnShowPass, passwordAccountEditText);
        }

        btnShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    M2SDKUtil.setShowPwd(mActivity, btnShowPass, passwordAccountEditText);
                } else {
                    M2SDKUtil.setHidePwd(mActivity, btnShowPass, passwordAccountEditText);
                }
            }
        });
        return view;
    }

    /**
     * Assigned in onCreateView and read by login, which is reached only from listeners attached
     * after these are set.
     */
    EditText userAccountEditText;
    EditText passwordAccountEditText;

    /**
     * The framework recreates fragments through this no-argument constructor, so state travels
     * only through the arguments bundle.
     */
    public FragmentAccount() {

    }

    public static FragmentAccount newInstance(String account, String pwd, boolean isBind, boolean isSwitch) {
        FragmentAccount fragment = new FragmentAccount();
        Bundle args = new Bundle();
        args.putString(ACCOUNT, account);
        args.putString(PWD, pwd);
        args.putBoolean(IS_BIND, isBind);
        args.putBoolean(IS_SWITCH, isSwitch);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Works like the four-argument version with isSwitch fixed to false.
     */
    public static FragmentAccount newInstance(String account, String pwd, boolean isBind) {
        FragmentAccount fragment = new FragmentAccount();
        Bundle args = new Bundle();
        args.putString(ACCOUNT, account);
        args.putString(PWD, pwd);
        args.putBoolean(IS_BIND, isBind);
        args.putBoolean(IS_SWITCH, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stops without a request when M2SDKUtil reports the account or password wrong. Otherwise it
     * shows progress and sends a bind or a login, and every callback branch calls hideProgress to
     * pair with it.
     */
    private void login() {
        final M2Activity mActivity = (M2Activity) getActivity();
        if (mActivity == null)
            return;
        String account = userAccountEditText.getText().toString();
        if (M2SDKUtil.isWrongAccount(mActivity, account)) {
            return;
        }

        String password = passwordAccountEditText.getText().toString();
        if (M2SDKUtil.isWrongPassword(mActivity, password)) {
            return;
        }

        mActivity.showProgress();
        if (mIsBind) {
            // Both bind outcomes finish the activity with RESULT_OK. Only the needClose extra
            // differs: false after onSuccess, true after onNeedCheck, so the caller must read it.
            // onFail keeps the form open for another try.
            M2LoginUtil.getInstance().newBind(mActivity, account, password, M2Const.LOGIN_ACCOUNT, M2Const.ACCOUNT_TYPE.M2SDK, "",
                    new M2BindCallback() {
                        @Override
                        public void onSuccess() {
                            mActivity.hideProgress();
                            Intent intent = new Intent();
                            intent.putExtra("needClose", false);
                            mActivity.setResult(Activity.RESULT_OK, intent);
                            mActivity.finish();
                        }

                        @Override
                        public void onFail() {
                            mActivity.hideProgress();
                        }

                        @Override
                        public void onNeedCheck() {
                            mActivity.hideProgress();
                            Intent intent = new Intent();
                            intent.putExtra("needClose", true);
                            mActivity.setResult(Activity.RESULT_OK, intent);
                            mActivity.finish();
                        }
                    });
        } else {
            // On success the rest of the flow is handed to loginSuccess; the result argument is
            // not used here.
            M2LoginUtil.getInstance().loginNew(mActivity, account, password, M2Const.LOGIN_ACCOUNT, M2Const.ACCOUNT_TYPE.M2SDK, "",
                    new M2LoginCallback() {

                        @Override
                        public void onSuccess(String result) {
                            mActivity.hideProgress();
                            M2LoginUtil.getInstance().loginSuccess(mActivity);
                        }

                        @Override
                        public void onFail() {
                            mActivity.hideProgress();
                        }
                    });
        }
    }
}
