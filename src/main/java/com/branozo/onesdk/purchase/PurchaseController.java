/*
 * Bridges the game's store calls to one wrapper object that the constructor tries to build by
 * reflection through a public (Activity, PurchaseListener) constructor. Each later method first
 * checks that a wrapper exists. initIAPs picks this wrapper's settings out of a JSON list, and
 * purchase parses one order and hands it to setPurchase and then purchase. The lifecycle methods
 * pass the activity's callbacks straight through, except onConfigurationChanged, which reduces the
 * configuration to a landscape flag. Results reach the game through the listener given to the
 * wrapper, not through return values here.
 */
package com.branozo.onesdk.purchase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.branozo.onesdk.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付管理器. Creates the store wrapper this build carries, found by class name, and forwards the
 * game's calls and the activity lifecycle to it. Without a wrapper every call does nothing.
 */
public class PurchaseController {
    /**
     * A name string rather than a class literal, so this class compiles whether or not the wrapper
     * is present; Utils.hasClass is checked before the lookup.
     */
    private static final String GOOGLE_WRAPPER = "com.branozo.onesdk.purchase.IAPGoogleWrapper";

    /**
     * Stays null when the class is absent or its construction fails.
     */
    private IAPWrapper wrapper;

    public PurchaseController(Activity activity, PurchaseListener listener) {
        if (Utils.hasClass(GOOGLE_WRAPPER)) {
            try {
                // Any reflection failure, including an exception thrown by the wrapper's
                // constructor, is caught and logged, and wrapper stays null.
                wrapper = (IAPWrapper) Class.forName(GOOGLE_WRAPPER)
                        .getConstructor(Activity.class, PurchaseListener.class)
                        .newInstance(activity, listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts a JSON array such as [{"platform":"google","parameters":["key","sku1,sku2"]}]. The entry
     * whose platform matches the wrapper inits it with its parameters; empty or unreadable input
     * inits it with none.
     */
    public void initIAPs(String value) {
        if (wrapper == null) {
            return;
        }
        // Text that does not parse as a JSON array leaves this null, and the wrapper is then
        // inited without parameters.
        JSONArray array = null;
        try {
            array = new JSONArray(value);
        } catch (Exception e) {
        }
        if (array == null) {
            wrapper.init();
            return;
        }
        // Entries for other platforms are skipped, and each matching entry calls init once. With
        // [{"platform":"google","parameters":["key","a,b"]}] and a wrapper platform of "google",
        // the result is init(new String[]{"key", "a,b"}).
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null && wrapper._platform.equals(object.optString("platform"))) {
                JSONArray parameters = object.optJSONArray("parameters");
                // A missing or non-array "parameters" gives a zero-length array.
                String[] params = new String[parameters == null ? 0 : parameters.length()];
                for (int j = 0; j < params.length; j++) {
                    // optString turns non-string elements, such as numbers, into their text.
                    params[j] = parameters.optString(j);
                }
                wrapper.init(params);
            }
        }
    }

    /**
     * Takes {"product_id","product_name","price","order_id","payload","user_id","level","branch"}.
     */
    public void purchase(String productInfo) {
        if (wrapper == null) {
            return;
        }
        try {
            // optString yields "" for an absent key, so missing fields travel as empty strings;
            // text that is not valid JSON is caught and logged, and nothing is bought.
            JSONObject json = new JSONObject(productInfo);
            String productId = json.optString("product_id");
            String productName = json.optString("product_name");
            String price = json.optString("price");
            String orderId = json.optString("order_id");
            String payload = json.optString("payload");
            String userId = json.optString("user_id");
            // setPurchase runs before purchase and is the only call that carries level and branch.
            wrapper.setPurchase(productId, productName, price, orderId, payload, userId,
                    json.optString("level"), json.optString("branch"));
            wrapper.purchase(productId, productName, price, orderId, payload, userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void finish(String param) {
        if (wrapper != null) {
            wrapper.finish(param);
        }
    }

    public void restore() {
        if (wrapper != null) {
            wrapper.restore();
        }
    }

    public boolean exitGame() {
        // Returns false when there is no wrapper.
        return wrapper != null && wrapper.exitGame();
    }

    /*Activity lifecycle*/
    public void onCreate() {
        if (wrapper != null) {
            wrapper.onCreate();
        }
    }

    public void onStart() {
        if (wrapper != null) {
            wrapper.onStart();
        }
    }

    public void onRestart() {
        if (wrapper != null) {
            wrapper.onRestart();
        }
    }

    public void onResume() {
        if (wrapper != null) {
            wrapper.onResume();
        }
    }

    public void onPause() {
        if (wrapper != null) {
            wrapper.onPause();
        }
    }

    public void onStop() {
        if (wrapper != null) {
            wrapper.onStop();
        }
    }

    public void onDestroy() {
        if (wrapper != null) {
            wrapper.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (wrapper != null) {
            wrapper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        if (wrapper != null) {
            wrapper.onNewIntent(intent);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (wrapper != null) {
            // Portrait and undefined orientations both become false.
            wrapper.onConfigurationChanged(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }
}
