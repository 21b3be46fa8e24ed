/*
 * Every network call here goes through one HttpURLConnection routine, which returns the reply body
 * or "" on any failure. That "" is what M2LoginUtil.post treats as a network error. The other
 * helpers work alone: they map the system locale to a language code, mask phones and emails, check
 * names and passwords with a tip through M2LoginUtil, show or hide password text, set up the
 * window, open addresses and show blocking dialogs.
 */
package com.m2.motusdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Shared helpers of the SDK screens: HTTP calls to the game company's servers, the input checks,
 * the dialogs, and the window setup of every screen.
 */
public class M2SDKUtil {
    /**
     * Milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 15000;

    public static String getInfoWithKey(String key, String defaultValue) {
        return PlatformInfo.getInfoWithKey(key, defaultValue);
    }

    /** POST of a JSON body on the calling thread; the body, or "" where the request failed. */
    public static String sendPost(String url, String body) {
        return request(url, body);
    }

    /**
     * The callback runs on the new thread, so a caller that touches views has to move to the UI
     * thread itself, as M2LoginUtil.post does.
     */
    public static void sendGetOnNewThread(final String url, final M2CommonCallback callback) {
        new Thread() {
            @Override
            public void run() {
                callback.onResult(request(url, null));
            }
        }.start();
    }

    public static void sendPostOnNewThread(final String url, final String body, final M2CommonCallback callback) {
        new Thread() {
            @Override
            public void run() {
                callback.onResult(sendPost(url, body));
            }
        }.start();
    }

