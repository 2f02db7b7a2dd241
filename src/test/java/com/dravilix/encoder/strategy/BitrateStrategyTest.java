/*
 * Runs DbBitrateStrategy and UdpBitrateStrategy against a fake muxer whose buffer level and send
 * window the test sets, and which records every bitrate it is asked for. Time passes by idling the
 * Robolectric looper of the strategy's own thread, so each poll happens at a known simulated
 * second. tearDown releases the strategy and quits its thread.
 */
package com.dravilix.encoder.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.dravilix.encoder.interfaces.PlayerEventListener;
import com.dravilix.net.K2PRunInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The muxer's adaptive bitrate strategies, polled as NativeMuxerWrapper starts them. */
@RunWith(RobolectricTestRunner.class)
public class BitrateStrategyTest {

    /** The muxer side: reports a buffer level and records the bitrates it is asked for. */
    private static class Muxer implements PlayerEventListener.PlaybackCallback {
        /**
         * volatile because the test thread writes these while the strategy thread reads them.
         */
        volatile int bufferMs;
        volatile int sndWnd;
        final List<Integer> bitrates = new ArrayList<>();
        /**
         * Counts getBufferMs calls so the stop test can see that polling ended.
         */
        int polls;

        @Override public void onBitrateChanged(int bitrate) { bitrates.add(bitrate); }
        @Override public boolean onSpeedChanged(float bitrate) { return false; }
        @Override public void setDropFrames(boolean mute) { }
        @Override public int getBufferMs() { polls++; return bufferMs; }
        @Override public K2PRunInfo getRunInfo() {
            K2PRunInfo info = new K2PRunInfo();
            info.sndWnd = sndWnd;
            return info;
        }
        @Override public void onBufferMs(int bufferMs) { }
        @Override public void onBitrateEvent(int bitrate, int bufferLevel, int event) { }
    }

    private final Muxer muxer = new Muxer();
    private BaseDbStrategy strategy;

    private void run(int seconds) {
        // Runs every message due on the strategy's looper within the given simulated seconds.
        shadowOf(strategy.thread.getLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @After
    public void tearDown() {
        strategy.release();
        strategy.thread.quit();
    }

    @Test
    public void fullBufferCutsByAFifthDownToTheMinimumThenAQuietBufferRaisesAStep() {
        strategy = new DbBitrateStrategy(1000, muxer);
        strategy.start(1000, 700, 1000);
        strategy.onSizeChanged(900, 1000);
        muxer.bufferMs = 800;

        run(10);
        // Nothing happens in the first 10 s. The first cut comes between 10 s and 16 s.
        assertEquals("nothing during the warm-up", List.of(), muxer.bitrates);
        run(6);
        // 1000 cut by a fifth is 800.
        assertEquals(List.of(800), muxer.bitrates);
        run(20);
        // 800 less a fifth is 640, which is held at the 700 minimum.
        assertEquals("never below the minimum", List.of(800, 700), muxer.bitrates);
        run(20);
        assertEquals(List.of(800, 700), muxer.bitrates);

        muxer.bufferMs = 100;
        run(110);
        assertEquals("raise waits for a stable window", List.of(800, 700), muxer.bitrates);
        run(15);
        // The low buffer must hold longer than 110 s, but no longer than 125 s, before one step up
        // from 700 to 800.
        assertEquals(List.of(800, 700, 800), muxer.bitrates);
    }

    @Test
    public void stoppingEndsThePollingAndItsThread() throws InterruptedException {
        strategy = new DbBitrateStrategy(1000, muxer);
        strategy.start(1000, 500, 1000);
        run(2);
        int polls = muxer.polls;
        strategy.release();
        strategy.thread.join(5000);
        assertFalse(strategy.thread.isAlive());
        // After release the poll count stays the same, and the thread ends within 5 s.
        assertEquals(polls, muxer.polls);
    }

    @Test
    public void udpWideSendWindowCutsFromTheReportedBandwidth() {
        strategy = new UdpBitrateStrategy(1000, muxer);
        strategy.start(1000, 500, 1000);
        strategy.onSizeChanged(600, 1000);
        muxer.sndWnd = 400;

        run(14);
        assertEquals(List.of(), muxer.bitrates);
        run(1);
        // 600*85/100 = 510. The cut starts from the 600 given to onSizeChanged, not from the 1000
        // start rate, and it first comes at 15 s.
        assertEquals(List.of(600 * 85 / 100), muxer.bitrates);
    }
}
