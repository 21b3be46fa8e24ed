package com.m2.motusdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import com.m2.example.GameActivity;
import com.m2.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The example game against the stand-in server, as each test starts it: the game records what the
 * SDK tells it, results of the SDK's screens go back through the game's onActivityResult.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
    static final int PORT = 18089;
    protected TestGame game;

    public static class TestGame extends GameActivity {
        public final List<String> calls = new ArrayList<>();

        @Override
        protected void print(String call, String json) {
            calls.add(call + " " + json);
        }
    }

    @BeforeClass
    public static void startServer() {
        StubServer.start(PORT);
    }

    @Before
    public void resetProcess() throws Exception {
        stub("POST", "/stub/reset", "{}");
        // a new process: the SDK's statics start over, as the device's id is there
        setStatic(M2Data.class, "isInitDataSuccess", false);
        setStatic(M2Data.class, "hasReadConfig", false);
        setStatic(com.m2.motusdk.utils.ButtonsUtil.class, "lastClickTime", -10_000L);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-android-id");
        // FileProvider's cached roots name the first test's files folder
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Serves this game config and starts the game. */
    protected void startGame(String config) throws Exception {
        stub("POST", "/stub/config", config);
        game = Robolectric.buildActivity(TestGame.class).setup().get();
    }

    protected void startGameInitialized(String config) throws Exception {
        startGame(config);
        waitFor(() -> last("onInitSuccess") != null);
    }

    /** The JSON of the last call of that name the game received, or null. */
    protected JSONObject last(String call) throws Exception {
        for (int i = game.calls.size() - 1; i >= 0; i--) {
            if (game.calls.get(i).startsWith(call + " ")) {
                String json = game.calls.get(i).substring(call.length() + 1);
                return new JSONObject(json.isEmpty() ? "{}" : json);
            }
        }
        return null;
    }

    protected int count(String call) {
        int n = 0;
        for (String c : game.calls) {
            n += c.startsWith(call + " ") ? 1 : 0;
        }
        return n;
    }

    /** Runs the main thread until the condition holds (the SDK's requests come back off it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the requests in flight finish, for checks that something did not happen. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 700;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The screen that the activity started for a result, created and shown. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, Class<T> type, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertTrue("no screen started", started != null && started.requestCode == requestCode);
        assertTrue(started.intent.getComponent().getClassName(),
                started.intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** The screen that the activity started without a result, created and shown. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started", started != null
                && started.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands a finished screen's result back to the activity that started it. */
    static void returnResult(Activity to, Activity screen, int requestCode) {
        assertTrue("screen still open", screen.isFinishing());
        Intent request = new Intent(screen.getIntent());
        shadowOf(to).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** A player's tap: after the debounce time, then what it posted runs. */
    static void click(Activity screen, int id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Registers the account on the server and signs in with it on the login screen. */
    protected void signIn(String account, String password) throws Exception {
        stub("POST", "/account/register", new JSONObject().put("username", account).put("password", password).toString());
        M2SDK.login("{}");
        M2LoginActivity login = open(game, M2LoginActivity.class, M2Const.REQUEST_LOGIN);
        ((TabLayout) login.findViewById(R.id.tablayout_login)).getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        type(login, R.id.input_account_user, account);
        type(login, R.id.input_account_password, password);
        click(login, R.id.login);
        waitFor(login::isFinishing);
        returnResult(game, login, M2Const.REQUEST_LOGIN);
    }

    /** Calls the stand-in's admin or server endpoints as the game's own server or a tester would. */
    static JSONObject stub(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null && method.equals("POST")) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    static String code(String to, int type) throws Exception {
        return stub("GET", "/stub/code?to=" + to + "&type=" + type, null).getString("code");
    }
}
