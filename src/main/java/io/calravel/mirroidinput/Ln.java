package io.calravel.mirroidinput;

import android.util.Log;

/**
 * The app's log: every line goes out under one tag.
 */
public class Ln {

    private static final String TAG = "Calravel";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
