package com.baidu.platform.comapi.wnplatform.d;

import android.util.Log;

/**
 * Stand-in for the Baidu map SDK (a map renderer with its own sign-in, not served by any registry): its log.
 */
public class a {
    public static void a(String tag, String msg) {
        Log.d(tag, msg);
    }
}
