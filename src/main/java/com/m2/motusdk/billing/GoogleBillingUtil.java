/*
 * Sells Google Play one-time products over one shared BillingClient and lets the charge server
 * decide whether each purchase counts. purchaseInApp stores the order, looks up the product and
 * opens the Play purchase screen. Purchases then arrive through onPurchasesUpdated or
 * queryPurchasesInApp, and both pass each one to handlePurchase, which posts it to the server. On
 * code 0, onChargeResult records the token, consumes or acknowledges the purchase, drops the
 * stored order and answers the game. Stored orders and accepted tokens are JSON arrays in
 * preferences, read and rewritten whole on each change; until build has connected the client,
 * entry points answer with notReadyCode.
 */
package com.m2.motusdk.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.m2.motusdk.M2CommonCallback;
import com.m2.motusdk.M2Const;
import com.m2.motusdk.M2Data;
import com.m2.motusdk.M2SDKUtil;
import com.m2.motusdk.OrderInfo;
import com.m2.motusdk.utils.PreferencesUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Google Play 内购 (INAPP). 订单在支付开始时存入 M2Const.KEY.GP_ORI_ORDER_LIST, launchBillingFlow 用
 * obfuscatedAccountId 带上 orderId. 每个 PURCHASED 的购买先交给充值服务器 (/google/pay) 验证, 服务器
 * 返回 {"code":0} 后才消耗/确认、移除订单并回给游戏 "0"; 否则不消耗、订单保留、回给游戏 "-1".
 * 服务器已确认但消耗失败的 token 记在 KEY_ACCEPTED_TOKENS, 下次查询时只补消耗, 不再重复发货.
 * 所有对游戏回调和 BillingClient 的调用都在主线程.
 */
public class GoogleBillingUtil implements PurchasesUpdatedListener {
    private static final String TAG = "GoogleBillingUtil";
    /**
     * Preference key for a JSON array of tokens the server accepted whose consume or acknowledge
     * has not yet succeeded; onQueryPurchases keeps only those Play still reports as owned.
     */
    private static final String KEY_ACCEPTED_TOKENS = "gp_accepted_token_list";

    public enum GoogleBillingListenerTag {QUERY, PURCHASE, SETUP, CONSUME, ACKNOWLEDGE}

    /**
     * Created on the first getInstance call, with no locking.
     */
    private static GoogleBillingUtil mInstance;
    private static String[] inAppSkus, subsSkus;
    /**
     * True: a verified purchase is consumed so it can be bought again. False: it is only
     * acknowledged, when isAutoAcknowledgePurchase allows, and a purchase Play reports as
     * acknowledged counts as finished.
     */
    private static boolean isAutoConsumeAsync = true;
    private static boolean isAutoAcknowledgePurchase = true;
    /**
     * Set by recheckReceipt while the client is not ready; the next setup that returns OK clears
     * it and runs the purchase query once.
     */
    private static boolean isRecheck = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Tokens with a server call in flight, added in handlePurchase and removed in onChargeResult;
     * both only run on the main thread.
     */
    private final Set<String> verifyingTokens = new HashSet<>();
    /**
     * Never null, because addOnGoogleBillingListener ignores a null listener and keeps this one.
     */
    private OnGoogleBillingListener mListener = new OnGoogleBillingListener();
    private BillingClient billingClient;
    private Context mContext;
    /**
     * Order of the latest purchaseInApp call; findOrder matches it before stored orders, and
     * answerStoredOrders neither removes nor answers it after a successful query.
     */
    private OrderInfo mOrderInfo;
    /**
     * Result of the last setup, reset to SERVICE_DISCONNECTED on disconnect or onDestroy;
     * notReadyCode reads it.
     */
    private int setupCode = BillingResponseCode.SERVICE_DISCONNECTED;

    private GoogleBillingUtil() {
    }

    public static GoogleBillingUtil getInstance() {
        if (mInstance == null) mInstance = new GoogleBillingUtil();
        return mInstance;
    }

    public static void setSkus(String[] inAppSkus, String[] subsSkus) {
        GoogleBillingUtil.inAppSkus = inAppSkus;
        GoogleBillingUtil.subsSkus = subsSkus;
    }

    public static void setIsAutoConsumeAsync(boolean isAutoConsumeAsync) {
        GoogleBillingUtil.isAutoConsumeAsync = isAutoConsumeAsync;
    }

