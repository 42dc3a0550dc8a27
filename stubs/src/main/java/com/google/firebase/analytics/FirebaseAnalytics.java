// Stand-in for Firebase Analytics: the user id and user properties are kept in memory (readable by
// tests) and logged; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;
    private static String sUserId;
    private static final Map<String, String> sUserProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setUserId(String id) {
        synchronized (FirebaseAnalytics.class) {
            sUserId = id;
        }
        Log.i(TAG, "setUserId: " + id);
    }

    public void setUserProperty(String name, String value) {
        synchronized (FirebaseAnalytics.class) {
            sUserProperties.put(name, value);
        }
        Log.i(TAG, "setUserProperty: " + name + "=" + value);
    }

    /** For tests: the last user id set, or null. */
    public static synchronized String userId() {
        return sUserId;
    }

    /** For tests: forgets the user id and properties. */
    public static synchronized void reset() {
        sUserId = null;
        sUserProperties.clear();
    }
}
