/*
 * Wraps the Play Store billing service, reached over AIDL, at API version 3. startSetup must
 * finish successfully before any other call, because every query, buy and consume goes through
 * mService. queryInventoryAsync and consumeAsync make their blocking service calls on a new thread
 * and post results through mMainHandler. launchPurchaseFlow stores the request code, item type and
 * listener of the single purchase in progress, and handleActivityResult reads and clears them when
 * the store screen returns.
 */
package com.branozo.onesdk.purchase.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing (version 3): binds the store's billing service, reads owned purchases
 * and product details, runs the buy flow and consumes purchases. Purchase data is accepted only
 * with a valid SHA1withRSA signature from the app's public key. Queries and consumption run on a
 * background thread; every listener is answered on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;

    // 商店返回码
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also used by startSetup when no billing service can be bound.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IabHelper 自己的错误码
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item types sent to the service and stored in each Purchase.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Bundle keys of the billing service's requests and replies.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /** inv is null when the query failed. */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        /** purchase is null unless result is a success. */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        /** results are index-aligned with purchases. */
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Background threads hand listener calls to the main thread through this handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Null until the service connects and again after it disconnects; every service call needs it
     * set.
     */
    private IInAppBillingService mService;
    /**
     * Set by checkBillingSupported. While false, inventory queries skip subscriptions and
     * subscription buys fail at once.
     */
    private boolean mSubscriptionsSupported = false;

    // 当前进行中的购买
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64PublicKey the app's license key from the Play console (base64 X.509 RSA key)
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the helper holds no activity; binding also goes
        // through it.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the store's billing service and checks in-app and subscription support. Answers at
     * once with a failure when no billing service is on the device.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to the Play Store package makes it explicit, which service binding
        // requires on Android 5.0 and later.
        intent.setPackage("com.android.vending");
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                // ServiceConnection callbacks run on the main thread, so the setup listener is
                // answered there.
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the field is cleared; no listener is told about the disconnect.
                mService = null;
            }
        };
        // An empty query means no Play Store service on the device, and binding is not attempted;
        // a failed bind gives the same immediate answer.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private IabResult checkBillingSupported() {
        String packageName = mContext.getPackageName();
        try {
            // In-app support is required for success, while subscription support only sets the
            // flag.
            int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }
            mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                    == BILLING_RESPONSE_RESULT_OK;
            logDebug("In-app billing v3 supported, subscriptions " + (mSubscriptionsSupported ? "" : "not ") + "supported.");
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
    }

    /** Reads owned purchases only. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Reads owned purchases and, if querySkuDetails, the details of the owned SKUs plus the given
     * ones. Purchases with a bad signature are left out.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
        // A new thread per query keeps the blocking IPC calls off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    // The steps run in order: in-app purchases, in-app details, subscription
                    // purchases, subscription details. The first non-OK code stops the chain and
                    // becomes the result.
                    int response = queryPurchases(inv, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, ITEM_TYPE_INAPP, moreItemSkus);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                        response = queryPurchases(inv, ITEM_TYPE_SUBS);
                        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                            response = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSubsSkus);
                        }
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult r = result;
                // A failed query gives null, so partly filled inventory is never passed on.
                final Inventory i = result.isSuccess() ? inv : null;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(r, i);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        // Each getPurchases call returns one page and possibly a continuation token. With two
        // pages, the first call sends null and gets token "t", the second sends "t" and gets none,
        // and the loop ends.
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            List<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            List<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The data and signature lists are index-aligned: entry i of one goes with entry i of
            // the other.
            for (int i = 0; i < data.size(); i++) {
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, skipped: " + data.get(i));
                }
            }
            // getString returns null when the key is absent, and TextUtils.isEmpty treats null as
            // empty, which ends the loop.
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, String itemType, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Owned SKUs come first, so owned items get details too; the contains check removes
        // duplicates, so owned [a] plus more [a, b] gives [a, b].
        ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With nothing to ask about, no service call is made and the step counts as OK.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inv.addSkuDetails(new SkuDetails(itemType, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Opens the store's buy screen; the outcome arrives through handleActivityResult, which the
     * activity's onActivityResult must call. extraData comes back as the developer payload.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) {
        // Checked before any service call; the listener is answered synchronously.
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The state is stored only after a buy intent was obtained, so handleActivityResult
            // matches only a screen that was really launched.
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Clears the listener stored just above, so a later activity result with the same code
            // is not taken for this purchase.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            // getBuyIntent is the only call here that throws RemoteException, and it runs before
            // any state is stored, so there is nothing to clear.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Handles the buy screen's result. Returns false, doing nothing, unless requestCode is that of
     * the purchase in progress.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-null listener marks a purchase in progress.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before answering, so each purchase is answered at most once, even if the
        // listener starts another purchase.
        mPurchaseListener = null;

        // A null data Intent counts as an OK response code; with RESULT_OK the next branch then
        // reports missing purchase data.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
        Purchase purchase = null;
        IabResult result;
        // RESULT_OK with an OK store code is the only path that can produce a Purchase; every
        // other combination answers with a null purchase.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Store returned no purchase data or signature.");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The screen returned OK but the store's code is an error, and that code becomes the
            // result.
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // On cancel, a store error code is reported as is; without one, the player is taken to
            // have backed out.
            result = response != BILLING_RESPONSE_RESULT_OK
                    ? new IabResult(response, "Purchase canceled in the store.")
                    : new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes a list of one and answers with its only entry.
     */
    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
        consumeAsync(Collections.singletonList(purchase), new OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                listener.onConsumeFinished(purchases.get(0), results.get(0));
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Purchases are consumed one after another on one thread; consume returns a result
                // instead of throwing, so one failure does not stop the rest.
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase p : purchases) {
                    results.add(consume(p));
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    private IabResult consume(Purchase p) {
        // Without a token nothing is sent to the service.
        if (TextUtils.isEmpty(p.getToken())) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing its token: " + p.getSku());
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), p.getToken());
            logDebug("Consume " + p.getSku() + ": response " + response);
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " + p.getSku() : "Error consuming sku " + p.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + p.getSku());
        }
    }

    // 用公钥校验购买数据的签名（SHA1withRSA）
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // The key is decoded on every call; any failure in decoding, parsing or checking is
            // caught and counts as not verified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string as received from the
            // store, so the string is checked before it is parsed.
            sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification error", e);
            return false;
        }
    }

    // RESPONSE_CODE may be an Integer or a Long; missing means OK.
    private static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        // A null bundle or a missing key both count as OK.
        return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    private void logDebug(String msg) {
        // Only messages sent through logDebug depend on this flag; the Log.w and Log.e calls are
        // always written.
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
