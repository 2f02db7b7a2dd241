package com.dravilix.encoder.filter.utils;

import com.dravilix.encoder.utils.Log;

/**
 * The filter module's logger; it writes through the SDK's {@link Log}.
 */
public class YfLog {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
