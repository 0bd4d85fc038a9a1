package io.calravel.mirroidinput;

import android.util.Log;

/**
 * Logs a line under the caller's own tag.
 */
public class Fn {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
