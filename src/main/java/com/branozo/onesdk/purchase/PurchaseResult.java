/*
 * The constructor fixes the platform and state, setters add the store's details, and getJsonData
 * writes everything as one flat object with snake_case keys.
 */
package com.branozo.onesdk.purchase;

import com.branozo.onesdk.PlatformEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase outcome, handed to the game as JSON by getJsonData.
 */
public class PurchaseResult {
    private PlatformEnum platform;
    private PurchaseState state;
    /**
     * Fields that are never set go out as empty strings.
     */
    private String productId = "";
    private String orderId = "";
    private String originalData = "";
    private String signature = "";
    private String packageName = "";
    private String code = "";
    private String reason = "";

    public PurchaseResult(PlatformEnum platform, PurchaseState state) {
        this.platform = platform;
        this.state = state;
    }

    /**
     * State can change after construction, for example from Purchasing to Success, before
     * getJsonData is called.
     */
    public void setState(PurchaseState state) {
        this.state = state;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOriginalData(String originalData) {
        this.originalData = originalData;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * The platform goes as its channel id and the state as its name; null fields are left out.
     */
    public String getJsonData() {
        JSONObject json = new JSONObject();
        try {
            // platform and state need to be set; a null here throws a NullPointerException, which
            // the JSONException catch below does not handle.
            json.put("platform", platform.getChannel());
            json.put("state", state.name());
            json.put("product_id", productId);
            json.put("order_id", orderId);
            json.put("original_data", originalData);
            json.put("signature", signature);
            json.put("package_name", packageName);
            json.put("code", code);
            json.put("reason", reason);
        } catch (JSONException e) {
            // If put fails, the keys written up to that point are still returned.
            e.printStackTrace();
        }
        return json.toString();
    }
}
