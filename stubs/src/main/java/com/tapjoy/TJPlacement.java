// Stand-in for the Tapjoy SDK's placement: a request always fills it; a show plays and is
// dismissed, after which it must be requested again.
package com.tapjoy;

import android.util.Log;

public class TJPlacement {
    private static final String TAG = "TJPlacement";

    private final String mName;
    private final TJPlacementListener mListener;
    private boolean mContentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        mName = name;
        mListener = listener;
    }

    public boolean isContentReady() {
        return mContentReady;
    }

    /** onRequestSuccess, then onContentReady. */
    public void requestContent() {
        Log.i(TAG, "requestContent: " + mName);
        Tapjoy.post(() -> {
            mListener.onRequestSuccess(this);
            mContentReady = true;
            mListener.onContentReady(this);
        });
    }

    /** onContentShow, then onContentDismiss. */
    public void showContent() {
        Log.i(TAG, "showContent: " + mName);
        mContentReady = false;
        Tapjoy.post(() -> {
            mListener.onContentShow(this);
            mListener.onContentDismiss(this);
        });
    }
}
