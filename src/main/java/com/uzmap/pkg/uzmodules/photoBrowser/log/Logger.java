/*
 * Logging contract of five single-letter methods. Each takes a tag and message, returns an int,
 * and is overloaded with a Throwable.
 */
package com.uzmap.pkg.uzmodules.photoBrowser.log;

public interface Logger {
    int d(String tag, String message);

    int v(String tag, String message);

    int i(String tag, String message);

    int w(String tag, String message);

    int e(String tag, String message);

    /**
     * These overloads repeat the first five with an extra Throwable argument.
     */
    int d(String tag, String message, Throwable tr);

    int v(String tag, String message, Throwable tr);

    int i(String tag, String message, Throwable tr);

    int w(String tag, String message, Throwable tr);

    int e(String tag, String message, Throwable tr);
}
