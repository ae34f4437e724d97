/*
 * Keeps one lazily built Volley request queue for the whole process. The first getInstance call
 * creates it, and every later caller gets that same queue whatever Context it passes.
 */
package com.selveto.gdb;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app.
 */
public class VolleySingleton {

    private static VolleySingleton _instance;
    private final RequestQueue _requestQueue;

    private VolleySingleton(Context context) {
        // Building from the application context means the queue never keeps the Activity that
        // first asked for it.
        _requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (_instance == null) {
            _instance = new VolleySingleton(context);
        }
        return _instance;
    }

    public RequestQueue getRequestQueue() {
        return _requestQueue;
    }
}
