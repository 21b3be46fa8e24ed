/*
 * Reports Google Play Billing outcomes back to the game. For purchase failures, cancellations and
 * errors, it takes the order held by the GoogleBillingUtil singleton, writes a result code into it
 * and passes it as JSON to the SDK pay callback. The setup, query, purchase, consume, acknowledge
 * and disconnect callbacks here only log, and the class is not final, so a subclass can override
 * them to act. If no order is held, a log line is written and nothing reaches the game.
 */
package com.m2.motusdk.billing;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.m2.motusdk.M2Data;
import com.m2.motusdk.OrderInfo;

import java.util.List;

public class OnGoogleBillingListener {
    public String tag = null;

    public Purchase purchase = null;
    /**
     * Values written by OrderInfo.setResult. Only the fail, cancel and error values are set in
     * this class.
     */
    public static final String PURCHASE_SUCCESS = "0";
    public static final String PURCHASE_FAIL = "-1";
    public static final String PURCHASE_CANCEL = "1";
    public static final String PURCHASE_ERROR = "-2";

    /**
     * 请求信息成功的回调
     */
    public void onQuerySuccess(String tag, List<SkuDetails> list, boolean isFirst){
        Log.d("OnGoogleBillingListener", "onQuerySuccess");
    }

    /**
     * 内购成功的回调
     * @param list
     */
    public void onPurchaseSuccess(List<Purchase> list, boolean isFirst){
        Log.d("OnGoogleBillingListener", "onPurchaseSuccess");

    }

    /**
     * 设置成功了的回调
     */
    public void onSetupSuccess(boolean isFirst){
         Log.d("OnGoogleBillingListener", "onSetupSuccess");
    }

    /**
     * 计费服务断开连接的回调
     */
    public void onBillingServiceDisconnected(){
        Log.d("OnGoogleBillingListener", "onBillingServiceDisconnected");
    }

    public void onConsumeSuccess(String token, boolean isFirst){
        Log.d("OnGoogleBillingListener", "onConsumeSuccess");
    }
    public void onAcknowledgePurchaseSuccess(boolean isFirst){
        Log.d("OnGoogleBillingListener", "onAcknowledgePurchaseSuccess");
    }

    /**
     * 失败的回调
     * @param tag
     * @param responseCode
     */
    public void onFail(GoogleBillingUtil.GoogleBillingListenerTag tag, int responseCode, boolean isFirst){
        Log.d("OnGoogleBillingListener", tag + " onFail code =" + responseCode);
        // Only the PURCHASE tag produces a pay response. A failure under any other tag is just
        // logged.
        if(tag == GoogleBillingUtil.GoogleBillingListenerTag.PURCHASE){
            OrderInfo orderInfo = GoogleBillingUtil.getInstance().getOrderInfo();
            if(orderInfo == null){
                Log.e("OnGoogleBillingListener", "the order is null");
                return;
            }
            orderInfo.setResult(PURCHASE_FAIL);
            // The billing response code is stored as text, so code 7 becomes "7".
            orderInfo.setCode("" + responseCode);
            M2Data.getSDKCallback().onPayRespone(orderInfo.toJson().toString());
        }
    }


    /**
     * 取消购买的回调
     * @param tag
     * @param responseCode
     */
    public void onCancel(GoogleBillingUtil.GoogleBillingListenerTag tag, int responseCode, boolean isFirst){
        Log.d("OnGoogleBillingListener", tag + " onCancel code =" + responseCode);
        if(tag == GoogleBillingUtil.GoogleBillingListenerTag.PURCHASE){
            OrderInfo orderInfo = GoogleBillingUtil.getInstance().getOrderInfo();
            if(orderInfo == null){
                Log.e("OnGoogleBillingListener", "the order to cancel is null");
                return;
            }
            orderInfo.setResult(PURCHASE_CANCEL);
            orderInfo.setCode("" + responseCode);
            // Only the cancel path drops the original order record (keyed by orderId) before
            // reporting. The fail and error paths leave it in place.
            GoogleBillingUtil.removeOriginalOrderInfo(orderInfo.orderId);
            M2Data.getSDKCallback().onPayRespone(orderInfo.toJson().toString());
        }
    }

    /**
     * 其它与google相关API出现的错误
     * @param tag
     */
    public void onError(GoogleBillingUtil.GoogleBillingListenerTag tag, boolean isFirst){
        Log.d("OnGoogleBillingListener", tag + " onError");
        if(tag == GoogleBillingUtil.GoogleBillingListenerTag.PURCHASE){
            OrderInfo orderInfo = GoogleBillingUtil.getInstance().getOrderInfo();
            if(orderInfo == null){
                Log.e("OnGoogleBillingListener", "the order is null");
                return;
            }
            // No code is set here, unlike onFail and onCancel, so the JSON carries whatever code
            // the order already had.
            orderInfo.setResult(PURCHASE_ERROR);
            M2Data.getSDKCallback().onPayRespone(orderInfo.toJson().toString());
        }
    }
}
