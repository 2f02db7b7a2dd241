/*
 * Turns each received broadcast into a coarse network-type code and pushes it to registered
 * listeners. The code comes from the static getNetworkType: it reads the active connection, and
 * for mobile connections it maps the telephony radio type to a generation. Listeners live in one
 * list that also serves as its lock. Notification loops over a copy, so callbacks run without
 * holding that lock.
 */
package com.dravilix.encoder.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

/**
 * Network type codes: 0 = none/unknown, 1 = 2G, 2 = 3G, 3 = 4G, 4 = Wi-Fi, 5 = other connection.
 */
public class NetworkMonitor extends BroadcastReceiver {

    /**
     * Guarded by synchronizing on the list itself. Duplicates are allowed: a listener added twice
     * is notified twice, and each removeListener call removes one occurrence.
     */
    private ArrayList<NetworkChangeListener> listeners = new ArrayList<>();

    public interface NetworkChangeListener {
        void onNetworkTypeChanged(int type);
    }

    public void addListener(NetworkChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored; the type is recomputed from the current connectivity
        // state on every broadcast.
        notifyListeners(getNetworkType(context));
    }

    private void notifyListeners(int typeId) {
        ArrayList<NetworkChangeListener> tempListeners;
        synchronized(listeners) {
            // The snapshot lets a listener add or remove listeners inside its callback without a
            // ConcurrentModificationException. It also keeps the callbacks from blocking other
            // threads that are waiting on the lock.
            tempListeners = (ArrayList<NetworkChangeListener>) listeners.clone();
        }
        for (NetworkChangeListener l : tempListeners) {
            l.onNetworkTypeChanged(typeId);
        }
    }
    
    /**
     * Returns 0 for a null context, a missing connectivity service, no active network, or a
     * network that is not connected. For example, connected Wi-Fi gives 4 and connected mobile on
     * LTE gives 3.
     */
    public static int getNetworkType(Context context) {
        if (context == null) {
            return 0;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return 0;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return 0;
        }

        int ret = 0;

        if (activeNetwork.isConnected()) {
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    ret = 4;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    ret = getMobileNetworkType(context);
                    break;
                default:
                    ret = 5;
                    break;
            }
        }

        return ret;
    }
    
    public static int getMobileNetworkType(Context context) {
        // The context must be non-null here, and a missing telephony service yields 0.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null ? mapNetworkTypeToGeneration(telephonyManager.getNetworkType()) : 0;
    }
    
    /**
     * GPRS, EDGE, CDMA, 1xRTT and iDEN map to 1; UMTS, HSDPA, HSUPA, HSPA, HSPA+, EVDO 0/A/B and
     * eHRPD map to 2; LTE maps to 3. Any other value falls to 0.
     */
    private static int mapNetworkTypeToGeneration(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return 1;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return 1;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return 2;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return 2;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return 1;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return 1;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return 2;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return 2;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return 2;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 2;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return 2;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 2;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 1;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 3;
            default:
                return 0;
        }
    }

}
