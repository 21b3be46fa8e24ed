/*
 * Drives the SDK's account screens end to end under Robolectric. Each test starts the game with a
 * config JSON, signs in or logs in as a guest, then opens screens from the account centre dialog
 * or the login screen and types and clicks as a player would. Server state is set up and checked
 * directly through stub calls to the account paths, so a test can make an account as another
 * device would, or check which password now logs in. After a screen finishes, returnResult hands
 * its result back to the game, and last then reads the game's latest callback of a given name, or
 * null.
 */
package com.m2.motusdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class AccountTest extends GameHarness {

    /** An account made on the server as another device would, with a phone and email bound. */
    private static void serverAccount(String name, String password, String phone, String email) throws Exception {
        // Register, then log in for the accountid and token that the two bind calls need; the
        // phone code is fetched with type 1 and passed as the bind password, and the email code
        // with type 7.
        stub("POST", "/account/register", new JSONObject().put("username", name).put("password", password).toString());
        JSONObject session = stub("POST", "/account/newlogin", new JSONObject().put("username", name)
                .put("password", password).put("logintype", 1).put("accounttype", 8).toString());
        stub("POST", "/account/getcode", new JSONObject().put("phone", phone).put("type", 1).toString());
        stub("POST", "/account/newbind", new JSONObject().put("accountid", session.get("accountid"))
                .put("token", session.get("token")).put("username", phone).put("password", code(phone, 1))
                .put("bindtype", 2).put("accounttype", 1).toString());
        stub("POST", "/account/getcode", new JSONObject().put("email", email).put("type", 7).toString());
        stub("POST", "/account/bindemail", new JSONObject().put("accountid", session.get("accountid"))
                .put("token", session.get("token")).put("username", name).put("password", password)
                .put("email", email).put("code", code(email, 7)).toString());
    }

    /**
     * The tests expect 0 from a login with the current password and a non-zero code from an old
     * one.
     */
    private static int loginCode(String name, String password) throws Exception {
        return stub("POST", "/account/newlogin", new JSONObject().put("username", name).put("password", password)
                .put("logintype", 1).put("accounttype", 8).toString()).getInt("code");
    }

    /** Opens the account centre and answers the labels it offers. */
    private List<String> accountCentre() throws Exception {
        M2SDK.accountInfo();
        // The dialog shows up later than accountInfo returns, so the test polls until it is
        // showing rather than reading it at once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(items.getItem(i).toString());
        }
        return labels;
    }

    private void choose(String label) throws Exception {
        // The centre is reopened on each choice, so the index comes from the labels as they are
        // now.
        int index = accountCentre().indexOf(label);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        // Idling the main looper runs the click handler and queues the screen it starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accountCentreBindsAPhoneAndThenOffersOnlyWhatIsLeft() throws Exception {
        startGameInitialized("{}");
        signIn("player01", "secret01");
        List<String> offered = accountCentre();
        // With a name-and-password account and nothing bound, all three of these options are
        // offered, in this order.
        assertEquals(List.of(game.getString(R.string.tab_bind_phone), game.getString(R.string.m2_title_bind_email),
                game.getString(R.string.m2_title_modify_pwd)), offered);
        choose(game.getString(R.string.tab_bind_phone));
        M2BindActivity bind = open(game, M2BindActivity.class, M2Const.REQUEST_BIND_ACCOUNT);
        // Opened from the phone option, the bind screen has a single tab.
        assertEquals(1, ((TabLayout) bind.findViewById(R.id.tablayout_login)).getTabCount());
        type(bind, R.id.input_phone_number, "13800002222");
        click(bind, R.id.btn_phone_code);
        // The send-code request finishes later, so the test waits until a code for this number and
        // type is recorded.
        waitFor(() -> !code("13800002222", 1).isEmpty());
        type(bind, R.id.input_sms_code, code("13800002222", 1));
        click(bind, R.id.btn_phone_login);
        waitFor(bind::isFinishing);
        returnResult(game, bind, M2Const.REQUEST_BIND_ACCOUNT);
        // Binding a phone must not log the game out.
        assertNull(last("onLogoutRespone"));
        assertFalse(accountCentre().contains(game.getString(R.string.tab_bind_phone)));
    }

    @Test
    public void guestBindsANameThatThenLogsInAndAStaleSessionMustSignInAgain() throws Exception {
        startGameInitialized("{}");
        M2SDK.login("{}");
        M2LoginActivity login = open(game, M2LoginActivity.class, M2Const.REQUEST_LOGIN);
        // The guest id is written to external storage, which needs this permission.
        shadowOf(game.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(login, R.id.btn_yk_login);
        waitFor(login::isFinishing);
        returnResult(game, login, M2Const.REQUEST_LOGIN);
        // Registering the name first makes the bind attempt below fail with the server's message.
        stub("POST", "/account/register", "{\"username\":\"taken01\",\"password\":\"secret01\"}");

        choose(game.getString(R.string.tab_bind_account));
        M2BindActivity bind = open(game, M2BindActivity.class, M2Const.REQUEST_BIND_ACCOUNT);
        type(bind, R.id.input_account_user, "taken01");
        type(bind, R.id.input_account_password, "secret02");
        click(bind, R.id.login);
        waitFor(() -> "account exists".equals(ShadowToast.getTextOfLatestToast()));
        // A failed bind keeps the screen open with its fields, so only the name is retyped below
        // and the password stays secret02.
        assertFalse(bind.isFinishing());
        type(bind, R.id.input_account_user, "bound01");
        click(bind, R.id.login);
        waitFor(bind::isFinishing);
        returnResult(game, bind, M2Const.REQUEST_BIND_ACCOUNT);

        choose(game.getString(R.string.tab_bind_phone));
        bind = open(game, M2BindActivity.class, M2Const.REQUEST_BIND_ACCOUNT);
        // This fresh login as bound01 proves the bind worked; the test expects it to leave the
        // game's own session stale.
        assertEquals(0, loginCode("bound01", "secret02"));
        type(bind, R.id.input_phone_number, "13800003333");
        // The code is typed without asking for one; the test expects this bind to end in the
        // logout callback with result "0", which tells the game to sign in again.
        type(bind, R.id.input_sms_code, "123456");
        click(bind, R.id.btn_phone_login);
        waitFor(bind::isFinishing);
        returnResult(game, bind, M2Const.REQUEST_BIND_ACCOUNT);
        assertEquals("0", last("onLogoutRespone").getString("result"));
    }

    @Test
    public void emailBindingNeedsTheCodeSentToTheEmail() throws Exception {
        startGameInitialized("{}");
        signIn("player01", "secret01");
        choose(game.getString(R.string.m2_title_bind_email));
        M2AccountSafeActivity safe = open(game, M2AccountSafeActivity.class, M2Const.REQUEST_BIND_EMAIL);
        type(safe, R.id.input_account_password, "secret01");
        type(safe, R.id.input_email, "p1@example.com");
        click(safe, R.id.btn_phone_code);
        waitFor(() -> !code("p1@example.com", M2Const.GET_CODE_BIND_EMAIL).isEmpty());
        String sent = code("p1@example.com", M2Const.GET_CODE_BIND_EMAIL);
        // Any code other than the sent one must be refused: when the sent code is 000000 it types
        // 111111, otherwise 000000.
        type(safe, R.id.input_sms_code, sent.equals("000000") ? "111111" : "000000");
        click(safe, R.id.btn_confirm);
        waitFor(() -> "wrong code".equals(ShadowToast.getTextOfLatestToast()));
        type(safe, R.id.input_sms_code, sent);
        click(safe, R.id.btn_confirm);
        waitFor(safe::isFinishing);
        // The bind screen reports success to its caller as RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(safe).getResultCode());
        assertFalse(accountCentre().contains(game.getString(R.string.m2_title_bind_email)));
    }

    @Test
    public void changedPasswordIsSavedTheGameSignsInAgainAndTheOldOneFails() throws Exception {
        startGameInitialized("{}");
        signIn("player01", "secret01");
        choose(game.getString(R.string.m2_title_modify_pwd));
        M2ModifyPwdActivity modify = open(game, M2ModifyPwdActivity.class);
        type(modify, R.id.input_account_password, "secret01");
        type(modify, R.id.input_account_password2, "secret02");
        click(modify, R.id.btn_confirm);
        // A changed password logs the game out, so the test waits for that callback.
        waitFor(() -> last("onLogoutRespone") != null);
        // The login helper stores the new password, so a later sign-in uses secret02.
        assertEquals("secret02", M2LoginUtil.getInstance().getPassword());
        assertTrue(loginCode("player01", "secret01") != 0);
        assertEquals(0, loginCode("player01", "secret02"));
    }

    /** From the login screen's "forgot password" to the screen after the account was checked. */
    private M2ForgetPassAccountActivity forgetPassword(String name) throws Exception {
        M2SDK.login("{}");
        M2LoginActivity login = open(game, M2LoginActivity.class, M2Const.REQUEST_LOGIN);
        ((TabLayout) login.findViewById(R.id.tablayout_login)).getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        click(login, R.id.text_forget_password);
        M2ForgetPassAccountActivity account = open(login, M2ForgetPassAccountActivity.class);
        type(account, R.id.input_account_user, name);
        click(account, R.id.btn_find_password);
        // Checking the account takes a server round trip; which screen follows depends on the
        // account's bindings, so the callers open the one they expect.
        waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
        return account;
    }

    @Test
    public void forgottenPasswordIsResetWithTheBoundPhonesCode() throws Exception {
        startGameInitialized("{}");
        serverAccount("player01", "secret01", "13800004444", "p1@example.com");
        M2ForgetPassAccountActivity account = forgetPassword("player01");
        M2ForgetPassActivity reset = open(account, M2ForgetPassActivity.class);
        // The bound phone is shown masked: of 13800004444 only the first three and last four
        // digits stay, giving 138****4444.
        assertEquals("138****4444", ((TextView) reset.findViewById(R.id.txt_bound_phone)).getText().toString());
        type(reset, R.id.input_phone_number, "13800004444");
        click(reset, R.id.btn_phone_code);
        waitFor(() -> !code("13800004444", M2Const.GET_CODE_PHONE_CHANGE_PWD).isEmpty());
        type(reset, R.id.input_sms_code, code("13800004444", M2Const.GET_CODE_PHONE_CHANGE_PWD));
        type(reset, R.id.input_new_password, "secret03");
        click(reset, R.id.btn_confirm);
        waitFor(() -> game.getString(R.string.tip_modify_pwd_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, loginCode("player01", "secret03"));
    }

    @Test
    public void withPhoneLoginOffABoundPhoneIsNotOfferedForTheReset() throws Exception {
        startGameInitialized("{\"loginlist\":[0,8]}");
        serverAccount("player01", "secret01", "13800004444", "p1@example.com");
        M2ForgetPassActivity reset = open(forgetPassword("player01"), M2ForgetPassActivity.class);
        TabLayout tabs = reset.findViewById(R.id.tablayout_find_pwd);
        // With this login list only the email tab is built, and the phone label is not in the
        // layout at all.
        assertEquals(1, tabs.getTabCount());
        assertEquals(reset.getString(R.string.tab_change_pwd_by_email), tabs.getTabAt(0).getText().toString());
        assertNull(reset.findViewById(R.id.txt_bound_phone));
        assertTrue(reset.findViewById(R.id.txt_bound_email) != null);
    }

    @Test
    public void accountWithoutBindingGoesToCustomerServicesFeedbackPage() throws Exception {
        startGameInitialized("{}");
        stub("POST", "/account/register", "{\"username\":\"player01\",\"password\":\"secret01\"}");
        M2ForgetPassAccountActivity account = forgetPassword("player01");
        M2ForgetPassNoBindActivity noBind = open(account, M2ForgetPassNoBindActivity.class);
        click(noBind, R.id.btn_goto_customer);
        M2WebDialog dialog = (M2WebDialog) ShadowDialog.getLatestDialog();
        String url = shadowOf((WebView) dialog.findViewById(R.id.dialog_web_view)).getLastLoadedUrl();
        // An account with no phone or email is sent to the feedback page, whose address starts
        // with the local test server and the feedback path.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + PORT + "/faq/feedback/0/"));
    }

    @Test
    public void realNameCheckOpensTheScreenThatCannotBeClosedUntilVerified() throws Exception {
        startGameInitialized("{\"realname\":2}");
        signIn("player01", "secret01");
        M2SDK.checkRealName();
        waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        M2RealNameActivity realName = open(game, M2RealNameActivity.class, M2Const.REQUEST_REAL_NAME);
        // Until the name is verified the close button leaves the screen open.
        click(realName, R.id.btn_close);
        assertFalse(realName.isFinishing());
        type(realName, R.id.input_name, "Li Lei");
        type(realName, R.id.input_id_card_number, "11010519491231002X");
        click(realName, R.id.btn_confirm);
        waitFor(realName::isFinishing);

        // Once verified, a second check must start no screen; settle lets any pending work run
        // before that is checked.
        M2SDK.checkRealName();
        settle();
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }
}
