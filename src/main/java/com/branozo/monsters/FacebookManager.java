package com.branozo.monsters;

import android.content.Context;
import android.content.Intent;

import com.facebook.CallbackManager;

/**
 * Process-wide singleton that owns the Facebook callback manager and hands it the activity results
 * that GoogleActivity receives.
 */
public class FacebookManager {
    private static FacebookManager _instance;

    private CallbackManager _callbackManager;

    public static FacebookManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new FacebookManager();
        }

        return _instance;
    }

    public void init() {
        _callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Returns true when a Facebook callback handled the result; false before init.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return _callbackManager != null && _callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
