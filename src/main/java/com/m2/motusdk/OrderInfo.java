/*
 * Carries one order as plain string fields: the constructor fills them from JSON, setResult and
 * setCode record the outcome, and toJson writes every field back out, so a stored order can be
 * read again by the constructor. Parsing never throws, and bad input leaves the fields empty.
 */
package com.m2.motusdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一笔 Google Play 订单: 由游戏的支付 JSON 构造 (orderId, productId, productName, price, extra),
 * toJson() 的结果既回给游戏 (onPayRespone), 也存入本地订单列表, 再用 new OrderInfo(json) 还原.
 */
public class OrderInfo {
    private static final String TAG = "OrderInfo";

    public String orderId = "";
    public String productId = "";
    private String productName = "";
    private String price = "";
    private String extra = "";
    private String result = "";
    private String code = "";

    public OrderInfo(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // The camelCase key is read first and the lowercase key only as its fallback; with
            // neither present the field becomes "".
            orderId = obj.optString("orderId", obj.optString("orderid"));
            productId = obj.optString("productId", obj.optString("productid"));
            productName = obj.optString("productName");
            price = obj.optString("price");
            extra = obj.optString("extra");
            result = obj.optString("result");
            code = obj.optString("code");
        } catch (JSONException | NullPointerException e) {
            // Null or malformed JSON fails before any field is assigned, so every field keeps its
            // "" default.
            Log.e(TAG, "bad order json: " + json);
        }
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * All seven keys are always written in camelCase, even when empty, so the lowercase keys the
     * constructor accepts never come back out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("result", result);
            json.put("code", code);
            json.put("orderId", orderId);
            json.put("productId", productId);
            json.put("productName", productName);
            json.put("price", price);
            json.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
