package com.dravilix.encoder.utils;

/**
 * The SDK's logger: every message goes to android.util.Log under the given tag. {@link #verbose}
 * is for high-rate messages (per-second stats, speed samples) and is the chattiest level.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    /** High-rate messages, written only when the tag is loggable at VERBOSE. */
    public static void verbose(String tag, String msg) {
        if (android.util.Log.isLoggable(tag, android.util.Log.VERBOSE)) {
            android.util.Log.v(tag, msg);
        }
    }
}
