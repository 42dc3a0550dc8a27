/*
 * Collects app analytics events as JSON, enriches them with app, device and user fields, and
 * uploads them in batches with Volley to a host plus a configured path. The init methods read
 * settings from manifest meta-data or an assets properties file. They then load the on-disk event
 * cache, obtain an mfid from a register service and send a one-time install event. Uploads and the
 * install event wait until an mfid is known, either from preferences or from the service.
 * pendingEvents, pendingRequest, isFirstAttempt and retryDelaySeconds are shared by all request
 * paths. The init method must succeed before any record call has an effect.
 */
package com.branozo.onesdk.bi;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.branozo.onesdk.utils.AndroidUtil;
import com.branozo.onesdk.utils.NetworkVolleyManager;
import com.branozo.onesdk.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance that holds the configuration, the event cache and the request state for
 * the whole app process.
 */
public class BIManager {
    private static BIManager instance;
    /**
     * Set only by the eight-argument init once every required setting is non-empty. After that,
     * further init calls return at once; until then, recordLog drops events.
     */
    private boolean initialized = false;
    /**
     * Keeps a second install request from starting while one is being built or is in flight. It is
     * cleared on each early return of sendInstallLogForUser and in both of its callbacks.
     */
    private boolean installSending = false;

    /**
     * Empty until the register service returns a value or one is found in preferences under
     * MFID_FROM_SERVICE. While it is empty, uploadCachedEvents and sendInstallLogForUser return
     * without sending.
     */
    private static String mfid = "";
    /**
     * Set by setGoogleAdid or copied from the GOOGLE_ID_PREFS_KEY preference in registerService.
     * It is sent as "gpid".
     */
    private String googleAdid = "";
    private boolean hasGooglePlayServices = false;
    /**
     * True at start and again on each session start. Only the first failure after that moves
     * requests to a random host from ipUrls. Any response or error clears it.
     */
    private boolean isFirstAttempt = true;

    /**
     * Seconds since boot at the last session start, taken from elapsedRealtime so that wall-clock
     * changes do not affect session length.
     */
    private long sessionStartTime = 0;
    /**
     * Backoff shared by the register and install retries. It is doubled after each scheduled
     * retry, capped at 120 s when used, and reset to 3 only when a valid mfid arrives.
     */
    private int retryDelaySeconds = 3;
    private Context context;
    private String token;
    private String store;
    private String region;
    /**
     * Comma-separated host list that chooseIpAddress picks from. It may be empty, in which case
     * the current host is kept.
     */
    private String ipUrls;
    /**
     * Host from the httpsUrl setting. Requests return to it on each session start.
     */
    private String defaultIpAddress;
    /**
     * Host that request URLs are built from. It differs from the default only after
     * chooseIpAddress has picked from ipUrls.
     */
    private String currentIpAddress;
    private String biPath;
    private String mfidPath;
    /**
     * Queue of serialized events, one JSON string per entry, mirrored to onesdk.cached.dat after
     * every change. It is only assigned in init, so any member that reads it needs a completed
     * init first.
     */
    private List<String> pendingEvents;
    /**
     * The single batch upload in flight. While it is non-null, uploadCachedEvents returns at once;
     * either callback clears it.
     */
    private JsonBatchRequest pendingRequest;

    /**
     * Keys in the OneSDKPrefsFile preferences. The tracking values are copied into events as
     * strings. A TRACKING_ENABLE value of "0" lets registerService proceed without a Google ad id.
     */
    public static final String TRACKING_ENABLE_PREFS_KEY = "onesdk.tracking.enable";
    public static final String TRACKING_LIMITED_PREFS_KEY = "onesdk.tracking.limited";
    public static final String GAME_UID_PREFS_KEY = "onesdk.game.uid";
    public static final String GAME_LEVEL_PREFS_KEY = "onesdk.game.level";
    public static final String GOOGLE_ID_PREFS_KEY = "onesdk.google.id";
    public static final String FACEBOOK_ID_PREFS_KEY = "onesdk.facebook.id";
    public static final String WECHAT_ID_PREFS_KEY = "onesdk.wechat.id";
    public static final String PUSH_TOKEN_PREFS_KEY = "onesdk.push.token";
    public static final String IMEI_PREFS_KEY = "onesdk.imei";
    public static final String MAC_ADDRESS_PREFS_KEY = "onesdk.mac.address";
    public static final String IMSI_PREFS_KEY = "onesdk.imsi";
    public static final String ICCID_PREFS_KEY ="onesdk.iccid";
    /**
     * Once a value is stored under this key, registerService takes the mfid from it and makes no
     * network call.
     */
    public static final String MFID_FROM_SERVICE = "onesdk.register.service.mfid";

