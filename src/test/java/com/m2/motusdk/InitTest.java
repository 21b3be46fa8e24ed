/*
 * Tests of SDK start-up in the example game. The config served by the stub server decides which
 * logins are open, whether the user agreement dialog comes before onInitSuccess, and what
 * getSDKInfo reports. The agreement tests drive the M2WebDialog, and the AlertDialog shown after a
 * refusal, through ShadowDialog. Init is only reported once the agreement is accepted.
 */
package com.m2.motusdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;

import com.facebook.FacebookSdk;
import com.m2.motusdk.utils.PreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InitTest extends GameHarness {

    @Test
    public void initReadsSettingsAndConfigThenReportsSdkInfo() throws Exception {
        // With loginlist [8,1] the test expects account and phone login on, Facebook off and
        // switch_guest "false".
        startGameInitialized("{\"loginlist\":[8,1]}");
        JSONObject info = last("onInitSuccess");
        assertEquals("false", info.getString("switch_guest"));
        assertEquals("1.4.3", info.getString("version"));
        // Game id 1001 and channel 1 are not in the served config, so they come from the game's
        // own settings.
        assertEquals(1001, M2Data.m2SDKgameId);
        assertEquals(1, M2Data.channelId);
        // The account server address resolves to the stub server's /account path.
        assertEquals("http://127.0.0.1:" + PORT + "/account", M2Data.M2_URL);
        assertTrue(M2Data.isOpenAccountLogin && M2Data.isOpenPhone && !M2Data.isOpenFbLogin);
        assertTrue(FacebookSdk.isInitialized());
        assertEquals(1, count("onInitSuccess"));
    }

    @Test
    public void agreementShownFirstAndAgreeContinues() throws Exception {
        // With useragr 1, the agreement dialog opens first and init waits for it.
        startGame("{\"useragr\":1}");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof M2WebDialog && dialog.isShowing());
        assertNull(last("onInitSuccess"));
        dialog.findViewById(R.id.positiveTextView).performClick();
        waitFor(() -> last("onInitSuccess") != null);
        // Agreeing is persisted under MT_HAS_ACCEPT_AGREEMENT.
        assertTrue(PreferencesUtils.getBoolean(game, M2Const.KEY.MT_HAS_ACCEPT_AGREEMENT, false));
    }

    @Test
    public void disagreeThenAgreeContinues() throws Exception {
        startGame("{\"useragr\":1}");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Refusing shows an AlertDialog; its positive button goes back to agreeing and init
        // continues.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeTextView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> last("onInitSuccess") != null);
    }

    @Test
    public void disagreeAndExitFinishesTheGame() throws Exception {
        startGame("{\"useragr\":1}");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeTextView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Its negative button finishes the game; settling then confirms that init never reports.
        waitFor(() -> game.isFinishing());
        settle();
        assertNull(last("onInitSuccess"));
    }

    @Test
    public void openAgreementShowsTheAgreementPageAndAgreeCallsBack() throws Exception {
        startGameInitialized("{}");
        final String[] answer = {null};
        M2SDK.openAgreement(result -> answer[0] = result);
        M2WebDialog dialog = (M2WebDialog) ShadowDialog.getLatestDialog();
        String url = shadowOf((WebView) dialog.findViewById(R.id.dialog_web_view)).getLastLoadedUrl();
        // The agreement page is loaded from the server's /faq/gameprompt/ path.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + PORT + "/faq/gameprompt/"));
        WebView web = dialog.findViewById(R.id.dialog_web_view);
        // A finished load of the same page with a trailing slash starts nothing.
        shadowOf(web).getWebViewClient().onPageFinished(web, url + "/");
        assertNull(shadowOf(game).getNextStartedActivity());
        // A finished load of any other address hands it to an outside activity as the intent's
        // data, and the web view is left at the agreement page's slash address.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:" + PORT + "/other");
        assertEquals("http://127.0.0.1:" + PORT + "/other", shadowOf(game).getNextStartedActivity().getDataString());
        assertEquals(url + "/", shadowOf(web).getLastLoadedUrl());
        dialog.findViewById(R.id.positiveTextView).performClick();
        // Agreeing answers the callback with an empty string and closes the dialog.
        assertEquals("", answer[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sdkInfoBeforeTheConfigFallsBackToTheLastStoredConfig() throws Exception {
        startGameInitialized("{\"loginlist\":[8]}");
        // With hasReadConfig cleared, getSDKInfo reports the stored config's switch_guest rather
        // than the isOpenGuest flag forced here.
        M2Data.hasReadConfig = false;
        M2Data.isOpenGuest = true;
        assertEquals("false", new JSONObject(M2SDK.getSDKInfo()).getString("switch_guest"));
    }
}
