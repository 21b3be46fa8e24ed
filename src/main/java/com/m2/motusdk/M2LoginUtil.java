/*
 * Every account flow of the SDK, as one singleton: it opens the login screens for the game and
 * reports their outcome, sends each request to the account server (M2Data.M2_URL + the paths of
 * M2Const) and keeps the session (account id, token, account name, password, phone, account type
 * and guest id) in DataStoreUtils. Server replies are JSON with "code" 0 for success; any other
 * code shows the reply's "msg" as a tip, and 2 means the player must sign in again. Callbacks run
 * on the main thread.
 */
package com.m2.motusdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.m2.motusdk.utils.DataStoreUtils;
import com.m2.motusdk.utils.ExternalDataUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class M2LoginUtil {
    private static final String TAG = "M2LoginUtil";
    private static M2LoginUtil mM2LoginUtil;
    /**
     * The single spinner shared by every flow; showProgress replaces it when another activity asks
     * for it, and hideProgress dismisses whichever one is current.
     */
    private CustomProgressDialog progressDialog;

    private M2LoginUtil() {
    }

    public static M2LoginUtil getInstance() {
        if (mM2LoginUtil == null) {
            // Made on the first call and kept for the life of the process, so the spinner field
            // carries over between screens.
            mM2LoginUtil = new M2LoginUtil();
        }
        return mM2LoginUtil;
    }

    // ---- what the game calls

    public void login(String loginParamsJson) {
        final Activity activity = M2Data.getActivity();
        // Takes one of two paths. With both the auto-guest and guest switches on, the player is
        // signed in as a guest with no screen, and the game hears the result straight away.
        // Otherwise a login screen opens, and its outcome arrives later through
        // onLoginActivityResult under REQUEST_LOGIN.
        if (M2Data.isAutoGuest && M2Data.isOpenGuest) {
            showProgress(activity);
            guestLogin(activity, new M2LoginCallback() {
                @Override
                public void onSuccess(String result) {
                    hideProgress();
                    // curSDKAccName was set by saveSession inside loginNew before this callback
                    // ran, so the tip names the new guest.
                    showLoginSuccess(activity);
                    // reportAccount reads the token and account id back from storage, so it has to
                    // run after saveSession, as it does here.
                    reportAccount(M2Const.REQUEST_LOGIN, true);
                }

                @Override
                public void onFail() {
                    hideProgress();
                    // post has already shown the reason as a tip; reportAccount turns any failure
                    // into a CANCEL result for the game.
                    reportAccount(M2Const.REQUEST_LOGIN, false);
                }
            });
            return;
        }
        openLoginScreen(activity, false, M2Const.REQUEST_LOGIN);
    }

    public void switchAccount(String switchAccountParamsJson) {
        openLoginScreen(M2Data.getActivity(), true, M2Const.REQUEST_SWITCH);
    }

    public void logout() {
        // Done on the device only: no request goes to the server, the stored session is cleared
        // and the game hears OK at once.
        endSession();
    }

    private void openLoginScreen(Activity activity, boolean isSwitch, int requestCode) {
        // The third-party login screen takes the place of the SDK's own when M2Data.isUseThird()
        // is true; both screens get the isSwitch extra.
        Intent intent = new Intent(activity, M2Data.isUseThird() ? M2ThirdLoginActivity.class : M2LoginActivity.class);
        intent.putExtra("isSwitch", isSwitch);
        // The request code is how onLoginActivityResult later tells a login apart from a switch.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The results of the screens that the game's activity started: login and switch are reported
     * to the game; a binding that needs a new sign-in ends the session.
     */
    public void onLoginActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == M2Const.REQUEST_LOGIN || requestCode == M2Const.REQUEST_SWITCH) {
            // Any result other than RESULT_OK is reported as CANCEL, including the RESULT_CANCELED
            // that Android gives when the player backs out. Example: REQUEST_SWITCH with RESULT_OK
            // goes out through onSwitchAccountRespone with result OK and the stored session.
            reportAccount(requestCode, resultCode == Activity.RESULT_OK);
        } else if (requestCode == M2Const.REQUEST_BIND_ACCOUNT && resultCode == Activity.RESULT_OK
                && data != null && data.getBooleanExtra("needClose", false)) {
            // This covers both bind entries of the account dialog, since they share
            // REQUEST_BIND_ACCOUNT. Other request codes, such as email binding and real name, are
            // ignored here.
            endSession();
        }
    }

    private void reportAccount(int requestCode, boolean success) {
        JSONObject json = new JSONObject();
        try {
            // The success fields are read from storage and curSDKAccName, so they describe
            // whichever session was saved last; a failure carries only the result.
            if (success) {
                json.put("result", M2Const.RESULT.OK);
                json.put("accountid", DataStoreUtils.getString(M2Const.KEY.M2_ACC_ID, ""));
                json.put("token", DataStoreUtils.getString(M2Const.KEY.M2_TOKEN, ""));
                json.put("account", M2Data.curSDKAccName);
                json.put("accounttype", getAccType());
            } else {
                json.put("result", M2Const.RESULT.CANCEL);
            }
        } catch (JSONException e) {
            // A JSONException keeps the keys that were put before it, and the game still gets a
            // reply.
            e.printStackTrace();
        }
        // Only REQUEST_SWITCH goes to the switch callback; REQUEST_LOGIN, including the auto-guest
        // path, goes to onLoginRespone.
        if (requestCode == M2Const.REQUEST_SWITCH) {
            M2Data.getSDKCallback().onSwitchAccountRespone(json.toString());
        } else {
            M2Data.getSDKCallback().onLoginRespone(json.toString());
        }
    }

    /** Forgets the session (the account and password stay for the next login) and tells the game. */
    private void endSession() {
        // Clears only what identifies the session; the stored phone and guest id also stay, so
        // guestLogin signs the same guest in again.
        DataStoreUtils.putString(M2Const.KEY.M2_ACC_ID, "");
        DataStoreUtils.putString(M2Const.KEY.M2_TOKEN, "");
        // "-1" matches getAccType's default, so after a logout it answers -1, as if no one had
        // signed in.
        DataStoreUtils.putString(M2Const.KEY.M2_ACC_TYPE, "-1");
        // An empty name is what showAccountInfo and beginCheckRealName test for before they refuse
        // with tip_not_login.
        M2Data.curSDKAccName = "";
        JSONObject json = new JSONObject();
        try {
            json.put("result", M2Const.RESULT.OK);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        M2Data.getSDKCallback().onLogoutRespone(json.toString());
    }

    /** The password was changed: the player signs in again with the new one. */
    public void onChangePwd() {
        endSession();
    }

    // ---- the saved session

    public String getAccount() {
        return DataStoreUtils.getString(M2Const.KEY.M2_SDK_ACC, "");
    }

    public String getPassword() {
        return DataStoreUtils.getString(M2Const.KEY.M2_SDK_PWD, "");
    }

    public String getPhone() {
        return DataStoreUtils.getString(M2Const.KEY.M2_SDK_PHONE, "");
    }

    /** The signed-in account's type (M2Const.ACCOUNT_TYPE), -1 with no one signed in. */
    public int getAccType() {
        // parseInt needs a number. This class only ever stores "-1" or String.valueOf(optInt), and
        // a reply with no accounttype is stored as 0.
        return Integer.parseInt(DataStoreUtils.getString(M2Const.KEY.M2_ACC_TYPE, "-1"));
    }

    /** How the last account or phone login went: M2Const.LOGIN_ACCOUNT or LOGIN_PHONE, 0 before any. */
    public int getLastM2AccLoginWay() {
        // Only account and phone logins write this key; a guest login leaves the last value in
        // place.
        return Integer.parseInt(DataStoreUtils.getString(M2Const.KEY.LAST_M2ACC_TYPE, "0"));
    }

    private void saveSession(JSONObject reply, String account, String password, int loginType) {
        // The name comes from the server reply, not from the typed account. For a phone login the
        // typed account is the phone number, and that is what gets stored as the phone.
        String name = reply.optString("username");
        M2Data.curSDKAccName = name;
        DataStoreUtils.putString(M2Const.KEY.M2_ACC_ID, reply.optString("accountid"));
        DataStoreUtils.putString(M2Const.KEY.M2_TOKEN, reply.optString("token"));
        DataStoreUtils.putString(M2Const.KEY.M2_ACC_TYPE, String.valueOf(reply.optInt("accounttype")));
        // Each login type stores its own credentials. Example: LOGIN_ACCOUNT with reply username
        // "player1" and password "secret1" keeps both for the next login, while LOGIN_PHONE keeps
        // only the phone.
        if (loginType == M2Const.LOGIN_ACCOUNT) {
            DataStoreUtils.putString(M2Const.KEY.M2_SDK_ACC, name);
            DataStoreUtils.putString(M2Const.KEY.M2_SDK_PWD, password);
            DataStoreUtils.putString(M2Const.KEY.LAST_M2ACC_TYPE, String.valueOf(loginType));
        } else if (loginType == M2Const.LOGIN_PHONE) {
            DataStoreUtils.putString(M2Const.KEY.M2_SDK_PHONE, account);
            DataStoreUtils.putString(M2Const.KEY.LAST_M2ACC_TYPE, String.valueOf(loginType));
        } else if (loginType == M2Const.LOGIN_GUEST) {
            DataStoreUtils.putString(M2Const.KEY.M2_GUEST_ACC, name);
            // The guest id is written to both stores; guestLogin reads ExternalDataUtils first and
            // falls back to DataStoreUtils.
            ExternalDataUtils.putString(M2Const.KEY.M2_GUEST_ACC, name);
        }
    }

    /** A request body: the game id, then the given keys and values. */
    private static JSONObject body(Object... keysAndValues) {
        // gameid is put first, so a given "gameid" key would replace it. The arguments must be
        // key/value pairs with String keys. Example: body("username", "a", "password", "b") gives
        // {"gameid":…, "username":"a", "password":"b"}.
        JSONObject body = new JSONObject();
        try {
            body.put("gameid", M2Data.m2SDKgameId);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, such as one from a null key, becomes an unchecked exception, so the
            // request methods need no try block of their own.
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    /** A request body of the signed-in session: its account id and token, then the given keys and values. */
    private static JSONObject sessionBody(Object... keysAndValues) {
        // accountid and token are put after the given pairs, so they win over keys of the same
        // name; with no one signed in both are "".
        JSONObject body = body(keysAndValues);
        try {
            body.put("accountid", DataStoreUtils.getString(M2Const.KEY.M2_ACC_ID, ""));
            body.put("token", DataStoreUtils.getString(M2Const.KEY.M2_TOKEN, ""));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    // ---- requests to the account server

    /**
     * Posts body to the account server and answers on the main thread: code 0 -> onSuccess with
     * the reply; code 2 with needCheck given -> needCheck; otherwise a tip and onFail.
     */
    private void post(final Activity activity, String path, JSONObject body, final M2LoginCallback callback,
                      final Runnable needCheck) {
        // The request runs on a new thread, and its callback arrives on that thread. The reply,
        // which is "" on any HTTP failure, is therefore handled on the activity's UI thread.
        M2SDKUtil.sendPostOnNewThread(M2Data.M2_URL + path, body.toString(), new M2CommonCallback() {
            @Override
            public void onResult(final String res) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // -1 means there is no usable reply: "", text that is not JSON, or a reply
                        // with no int "code" fails the parse and leaves code -1 and msg "".
                        int code = -1;
                        String msg = "";
                        try {
                            JSONObject reply = new JSONObject(res);
                            code = reply.getInt("code");
                            msg = reply.optString("msg");
                        } catch (JSONException e) {
                            Log.e(TAG, "no answer: " + res);
                        }
                        if (code == 0) {
                            callback.onSuccess(res);
                            return;
                        }
                        // Example: "" after a timeout gives code -1 and msg "", so the
                        // network-error tip shows and then onFail runs.
                        if (msg.equals("")) {
                            showTip(activity, R.string.tip_login_fail_with_net_error);
                        } else {
                            showTip(activity, msg);
                        }
                        // Example: {"code":2,"msg":"…"} shows the msg as a tip and then runs
                        // needCheck instead of onFail. Every caller except newBind passes a null
                        // needCheck, so for them code 2 ends in onFail.
                        if (code == 2 && needCheck != null) {
                            needCheck.run();
                        } else {
                            callback.onFail();
                        }
                    }
                });
            }
        });
    }

    public void loginNew(Activity activity, final String account, final String password, final int loginType,
                         int accType, String extParam, final M2LoginCallback callback) {
        // account is the name, the phone or the guest id, depending on loginType, which is how
        // saveSession and guestLogin use it.
        post(activity, M2Const.NEW_LOGIN, body("username", account, "password", password, "logintype", loginType,
                "accounttype", accType, "extparam", extParam, "deviceid", M2Data.getDeviceId()), new M2LoginCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The session is saved before sendBiLogin and the caller's onSuccess, so both
                    // already see the new account.
                    saveSession(new JSONObject(result), account, password, loginType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                M2BiUtil.sendBiLogin();
                callback.onSuccess(result);
            }

            @Override
            public void onFail() {
                callback.onFail();
            }
        }, null);
    }

    /** Signs in with the stored guest id; the first time the server makes a new guest. */
    public void guestLogin(Activity activity, M2LoginCallback callback) {
        // Example: on a first launch both stores are empty, so username "" is sent; the server
        // answers with a new guest whose username saveSession stores, and later launches send that
        // id.
        String guestId = ExternalDataUtils.getString(M2Const.KEY.M2_GUEST_ACC,
                DataStoreUtils.getString(M2Const.KEY.M2_GUEST_ACC, ""));
        loginNew(activity, guestId, "", M2Const.LOGIN_GUEST, M2Const.ACCOUNT_TYPE.GUEST, "", callback);
    }

    /** Closes a login screen whose fragment signed in, for the game to hear of it. */
    public void loginSuccess(Activity activity) {
        showLoginSuccess(activity);
        // setResult has to come before finish, so REQUEST_LOGIN or REQUEST_SWITCH comes back as
        // RESULT_OK and onLoginActivityResult reports the stored session.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    public void register(Activity activity, String account, String password, final M2LoginCallback callback) {
        // Registering saves no session; the caller's onSuccess follows the BI register event, and
        // the player still has to log in.
        post(activity, M2Const.REGISTER, body("username", account, "password", password), new M2LoginCallback() {
            @Override
            public void onSuccess(String result) {
                M2BiUtil.sendBiRegister();
                callback.onSuccess(result);
            }

            @Override
            public void onFail() {
                callback.onFail();
            }
        }, null);
    }

    /** Asks for a code by SMS (phone) or email; type is one of M2Const.GET_CODE_*. */
    public void getCode(Activity activity, String phone, String email, int type, M2LoginCallback callback) {
        // Both phone and email are sent; type tells the server which one to use.
        post(activity, M2Const.GET_CODE, body("phone", phone, "email", email, "type", type), callback, null);
    }

    /**
     * Binds a name and password (bindType M2Const.LOGIN_ACCOUNT) or a phone and its code
     * (M2Const.LOGIN_PHONE) to the signed-in account.
     */
    public void newBind(final Activity activity, final String account, final String password, final int bindType,
                       int accType, String extParam, final M2BindCallback callback) {
        // sessionBody ties the binding to the signed-in account's id and token.
        post(activity, M2Const.NEW_BIND, sessionBody("username", account, "password", password, "bindtype", bindType,
                "accounttype", accType, "extparam", extParam), new M2LoginCallback() {
            @Override
            public void onSuccess(String result) {
                // The new credential is stored on the device when the bind succeeds; any bindType
                // other than LOGIN_ACCOUNT is stored as the phone.
                if (bindType == M2Const.LOGIN_ACCOUNT) {
                    DataStoreUtils.putString(M2Const.KEY.M2_SDK_ACC, account);
                    DataStoreUtils.putString(M2Const.KEY.M2_SDK_PWD, password);
                } else {
                    DataStoreUtils.putString(M2Const.KEY.M2_SDK_PHONE, account);
                }
                showTip(activity, R.string.tip_bind_success);
                callback.onSuccess();
            }

            @Override
            public void onFail() {
                callback.onFail();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Runs for code 2 only; any other failure calls onFail.
                callback.onNeedCheck();
            }
        });
    }

    public void bindEmail(Activity activity, String account, String password, String email, String code,
                          M2LoginCallback callback) {
        post(activity, M2Const.BIND_EMAIL, sessionBody("username", account, "password", password, "email", email,
                "code", code), callback, null);
    }

    public void modifyPwd(Activity activity, String account, String oldPassword, String newPassword,
                          M2LoginCallback callback) {
        // A plain body, not sessionBody: the account is identified by its name and old password
        // rather than by the token.
        post(activity, M2Const.MODIFY_PWD, body("username", account, "password", oldPassword,
                "newpassword", newPassword), callback, null);
    }

    /** Answers the phone and email bound to the account, in onSuccess's JSON. */
    public void checkBind(Activity activity, String account, M2LoginCallback callback) {
        post(activity, M2Const.CHECK_BIND, body("username", account), callback, null);
    }

    /** Sets a forgotten password with a code sent to the bound phone or email. */
    public void changePwd(Activity activity, String account, String newPassword, String phone, String email,
                          String code, M2LoginCallback callback) {
        post(activity, M2Const.CHANGE_PWD, body("username", account, "password", newPassword, "phone", phone,
                "email", email, "code", code), callback, null);
    }

    public void addRealName(Activity activity, String idCardNumber, String name, M2LoginCallback callback) {
        post(activity, M2Const.ADD_REAL_NAME, sessionBody("name", name, "idcard", idCardNumber), callback, null);
    }

    // ---- account centre and real name, opened from the game's activity

    /** Shows the signed-in account with what it can still bind or change. */
    public void showAccountInfo() {
        final Activity activity = M2Data.getActivity();
        // An empty name means there is no session; saveSession sets it and endSession clears it.
        if (M2Data.curSDKAccName.equals("")) {
            showTip(activity, R.string.tip_not_login);
            return;
        }
        showProgress(activity);
        // With no pairs given, the body carries only gameid, accountid and token.
        post(activity, M2Const.GET_BIND_INFO, sessionBody(), new M2LoginCallback() {
            @Override
            public void onSuccess(String result) {
                hideProgress();
                try {
                    showAccountDialog(activity, new JSONObject(result));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail() {
                hideProgress();
            }
        }, null);
    }

    private void showAccountDialog(final Activity activity, JSONObject bindInfo) {
        String account = bindInfo.optString("username");
        // A value counts as bound only when it is a non-empty string; a missing key reads as ""
        // through optString and counts as unbound.
        boolean hasBindAccount = !account.equals("");
        boolean hasBindPhone = !bindInfo.optString("phone").equals("");
        final List<CharSequence> labels = new ArrayList<>();
        final List<Intent> intents = new ArrayList<>();
        final List<Integer> requestCodes = new ArrayList<>();
        // && binds tighter than ||, so this reads as (account login on and no account) or (phone
        // on and no phone). The three lists grow together so that one index points to the label,
        // intent and request code of the same entry.
        if (M2Data.isOpenAccountLogin && !hasBindAccount || M2Data.isOpenPhone && !hasBindPhone) {
            Intent intent = new Intent(activity, M2BindActivity.class);
            intent.putExtra("hasBindAccount", hasBindAccount);
            intent.putExtra("hasBindPhone", hasBindPhone);
            if (M2Data.isOpenAccountLogin && !hasBindAccount) {
                labels.add(activity.getString(R.string.tab_bind_account));
                // Each entry gets a copy of the base intent with its own "way", and both copies
                // carry both bind flags.
                intents.add(new Intent(intent).putExtra("way", "account"));
                requestCodes.add(M2Const.REQUEST_BIND_ACCOUNT);
            }
            if (M2Data.isOpenPhone && !hasBindPhone) {
                labels.add(activity.getString(R.string.tab_bind_phone));
                intents.add(new Intent(intent).putExtra("way", "phone"));
                // Both bind entries share REQUEST_BIND_ACCOUNT, so onLoginActivityResult handles
                // needClose for either one.
                requestCodes.add(M2Const.REQUEST_BIND_ACCOUNT);
            }
        }
        // Email binding is offered only once an account name is bound and the reply shows no
        // email.
        if (hasBindAccount && M2Data.isOpenEmail && bindInfo.optString("email").equals("")) {
            labels.add(activity.getString(R.string.m2_title_bind_email));
            intents.add(new Intent(activity, M2AccountSafeActivity.class).putExtra("account", account));
            requestCodes.add(M2Const.REQUEST_BIND_EMAIL);
        }
        if (hasBindAccount) {
            labels.add(activity.getString(R.string.m2_title_modify_pwd));
            intents.add(new Intent(activity, M2ModifyPwdActivity.class).putExtra("account", account));
            // 0 marks an entry that needs no result. Example: account bound, phone unbound, phone
            // and email on, email empty gives [bind phone, bind email, modify password].
            requestCodes.add(0);
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.txt_current_account, M2Data.curSDKAccName))
                .setItems(labels.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row and indexes all three lists.
                        if (requestCodes.get(which) == 0) {
                            activity.startActivity(intents.get(which));
                        } else {
                            activity.startActivityForResult(intents.get(which), requestCodes.get(which));
                        }
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /** Opens the real-name screen where the config asks for it and the account is not verified. */
    public void beginCheckRealName() {
        final Activity activity = M2Data.getActivity();
        if (M2Data.curSDKAccName.equals("")) {
            showTip(activity, R.string.tip_not_login);
            return;
        }
        post(activity, M2Const.CHECK_REAL_NAME, sessionBody(), new M2LoginCallback() {
            @Override
            public void onSuccess(String result) {
                boolean verified = false;
                try {
                    // A reply with no realname key reads as 0 and counts as not verified.
                    verified = new JSONObject(result).optInt("realname") == 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only realNameCode 1 or 2 opens the screen. Its result comes back under
                // REQUEST_REAL_NAME, which onLoginActivityResult ignores.
                if (!verified && (M2Data.realNameCode == 1 || M2Data.realNameCode == 2)) {
                    activity.startActivityForResult(new Intent(activity, M2RealNameActivity.class),
                            M2Const.REQUEST_REAL_NAME);
                }
            }

            @Override
            public void onFail() {
            }
        }, null);
    }

    // ---- dialogs and tips of the screens

    private void showProgress(Activity activity) {
        // A Dialog belongs to the activity that made it, so a new one is made when another screen
        // asks for the spinner.
        if (progressDialog == null || progressDialog.getOwnerActivity() != activity) {
            progressDialog = new CustomProgressDialog(activity, R.style.progressDialog);
            progressDialog.setOwnerActivity(activity);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // No window is added for a screen that is already closing.
        if (!activity.isFinishing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void showTip(Activity activity, int message) {
        // The string is looked up on the caller's thread, and the toast is posted to the UI
        // thread.
        showTip(activity, activity.getResources().getString(message));
    }

    public void showTip(final Activity activity, final String message) {
        // runOnUiThread lets tips come from request threads; on the UI thread it runs at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** A question; callback hears "true" when the player confirms, else "false". */
    public void showConfirm(Activity activity, int message, M2CommonCallback callback) {
        M2SDKUtil.showConfirm(activity, message, R.string.confirm, R.string.m2_cancel, callback);
    }

    /** A notice that the player acknowledges; callback hears "" then. */
    public void showWarning(Activity activity, int message, M2CommonCallback callback) {
        M2SDKUtil.showCancel(activity, message, R.string.confirm, callback);
    }

    public void showLoginSuccess(Activity activity) {
        showTip(activity, activity.getResources().getString(R.string.tip_login_success, M2Data.curSDKAccName));
    }

    public void showLoginFail(Activity activity) {
        showTip(activity, R.string.tip_login_fail);
    }

    /** The storage permission can only be granted in the settings now: offers to go there. */
    public void confirmSetWritePermissionSetting(final Activity activity) {
        M2SDKUtil.showConfirm(activity, R.string.tip_need_permissions, R.string.mt_go_to_settings, R.string.m2_cancel,
                new M2CommonCallback() {
                    @Override
                    public void onResult(String result) {
                        // Only "true" opens the settings; "false" does nothing.
                        if (result.equals("true")) {
                            // Opens this app's details page in the system settings, where the
                            // player can grant the permission.
                            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null)));
                        }
                    }
                });
    }
}
