/*
 * Registers a NetworkMonitor for connectivity broadcasts, sets an active Wi-Fi network through the
 * ConnectivityManager shadow, and sends the broadcast. Delivery happens only when the main looper
 * is idled. The test checks that an added listener gets one value and a listener added then
 * removed gets none.
 */
package com.dravilix.encoder.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** NetworkMonitor registered for connectivity broadcasts, as an app registers it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    @Test
    public void aConnectivityChangeReachesAnAddedListenerAndNotARemovedOne() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkMonitor monitor = new NetworkMonitor();
        app.registerReceiver(monitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        List<Integer> kept = new ArrayList<>();
        List<Integer> removed = new ArrayList<>();
        // Held in a variable so the very same object goes to removeListener; two separate
        // removed::add references would be different objects.
        NetworkMonitor.NetworkChangeListener gone = removed::add;
        monitor.addListener(kept::add);
        monitor.addListener(gone);
        monitor.removeListener(gone);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, so nothing is delivered until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one callback reaches the kept listener.
        assertEquals(List.of(4), kept);
        assertEquals(List.of(), removed);
    }
}
