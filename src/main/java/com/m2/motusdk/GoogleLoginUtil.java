/*
 * Wraps Google Sign-In to produce the same account JSON format that the Facebook login produces.
 * init must run first to build the client from the SERVER_CLIENT_ID platform setting. login then
 * starts the sign-in activity, and the host must forward onActivityResult so the result reaches
 * handleGoogleLoginResult. That method turns a signed-in account into the account string for the
 * stored callback. Silent refresh feeds the same handler, so a refresh also ends in onSuccess or
 * onFail on the last login's callback.
 */
package com.m2.motusdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLoginUtil {
    private static final String TAG = "GoogleLoginUtil";

    /**
     * Request code that tags the sign-in activity, so onActivityResult can ignore results from
     * other flows.
     */
    private static final int RC_GET_TOKEN = 9002;

    /**
     * Stays null when init finds no SERVER_CLIENT_ID or has not run yet; logout, revoke and
     * refresh check for that, but login does not.
     */
    private GoogleSignInClient mGoogleSignInClient;

    private M2LoginCallback m2LoginCallback; // login

    private static GoogleLoginUtil mGoogleLoginUtil;

    public static GoogleLoginUtil getInstance(){
        if (null == mGoogleLoginUtil){
            mGoogleLoginUtil = new GoogleLoginUtil();
        }
        return mGoogleLoginUtil;
    }

    /**
     * google 初始化
     */
    public void init(){
        String server_client_id = PlatformInfo.getInfoWithKey("SERVER_CLIENT_ID", "");
        if(server_client_id == null || server_client_id.length() == 0){
            return;
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(server_client_id)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(M2Data.getActivity().getApplicationContext(), gso);
    }

    /**
     * With no client id configured it calls onFail and returns without starting the sign-in.
     */
    public void login(Activity activity, M2LoginCallback m2LoginCallback){
        Log.d(TAG, "login");

        String server_client_id = PlatformInfo.getInfoWithKey("SERVER_CLIENT_ID", "");

        if(server_client_id == null || server_client_id.length() == 0){
            m2LoginCallback.onFail();
            return;
        }

        this.m2LoginCallback = m2LoginCallback;

        // signOut runs asynchronously and is not awaited; the sign-in intent is launched right
        // after it.
        logout();

        // 请求登录
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_GET_TOKEN);

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == RC_GET_TOKEN) {

            // Any non-OK result, including the user backing out, gives onFail without a tip.
            if(resultCode == Activity.RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

                handleGoogleLoginResult(task);
            }
            else {
                if (m2LoginCallback != null) {
                    m2LoginCallback.onFail();
                }
            }
        }
    }

    /**
     * getResult throws ApiException when sign-in failed; the status code is logged, the
     * network-error tip is shown and onFail is called.
     */
    private void handleGoogleLoginResult(Task<GoogleSignInAccount> completedTask){

        try{
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            getGoogleAccountInfo(account);

        }
        catch (ApiException e){

            int statusCode = e.getStatusCode();

            Log.w(TAG, "signInResult:failed code=" + statusCode + ": " + GoogleSignInStatusCodes.getStatusCodeString(statusCode));

            M2LoginUtil.getInstance().showTip(M2Data.getActivity(), R.string.tip_login_fail_with_net_error);

            if (m2LoginCallback != null) {
                m2LoginCallback.onFail();
            }
        }

    }

    /**
     * Builds extParam from the ID token, client id, display name and email, and sets the Google
     * user id as userName with an empty userPass and fixed loginType LOGIN_THIRD and accountType
     * GOOGLE.
     */
    private void getGoogleAccountInfo(GoogleSignInAccount account){

        String current_server_client_id = PlatformInfo.getInfoWithKey("SERVER_CLIENT_ID", "");

        if(current_server_client_id == ""){
            return;
        }

        String userid = "";   // 用户 ID
        String idToken = "";  // ID Token
        String email = "";
        String display_name = "";

        if(account != null){
            userid = account.getId();
            idToken = account.getIdToken();
            email = account.getEmail();
            display_name = account.getDisplayName();
        }
        else {
            // A null account leaves every field empty and clears client_id too, yet onSuccess is
            // still called with that account string.
            current_server_client_id = "";
        }

        JSONObject accountJson = new JSONObject();

        try {
            accountJson.put("idtoken", idToken);
            accountJson.put("client_id", current_server_client_id);
            accountJson.put("username", display_name);
            accountJson.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject motuAccount    = new JSONObject();
        try {
            motuAccount.put("userName", userid);
            motuAccount.put("userPass", "");
            motuAccount.put("loginType", M2Const.LOGIN_THIRD);
            motuAccount.put("accountType", M2Const.ACCOUNT_TYPE.GOOGLE);
            motuAccount.put("extParam", accountJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (m2LoginCallback != null) {
            m2LoginCallback.onSuccess(motuAccount.toString());
        }
    }

    /**
     * Clears the cached Google account so the next login shows the account picker; the completion
     * listener does nothing.
     */
    public void logout(){
        if(null == mGoogleSignInClient){
            return;
        }

        mGoogleSignInClient.signOut().addOnCompleteListener(
                M2Data.getActivity(),
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }

    /**
     * Revokes this app's grant for the signed-in account; like logout, the result is ignored.
     */
    public void googleRevokeAccess() {
        if(null == mGoogleSignInClient){
            return;
        }

        // Google revoke
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(
                M2Data.getActivity(),
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });
    }

    /**
     * Tries a silent sign-in and passes the result to the same handler as interactive login, so
     * the stored callback from the last login receives a fresh ID token or onFail.
     */
    public void googleRefreshIdToken(){
        Log.d(TAG, "google googleRefreshIdToken");

        if(null == mGoogleSignInClient){
            return;
        }

        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        task.addOnCompleteListener(M2Data.getActivity(), new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                handleGoogleLoginResult(task);
            }
        });
    }
}
