// Stand-in for the IronSource mediation SDK's static entry point: a network that fills, unless a
// test makes it fail, and whose rewarded placements grant REWARD_AMOUNT of REWARD_NAME. Every
// callback is posted to the main looper after the call returns.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    private static final String TAG = "IronSource";
    private static final String DEFAULT_PLACEMENT = "DefaultRewardedVideo";
    public static final String REWARD_NAME = "gems";
    public static final int REWARD_AMOUNT = 5;

    private static RewardedVideoListener sRewardedVideoListener;
    private static InterstitialListener sInterstitialListener;
    private static boolean sRewardedVideoAvailable;
    private static boolean sInterstitialReady;
    private static boolean sFailing;

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sRewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        sInterstitialListener = listener;
    }

    /** Succeeds; the rewarded video then becomes available. */
    public static void init(Activity activity, String appKey) {
        Log.i(TAG, "init: " + appKey);
        post(() -> setRewardedVideoAvailable(true));
    }

    /** onInterstitialAdReady follows, or onInterstitialAdLoadFailed while failing. */
    public static void loadInterstitial() {
        Log.i(TAG, "loadInterstitial");
        post(() -> {
            if (sFailing) {
                sInterstitialListener.onInterstitialAdLoadFailed(new IronSourceError("Network error"));
                return;
            }
            sInterstitialReady = true;
            sInterstitialListener.onInterstitialAdReady();
        });
    }

    public static boolean isInterstitialReady() {
        return sInterstitialReady;
    }

    /**
     * Opens, succeeds and closes, or fails while failing; the interstitial must be loaded again
     * afterwards.
     */
    public static void showInterstitial() {
        Log.i(TAG, "showInterstitial");
        sInterstitialReady = false;
        post(() -> {
            if (sFailing) {
                sInterstitialListener.onInterstitialAdShowFailed(new IronSourceError("Network error"));
                return;
            }
            sInterstitialListener.onInterstitialAdOpened();
            sInterstitialListener.onInterstitialAdShowSucceeded();
            sInterstitialListener.onInterstitialAdClosed();
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return sRewardedVideoAvailable;
    }

    public static void showRewardedVideo() {
        showRewardedVideo(DEFAULT_PLACEMENT);
    }

    /**
     * Plays the video to its end: opened, started, rewarded, ended, closed. It is unavailable
     * from this call until, after the close, it becomes available again (the mediation reloads
     * it by itself).
     */
    public static void showRewardedVideo(String placementName) {
        Log.i(TAG, "showRewardedVideo: " + placementName);
        sRewardedVideoAvailable = false;
        post(() -> {
            sRewardedVideoListener.onRewardedVideoAdOpened();
            sRewardedVideoListener.onRewardedVideoAdStarted();
            sRewardedVideoListener.onRewardedVideoAdRewarded(new Placement(placementName, REWARD_NAME, REWARD_AMOUNT));
            sRewardedVideoListener.onRewardedVideoAdEnded();
            sRewardedVideoListener.onRewardedVideoAdClosed();
            setRewardedVideoAvailable(true);
        });
    }

    private static void setRewardedVideoAvailable(boolean available) {
        sRewardedVideoAvailable = available;
        sRewardedVideoListener.onRewardedVideoAvailabilityChanged(available);
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    /** Test control, standing in for the network going down (true) and coming back (false). */
    public static void setFailingForTest(boolean failing) {
        sFailing = failing;
    }

    /** For tests: forgets listeners and loaded ads; the network works. */
    public static void reset() {
        sRewardedVideoListener = null;
        sInterstitialListener = null;
        sRewardedVideoAvailable = false;
        sInterstitialReady = false;
        sFailing = false;
    }
}
