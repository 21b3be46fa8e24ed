/*
 * Google Play variant of the SDK implementation: it extends M2SDKImpl, adds billing through
 * GoogleBillingUtil, and sets up Google and Facebook through ReflectUtils. initSDK runs the base
 * setup first and then builds the billing helper that pay, checkOrder, requestProductInfo and
 * onDestroy use, so those calls need initSDK to have run. Each of those overrides calls the base
 * method first, which has an empty body in M2SDKImpl, then the billing helper.
 */
package com.m2.motusdk;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.m2.motusdk.billing.GoogleBillingUtil;
import com.m2.motusdk.billing.OnGoogleBillingListener;
import com.m2.motusdk.utils.ReflectUtils;

class M2SDKGoogleImpl extends M2SDKImpl {
    private final String TAG = "M2SDKGoogleImpl";
    /**
     * Null until initSDK builds it; every billing method here uses it without a null check.
     */
    private GoogleBillingUtil googleBillingUtil = null;

    @Override
    public void initSDK(Activity activity, M2SDKCallback callback) {
        super.initSDK(activity, callback);
        GoogleBillingUtil.setSkus(null, null);
        GoogleBillingUtil.setIsAutoConsumeAsync(true);
        GoogleBillingUtil.setIsAutoAcknowledgePurchase(true);
        GoogleBillingUtil.recheckReceipt();
        googleBillingUtil = GoogleBillingUtil.getInstance()
                .addOnGoogleBillingListener(activity, new OnGoogleBillingListener())
                .build(activity);
        ReflectUtils.google_init();
        // Reads the activity that super.initSDK stored in M2Data, which is why the base call must
        // run first.
        ReflectUtils.facebook_onCreate(M2Data.getActivity().getApplication());
        // Marks third-party setup as done, only after the billing, Google and Facebook steps
        // above.
        M2Data.initThirdSuccess();
    }

    @Override
    public void logout(@NonNull String logoutParamsJson) {
        super.logout(logoutParamsJson);
        ReflectUtils.google_logout();
    }

    @Override
    public void accountInfo() {
        M2LoginUtil.getInstance().showAccountInfo();
    }

    @Override
    public void requestProductInfo(@NonNull String skuId, M2CommonCallback callback) {
        super.requestProductInfo(skuId, callback);
        googleBillingUtil.requestProductInfo(skuId, callback);
    }

    @Override
    public void pay(@NonNull String orderInfoJson) {
        super.pay(orderInfoJson);
        // OrderInfo is built from the JSON; its productId chooses the item to buy, and the whole
        // object goes along with the purchase.
        OrderInfo orderInfo = new OrderInfo(orderInfoJson);
        googleBillingUtil.purchaseInApp(M2Data.getActivity(), orderInfo.productId, orderInfo);
    }

    @Override
    public void checkOrder(@NonNull String  orderInfoJson) {
        super.checkOrder(orderInfoJson);
        // The JSON argument is not used; the check re-queries in-app purchases for the activity
        // held by M2Data.
        googleBillingUtil.queryPurchasesInApp(M2Data.getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        googleBillingUtil.onDestroy(M2Data.getActivity());
    }

    @Override
    public void setUserUniqueId(String userId) {
    }
}
