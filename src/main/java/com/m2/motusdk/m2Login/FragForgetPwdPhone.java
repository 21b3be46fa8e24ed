/*
 * Resets a password through the account's bound phone number. It shows the account name and a
 * masked number, sends an SMS code on request, then submits that code with a new password.
 * newInstance packs the account and number into the fragment arguments, onAttach copies them into
 * fields, and onCreateView reads them while wiring the inputs. Both the code button and changePwd
 * require the typed number to equal the bound one. After a successful change, the saved password
 * may be refreshed, and the user is sent back to the game activity or the login activity.
 */
package com.m2.motusdk.m2Login;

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
import com.m2.motusdk.M2Const;
import com.m2.motusdk.M2Data;
import com.m2.motusdk.M2LoginActivity;
import com.m2.motusdk.M2LoginCallback;
import com.m2.motusdk.M2LoginUtil;
import com.m2.motusdk.M2SDKUtil;
import com.m2.motusdk.R;
import com.m2.motusdk.utils.ButtonsUtil;
import com.m2.motusdk.utils.DataStoreUtils;
import com.m2.motusdk.utils.TimerHelper;

public class FragForgetPwdPhone extends Fragment {
    /**
     * Bundle keys that newInstance writes and onAttach reads.
     */
    private static final String PHONE = "phone";
    private static final String ACCOUNT = "account";

    private String mPhone;
    /**
     * Assigned in onCreateView and read by changePwd. They remain null when onCreateView returns
     * before wiring.
     */
    EditText userPhoneEditText;

    EditText codePhoneEditText;
    private String mAccount;

    EditText newPwdEditText;

