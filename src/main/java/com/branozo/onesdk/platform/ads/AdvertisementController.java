/*
 * Finds which ad network SDKs are on the classpath, builds an AdvertisementPlatform adapter for
 * each one by reflection, and routes ad requests and activity lifecycle events to those adapters.
 * Adapters are stored in _platformMaps by platform name. initAds, loadAds and showAds take either
 * an empty string, which means every adapter, or JSON that names a platform and its string
 * parameters. Every adapter reports through the one listener chosen in the constructor, and the
 * controller uses that same listener for its own failure reports.
 */
package com.branozo.onesdk.platform.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.widget.Toast;

import com.branozo.onesdk.PlatformEnum;
import com.branozo.onesdk.utils.Utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertisementController {
    /**
     * Passed to every adapter constructor and used by the default listener's toasts.
     */
    private Activity _activity;
    /**
     * Keys are the PlatformEnum names used at registration. initAds, loadAds and showAds lowercase
     * a requested name before lookup, but isAdReady and showDebugActivity use the name as given.
     * HashMap iteration order is unspecified, so when no platform is named, you cannot predict
     * which ready adapter is picked.
     */
    private Map<String, AdvertisementPlatform> _platformMaps = new HashMap<>();
    private AdvertisementListener _advertisementListener;
    private AdvertisementListener _defaultAdvertisementListener = new AdvertisementListener() {
        @Override
        public void onInitResult(boolean success, String platform) {
            Toast.makeText(_activity, platform + " init result:" + success, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoadResult(boolean success, boolean isReward, String platform, String errMsg) {
            Toast.makeText(_activity, platform + " load result:" + success + ", isRewardAd:" + isReward + ", error msg:" + errMsg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onShowResult(boolean success, boolean isReward, String platform, String errMsg) {
            // Unlike the load toast, this one leaves out errMsg.
            Toast.makeText(_activity, platform + " show result:" + success + ", isRewardAd:" + isReward, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAdReward(String name, int amount, String platform) {
            Toast.makeText(_activity, platform + " reward info:" + name + "," + amount, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Static handle to the most recently constructed controller, set as the constructor's last
     * step.
     */
    public static AdvertisementController _controller;

    /**
     * Each block below checks for a vendor SDK class with Utils.hasClass. If the class is present,
     * the block loads the matching adapter class by name and calls its (Activity,
     * AdvertisementListener) constructor. Any exception, such as a missing adapter class or one
     * thrown by the adapter's constructor, is printed, and that platform is not registered.
     */
    public AdvertisementController(Activity activity, AdvertisementListener listener) {
        this._activity = activity;

        // A null listener falls back to toast messages for every callback, the adapters' too.
        if (listener == null) {
            this._advertisementListener = _defaultAdvertisementListener;
        } else {
            this._advertisementListener = listener;
        }

        if (Utils.hasClass("cn.sirius.nga.NGASDK")) {
            try {
                Class cls = Class.forName("com.branozo.onesdk.platform.ads.NgadPlatform");
                Constructor constructor = cls.getConstructor(Activity.class, AdvertisementListener.class);
                AdvertisementPlatform _platform = (AdvertisementPlatform) constructor.newInstance(_activity, _advertisementListener);
                _platformMaps.put(PlatformEnum.Ngad.getPlatform(), _platform);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Utils.hasClass("com.yumi.android.sdk.ads.publish.YumiMedia")) {
            try {
                Class cls = Class.forName("com.branozo.onesdk.platform.ads.YumiadPlatform");
                Constructor constructor = cls.getConstructor(Activity.class, AdvertisementListener.class);
                AdvertisementPlatform _platform = (AdvertisementPlatform) constructor.newInstance(_activity, _advertisementListener);
                _platformMaps.put(PlatformEnum.Yumiad.getPlatform(), _platform);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This branch returns early, so when Shenqi is found the _controller assignment at the end
        // of the constructor is skipped as well.
        if (Utils.hasClass("com.shenqi.sqsdk.SQVideo")) {
            try {
                Class cls = Class.forName("com.branozo.onesdk.platform.ads.ShenqiadPlatform");
                Constructor constructor = cls.getConstructor(Activity.class, AdvertisementListener.class);
                AdvertisementPlatform _platform = (AdvertisementPlatform) constructor.newInstance(_activity, _advertisementListener);
                _platformMaps.put(PlatformEnum.Shenqiad.getPlatform(), _platform);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With Shenqi present, no further platforms are registered
            return;
        }

        if (Utils.hasClass("com.oppo.mobad.api.MobAdManager")) {
            try {
                Class cls = Class.forName("com.branozo.onesdk.platform.ads.OppoadPlatform");
                Constructor constructor = cls.getConstructor(Activity.class, AdvertisementListener.class);
                AdvertisementPlatform _platform = (AdvertisementPlatform) constructor.newInstance(_activity, _advertisementListener);
                _platformMaps.put(PlatformEnum.Oppoad.getPlatform(), _platform);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // IronSource is registered under the Mediation key, and only when the Avidly SDK class is
        // absent.
        if (!Utils.hasClass("com.avidly.ads.AvidlyAdsSdk")) {
            if (Utils.hasClass("com.ironsource.mediationsdk.IronSource")) {
                try {
                    Class cls = Class.forName("com.branozo.onesdk.platform.ads.IronSourcePlatform");
                    Constructor constructor = cls.getConstructor(Activity.class, AdvertisementListener.class);
                    AdvertisementPlatform _platform = (AdvertisementPlatform) constructor.newInstance(_activity, _advertisementListener);
                    _platformMaps.put(PlatformEnum.Mediation.getPlatform(), _platform);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Tapjoy is checked only inside the IronSource branch, so it needs IronSource
                // present and Avidly absent.
                if (Utils.hasClass("com.tapjoy.Tapjoy")) {
                    try {
                        Class cls = Class.forName("com.branozo.onesdk.platform.ads.TapjoyPlatform");
                        Constructor constructor = cls.getConstructor(Activity.class, AdvertisementListener.class);
                        AdvertisementPlatform _platform = (AdvertisementPlatform) constructor.newInstance(_activity, _advertisementListener);
                        _platformMaps.put(PlatformEnum.Tapjoy.getPlatform(), _platform);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (Utils.hasClass("com.ak.torch.shell.TorchAd")) {
            try {
                Class cls = Class.forName("com.branozo.onesdk.platform.ads.QihooadPlatform");
                Constructor constructor = cls.getConstructor(Activity.class, AdvertisementListener.class);
                AdvertisementPlatform _platform = (AdvertisementPlatform) constructor.newInstance(_activity, _advertisementListener);
                _platformMaps.put(PlatformEnum.Qihooad.getPlatform(), _platform);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Uparpu excludes the Tencent and Toutiao pair: those two are considered only when the
        // Uparpu SDK class is missing.
        if (Utils.hasClass("com.uparpu.api.UpArpuSDK")) {
            try {
                Class cls = Class.forName("com.branozo.onesdk.platform.ads.UparpuPlatform");
                Constructor constructor = cls.getConstructor(Activity.class, AdvertisementListener.class);
                AdvertisementPlatform _platform = (AdvertisementPlatform) constructor.newInstance(_activity, _advertisementListener);
                _platformMaps.put(PlatformEnum.Uparpuad.getPlatform(), _platform);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (Utils.hasClass("com.qq.e.ads.rewardvideo.RewardVideoAD")) {
                try {
                    Class cls = Class.forName("com.branozo.onesdk.platform.ads.TencentadPlatform");
                    Constructor constructor = cls.getConstructor(Activity.class, AdvertisementListener.class);
                    AdvertisementPlatform _platform = (AdvertisementPlatform) constructor.newInstance(_activity, _advertisementListener);
                    _platformMaps.put(PlatformEnum.Tencentad.getPlatform(), _platform);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (Utils.hasClass("com.bytedance.sdk.openadsdk.TTAdSdk")) {
                try {
                    Class cls = Class.forName("com.branozo.onesdk.platform.ads.ToutiaoadPlatform");
                    Constructor constructor = cls.getConstructor(Activity.class, AdvertisementListener.class);
                    AdvertisementPlatform _platform = (AdvertisementPlatform) constructor.newInstance(_activity, _advertisementListener);
                    _platformMaps.put(PlatformEnum.Toutiaoad.getPlatform(), _platform);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // These last checks run whatever was registered before them.
        if (Utils.hasClass("com.vivo.mobilead.manager.VivoAdManager")) {
            try {
                Class cls = Class.forName("com.branozo.onesdk.platform.ads.VivoadPlatform");
                Constructor constructor = cls.getConstructor(Activity.class, AdvertisementListener.class);
                AdvertisementPlatform _platform = (AdvertisementPlatform) constructor.newInstance(_activity, _advertisementListener);
                _platformMaps.put(PlatformEnum.Vivoad.getPlatform(), _platform);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Utils.hasClass("com.miui.zeus.mimo.sdk.MimoSdk")) {
            try {
                Class cls = Class.forName("com.branozo.onesdk.platform.ads.XiaomiadPlatform");
                Constructor constructor = cls.getConstructor(Activity.class, AdvertisementListener.class);
                AdvertisementPlatform _platform = (AdvertisementPlatform) constructor.newInstance(_activity, _advertisementListener);
                _platformMaps.put(PlatformEnum.Xiaomiad.getPlatform(), _platform);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Utils.hasClass("com.huawei.openalliance.ad.inter.HiAd")) {
            try {
                Class cls = Class.forName("com.branozo.onesdk.platform.ads.HuaweiadPlatform");
                Constructor constructor = cls.getConstructor(Activity.class, AdvertisementListener.class);
                AdvertisementPlatform _platform = (AdvertisementPlatform) constructor.newInstance(_activity, _advertisementListener);
                _platformMaps.put(PlatformEnum.Huaweiad.getPlatform(), _platform);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        _controller = this;
    }

    /**
     * Initializes adapters. An empty or null string calls init() with no parameters on every
     * registered adapter. Otherwise the string must be a JSON array of objects, for example
     * [{"platform":"Vivoad","parameters":["a","b"]}]. That element calls init("a","b") on the
     * adapter stored under "vivoad". If no adapter has that key, it calls onInitResult(false,
     * "vivoad") instead.
     */
    public void initAds(String platforms) {
        if (TextUtils.isEmpty(platforms)) {
            for (String key : _platformMaps.keySet()) {
                AdvertisementPlatform _platform = _platformMaps.get(key);
                _platform.init();
            }
            return;
        }

        try {
            // The whole argument must parse as a JSON array; anything else throws and takes the
            // fallback below.
            JSONArray array = new JSONArray(platforms);

            for (int i = 0; i < array.length(); i++) {
                // Elements that are not JSON objects are skipped with no callback.
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    String platform = object.optString("platform", "");
                    JSONArray parameters = object.optJSONArray("parameters");
                    String[] paramStr = null;
                    // A missing or empty parameters array gives a zero-length paramStr, so the
                    // copy loop never reads from a null parameters. optString turns non-string
                    // entries such as numbers into their string form.
                    if (parameters == null || parameters.length() == 0) {
                        paramStr = new String[0];
                    } else {
                        paramStr = new String[parameters.length()];
                    }

                    for (int j = 0; j < paramStr.length; j++) {
                        paramStr[j] = parameters.optString(j);
                    }

                    // Because of the lowercasing, an adapter is found only if its registered key
                    // is itself lowercase.
                    if (_platformMaps.containsKey(platform.toLowerCase())) {
                        AdvertisementPlatform _platform = _platformMaps.get(platform.toLowerCase());
                        _platform.init(paramStr);
                    } else {
                        _advertisementListener.onInitResult(false, platform.toLowerCase());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, from malformed JSON or from an adapter's init inside the loop, falls
            // back to init() on every adapter. Adapters already initialized earlier in the loop
            // therefore get init a second time, and any onInitResult(false) calls already made
            // stay made.
            for (String key : _platformMaps.keySet()) {
                AdvertisementPlatform _platform = _platformMaps.get(key);
                _platform.init();
            }
        }
    }

    /**
     * Uses the same request format and fallbacks as initAds but calls loadAds. A name with no
     * registered adapter is ignored here, with no listener callback.
     */
    public void loadAds(String platforms) {
        if (TextUtils.isEmpty(platforms)) {
            for (String key : _platformMaps.keySet()) {
                AdvertisementPlatform _platform = _platformMaps.get(key);
                _platform.loadAds();
            }
            return;
        }

        try {
            JSONArray array = new JSONArray(platforms);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    String platform = object.optString("platform", "");
                    JSONArray parameters = object.optJSONArray("parameters");
                    String[] paramStr = null;
                    if (parameters == null || parameters.length() == 0) {
                        paramStr = new String[0];
                    } else {
                        paramStr = new String[parameters.length()];
                    }

                    for (int j = 0; j < paramStr.length; j++) {
                        paramStr[j] = parameters.optString(j);
                    }

                    if (_platformMaps.containsKey(platform.toLowerCase())) {
                        AdvertisementPlatform _platform = _platformMaps.get(platform.toLowerCase());
                        _platform.loadAds(paramStr);
                    }
                }
            }
        } catch (Exception e) {
            // As in initAds, an exception from parsing or from an adapter makes every adapter load
            // with no parameters.
            for (String key : _platformMaps.keySet()) {
                AdvertisementPlatform _platform = _platformMaps.get(key);
                _platform.loadAds();
            }
        }
    }

    /**
     * Shows one ad. With an empty platform string, the first adapter in map order whose
     * isReady(isReward) is true shows its ad and the rest are skipped. Otherwise platform is a
     * single JSON object, not an array. For example,
     * {"platform":"Tencentad","parameters":["slot1"]} calls showAds(isReward, "slot1") on the
     * adapter under "tencentad".
     */
    public void showAds(boolean isReward, String platform) {
        if (TextUtils.isEmpty(platform)) {
            for (String key : _platformMaps.keySet()) {
                if (_platformMaps.get(key).isReady(isReward)) {
                    _platformMaps.get(key).showAds(isReward);
                    return;
                }
            }
            // When no adapter is ready, the message fills both the platform and errMsg slots of
            // onShowResult.
            _advertisementListener.onShowResult(false, isReward, "no ads is ready.", "no ads is ready.");
            return;
        }

        try {
            // The argument must be a JSON object; an array like the one initAds takes throws here
            // and goes to the fallback.
            JSONObject object = new JSONObject(platform);
            if (object != null) {
                String platformName = object.optString("platform", "");
                JSONArray parameters = object.optJSONArray("parameters");
                String[] paramStr = null;
                if (parameters == null || parameters.length() == 0) {
                    paramStr = new String[0];
                } else {
                    paramStr = new String[parameters.length()];
                }

                for (int j = 0; j < paramStr.length; j++) {
                    paramStr[j] = parameters.optString(j);
                }

                if (_platformMaps.containsKey(platformName.toLowerCase())) {
                    AdvertisementPlatform _platform = _platformMaps.get(platformName.toLowerCase());
                    _platform.showAds(isReward, paramStr);
                } else {
                    // An unknown name is reported as given, not lowercased.
                    _advertisementListener.onShowResult(false, isReward, platformName, "no this ad platform:" + platformName);
                }
            }
        } catch (Exception e) {
            // Bad JSON, or an exception from the chosen adapter's showAds, falls back to the first
            // ready adapter, which is then asked to show without parameters.
            for (String key : _platformMaps.keySet()) {
                if (_platformMaps.get(key).isReady(isReward)) {
                    _platformMaps.get(key).showAds(isReward);
                    return;
                }
            }
            _advertisementListener.onShowResult(false, isReward, "json error and no ads is ready.", "json error and no ads is ready.");
        }
    }

    /**
     * Returns the key of a ready adapter, or "" when none is ready. An empty platform checks every
     * adapter and returns the first key, in map order, whose isReady(isReward) is true. A named
     * platform is looked up exactly as given, with no lowercasing, so "Vivoad" and "vivoad" are
     * different keys here.
     */
    public String isAdReady(boolean isReward, String platform) {
        if (TextUtils.isEmpty(platform)) {
            for (String key : _platformMaps.keySet()) {
                if (_platformMaps.get(key).isReady(isReward)) {
                    return key;
                }
            }
        } else {
            if (_platformMaps.containsKey(platform) && _platformMaps.get(platform).isReady(isReward)) {
                return platform;
            }
        }

        return "";
    }

    /**
     * Opens the named adapter's debug screen. The name must match a key exactly, and an empty or
     * unknown name does nothing.
     */
    public void showDebugActivity(String platform) {
        if (TextUtils.isEmpty(platform)) {
            return;
        }

        if (_platformMaps.containsKey(platform)) {
            _platformMaps.get(platform).showDebugActivity();
        }
    }

    /**
     * This method and the lifecycle methods after it forward the matching Activity callback to
     * every registered adapter in map order. An exception thrown by one adapter stops the others
     * from receiving that call.
     */
    public void onCreate() {
        for (String key : _platformMaps.keySet()) {
            _platformMaps.get(key).onCreate();
        }
    }

    public void onStart() {
        for (String key : _platformMaps.keySet()) {
            _platformMaps.get(key).onStart();
        }
    }

    public void onResume() {
        for (String key : _platformMaps.keySet()) {
            _platformMaps.get(key).onResume();
        }
    }

    public void onPause() {
        for (String key : _platformMaps.keySet()) {
            _platformMaps.get(key).onPause();
        }
    }

    public void onStop() {
        for (String key : _platformMaps.keySet()) {
            _platformMaps.get(key).onStop();
        }
    }

    public void onRestart() {
        for (String key : _platformMaps.keySet()) {
            _platformMaps.get(key).onRestart();
        }
    }

    public void onDestroy() {
        for (String key : _platformMaps.keySet()) {
            _platformMaps.get(key).onDestroy();
        }
    }

    public void onBackPressed() {
        for (String key : _platformMaps.keySet()) {
            _platformMaps.get(key).onBackPressed();
        }
    }

    public void onNewIntent(Intent intent) {
        for (String key : _platformMaps.keySet()) {
            _platformMaps.get(key).onNewIntent(intent);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (String key : _platformMaps.keySet()) {
            _platformMaps.get(key).onConfigurationChanged(newConfig);
        }
    }

    /**
     * requestCode, resultCode and data go to every adapter unfiltered, so each adapter has to
     * ignore results that are not its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String key : _platformMaps.keySet()) {
            _platformMaps.get(key).onActivityResult(requestCode, resultCode, data);
        }
    }
}
