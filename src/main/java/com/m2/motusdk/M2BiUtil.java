/*
 * Reports install, startup, register, login and custom events to the BI service at M2Data.BI_URL.
 * Each report builds a JSON envelope of app id, platform and channel around a context object of
 * device fields taken from M2Data and PlatformInfo. A report is posted only when a usable device
 * id exists. Install is recorded once in stored preferences, while startup, register and login are
 * recorded once per process; each is marked done only when the server answers with status 0, so
 * any other outcome lets the next call try again. Custom events are posted from a fresh thread
 * with no deduplication, and sendEvent routes event names to these reports.
 */
package com.m2.motusdk;

import com.m2.motusdk.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class M2BiUtil {
    private static final String TAG = "M2BiUtil";
    /**
     * Paths appended to M2Data.BI_URL, one per report kind.
     */
    private static final String install_url_path = "/receive/tkio/install";
    private static final String startup_url_path = "/receive/tkio/startup";
    private static final String register_url_path = "/receive/tkio/register";
    private static final String login_url_path = "/receive/tkio/loggedin";
    private static final String event_url_path = "/receive/tkio/event";
    /**
     * These flags live in memory only and reset on each process start, whereas install uses a
     * stored preference.
     */
    private static boolean biStartupSent = false;
    private static boolean biRegisterSent = false;
    private static boolean biLoginSent = false;

    public static void sendBiInstall() {
        // The "biInstall" preference survives restarts, so once the server accepts one install
        // report no further one is sent.
        if (PreferencesUtils.getBoolean(M2Data.getActivity(), "biInstall", false)) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("appid", M2Data.biAppKey);
            object.put("platform", M2Data.platformId);
            object.put("channel", M2Data.channelId);
            object.put("context", getInstallData());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty or "0" device id means no report goes out, and nothing is marked sent, so a
        // later call tries again.
        if (M2Data.getDeviceId().equals("") || M2Data.getDeviceId().equals("0")) {
            return;
        }

        M2SDKUtil.sendPostOnNewThread(M2Data.BI_URL + install_url_path, object.toString(), new M2CommonCallback() {
            @Override
            public void onResult(String data) {
                // An empty response is treated like a failure and leaves the flag unset.
                if (data.equals("")) {
                    return;
                }
                try {
                    int status = new JSONObject(data).getInt("status");
                    // Only status 0 counts as accepted; a missing or non-numeric status throws
                    // JSONException, which is logged and also leaves the flag unset.
                    if (status == 0) {
                        PreferencesUtils.putBoolean(M2Data.getActivity(), "biInstall", true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The fullest context of all the reports: besides the shared device fields it adds campaign,
     * manufacturer, OS name, device type, network, resolution and operator.
     */
    private static JSONObject getInstallData() {
        JSONObject contextObj = new JSONObject();
        try {
            contextObj.put("_deviceid", M2Data.getDeviceId());
            contextObj.put("_campaignid", "_default_");
            // These two keys and ip are always sent as empty strings from this class.
            contextObj.put("_idfa", "");
            contextObj.put("_idfv", "");
            contextObj.put("_imei", PlatformInfo.getIMEI());
            contextObj.put("_oaid", PlatformInfo.oaid);
            contextObj.put("_androidid", PlatformInfo.getAndroidID());
            contextObj.put("ip", "");
            contextObj.put("tz", M2Data.getTimeZone());
            contextObj.put("_manufacturer", PlatformInfo.getManufacturer());
            contextObj.put("_ryos", "Android");
            contextObj.put("_ryosversion", PlatformInfo.getOSVersion());
            contextObj.put("_rydevicetype", PlatformInfo.getDevice());
            contextObj.put("_network", PlatformInfo.getNetWorkStates());
            contextObj.put("_resolution", M2Data.getResolution(M2Data.getActivity()));
            contextObj.put("_op", PlatformInfo.getOperators(M2Data.getActivity()));
            contextObj.put("_app_version", PlatformInfo.getVersionName());
            // The library version is the same fixed literal in every context builder.
            contextObj.put("_lib_version", "1.0.0");
            contextObj.put("_timestamp", M2Data.getTimeStamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contextObj;
    }

    public static void sendBiStartup() {
        // Checked first, so after one accepted startup report further calls return without
        // building anything.
        if (biStartupSent) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("appid", M2Data.biAppKey);
            object.put("platform", M2Data.platformId);
            object.put("channel", M2Data.channelId);
            object.put("context", getStartupData());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (M2Data.getDeviceId().equals("") || M2Data.getDeviceId().equals("0")) {
            return;
        }

        M2SDKUtil.sendPostOnNewThread(M2Data.BI_URL + startup_url_path, object.toString(), new M2CommonCallback() {
            @Override
            public void onResult(String data) {
                if (data.equals("")) {
                    return;
                }
                try {
                    int status = new JSONObject(data).getInt("status");
                    if (status == 0) {
                        // Written from the response callback; until it is set, every call posts
                        // again.
                        biStartupSent = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A subset of the install context, without the campaign, manufacturer, OS name, device type,
     * network, resolution and operator fields.
     */
    private static JSONObject getStartupData() {
        JSONObject contextObj = new JSONObject();
        try {
            contextObj.put("_deviceid", M2Data.getDeviceId());
            contextObj.put("_idfa", "");
            contextObj.put("_idfv", "");
            contextObj.put("_imei", PlatformInfo.getIMEI());
            contextObj.put("_oaid", PlatformInfo.oaid);
            contextObj.put("_androidid", PlatformInfo.getAndroidID());
            contextObj.put("ip", "");
            contextObj.put("tz", M2Data.getTimeZone());
            contextObj.put("_ryosversion", PlatformInfo.getOSVersion());
            contextObj.put("_app_version", PlatformInfo.getVersionName());
            contextObj.put("_lib_version", "1.0.0");
            contextObj.put("_timestamp", M2Data.getTimeStamp());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return contextObj;
    }

    public static void sendBiRegister() {
        if (biRegisterSent) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("appid", M2Data.biAppKey);
            // Register and login envelopes add who, accountid and a logtime from
            // M2Data.getClientTime; who and accountid are always "0" here.
            object.put("who",  "0");
            object.put("accountid", "0");
            object.put("platform", M2Data.platformId);
            object.put("channel", M2Data.channelId);
            object.put("logtime", M2Data.getClientTime());
            object.put("context", getRegisterData());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (M2Data.getDeviceId().equals("") || M2Data.getDeviceId().equals("0")) {
            return;
        }

        M2SDKUtil.sendPostOnNewThread(M2Data.BI_URL + register_url_path, object.toString(), new M2CommonCallback() {
            @Override
            public void onResult(String data) {
                if (data.equals("")) {
                    return;
                }
                try {
                    int status = new JSONObject(data).getInt("status");
                    if (status == 0) {
                        biRegisterSent = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The startup context plus the device type.
     */
    private static JSONObject getRegisterData() {
        JSONObject contextObj = new JSONObject();
        try {
            contextObj.put("_deviceid", M2Data.getDeviceId());
            contextObj.put("_idfa", "");
            contextObj.put("_idfv", "");
            contextObj.put("_imei", PlatformInfo.getIMEI());
            contextObj.put("_oaid", PlatformInfo.oaid);
            contextObj.put("_androidid", PlatformInfo.getAndroidID());
            contextObj.put("ip", "");
            contextObj.put("tz", M2Data.getTimeZone());
            contextObj.put("_rydevicetype", PlatformInfo.getDevice());
            contextObj.put("_ryosversion", PlatformInfo.getOSVersion());
            contextObj.put("_app_version", PlatformInfo.getVersionName());
            contextObj.put("_lib_version", "1.0.0");
            contextObj.put("_timestamp", M2Data.getTimeStamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return contextObj;
    }

    public static void sendBiLogin() {
        if (biLoginSent) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("appid", M2Data.biAppKey);
            object.put("who", "0");
            object.put("accountid", "0");
            object.put("platform", M2Data.platformId);
            object.put("channel", M2Data.channelId);
            object.put("logtime", M2Data.getClientTime());
            object.put("context", getLoginData());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (M2Data.getDeviceId().equals("") || M2Data.getDeviceId().equals("0")) {
            return;
        }

        M2SDKUtil.sendPostOnNewThread(M2Data.BI_URL + login_url_path, object.toString(), new M2CommonCallback() {
            @Override
            public void onResult(String data) {
                if (data.equals("")) {
                    return;
                }
                try {
                    int status = new JSONObject(data).getInt("status");
                    if (status == 0) {
                        biLoginSent = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The same fields as the startup context.
     */
    private static JSONObject getLoginData() {
        JSONObject contextObj = new JSONObject();
        try {
            contextObj.put("_deviceid", M2Data.getDeviceId());
            contextObj.put("_idfa", "");
            contextObj.put("_idfv", "");
            contextObj.put("_imei", PlatformInfo.getIMEI());
            contextObj.put("_oaid", PlatformInfo.oaid);
            contextObj.put("_androidid", PlatformInfo.getAndroidID());
            contextObj.put("ip", "");
            contextObj.put("tz", M2Data.getTimeZone());
            contextObj.put("_ryosversion", PlatformInfo.getOSVersion());
            contextObj.put("_app_version", PlatformInfo.getVersionName());
            contextObj.put("_lib_version", "1.0.0");
            contextObj.put("_timestamp", M2Data.getTimeStamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return contextObj;
    }

    public static void sendCustomEvent(final String what, final String param) {
        // The blocking sendPost runs on this new thread; its response is not read, and no flag
        // limits how often an event is sent.
        new Thread() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                try {
                    object.put("appid", M2Data.biAppKey);
                    // The event name goes in "what", a key the other reports do not carry.
                    object.put("what", what);
                    object.put("who", "0");
                    object.put("accountid", "0");
                    object.put("platform", M2Data.platformId);
                    object.put("channel", M2Data.channelId);
                    object.put("logtime", M2Data.getClientTime());
                    object.put("context", getCustomEventData(param));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (M2Data.getDeviceId().equals("") || M2Data.getDeviceId().equals("0")) {
                    return;
                }

                M2SDKUtil.sendPost(M2Data.BI_URL + event_url_path, object.toString());
            }
        }.start();
    }

    private static JSONObject getCustomEventData(String param) {
        JSONObject contextObj = new JSONObject();
        try {
            // param must not be null. An empty param sends the number 0 as _eventparam1 instead of
            // a string, e.g. ("level_up", "") gives _eventparam1: 0 while ("level_up", "5") gives
            // "5".
            if (param.equals("")) {
                contextObj.put("_eventparam1", 0);
            } else {
                contextObj.put("_eventparam1", param);
            }

            // _eventparam2 is always the number 0.
            contextObj.put("_eventparam2", 0);
            contextObj.put("_deviceid", M2Data.getDeviceId());
            contextObj.put("_idfa", "");
            contextObj.put("_idfv", "");
            contextObj.put("_imei", PlatformInfo.getIMEI());
            contextObj.put("_oaid", PlatformInfo.oaid);
            contextObj.put("_androidid", PlatformInfo.getAndroidID());
            contextObj.put("ip", "");
            contextObj.put("tz", M2Data.getTimeZone());
            contextObj.put("_isreyundefaultevent", "1");
            contextObj.put("_ryosversion", PlatformInfo.getOSVersion());
            contextObj.put("_app_version", PlatformInfo.getVersionName());
            contextObj.put("_lib_version", "1.0.0");
            contextObj.put("_timestamp", M2Data.getTimeStamp());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return contextObj;
    }

    public static void sendEvent(String name, String value) {
        // name must not be null, since a string switch throws on null. "register" and "login" go
        // to the once-only reports and ignore value; any other name, e.g. "purchase", becomes a
        // custom event carrying value.
        switch (name) {
            case "register":
                sendBiRegister();
                break;
            case "login":
                sendBiLogin();
                break;
            default:
                sendCustomEvent(name, value);
                break;
        }
    }
}
