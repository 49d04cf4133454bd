package org.selrivo;

import android.util.Log;

/** Debug output of the app under one log tag. */
public class DebugLog {
    private static final String TAG = "wsy";

    public static void i(String msg) {
        // A null message is logged as the text "null", since Log rejects null.
        Log.i(TAG, msg == null ? "null" : msg);
    }
}
