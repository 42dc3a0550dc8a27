/*
 * Connects the Cocos2d-x native layer to Google Play Games, the Google advertising id and Facebook
 * app events. One lazily created instance owns a GoogleApiClient: onCreate builds it, onStart and
 * a successful sign-in connect it, and onStop disconnects it. Connection results and achievement
 * states go to native code as strings or JSON. A stored "google_api_connect_fail" flag records a
 * failed or cancelled sign-in, which stops automatic connects until a successful connection resets
 * it. The advertising id is fetched on a worker thread into volatile fields. The static methods
 * forward to the instance and do nothing, or return a default, before it exists.
 */
package com.branozo.monsters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.branozo.onesdk.bi.BIManager;

import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlatformInterface {
    /**
     * Request code for the sign-in resolution; onActivityResult acts only on this code, so results
     * for RC_SHOW_ACHIEVEMENT are ignored.
     */
    private static final int RC_SIGN_IN = 2000;
    private static final int RC_SHOW_ACHIEVEMENT = 2001;
    
    /**
     * Set by the first getInstance call; the context passed then is kept for the whole process.
     */
    private static GooglePlatformInterface _instance;
    private static final String TAG = "AdvertisingInfoManager";

    private Context _context;

    /**
     * Holds "<limit flag>.<id>", for example "1.abc" when ad tracking is limited. It is null until
     * a fetch succeeds and again after a failed one. It is volatile because the worker thread
     * writes it and other threads read it through getAdvertisingId.
     */
    private volatile String advertisingId = null;
    /**
     * True while a fetch thread runs, so only one fetch is started at a time; both the success and
     * failure paths reset it.
     */
    private volatile boolean isGettingAdvertisingId = false;

    private GoogleApiClient _googleApiClient = null;

    /**
     * Runs on the Handler set in onCreate, which is on the thread that built the client.
     */
    private GoogleApiClient.ConnectionCallbacks _connectCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            Player player = Games.Players.getCurrentPlayer(_googleApiClient);
            String playerInfo = "";
            try {
                JSONObject playerData = new JSONObject();
                playerData.putOpt("playerId", player.getPlayerId());
                playerData.putOpt("name", player.getName());
                // A player without an icon is sent without "iconUrl".
                playerData.putOpt("iconUrl", player.getIconImageUri() == null ? null : player.getIconImageUri().toString());

                // If building the JSON throws, playerInfo stays "" and native code still gets
                // success with an empty string; otherwise it gets, for example,
                // {"playerId":"…","name":"…"}.
                playerInfo = playerData.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 将连接失败的提示位清除
            Cocos2dxHelper.setIntegerForKey("google_api_connect_fail", 0);
            nativeConnectCallback(true, playerInfo);

            // The false argument asks for possibly cached achievement data rather than a forced
            // reload.
            Games.Achievements.load(_googleApiClient, false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                @Override
                public void onResult(@NonNull Achievements.LoadAchievementsResult result) {
                    try {
                        JSONObject data = new JSONObject();
                        AchievementBuffer achievements = result.getAchievements();
                        // Maps each achievement id to its integer state, e.g. {"<id>":0}, sent to
                        // native code as one JSON string.
                        for (int i = 0; i < achievements.getCount(); i ++) {
                            Achievement achievement = achievements.get(i);
                            data.putOpt(achievement.getAchievementId(), achievement.getState());
                        }

                        achievements.release();
                        nativeAchievementUpdate(data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    };
    /**
     * True while the sign-in resolution UI is showing; onActivityResult clears it for RC_SIGN_IN.
     */
    private boolean _resolvingConnectionFailure = false;

    private GoogleApiClient.OnConnectionFailedListener _connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            // Failures reported while the player is resolving sign-in are dropped, so a second
            // resolution UI is not launched.
            if (_resolvingConnectionFailure) {
                return;
            }

            if (connectionResult.hasResolution()) {
                try {
                    // Launches from GameActivity's context rather than _context, which may be the
                    // Application, so the result comes back through the activity's
                    // onActivityResult.
                    connectionResult.startResolutionForResult((Activity) GameActivity.getContext(), RC_SIGN_IN);
                    // Set only once the resolution has launched. If launching throws, the flag
                    // stays false and native code gets the error code, as with no resolution.
                    _resolvingConnectionFailure = true;
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    nativeConnectCallback(false, String.valueOf(connectionResult.getErrorCode()));
                }
            } else {
                // With no resolution, native code receives the ConnectionResult error code as a
                // decimal string.
                nativeConnectCallback(false, String.valueOf(connectionResult.getErrorCode()));
            }
        }
    };

    /**
     * Later calls ignore their context argument. Application.onCreate runs before any activity, so
     * the stored context is the Application's.
     */
    public static GooglePlatformInterface getInstance(Context context) {
        if (_instance == null) {
            _instance = new GooglePlatformInterface(context);
        }

        return _instance;
    }
    
    GooglePlatformInterface(Context context) {
        super();

        _context = context;
    }

    /**
     * Starts the advertising-id fetch; it is called from GoogleApplication.onCreate.
     */
    public void init() {
        fetchAdvertisingId();
    }

    /**
     * Builds the client with callbacks on a Handler for the calling thread; onStart connects it.
     */
    public void onCreate(Activity activity) {
        _googleApiClient = new GoogleApiClient.Builder(activity)
                .setHandler(new Handler())
                .addConnectionCallbacks(_connectCallbacks)
                .addOnConnectionFailedListener(_connectionFailedListener)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();

    }

    public void onStart() {
        // A sign-in that the player cancelled (flag 1) is not retried on every start.
        if (Cocos2dxHelper.getIntegerForKey("google_api_connect_fail", 0) != 1) {
            _googleApiClient.connect();
        }
    }

    /**
     * This method and the private methods below dereference _googleApiClient directly, so they
     * need onCreate to have run first.
     */
    public void onStop() {
        if (_googleApiClient.isConnected()) {
            _googleApiClient.disconnect();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes fall through untouched.
        if (requestCode == RC_SIGN_IN) {
            // Cleared first so that a later connection failure can start a new resolution.
            _resolvingConnectionFailure = false;
            if (resultCode != Activity.RESULT_OK) {
                // A cancelled sign-in gives RESULT_CANCELED, so native code receives "0" and
                // onStart stops auto-connecting.
                Cocos2dxHelper.setIntegerForKey("google_api_connect_fail", 1);
                nativeConnectCallback(false, String.valueOf(resultCode));
            } else {
                // Retrying after RESULT_OK leads to onConnected, which resets the fail flag to 0.
                _googleApiClient.connect();
            }
        }
    }

    /**
     * The synchronized check-and-set prevents two callers from both starting a thread. It returns
     * at once if an id is known or a fetch is running.
     */
    private synchronized void fetchAdvertisingId() {
        if (advertisingId != null || isGettingAdvertisingId) {
            return;
        }

        isGettingAdvertisingId = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // BIManager is initialised on this worker thread before the keys below are
                // written.
                BIManager.getInstance().init(_context);

                try {
                    // This call blocks on Play services, which is why it runs off the calling
                    // thread; any failure goes to the catch block below.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                    final String limitedTracking = info.isLimitAdTrackingEnabled() ? "1" : "0";
                    advertisingId = limitedTracking + "." + info.getId();

                    // Records for BI that tracking is available, whether the user limited it, and
                    // the raw id without the flag prefix.
                    BIManager.getInstance().setStringForKey("onesdk.tracking.enable", "1");
                    BIManager.getInstance().setStringForKey("onesdk.tracking.limited", limitedTracking);
                    BIManager.getInstance().setStringForKey("onesdk.google.id", info.getId());
                    BIManager.getInstance().setGoogleAdid(info.getId());

                    final String newId = advertisingId;
                    // Native code is notified on the GL thread, not this worker thread. Before the
                    // GL view exists it is not notified, and reads the id from getAdvertisingId.
                    if (Cocos2dxGLSurfaceView.getInstance() != null) {
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                nativeAdvertisingIdGot(newId);
                            }
                        });
                    }
                    isGettingAdvertisingId = false;
                } catch (Exception e) {
                    // On any failure, tracking is marked disabled and the id is cleared, so the
                    // next getAdvertisingId call starts a new fetch.
                    BIManager.getInstance().setStringForKey("onesdk.tracking.enable", "0");

                    advertisingId = null;
                    isGettingAdvertisingId = false;

                    Log.d(TAG, "获取Google广告标识错误：" + e.getMessage());
                }
            }
        }).start();
    }

    private void _sendInAppEvent(String eventName, String eventData) {
    }

    private void _sendInAppPurchaseEvent(float price, String currencyType, String productId) {
    }

    private void _sendFacebookEvent(String eventName, String parameters, String value) {
        try {
            Bundle bundle  = new Bundle();
            // Each JSON value is stored as a string, for example {"level":3} becomes the Bundle
            // entry "level" → "3".
            JSONObject jsonObject = new JSONObject(parameters);
            Iterator<String> iterator = jsonObject.keys();
            while(iterator.hasNext()){
                String key = iterator.next();
                bundle.putString(key,jsonObject.getString(key));
            }
            AppEventsLogger logger = AppEventsLogger.newLogger(_context);
            // An empty value logs a plain event; "9.99" logs it with a valueToSum of 9.99. A
            // non-numeric or null value, or bad JSON, throws and is only printed.
            if(value.isEmpty()){
                logger.logEvent(eventName, bundle);
            }else {
                logger.logEvent(eventName,Double.valueOf(value),bundle);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the current value without waiting: null while the first fetch is running, and it
     * starts a fetch again if the last one failed.
     */
    public static @Nullable
    String getAdvertisingId() {
        if (_instance != null) {
            _instance.fetchAdvertisingId();
            return _instance.advertisingId;
        }

        return null;
    }

    /**
     * These static wrappers are no-ops until getInstance has created the instance.
     */
    public static void sendInAppEvent(String eventName, String eventData) {
        if (_instance != null) {
            _instance._sendInAppEvent(eventName, eventData);
        }
    }

    public static void sendInAppPurchaseEvent(float price, String currencyType, String productId) {
        if (_instance != null) {
            _instance._sendInAppPurchaseEvent(price, currencyType, productId);
        }
    }

    public static void sendFacebookEvent(String eventName, String parameters, String value) {
        if (_instance != null) {
            _instance._sendFacebookEvent(eventName, parameters, value);
        }
    }

    /**
     * Returns 0 while connecting, 1 when connected, and -1 otherwise; the static wrapper also
     * returns -1 when there is no instance.
     */
    private int _getConnectState() {
        if (_googleApiClient.isConnecting()) {
            return 0;
        } else if (_googleApiClient.isConnected()) {
            return 1;
        } else {
            return -1;
        }
    }

    private void _showAchievements() {
        // Without a connection the request is ignored and native code is not told.
        if (!_googleApiClient.isConnected()) {
            return;
        }

        Activity activity = null;
        if (GameActivity.getContext() != null) {
            activity = (Activity)GameActivity.getContext();
        }

        if (activity != null) {
            try {
                activity.startActivityForResult(Games.Achievements.getAchievementsIntent(_googleApiClient), RC_SHOW_ACHIEVEMENT);
            } catch (Exception e) {
                // If launching the achievements screen throws, the client is disconnected.
                if (_googleApiClient.isConnected())
                    _googleApiClient.disconnect();
            }
        }
    }

    /**
     * Unlike onStart, this ignores the stored fail flag, so the player can still connect after
     * cancelling sign-in.
     */
    private void _connectPlayService() {
        if (_googleApiClient.isConnected()) {
            return;
        }
        _googleApiClient.connect();
    }

    private void _unlockAchievement(String id) {
        if (_googleApiClient.isConnected()) {
            Games.Achievements.unlock(_googleApiClient, id);
        }
    }

    private void _incrementAchievement(String id) {
        if (_googleApiClient.isConnected()) {
            // Each call adds one step to the incremental achievement.
            Games.Achievements.increment(_googleApiClient, id, 1);
        }
    }

    public static int getConnectState() {
        if (_instance != null) {
            return _instance._getConnectState();
        }

        return -1;
    }

    public static void showAchievements() {
        if (_instance != null) {
            _instance._showAchievements();
        }
    }

    public static void connectPlayService() {
        if (_instance != null) {
            _instance._connectPlayService();
        }
    }

    public static void unlockAchievement(String id) {
        if (_instance != null) {
            _instance._unlockAchievement(id);
        }
    }

    public static void incrementAchievement(String id) {
        if (_instance != null) {
            _instance._incrementAchievement(id);
        }
    }

    /**
     * These are implemented in native code. nativeConnectCallback receives player JSON on success,
     * or an error or result code string on failure.
     */
    public static native void nativeAdvertisingIdGot(String advertisingId);
    private static native void nativeConnectCallback(boolean success, String data);
    private static native void nativeAchievementUpdate(String data);
}
