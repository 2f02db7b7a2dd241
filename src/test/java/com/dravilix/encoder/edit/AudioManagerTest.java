/*
 * Checks edit.AudioManager against Robolectric's audio service. It covers the output route
 * reported in normal mode and in communication mode, a headset-plug broadcast that fires the
 * change callback and yields a new route, and close returning the system mode to normal. Both
 * managers share one counter as their callback, so the test can count route changes.
 */
package com.dravilix.encoder.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final android.media.AudioManager system =
            (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void reportsTheOutputRouteAndItsChanges() {
        AtomicInteger changes = new AtomicInteger();
        // Started in mode 0, MODE_NORMAL, the only route is the speaker. Neither this start and
        // close nor the next start may count as a change, since the counter must read exactly 1
        // after the headset plug.
        AudioManager normal = AudioManager.create(context, changes::incrementAndGet);
        normal.start(0);
        assertEquals(EnumSet.of(AudioManager.AudioRoute.SPEAKER_PHONE), normal.getAudioRoutes());
        normal.close();

        AudioManager call = AudioManager.create(context, changes::incrementAndGet);
        // start sets the mode on the system service, and in communication mode the reported route
        // is the earpiece.
        call.start(android.media.AudioManager.MODE_IN_COMMUNICATION);
        assertEquals(android.media.AudioManager.MODE_IN_COMMUNICATION, system.getMode());
        assertEquals(EnumSet.of(AudioManager.AudioRoute.EARPIECE), call.getAudioRoutes());

        system.setWiredHeadsetOn(true);
        // The broadcast reaches the manager's receiver only when the main looper runs. The new
        // route reflects the wired-headset state set just before.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes.get());
        assertEquals(EnumSet.of(AudioManager.AudioRoute.WIRED_HEADSET), call.getAudioRoutes());

        call.close();
        assertEquals(android.media.AudioManager.MODE_NORMAL, system.getMode());
    }
}
