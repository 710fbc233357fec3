package com.garsavel.loglib;

import android.util.Log;

/**
 * The app's one logger: every line goes through android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "JXW";
    private static final Logger INSTANCE = new Logger();

    public static Logger getLogger() {
        return INSTANCE;
    }

    public void e(String msg) {
        Log.e(TAG, msg);
    }

    public void d(String msg) {
        Log.d(TAG, msg);
    }
}
