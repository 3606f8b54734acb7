package com.gardadex.uploadfile.utils;

import android.util.Log;

/**
 * Log levels used by the upload module, over android.util.Log.
 */
public class ULog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
