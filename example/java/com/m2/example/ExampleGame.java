package com.m2.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.m2.motusdk.M2SDK;
import com.m2.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example game under Robolectric against the stand-in server (mvn test -Dtest=ExampleGame):
 * the game starts the SDK, signs in as a guest, reports its start-up and logs out, and prints every
 * answer of the SDK as "[game] ...".
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() throws Exception {
        StubServer.start(18089);
        Robolectric.buildActivity(GameActivity.class).setup();
        run(2000);
        M2SDK.sendBiEvent(M2SDK.BI.START_UP);
        M2SDK.login("{}");
        run(2000);
        M2SDK.logout("{}");
        run(500);
    }

    /** Lets the SDK's requests come back and their answers reach the game. */
    private static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
