/*
 * Wraps android.util.Log: the debug check uses the fixed "Downloader" tag, while debug writes
 * under the caller's tag.
 */
package com.ss.android.socialbase.downloader.logger;

import android.util.Log;

public class Logger {

    private static final String TAG = "Downloader";

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