    /**
     * Listener used for every batch from uploadCachedEvents, so success handling is the same for
     * every batch.
     */
    private Response.Listener<String[]> uploadListener = new Response.Listener<String[]>() {
        @Override
        public void onResponse(String[] sentEvents) {
            // A successful upload hands back the sent entries, and those are removed from the
            // cache. The next batch is sent while any remain.
            updateCachedEvents(sentEvents, true);
            // This must be cleared before calling uploadCachedEvents again. Otherwise that
            // method's in-flight guard would return and stop the chain of batches.
            pendingRequest = null;
            isFirstAttempt = false;
            if (pendingEvents.size() > 0)
                uploadCachedEvents();
        }
    };

    /**
     * Created on the first call and reused afterwards. All state lives in this one object apart
     * from the static mfid.
     */
    public static BIManager getInstance() {
        if (instance == null)
            instance = new BIManager();
        return instance;
    }

    /**
     * Returns an empty string until an mfid has been loaded from preferences or received from the
     * service.
     */
    public static String getMfid() {
        return mfid;
    }

    private BIManager() {
    }

    /**
     * Returns the default before init has stored a context. If the key holds another type,
     * getString throws, and the raw stored value is converted with toString instead; a stored
     * boolean true comes back as "true".
     */
    public String getStringForKey(String key, String defaultValue) {
        if (context == null)
            return defaultValue;
        // All preference helpers share this private file, so values written by one are visible to
        // the others.
        SharedPreferences preferences = context.getSharedPreferences("OneSDKPrefsFile", Context.MODE_PRIVATE);
        String result;
        try {
            result = preferences.getString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, ?> all = preferences.getAll();
            result = all.get(key).toString();
        }
        return result;
    }

