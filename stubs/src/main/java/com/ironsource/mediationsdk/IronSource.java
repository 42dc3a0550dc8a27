// Stand-in for the IronSource mediation SDK's static entry point: a network that always fills.
// Every callback is posted to the main looper after the call returns.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    private static final String TAG = "IronSource";
    private static final String DEFAULT_PLACEMENT = "DefaultRewardedVideo";

    private static RewardedVideoListener sRewardedVideoListener;
    private static InterstitialListener sInterstitialListener;
    private static boolean sRewardedVideoAvailable;
    private static boolean sInterstitialReady;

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

    /** Always fills: onInterstitialAdReady follows. */
    public static void loadInterstitial() {
        Log.i(TAG, "loadInterstitial");
        post(() -> {
            sInterstitialReady = true;
            sInterstitialListener.onInterstitialAdReady();
        });
    }

    public static boolean isInterstitialReady() {
        return sInterstitialReady;
    }

    /** Opens, succeeds and closes; the interstitial must be loaded again afterwards. */
    public static void showInterstitial() {
        Log.i(TAG, "showInterstitial");
        sInterstitialReady = false;
        post(() -> {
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
            sRewardedVideoListener.onRewardedVideoAdRewarded(new Placement(placementName));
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

    /** For tests: forgets listeners and loaded ads. */
    public static void reset() {
        sRewardedVideoListener = null;
        sInterstitialListener = null;
        sRewardedVideoAvailable = false;
        sInterstitialReady = false;
    }
}
