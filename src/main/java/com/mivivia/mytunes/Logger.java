/*
 * Writes errors to the Android log under the tag "MyTunes", prefixed with the caller's tag. A
 * level of 0 or below suppresses all output; the default is 3, and every positive level behaves
 * the same.
 */
package com.mivivia.mytunes;

import android.util.Log;

public final class Logger {

    private static int level = 3;

    public static void setLevel(int level) {
        Logger.level = level;
    }

    public static void logError(String tag, String message, Throwable e) {
        if (Logger.level > 0)
            Log.e("MyTunes", tag + ": " + message, e);
    }

    public static void logError(String tag, String message) {
        if (Logger.level > 0)
            Log.e("MyTunes", tag + ": " + message);
    }
}