    /**
     * A null body makes a GET and a non-null one a POST of JSON. Any status other than 200 gives
     * "", as does any IOException or RuntimeException, such as a malformed URL. The reply is
     * always decoded as UTF-8.
     */
    private static String request(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    // Closing the stream here finishes the body before getResponseCode waits for
                    // the answer.
                    out.write(body.getBytes("UTF-8"));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                return bytes.toString("UTF-8");
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                // Disconnects on every path, including failures.
                connection.disconnect();
            }
        }
    }

    /**
     * The system language as used in the FAQ addresses: type 1 gives the number of
     * {@link M2Const.LAN}, any other type the language tag.
     */
    public static String getSystemLanguage(Context context, int type) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Any type other than 1 returns Locale.toString(), for example "en_US".
        if (type != 1) {
            return locale.toString();
        }
        String language = locale.getLanguage();
        int code;
        switch (language) {
            case "zh":
                String country = locale.getCountry();
                // Traditional Chinese for TW, HK, MO or the Hant script; any other zh locale, for
                // example zh_CN or zh_SG, gives ZHS.
                code = country.equals("TW") || country.equals("HK") || country.equals("MO")
                        || "Hant".equals(locale.getScript()) ? M2Const.LAN.ZHT : M2Const.LAN.ZHS;
                break;
            case "en": code = M2Const.LAN.EN; break;
            case "ja": code = M2Const.LAN.JP; break;
            case "ko": code = M2Const.LAN.KO; break;
            case "fr": code = M2Const.LAN.FR; break;
            case "de": code = M2Const.LAN.DE; break;
            case "it": code = M2Const.LAN.IT; break;
            case "es": code = M2Const.LAN.ES; break;
            case "pt": code = M2Const.LAN.PT; break;
            case "ru": code = M2Const.LAN.RU; break;
            case "vi": code = M2Const.LAN.VI; break;
            case "th": code = M2Const.LAN.TH; break;
            case "ar": code = M2Const.LAN.AR; break;
            case "tr": code = M2Const.LAN.TR; break;
            // A language not listed, for example "nl", gives UNDEFINE.
            default: code = M2Const.LAN.UNDEFINE; break;
        }
        return String.valueOf(code);
    }

    /** "13812345678" shows as "138****5678"; a number too short to mask shows as it is. */
    public static String hidePhone(String phone) {
        // null passes through, and a string shorter than 7 characters comes back unchanged;
        // otherwise the first 3 and last 4 characters are kept.
        if (phone == null || phone.length() < 7) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /** "player@mail.com" shows as "p****@mail.com". */
    public static String hideEmail(String email) {
        // With no '@', or '@' as the first character, the text comes back unchanged; otherwise it
        // keeps the first character and everything from the first '@'.
        if (email == null || email.indexOf('@') < 1) {
            return email;
        }
        return email.charAt(0) + "****" + email.substring(email.indexOf('@'));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra package details, and a missing package raises
            // NameNotFoundException.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True where the Google Play build of the SDK runs. */
    public static boolean isGoogleSDK() {
        // The build is recognised by the class of the implementation that M2SDKFactory holds.
        return M2SDKFactory.getM2SDK() instanceof M2SDKGoogleImpl;
    }

    /** Account names and passwords take 6 to 20 characters. */
    public static boolean isLengthWrong(String text) {
        // text must not be null. Example: 5 characters is wrong, 6 and 20 pass, and 21 is wrong.
        return text.length() < 6 || text.length() > 20;
    }

    /** Shows why the account name cannot be used and answers true, or answers false. */
    public static boolean isWrongAccount(Activity activity, String account) {
        // Empty is checked first so that it gets its own tip; then a '%' or a wrong length gives
        // error_wrong_account. Example: "ab%cdef" fails on '%'.
        if (account.equals("")) {
            M2LoginUtil.getInstance().showTip(activity, R.string.emptyAccount);
            return true;
        }
        if (account.contains("%") || isLengthWrong(account)) {
            M2LoginUtil.getInstance().showTip(activity, R.string.error_wrong_account);
            return true;
        }
        return false;
    }

    /** Shows why the password cannot be used and answers true, or answers false. */
    public static boolean isWrongPassword(Activity activity, String password) {
        // Checked in the same order as the account name, each failure with its own password tip.
        if (password.equals("")) {
            M2LoginUtil.getInstance().showTip(activity, R.string.emptyPwd);
            return true;
        }
        if (password.contains("%") || isLengthWrong(password)) {
            M2LoginUtil.getInstance().showTip(activity, R.string.error_wrong_pass);
            return true;
        }
        return false;
    }

    public static void setShowPwd(Activity activity, CheckBox checkBox, EditText editText) {
        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // The cursor is put back at the end of the text after the switch.
        editText.setSelection(editText.getText().length());
    }

    public static void setHidePwd(Activity activity, CheckBox checkBox, EditText editText) {
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editText.setSelection(editText.getText().length());
    }

    /** Hides the status and navigation bars for the SDK screens, as in the game. */
    public static void setFullscreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // IMMERSIVE_STICKY lets a swipe bring the bars back for a moment, after which they hide
        // again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Lays the screen out into a display cutout and keeps the content clear of it. */
    public static void fitNotchScreen(Activity activity, View main) {
        // Does nothing below API 28 or when there is no view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || main == null) {
            return;
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(params);
        main.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                if (insets.getDisplayCutout() != null) {
                    // Pads the view by the cutout's safe insets on each side.
                    view.setPadding(insets.getDisplayCutout().getSafeInsetLeft(), insets.getDisplayCutout().getSafeInsetTop(),
                            insets.getDisplayCutout().getSafeInsetRight(), insets.getDisplayCutout().getSafeInsetBottom());
                }
                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            }
        });
    }

    /**
     * Opens an address: browser "m2" in the SDK's web dialog, anything else in the system
     * browser.
     */
    public static void openURL(Activity activity, String url, String browser) {
        // browser must not be null, since equals is called on it.
        if (browser.equals("m2")) {
            View view = LayoutInflater.from(activity).inflate(R.layout.m2_web_dialog, null, false);
            final M2WebDialog dialog = new M2WebDialog(activity, view);
            // The dialog is shown before its title and address are set.
            dialog.show();
            dialog.setTitle(activity.getResources().getString(R.string.title_customer_service));
            dialog.setWebURL(url);
            dialog.setPositiveButton(activity.getResources().getString(R.string.close), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // With the second button hidden, Close is the only way out of the dialog.
            dialog.findViewById(R.id.negativeTextView).setVisibility(View.GONE);
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /** A message with one button; callback, where given, hears "" when it is pressed. */
    public static void showCancel(Activity activity, int message, int button, final M2CommonCallback callback) {
        // Not cancelable, so the back key does not close it; only the button does, and a null
        // callback is allowed.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onResult("");
                        }
                    }
                })
                .show();
    }

    /** A question with two buttons; callback hears "true" for the positive one, else "false". */
    public static void showConfirm(Activity activity, int message, int positive, int negative,
                                   final M2CommonCallback callback) {
        // Not cancelable, so each dialog gives the callback exactly one answer; the callback must
        // not be null.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult("true");
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult("false");
                    }
                })
                .show();
    }
}
