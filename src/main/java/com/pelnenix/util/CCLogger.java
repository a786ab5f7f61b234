/*
 * Logs errors by passing the tag and message straight to Log.e; the private constructor prevents
 * instances.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * The app's logger, written to android.util.Log.
 */
public final class CCLogger {

    private CCLogger() {
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
