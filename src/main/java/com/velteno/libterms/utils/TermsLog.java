package com.velteno.libterms.utils;

import android.util.Log;

/**
 * The library's logging, over android.util.Log.
 */
public final class TermsLog {

    private TermsLog() {
    }

    /**
     * Thin pass-throughs: tag and message reach android.util.Log unchanged.
     */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Messages meant for the game's developers, such as the library's build.
     */
    public static void publicAPI(String tag, String message) {
        // Same level as i(); only the method name sets these messages apart.
        Log.i(tag, message);
    }
}
