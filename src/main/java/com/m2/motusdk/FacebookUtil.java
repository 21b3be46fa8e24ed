/*
 * Connects the host app to the Facebook SDK for two jobs: login, and sharing images or links
 * through Facebook, plus image sharing to Instagram. onCreate must run first, because it creates
 * the CallbackManager and registers the one login callback that every later flow depends on.
 * Results from SDK activities only arrive if the host forwards onActivityResult, which passes them
 * to that CallbackManager. Login and share share the same login callback, and the isOnShare flag
 * decides which branch a login result takes. Outcomes are reported through the stored
 * M2LoginCallback for login and through M2ShareUtil for sharing.
 */
package com.m2.motusdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtil {
    /**
     * Created in onCreate; both the login callback and every ShareDialog callback are registered
     * on it, so it must exist before login, share or onActivityResult is called.
     */
    private CallbackManager callbackManager;

    /**
     * Lazily created, unsynchronized singleton, so getInstance is expected to be called from one
     * thread.
     */
    private static FacebookUtil mFacebookUtil;

    private static final String TAG = "FacebookUtil";

    /**
     * Holds the caller of the latest login(); overwritten on each call, so only the most recent
     * caller hears about the result.
     */
    private M2LoginCallback m2LoginCallback; // login

    /**
     * When true, a login result is treated as the permission step of a pending share rather than a
     * user login; share() sets it and only login() clears it.
     */
    private boolean isOnShare = false;
    /**
     * The share request JSON saved before the permission login, so it can be replayed once that
     * login succeeds.
     */
    private String shareParam = "";

    private FacebookUtil(){}

    public static FacebookUtil getInstance(){
        if (null == mFacebookUtil){
            mFacebookUtil = new FacebookUtil();
        }
        return mFacebookUtil;
    }

    /**
     * Must be called once with the Application before any other method. Otherwise callbackManager
     * is null and onActivityResult, share and the login callback registration all fail.
     */
    public void onCreate(Application application){
        Log.e(TAG, "onCreate");
        FacebookSdk.sdkInitialize(application);
        AppEventsLogger.activateApp(application);
        callbackManager = CallbackManager.Factory.create();

        final LoginManager loginManager = LoginManager.getInstance();
        // A single callback serves both plain logins and share-triggered logins, because
        // LoginManager is a shared SDK instance with one registration here.
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "onSuccess");

                // A share-triggered login does not fetch the profile; it replays the stored share
                // request, which now runs with the fresh session, or fails the share when the
                // publish permission was not granted.
                if (isOnShare) {
                    Log.d(TAG, "share login success");
                    if (hasPublishPermission()) {
                        share(shareParam);
                    } else {
                        M2ShareUtil.getInstance().shareFail();
                    }
                }
                else {
                    final AccessToken token = loginResult.getAccessToken();
                    if (token != null) {
                        // Profile fields are fetched asynchronously, so m2LoginCallback is
                        // notified later, from onCompleted, not before onSuccess returns.
                        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject json, GraphResponse response) {
                                // A null body means the Graph call failed; the user sees the
                                // login-failure tip and the caller gets onFail.
                                if (null == json) {
                                    Log.e(TAG, "json is null");

                                    M2LoginUtil.getInstance().showLoginFail(M2Data.getActivity());

                                    if (m2LoginCallback != null) {
                                        m2LoginCallback.onFail();
                                    }

                                    return;
                                }

                                Log.d(TAG, json.toString());

                                // Each field is optional and defaults to empty. For example, a
                                // reply of {"name":"Ann"} yields name "Ann", email "" and
                                // token_for_business "".
                                try {
                                    String name = "";
                                    if (json.has("name")) {
                                        name = json.getString("name");
                                    }
                                    String email = "";
                                    if (json.has("email")) {
                                        email = json.getString("email");
                                    }
                                    String token_for_business = "";
                                    if (json.has("token_for_business")) {
                                        token_for_business = json.getString("token_for_business");
                                    }

                                    // The email fills both "nikename" and "email", and the display
                                    // name goes into "username"; this object is nested as a string
                                    // inside extParam below.
                                    JSONObject userJson = new JSONObject();
                                    userJson.put("userid", token.getUserId());
                                    userJson.put("nikename", email);
                                    userJson.put("username", name);
                                    userJson.put("email", email);

                                    // The account string handed to the caller: token_for_business
                                    // as userName, the access token as userPass, and fixed
                                    // loginType LOGIN_THIRD and accountType FB.
                                    JSONObject loginAccount    = new JSONObject();
                                    try {
                                        loginAccount.put("userName", token_for_business);
                                        loginAccount.put("userPass", token.getToken());
                                        loginAccount.put("loginType", M2Const.LOGIN_THIRD);
                                        loginAccount.put("accountType", M2Const.ACCOUNT_TYPE.FB);
                                        loginAccount.put("extParam", userJson.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (m2LoginCallback != null) {
                                        m2LoginCallback.onSuccess(loginAccount.toString());
                                    }

                                }
                                catch(JSONException e){
                                    e.printStackTrace();

                                    M2LoginUtil.getInstance().showLoginFail(M2Data.getActivity());

                                    if (m2LoginCallback != null) {
                                        m2LoginCallback.onFail();
                                    }
                                }
                            }
                        });

                        // Only these fields are requested, so the JSON read in onCompleted can
                        // hold at most id, name, email and token_for_business.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id, name, email, token_for_business");
                        request.setParameters(parameters);
                        request.executeAsync();


                    } else {

                        // No access token in the result is handled like a failed login: the tip is
                        // shown and onFail is called.
                        M2LoginUtil.getInstance().showLoginFail(M2Data.getActivity());

                        if (m2LoginCallback != null) {
                            m2LoginCallback.onFail();
                        }
                    }

                }
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "onCancel");

                // A cancelled share-triggered login fails the share. A cancelled plain login calls
                // onFail without showing the failure tip, unlike onError.
                if (isOnShare) {
                    Log.d(TAG, "share login onCancel");
                    M2ShareUtil.getInstance().shareFail();
                }
                else {
                    if (m2LoginCallback != null) {
                        m2LoginCallback.onFail();
                    }
                }
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "onError" + error.toString());

                if (isOnShare) {
                    Log.d(TAG, "share login onError");
                    M2ShareUtil.getInstance().shareFail();
                }
                else {
                    M2LoginUtil.getInstance().showLoginFail(M2Data.getActivity());

                    if (m2LoginCallback != null) {
                        m2LoginCallback.onFail();
                    }
                }
            }
        });
    }

    /**
     * The host activity must forward its results here, or neither login nor ShareDialog callbacks
     * will ever fire.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the next login result as a user login and stores the caller that will receive it.
     */
    public void login(Activity activity, M2LoginCallback m2LoginCallback){
        Log.d(TAG, "login");
        isOnShare = false;
        this.m2LoginCallback = m2LoginCallback;
        final LoginManager loginManager = LoginManager.getInstance();
        // Logs out first so any current session is cleared and the read-permission login runs
        // again.
        loginManager.logOut();
        loginManager.logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    public void facebookLogout(){
        LoginManager.getInstance().logOut();
    }

    /**
     * Requires the Facebook app to be installed; otherwise it fails the share and shows a tip
     * without parsing the request. The request is a JSON string whose shareType selects the
     * branch; only "image" and "webpage" do anything.
     */
    public void share(String jsonStr){

        if(M2SDKUtil.isAppInstalled(M2Data.getActivity(), "com.facebook.katana"))
        {
            M2ShareUtil.getInstance().showProgress();
        }
        else {
            M2ShareUtil.getInstance().shareFail();
            M2LoginUtil.getInstance().showTip(M2Data.getActivity(), R.string.tip_share_fail_with_no_facebook);
            return;
        }

        String title = "";
        String description = "";
        String shareType = "";
        String imageName = "";
        String webpageUrl = "";

        // A request that does not parse fails the share, so the branches below only run after a
        // successful parse.
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
            if(json.has("title")) {
                title = json.getString("title");
            }
            if(json.has("description")) {
                description = json.getString("description");
            }

            if(json.has("shareType")) {
                shareType = json.getString("shareType");
            }

        } catch (JSONException e) {
            e.printStackTrace();

            M2ShareUtil.getInstance().shareFail();
            return;
        }

        // A new dialog is built and its callback registered on every call, so each share reports
        // through M2ShareUtil independently.
        final  ShareDialog shareDialog = new ShareDialog(M2Data.getActivity());

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.i(TAG, "share success");

                M2ShareUtil.getInstance().shareSuccess();

            }
            @Override
            public void onCancel() {
                Log.i(TAG, "cancel share");

                M2ShareUtil.getInstance().shareCancel();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "shareDialog onError = " +  error.toString());

                M2ShareUtil.getInstance().shareFail();
            }
        });

        switch (shareType) {
            // 文本分享
            case "text": {
            }
            break;
            // 图片分享 (图片文件)
            case "image": {
                // If "imageName" is missing, the exception is caught and the path stays empty.
                try {
                    imageName = json.getString("imageName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Outside the Google SDK build, the image goes to the Facebook app through a
                // system share chooser, so no ShareDialog callback fires for it.
                if(!M2SDKUtil.isGoogleSDK()){
                    fbShareChooser(M2Data.getActivity(), "image/*",imageName);
                }
                else {
                    // The Google SDK build requires a local image file that exists; a missing file
                    // fails the share immediately.
                    File imageFile = new File(imageName);
                    if (!imageFile.exists()) {
                        Log.e(TAG, imageName + "not exists");

                        M2ShareUtil.getInstance().shareFail();
                        return;
                    }

                    Uri imageUri = M2ShareUtil.getInstance().imageFileToUri(imageFile);

                    SharePhoto photo = new SharePhoto.Builder()
                            .setImageUrl(imageUri)
                            .build();

                    SharePhotoContent content = new SharePhotoContent.Builder()
                            .addPhoto(photo)
                            .build();

                    // Falls back from the dialog to ShareApi only when the token carries
                    // publish_actions. Otherwise it logs in asking for publish_actions and lets
                    // the login callback call share() again with the saved request.
                    if (ShareDialog.canShow(SharePhotoContent.class)) {
                        shareDialog.show(content);
                    } else {
                        if (hasPublishPermission()) {
                            ShareApi.share(content, shareApiCallback);
                        } else {
                            // Both fields must be set before the login starts, because the login
                            // callback reads them when the result arrives.
                            isOnShare = true;
                            shareParam = jsonStr;

                            final LoginManager loginManager = LoginManager.getInstance();
                            loginManager.logInWithPublishPermissions(M2Data.getActivity(), Arrays.asList("publish_actions"));
                        }
                    }
                }

            }
            break;
            // 音乐分享
            case "music":
            {
            }
            break;
            // 视频分享
            case "video": {
            }
            break;
            // 网页分享
            case "webpage": {
                // "webpageUrl" is read without a has() check, so a missing key is only logged and
                // the link stays empty.
                try {
                    webpageUrl = json.getString("webpageUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Link shares always use the ShareDialog directly, with no canShow check and no
                // permission fallback.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(webpageUrl))
                        .build();

                shareDialog.show(content);
            }
            break;

            case "miniprogram": {
                // 小程序分享无需处理
            }
            break;
        }
    }

    /**
     * True only for an unexpired current token whose permission set includes "publish_actions"; a
     * null token returns false.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null
                && accessToken.isExpired() == false  // token 是否过期
                && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * Used only for ShareApi shares. Unlike the dialog callback, a cancel here reports nothing to
     * M2ShareUtil.
     */
    private FacebookCallback<Sharer.Result> shareApiCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            M2ShareUtil.getInstance().shareSuccess();
        }

        @Override
        public void onCancel() {

            //user cancel, nothing

        }

        @Override
        public void onError(FacebookException error) {
            Log.e(TAG, "share error FacebookException:" + error.toString());

            M2ShareUtil.getInstance().shareFail();
        }
    };

    /**
     * Requires the Instagram app; otherwise it fails the share and shows a tip. Only shareType
     * "image" acts, handing the named file to Instagram through the system chooser.
     */
    public void instagramShare(String jsonStr){
        if(false == M2SDKUtil.isAppInstalled(M2Data.getActivity(), "com.instagram.android"))
        {
            M2ShareUtil.getInstance().shareFail();
            M2LoginUtil.getInstance().showTip(M2Data.getActivity(), R.string.tip_share_fail_with_no_instagram);
            return;
        }

        String title = "";
        String description = "";
        String shareType = "";
        String imageName = "";

        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
            if(json.has("title")) {
                title = json.getString("title");
            }
            if(json.has("description")) {
                description = json.getString("description");
            }

            if(json.has("shareType")) {
                shareType = json.getString("shareType");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (shareType) {
            // 文本分享
            case "text":
            {

            }
            break;
            // 图片分享 (图片文件)
            case "image": {
                try {
                    imageName = json.getString("imageName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Results come back as an activity result with request code REQUEST_JUST_SHARE, not
                // through any Facebook callback, so the share outcome is not reported to
                // M2ShareUtil here.
                insShareChooser(M2Data.getActivity(), "image/*", imageName);
            }
            break;
            // 音乐分享
            case "music":
            {
            }
            break;
            // 视频分享
            case "video": {
            }
            break;
            // 网页分享
            case "webpage": {
            }
            break;

            case "miniprogram": {
                // 小程序分享无需处理
            }
            break;
        }

    }

    /**
     * Sends the image to Instagram's add-to-story action, naming this app's package as the source.
     */
    private void shareToInsStory(Activity activity, String imageName){
        File imgFile = new File(imageName);
        Uri  myImage = M2ShareUtil.getInstance().imageFileToUri(imgFile);

        String sourceApplication = activity.getPackageName();

        Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");

        intent.putExtra("source_application", sourceApplication);
        intent.setDataAndType(myImage, "image/*");
        // Grants the receiving app read access to the image URI, which it needs to open the shared
        // file.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Start only if some activity can handle the story intent.
        if (activity.getPackageManager().resolveActivity(intent, 0) != null)
            activity.startActivityForResult(intent, M2Const.REQUEST_JUST_SHARE);

    }

    /**
     * Builds an ACTION_SEND intent carrying the image URI as EXTRA_STREAM and pinned to the
     * Instagram package, so the chooser can only offer that app.
     */
    private void insShareChooser(Activity activity, String type, String imageName){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);

        File imgFile = new File(imageName);
        Uri  uri = M2ShareUtil.getInstance().imageFileToUri(imgFile);

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setPackage("com.instagram.android");

        // The chooser gets an empty title; its result returns to the activity under request code
        // REQUEST_JUST_SHARE.
        Intent chooser = Intent.createChooser(shareIntent, "");

        activity.startActivityForResult(chooser, M2Const.REQUEST_JUST_SHARE);
    }

    /**
     * Same as insShareChooser but pinned to the Facebook app package, and it uses the same request
     * code REQUEST_JUST_SHARE.
     */
    private void fbShareChooser(Activity activity, String type, String imageName){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);

        File imgFile = new File(imageName);
        Uri  uri = M2ShareUtil.getInstance().imageFileToUri(imgFile);

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setPackage("com.facebook.katana");

        Intent chooser = Intent.createChooser(shareIntent, "");

        activity.startActivityForResult(chooser, M2Const.REQUEST_JUST_SHARE);
    }

}
