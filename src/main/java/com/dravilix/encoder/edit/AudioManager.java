/*
 * Wraps the system audio service. start saves the current mode, switches to the given one, and
 * registers a receiver for headset-plug, Bluetooth SCO state and becoming-noisy broadcasts; close
 * unregisters the receiver and restores the saved mode. On each broadcast the route set is
 * recomputed, and onRoutesChanged runs only when it differs from the last set seen. close does
 * nothing unless start registered a receiver, so a second close has no effect.
 */
package com.dravilix.encoder.edit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.EnumSet;
import java.util.Set;

/**
 * The audio route for capture and playback: sets the system audio mode, reports where output
 * goes now, and calls the given Runnable when a headset or Bluetooth change moves it.
 */
public class AudioManager {

    public enum AudioRoute {
        SPEAKER_PHONE, EARPIECE, WIRED_HEADSET, BLUETOOTH
    }

    private final Context context;
    private final android.media.AudioManager system;
    private final Runnable onRoutesChanged;
    /**
     * The last value passed to start, or 0 before any start. Since MODE_NORMAL is 0, routes
     * computed before start are those of normal mode.
     */
    private int mode;
    private int savedMode;
    private Set<AudioRoute> routes;
    private BroadcastReceiver receiver;

    private AudioManager(Context context, Runnable onRoutesChanged) {
        this.context = context;
        this.system = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onRoutesChanged = onRoutesChanged;
    }

    public static AudioManager create(Context context, Runnable onRoutesChanged) {
        return new AudioManager(context, onRoutesChanged);
    }

    /** mode is one of android.media.AudioManager's MODE_* values; close() restores the old one. */
    public void start(int mode) {
        this.mode = mode;
        savedMode = system.getMode();
        system.setMode(mode);
        routes = getAudioRoutes();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Set<AudioRoute> now = getAudioRoutes();
                // EnumSet equality compares members, so a broadcast that leaves the set unchanged
                // does not call onRoutesChanged.
                if (!now.equals(routes)) {
                    routes = now;
                    onRoutesChanged.run();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        context.registerReceiver(receiver, filter);
    }

    public int getMode() {
        return mode;
    }

    public void close() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
            // The mode is restored inside the check, so it happens at most once for each start.
            system.setMode(savedMode);
        }
    }

    /** Without a headset, output is on the loudspeaker in normal mode or with speakerphone on. */
    public Set<AudioRoute> getAudioRoutes() {
        Set<AudioRoute> set = EnumSet.noneOf(AudioRoute.class);
        if (system.isBluetoothScoOn() || system.isBluetoothA2dpOn()) {
            set.add(AudioRoute.BLUETOOTH);
        }
        if (system.isWiredHeadsetOn()) {
            set.add(AudioRoute.WIRED_HEADSET);
        }
        // Speaker is added whenever speakerphone is on, even alongside a headset. Otherwise the
        // loudspeaker is used only with no headset in normal mode. For example, no headset,
        // MODE_IN_COMMUNICATION and speakerphone off gives {EARPIECE}.
        if (system.isSpeakerphoneOn() || set.isEmpty() && mode == android.media.AudioManager.MODE_NORMAL) {
            set.add(AudioRoute.SPEAKER_PHONE);
        } else if (set.isEmpty()) {
            set.add(AudioRoute.EARPIECE);
        }
        return set;
    }

    @Override
    public String toString() {
        return "AudioManager{mode=" + mode + ", routes=" + getAudioRoutes() + "}";
    }
}
