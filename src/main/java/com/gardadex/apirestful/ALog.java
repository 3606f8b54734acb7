package com.gardadex.apirestful;

import android.util.Log;

/**
 * Log levels used by the REST module, over android.util.Log.
 */
public class ALog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
