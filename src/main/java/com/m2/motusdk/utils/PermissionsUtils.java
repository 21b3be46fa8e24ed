/*
 * Runs the runtime request for external-storage write permission and reports the outcome through
 * the SDK callback. requestPermissions narrows the list to what is not yet granted. It then either
 * asks the system directly or first shows a warning, and it tags the system request with code
 * REQUEST_M2_PERMISSIONS. onRequestPermissionsResult stores in preferences that a request happened,
 * then calls onPermissionsOK, asks again, or shows a dialog that leads to the app's settings page,
 * and onResume closes that dialog once the permission appears. Static fields hold the result flag,
 * the write flag and the open dialog, so every caller shares one state.
 */
package com.m2.motusdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.m2.motusdk.M2CommonCallback;
import com.m2.motusdk.M2Const;
import com.m2.motusdk.M2Data;
import com.m2.motusdk.M2LoginUtil;
import com.m2.motusdk.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtils {
    /**
     * Becomes true once the flow is over: below API 23, when nothing was missing, or when a
     * REQUEST_M2_PERMISSIONS result arrives. Nothing in this class sets it back to false.
     */
    private static boolean isRequestPermissionsResult;
    /**
     * Set by checkWriteExternalPermission and by a granted REQUEST_WRITE_PERMISSIONS result. It is
     * read only from outside this class.
     */
    public static boolean hasWriteExternalPermission;
    /**
     * Holds the last dialog built by checkShowWarnDialog, so onResume can close it after the user
     * returns from settings.
     */
    private static AlertDialog warningDialog;
    public static boolean isRequestPermissionsResult() {
        return isRequestPermissionsResult;
    }

    /**
     * 获取需要请求的权限
     */
    public static String[] getPermissions() {
        List<String> permissionList = new ArrayList<>();
        // Only one permission is ever requested, so requestPermissions(Activity) always works on a
        // one-element array.
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return permissionList.toArray(new String[permissionList.size()]);
    }

    /**
     * 检测权限
     */
    public static boolean checkSelfPermission(Activity activity, String permission) {
        // Below API 23 permissions are granted at install time, so every permission counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            // A null activity or null permission is reported as granted, so it never appears in
            // getNotGrantPermissions.
            return activity == null || permission == null || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Keeps input order and duplicates. Returns an empty array, never null, for a null activity or
     * a null or empty array.
     */
    public static String[] getNotGrantPermissions(Activity activity, String[] permissions) {
        if (activity != null && permissions != null && permissions.length != 0) {
            List<String> notGranted = new ArrayList<>(permissions.length);

            for (String permission : permissions) {
                if (!checkSelfPermission(activity, permission)) {
                    notGranted.add(permission);
                }
            }

            return notGranted.toArray(new String[notGranted.size()]);
        } else {
            return new String[0];
        }
    }

    /**
     * Does nothing below API 23 or on null or empty input. The outcome arrives in the host
     * activity's onRequestPermissionsResult with this requestCode, and the host must pass it on to
     * this class's handler.
     */
    public static void requestSelfPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity != null && permissions != null && permissions.length != 0) {
                activity.requestPermissions(permissions, requestCode);
            }
        }
    }

    public static boolean requestPermissions(Activity activity) {
        return requestPermissions(activity, getPermissions());
    }

    /**
     * Returns true when a request, or the warning before it, has been started. Returns false when
     * nothing needs asking, and in that case the result flag is set right away.
     */
    public static boolean requestPermissions(final Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            isRequestPermissionsResult = true;
            return false;
        } else {
            final String[] notGrantPermissions = getNotGrantPermissions(activity, permissions);
            if (notGrantPermissions != null && notGrantPermissions.length != 0) {
                // If the user was asked before and the system shows no rationale, the request goes
                // straight to the system. Otherwise showWarning explains the need first, and the
                // request runs in its callback.
                if (PreferencesUtils.getBoolean(activity, "has_request_permission", false)
                    && !shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestSelfPermissions(activity, notGrantPermissions, M2Const.REQUEST_M2_PERMISSIONS);
                } else {
                    M2LoginUtil.getInstance().showWarning(activity, R.string.tip_need_permissions,
                        new M2CommonCallback() {
                            @Override public void onResult(String result) {
                                requestSelfPermissions(activity, notGrantPermissions, M2Const.REQUEST_M2_PERMISSIONS);
                            }
                        });
                }
                // True even though the real request may still be waiting behind the warning.
                return true;
            } else {
                isRequestPermissionsResult = true;
                return false;
            }
        }
    }

    /**
     * Handles code REQUEST_M2_PERMISSIONS from requestPermissions, then a READ_SMS grant under any
     * code, then code REQUEST_WRITE_PERMISSIONS from checkWriteExternalPermission. Returns true
     * only when the matching permission was granted.
     */
    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index;
        if (requestCode == M2Const.REQUEST_M2_PERMISSIONS) {
            isRequestPermissionsResult = true;
            // Lets requestPermissions skip the explanation the next time.
            PreferencesUtils.putBoolean(M2Data.getActivity(), "has_request_permission", true);
            if (grantResults.length > 0) {
                for(int i = 0; i < grantResults.length; ++i) {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            M2Data.getSDKCallback().onPermissionsOK();
                            return true;
                        } else {
                            // A rationale means the user denied without choosing "don't ask
                            // again", so the whole request starts over. Without a rationale the
                            // system will not prompt again, and the settings dialog is the only
                            // way left.
                            if (shouldShowRequestPermissionRationale(M2Data.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                requestPermissions(M2Data.getActivity());
                            } else {
                                checkShowWarnDialog(M2Data.getActivity());
                            }

                            return false;
                        }
                    }
                }
            }
        }

        // A granted READ_SMS returns true with no other effect.
        if (grantResults.length > 0) {
            for(index = 0; index < grantResults.length; ++index) {
                if (permissions[index].equals(Manifest.permission.READ_SMS) && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }

        // A REQUEST_WRITE_PERMISSIONS grant shows a tip and records the write permission.
        if (requestCode == M2Const.REQUEST_WRITE_PERMISSIONS && grantResults.length > 0) {
            for(index = 0; index < grantResults.length; ++index) {
                if (permissions[index].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    M2LoginUtil.getInstance()
                        .showTip(
                            M2Data.getActivity(),
                            R.string.tip_get_external_permission);
                    hasWriteExternalPermission = true;
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Always false below API 23, since there is no runtime prompt to explain there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? false : activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Refreshes hasWriteExternalPermission. When the permission is missing, it asks the system
     * with code REQUEST_WRITE_PERMISSIONS if a rationale would show, and otherwise hands off to
     * confirmSetWritePermissionSetting.
     */
    public static void checkWriteExternalPermission(Activity activity) {
        if (checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            hasWriteExternalPermission = true;
        } else {
            hasWriteExternalPermission = false;
            if (shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                List<String> permissions = new ArrayList<>(1);
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                requestSelfPermissions(activity, permissions.toArray(new String[permissions.size()]), M2Const.REQUEST_WRITE_PERMISSIONS);
            } else {
                M2LoginUtil.getInstance().confirmSetWritePermissionSetting(activity);
            }
        }
    }

    public static void showWarnTip(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, activity.getResources().getString(R.string.warn_no_permissions), Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void checkShowWarnDialog(Activity activity) {
        // After the user has chosen "don't ask again", later denials skip the dialog and still
        // report onPermissionsOK.
        if (PreferencesUtils.getBoolean(activity, "mt_do_not_ask_permission", false)) {
            // 缺少权限
            M2Data.getSDKCallback().onPermissionsOK();
            return;
        }
        // Opens the system details page for this app, found by its package name.
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(activity.getResources().getString(R.string.warn_no_permissions))
                .setNegativeButton(activity.getResources().getString(R.string.mt_dont_ask_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the choice that the check at the top of this method reads, then
                        // reports onPermissionsOK so the host goes on.
                        PreferencesUtils.putBoolean(M2Data.getActivity(), "mt_do_not_ask_permission", true);
                        M2Data.getSDKCallback().onPermissionsOK();
                    }
                });
        PackageManager pm = activity.getPackageManager();
        // The settings button is added only when some activity can handle the intent.
        if (intent.resolveActivity(pm) != null) {
            // The listener is null here and is attached after show(). A builder listener would
            // close the dialog on click, while a View listener keeps it open, so onResume can
            // still find it showing.
            builder.setPositiveButton(activity.getResources().getString(R.string.mt_go_to_settings), null);
        }
        warningDialog = builder.create();
        // Not cancelable, so the user must pick one of the buttons.
        warningDialog.setCancelable(false);
        warningDialog.show();
        if (intent.resolveActivity(pm) != null) {
            // getButton returns the button only after show(), which is why this step comes last.
            Button btnPositive = warningDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (btnPositive == null) {
                return;
            }
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(intent);
                }
            });
        }
    }
    /**
     * Must be called from the host activity's onResume. If the dialog is still showing and the
     * permission was granted in settings, it closes the dialog and reports success.
     */
    public static void onResume() {
        if (warningDialog != null
            && warningDialog.isShowing()) {
            if (checkSelfPermission(M2Data.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionsUtils.warningDialog.dismiss();
                M2Data.getSDKCallback().onPermissionsOK();
            }
        }
    }
}
