/*
 * Shows a phone-number and SMS-code form that signs the user in or, in bind mode, binds the phone.
 * onAttach copies the newInstance arguments into fields, and onCreateView prefills the number and
 * wires the send-code and submit controls. A code is requested through getCode, and only its
 * success starts the TimerHelper countdown on the send-code view. login checks both fields for
 * emptiness before passing them to M2LoginUtil. Bind results are returned by finishing the host
 * M2Activity with a result intent.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.m2.motusdk.M2Activity;
import com.m2.motusdk.M2BindCallback;
import com.m2.motusdk.M2Const;
import com.m2.motusdk.M2LoginCallback;
import com.m2.motusdk.M2LoginUtil;
import com.m2.motusdk.R;
import com.m2.motusdk.utils.ButtonsUtil;
import com.m2.motusdk.utils.TimerHelper;

public class FragmentPhone extends Fragment {
    /**
     * Keys shared by newInstance and onAttach; both sides must use the same strings.
     */
    private static final String PHONE = "phone";
    private static final String IS_BIND = "is_bind";
    private static final String IS_SWITCH = "is_switch";
    /**
     * Set only when arguments exist. onCreateView calls mPhone.equals, so the fragment relies on
     * being built through newInstance.
     */
    private String mPhone;
    private boolean mIsBind;
    private boolean mIsSwitch;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {
            // A missing or null phone becomes "" here, which later selects the number saved in
            // M2LoginUtil.
            mPhone = getArguments().getString(PHONE, "");
            mIsBind = getArguments().getBoolean(IS_BIND, false);
            mIsSwitch = getArguments().getBoolean(IS_SWITCH, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone, container, false);
        final M2Activity mActivity = (M2Activity) getActivity();
        if (mActivity == null)
            return view;

        userPhoneEditText = view.findViewById(R.id.input_phone_number);
        // The saved number is used only when none was passed, and it is shown only for a plain
        // login. Switch and bind mode start with an empty field.
        if (mPhone.equals(""))
            mPhone = M2LoginUtil.getInstance().getPhone();
        if (!mIsSwitch && !mIsBind)
            userPhoneEditText.setText(mPhone);

        codePhoneEditText = view.findViewById(R.id.input_sms_code);
        // Done on the code keyboard submits like the button; returning false leaves the action
        // unconsumed.
        codePhoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    if (!ButtonsUtil.isFastClick() && !mActivity.isOnProgress()) {
                        login();
                    }
                }
                return false;
            }
        });

        Button loginButton = view.findViewById(R.id.btn_phone_login);
        loginButton.setText(getResources().getString(mIsBind ? R.string.bind : R.string.action_sign_in));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ButtonsUtil.isFastClick() && !mActivity.isOnProgress()) {
                    login();
                }
            }
        });

        final TextView sendCodeView = view.findViewById(R.id.btn_phone_code);
        // The view is enabled before being handed to the TimerHelper singleton through setTimer.
        // beginTimer later starts the countdown only after a code was sent.
        sendCodeView.setEnabled(true);
        TimerHelper.getInstance().setTimer(sendCodeView);
        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty number is rejected here; no further format check runs before the
                // request.
                if (ButtonsUtil.isFastClick())
                    return;
                String phone = userPhoneEditText.getText().toString();
                if (phone.equals("")) {
                    M2LoginUtil.getInstance().showTip(mActivity, R.string.errorPhone);
                    return;
                }
                mActivity.showProgress();
                // the same code type is requested for login and bind
                M2LoginUtil.getInstance().getCode(mActivity, phone, "", M2Const.GET_CODE_PHONE_LOGIN,
                        new M2LoginCallback() {
                            @Override
                            public void onSuccess(String result) {
                                // Progress is cleared on both outcomes, but only a successful send
                                // starts the countdown.
                                mActivity.hideProgress();
                                M2LoginUtil.getInstance().showTip(mActivity, R.string.tip_send_code_success);
                                TimerHelper.getInstance().beginTimer(mActivity);
                            }

                            @Override
                            public void onFail() {
                                mActivity.hideProgress();
                            }
                        });
            }
        });
        return view;
    }

    /**
     * Assigned in onCreateView and read by login and the send-code listener, which run only from
     * listeners attached after assignment.
     */
    EditText userPhoneEditText;
    EditText codePhoneEditText;

    /**
     * No-argument constructor used when the framework recreates the fragment; state comes back
     * through the arguments bundle.
     */
    public FragmentPhone() {

    }

    /**
     * Stores the phone and both flags in the bundle that onAttach reads.
     */
    public static FragmentPhone newInstance(String phone, boolean isBind, boolean isSwitch) {
        FragmentPhone fragment = new FragmentPhone();
        Bundle args = new Bundle();
        args.putString(PHONE, phone);
        args.putBoolean(IS_BIND, isBind);
        args.putBoolean(IS_SWITCH, isSwitch);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Variant with isSwitch fixed to false, so the saved number is prefilled unless isBind is
     * true.
     */
    public static FragmentPhone newInstance(String phone, boolean isBind) {
        FragmentPhone fragment = new FragmentPhone();
        Bundle args = new Bundle();
        args.putString(PHONE, phone);
        args.putBoolean(IS_BIND, isBind);
        args.putBoolean(IS_SWITCH, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An empty phone or code shows a tip and sends nothing. Otherwise progress is shown and the
     * code is sent as the credential. Each callback hides the progress again.
     */
    private void login() {
        final M2Activity mActivity = (M2Activity) getActivity();
        if (mActivity == null)
            return;
        String phone = userPhoneEditText.getText().toString();
        if (phone.equals("")) {
            M2LoginUtil.getInstance().showTip(mActivity, R.string.errorPhone);
            return;
        }

        String code = codePhoneEditText.getText().toString();
        if (code.equals("")) {
            M2LoginUtil.getInstance().showTip(mActivity, R.string.emptyCode);
            return;
        }
        mActivity.showProgress();
        if (mIsBind) {
            // Uses the same result contract as the account form: RESULT_OK with needClose false on
            // onSuccess, true on onNeedCheck, and nothing on onFail, so the user can retry.
            M2LoginUtil.getInstance().newBind(mActivity, phone, code, M2Const.LOGIN_PHONE, M2Const.ACCOUNT_TYPE.MOTU, "",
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
            // Passes LOGIN_PHONE and MOTU where the account form passes LOGIN_ACCOUNT and M2SDK. On
            // success the rest of the flow is left to loginSuccess.
            M2LoginUtil.getInstance().loginNew(mActivity, phone, code, M2Const.LOGIN_PHONE, M2Const.ACCOUNT_TYPE.MOTU, "",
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
