/*
 * Wraps the Tapjoy SDK as an AdvertisementPlatform that shows one offerwall placement and turns
 * earned virtual currency into rewards. init connects with a key and placement taken from params
 * or from manifest meta-data. The connect callback then creates the placement and the
 * earned-currency listener. Loads, readiness checks and shows all go through offerwallPlacement,
 * and every result is reported as a non-video ad under the Tapjoy platform. checkUserBalance runs
 * on each earned-currency callback and on resume; it spends the whole balance and reports the
 * spend through onAdReward.
 */
package com.branozo.onesdk.platform.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.branozo.onesdk.PlatformEnum;
import com.branozo.onesdk.utils.AndroidUtil;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoyPlatform extends AdvertisementPlatform {
    private static final String TAG = "TapjoyPlatform";

    /**
     * The only placement this class loads and shows; it stays null until connect succeeds.
     */
    private TJPlacement offerwallPlacement = null;

    private String sdkKey = null;
    private String placementName = null;

    public TapjoyPlatform(Activity activity, AdvertisementListener advertisementListener) {
        super(activity, advertisementListener);
    }

    /**
     * Set when onContentShow reports success. onContentDismiss then reports a failure only when no
     * show was reported for this display.
     */
    private boolean showResultNotified = false;

    @Override
    protected void init(String... params) {
        if (_isInited) {
            Log.w(TAG, "It had inited!");
            return;
        }

        super.init(params);

        /**
         * sdkKey, placement
         */
        if (params.length >= 1) {
            sdkKey = params[0];
            if (params.length >= 2)
                placementName = params[1];
        }

        //fall back to the manifest meta-data
        if (TextUtils.isEmpty(sdkKey)) {
            // These meta-data reads also replace placementName, even if params gave one.
            sdkKey = AndroidUtil.getMetaValue(_activity, "tapjoy_key");
            placementName = AndroidUtil.getMetaValue(_activity, "tapjoy_placement");
        }

        // Both values are required. If either is missing, init fails at once and _isInited stays
        // false, so init can be tried again.
        if (!TextUtils.isEmpty(sdkKey) && !TextUtils.isEmpty(placementName)) {
            Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
            // The option is passed to the SDK as the string "true".
            connectFlags.put("TJC_OPTION_ALLOW_LEGACY_ID_FALLBACK", "true");

            Tapjoy.connect(_activity, sdkKey, connectFlags, new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                    // offerwallPlacement is created only after a successful connect. Until then
                    // loadAds does nothing, and isReady and showAds treat the ad as not ready.
                    offerwallPlacement = Tapjoy.getPlacement(placementName, tjPlacementListener);
                    Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
                        @Override
                        public void onEarnedCurrency(String currencyName, int amount) {
                            Log.d(TAG, "onEarnedCurrency: " + currencyName + "," + amount);
                            // Each earned-currency notice triggers a balance check, which spends
                            // and reports the balance.
                            checkUserBalance();
                        }
                    });
                    // Reported once the placement exists, so the listener may load ads at once.
                    _advertisementListener.onInitResult(true, PlatformEnum.Tapjoy.getPlatform());
                }

                @Override
                public void onConnectFailure() {
                    _advertisementListener.onInitResult(false, PlatformEnum.Tapjoy.getPlatform());
                }
            });

            // Set as soon as connect is requested, before its outcome is known, so after
            // onConnectFailure a second init call still returns early.
            _isInited = true;
        } else {
            _advertisementListener.onInitResult(false, PlatformEnum.Tapjoy.getPlatform());
        }
    }

    @Override
    protected void loadAds(String... params) {
        if (offerwallPlacement != null) {
            // Content that is already ready is left as it is, and in that case no load result is
            // sent; params are ignored.
            if (!offerwallPlacement.isContentReady())
                offerwallPlacement.requestContent();
        }
    }

    @Override
    protected void showAds(boolean isVideoAd, String... params) {
        // isVideoAd and params are ignored; the offerwall is shown either way.
        if (offerwallPlacement != null && offerwallPlacement.isContentReady()) {
            // Cleared before each show so the dismiss callback can tell whether this display was
            // already reported.
            showResultNotified = false;
            offerwallPlacement.showContent();
        } else {
            _advertisementListener.onShowResult(false, false, PlatformEnum.Tapjoy.getPlatform(), "ad is not ready");
        }
    }

    @Override
    protected boolean isReady(boolean isVideoAd) {
        // isVideoAd is ignored; ready means the placement exists and its content has loaded.
        return (offerwallPlacement != null && offerwallPlacement.isContentReady());
    }

    private void checkUserBalance() {
        // Skipped before init and while disconnected, so a resume before connect does nothing.
        if (_isInited && Tapjoy.isConnected()) {
            Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
                @Override
                public void onGetCurrencyBalanceResponse(final String currencyName, final int balance) {
                    // A zero or negative balance leaves nothing to spend and gives no reward.
                    if (balance > 0) {
                        // spend the whole balance and report it as the reward
                        Tapjoy.spendCurrency(balance, new TJSpendCurrencyListener() {
                            // The reward reports the currency name and balance from the balance
                            // response, not the values this callback receives. A failed spend only
                            // logs, so no reward is sent.
                            @Override
                            public void onSpendCurrencyResponse(String s, int i) {
                                // spendCurrency was called successfully.
                                _advertisementListener.onAdReward(currencyName, balance, PlatformEnum.Tapjoy.getPlatform());
                            }

                            @Override
                            public void onSpendCurrencyResponseFailure(String error) {
                                Log.e(TAG, "onSpendCurrencyResponseFailure:" + error);
                            }
                        });
                    }
                }

                @Override
                public void onGetCurrencyBalanceResponseFailure(String error) {
                    Log.e(TAG, "onGetCurrencyBalanceResponseFailure:" + error);
                }
            });
        }
    }

    private TJPlacementListener tjPlacementListener = new TJPlacementListener() {
        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {
            // Success only logs; readiness is reported by onContentReady.
            Log.i(TAG, "onRequestSuccess");
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            Log.i(TAG, "onRequestFailure");
            // Reported as a non-video load failure without the error text.
            _advertisementListener.onLoadResult(false, false, PlatformEnum.Tapjoy.getPlatform(), "");
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            Log.i(TAG, "onContentReady");
            _advertisementListener.onLoadResult(true, false, PlatformEnum.Tapjoy.getPlatform(), "");
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            Log.i(TAG, "onContentShow");
            // Set before notifying, so the dismiss that follows does not report a second result.
            showResultNotified = true;
            _advertisementListener.onShowResult(true, false, PlatformEnum.Tapjoy.getPlatform(), "");
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            Log.i(TAG, "onContentDismiss");
            if (!showResultNotified)
                _advertisementListener.onShowResult(false, false, PlatformEnum.Tapjoy.getPlatform(), "");
            // Requests the next offerwall content after every dismissal.
            loadAds();
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
            // Purchase and reward requests are only logged; rewards come from currency through
            // checkUserBalance.
            Log.i(TAG, "onPurchaseRequest:" + productId);
        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
            Log.i(TAG, "onRewardRequest:" + itemId + "," + quantity);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Activity start and stop are forwarded to Tapjoy; stop is forwarded before super.onStop
        // runs.
        Tapjoy.onActivityStart(_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Picks up currency earned while the activity was away, then spends and reports it.
        checkUserBalance();
    }

    @Override
    protected void onStop() {
        Tapjoy.onActivityStop(_activity);

        super.onStop();
    }
}
