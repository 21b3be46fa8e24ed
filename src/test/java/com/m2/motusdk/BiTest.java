/*
 * Checks how BI reports reach the server and how often: install once for good, start-up, register
 * and login once per run, and other named events each time. Every check goes through sent, which
 * makes a call, waits until the server has kept enough reports of that kind, then lets pending
 * work finish and asserts the exact count, so a late duplicate also fails the test. restart clears
 * the once-a-run flags by reflection so a test can act as a new process without losing what the
 * SDK stored.
 */
package com.m2.motusdk;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BiTest extends GameHarness {

    private void start() throws Exception {
        restart();
        startGameInitialized("{}");
    }

    /** The once-a-run flags as a new process starts them. */
    private static void restart() throws Exception {
        // Only these three flags are cleared; whatever keeps install from being sent twice is left
        // alone.
        for (String flag : new String[]{"biStartupSent", "biRegisterSent", "biLoginSent"}) {
            setStatic(M2BiUtil.class, flag, false);
        }
    }

    private static JSONArray reports(String kind) throws Exception {
        // The stub server answers with the reports it kept of one kind.
        return stub("GET", "/stub/reports?kind=" + kind, null).getJSONArray("reports");
    }

    /** Sends, lets the answer land, and checks how many reports of that kind the server kept. */
    private static void sent(int expected, String kind, Runnable call) throws Exception {
        call.run();
        waitFor(() -> reports(kind).length() >= expected);
        settle();
        assertEquals(expected, reports(kind).length());
    }

    @Test
    public void installOnceForGoodStartUpOnceARun() throws Exception {
        start();
        sent(1, "install", () -> M2SDK.sendBiEvent(M2SDK.BI.INSTALL));
        sent(1, "install", () -> M2SDK.sendBiEvent(M2SDK.BI.INSTALL));
        sent(1, "startup", () -> M2SDK.sendBiEvent(M2SDK.BI.START_UP));
        sent(1, "startup", () -> M2SDK.sendBiEvent(M2SDK.BI.START_UP));
        JSONObject context = reports("install").getJSONObject(0).getJSONObject("context");
        assertEquals("test-android-id", context.getString("_deviceid"));
        assertEquals("", context.getString("_imei"));
        assertEquals("", context.getString("_oaid"));
        // The timestamp must be within a minute of the test's clock.
        assertEquals(System.currentTimeMillis(), context.getLong("_timestamp"), 60_000);

        restart();
        // After the restart install stays at one report, while start-up is sent once more and
        // reaches two.
        sent(1, "install", () -> M2SDK.sendBiEvent(M2SDK.BI.INSTALL));
        sent(2, "startup", () -> M2SDK.sendBiEvent(M2SDK.BI.START_UP));
    }

    @Test
    public void biEventsRouteByNameAndOtherTypesAreOnlyLogged() throws Exception {
        start();
        for (int i = 0; i < 2; i++) {
            // Run twice, so the second register and login calls in the loop must add nothing.
            sent(1, "register", () -> M2SDK.sendEvent(M2SDK.EVENT_BI, "register", "x"));
            sent(1, "loggedin", () -> M2SDK.sendEvent(M2SDK.EVENT_BI, "login", "x"));
        }
        sent(1, "event", () -> M2SDK.sendEvent(M2SDK.EVENT_BI, "level_up", "5"));
        JSONObject event = reports("event").getJSONObject(0);
        assertEquals("level_up", event.getString("what"));
        assertEquals("5", event.getJSONObject("context").getString("_eventparam1"));
        // An event type other than EVENT_BI is only logged, so the count stays at one.
        sent(1, "event", () -> M2SDK.sendEvent("adjustEvent", "level_up", "6"));
    }

    @Test
    public void aRefusedReportIsSentAgainNextTime() throws Exception {
        start();
        String key = M2Data.biAppKey;
        // With an empty app key the server keeps nothing; restoring it and sending again must then
        // give one report each, so a refused report does not count as sent.
        M2Data.biAppKey = "";
        sent(0, "install", () -> M2SDK.sendBiEvent(M2SDK.BI.INSTALL));
        sent(0, "startup", () -> M2SDK.sendBiEvent(M2SDK.BI.START_UP));
        M2Data.biAppKey = key;
        sent(1, "install", () -> M2SDK.sendBiEvent(M2SDK.BI.INSTALL));
        sent(1, "startup", () -> M2SDK.sendBiEvent(M2SDK.BI.START_UP));
    }
}
