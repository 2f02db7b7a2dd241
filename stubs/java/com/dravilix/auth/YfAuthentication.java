/*
 * STAND-IN for the SDK's licence refresh against its maker's licence service, which cannot be had
 * here. It does nothing; the checks in YfSDKAuth always refuse.
 */
package com.dravilix.auth;

public class YfAuthentication {

    private static final YfAuthentication INSTANCE = new YfAuthentication();

    private YfAuthentication() {
    }

    public static YfAuthentication getInstance() {
        return INSTANCE;
    }

    public void refresh() {
    }
}
