package com.dravilix.encoder.entity;

import com.dravilix.encoder.interfaces.PtsSource;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.widget.AudioPtsSource;
import com.dravilix.encoder.widget.VideoPtsSource;

/**
 * The capture clock, in microseconds. Audio time comes from the bytes captured (a static clock
 * that every PCM chunk advances), video time from the wall clock since the record started, unless
 * an app's pts source is set. {@link #setPts} rebases both.
 */
public class PtsClock {

    private static final double BYTES_PER_US =
            Constants.AUDIO_SAMPLE_RATE * Constants.AUDIO_CHANNEL_COUNT * 2 / 1000000.0;
    private static double sAudioBytes;

    private double audioBytesAtStart;
    private long startUs;
    private long basePts;
    private long lastVideoPts = -1;
    private VideoPtsSource videoSource;
    private AudioPtsSource audioSource;

    public static synchronized void onAudioBytes(float bytes) {
        sAudioBytes += bytes;
    }

    private static synchronized double audioBytes() {
        return sAudioBytes;
    }

    /** Starts a new record's timeline at 0. */
    public synchronized void reset() {
        rebase(0);
        if (videoSource == null || videoSource.getContinuityCheck() != PtsSource.CHECK_ALWAYS) {
            lastVideoPts = -1;
        }
    }

    public synchronized void stop() {
        startUs = 0;
    }

    /** Later pts continue from {@code pts}, and the rising-pts guard moves back with them. */
    public synchronized void setPts(long pts) {
        rebase(pts);
        lastVideoPts = pts - 1;
    }

    private void rebase(long pts) {
        basePts = pts;
        startUs = System.nanoTime() / 1000;
        audioBytesAtStart = audioBytes();
    }

    public synchronized long getAudioPts() {
        if (audioSource != null) {
            return audioSource.getAudioPts();
        }
        return basePts + (long) ((audioBytes() - audioBytesAtStart) / BYTES_PER_US);
    }

    public synchronized long getVideoPts() {
        long pts;
        if (videoSource != null) {
            pts = videoSource.getVideoPts();
            if (videoSource.getContinuityCheck() == PtsSource.CHECK_DISABLE) {
                return pts;
            }
        } else {
            pts = startUs == 0 ? lastVideoPts : basePts + System.nanoTime() / 1000 - startUs;
        }
        // Keeps the video timeline rising.
        if (pts <= lastVideoPts) {
            pts = lastVideoPts + 1;
        }
        lastVideoPts = pts;
        return pts;
    }

    public synchronized void setPtsSource(VideoPtsSource source) {
        videoSource = source;
    }

    public synchronized void setPtsSource(AudioPtsSource source) {
        audioSource = source;
    }
}
