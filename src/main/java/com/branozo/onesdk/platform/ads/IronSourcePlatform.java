/*
 * Adapts the IronSource mediation SDK to the AdvertisementPlatform interface, and reports every
 * result under the Mediation platform. init registers the rewarded-video and interstitial
 * listeners, starts the SDK and begins the first interstitial load. showAds then plays the
 * requested kind if it is ready. The two listeners turn SDK callbacks into onLoadResult,
 * onShowResult and onAdReward calls; they share completion flags with showAds and post delayed
 * work on _handler. A failed interstitial load is retried after a growing delay, and a new
 * interstitial is loaded after each close or failed show.
 */
package com.branozo.onesdk.platform.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.branozo.onesdk.PlatformEnum;

public class IronSourcePlatform extends AdvertisementPlatform {
    private static final String TAG = "IronSourcePlatform";

    /**
     * Set from params[0] in init; an empty key leaves the SDK uninitialised.
     */
    private String _appKey = "";

    public IronSourcePlatform(Activity activity, AdvertisementListener listener) {
        super(activity, listener);
    }

    /**
     * Tells whether the current rewarded show counts as completed. showAds clears it; the started
     * callback, the rewarded callback or the 8-second timer after opening sets it; the close
     * report reads it 1.5 s after close.
     */
    private boolean _isShowComplete = false;
    /**
     * Interstitial counterpart, set only by onInterstitialAdShowSucceeded and read 1.5 s after
     * close.
     */
    private boolean _isInterstitialComplete = false;
    /**
     * Seconds to wait before the next interstitial retry; doubled on each failure and reset to 5
     * when an ad is ready.
     */
    private int _delaySeconds = 5;
    /**
     * True once an interstitial is ready. Load failures are ignored while it holds, and
     * loadInterstitialAd clears it.
     */
    private boolean _interstitialAdLoaded = false;

    @Override
    protected void init(String... params) {
        if (_isInited) {
            Log.w(TAG, "It had inited!");
            return;
        }

        super.init(params);

        //params:[0]appKey
        if (params.length >= 1)
            _appKey = params[0];

        // With an empty key, _isInited stays false, so init may be called again later with a key.
        if (!TextUtils.isEmpty(_appKey)) {
            // The listeners are registered before IronSource.init so no early callback is lost.
            IronSource.setRewardedVideoListener(_rewardedVideoListener);
            IronSource.setInterstitialListener(_interstitialListener);
            IronSource.init(_activity, _appKey);

            // Starts the first interstitial load; the listener drives every later load.
            loadInterstitialAd();

            _isInited = true;
            _advertisementListener.onInitResult(true, PlatformEnum.Mediation.getPlatform());
        } else {
            _advertisementListener.onInitResult(false, PlatformEnum.Mediation.getPlatform());
        }
    }

    @Override
    protected void loadAds(String... params) {
        // Requests nothing. It only reports whether a rewarded video is available right now,
        // always flagged as a video ad, and it ignores params.
        if (isReady(true))
            _advertisementListener.onLoadResult(true, true, PlatformEnum.Mediation.getPlatform(), "");
        else
            _advertisementListener.onLoadResult(false, true, PlatformEnum.Mediation.getPlatform(), "");
    }

    private void loadInterstitialAd() {
        // Cleared so that a failure of this new load is reported and retried rather than ignored.
        _interstitialAdLoaded = false;
        IronSource.loadInterstitial();
    }

    @Override
    protected void showAds(boolean isVideoAd, String... params) {
        // A kind that is not ready gets a failed show result at once, with no SDK call.
        if (isReady(isVideoAd)) {
            if (isVideoAd) {
                // Reset so that the close report depends on callbacks from this show.
                _isShowComplete = false;
                // When params[0] is given, it is passed as the placement name.
                if (params.length >= 1)
                    IronSource.showRewardedVideo(params[0]);
                else
                    IronSource.showRewardedVideo();
            }else {
                _isInterstitialComplete = false;
                IronSource.showInterstitial();
            }
        } else {
            _advertisementListener.onShowResult(false, isVideoAd, PlatformEnum.Mediation.getPlatform(), "Ad is not ready");
        }
    }

    @Override
    protected boolean isReady(boolean isVideoAd) {
        // isVideoAd picks the rewarded-video check; false picks the interstitial check.
        if (isVideoAd)
            return  IronSource.isRewardedVideoAvailable();
        else
            return  IronSource.isInterstitialReady();
    }