    public static void setIsAutoAcknowledgePurchase(boolean isAutoAcknowledgePurchase) {
        GoogleBillingUtil.isAutoAcknowledgePurchase = isAutoAcknowledgePurchase;
    }

    /** 连接成功后 (已连接则立即) 查询已拥有的购买, 完成存储的订单 */
    public static void recheckReceipt() {
        // When the client is not ready the query waits on isRecheck and runs only after a later
        // build reaches an OK setup.
        if (mInstance != null && mInstance.isReady()) mInstance.queryPurchasesInApp(null);
        else isRecheck = true;
    }

    public GoogleBillingUtil addOnGoogleBillingListener(Activity activity, OnGoogleBillingListener listener) {
        // Only the application context is kept, so the singleton holds no Activity.
        if (activity != null) mContext = activity.getApplicationContext();
        if (listener != null) mListener = listener;
        return this;
    }

    public GoogleBillingUtil build(Activity activity) {
        mContext = activity.getApplicationContext();
        // A client that exists but is not ready is ended and replaced, while a ready one is kept,
        // so repeated build calls do not reconnect a working client.
        if (billingClient != null && !billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
        if (billingClient == null) {
            final BillingClient client = BillingClient.newBuilder(mContext)
                    .enablePendingPurchases().setListener(this).build();
            billingClient = client;
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(final BillingResult result) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // Ignores callbacks from a client that a later build replaced or that
                            // onDestroy cleared.
                            if (client != billingClient) return;
                            setupCode = result.getResponseCode();
                            Log.d(TAG, "setup finished: " + setupCode + " " + result.getDebugMessage());
                            // On setup failure the product preload and any waiting recheck are
                            // skipped; isRecheck stays set for the next successful setup.
                            if (setupCode != BillingResponseCode.OK) {
                                mListener.onFail(GoogleBillingListenerTag.SETUP, setupCode, true);
                                return;
                            }
                            mListener.onSetupSuccess(true);
                            querySkus(BillingClient.SkuType.INAPP, inAppSkus);
                            querySkus(BillingClient.SkuType.SUBS, subsSkus);
                            if (isRecheck) {
                                isRecheck = false;
                                queryPurchasesInApp(null);
                            }
                        }
                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (client != billingClient) return;
                            // No reconnect is tried here; notReadyCode now reports
                            // SERVICE_DISCONNECTED.
                            setupCode = BillingResponseCode.SERVICE_DISCONNECTED;
                            mListener.onBillingServiceDisconnected();
                        }
                    });
                }
            });
        }
        return this;
    }

    private void querySkus(final String type, String[] skus) {
        // A null or empty list is skipped, so configuring only one product type queries only that
        // type.
        if (skus == null || skus.length == 0) return;
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(type)
                .setSkusList(Arrays.asList(skus)).build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                if (result.getResponseCode() == BillingResponseCode.OK && list != null) {
                    mListener.onQuerySuccess(type, list, true);
                } else {
                    mListener.onFail(GoogleBillingListenerTag.QUERY, result.getResponseCode(), true);
                }
            }
        });
    }

    /** 回调 JSON: 成功 {"result":"0","code":"0","productId","title","description","price","priceAmountMicros","priceCurrencyCode","type"}, 失败 {"result":"-1","code":<responseCode>,"productId"} */
    public void requestProductInfo(final String productId, final M2CommonCallback callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // When not connected, the callback is answered at once with notReadyCode instead
                // of waiting for a connection.
                if (!isReady()) {
                    callback.onResult(productJson(productId, notReadyCode(), null));
                    return;
                }
                try {
                    querySku(productId, new SkuAnswer() {
                        @Override
                        public void onSku(int code, SkuDetails sku) {
                            callback.onResult(productJson(productId, code, sku));
                        }
                    });
                } catch (Exception e) {
                    // An exception while starting the query still answers the callback once, with
                    // ERROR.
                    Log.e(TAG, "requestProductInfo error", e);
                    callback.onResult(productJson(productId, BillingResponseCode.ERROR, null));
                }
            }
        });
    }

    /**
     * Results reach the game through answer after the server replies, or through mListener on
     * failure or cancel.
     */
    public void purchaseInApp(final Activity activity, final String productId, final OrderInfo orderInfo) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    // The order becomes current before validation, so even a rejected order is
                    // what findOrder and answerStoredOrders treat as current.
                    mOrderInfo = orderInfo;
                    if (activity != null) mContext = activity.getApplicationContext();
                    // A missing order, product id or order id fails with DEVELOPER_ERROR before
                    // anything is stored.
                    if (orderInfo == null || TextUtils.isEmpty(productId) || TextUtils.isEmpty(orderInfo.orderId)) {
                        onPurchaseFail(BillingResponseCode.DEVELOPER_ERROR);
                        return;
                    }
                    // Stored before the readiness check, so an order attempted while disconnected
                    // stays in the list for a later query to answer.
                    saveOriginalOrderInfo(orderInfo);
                    if (!isReady()) {
                        onPurchaseFail(notReadyCode());
                        return;
                    }
                    querySku(productId, new SkuAnswer() {
                        @Override
                        public void onSku(int code, SkuDetails sku) {
                            launchBillingFlow(activity, orderInfo, code, sku);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "purchaseInApp error", e);
                    mListener.onError(GoogleBillingListenerTag.PURCHASE, true);
                }
            }
        });
    }

    private void launchBillingFlow(Activity activity, OrderInfo orderInfo, int code, SkuDetails sku) {
        try {
            // A non-OK code from querySku, such as ITEM_UNAVAILABLE, skips the launch and reaches
            // onPurchaseFail with that same code.
            if (code == BillingResponseCode.OK) {
                // The order id rides in the account identifiers of the flow, which is how
                // findOrder later matches the returned Purchase to this order.
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(sku)
                        .setObfuscatedAccountId(orderInfo.orderId).build();
                code = billingClient.launchBillingFlow(activity, params).getResponseCode();
                if (code == BillingResponseCode.OK) return; // 结果在 onPurchasesUpdated
            }
            onPurchaseFail(code);
        } catch (Exception e) {
            Log.e(TAG, "launchBillingFlow error", e);
            mListener.onError(GoogleBillingListenerTag.PURCHASE, true);
        }
    }

    /** 当前订单失败/取消 (由 listener 回给游戏) */
    private void onPurchaseFail(int code) {
        // A cancel goes only to onCancel, with no fail callback and no purchase query.
        if (code == BillingResponseCode.USER_CANCELED) {
            mListener.onCancel(GoogleBillingListenerTag.PURCHASE, code, true);
            return;
        }
        mListener.onFail(GoogleBillingListenerTag.PURCHASE, code, true);
        // 已拥有未消耗的同一商品: 查询并完成它
        if (code == BillingResponseCode.ITEM_ALREADY_OWNED) queryPurchasesInApp(null);
    }

    @Override
    public void onPurchasesUpdated(final BillingResult result, final List<Purchase> list) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                int code = result.getResponseCode();
                Log.d(TAG, "onPurchasesUpdated: " + code + " " + result.getDebugMessage());
                // onPurchaseSuccess only reports that Play returned purchases; each one is still
                // checked by the server through handlePurchase.
                if (code == BillingResponseCode.OK && list != null) {
                    mListener.onPurchaseSuccess(list, true);
                    for (Purchase purchase : list) handlePurchase(purchase);
                } else {
                    // An OK result with a null list is reported as ERROR so it is never taken for
                    // success.
                    onPurchaseFail(code == BillingResponseCode.OK ? BillingResponseCode.ERROR : code);
                }
            }
        });
    }

    public void queryPurchasesInApp(final Activity activity) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (activity != null) mContext = activity.getApplicationContext();
                if (!isReady()) {
                    // When not connected, the stored orders are answered with the not-ready code
                    // but kept, because owned is null.
                    answerStoredOrders(notReadyCode(), null);
                    return;
                }
                try {
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(final BillingResult result, final List<Purchase> list) {
                            runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    onQueryPurchases(result.getResponseCode(), list);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "queryPurchasesInApp error", e);
                    // A failure to start the query answers stored orders with ERROR and keeps
                    // them.
                    answerStoredOrders(BillingResponseCode.ERROR, null);
                }
            }
        });
    }

    private void onQueryPurchases(int code, List<Purchase> list) {
        // A failed query answers stored orders without removing any; an OK code with a null list
        // is reported as ERROR.
        if (code != BillingResponseCode.OK || list == null) {
            answerStoredOrders(code == BillingResponseCode.OK ? BillingResponseCode.ERROR : code, null);
            return;
        }
        Set<String> ownedOrders = new HashSet<>();
        Set<String> ownedTokens = new HashSet<>();
        for (Purchase purchase : list) {
            // Every owned purchase, pending ones included, goes through handlePurchase, and its
            // order id keeps that stored order from being answered as unpaid.
            ownedOrders.add(handlePurchase(purchase).orderId);
            ownedTokens.add(purchase.getPurchaseToken());
        }
        // 不再拥有的 token 已消耗完毕
        JSONArray tokens = readList(KEY_ACCEPTED_TOKENS), kept = new JSONArray();
        // For example, accepted [A, B] with owned tokens {B, C} keeps [B]; C is not added here.
        for (int i = 0; i < tokens.length(); i++) {
            if (ownedTokens.contains(tokens.optString(i))) kept.put(tokens.optString(i));
        }
        writeList(KEY_ACCEPTED_TOKENS, kept);
        // ITEM_NOT_OWNED becomes the code of every stored order that Play no longer shows a
        // purchase for.
        answerStoredOrders(BillingResponseCode.ITEM_NOT_OWNED, ownedOrders);
    }

    /**
     * 存储的订单回复游戏 "-1". owned == null: 无法查询, 订单保留. owned != null: 跳过仍有购买的订单和
     * 当前订单, 其余订单在 Play 上没有购买, 回复后移除.
     */
    private void answerStoredOrders(int code, Set<String> owned) {
        // For example, stored X, Y, Z with owned {X} and current order Y: X and Y are skipped,
        // while Z is removed and answered as FAIL with the given code.
        for (OrderInfo order : getOriginalOrderInfos()) {
            if (owned != null) {
                if (owned.contains(order.orderId)
                        || (mOrderInfo != null && order.orderId.equals(mOrderInfo.orderId))) continue;
                removeOriginalOrderInfo(order.orderId);
            }
            answer(order, M2Const.RESULT.FAIL, String.valueOf(code));
        }
    }

    /** 验证一个购买, 返回它对应的订单 */
    private OrderInfo handlePurchase(final Purchase purchase) {
        final OrderInfo order = findOrder(purchase);
        final String token = purchase.getPurchaseToken();
        // A purchase not yet PURCHASED, such as a pending one, gets no server call and is left as
        // it is.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "purchase pending: " + order.orderId);
            return order;
        }
        // With consumption off, an acknowledged purchase is already finished, so its token is
        // dropped and nothing is sent again.
        if (!isAutoConsumeAsync && purchase.isAcknowledged()) {
            setTokenAccepted(token, false); // 已确认过, 已完成
            return order;
        }
        if (isTokenAccepted(token)) { // 服务器已确认过, 只补消耗
            finishPurchase(purchase);
            return order;
        }
        // Set.add returns false for a token already waiting on the server, so a purchase seen by
        // both onPurchasesUpdated and a query is posted only once.
        if (!verifyingTokens.add(token)) return order;
        JSONObject body = new JSONObject();
        try {
            body.put("orderid", order.orderId);
            // The purchase's first product id takes precedence over the stored order's.
            body.put("productid", purchase.getSkus().isEmpty() ? order.productId : purchase.getSkus().get(0));
            body.put("purchasetoken", token);
            body.put("gameid", M2Data.m2SDKgameId);
            body.put("packagename", context().getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply is handed back to the main thread through runOnMain before any state or
        // callback is touched, whichever thread delivers it.
        M2SDKUtil.sendPostOnNewThread(M2Data.sdkChargeUrl + M2Const.URL_PATH.GP_PAY, body.toString(), new M2CommonCallback() {
            @Override
            public void onResult(final String res) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        onChargeResult(purchase, order, res);
                    }
                });
            }
        });
        return order;
    }

    private void onChargeResult(Purchase purchase, OrderInfo order, String res) {
        String token = purchase.getPurchaseToken();
        // The token leaves the in-flight set whatever the reply, so a later query can post a
        // refused purchase again.
        verifyingTokens.remove(token);
        // An unreadable or missing reply keeps -1, so only an explicit code 0 counts; a reply of
        // {"code":3} answers the game as FAIL with code "3" and keeps the order.
        int code = -1;
        try {
            code = new JSONObject(res).optInt("code", -1);
        } catch (Exception e) {
            Log.e(TAG, "charge server unreachable: " + res);
        }
        if (code != 0) {
            Log.e(TAG, "charge refused: " + res);
            answer(order, M2Const.RESULT.FAIL, String.valueOf(code));
            return;
        }
        // The token is marked accepted before finishing, so if consuming fails, the next query
        // only retries the consume and never posts to the server or answers again.
        setTokenAccepted(token, true);
        removeOriginalOrderInfo(order.orderId);
        finishPurchase(purchase);
        answer(order, M2Const.RESULT.OK, "0");
    }

    /** 消耗或确认; 失败时 token 留在已确认列表, 下次查询重试 */
    private void finishPurchase(Purchase purchase) {
        final String token = purchase.getPurchaseToken();
        // After onDestroy nothing is finished, and the token stays accepted for a later query.
        if (billingClient == null) return;
        try {
            if (isAutoConsumeAsync) {
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(final BillingResult result, String purchaseToken) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (result.getResponseCode() == BillingResponseCode.OK) {
                                    // Only a successful consume or acknowledge removes the token
                                    // from the accepted list.
                                    setTokenAccepted(token, false);
                                    mListener.onConsumeSuccess(token, true);
                                } else {
                                    mListener.onFail(GoogleBillingListenerTag.CONSUME, result.getResponseCode(), true);
                                }
                            }
                        });
                    }
                });
            } else if (isAutoAcknowledgePurchase && !purchase.isAcknowledged()) {
                // Reached only with consumption off; when auto-acknowledge is also off, nothing is
                // called and the token stays accepted.
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(), new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(final BillingResult result) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (result.getResponseCode() == BillingResponseCode.OK) {
                                    setTokenAccepted(token, false);
                                    mListener.onAcknowledgePurchaseSuccess(true);
                                } else {
                                    mListener.onFail(GoogleBillingListenerTag.ACKNOWLEDGE, result.getResponseCode(), true);
                                }
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "finishPurchase error", e);
        }
    }

    /** 按 obfuscatedAccountId (= orderId) 找订单, 没有时按商品找, 再没有则由购买构造 */
    private OrderInfo findOrder(Purchase purchase) {
        // With an order id from the account identifiers, orders match on orderId only; without
        // one, the first order with the same product id matches.
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        String orderId = ids != null ? ids.getObfuscatedAccountId() : null;
        String productId = purchase.getSkus().isEmpty() ? "" : purchase.getSkus().get(0);
        List<OrderInfo> orders = getOriginalOrderInfos();
        // The current order goes first so it wins over a stored copy of the same order.
        if (mOrderInfo != null) orders.add(0, mOrderInfo);
        for (OrderInfo order : orders) {
            if (orderId != null ? orderId.equals(order.orderId) : productId.equals(order.productId)) return order;
        }
        // The fallback order is built from empty JSON, so every other field is "", and it is never
        // stored.
        OrderInfo order = new OrderInfo("{}");
        order.orderId = orderId == null ? "" : orderId;
        order.productId = productId;
        return order;
    }

    public OrderInfo getOrderInfo() {
        return mOrderInfo;
    }

    /**
     * mOrderInfo and the stored lists survive; only the connection is dropped.
     */
    public void onDestroy(Activity activity) {
        if (billingClient != null) billingClient.endConnection();
        billingClient = null;
        setupCode = BillingResponseCode.SERVICE_DISCONNECTED;
    }

    // ---------------- 存储的订单 / 已确认的 token ----------------

    private static void saveOriginalOrderInfo(OrderInfo orderInfo) {
        // Removing first keeps one entry per orderId; saving an id again moves it to the end with
        // the new fields.
        removeOriginalOrderInfo(orderInfo.orderId);
        JSONArray list = readList(M2Const.KEY.GP_ORI_ORDER_LIST);
        list.put(orderInfo.toJson());
        writeList(M2Const.KEY.GP_ORI_ORDER_LIST, list);
    }

    public static void removeOriginalOrderInfo(String orderId) {
        JSONArray list = readList(M2Const.KEY.GP_ORI_ORDER_LIST), kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.optJSONObject(i);
            // Non-object entries are dropped while the list is rewritten.
            if (obj != null && !obj.optString("orderId").equals(orderId)) kept.put(obj);
        }
        writeList(M2Const.KEY.GP_ORI_ORDER_LIST, kept);
    }

    /**
     * Each call builds fresh OrderInfo objects, so setResult or setCode on them never changes what
     * is stored.
     */
    private static List<OrderInfo> getOriginalOrderInfos() {
        JSONArray list = readList(M2Const.KEY.GP_ORI_ORDER_LIST);
        List<OrderInfo> orders = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.optJSONObject(i);
            if (obj != null) orders.add(new OrderInfo(obj.toString()));
        }
        return orders;
    }

    private static boolean isTokenAccepted(String token) {
        JSONArray list = readList(KEY_ACCEPTED_TOKENS);
        for (int i = 0; i < list.length(); i++) {
            if (token.equals(list.optString(i))) return true;
        }
        return false;
    }

    /**
     * For example, [A, B] with (A, true) becomes [B, A], and with (A, false) becomes [B]; a token
     * this adds is never listed twice.
     */
    private static void setTokenAccepted(String token, boolean accepted) {
        JSONArray list = readList(KEY_ACCEPTED_TOKENS), kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            if (!token.equals(list.optString(i))) kept.put(list.optString(i));
        }
        if (accepted) kept.put(token);
        writeList(KEY_ACCEPTED_TOKENS, kept);
    }

    private static JSONArray readList(String key) {
        try {
            // A missing key reads as an empty array, and a malformed stored value also reads as
            // empty and is overwritten by the next writeList.
            return new JSONArray(PreferencesUtils.getString(context(), key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void writeList(String key, JSONArray list) {
        PreferencesUtils.putString(context(), key, list.toString());
    }

    // ---------------- 工具 ----------------

    private static Context context() {
        Context context = getInstance().mContext;
        // Falls back to the application context of M2Data.getActivity() when no Activity has been
        // seen yet.
        return context != null ? context : M2Data.getActivity().getApplicationContext();
    }

    private boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    private int notReadyCode() {
        // For example, a setup that failed with BILLING_UNAVAILABLE reports that code, while a
        // setup that succeeded but has since lost the connection, or a client never built, reports
        // SERVICE_DISCONNECTED.
        return setupCode == BillingResponseCode.OK ? BillingResponseCode.SERVICE_DISCONNECTED : setupCode;
    }

    private interface SkuAnswer {
        void onSku(int code, SkuDetails sku);
    }

    /** Queries one in-app product; answers on the main thread, ITEM_UNAVAILABLE where Play knows no such product. */
    private void querySku(final String productId, final SkuAnswer answer) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP)
                .setSkusList(Arrays.asList(productId)).build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(final BillingResult result, final List<SkuDetails> list) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        SkuDetails found = null;
                        // When several entries come back, the last one whose id equals productId
                        // is used.
                        for (SkuDetails sku : list == null ? new ArrayList<SkuDetails>() : list) {
                            if (sku.getSku().equals(productId)) found = sku;
                        }
                        int code = result.getResponseCode();
                        answer.onSku(code == BillingResponseCode.OK && found == null
                                ? BillingResponseCode.ITEM_UNAVAILABLE : code, found);
                    }
                });
            }
        });
    }

    private static String productJson(String productId, int code, SkuDetails sku) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", code == BillingResponseCode.OK ? M2Const.RESULT.OK : M2Const.RESULT.FAIL);
            json.put("code", String.valueOf(code));
            json.put("productId", productId);
            if (sku != null) {
                json.put("title", sku.getTitle());
                json.put("description", sku.getDescription());
                json.put("price", sku.getPrice());
                // priceAmountMicros is the price times one million, e.g. 1990000 for 1.99.
                json.put("priceAmountMicros", sku.getPriceAmountMicros());
                json.put("priceCurrencyCode", sku.getPriceCurrencyCode());
                json.put("type", sku.getType());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /** 在主线程把订单结果回给游戏 */
    private static void answer(OrderInfo order, String result, String code) {
        // The passed order is changed in place, so answering mOrderInfo also changes the current
        // order's result and code.
        order.setResult(result);
        order.setCode(code);
        try {
            // An exception thrown by the game's callback is logged so it does not break the
            // billing step that called answer.
            M2Data.getSDKCallback().onPayRespone(order.toJson().toString());
        } catch (RuntimeException e) {
            Log.e(TAG, "onPayRespone error", e);
        }
    }

    private void runOnMain(Runnable runnable) {
        // Runs inline when already on the main thread, so the work is not always deferred.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else mainHandler.post(runnable);
    }
}
