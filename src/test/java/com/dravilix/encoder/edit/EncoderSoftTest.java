/*
 * Drives Encoder in software mode from start to release and checks what reaches the shared
 * OnEncoderCallback. record builds the Params, starts the encoder, interleaves ten video frames
 * with ten 480-byte audio chunks on matching timestamps, then releases it. The callback's three
 * lists collect the video flags, the audio timestamps and every buffer handed back, and the tests
 * read them once record returns.
 */
package com.dravilix.encoder.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.interfaces.OnEncoderCallback;
import com.dravilix.encoder.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The kit's encoder facade in software mode, fed as YfEncoderKit feeds it: video goes to the soft
 * encoder of the native stand-in, audio to Robolectric's MediaCodec (which copies input to output).
 */
@RunWith(RobolectricTestRunner.class)
public class EncoderSoftTest {
    private static final int W = 64, H = 48;

    private final List<Integer> videoFlags = new ArrayList<>();
    private final List<Long> audioPts = new ArrayList<>();
    /**
     * Holds the arrays themselves, and List.equals on byte[] compares identity, so assertions
     * check which buffers came back and in what order.
     */
    private final List<byte[]> recycled = new ArrayList<>();

    private final OnEncoderCallback callback = new OnEncoderCallback() {
        @Override public void recycleAudioData(byte[] buff) { recycled.add(buff); }
        @Override public void recycleVideoData(byte[] buff) { recycled.add(buff); }
        @Override public void recycleSecondAudioData(byte[] buff) { recycled.add(buff); }
        @Override public boolean onAudioEncode(int flags, int size, byte[] buf, long pts, long dts, int channel) {
            audioPts.add(pts);
            return true;
        }
        @Override public boolean onVideoEncode(int flags, int size, byte[] buf, long pts, long dts) {
            videoFlags.add(flags);
            return true;
        }
        @Override public void onVideoSizeChange(int width, int height) { }
    };

    /** Starts in software mode, offers 10 RGBA frames and PCM chunks 40 ms apart, releases. */
    private Encoder record(int streamType) {
        Params params = new Params();
        params.setEncoderMode(Constants.ENCODER_SF);
        params.setStreamType(streamType);
        params.setLandscape(true);
        params.setFrameSize(W, H);
        Encoder encoder = new Encoder(callback);
        encoder.startEncoding(params);
        for (int i = 1; i <= 10; i++) {
            // W*H*4 bytes is one 64x48 RGBA frame; timestamps are microseconds, 40000 per 40 ms
            // step, starting at 40000 rather than zero.
            encoder.encodeVideo(new byte[W * H * 4], W, H, W * H * 4, i * 40000L);
            encoder.encodeAudio(new byte[480], 480, i * 40000L);
        }
        encoder.release();
        return encoder;
    }

    private void assertAudioRising() {
        assertEquals(10, audioPts.size());
        // Strictly greater, so a repeated or reordered audio timestamp fails the test.
        for (int i = 1; i < audioPts.size(); i++) {
            assertTrue(audioPts.get(i) > audioPts.get(i - 1));
        }
    }

    @Test
    public void softVideoAndAudioPacketsReachTheCallback() {
        record(Constants.STREAM_TYPE_NORMAL);
        assertFalse(videoFlags.isEmpty());
        // The first video packet must carry bit value 2, the same flags value
        // NativeMuxerWrapperTest passes with the two-byte AAC config.
        assertEquals(2, videoFlags.get(0) & 2);
        assertAudioRising();
    }

    @Test
    public void audioOnlyEncodesNoVideoAndHandsBuffersBack() {
        Encoder encoder = record(Constants.STREAM_TYPE_AUDIO_ONLY);
        assertTrue(videoFlags.isEmpty());
        assertAudioRising();

        // Clearing drops buffers recycled during recording, so the list holds only the two arrays
        // handed in below, in call order.
        recycled.clear();
        byte[] second = new byte[480], late = new byte[480];
        encoder.encodeSecondAudio(second, 480, 440000);
        encoder.release();
        encoder.encodeAudio(late, 480, 480000);
        assertEquals(List.of(second, late), recycled);
        // Neither the second-audio chunk nor the chunk sent after release adds a timestamp: both
        // only come back through the recycle callbacks.
        assertEquals(10, audioPts.size());
    }
}
