/*
 * STAND-IN for the SDK's licence check. The real class asks its maker's licence service, which
 * cannot be had here. This stand-in always refuses: every check answers false, whatever it is
 * given. Nothing may make it pass.
 */
package com.dravilix.auth;

import android.content.Context;

public class YfSDKAuth {

    private static final YfSDKAuth INSTANCE = new YfSDKAuth();

    private YfSDKAuth() {
    }

    public static YfSDKAuth getInstance() {
        return INSTANCE;
    }

    /** The app's licence: always refused. */
    public boolean appIDAuthSuccess(Context context) {
        return false;
    }

    /** The push URL's licence: always refused. */
    public boolean urlAuthSuccess(String url) {
        return false;
    }

    /** A licensed feature (speed, repeat, reverse, effect filters): always refused. */
    public boolean configAuthSuccess(int featureId) {
        return false;
    }
}
