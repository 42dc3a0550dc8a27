/*
 * Base class for one ad network adapter. The controller builds subclasses by reflection through
 * the two-argument constructor, calls init, loadAds, isReady and showAds, and forwards activity
 * lifecycle events. Subclasses must implement loading, showing and readiness; every other hook
 * does nothing by default.
 */
package com.branozo.onesdk.platform.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;

public abstract class AdvertisementPlatform {
    protected Activity _activity = null;
    protected AdvertisementListener _advertisementListener = null;
    protected Handler _handler = null;
    protected boolean _isInited = false;

    protected AdvertisementPlatform(Activity activity, AdvertisementListener listener) {
        _activity = activity;
        _advertisementListener = listener;
        // new Handler() binds to the Looper of the constructing thread, so adapters must be built
        // on a thread that has one, normally the main thread.
        _handler = new Handler();
    }

    protected void init(String ... params) {
    }

    protected abstract void loadAds(String ... params);
    protected abstract void showAds(boolean isReward, String ... params);
    protected abstract boolean isReady(boolean isReward);

    protected void showDebugActivity() {
    }

    protected void onNewIntent(Intent intent) {
    }

    protected void onConfigurationChanged(Configuration configuration) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onBackPressed() {
    }

    protected void onCreate() {
    }

    protected void onDestroy() {
    }

    protected void onStart() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onStop() {
    }

    protected void onRestart() {
    }
}