    public FragForgetPwdPhone() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param account Parameter 1.
     * @param phone Parameter 2.
     * @return A new instance of fragment FragForgetPwdPhone.
     */
    public static FragForgetPwdPhone newInstance(String account, String phone) {
        FragForgetPwdPhone fragment = new FragForgetPwdPhone();
        // Keeping the values in the arguments Bundle lets them survive when Android recreates the
        // fragment with the empty constructor.
        Bundle args = new Bundle();
        args.putString(ACCOUNT, account);
        args.putString(PHONE, phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without arguments, mPhone and mAccount stay null. A missing key gives "".
        if (getArguments() != null) {
            mPhone = getArguments().getString(PHONE, "");
            mAccount = getArguments().getString(ACCOUNT,"");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_mt_find_by_phone, container, false);
        M2Activity mActivity = (M2Activity)getActivity();
        // With no host activity, the layout comes back with no listeners or text set.
        if(mActivity == null){
            return root;
        }
        TextView txt_account = root.findViewById(R.id.txt_account);
        txt_account.setText(mAccount);

        TextView txt_bound_phone = root.findViewById(R.id.txt_bound_phone);
        txt_bound_phone.setText(M2SDKUtil.hidePhone(mPhone));

        userPhoneEditText = root.findViewById(R.id.input_phone_number);
        codePhoneEditText = root.findViewById(R.id.input_sms_code);

        Button btn_confirm = root.findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that ButtonsUtil flags as too fast is dropped, so one press cannot start
                // two requests.
                if (ButtonsUtil.isFastClick()) {
                    return;
                }
                changePwd();
            }
        });

        TextView btn_phone_code = root.findViewById(R.id.btn_phone_code);

        btn_phone_code.setEnabled(true);
        // The button is handed to the shared TimerHelper now. Its countdown begins only in the
        // success callback below, via beginTimer.
        TimerHelper.getInstance().setTimer(btn_phone_code);
        btn_phone_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ButtonsUtil.isFastClick()) {
                    return;
                }
                     String phone = userPhoneEditText.getText().toString();
                    // An empty number shows the errorPhone tip. Otherwise the number must equal
                    // the bound one exactly, so "+8613800000000" does not match "13800000000".
                    if(phone.equals("")){
                        M2LoginUtil.getInstance().showTip(mActivity, R.string.errorPhone);
                        return ;
                    }else if(!phone.equals(mPhone)){
                        M2LoginUtil.getInstance().showTip(mActivity, R.string.mismatch_phone);
                        return;
                    }
                    mActivity.showProgress();
                    // The email argument is empty because the code goes to the phone. The constant
                    // marks it as a password-change code.
                    M2LoginUtil.getInstance().getCode(mActivity, phone, "", M2Const.GET_CODE_PHONE_CHANGE_PWD, new M2LoginCallback() {
                        @Override
                        public void onSuccess(String response) {
                            mActivity.hideProgress();
                            M2LoginUtil.getInstance().showTip(mActivity, R.string.tip_send_code_success);
                            TimerHelper.getInstance().beginTimer(mActivity);
                        }

                        @Override
                        public void onFail() {
                            // A failed send only hides progress, and no countdown is started.
                            mActivity.hideProgress();
                        }
                    });


            }
        });

        newPwdEditText = root.findViewById(R.id.input_new_password);
        newPwdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard runs changePwd, the same as the confirm button. Returning
                // false means the action is not consumed here.
                if (actionId == EditorInfo.IME_ACTION_DONE) { //输入法回车键
                    if (ButtonsUtil.isFastClick()) {
                        return false;
                    }
                    changePwd();
                }
                return false;
            }
        });

        CheckBox btnShowPass = root.findViewById(R.id.btn_password_show);

        // Checking the box before attaching the listener avoids a callback for the initial state.
        // The setShowPwd call then shows the password.
        btnShowPass.setChecked(true);
        M2SDKUtil.setShowPwd(mActivity, btnShowPass, newPwdEditText);
        btnShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    M2SDKUtil.setShowPwd(mActivity, btnShowPass, newPwdEditText);
                } else {
                    M2SDKUtil.setHidePwd(mActivity, btnShowPass, newPwdEditText);
                }
            }
        });
        return root;
    }

    /**
     * Validates in order: an empty or mismatched phone, an empty code, then the password rule. The
     * first problem stops the request before anything is sent.
     */
    private void changePwd(){
        M2Activity mActivity = (M2Activity)getActivity();
        if(mActivity == null){
            return;
        }

        String phone = userPhoneEditText.getText().toString();
        if(phone.equals("")){
            M2LoginUtil.getInstance().showTip(mActivity, R.string.errorPhone);
            return ;
        }else if(!phone.equals(mPhone)){
            M2LoginUtil.getInstance().showTip(mActivity, R.string.mismatch_phone);
            return;
        }
        String code = codePhoneEditText.getText().toString();
        if (code.equals("")) {
            M2LoginUtil.getInstance().showTip(mActivity,  R.string.emptyCode);
            return;
        }

        String newPwd = newPwdEditText.getText().toString();

        // isWrongPassword returning true means the password is rejected, so no request is made.
        if (M2SDKUtil.isWrongPassword(mActivity, newPwd)) {
            return;
        }

        mActivity.showProgress();
        // Arguments are the account, the new password, the phone, an empty email and the code.
        M2LoginUtil.getInstance().changePwd(mActivity, mAccount, newPwd, phone, "", code, new M2LoginCallback() {
            @Override
            public void onSuccess(String response) {
                mActivity.hideProgress();
                M2LoginUtil.getInstance().showTip(mActivity, R.string.tip_modify_pwd_success);
                // The stored "m2sdkPwd" value changes only when the reset account is the one
                // M2LoginUtil currently holds.
                if (M2LoginUtil.getInstance().getAccount().equals(mAccount)) {
                    DataStoreUtils.putString("m2sdkPwd", newPwd);
                }
                Intent i;
                // If this is the account logged in to the SDK, onChangePwd runs and the target is
                // the game's activity class. Any other account goes to M2LoginActivity.
                if (M2Data.curSDKAccName.equals(mAccount)) {
                    M2LoginUtil.getInstance().onChangePwd();
                    i = new Intent(mActivity, M2Data.getActivity().getClass());
                } else {
                    i = new Intent(mActivity, M2LoginActivity.class);
                }

                // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing instance of
                // the target, and that instance gets the intent rather than a new one being
                // created.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }

            @Override
            public void onFail() {
                mActivity.hideProgress();
            }
        });
    }
}
