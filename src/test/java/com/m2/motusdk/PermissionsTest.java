/*
 * Drives M2SDK's storage-permission flow under Robolectric. Each test first calls start(), which
 * resets two PermissionsUtils statics, starts the game with an empty config and denies storage.
 * The test then alternates SDK calls with simulated system answers and button presses. answer()
 * checks the SDK's latest system request and feeds the result back through the game's
 * onRequestPermissionsResult. dialog() checks which message the newest dialog shows, and click()
 * presses one of its buttons. Both answer() and click() drain the main looper afterwards, so work
 * the SDK posts has run before the next assertion.
 */
package com.m2.motusdk;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.m2.motusdk.utils.PermissionsUtils;
import com.m2.motusdk.utils.PreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class PermissionsTest extends GameHarness {
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};

    /**
     * Sets isRequestPermissionsResult to false and warningDialog to null, whatever a previous test
     * left there, so every test starts from the same SDK state.
     */
    private void start() throws Exception {
        setStatic(PermissionsUtils.class, "isRequestPermissionsResult", false);
        setStatic(PermissionsUtils.class, "warningDialog", null);
        startGameInitialized("{}");
        // Storage is denied only after the game has started, so every test begins with the
        // permission missing; grantPermissions later flips it on.
        shadowOf(game).denyPermissions(WRITE_EXTERNAL_STORAGE);
    }

    /** The system's answer to the SDK's last request, as it reaches the game. */
    private void answer(boolean granted, boolean rationale) {
        // Fails unless the SDK's last system request used code 1701 and asked for exactly the
        // storage permission.
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(1701, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // Granting on the shadow, as well as in the result array, keeps isPermissionsGranted
        // consistent with the answer. The rationale flag lets a test tell a plain denial (true)
        // from a "don't ask again" denial (false).
        if (granted) shadowOf(game).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, rationale);
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        game.onRequestPermissionsResult(1701, STORAGE, new int[]{granted ? 0 : -1});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog(int message) {
        // Fails unless the newest dialog is showing and its message equals the given string
        // resource; returns that dialog for later clicks or identity checks.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(game.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post follow-up work, such as the next system request or a callback,
        // so the looper is drained before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRequestWarnsThenAsksAndAGrantReportsOk() throws Exception {
        // The first request returns true and shows the tip_need_permissions warning before any
        // system request is made. Accepting the warning and granting then reports onPermissionsOK
        // once. After that a repeat request returns false because storage is already granted.
        start();
        assertFalse(M2SDK.isPermissionsGranted());
        assertTrue(M2SDK.requestPermissions(game));
        assertNull(shadowOf(game).getLastRequestedPermission());
        click(dialog(R.string.tip_need_permissions), AlertDialog.BUTTON_POSITIVE);
        answer(true, false);
        assertEquals(1, count("onPermissionsOK"));
        assertTrue(M2SDK.isPermissionsGranted());
        assertFalse(M2SDK.requestPermissions(game));
    }

    @Test
    public void plainDenialAsksAgainAndDontAskAgainInTheSettingsDialogIsRemembered() throws Exception {
        start();
        // With has_request_permission already stored, the SDK skips the opening warning and goes
        // straight to the system request.
        PreferencesUtils.putBoolean(game, "has_request_permission", true);
        M2SDK.requestPermissions(game);
        // A denial with rationale true brings back the warning, and accepting it asks again. A
        // denial with rationale false then shows the warn_no_permissions settings dialog, and no
        // callback has fired yet.
        answer(false, true);
        click(dialog(R.string.tip_need_permissions), AlertDialog.BUTTON_POSITIVE);
        answer(false, false);
        AlertDialog settings = dialog(R.string.warn_no_permissions);
        assertEquals(0, count("onPermissionsOK"));
        // The negative button closes the settings dialog and still reports onPermissionsOK,
        // although storage stays denied.
        click(settings, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(settings.isShowing());
        assertEquals(1, count("onPermissionsOK"));

        // After that choice, another denial without rationale reuses the same dialog object and
        // reports onPermissionsOK straight away, with no button pressed.
        M2SDK.requestPermissions(game);
        answer(false, false);
        assertSame(settings, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, count("onPermissionsOK"));
    }

    @Test
    public void grantInTheSettingsClosesTheDialogOnResume() throws Exception {
        start();
        // Registers an activity that resolves the app-details settings intent for this package, so
        // the positive button has somewhere to go.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", game.getPackageName(), null));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new android.content.pm.ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "Details";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(details, settingsApp);
        PreferencesUtils.putBoolean(game, "has_request_permission", true);
        M2SDK.requestPermissions(game);
        answer(false, false);
        AlertDialog settings = dialog(R.string.warn_no_permissions);
        // The positive button starts the settings details page for the game's own package.
        click(settings, AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(details.getAction(), started.getAction());
        assertEquals(details.getData(), started.getData());

        // onResume while storage is still denied leaves the dialog open. Once storage is granted,
        // the next onResume dismisses the dialog and reports onPermissionsOK exactly once.
        M2SDK.onResume();
        assertTrue(settings.isShowing());
        shadowOf(game).grantPermissions(WRITE_EXTERNAL_STORAGE);
        M2SDK.onResume();
        assertFalse(settings.isShowing());
        assertEquals(1, count("onPermissionsOK"));
    }
}
