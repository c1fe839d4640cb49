/*
 * getHelper() returns one shared instance tagged "PushSdk", while getHelper(tag) builds a new
 * instance on every call. All four level methods go through log, which filters by priority.
 */
package com.ralvalor.pushsdk.utils;

import android.util.Log;

import com.ralvalor.pushsdk.BuildConfig;

/**
 * Logs under one tag, at BuildConfig.LOG_LEVEL (an android.util.Log priority) and above.
 */
public class LogHelper {

    private static final String DEFAULT_TAG = "PushSdk";

    private static final LogHelper defaultHelper = new LogHelper(DEFAULT_TAG);

    private final String tag;

    private LogHelper(String tag) {
        this.tag = tag;
    }

    public static LogHelper getHelper() {
        return defaultHelper;
    }

    public static LogHelper getHelper(String tag) {
        return new LogHelper(tag);
    }

    public void d(String msg) {
        log(Log.DEBUG, msg);
    }

    public void i(String msg) {
        log(Log.INFO, msg);
    }

    public void w(String msg) {
        log(Log.WARN, msg);
    }

    public void e(String msg) {
        log(Log.ERROR, msg);
    }

    private void log(int priority, String msg) {
        // Log priorities rise from VERBOSE (2) to ASSERT (7). With LOG_LEVEL set to Log.WARN (5),
        // d and i are dropped and w and e are printed.
        if (priority >= BuildConfig.LOG_LEVEL) {
            // String.valueOf turns a null message into "null", since Log.println rejects a null
            // message.
            Log.println(priority, tag, String.valueOf(msg));
        }
    }
}