    public void setStringForKey(String key, String value) {
        if (context == null)
            return;
        SharedPreferences preferences = context.getSharedPreferences("OneSDKPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so a read that follows in the same flow sees the new value.
        editor.commit();
    }

    /**
     * Returns the default before init. When the stored value has another type, it is converted:
     * the String "true" gives true, Integer 0 gives false, Float 2.5 gives true. Any other type
     * gives false.
     */
    public boolean getBoolForKey(String key, boolean defaultValue) {
        if (context == null)
            return defaultValue;
        SharedPreferences preferences = context.getSharedPreferences("OneSDKPrefsFile", Context.MODE_PRIVATE);
        boolean result;
        try {
            result = preferences.getBoolean(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, ?> all = preferences.getAll();
            Object object = all.get(key);
            if (object instanceof String)
                return Boolean.parseBoolean(object.toString());
            if (object instanceof Integer)
                return ((Integer) object).intValue() != 0;
            if (object instanceof Float)
                return ((Float) object).floatValue() != 0;
            result = false;
        }
        return result;
    }

    public void setBoolForKey(String key, boolean value) {
        if (context == null)
            return;
        SharedPreferences preferences = context.getSharedPreferences("OneSDKPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Collects settings and passes them to the full init. Manifest meta-data is read first, and
     * each value still empty is then filled from assets/onesdk.properties. For example, with
     * onesdk.token in the manifest but no onesdk.region, the region comes from the properties
     * file.
     */
    public void init(Context context) {
        if (context == null)
            return;
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // If the package cannot be found, the context's own ApplicationInfo is used, and its
            // metaData may be null.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            applicationInfo = context.getApplicationInfo();
        }
        Properties props = new Properties();
        String store = "";
        String token = "";
        String region = "";
        String httpsUrl = "";
        String ipUrls = "";
        String biPath = "";
        String mfidPath = "";
        // Without meta-data, every setting stays empty and only the properties file can supply it.
        if (applicationInfo != null && applicationInfo.metaData != null) {
            store = applicationInfo.metaData.getString("onesdk.store");
            token = applicationInfo.metaData.getString("onesdk.token");
            region = applicationInfo.metaData.getString("onesdk.region");
            httpsUrl = applicationInfo.metaData.getString("onesdk.httpsUrl");
            ipUrls = applicationInfo.metaData.getString("onesdk.ipUrls");
            biPath = applicationInfo.metaData.getString("onesdk.biPath");
            mfidPath = applicationInfo.metaData.getString("onesdk.mfidPath");
        }
        AssetManager assetManager = context.getAssets();
        if (assetManager != null) {
            try {
                // If the asset is missing, open throws an IOException, which is caught, and the
                // manifest values are kept.
                InputStream inputStream = assetManager.open("onesdk.properties");
                props.load(inputStream);
                inputStream.close();
                // A value from the manifest is never replaced. Missing meta-data keys come back as
                // null, and TextUtils.isEmpty treats null as empty.
                if (TextUtils.isEmpty(store))
                    store = props.getProperty("store");
                if (TextUtils.isEmpty(token))
                    token = props.getProperty("token");
                if (TextUtils.isEmpty(region))
                    region = props.getProperty("region");
                if (TextUtils.isEmpty(httpsUrl))
                    httpsUrl = props.getProperty("httpsUrl");
                if (TextUtils.isEmpty(ipUrls))
                    ipUrls = props.getProperty("ipUrls");
                if (TextUtils.isEmpty(biPath))
                    biPath = props.getProperty("biPath");
                if (TextUtils.isEmpty(mfidPath))
                    mfidPath = props.getProperty("mfidPath");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The httpsUrl setting becomes the default host, passed as ipAddress.
        init(context, token, store, region, httpsUrl, ipUrls, biPath, mfidPath);
    }

    /**
     * Returns without changing anything if already initialized or if token, store, region or
     * ipAddress is empty; ipUrls, biPath and mfidPath may be empty. The order of the later steps
     * matters: state and cache are set up before any request is made.
     */
    public void init(Context context, String token, String store, String region, String ipAddress, String ipUrls, String biPath, String mfidPath) {
        if (initialized)
            return;
        if (TextUtils.isEmpty(token)
            || TextUtils.isEmpty(store)
                || TextUtils.isEmpty(region)
                || TextUtils.isEmpty(ipAddress))
            return;
        this.context = context;
        this.token = token;
        this.store = store;
        this.region = region;
        // Both hosts start the same, so request paths call chooseIpAddress only after a failure
        // has moved away from the default.
        this.currentIpAddress = this.defaultIpAddress = ipAddress;
        this.ipUrls = ipUrls;
        this.biPath = biPath;
        this.mfidPath = mfidPath;
        // Detects Google Play services by class presence. The result decides whether
        // registerService waits for a Google ad id or for the phone-state permission.
        hasGooglePlayServices = Utils.hasClass("com.google.android.gms.common.GoogleApiAvailability");
        initialized = true;
        // Loaded before registerService and the uploads, which read and change this list.
        pendingEvents = loadCachedEvents();
        registerService();
        // An upload proceeds here only if registerService has just set mfid from preferences;
        // otherwise uploadCachedEvents returns and the upload starts after the install callback.
        if (pendingEvents.size() > 0)
            uploadCachedEvents();
        // Returns early while mfid is empty. The register response calls it again once an mfid
        // arrives.
        sendInstallLog();
        fetchPushToken();
    }

    /**
     * Obtains the mfid, from preferences first and otherwise from the register service. The call
     * needs a host and token. With Play services it also needs a Google ad id, unless tracking is
     * "0"; without Play services it needs READ_PHONE_STATE. When an input is missing, it returns
     * without scheduling a retry. setGoogleAdid and readPhoneStateGranted call it again when that
     * input arrives.
     */
    private void registerService() {
        String mfidCache = getStringForKey(MFID_FROM_SERVICE, "");
        if (!TextUtils.isEmpty(mfidCache)) {
            mfid = mfidCache;
            return;
        }
        if (TextUtils.isEmpty(currentIpAddress))
            return;
        if (TextUtils.isEmpty(token))
            return;
        if (hasGooglePlayServices && TextUtils.isEmpty(googleAdid)) {
            String enable = getStringForKey(TRACKING_ENABLE_PREFS_KEY, "");
            // An unset value, or any value other than "0", means a Google ad id is required. With
            // "0", the request goes out with googleAdid as it stands.
            if (TextUtils.isEmpty(enable) || !"0".equals(enable)) {
                String adid = getStringForKey(GOOGLE_ID_PREFS_KEY, "");
                // No ad id yet, so nothing is sent and no retry is scheduled. A later
                // setGoogleAdid call restarts this path.
                if (TextUtils.isEmpty(adid))
                    return;
                googleAdid = adid;
            }
        }
        // Without Play services, the call waits for READ_PHONE_STATE; readPhoneStateGranted calls
        // back in after the grant.
        if (!hasGooglePlayServices && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return;
        String deviceId = AndroidUtil.getAndroidID(context);
        String imei = AndroidUtil.getIMEI(context);
        String macAddress = AndroidUtil.getMacAddress(context);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("mac", macAddress);
            jsonObject.put("device_id", deviceId);
            jsonObject.put("gpid", googleAdid);
            jsonObject.put("imei", imei);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                isFirstAttempt = false;
                try {
                    JSONObject responseObject = new JSONObject(s);
                    final String mfid = responseObject.getString("mfid");
                    // An empty or "UNKNOWN" mfid is not stored. A valid one resets the backoff, is
                    // persisted and set statically, is written into the cached events, and lets
                    // the install event be sent.
                    if (!TextUtils.isEmpty(mfid) && !"UNKNOWN".equals(mfid)) {
                        retryDelaySeconds = 3;
                        setStringForKey(MFID_FROM_SERVICE, mfid);
                        BIManager.mfid = mfid;
                        getInstance().attachMfidToCache();
                        sendInstallLog();
                        return;
                    }
                } catch (Exception e) {
                    // Reached when the body is not JSON or has no "mfid" key. In that case, a
                    // retry is scheduled with the shared backoff.
                    if (retryDelaySeconds > 2 * 60)
                        retryDelaySeconds = 2 * 60;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registerService();
                        }
                    }, retryDelaySeconds * 1000);
                    retryDelaySeconds *= 2;
                    e.printStackTrace();
                }

            }
        };
        // If an earlier failure moved off the default host, a fresh random host from ipUrls is
        // drawn for this request.
        if (!defaultIpAddress.equals(currentIpAddress)) {
            chooseIpAddress();
        }
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Only the first failure after launch or a session start switches host. Later
                // failures keep the current host and only back off.
                if (isFirstAttempt) {
                    chooseIpAddress();
                }
                isFirstAttempt = false;
                // Delays run 3, 6, 12, 24, 48, 96 s. The next value, 192, is capped to 120, and
                // every later retry also waits 120 s.
                if (retryDelaySeconds > 2 * 60)
                    retryDelaySeconds = 2 * 60;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        registerService();
                    }
                }, retryDelaySeconds * 1000);
                retryDelaySeconds *= 2;
            }
        };
        // The host and path are joined by plain string concatenation, with no separator added.
        String url = currentIpAddress + mfidPath;
        // IMMEDIATE priority lets Volley dispatch this request ahead of queued requests of lower
        // priority.
        StringPostRequest stringPostRequest = new StringPostRequest(url, jsonObject.toString(), responseListener, errorListener) {
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.IMMEDIATE;
            }
        };
        NetworkVolleyManager.getInstance(context).addToRequestQueue(stringPostRequest);
    }

    /**
     * Picks a uniformly random entry. Math.random is in [0, 1), so the floor of random times
     * length is 0 to length minus 1; with 3 hosts and 0.7, 2.1 floors to index 2. With ipUrls
     * empty, the current host is kept.
     */
    private void chooseIpAddress() {
        if (!TextUtils.isEmpty(ipUrls)) {
            String[] hosts = TextUtils.split(ipUrls, ",");
            double target = Math.random() * hosts.length;
            int index = (int) Math.floor(target);
            currentIpAddress = hosts[index];
        }
        Log.i("BIManager", "chooseIPAddress:" + currentIpAddress);
    }

    public void recordSessionLog(boolean sessionStart) {
        recordSessionLog(null, sessionStart);
    }

    /**
     * Sets "event" on the caller's object, and recordLog then adds its fields to that same object,
     * so the caller's JSON is changed.
     */
    public void recordPurchaseLog(JSONObject jsonObject) {
        try {
            jsonObject.put("event", "purchase");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordLog(jsonObject);
    }

    /**
     * A session start records the start time, resets isFirstAttempt and returns requests to the
     * default host. A session end sends the elapsed seconds: a start at 100 s and an end at 460 s
     * give 360. Without a recorded start, the lifetime is the time since boot.
     */
    public void recordSessionLog(JSONObject jsonObject, boolean sessionStart) {
        if (jsonObject == null)
            jsonObject = new JSONObject();
        try {
            if (sessionStart) {
                jsonObject.put("event", "session_start");
                sessionStartTime = SystemClock.elapsedRealtime() / 1000;
                isFirstAttempt = true;
                currentIpAddress = defaultIpAddress;
            } else {
                jsonObject.put("event", "session_end");
                long lifetime = SystemClock.elapsedRealtime() / 1000 - sessionStartTime;
                jsonObject.put("session_lifetime", lifetime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordLog(jsonObject);
    }

    /**
     * With Play services, an mfid request is started now that the id is known. Without Play
     * services, the id is only stored and sent as gpid with later data.
     */
    public void setGoogleAdid(String adid) {
        googleAdid = adid;
        if (hasGooglePlayServices)
            registerService();
    }

    public void readPhoneStateGranted() {
        if (!hasGooglePlayServices)
            registerService();
    }

    /**
     * Drops the event before init. Otherwise it adds app, device and user fields to the given
     * object, appends it to the cache and file, and tries an upload. That upload waits while an
     * mfid is missing or a batch is in flight.
     */
    public void recordLog(JSONObject jsonObject) {
        if (!initialized)
            return;
        addCommonInfo(jsonObject);
        addDeviceInfo(jsonObject);
        addUserInfo(jsonObject);
        updateCachedEvents(new String[] { jsonObject.toString() }, false);
        uploadCachedEvents();
    }

    /**
     * The version name falls back to "1.0" if the lookup fails. client_time is in seconds since
     * the epoch, and environment and sdk_version are fixed values.
     */
    private void addCommonInfo(JSONObject jsonObject) {
        String packageName = context.getPackageName();
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
            versionName = "1.0";
        }
        try {
            jsonObject.put("app_version", versionName);
            jsonObject.put("store", store);
            jsonObject.put("client_time", System.currentTimeMillis() / 1000);
            jsonObject.put("region", region);
            jsonObject.put("token", token);
            jsonObject.put("environment", 1);
            jsonObject.put("sdk_version", "1.0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each hardware identifier is read from preferences and fetched from the device only when the
     * stored value is empty. An empty fetch result is stored as "", so it is fetched again next
     * time.
     */
    private void addDeviceInfo(JSONObject jsonObject) {
        String deviceId = AndroidUtil.getAndroidID(context);

        String imei = getStringForKey(IMEI_PREFS_KEY, "");
        if (TextUtils.isEmpty(imei)) {
            imei = AndroidUtil.getIMEI(context);
            setStringForKey(IMEI_PREFS_KEY, imei);
        }
        String macAddress = getStringForKey(MAC_ADDRESS_PREFS_KEY, "");
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = AndroidUtil.getMacAddress(context);
            setStringForKey(MAC_ADDRESS_PREFS_KEY, macAddress);
        }

        String imsi = getStringForKey(IMSI_PREFS_KEY, "");
        if (TextUtils.isEmpty(imsi)) {
            imsi = AndroidUtil.getIMSI(context);
            setStringForKey(IMSI_PREFS_KEY, imsi);
        }

        String iccid = getStringForKey(ICCID_PREFS_KEY, "");
        if (TextUtils.isEmpty(iccid)) {
            iccid = AndroidUtil.getICCID(context);
            setStringForKey(ICCID_PREFS_KEY, iccid);
        }

        try {
            // Events recorded before the mfid arrives go without it; attachMfidToCache adds it to
            // cached entries later.
            if (!TextUtils.isEmpty(mfid))
                jsonObject.put("mfid", mfid);
            jsonObject.put("device_id", deviceId);
            jsonObject.put("imei", imei);
            jsonObject.put("mac", macAddress);
            jsonObject.put("iccid", iccid);
            jsonObject.put("imsi", imsi);
            jsonObject.put("network", AndroidUtil.getNetworkStatus(context));
            String simOperator = AndroidUtil.getSimOperator(context);
            // The first three characters are sent as mcc and the rest as mnc, so "12345" gives
            // "123" and "45". A value shorter than five characters sends neither.
            if (simOperator.length() >= 5) {
                jsonObject.put("mcc", simOperator.substring(0, 3));
                jsonObject.put("mnc", simOperator.substring(3));
            }
            String trackingEnabled = getStringForKey(TRACKING_ENABLE_PREFS_KEY, "");
            if (!TextUtils.isEmpty(trackingEnabled))
                jsonObject.put("tracking_enabled", trackingEnabled);
            String trackingLimited = getStringForKey(TRACKING_LIMITED_PREFS_KEY, "");
            if (!TextUtils.isEmpty(trackingLimited))
                jsonObject.put("tracking_limited", trackingLimited);
            jsonObject.put("language", AndroidUtil.getLanguage());
            jsonObject.put("os_name", "Android");
            jsonObject.put("os_version", AndroidUtil.getOSVersion());
            jsonObject.put("device_name", AndroidUtil.getDeviceModel());
            // Sent as a constant 0 rather than computed.
            jsonObject.put("is_root", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites every cached event with the mfid, the gpid when known and, without Play services,
     * the IMEI. It then saves the file. An entry that fails to parse is left unchanged.
     */
    private void attachMfidToCache() {
        if (TextUtils.isEmpty(mfid))
            return;
        for (int i = 0; i < pendingEvents.size(); i++) {
            String text = pendingEvents.get(i);
            try {
                JSONObject jsonObject = new JSONObject(text);
                jsonObject.put("mfid", mfid);
                if (!TextUtils.isEmpty(googleAdid))
                    jsonObject.put("gpid", googleAdid);
                if (!hasGooglePlayServices) {
                    String imei = getStringForKey(IMEI_PREFS_KEY, "");
                    if (TextUtils.isEmpty(imei)) {
                        imei = AndroidUtil.getIMEI(context);
                        setStringForKey(IMEI_PREFS_KEY, imei);
                    }
                    jsonObject.put("imei", imei);
                }
                // Replaced at the same index, so the upload order is kept.
                pendingEvents.set(i, jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        saveCachedEvents();
    }

    /**
     * A userid or level already in the event is kept; only missing ones are filled from
     * preferences. optString gives "" for an absent key. A stored Google ad id replaces any gpid
     * already in the event.
     */
    private void addUserInfo(JSONObject jsonObject) {
        try {
            String userid = jsonObject.optString("userid");
            if (TextUtils.isEmpty(userid)) {
                userid = getStringForKey(GAME_UID_PREFS_KEY, "");
                if (!TextUtils.isEmpty(userid))
                    jsonObject.put("userid", userid);
            }
            String level = jsonObject.optString("level");
            if (TextUtils.isEmpty(level)) {
                level = getStringForKey(GAME_LEVEL_PREFS_KEY, "");
                if (!TextUtils.isEmpty(level))
                    jsonObject.put("level", level);
            }
            String gpid = getStringForKey(GOOGLE_ID_PREFS_KEY, "");
            if (!TextUtils.isEmpty(gpid))
                jsonObject.put("gpid", gpid);
            String fbid = getStringForKey(FACEBOOK_ID_PREFS_KEY, "");
            if (!TextUtils.isEmpty(fbid))
                jsonObject.put("fbid", fbid);
            String wechatid = getStringForKey(WECHAT_ID_PREFS_KEY, "");
            if (!TextUtils.isEmpty(wechatid))
                jsonObject.put("wechat_id", wechatid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the given strings, or removes one matching entry for each string, starting from the
     * first occurrence. For example, a cache of [A, A, B] with [A, B] removed leaves [A]. The list
     * lock is held across the change and the file rewrite.
     */
    private void updateCachedEvents(String[] data, boolean remove) {
        synchronized (pendingEvents) {
            if (!remove) {
                for (String item : data) {
                    pendingEvents.add(item);
                }
            } else {
                for (String item : data) {
                    for (int i = 0; i < pendingEvents.size(); i++) {
                        String s = pendingEvents.get(i);
                        if (item.equals(s)) {
                            pendingEvents.remove(i);
                            break;
                        }
                    }
                }
            }
            saveCachedEvents();
        }
    }

    /**
     * Needs both arguments and records the event only while the "onesdk.adjust.init" flag is
     * false; after that, calls do nothing. It also stores uid as the game uid if none is set yet.
     */
    public void recordAdjustInitLog(String adid, String uid) {
        if (TextUtils.isEmpty(adid) || TextUtils.isEmpty(uid))
            return;
        boolean initLogSent = getBoolForKey("onesdk.adjust.init", false);
        if (initLogSent)
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event", "adjust_init");
            jsonObject.put("adid", adid);
            jsonObject.put("userid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordLog(jsonObject);
        setBoolForKey("onesdk.adjust.init", true);
        if (TextUtils.isEmpty(getStringForKey(GAME_UID_PREFS_KEY, "")))
            setStringForKey(GAME_UID_PREFS_KEY, uid);
    }

    /**
     * Sends an install event tied to this user, tracked under its own sent flag.
     */
    public void recordUserIdInstallLog(String uid) {
        if (!initialized)
            return;
        sendInstallLogForUser(uid);
    }

    private void sendInstallLog() {
        sendInstallLogForUser("");
    }

    /**
     * One-time event guarded by the "onesdk.register.service.time" flag. It also stores userId as
     * the game uid if none is set yet.
     */
    public void recordRegisterServiceTimeLog(String serviceTime, String userId) {
        if (TextUtils.isEmpty(serviceTime) || TextUtils.isEmpty(userId))
            return;
        boolean logSent = getBoolForKey("onesdk.register.service.time", false);
        if (logSent)
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event", "register_service_time");
            jsonObject.put("service_time", serviceTime);
            jsonObject.put("userid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordLog(jsonObject);
        setBoolForKey("onesdk.register.service.time", true);
        if (TextUtils.isEmpty(getStringForKey(GAME_UID_PREFS_KEY, "")))
            setStringForKey(GAME_UID_PREFS_KEY, userId);
    }

    /**
     * Sends the install event once for each key. An empty userId uses "onesdk.install.status";
     * "42" uses "onesdk.install.status42". It reuses the install JSON cached on disk and adds the
     * mfid, gpid, userid and IMEI, then posts it as a one-item batch. This request is separate
     * from pendingRequest.
     */
    private void sendInstallLogForUser(final String userId) {
        if (installSending)
            return;
        installSending = true;
        final String keyName;
        if (TextUtils.isEmpty(userId))
            keyName = "onesdk.install.status";
        else
            keyName = "onesdk.install.status" + userId;
        boolean installSent = getBoolForKey(keyName, false);
        if (installSent) {
            installSending = false;
            return;
        }
        // The install data is built and cached even while the mfid is missing, so the first
        // attempt's data is reused by later attempts and launches.
        String data = readCachedInstallLog();
        if (TextUtils.isEmpty(data))
            data = buildInstallLog();
        if (TextUtils.isEmpty(mfid)) {
            installSending = false;
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            jsonObject.put("mfid", mfid);
            if (!TextUtils.isEmpty(googleAdid))
                jsonObject.put("gpid", googleAdid);
            if (!TextUtils.isEmpty(userId))
                jsonObject.put("userid", userId);
            String imei = getStringForKey(IMEI_PREFS_KEY, "");
            if (TextUtils.isEmpty(imei)) {
                imei = AndroidUtil.getIMEI(context);
                setStringForKey(IMEI_PREFS_KEY, imei);
            }
            jsonObject.put("imei", imei);
            data = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<String> list = new ArrayList<>();
        list.add(data);
        // a successful upload hands back the sent entries
        final String sentData = data;
        Response.Listener<String[]> responseListener = new Response.Listener<String[]>() {
            @Override
            public void onResponse(String[] sentEvents) {
                installSending = false;
                isFirstAttempt = false;
                for (String sentEvent : sentEvents) {
                    // The install counts as sent only if exactly the string that was sent comes
                    // back.
                    if (sentData.equals(sentEvent)) {
                        setBoolForKey(keyName, true);
                    }
                }
                // Once the install request has been answered, the cached events are uploaded, now
                // that the mfid is known.
                uploadCachedEvents();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Cleared before the retry is scheduled, so the delayed call can get past the
                // installSending guard.
                installSending = false;
                if (isFirstAttempt) {
                    chooseIpAddress();
                }
                isFirstAttempt = false;
                if (retryDelaySeconds > 2 * 60)
                    retryDelaySeconds = 2 * 60;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendInstallLogForUser(userId);
                    }
                }, retryDelaySeconds * 1000);
                retryDelaySeconds *= 2;
                // Cached events are still tried after an install failure, since they use their own
                // request.
                uploadCachedEvents();
            }
        };
        if (!defaultIpAddress.equals(currentIpAddress))
            chooseIpAddress();
        String url = currentIpAddress + biPath;
        JsonBatchRequest request = new JsonBatchRequest(url, list, responseListener, errorListener) {
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.IMMEDIATE;
            }
        };
        NetworkVolleyManager.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Builds the install event and writes it to onesdk.cached.install.dat. A write failure is only
     * logged, and the JSON is still returned. JSONObject.toString produces a single line, which
     * readCachedInstallLog reads back with one readLine.
     */
    private String buildInstallLog() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event", "install");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addCommonInfo(jsonObject);
        addDeviceInfo(jsonObject);
        addUserInfo(jsonObject);
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("onesdk.cached.install.dat", Context.MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(jsonObject.toString());
            writer.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonObject.toString();
    }

    private void uploadCachedEvents() {
        if (pendingRequest != null)
            return;
        if (TextUtils.isEmpty(mfid))
            return;
        if (pendingEvents.size() <= 0)
            return;
        final List<String> subList;
        // With more than 10 events, a copy of subList(0, 9) is taken, which is the first 9
        // entries; 25 pending sends 9. With 10 or fewer, all of them are copied.
        if (pendingEvents.size() > 10) {
            subList = new ArrayList<>(pendingEvents.subList(0, 10 - 1));
        } else
            subList = new ArrayList<>(pendingEvents);
        if (!defaultIpAddress.equals(currentIpAddress)) {
            chooseIpAddress();
        }
        // Failure only clears the guard and may switch host; no timer is set. The next recordLog
        // call or install callback starts a new batch.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pendingRequest = null;
                if (isFirstAttempt) {
                    chooseIpAddress();
                }
                isFirstAttempt = false;
            }
        };
        String url = currentIpAddress + biPath;
        // The batch holds copies. Events recorded while it is in flight stay in pendingEvents for
        // the next batch.
        pendingRequest = new JsonBatchRequest(url, subList, uploadListener, errorListener);
        NetworkVolleyManager.getInstance(context).addToRequestQueue(pendingRequest);
    }

    /**
     * Creates an empty cache file if none exists. A file over 500 * 1024 = 512000 bytes is
     * deleted; openFileInput then throws FileNotFoundException, which is caught, and the cache
     * starts empty.
     */
    private List<String> loadCachedEvents() {
        List<String> results = new ArrayList<>();
        File file = new File(context.getFilesDir(), "onesdk.cached.dat");
        if (!file.exists()) {
            try {
                boolean result = file.createNewFile();
                if (!result)
                    return results;
            } catch (IOException e) {
                e.printStackTrace();
                return results;
            } catch (Throwable t) {
                return results;
            }
        }
        if (file.length() > 500 * 1024) {
            file.delete();
        }
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("onesdk.cached.dat");
            if (fis != null) {
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader reader = new BufferedReader(isr);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Blank lines come from the "\n\r" separator. "A\n\rB\n\r" reads as "A", "",
                    // "B", "", and only the non-blank lines are kept.
                    if (!TextUtils.isEmpty(line))
                        results.add(line);
                }
                reader.close();
                isr.close();
                fis.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return results;
    }

    /**
     * MODE_PRIVATE truncates, so the whole file is rewritten from pendingEvents on every change.
     */
    private void saveCachedEvents() {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("onesdk.cached.dat", Context.MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            for (String s : pendingEvents) {
                writer.append(s);
                writer.append("\n\r");
            }
            writer.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first line of the cached install file. A new or empty file gives null from
     * readLine, which sendInstallLogForUser treats as empty and so builds fresh data.
     */
    private String readCachedInstallLog() {
        String result = "";
        File file = new File(context.getFilesDir(), "onesdk.cached.install.dat");
        if (!file.exists()) {
            try {
                boolean success = file.createNewFile();
                if (!success)
                    return result;
            } catch (IOException e) {
                e.printStackTrace();
                return result;
            } catch (Throwable t) {
                return result;
            }
        }
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("onesdk.cached.install.dat");
            if (fis != null) {
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader reader = new BufferedReader(isr);
                result = reader.readLine();
                reader.close();
                isr.close();
                fis.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the Firebase push token by reflection, so it only runs when that class is on the
     * classpath. The asynchronous getInstanceId task is preferred, and the synchronous getToken is
     * used when that method is absent.
     */
    private void fetchPushToken() {
        if (!Utils.hasClass("com.google.firebase.iid.FirebaseInstanceId"))
            return;
        try {
            Class<?> firebaseInstanceIdClass = Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            Method getInstanceMethod = firebaseInstanceIdClass.getMethod("getInstance");
            final Object firebaseInstanceId = getInstanceMethod.invoke(null);
            Method getInstanceIdMethod = null;
            try {
                getInstanceIdMethod = firebaseInstanceIdClass.getMethod("getInstanceId");
            } catch (Exception e) {

            }
            if (getInstanceIdMethod != null) {
                //Usage getInstanceId
                Object task = getInstanceIdMethod.invoke(firebaseInstanceId);
                Class<?> successListenerClass = Class.forName("com.google.android.gms.tasks.OnSuccessListener");
                // A dynamic proxy implements OnSuccessListener without a compile-time type. Only
                // onSuccess is handled, and every call returns null.
                Object successListener = Proxy.newProxyInstance(successListenerClass.getClassLoader(),
                        new Class<?>[]{successListenerClass},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                try {
                                    String methodName = method.getName();
                                    if ("onSuccess".equals(methodName)) {
                                        // args[0] is the result object, and its getToken is also
                                        // called by reflection.
                                        Object instanceIdResult = args[0];
                                        Class<?> instanceIdResultClass = instanceIdResult.getClass();
                                        Method getTokenMethod = instanceIdResultClass.getMethod("getToken");
                                        Object result = getTokenMethod.invoke(instanceIdResult);
                                        if (result != null) {
                                            String newToken = (String) result;
                                            if (!TextUtils.isEmpty(newToken))
                                                recordPushToken(newToken);
                                        }
                                    }
                                } catch (Exception e) {

                                }
                                return null;
                            }
                        });
                Method addOnSuccessListenerMethod = task.getClass()
                        .getMethod("addOnSuccessListener", successListenerClass);
                addOnSuccessListenerMethod.invoke(task, successListener);
            } else {
                //Usage getToken
                Method getTokenMethod = firebaseInstanceIdClass.getMethod("getToken");
                Object result = getTokenMethod.invoke(firebaseInstanceId);
                if (result != null) {
                    String newToken = (String) result;
                    if (!TextUtils.isEmpty(newToken))
                        recordPushToken(newToken);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips an empty token, a token equal to the stored one, or a missing game uid; a skipped
     * token is sent on a later call once a uid is stored. The token is stored after recordLog, so
     * the same token is not recorded twice.
     */
    public void recordPushToken(String token) {
        if (TextUtils.isEmpty(token))
            return;
        String pushToken = getStringForKey(PUSH_TOKEN_PREFS_KEY, "");
        if (token.equals(pushToken))
            return;
        String uid = getStringForKey(GAME_UID_PREFS_KEY, "");
        if (TextUtils.isEmpty(uid))
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event", "push_token");
            jsonObject.put("device_token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordLog(jsonObject);
        setStringForKey(PUSH_TOKEN_PREFS_KEY, token);
    }
}
