/*
 * Tests of the SDK's payment path, run through the example game. M2SDK.pay keeps the order in
 * preferences under GP_ORI_ORDER_LIST and answers the game through its onPayRespone call. Purchase
 * updates are fed straight into GoogleBillingUtil.onPurchasesUpdated, as the billing library would
 * deliver them. stored() reads the kept orders back, and the stub server's /stub/charged endpoint
 * tells whether the charge server accepted an order. Each step counts onPayRespone calls before
 * and after. settle() is used where the check is that no further answer arrives.
 */
package com.m2.motusdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.m2.motusdk.billing.GoogleBillingUtil;
import com.m2.motusdk.billing.GoogleBillingUtil.GoogleBillingListenerTag;
import com.m2.motusdk.billing.OnGoogleBillingListener;
import com.m2.motusdk.utils.PreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

public class BillingTest extends GameHarness {
    /**
     * Counts onFail callbacks tagged CONSUME from the listener added in the last test, so each
     * consume attempt adds one; a fresh test instance starts it at zero.
     */
    private int consumes;

    /**
     * Only orderId and productId vary, so order("o1", "gems") gives
     * {"orderId":"o1","productId":"gems",...} with fixed name, price and extra.
     */
    private static String order(String orderId, String productId) {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId
                + "\",\"productName\":\"Gems\",\"price\":\"0.99\",\"extra\":\"x\"}";
    }

    /**
     * Waits for exactly one new answer, checks that it names this order's ids, and returns its
     * result field.
     */
    private String payAnswered(String orderId, String productId) throws Exception {
        // Taken before the call, so an answer from an earlier order cannot satisfy the wait.
        int n = count("onPayRespone");
        M2SDK.pay(order(orderId, productId));
        waitFor(() -> count("onPayRespone") == n + 1);
        JSONObject a = last("onPayRespone");
        assertEquals(orderId, a.getString("orderId"));
        assertEquals(productId, a.getString("productId"));
        return a.getString("result");
    }

    private String stored() {
        // The "[]" default means a store with no saved list reads as an empty array, and the
        // contains checks on it come out false.
        return PreferencesUtils.getString(game, M2Const.KEY.GP_ORI_ORDER_LIST, "[]");
    }

    private static boolean charged(String orderId) throws Exception {
        // Asks the stub server whether the charge server recorded a charge for this order id.
        return stub("GET", "/stub/charged?orderid=" + orderId, null).getBoolean("charged");
    }