    private final RewardedVideoListener _rewardedVideoListener = new RewardedVideoListener() {
        @Override
        public void onRewardedVideoAdOpened() {
            Log.i(TAG, "onRewardedVideoAdOpened");

            // If the video stays open for 8 s, the show counts as complete even when no started or
            // rewarded callback arrives.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _isShowComplete = true;
                }
            }, 8000);
        }

        @Override
        public void onRewardedVideoAdClosed() {
            Log.i(TAG, "onRewardedVideoAdClosed");

            // The report waits 1.5 s so that callbacks arriving just after close can still set the
            // flag. Example: a video opened at 0 s and closed at 7 s reports at 8.5 s, after the 8
            // s timer, so it reports true. A video closed at 5 s with no started or rewarded
            // callback reports false at 6.5 s.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _advertisementListener.onShowResult(_isShowComplete, true, PlatformEnum.Mediation.getPlatform(), "");
                }
            }, 1500);
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            Log.i(TAG, "onRewardedVideoAvailabilityChanged:" + available);
            // Availability changes are forwarded as rewarded load results, so the listener may
            // hear one here and another from loadAds.
            _advertisementListener.onLoadResult(available, true, PlatformEnum.Mediation.getPlatform(), "");
        }

        @Override
        public void onRewardedVideoAdStarted() {
            Log.i(TAG, "onRewardedVideoAdStarted");

            _isShowComplete = true;
        }

        @Override
        public void onRewardedVideoAdEnded() {
            Log.i(TAG, "onRewardedVideoAdEnded");
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            Log.i(TAG, "onRewardedVideoAdRewarded:" + placement.getPlacementName());

            // Also sets the flag, so a rewarded show is reported as completed at close.
            _isShowComplete = true;
            _advertisementListener.onAdReward(placement.getRewardName(), placement.getRewardAmount(), PlatformEnum.Mediation.getPlatform());
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            Log.i(TAG, "onRewardedVideoAdShowFailed:" + ironSourceError.toString());

            // Reported at once with the error text, not through the delayed close path.
            _advertisementListener.onShowResult(false, true, PlatformEnum.Mediation.getPlatform(), ironSourceError.toString());
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            Log.i(TAG, "onRewardedVideoAdClicked:" + placement.getPlacementName());
        }
    };

    private final InterstitialListener _interstitialListener = new InterstitialListener() {
        @Override
        public void onInterstitialAdReady() {
            // Resetting the delay means the next run of failures starts again at 10 s.
            _interstitialAdLoaded = true;
            _delaySeconds = 5;
            _advertisementListener.onLoadResult(true, false, PlatformEnum.Mediation.getPlatform(), "");
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError error) {
            // A failure that arrives after an ad is already ready is dropped, so the ready ad is
            // neither reported as failed nor reloaded.
            if (_interstitialAdLoaded)
                return;

            _advertisementListener.onLoadResult(false, false, PlatformEnum.Mediation.getPlatform(), "" + error.getErrorMessage());

            //load next
            _delaySeconds = _delaySeconds * 2;
            // The delay doubles before every retry: 10 s, then 20 s, then 40 s, until an ad is
            // ready again.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadInterstitialAd();
                }
            }, _delaySeconds * 1000);
        }

        @Override
        public void onInterstitialAdOpened() {
            Log.i(TAG, "onInterstitialAdOpened:");
        }

        @Override
        public void onInterstitialAdClosed() {
            Log.i(TAG, "onInterstitialAdClosed:");

            // Delayed 1.5 s like the rewarded close, while the next load below starts at once.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _advertisementListener.onShowResult(_isInterstitialComplete, false, PlatformEnum.Mediation.getPlatform(), "");
                }
            }, 1500);

            //load next
            loadInterstitialAd();
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            _isInterstitialComplete = true;
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError error) {
            // Reports the failure at once and starts the next load so that another interstitial
            // can become ready.
            _isInterstitialComplete = false;

            _advertisementListener.onShowResult(false, false, PlatformEnum.Mediation.getPlatform(), "" + error.getErrorMessage());

            //load next
            loadInterstitialAd();
        }

        @Override
        public void onInterstitialAdClicked() {
            Log.i(TAG, "onInterstitialAdClicked:");
        }
    };

    @Override
    protected void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The SDK is told of pause and resume with the same activity that was passed to
        // IronSource.init.
        IronSource.onPause(_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IronSource.onResume(_activity);
    }
}
