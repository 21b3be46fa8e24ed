/*
 * Tests of the login, register, guest, third-party, switch and logout flows. Each flow opens the
 * screen the SDK started for a result, fills views with type, taps with click and waits for the
 * screen to finish. returnResult then hands the screen's result to the game, whose onLoginRespone
 * or onSwitchAccountRespone call is checked. Accounts, SMS codes and reports come from stub server
 * endpoints. Google and Facebook sign-ins are answered by feeding results into the screen's
 * onActivityResult.
 */
package com.m2.motusdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class LoginTest extends GameHarness {

    /**
     * M2SDK.login must start M2LoginActivity for REQUEST_LOGIN; open asserts that and builds the
     * screen.
     */
    private M2LoginActivity openLogin() {
        M2SDK.login("{}");
        return open(game, M2LoginActivity.class, M2Const.REQUEST_LOGIN);
    }

    /**
     * Idling the main looper runs the work the tab change posted before the test types into the
     * tab's fields.
     */
    private void selectTab(Activity screen, int index) {
        ((TabLayout) screen.findViewById(R.id.tablayout_login)).getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accountLoginIsReportedSavedAndPrefilledNextTime() throws Exception {
        startGameInitialized("{}");
        signIn("player01", "secret01");
        // A successful account login answers "0" with the account name, the M2SDK account type and
        // a non-empty token.
        JSONObject result = last("onLoginRespone");
        assertEquals("0", result.getString("result"));
        assertEquals("player01", result.getString("account"));
        assertEquals(M2Const.ACCOUNT_TYPE.M2SDK, result.getInt("accounttype"));
        assertFalse(result.getString("token").isEmpty());
        // The logged-in report is sent off the main thread, so the test waits until the stub has
        // exactly one.
        waitFor(() -> stub("GET", "/stub/reports?kind=loggedin", null).getJSONArray("reports").length() == 1);

        // Opening login again shows the saved account and password in the fields.
        M2LoginActivity login = openLogin();
        assertEquals("player01", ((EditText) login.findViewById(R.id.input_account_user)).getText().toString());
        assertEquals("secret01", ((EditText) login.findViewById(R.id.input_account_password)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndClosingReportsCancel() throws Exception {
        startGameInitialized("{}");
        // The account exists beforehand, so only the password is wrong.
        stub("POST", "/account/register", "{\"username\":\"player01\",\"password\":\"secret01\"}");
        M2LoginActivity login = openLogin();
        selectTab(login, 0);
        type(login, R.id.input_account_user, "player01");
        type(login, R.id.input_account_password, "wrong-pass");
        click(login, R.id.login);
        // The toast shows the server's own message, and the screen stays open.
        waitFor(() -> "wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        // Closing finishes the screen, and its result reaches the game as "1".
        click(login, R.id.btn_close);
        returnResult(game, login, M2Const.REQUEST_LOGIN);
        assertEquals("1", last("onLoginRespone").getString("result"));
    }

    @Test
    public void phoneLoginSendsTheCodeThenSignsIn() throws Exception {
        startGameInitialized("{}");
        M2LoginActivity login = openLogin();
        TextView send = login.findViewById(R.id.btn_phone_code);
        type(login, R.id.input_phone_number, "13800001111");
        click(login, R.id.btn_phone_code);
        // The send button turns disabled once the code request is made.
        waitFor(() -> !send.isEnabled());
        // Picks a code sure to differ from the one issued: if the stub's code for type 1 is
        // "000000", the test types "111111", otherwise "000000".
        type(login, R.id.input_sms_code, "000000".equals(code("13800001111", 1)) ? "111111" : "000000");
        click(login, R.id.btn_phone_login);
        waitFor(() -> "wrong code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        // The code the stub issued for phone login now signs in.
        type(login, R.id.input_sms_code, code("13800001111", M2Const.GET_CODE_PHONE_LOGIN));
        click(login, R.id.btn_phone_login);
        waitFor(login::isFinishing);
        returnResult(game, login, M2Const.REQUEST_LOGIN);
        // Phone login is reported as the MOTU account type, and the number is kept by M2LoginUtil.
        assertEquals(M2Const.ACCOUNT_TYPE.MOTU, last("onLoginRespone").getInt("accounttype"));
        assertEquals("13800001111", M2LoginUtil.getInstance().getPhone());
    }

    @Test
    public void registerComesBackUnder1028AndSignsIn() throws Exception {
        startGameInitialized("{}");
        // taken01 already exists, so the first register attempt is refused with "account exists".
        stub("POST", "/account/register", "{\"username\":\"taken01\",\"password\":\"secret01\"}");
        M2LoginActivity login = openLogin();
        selectTab(login, 0);
        click(login, R.id.text_register);
        M2RegisterActivity register = open(login, M2RegisterActivity.class, M2Const.REQUEST_REGISTER);
        type(register, R.id.input_account_user, "taken01");
        type(register, R.id.input_account_password, "secret02");
        click(register, R.id.btn_register);
        waitFor(() -> "account exists".equals(ShadowToast.getTextOfLatestToast()));

        type(register, R.id.input_account_user, "newbie01");
        click(register, R.id.btn_register);
        // A fresh name opens an AlertDialog; its positive button finishes the register screen.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The register result goes to the login screen first, which then finishes and reports
        // newbie01 to the game.
        returnResult(login, register, M2Const.REQUEST_REGISTER);
        waitFor(login::isFinishing);
        returnResult(game, login, M2Const.REQUEST_LOGIN);
        assertEquals("newbie01", last("onLoginRespone").getString("account"));
        waitFor(() -> stub("GET", "/stub/reports?kind=register", null).getJSONArray("reports").length() == 1);
    }

    @Test
    public void guestLoginCreatesTheGuestOnceAndSwitchingAwayAsksFirst() throws Exception {
        startGameInitialized("{}");
        // The guest flows in these tests run with storage write permission granted.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] guests = new String[2];
        for (int i = 0; i < 2; i++) {
            M2LoginActivity login = openLogin();
            click(login, R.id.btn_yk_login);
            // On the second pass, the guest login asks for confirmation before going on.
            if (i == 1) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            waitFor(login::isFinishing);
            returnResult(game, login, M2Const.REQUEST_LOGIN);
            guests[i] = last("onLoginRespone").getString("account");
            assertEquals(M2Const.ACCOUNT_TYPE.GUEST, M2LoginUtil.getInstance().getAccType());
        }
        // Both passes report the same guest account, so the guest is created only once.
        assertEquals(guests[0], guests[1]);

        M2SDK.switchAccount("{}");
        M2LoginActivity login = open(game, M2LoginActivity.class, M2Const.REQUEST_SWITCH);
        // The switch screen hides the guest button for a guest.
        assertEquals(View.GONE, login.findViewById(R.id.btn_yk_login).getVisibility());
        click(login, R.id.btn_gp_login);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivityForResult());
    }

    @Test
    public void withoutAccountAndPhoneLoginTheThirdPartyScreenSignsInAGuest() throws Exception {
        // With loginlist [0,5] and no account or phone login, the SDK opens M2ThirdLoginActivity
        // with Facebook hidden, and its guest button signs in.
        startGameInitialized("{\"loginlist\":[0,5]}");
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        M2SDK.login("{}");
        M2ThirdLoginActivity login = open(game, M2ThirdLoginActivity.class, M2Const.REQUEST_LOGIN);
        assertEquals(View.GONE, login.findViewById(R.id.btn_fb_login).getVisibility());
        click(login, R.id.btn_yk_login);
        waitFor(login::isFinishing);
        returnResult(game, login, M2Const.REQUEST_LOGIN);
        assertEquals(M2Const.ACCOUNT_TYPE.GUEST, last("onLoginRespone").getInt("accounttype"));
    }

    @Test
    public void autoGuestLoginSignsInWithoutTheScreenAndOnDestroyHidesItsProgress() throws Exception {
        // With autologin 1, login goes straight to guest sign-in behind a CustomProgressDialog.
        startGameInitialized("{\"autologin\":1}");
        M2SDK.login("{}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
        // onDestroy hides the progress dialog; the guest login still completes and no screen was
        // started.
        M2SDK.onDestroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> last("onLoginRespone") != null);
        assertEquals(M2Const.ACCOUNT_TYPE.GUEST, last("onLoginRespone").getInt("accounttype"));
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    /** Taps the Google button and answers Google's screen with an account of this id. */
    private static void googleSignIn(Activity screen, String id) {
        // The tap must start Google's sign-in screen for a result, which the next line takes.
        click(screen, R.id.btn_gp_login);
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        // The account id is the given value, which may be null; the other fields are fixed.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, "id-token", "p@example.com",
                "Player", null, null, null, Long.MAX_VALUE, "obfuscated", Collections.emptySet());
        // Packs the account with a success status as the result of Google's sign-in screen.
        Intent data = new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // Delivered as RESULT_OK to the login screen's onActivityResult, and the looper is idled
        // so the work it posts runs.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void googleAccountArrivingThroughOnActivityResultEndsInALogin() throws Exception {
        startGameInitialized("{}");
        M2LoginActivity login = openLogin();
        googleSignIn(login, "google-user-7");
        waitFor(login::isFinishing);
        returnResult(game, login, M2Const.REQUEST_LOGIN);
        JSONObject result = last("onLoginRespone");
        // The Google account id becomes the reported account, with the GOOGLE type.
        assertEquals("google-user-7", result.getString("account"));
        assertEquals(M2Const.ACCOUNT_TYPE.GOOGLE, result.getInt("accounttype"));
    }

    @Test
    public void aProviderReplyWithoutAUserIdEndsTheProgressAndKeepsEitherLoginScreen() throws Exception {
        startGameInitialized("{}");
        M2LoginActivity login = openLogin();
        // A null user id ends the progress and leaves the login screen open.
        googleSignIn(login, null);
        assertFalse(login.isOnProgress());
        assertFalse(login.isFinishing());

        // Turning account and phone login off makes login open M2ThirdLoginActivity, which the
        // test checks the same way.
        M2Data.isOpenAccountLogin = false;
        M2Data.isOpenPhone = false;
        M2SDK.login("{}");
        M2ThirdLoginActivity third = open(game, M2ThirdLoginActivity.class, M2Const.REQUEST_LOGIN);
        googleSignIn(third, null);
        assertFalse(third.isOnProgress());
        assertFalse(third.isFinishing());
    }

    @Test
    public void screensWhoseTabsAreAllTurnedOffOpenWithoutTabs() throws Exception {
        startGameInitialized("{}");
        M2Data.isOpenAccountLogin = false;
        M2Data.isOpenPhone = false;
        // With both tabs turned off, the login screen and a bind screen for an account with both
        // bindings open with no tabs.
        M2LoginActivity login = Robolectric.buildActivity(M2LoginActivity.class).setup().get();
        assertEquals(0, ((TabLayout) login.findViewById(R.id.tablayout_login)).getTabCount());
        M2BindActivity bind = Robolectric.buildActivity(M2BindActivity.class, new Intent()
                .putExtra("hasBindAccount", true).putExtra("hasBindPhone", true)).setup().get();
        assertEquals(0, ((TabLayout) bind.findViewById(R.id.tablayout_login)).getTabCount());
    }

    @Test
    public void facebookSignInStartsFacebooksScreenAndACancelKeepsTheLoginScreen() throws Exception {
        startGameInitialized("{}");
        M2LoginActivity login = openLogin();
        click(login, R.id.btn_fb_login);
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // The Facebook button starts FacebookActivity for a result.
        assertEquals("com.facebook.FacebookActivity", signIn.intent.getComponent().getClassName());
        // A canceled result with no data keeps the login screen open and out of progress.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        assertFalse(login.isOnProgress());
    }

    @Test
    public void switchAccountReportsTheNewAccountAndLogoutEndsTheSession() throws Exception {
        startGameInitialized("{}");
        signIn("player01", "secret01");
        stub("POST", "/account/register", "{\"username\":\"player02\",\"password\":\"secret02\"}");
        M2SDK.switchAccount("{}");
        M2LoginActivity login = open(game, M2LoginActivity.class, M2Const.REQUEST_SWITCH);
        selectTab(login, 0);
        // The switch screen does not prefill the signed-in account.
        assertEquals("", ((EditText) login.findViewById(R.id.input_account_user)).getText().toString());
        type(login, R.id.input_account_user, "player02");
        type(login, R.id.input_account_password, "secret02");
        click(login, R.id.login);
        waitFor(login::isFinishing);
        // A result for REQUEST_SWITCH is reported through onSwitchAccountRespone rather than
        // onLoginRespone.
        returnResult(game, login, M2Const.REQUEST_SWITCH);
        assertEquals("player02", last("onSwitchAccountRespone").getString("account"));

        // Logout answers "0" and resets the account type to -1, so accountInfo then shows the
        // not-logged-in toast.
        M2SDK.logout("{}");
        assertEquals("0", last("onLogoutRespone").getString("result"));
        assertEquals(-1, M2LoginUtil.getInstance().getAccType());
        M2SDK.accountInfo();
        assertEquals(game.getString(R.string.tip_not_login), ShadowToast.getTextOfLatestToast());
    }
}
