/*
 * Sends login, share, init and activity-result calls to optional platform helper classes that are
 * looked up by name at runtime, so the SDK works whether or not they are packaged. Every method
 * follows one pattern: it resolves the class with Class.forName, gets its singleton from a
 * no-argument static getInstance, looks up the target method by exact name and parameter types,
 * and invokes it on that instance. A missing class only prints a notice to standard output, so the
 * call does nothing. Any other failure, including an exception thrown inside the helper, is
 * printed as a stack trace and swallowed, so callers never see an exception. Nothing is cached, so
 * each call repeats the full lookup.
 */
package com.m2.motusdk.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.m2.motusdk.M2LoginCallback;

import java.lang.reflect.Method;

/**
 * 通过反射调用其他平台功能
 */
public class ReflectUtils {
    /**
     * These names must match the helper classes exactly. A mismatch lands in the
     * ClassNotFoundException branch and disables every method for that platform.
     */
    private static final String FB_CLASS = "com.m2.motusdk.FacebookUtil";
    private static final String GP_CLASS = "com.m2.motusdk.GoogleLoginUtil";
    private static final String TWIT_CLASS = "com.m2.motusdk.TwitterUtil";
    private static final String WX_CLASS = "com.m2.motusdk.WechatUtil";
    private static final String QQ_CLASS = "com.m2.motusdk.QQUtil";
    private static final String HW_CLASS = "com.m2.motusdk.HWSDKUtil";