    /** Play reports a purchase (or a failure) for the order, as the billing flow would. */
    private static void update(int code, String orderId, String productId, String token, int state) throws Exception {
        Purchase p = new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":" + state + ",\"obfuscatedAccountId\":\"" + orderId
                + "\",\"acknowledged\":false}", "sig");
        // Only an OK code carries the purchase; any other code delivers a null list, so its ids
        // are ignored.
        GoogleBillingUtil.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(),
                code == BillingResponseCode.OK ? Collections.singletonList(p) : null);
    }

    @Test
    public void payAnswersEachOrderAsUnpaid() throws Exception {
        startGameInitialized("{}");
        // The stub server issues the order id the way the game's own server would.
        String a = stub("POST", "/stub/order", "{\"productid\":\"gems\"}").getString("orderid");
        String b = stub("POST", "/stub/order", "{\"productid\":\"coins\"}").getString("orderid");
        assertEquals("-1", payAnswered(a, "gems"));
        assertEquals("-1", payAnswered(b, "coins"));
        // After settling, still two answers: no late third answer arrived, and neither order was
        // charged.
        settle();
        assertEquals(2, count("onPayRespone"));
        assertFalse(charged(a) || charged(b));
    }

    @Test
    public void requestProductInfoIsAnsweredWithTheFailure() throws Exception {
        startGameInitialized("{}");
        // A one-element array lets the callback lambda store the answer, because captured locals
        // must be effectively final.
        final String[] answer = {null};
        M2SDK.requestProductInfo("gems", result -> answer[0] = result);
        waitFor(() -> answer[0] != null);
        JSONObject a = new JSONObject(answer[0]);
        assertEquals("-1", a.getString("result"));
        assertEquals("gems", a.getString("productId"));
    }

    @Test
    public void checkOrderAnswersEachStoredOrderAndKeepsThem() throws Exception {
        startGameInitialized("{}");
        // Seeds the store directly with two orders, as if both were left over from earlier
        // purchases.
        PreferencesUtils.putString(game, M2Const.KEY.GP_ORI_ORDER_LIST,
                "[" + order("o1", "gems") + "," + order("o2", "coins") + "]");
        M2SDK.checkOrder("{}");
        waitFor(() -> count("onPayRespone") == 2);
        // The joined call log doubles as the failure message, so a missing order shows what was
        // received.
        String calls = String.join("\n", game.calls);
        assertTrue(calls, calls.contains("\"orderId\":\"o1\"") && calls.contains("\"orderId\":\"o2\""));
        assertEquals("-1", last("onPayRespone").getString("result"));
        assertTrue(stored().contains("o1") && stored().contains("o2"));
    }

    @Test
    public void cancelRemovesTheCurrentOrderAndErrorAnswersMinusTwo() throws Exception {
        startGameInitialized("{}");
        payAnswered("o1", "gems");
        payAnswered("o2", "coins");
        // With USER_CANCELED the purchase list is null, so the answer names o2 because it is the
        // latest paid order, and only o2 is dropped from the store.
        update(BillingResponseCode.USER_CANCELED, "o2", "coins", "t", 1);
        waitFor(() -> count("onPayRespone") == 3);
        assertEquals("1", last("onPayRespone").getString("result"));
        assertEquals("o2", last("onPayRespone").getString("orderId"));
        assertTrue(stored().contains("o1") && !stored().contains("o2"));
        // A plain listener calling onError answers at once with "-2", still for o2, so no wait is
        // needed before the check.
        new OnGoogleBillingListener().onError(GoogleBillingListenerTag.PURCHASE, true);
        assertEquals("-2", last("onPayRespone").getString("result"));
        assertEquals("o2", last("onPayRespone").getString("orderId"));
    }

    @Test
    public void purchaseIsConsumedAndPaidOnlyOnceTheChargeServerAccepts() throws Exception {
        startGameInitialized("{}");
        // The subclass calls super, so the default handling still runs after the CONSUME failure
        // is counted.
        GoogleBillingUtil.getInstance().addOnGoogleBillingListener(null, new OnGoogleBillingListener() {
            @Override
            public void onFail(GoogleBillingListenerTag tag, int code, boolean first) {
                consumes += tag == GoogleBillingListenerTag.CONSUME ? 1 : 0;
                super.onFail(tag, code, first);
            }
        });
        String id = stub("POST", "/stub/order", "{\"productid\":\"gems\"}").getString("orderid");
        payAnswered(id, "gems");
        payAnswered("later", "gems"); // the purchase below is still matched to its own order
        // pending: not sent to the charge server, not answered
        update(BillingResponseCode.OK, id, "gems", "pending-" + id, 4);
        // State 4 is pending, so no answer comes and the count stays at the two pay answers.
        settle();
        assertEquals(2, count("onPayRespone"));
        // refused (wrong product): failure, not consumed, order kept
        update(BillingResponseCode.OK, id, "coins", "bad-" + id, 1);
        // A product that differs from the order's (coins against gems) is refused: "-1" for id,
        // the order is kept, nothing is charged and no consume is attempted.
        waitFor(() -> count("onPayRespone") == 3);
        assertEquals("-1", last("onPayRespone").getString("result"));
        assertEquals(id, last("onPayRespone").getString("orderId"));
        assertTrue(stored().contains(id));
        assertFalse(charged(id));
        assertEquals(0, consumes);
        // accepted: paid, consumed, order removed
        update(BillingResponseCode.OK, id, "gems", "good-" + id, 1);
        // The matching product is charged, answered "0" and consumed once.
        waitFor(() -> count("onPayRespone") == 4);
        assertEquals("0", last("onPayRespone").getString("result"));
        assertEquals(id, last("onPayRespone").getString("orderId"));
        assertTrue(charged(id));
        // Reads as: id is gone from the store and "later" is still there.
        assertFalse(stored().contains(id) || !stored().contains("later"));
        assertEquals(1, consumes);
        // the same purchase again (its consume failed): consumed again, not paid twice
        update(BillingResponseCode.OK, id, "gems", "good-" + id, 1);
        settle();
        assertEquals(4, count("onPayRespone"));
        assertEquals(2, consumes);
    }
}
