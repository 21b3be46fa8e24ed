/*
 * Exercises M2SDK.share under Robolectric. The sharelist in the game config decides the path: with
 * a list, share opens the M2ShareActivity panel showing buttons for supported listed targets; with
 * none, it goes straight to the system chooser. image() writes a three-byte file into the files
 * dir and builds the share JSON pointing at it. panel() shares that JSON and returns the opened
 * screen. Outcomes are checked through onShareRespone callbacks, toasts, started intents and the
 * copied file.
 */
package com.m2.motusdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;

public class ShareTest extends GameHarness {

    private String image(String name) throws Exception {
        File file = new File(game.getFilesDir(), name);
        // The fixed bytes {1, 2, 3} let the save test compare the album copy with its source.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return "{\"shareType\":\"image\",\"imageName\":\"" + file.getPath() + "\"}";
    }

    private M2ShareActivity panel(String json) throws Exception {
        // Rewinds lastClickTime 10 seconds before every share, so a second panel opened in the
        // same test starts as if no button had been clicked recently.
        setStatic(com.m2.motusdk.utils.ButtonsUtil.class, "lastClickTime", -10_000L);
        M2SDK.share(json);
        return open(game, M2ShareActivity.class);
    }

    @Test
    public void shareListShowsEnabledTargetsAndSaveCopiesToTheAlbum() throws Exception {
        // Of the four listed targets, only save and Facebook get visible buttons. Wechat and qq
        // are listed yet hidden, and the unlisted Instagram and Twitter buttons are hidden as
        // well.
        startGameInitialized("{\"sharelist\":[\"save\",\"facebook\",\"wechat\",\"qq\"]}");
        M2ShareActivity screen = panel(image("shot.png"));
        int[] shown = {R.id.btn_save, R.id.btn_fb};
        int[] hidden = {R.id.btn_ins, R.id.btn_twitter, R.id.btn_weixin, R.id.btn_qq};
        for (int id : shown) assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        for (int id : hidden) assertEquals(View.GONE, screen.findViewById(id).getVisibility());

        // Saving copies the image into the public Pictures directory under the same file name and
        // hands the path to the media scanner. It also shows tip_save_album_success and finishes
        // the panel.
        screen.findViewById(R.id.btn_save).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shot.png");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        assertEquals(game.getString(R.string.tip_save_album_success), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // A source path that does not exist makes the save show error_save_album instead.
        panel("{\"shareType\":\"image\",\"imageName\":\"/no/such.png\"}").findViewById(R.id.btn_save).performClick();
        assertEquals(game.getString(R.string.error_save_album), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookAndInstagramWithoutTheirAppsFailWithATip() throws Exception {
        startGameInitialized("{\"sharelist\":[\"facebook\",\"instagram\"]}");
        // With no Facebook app installed, the share reports result "-1" and a tip toast. The
        // looper is drained first because both arrive through posted work.
        panel(image("fb.png")).findViewById(R.id.btn_fb).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("-1", last("onShareRespone").getString("result"));
        assertEquals(game.getString(R.string.tip_share_fail_with_no_facebook), ShadowToast.getTextOfLatestToast());

        panel(image("ins.png")).findViewById(R.id.btn_ins).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The Instagram attempt adds exactly one more report, bringing the total to 2, with the
        // same "-1" result and its own tip.
        assertEquals(2, count("onShareRespone"));
        assertEquals("-1", last("onShareRespone").getString("result"));
        assertEquals(game.getString(R.string.tip_share_fail_with_no_instagram), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookImageShareAsksToPublishAndFailsWhenThatIsNotGranted() throws Exception {
        startGameInitialized("{\"sharelist\":[\"facebook\"]}");
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Installing the com.facebook.katana package lets the image share go on to a Facebook
        // login started for result.
        shadowOf(game.getPackageManager()).installPackage(facebook);
        panel(image("fb.png")).findViewById(R.id.btn_fb).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(game).getNextStartedActivityForResult();
        Parcelable request = signIn.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // getPermissions on the login request is not public, so reflection reads it; the only
        // permission asked is publish_actions.
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        assertEquals(Collections.singleton("publish_actions"), permissions.invoke(request));

        // The returned token holds only public_profile. It is wrapped through the non-public
        // LoginClient.Result.createTokenResult and delivered with RESULT_OK. Because
        // publish_actions is missing from the token, the share reports "-1".
        AccessToken token = new AccessToken("token", FacebookSdk.getApplicationId(), "user-1",
                Collections.singleton("public_profile"), null, null, null, null, null, null);
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        shadowOf(game).receiveResult(signIn.intent, Activity.RESULT_OK, data);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("-1", last("onShareRespone").getString("result"));
    }

    @Test
    public void noShareListOpensTheSystemChooserAndItsReturnIsSuccess() throws Exception {
        startGameInitialized("{}");
        M2SDK.share(image("chooser.png"));
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(1036, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.m2.example.M2FileProvider/m2_files/chooser.png", uri.toString());

        // Even a RESULT_CANCELED return from the chooser is reported as result "0", and only once.
        shadowOf(game).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("0", last("onShareRespone").getString("result"));
        assertEquals(1, count("onShareRespone"));
    }
}