    /**
     * The helper must declare a public login(Activity, M2LoginCallback). Results come back only
     * through the callback, so if the class or method is missing the callback is never called.
     */
    public static void facebook_login(Activity activity, M2LoginCallback callback) {
        try {
            Class helperClass = Class.forName(FB_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            // getInstance is static, so invoke ignores the class object passed as the receiver.
            Object helper = getInstance.invoke(helperClass);
            // getMethod finds only public methods, inherited ones included. The parameter types
            // must match exactly, or a NoSuchMethodException is thrown and caught below.
            Method login = helperClass.getMethod("login", Activity.class, M2LoginCallback.class);
            // If getInstance returned another type, invoke throws IllegalArgumentException; on a
            // null instance it throws NullPointerException. Both are caught below.
            login.invoke(helper, activity, callback);
        } catch (ClassNotFoundException e) {
            // Only a printed notice, with no callback and no return value, so callers cannot tell
            // that nothing happened.
            System.out.println(FB_CLASS + "没有找到");
        } catch (Exception e) {
            // Covers NoSuchMethodException, IllegalAccessException and InvocationTargetException.
            // The last wraps whatever the helper itself threw, so a failure inside the platform
            // login is also swallowed here.
            e.printStackTrace();
        }
    }

    /**
     * The host activity's onActivityResult must forward to this so the helper sees results for the
     * requests it started. All three values pass through unchanged, and the helper decides which
     * request codes belong to it.
     */
    public static void facebook_onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Class helperClass = Class.forName(FB_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method onActivityResult = helperClass.getMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.invoke(helper, requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            System.out.println(FB_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the Application to the helper's onCreate(Application). It needs no Activity, so it
     * can run before any screen exists.
     */
    public static void facebook_onCreate(Application application) {
        try {
            Class helperClass = Class.forName(FB_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method onCreate = helperClass.getMethod("onCreate", Application.class);
            onCreate.invoke(helper, application);
        } catch (ClassNotFoundException e) {
            System.out.println(FB_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the text to share(String) on the same singleton. Nothing reports whether sharing took
     * place.
     */
    public static void facebook_share(String s) {
        try {
            Class helperClass = Class.forName(FB_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method share = helperClass.getMethod("share", String.class);
            share.invoke(helper, s);
        } catch (ClassNotFoundException e) {
            System.out.println(FB_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the Facebook helper class too but calls its instagramShare(String), so this also does
     * nothing when that class is absent.
     */
    public static void instagram_share(String s) {
        try {
            Class helperClass = Class.forName(FB_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method share = helperClass.getMethod("instagramShare", String.class);
            share.invoke(helper, s);
        } catch (ClassNotFoundException e) {
            System.out.println(FB_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup as facebook_login against GP_CLASS. The result arrives only through the
     * callback.
     */
    public static void google_login(Activity activity, M2LoginCallback callback) {
        try {
            Class helperClass = Class.forName(GP_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method login = helperClass.getMethod("login", Activity.class, M2LoginCallback.class);
            login.invoke(helper, activity, callback);
        } catch (ClassNotFoundException e) {
            System.out.println(GP_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forward from the host activity's onActivityResult so the GP_CLASS helper can finish a login
     * it started.
     */
    public static void google_onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Class helperClass = Class.forName(GP_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method onActivityResult = helperClass.getMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.invoke(helper, requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            System.out.println(GP_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the helper's no-argument init(). Failures are only printed, so later login calls must
     * not assume init succeeded.
     */
    public static void google_init() {
        try {
            Class helperClass = Class.forName(GP_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method init = helperClass.getMethod("init");
            init.invoke(helper);
        } catch (ClassNotFoundException e) {
            System.out.println(GP_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the no-argument logout(). A missing class makes this a no-op with no error returned.
     */
    public static void google_logout() {
        try {
            Class helperClass = Class.forName(GP_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method logout = helperClass.getMethod("logout");
            logout.invoke(helper);
        } catch (ClassNotFoundException e) {
            System.out.println(GP_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Share is the only call made through TWIT_CLASS.
     */
    public static void twitter_share(String s) {
        try {
            Class helperClass = Class.forName(TWIT_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method share = helperClass.getMethod("share", String.class);
            share.invoke(helper, s);
        } catch (ClassNotFoundException e) {
            System.out.println(TWIT_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the class or method is missing, when invocation fails, or when the result
     * is null. Otherwise it returns the helper's answer.
     */
    public static boolean wechat_isAvailable() {
        boolean ret = false;
        try {
            Class helperClass = Class.forName(WX_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method isAvailable = helperClass.getMethod("isAvailable");
            Object invoke = isAvailable.invoke(helper);
            if (invoke != null) {
                // Casting Object to boolean unboxes through Boolean. A non-Boolean result throws
                // ClassCastException, which the general catch takes, leaving ret false.
                ret = (boolean)invoke;
            }
        } catch (ClassNotFoundException e) {
            System.out.println(WX_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same login pattern against WX_CLASS. Callers can check wechat_isAvailable first, since this
     * call gives no sign of failure.
     */
    public static void wechat_login(Activity activity, M2LoginCallback callback) {
        try {
            Class helperClass = Class.forName(WX_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method login = helperClass.getMethod("login", Activity.class, M2LoginCallback.class);
            login.invoke(helper, activity, callback);
        } catch (ClassNotFoundException e) {
            System.out.println(WX_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the text to share(String) on the WX_CLASS singleton. Nothing is returned.
     */
    public static void wechat_share(String s) {
        try {
            Class helperClass = Class.forName(WX_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method share = helperClass.getMethod("share", String.class);
            share.invoke(helper, s);
        } catch (ClassNotFoundException e) {
            System.out.println(WX_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same logic as wechat_isAvailable against QQ_CLASS: false for a missing class, a failure or a
     * null result.
     */
    public static boolean qq_isAvailable() {
        boolean ret = false;
        try {
            Class helperClass = Class.forName(QQ_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method isAvailable = helperClass.getMethod("isAvailable");
            Object invoke = isAvailable.invoke(helper);
            if (invoke != null) {
                ret = (boolean)invoke;
            }
        } catch (ClassNotFoundException e) {
            System.out.println(QQ_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same login pattern against QQ_CLASS, with the result only through the callback.
     */
    public static void qq_login(Activity activity, M2LoginCallback callback) {
        try {
            Class helperClass = Class.forName(QQ_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method login = helperClass.getMethod("login", Activity.class, M2LoginCallback.class);
            login.invoke(helper, activity, callback);
        } catch (ClassNotFoundException e) {
            System.out.println(QQ_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forward from the host activity's onActivityResult so the QQ_CLASS helper receives its login
     * and share results.
     */
    public static void qq_onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Class helperClass = Class.forName(QQ_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method onActivityResult = helperClass.getMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.invoke(helper, requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            System.out.println(QQ_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls shareToQQ(String). The target is chosen by which of the two share methods is called.
     */
    public static void qq_shareToQQ(String s) {
        try {
            Class helperClass = Class.forName(QQ_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method shareToQQ = helperClass.getMethod("shareToQQ", String.class);
            shareToQQ.invoke(helper, s);
        } catch (ClassNotFoundException e) {
            System.out.println(QQ_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls shareToQZone(String) on the same singleton. It differs from qq_shareToQQ only in the
     * method name looked up.
     */
    public static void qq_shareToQZone(String s) {
        try {
            Class helperClass = Class.forName(QQ_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method shareToQZone = helperClass.getMethod("shareToQZone", String.class);
            shareToQZone.invoke(helper, s);
        } catch (ClassNotFoundException e) {
            System.out.println(QQ_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls login(Activity, M2LoginCallback) on HW_CLASS.
     */
    public static void huawei_login(Activity activity, M2LoginCallback callback) {
        try {
            Class helperClass = Class.forName(HW_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method login = helperClass.getMethod("login", Activity.class, M2LoginCallback.class);
            login.invoke(helper, activity, callback);
        } catch (ClassNotFoundException e) {
            System.out.println(HW_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other result forwarders, this one also passes the Activity, so the method looked
     * up takes four parameters in the order Activity, int, int, Intent.
     */
    public static void huawei_onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Class helperClass = Class.forName(HW_CLASS);
            Method getInstance = helperClass.getMethod("getInstance");
            Object helper = getInstance.invoke(helperClass);
            Method onActivityResult = helperClass.getMethod("onActivityResult", Activity.class,
                int.class, int.class, Intent.class);
            onActivityResult.invoke(helper, activity, requestCode,
                resultCode, data);
        } catch (ClassNotFoundException e) {
            System.out.println(HW_CLASS + "没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
