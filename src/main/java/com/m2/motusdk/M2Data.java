/*
 * Holds the SDK's process-wide settings in static fields and runs its startup chain. The host
 * first calls setActivity and setSDKCallback. initM2Data then reads the bundled
 * m2_config.properties file and the keys from M2SDKUtil.getInfoWithKey, fetches a URL list from
 * sdkMainUrl, and posts to M2_URL + "/getgameconfig" to set the login, pay and share flags, which
 * it also saves to preferences. After that, checkPrivacyTips runs on the UI thread. Success goes
 * to the M2SDKCallback only once both initDataSuccess and initThirdSuccess have been called, in
 * either order.
 */
package com.m2.motusdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.m2.motusdk.utils.ExternalDataUtils;
import com.m2.motusdk.utils.PreferencesUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M2Data {

    private static final String TAG = "M2Data";
    /**
     * Default address of the URL list; initM2Data replaces it when the M2SDK_MAIN_URL key is
     * non-empty, so this must be set before getSDKURL runs.
     */
    private static String sdkMainUrl = "https://geo.sdkhost.example/m2sdk.json";

    public static int m2SDKgameId = 1;
    public static String biAppKey = "YOUR_BI_APP_KEY";
    public static String account = "";
    public static String webId = "0";
    public static String originAcc = "";
    public static int realNameCode = 0;
    public static boolean isOpenPhone;// code=1
    public static boolean isOpenEmail;
    public static boolean isOpenQQLogin;// qq code=3
    public static boolean isOpenWxLogin;// wx code=2
    public static boolean isOpenGpLogin;// googleplay code=5
    public static boolean isOpenHWLogin;//华为账号 code=15
    public static int loginWay = 0;
    public static boolean isSwitchAccount = false;//是否处在切换账号的登录流程, 默认否

    public static String gameCodeName = "m2frame_";
    public static int platformId = 2;
    public static int channelId;

    public static boolean isOpenWxPay = true;
    public static boolean isOpenZfbPay = true;
    public static boolean isOpenSaveShare, isOpenFbShare, isOpenTwiShare, isOpenInsShare, isOpenQQShare, isOpenWxShare;
    public static boolean isOpenGuest;
    public static boolean isOpenFbLogin;
    public static boolean isOpenAccountLogin, isAutoGuest;
    public static boolean isShowUserAgreement;
    public static boolean isAutoGetCode;
    /**
     * The two halves of startup readiness; initSuccess fires the callback only when both are true,
     * so the data chain and the third-party setup can finish in either order.
     */
    private static boolean isInitDataSuccess, isInitThirdSuccess;

    public static String nickName = "";
    public static String pwd = "";
    /**
     * This and the other URL fields below are defaults that getSDKURL overwrites one by one with
     * whichever keys the fetched JSON contains.
     */
    public static String sdkChargeUrl = "https://logsdkcn.sdkhost.example/charge";
    static String M2_URL = "https://logsdkcn.sdkhost.example/account";
    static String BI_URL = "https://bicn.sdkhost.example";
    static String WXTICKET_URL = "http://msg.sdkhost.example:8080/getwxticket";
    public static String curSDKAccName = "";

    public static String FAQ_URL = "https://faqview.sdkhost.example/webapp/dist/#/";

    public static int companyId;
    /**
     * Set only when a successful game config contains "loginlist"; while false, checkGameConfig
     * restores the login flags saved by an earlier successful read.
     */
    public static boolean hasReadConfig;

    /**
     * A weak reference, so this static field does not by itself keep the Activity alive;
     * getActivity throws once the Activity has been collected.
     */
    private static WeakReference<Activity> mWeakReference = null;
    private static M2SDKCallback mM2SDKCallback = null;
    private static M2CommonCallback mOnCreateCallback = null;

    static String FAQ_HTTP = "https://faqback.sdkhost.example/";

    public static String app_name = ""; //游戏的app名称
    public static int accountType;


    /**
     * Sets each login flag from the assets file, loaded through the given Context. A flag is true
     * only when its key is present and Boolean.parseBoolean accepts the value, which is "true" in
     * any letter case. A missing key, or a value such as "yes" or "1", gives false. Any failure,
     * including a missing file, is rethrown as a RuntimeException with the original exception as
     * its cause. The remote config in readSDKConfig later overrides these values.
     */
    public static void initM2Config(Context context) {
        try {
            Properties properties = new Properties();
            InputStream in = context.getResources().getAssets().open("m2_config.properties");
            properties.load(in);
            in.close();
            isOpenGuest = properties.getProperty("open_guest") != null && Boolean.parseBoolean(properties.getProperty("open_guest"));
            isAutoGuest = properties.getProperty("auto_guest") != null && Boolean.parseBoolean(properties.getProperty("auto_guest"));
            isOpenFbLogin = properties.getProperty("open_fb_login") != null && Boolean.parseBoolean(properties.getProperty("open_fb_login"));
            isOpenGpLogin = properties.getProperty("open_gp_login") != null && Boolean.parseBoolean(properties.getProperty("open_gp_login"));
            isOpenHWLogin = properties.getProperty("open_hw_login") != null && Boolean.parseBoolean(properties.getProperty("open_hw_login"));
            isOpenAccountLogin = properties.getProperty("open_m2_account") != null && Boolean.parseBoolean(properties.getProperty("open_m2_account"));
            isOpenPhone = properties.getProperty("open_phone") != null && Boolean.parseBoolean(properties.getProperty("open_phone"));
            isOpenEmail = properties.getProperty("open_email") != null && Boolean.parseBoolean(properties.getProperty("open_email"));
            isOpenQQLogin = properties.getProperty("open_qq_login") != null && Boolean.parseBoolean(properties.getProperty("open_qq_login"));
            isOpenWxLogin = properties.getProperty("open_wx_login") != null && Boolean.parseBoolean(properties.getProperty("open_wx_login"));
        } catch (Exception e) {
            RuntimeException e2 = new RuntimeException("m2_config.properties" + "配置存在问题");
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * Reads only "channelId" from the JSON text; for example {"channelId":12} sets channelId to
     * 12. Malformed JSON is logged and leaves channelId unchanged.
     */
    public static void setConfig(String config) {
        try {
            JSONObject jsonObject = new JSONObject(config);
            if (jsonObject.has("channelId")) {
                channelId = jsonObject.getInt("channelId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by almost every method here; throws instead of returning null when setActivity was
     * never called or the Activity has been garbage collected.
     */
    public static Activity getActivity() {
        if (mWeakReference != null && mWeakReference.get() != null) {
            return mWeakReference.get();
        }
        throw new RuntimeException("initSDK()引用的activity可能为空");
    }

    /**
     * Throws when setSDKCallback was not called, so initSuccess fails loudly rather than with a
     * null dereference.
     */
    public static M2SDKCallback getSDKCallback() {
        if (mM2SDKCallback != null)
            return mM2SDKCallback;
        else
            throw new RuntimeException("调用initSDK()时M2SDKCallback不应为空");
    }

    public static M2CommonCallback getCreateCallback() {
        if (mOnCreateCallback != null)
            return mOnCreateCallback;
        else
            throw new RuntimeException("onCreate()的callback为空");
    }


    public static void setSDKCallback(M2SDKCallback m2CommonCallback) {
        mM2SDKCallback = m2CommonCallback;
    }

    public static void setOnCreateCallback(M2CommonCallback onCreateCallback) {
        mOnCreateCallback = onCreateCallback;
    }

    public static void setActivity(Activity activity) {
        mWeakReference = new WeakReference<Activity>(activity);
    }


    /**
     * Must run after setActivity, because it calls getActivity repeatedly. M2SDK_GAME_ID,
     * PLATFORM_ID and CHANNEL_ID must hold integers; an empty or non-numeric value makes
     * Integer.parseInt throw NumberFormatException. M2SDK_COMPANY_ID and M2SDK_MAIN_URL are
     * optional: an empty value keeps the current field. The method returns at once, and the rest
     * of startup continues through the asynchronous chain started by getSDKURL.
     */
    public static void initM2Data() {
        initM2Config(getActivity());
        m2SDKgameId = Integer.parseInt(M2SDKUtil.getInfoWithKey("M2SDK_GAME_ID", ""));
        biAppKey = M2SDKUtil.getInfoWithKey("M2SDK_BI_KEY", "");
        gameCodeName = M2SDKUtil.getInfoWithKey("M2SDK_GAME_CODE", "");
        platformId = Integer.parseInt(M2SDKUtil.getInfoWithKey("PLATFORM_ID", ""));
        channelId = Integer.parseInt(M2SDKUtil.getInfoWithKey("CHANNEL_ID", ""));
        app_name = getAppName(getActivity());
        String m2companyId = M2SDKUtil.getInfoWithKey("M2SDK_COMPANY_ID", "");
        // An empty key leaves companyId at its current value, 0 unless it was set earlier;
        // otherwise the text is parsed, for example "7" gives 7.
        companyId = m2companyId.equals("") ? companyId : Integer.parseInt(m2companyId);
        ExternalDataUtils.setPackageName(getActivity().getPackageName());
        String mainUrl = M2SDKUtil.getInfoWithKey("M2SDK_MAIN_URL", "");
        sdkMainUrl = mainUrl.equals("") ? sdkMainUrl : mainUrl;
        getSDKURL();
    }

    /**
     * First asynchronous step of startup. afterGetURL is reached after an empty response, after a
     * parse error and after success, so the chain always moves on, using the default URLs for any
     * key that was not received.
     */
    private static void getSDKURL() {
        //去m2拉取url
        M2SDKUtil.sendGetOnNewThread(sdkMainUrl, new M2CommonCallback() {
            @Override
            public void onResult(String res) {
                // The request helper reports failure as an empty string, so that case is handled
                // before any parsing.
                if (res.equals("")) {
                    Log.e(TAG, "get sdk URL fail");
                    afterGetURL();
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(res);
                    if (jsonObject.has("bi_url"))
                        BI_URL = jsonObject.getString("bi_url");
                    if (jsonObject.has("m2_url"))
                        M2_URL = jsonObject.getString("m2_url");
                    if (jsonObject.has("charge_url"))
                        sdkChargeUrl = jsonObject.getString("charge_url");
                    if (jsonObject.has("wxticket_url"))
                        WXTICKET_URL = jsonObject.getString("wxticket_url");
                    if (jsonObject.has("faq_url"))
                        FAQ_URL = jsonObject.getString("faq_url");
                    if (jsonObject.has("faq_http"))
                        FAQ_HTTP = jsonObject.getString("faq_http");
                } catch (JSONException e) {
                    // A parse error is only printed; the fields set before the error keep their
                    // new values, and the success log and afterGetURL still follow.
                    e.printStackTrace();
                }

                Log.d(TAG, "get sdk URL success");

                afterGetURL();
            }
        });
    }

    /**
     * Loads the game config and then shows the privacy step. The call to runOnUiThread is there
     * because checkPrivacyTips may build and show a dialog, while this callback comes from the
     * request helper.
     */
    private static void afterGetURL() {
        readSDKConfig(new M2CommonCallback() {
            @Override
            public void onResult(String res) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        M2Data.checkPrivacyTips();
                    }
                });
            }
        });
    }

    //获取m2SDKConfig
    public static void readSDKConfig(final M2CommonCallback commonCallback) {
        // Request body is {"gameid": m2SDKgameId, "packagename": the Activity's package}; the
        // server uses it to pick this game's config.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gameid", m2SDKgameId);
            jsonObject.put("packagename", getActivity().getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback passed in receives "" in every outcome: an empty response, a non-zero code,
        // a JSON error, or success. Callers therefore cannot tell the cases apart and must rely on
        // the flags and hasReadConfig.
        M2SDKUtil.sendPostOnNewThread(M2_URL + "/getgameconfig", jsonObject.toString(), new M2CommonCallback() {
            @Override
            public void onResult(String res) {
                Log.d(TAG, res);
                if (res.equals("")) {
                    Log.e(TAG, "get game config fail");
                    commonCallback.onResult("");
                    return;
                }

                try {
                    JSONObject resObj = new JSONObject(res);
                    int code = resObj.getInt("code");
                    // On code 0, the eight login flags are cleared first, so only the types listed
                    // in "loginlist" remain enabled. isOpenEmail is not cleared here; it changes
                    // only when "bindemail" is present.
                    if (code == 0) {
                        isOpenGuest = false;
                        isOpenFbLogin = false;
                        isOpenGpLogin = false;
                        isOpenHWLogin = false;
                        isOpenAccountLogin = false;
                        isOpenPhone = false;
                        isOpenQQLogin = false;
                        isOpenWxLogin = false;
                        if (resObj.has("gameconfig")) {
                            String gameConfigStr = resObj.getString("gameconfig");
                            JSONObject gameConfig = new JSONObject(gameConfigStr);

                            //登录方式
                            if (gameConfig.has("loginlist")) {
                                JSONArray loginway = gameConfig.getJSONArray("loginlist");
                                // Each entry is an account-type number matched against
                                // M2Const.ACCOUNT_TYPE, and unknown numbers are ignored. For
                                // example, if the list holds only the GUEST and FB values, only
                                // isOpenGuest and isOpenFbLogin end up true.
                                for (int i = 0; i < loginway.length(); i++) {
                                    switch (loginway.getInt(i)) {
                                        case M2Const.ACCOUNT_TYPE.GUEST:
                                            isOpenGuest = true;
                                            break;
                                        case M2Const.ACCOUNT_TYPE.MOTU:
                                            isOpenPhone = true;
                                            break;
                                        case M2Const.ACCOUNT_TYPE.M2SDK:
                                            isOpenAccountLogin = true;
                                            break;
                                        case M2Const.ACCOUNT_TYPE.FB:
                                            isOpenFbLogin = true;
                                            break;
                                        case M2Const.ACCOUNT_TYPE.GOOGLE:
                                            isOpenGpLogin = true;
                                            break;
                                        case M2Const.ACCOUNT_TYPE.QQ:
                                            isOpenQQLogin = true;
                                            break;
                                        case M2Const.ACCOUNT_TYPE.WECHAT:
                                            isOpenWxLogin = true;
                                            break;
                                        case M2Const.ACCOUNT_TYPE.HUAWEI:
                                            isOpenHWLogin = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                hasReadConfig = true;
                            }

                            if (gameConfig.has("autologin")) {
                                // Only the value 1 turns this on; any other number turns it off,
                                // and a missing key keeps the value from the properties file.
                                isAutoGuest = gameConfig.getInt("autologin") == 1;
                            }
                            if (gameConfig.has("useragr")) {
                                isShowUserAgreement = gameConfig.getInt("useragr") == 1;
                            }
                            if (gameConfig.has("realname")) {
                                realNameCode = gameConfig.getInt("realname");
                            }
                            if (gameConfig.has("bindemail")) {
                                isOpenEmail = gameConfig.getInt("bindemail") == 1;
                            }
                            // Pay flags are cleared and rebuilt from "paylist" only when a
                            // gameconfig object exists. A config without "paylist" therefore
                            // disables both; a response without "gameconfig" keeps the defaults of
                            // true.
                            isOpenWxPay = false;
                            isOpenZfbPay = false;
                            if (gameConfig.has("paylist")) {
                                JSONArray payway = gameConfig.getJSONArray("paylist");
                                for (int i = 0; i < payway.length(); i++) {
                                    // Entries are compared as exact strings, so a different case
                                    // or a number does not match and is skipped.
                                    switch (payway.getString(i)) {
                                        case "wechat":
                                            isOpenWxPay = true;
                                            break;
                                        case "alipay":
                                            isOpenZfbPay = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // Same clear-then-set pattern as the pay list: six flags reset, then
                            // each recognised name in "sharelist" turns its flag on.
                            isOpenSaveShare = false;
                            isOpenFbShare = false;
                            isOpenTwiShare = false;
                            isOpenInsShare = false;
                            isOpenQQShare = false;
                            isOpenWxShare = false;
                            if (gameConfig.has("sharelist")) {
                                JSONArray shareway = gameConfig.getJSONArray("sharelist");
                                for (int i = 0; i < shareway.length(); i++) {
                                    switch (shareway.getString(i)) {
                                        case "save":
                                            isOpenSaveShare = true;
                                            break;
                                        case "facebook":
                                            isOpenFbShare = true;
                                            break;
                                        case "twitter":
                                            isOpenTwiShare = true;
                                            break;
                                        case "instagram":
                                            isOpenInsShare = true;
                                            break;
                                        case "qq":
                                            isOpenQQShare = true;
                                            break;
                                        case "wechat":
                                            isOpenWxShare = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            // Saves the final login flags, so a later start whose config request
                            // fails can restore them in checkGameConfig. The pay and share flags
                            // are not saved.
                            PreferencesUtils.putBoolean(getActivity(), "open_guest", isOpenGuest);
                            PreferencesUtils.putBoolean(getActivity(), "open_gp", isOpenGpLogin);
                            PreferencesUtils.putBoolean(getActivity(), "open_hw", isOpenHWLogin);
                            PreferencesUtils.putBoolean(getActivity(), "open_fb", isOpenFbLogin);
                            PreferencesUtils.putBoolean(getActivity(), "open_auto", isAutoGuest);
                            PreferencesUtils.putBoolean(getActivity(), "open_m2_account", isOpenAccountLogin);
                            PreferencesUtils.putBoolean(getActivity(), "open_phone", isOpenPhone);
                            PreferencesUtils.putBoolean(getActivity(), "open_email", isOpenEmail);
                            PreferencesUtils.putBoolean(getActivity(), "open_qq", isOpenQQLogin);
                            PreferencesUtils.putBoolean(getActivity(), "open_wx", isOpenWxLogin);

                        }
                    } else {
                        // A non-zero code leaves every flag as loaded from the properties file and
                        // sets nothing in hasReadConfig.
                        Log.e(TAG, "get game config return code:" + code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Logged on every path that reaches here, including a non-zero code and a JSON
                // error.
                Log.d(TAG, "get game config success");
                commonCallback.onResult("");
            }
        });
    }

    /**
     * True when neither account login nor phone login is enabled, which leaves only the other
     * login types.
     */
    public static boolean isUseThird() {
        return !isOpenAccountLogin && !isOpenPhone;
    }

    /**
     * True when none of the five flags for external login providers is set.
     */
    public static boolean noUseThird() {
        return !isOpenFbLogin && !isOpenGpLogin && !isOpenQQLogin && !isOpenWxLogin && !isOpenHWLogin;
    }

    /**
     * True if at least one of the six share targets is enabled after readSDKConfig.
     */
    public static boolean isUseSDKShare() {
        return isOpenSaveShare || isOpenFbShare || isOpenTwiShare || isOpenInsShare || isOpenQQShare || isOpenWxShare;
    }

    /**
     * The agreement dialog is shown only when the config asked for it and no earlier acceptance is
     * stored. In both branches the chain ends at initDataSuccess, except when the user declines
     * twice and the Activity is finished.
     */
    private static void checkPrivacyTips() {
        if (isShowUserAgreement && !PreferencesUtils.getBoolean(getActivity(), "mt_has_accept_agreement", false)) {
            openPrivacyTips(new M2CommonCallback() {
                @Override
                public void onResult(String res) {
                    // Acceptance is stored before initDataSuccess, so later starts skip the
                    // dialog; this also runs after the user first declines and then agrees in
                    // confirmPrivacyTips.
                    PreferencesUtils.putBoolean(getActivity(), "mt_has_accept_agreement", true);
                    initDataSuccess();
                }
            });
        } else {
            initDataSuccess();
        }
    }

    /**
     * Shows a dialog that the user cannot dismiss with back or an outside touch, so one of its two
     * buttons must decide. Agree calls the callback directly; disagree opens a second
     * confirmation. For companyId 7, the page is FAQ_URL + "gameprompt/", then the language code
     * from M2SDKUtil.getSystemLanguage, then "/7".
     */
    public static void openPrivacyTips(final M2CommonCallback m2CommonCallback) {
        final Activity activity = M2Data.getActivity();
        final String url = M2Data.FAQ_URL + "gameprompt/" + M2SDKUtil.getSystemLanguage(activity, 1) + '/' + M2Data.companyId;
        View view = LayoutInflater.from(activity).inflate(R.layout.m2_web_dialog, null, false);
        final M2WebDialog boxDialog = new M2WebDialog(activity, view);
        boxDialog.setCancelable(false);
        boxDialog.setCanceledOnTouchOutside(false);
        boxDialog.show();
        boxDialog.setTitle(activity.getResources().getString(R.string.mt_agreement_title));
        boxDialog.setWebURL(url);
        boxDialog.setPositiveButton(activity.getResources().getString(R.string.mt_agree_and_continue), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boxDialog.dismiss();
                m2CommonCallback.onResult("");
            }
        });
        boxDialog.setNegativeButton(activity.getResources().getString(R.string.mt_disagree), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boxDialog.dismiss();
                confirmPrivacyTips(new M2CommonCallback() {
                    @Override
                    public void onResult(String res) {
                        m2CommonCallback.onResult("");
                    }
                });
            }
        });
    }

    /**
     * Second chance after a refusal: only the exact result "true" continues, as if the user had
     * agreed. Any other result finishes the current Activity, and initDataSuccess is never
     * reached.
     */
    private static void confirmPrivacyTips(final M2CommonCallback m2CommonCallback) {
        M2SDKUtil.showConfirm(getActivity(), R.string.mt_agreement_confirm_message, R.string.mt_agree, R.string.mt_disagree_and_exit, new M2CommonCallback() {
            @Override
            public void onResult(String res) {
                if (res.equals("true")) {
                    m2CommonCallback.onResult("");
                } else {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Called once data loading and the privacy step are done; the third-party half reports through
     * initThirdSuccess.
     */
    public static void initDataSuccess() {
        isInitDataSuccess = true;
        initSuccess();
    }

    public static void initThirdSuccess() {
        isInitThirdSuccess = true;
        initSuccess();
    }

    /**
     * Whichever of the two success calls comes second triggers onInitSuccess; the first one only
     * logs which half is still pending.
     */
    private static void initSuccess() {
        if (isInitDataSuccess && isInitThirdSuccess) {
            Log.i(TAG, "m2sdk init success");
            getSDKCallback().onInitSuccess(getSDKInfo());
        } else {
            Log.i(TAG, "m2sdk init not Success, need to wait. current data:" + isInitDataSuccess + " third:" + isInitThirdSuccess);
        }
    }

    /**
     * Runs checkGameConfig first, so switch_guest reflects saved flags when the remote config was
     * not read. The result looks like {"switch_guest":"true","version":"1.4.3","build":"111"},
     * with every value as a string.
     */
    public static String getSDKInfo() {
        checkGameConfig();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("switch_guest", String.valueOf(isOpenGuest));
            jsonObject.put("version", "1.4.3");
            jsonObject.put("build", String.valueOf(111));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Uses the current field value as the preference default, so a flag that was never saved keeps
     * its value from the properties file.
     */
    public static void checkGameConfig() {
        if (!hasReadConfig) {
            Log.e(TAG, "Read Config error, use default para");
            isOpenGpLogin = PreferencesUtils.getBoolean(getActivity(), "open_gp", isOpenGpLogin);
            isOpenHWLogin = PreferencesUtils.getBoolean(getActivity(), "open_hw", isOpenHWLogin);
            isOpenFbLogin = PreferencesUtils.getBoolean(getActivity(), "open_fb", isOpenFbLogin);
            isOpenGuest = PreferencesUtils.getBoolean(getActivity(), "open_guest", isOpenGuest);
            isAutoGuest = PreferencesUtils.getBoolean(getActivity(), "open_auto", isAutoGuest);
            isOpenAccountLogin = PreferencesUtils.getBoolean(getActivity(), "open_m2_account", isOpenAccountLogin);
            isOpenPhone = PreferencesUtils.getBoolean(getActivity(), "open_phone", isOpenPhone);
            isOpenEmail = PreferencesUtils.getBoolean(getActivity(), "open_email", isOpenEmail);
            isOpenQQLogin = PreferencesUtils.getBoolean(getActivity(), "open_qq", isOpenQQLogin);
            isOpenWxLogin = PreferencesUtils.getBoolean(getActivity(), "open_wx", isOpenWxLogin);
        }
    }

    //获取应用名称
    public static synchronized String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            return String.valueOf(packageManager.getApplicationLabel(applicationInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fallback chain: the IMEI, then PlatformInfo.oaid, then the Android ID. A value is rejected
     * when it is empty, "0" or starts with eight zeros. The Android ID is returned without that
     * check.
     */
    public static String getDeviceId() {
        String deviceId = PlatformInfo.getIMEI();
        if (isWrongDeviceId(deviceId)) {
            deviceId = PlatformInfo.oaid;
            if (isWrongDeviceId(deviceId)) {
                deviceId = PlatformInfo.getAndroidID();
            }
        }
        return deviceId;
    }

    /**
     * Treats placeholder ids as invalid, for example "", "0" and "000000000000000", which starts
     * with eight zeros.
     */
    private static boolean isWrongDeviceId(String deviceId) {
        return deviceId.equals("") || deviceId.equals("0") || deviceId.startsWith("00000000");
    }

    static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * Whole seconds since the epoch, truncated into an int.
     */
    static int getClientTime() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Shifts the calendar back by the zone offset plus the daylight offset. The gap between the
     * Date's time and the shifted calendar time is then roughly that offset in milliseconds, which
     * is divided down to whole hours.
     */
    static String getTimeZone() {
        Calendar cal = Calendar.getInstance();
        Date date = new Date();

        // In a zone at UTC+8 with no daylight saving, offset is 28,800,000 ms.
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

        System.out.println(offset);
        cal.add(Calendar.MILLISECOND, -offset);
        long localTimeStamp = cal.getTimeInMillis();
        long UTCTimeStamp = date.getTime();

        // whole hours between local time and UTC
        int value = (int) (UTCTimeStamp - localTimeStamp) / (1000 * 60 * 60);
        // Positive values get an explicit "+", so 28,800,000 ms becomes 8 and then "+8"; zero
        // gives "0", and negative values already carry their minus sign.
        if (value > 0) {
            return "+" + value;
        }
        return String.valueOf(value);
    }

    /**
     * Uses the current display metrics in pixels, for example "1080x2340"; width and height depend
     * on orientation.
     */
    static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return width + "x" + height;
    }
}
