/*
 * Stand-in for the Google Play store's in-app billing (version 3) service, for tests under
 * Robolectric. install() registers it as the device's billing service; the installer adds the
 * products. It answers unpaid: a buy ends as cancelled by the user and nothing is owned, unless the
 * test calls markPaid(sku, key). From then on a buy of that SKU returns purchase data signed
 * SHA1withRSA with the key, and the purchase stays owned until consumed by its token.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    private static final String STORE_PACKAGE = "com.android.vending";

    private final Context mContext;
    private final Map<String, JSONObject> mProducts = new LinkedHashMap<>();
    private final Map<String, PrivateKey> mPaid = new HashMap<>();
    // purchase token -> {sku, type, purchase data, signature}
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private int mBuys;

    private PlayStoreBillingService(Context context) {
        mContext = context;
    }

    /** Makes this the billing service that binding "com.android.vending.billing.InAppBillingService.BIND" reaches. */
    public static PlayStoreBillingService install(Application app) {
        PlayStoreBillingService store = new PlayStoreBillingService(app);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(STORE_PACKAGE);
        ComponentName name = new ComponentName(STORE_PACKAGE, "com.android.vending.billing.InAppBillingService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(intent.getAction()));
        return store;
    }

    /** type is "inapp" or "subs"; micros is the price in millionths, e.g. 990000 for "$0.99". */
    public PlayStoreBillingService addProduct(String sku, String type, String price, long micros, String currency, String title) {
        mProducts.put(sku, new JSONObject(Map.of("productId", sku, "type", type, "price", price,
                "price_amount_micros", micros, "price_currency_code", currency, "title", title)));
        return this;
    }

    /** Every later buy of sku is paid, its purchase data signed with signingKey. */
    public synchronized void markPaid(String sku, PrivateKey signingKey) {
        mPaid.put(sku, signingKey);
    }

    /**
     * Plays the store's buy screen for the activity's last startIntentSenderForResult and delivers
     * the answer to its onActivityResult: RESULT_CANCELED with RESPONSE_CODE 1 (user cancelled)
     * unless the SKU is paid; then RESULT_OK with RESPONSE_CODE 0 and the signed purchase.
     */
    public synchronized void answerBuy(Activity activity) throws GeneralSecurityException, JSONException {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        String sku = buy.getStringExtra("sku");
        PrivateKey key = mPaid.get(sku);
        Intent result = new Intent();
        if (key == null) {
            result.putExtra("RESPONSE_CODE", 1);
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, result);
            return;
        }
        String token = UUID.randomUUID().toString();
        String data = new JSONObject()
                .put("orderId", "GPA.0000-" + mBuys)
                .put("packageName", buy.getStringExtra("packageName"))
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", buy.getStringExtra("payload"))
                .put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(token, new String[] {sku, buy.getStringExtra("type"), data, signature});
        result.putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = mProducts.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        JSONObject product = mProducts.get(sku);
        if (product == null || !type.equals(product.optString("type"))) {
            return response(4); // item unavailable
        }
        for (String[] owned : mOwned.values()) {
            if (owned[0].equals(sku)) {
                return response(7); // item already owned
            }
        }
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage(STORE_PACKAGE)
                .putExtra("sku", sku).putExtra("type", type)
                .putExtra("payload", developerPayload).putExtra("packageName", packageName);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, ++mBuys, buy, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] owned : mOwned.values()) {
            if (owned[1].equals(type)) {
                skus.add(owned[0]);
                data.add(owned[2]);
                signatures.add(owned[3]);
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
