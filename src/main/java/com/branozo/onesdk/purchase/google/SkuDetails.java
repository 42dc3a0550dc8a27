package com.branozo.onesdk.purchase.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store returns them (price, currency, title), kept as raw JSON too.
 */
public class SkuDetails {
    private final String mJson;
    private final String mSku;
    private final String mType;
    private final String mPriceCurrencyCode;
    private final long mPriceAmountMicros;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mType = o.optString("type", itemType);
        mPriceCurrencyCode = o.optString("price_currency_code");
        mPriceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    /** "inapp" or "subs". */
    public String getType() {
        return mType;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    /** The price in millionths of the currency unit, e.g. 990000 for 0.99. */
    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    /** The details JSON exactly as the store sent it. */
    public String getDetailsJsonString() {
        return mJson;
    }
}
