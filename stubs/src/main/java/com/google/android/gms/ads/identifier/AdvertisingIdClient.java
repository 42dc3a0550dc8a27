// Stand-in for Google Play services' AdvertisingIdClient: the id is generated once per install and
// kept in the app's SharedPreferences; ad tracking is never limited. Like the real call it blocks
// until the (stand-in) service connection is delivered on the main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AdvertisingIdClient {
    private static final String PREFS = "com.google.android.gms.ads.identifier";
    private static final String KEY_ID = "advertising_id";

    public static class Info {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    /**
     * Blocks until the main looper has run the service connection (at most 10 s, then IOException).
     * Throws IllegalStateException on the main thread, as the real call does.
     */
    public static Info getAdvertisingIdInfo(final Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        final String[] id = new String[1];
        final CountDownLatch connected = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            id[0] = storedId(context);
            connected.countDown();
        });
        try {
            if (!connected.await(10, TimeUnit.SECONDS)) {
                throw new IOException("Timed out connecting to the advertising id service");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return new Info(id[0], false);
    }

    private static synchronized String storedId(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }
}
