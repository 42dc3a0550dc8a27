package com.branozo.onesdk.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole application.
 */
public class NetworkVolleyManager {
    private static NetworkVolleyManager instance;
    private final RequestQueue requestQueue;

    private NetworkVolleyManager(Context context) {
        // The application context keeps the queue from holding on to an activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized NetworkVolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkVolleyManager(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
