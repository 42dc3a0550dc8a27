/*
 * Wraps one purchase record. The constructor keeps the raw JSON and the signature as given and
 * reads the order id, product id, developer payload and purchase token out of the JSON once, so
 * the getters only return stored fields.
 */
package com.branozo.onesdk.purchase.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store returns it: the original purchase JSON and its signature.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Malformed JSON throws JSONException out of the constructor, so no Purchase is created
        // for it.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives "" for a missing key, so a record without productId yields an SKU of ""
        // rather than null.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    /** "inapp" or "subs". */
    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    /** The purchase token, which consuming needs. */
    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
