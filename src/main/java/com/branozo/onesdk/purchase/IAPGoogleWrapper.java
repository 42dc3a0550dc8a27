/*
 * Connects the game's purchase calls to Google Play in-app billing through IabHelper and reports
 * outcomes to the shared PurchaseListener. init resolves a public key and SKU list and starts
 * setup. When setup succeeds it queries product details, caches them in _skuDetails and pushes
 * them to the listener as a JSON array. purchase launches a buy or subscription flow whose result
 * arrives in _purchaseListener. Successful and already-owned purchases stay in _skuPurchases until
 * the game calls finish to consume them. restore re-queries ownership, so each owned item is
 * reported as a success again and logged to BIManager.
 */
package com.branozo.onesdk.purchase;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.branozo.onesdk.PlatformEnum;
import com.branozo.onesdk.bi.BIManager;
import com.branozo.onesdk.purchase.google.IabHelper;
import com.branozo.onesdk.purchase.google.IabResult;
import com.branozo.onesdk.purchase.google.Inventory;
import com.branozo.onesdk.purchase.google.Purchase;
import com.branozo.onesdk.purchase.google.SkuDetails;
import com.branozo.onesdk.utils.AndroidUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPGoogleWrapper extends IAPWrapper {

    // 产品支付所用的管理类
    private IabHelper _iabHelper;
    // 游戏所有商品的Sku
    private List<String> _skus = new ArrayList<String>();
    // Sku对应产品的详细信息，可以得到产品的价格等
    private Map<String, SkuDetails> _skuDetails = new HashMap<String, SkuDetails>();

    // 初始查询时返回结果的监听
    private IabHelper.QueryInventoryFinishedListener _queryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // A failed query, a missing inventory or no owned items all end as one Fail result
            // carrying the helper's response code and message, so a restore with nothing owned is
            // reported as a failure.
            if (result.isFailure() || inv == null || inv.getAllOwnedSkus().size() == 0) {
                // Building a result with a final state clears _purchasing and cancels the base
                // class's delayed timeout check.
                PurchaseResult r = getPurchaseResult(PurchaseState.Fail, _productId, _orderId);
                r.setCode(String.valueOf(result.getResponse()));
                r.setReason(result.getMessage());
                _listener.payComplete(r);
            } else {
                checkOwnedSkus(inv);
            }
        }
    };

    // 初始化时查询所有产品信息时返回结果的监听
    private IabHelper.QueryInventoryFinishedListener _queryDetailsListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // Failures of the setup-time detail query are dropped with no listener call.
            if (result.isFailure() || inv == null) {
                return;
            }
            // Only SKUs from init's list are looked up and those without details are skipped, so
            // the array sent to updateProducts can be shorter than _skus, or empty.
            if (!_skus.isEmpty()) {
                JSONArray array = new JSONArray();
                // 更新产品信息
                String sku = null;
                for (int i = 0; i < _skus.size(); i++) {
                    sku = _skus.get(i);
                    if (inv.hasDetails(sku)) {
                        // This cache decides between subscription and normal flow in purchase and
                        // supplies currency and price to sendPurchaseLog.
                        _skuDetails.put(sku, inv.getSkuDetails(sku));
                        array.put(inv.getSkuDetails(sku).getDetailsJsonString());
                    }
                }
                _listener.updateProducts(array.toString());
            }

            // 检测是否有商品没有消耗
            checkOwnedSkus(inv);
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener _purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // The result starts as Fail, so the failure branches only adjust the state. Creating
            // it already ends the purchasing timeout, whichever branch follows.
            PurchaseResult pr = getPurchaseResult(PurchaseState.Fail, _productId, _orderId);
            pr.setReason(result.getMessage());
            pr.setCode(String.valueOf(result.getResponse()));
            // A cancel code from either source becomes Cancel. Any other failure stays Fail with
            // the same code and reason.
            if (result.isFailure()) {
                // -1005: 用户取消（IabHelper）；1: 用户取消（Google Play）
                if (IabHelper.IABHELPER_USER_CANCELLED == result.getResponse()
                        || 1 == result.getResponse()) {
                    pr.setState(PurchaseState.Cancel);
                } else {
                    pr.setState(PurchaseState.Fail);
                }
            } else {
                // The purchase is kept until finish consumes it. A second purchase of the same SKU
                // replaces the entry.
                _skuPurchases.put(purchase.getSku(), purchase);
                pr.setState(PurchaseState.Success);
                pr.setOrderId(getGameOrderId(purchase));// 消费成功时使用的orderid
                pr.setOriginalData(purchase.getOriginalJson());// 支付成功时返回的原始数据和签名信息
                pr.setSignature(purchase.getSignature());
                sendPurchaseLog(purchase, false);
            }

            // Reached on every purchase callback, so the game gets exactly one payComplete per
            // finished flow.
            _listener.payComplete(pr);
        }
    };

    // 当前用户所有成功支付的商品信息（未消耗）
    private Map<String, Purchase> _skuPurchases = new HashMap<String, Purchase>();

    public IAPGoogleWrapper(Activity activity, PurchaseListener listener) {
        super(activity, listener);
        // The platform is fixed before init so results and logs carry it.
        _platform = PlatformEnum.Google;
    }

    @Override
    protected void init(String... params) {
        String publicKey = null;
        // One parameter is the key. Two add a comma-separated SKU list, e.g. "gem1,gem2" becomes
        // [gem1, gem2], with no trimming. Any other count leaves the key null, so the manifest
        // fallback applies. An empty list string keeps the earlier SKUs.
        if (params.length == 1) {
            publicKey = params[0];
        } else if (params.length == 2) {
            publicKey = params[0];
            String skus = params[1];
            if (!TextUtils.isEmpty(skus)) {
                _skus.clear();
                String[] productIds = skus.split(",");
                for (int i = 0; i < productIds.length; i++) {
                    _skus.add(productIds[i]);
                }
            }
        }

        // Falls back to the value AndroidUtil reads under the play_public_key name.
        if (TextUtils.isEmpty(publicKey)) {
            publicKey = AndroidUtil.getMetaValue(_activity, "play_public_key");
        }

        // Without a key no helper is created, and initComplete reports InitedFail at once.
        if (TextUtils.isEmpty(publicKey)) {
            _initState = PurchaseInitState.InitedFail;
            _listener.initComplete(_platform, _initState);
            return;
        }

        // Initing holds until the asynchronous setup callback sets the final state.
        _initState = PurchaseInitState.Initing;
        _iabHelper = new IabHelper(_activity, publicKey);
        // 开启debug log
        _iabHelper.enableDebugLogging(true);

        _iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A null result counts as a failure.
                if (result == null || result.isFailure()) {
                    _initState = PurchaseInitState.InitedFail;
                } else {
                    _initState = PurchaseInitState.InitedSuccess;

                    // 初始化成功之后，查询所有商品信息，用于更新商品数据，以及检测当前用户是否有未消耗的商品
                    try {
                        // _skus is passed as both the in-app and the subscription list, so a SKU
                        // of either type can get details. An exception here is only printed, and
                        // initComplete still reports success.
                        _iabHelper.queryInventoryAsync(true, _skus, _skus, _queryDetailsListener);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                _listener.initComplete(_platform, _initState);
            }
        });
    }

    @Override
    protected void purchase(String productId, String productName, String price, String orderId, String payload, String userId) {
        // The game order id is appended after '#' so getGameOrderId can recover it from the
        // returned purchase; e.g. payload "abc" and order "42" give "abc#42".
        String developerPayload = this._payload + "#" + orderId;
        // Reads _productId saved by setPurchase, so setPurchase must run first. The subscription
        // flow is used only when cached details mark the SKU as a subscription; a SKU without
        // loaded details takes the normal flow.
        if (_skuDetails.containsKey(_productId) && IabHelper.ITEM_TYPE_SUBS.equals(_skuDetails.get(_productId).getType())) {// 订阅商品
            // A launch exception is only printed, and no payComplete is sent from here.
            try {
                _iabHelper.launchSubscriptionPurchaseFlow(_activity, _productId, 10002, _purchaseListener, developerPayload);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                _iabHelper.launchPurchaseFlow(_activity, _productId, 10002, _purchaseListener, developerPayload);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void finish(final String param) {
        try {
            // Empty or "all" consumes every stored purchase in one batch. The callback pairs
            // results and purchases by index and removes only the successful ones, so failed ones
            // remain for a later finish.
            if (TextUtils.isEmpty(param) || "all".equalsIgnoreCase(param)) {
                _iabHelper.consumeAsync(new ArrayList<Purchase>(_skuPurchases.values()), new IabHelper.OnConsumeMultiFinishedListener() {
                    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                        for (int i = 0; i < results.size(); i++) {
                            if (results.get(i).isSuccess() && purchases.get(i) != null) {
                                _skuPurchases.remove(purchases.get(i).getSku());
                            }
                        }
                    }
                });
            } else {
                // Otherwise param is a SKU. An unknown SKU does nothing, and no callback fires.
                if (_skuPurchases.containsKey(param)) {
                    _iabHelper.consumeAsync(_skuPurchases.get(param), new IabHelper.OnConsumeFinishedListener() {
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            if (result.isSuccess()) {
                                _skuPurchases.remove(param);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void restore() {
        // This query asks for no details, and its result goes to _queryListener.
        try {
            // 查询当前用户商品的状态，检测是否有未消耗（需要返回给游戏）
            _iabHelper.queryInventoryAsync(_queryListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper is null until init finds a key, and results are ignored until then.
        if (_iabHelper != null) {
            _iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    // 检测当前用户是否有未消费的商品信息
    private void checkOwnedSkus(Inventory inv) {
        // Each owned purchase is re-added to _skuPurchases and reported as a fresh Success, so the
        // game can receive the same purchase again until finish consumes it.
        if (inv == null) {
            return;
        }

        List<String> ownedSkus = inv.getAllOwnedSkus();
        if (ownedSkus.size() == 0) {
            return;
        }

        Purchase p = null;
        for (String sku : ownedSkus) {
            p = inv.getPurchase(sku);
            if (p != null) {
                _skuPurchases.put(sku, p);// 记录商品信息
                // The order id comes from the payload, with the store order id as fallback.
                PurchaseResult pr = getPurchaseResult(PurchaseState.Success, p.getSku(), getGameOrderId(p), p.getOriginalJson());
                pr.setSignature(p.getSignature());
                sendPurchaseLog(p, true);
                _listener.payComplete(pr);// 交给游戏处理，等到游戏调用后关闭凭据
            }
        }
    }

    // 支付成功时记录支付信息
    private void sendPurchaseLog(Purchase p, boolean isRestore) {
        String currency = "";
        String revenue = "";

        // Without cached details, currency and revenue are sent as empty strings. Revenue is the
        // micros value as text, e.g. "990000" for a price of 0.99.
        if (_skuDetails.containsKey(p.getSku())) {
            SkuDetails sd = _skuDetails.get(p.getSku());
            currency = sd.getPriceCurrencyCode();
            revenue = String.valueOf(sd.getPriceAmountMicros());
        }

        JSONObject purchaseLog = new JSONObject();
        try {
            purchaseLog.put("userid", _userId);
            purchaseLog.put("level", _level);
            purchaseLog.put("branch", _branch);

            purchaseLog.put("currency", currency);
            purchaseLog.put("revenue", revenue);
            purchaseLog.put("amount", 1);

            purchaseLog.put("order_id", getGameOrderId(p));
            purchaseLog.put("platform_order_id", p.getOrderId());
            purchaseLog.put("purchase_channel", _platform.getChannel());
            purchaseLog.put("itemid", p.getSku());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BIManager.getInstance().recordPurchaseLog(purchaseLog);

        // 缺少签名或原始数据时记录错误日志
        if (TextUtils.isEmpty(p.getSignature()) || TextUtils.isEmpty(p.getOriginalJson())) {
            // An extra err_iap event is recorded when the signature or original JSON is empty,
            // carrying both values and whether this came from a restore.
            JSONObject errorLog = new JSONObject();
            try {
                errorLog.put("event", "err_iap");
                errorLog.put("userid", _userId);
                errorLog.put("level", _level);
                errorLog.put("restore", isRestore);
                errorLog.put("receipt", p.getOriginalJson());
                errorLog.put("signature", p.getSignature());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            BIManager.getInstance().recordLog(errorLog);
        }
    }

    private String getGameOrderId(Purchase p) {
        String result = "";
        if (p != null) {
            // Takes the segment after the first '#' up to any next '#'; e.g. "abc#42" gives "42".
            // Without a '#', the store order id is used, and a null purchase gives "".
            if (!TextUtils.isEmpty(p.getDeveloperPayload())
                    && p.getDeveloperPayload().indexOf("#") > -1) {
                result = p.getDeveloperPayload().split("#")[1];
            } else {
                result = p.getOrderId();
            }
        }

        return result;
    }
}
