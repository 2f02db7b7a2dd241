package com.valrirel.fangyan.core.shooting.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravilix.encoder.codec.callback.FrameDropCallback;
import com.dravilix.encoder.entity.EncoderParams;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.interfaces.OnEncoderCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The soft H.264 encoder and the PCM mix, with the native libraries RecorderJni loads. */
@RunWith(RobolectricTestRunner.class)
public class AvcSoftEncoderBakTest {

    /** Records the flags and buffers the encoder hands on. */
    public static class Sink implements OnEncoderCallback {
        final List<Integer> flags = new ArrayList<>();
        final List<byte[]> buffers = new ArrayList<>();
        final List<Long> pts = new ArrayList<>();

        @Override public void recycleAudioData(byte[] buff) { }
        @Override public void recycleVideoData(byte[] buff) { }
        @Override public void recycleSecondAudioData(byte[] buff) { }
        @Override public boolean onAudioEncode(int flags, int size, byte[] buf, long pts, long dts, int offset) { return true; }
        @Override public synchronized boolean onVideoEncode(int flags, int size, byte[] buf, long pts, long dts) {
            this.flags.add(flags);
            buffers.add(buf);
            this.pts.add(pts);
            return true;
        }
        @Override public void onVideoSizeChange(int width, int height) { }
    }

    private static AvcSoftEncoderBak started(Sink sink) {
        RecorderJni.getInstance();
        Params params = new Params();
        params.setMode(0, 300);
        params.setEncoderMode(1);
        params.setLandscape(true);
        params.setFrameSize(320, 180);
        AvcSoftEncoderBak encoder = new AvcSoftEncoderBak(sink);
        encoder.start(params);
        return encoder;
    }

    @Test
    public void rgbaFramesComeOutAsConfigThenKeyAndOtherFrames() {
        Sink sink = new Sink();
        AvcSoftEncoderBak encoder = started(sink);
        byte[] rgba = new byte[640 * 360 * 4];
        // the first frame at pts 0 is taken too
        for (int i = 0; i < 12; i++) {
            Arrays.fill(rgba, (byte) (i * 20));
            encoder.offer(rgba, 640, 360, 640, i * 40000L);
        }
        encoder.stop();

        assertEquals(13, sink.flags.size());
        assertEquals(2, (int) sink.flags.get(0));
        assertEquals(1, (int) sink.flags.get(1));
        assertTrue(sink.flags.subList(2, 13).contains(0));
        int[] size = new int[2];
        RecorderJni.getVideoSizeBySps(sink.buffers.get(0), size);
        assertArrayEquals(new int[] {320, 180}, size);
    }

    @Test
    public void aFirstFrameLateOnTheTimelineIsNotFilledFromBeforeIt() {
        Sink sink = new Sink();
        AvcSoftEncoderBak encoder = started(sink);
        byte[] rgba = new byte[640 * 360 * 4];
        for (int i = 0; i < 3; i++) {
            encoder.offer(rgba, 640, 360, 640, 2500000 + i * 40000L);
        }
        encoder.stop();

        assertEquals(Arrays.asList(2500000L, 2540000L, 2580000L), sink.pts.subList(1, sink.pts.size()));
    }

    @Test
    public void aFrameAfterAGapIsFilledAtMidpointsAndHandedBackOnce() {
        List<byte[]> recycled = new ArrayList<>();
        Sink sink = new Sink() {
            @Override public void recycleVideoData(byte[] buff) { recycled.add(buff); }
        };
        AvcSoftEncoderBak encoder = started(sink);
        byte[] first = new byte[640 * 360 * 4], late = new byte[640 * 360 * 4];
        encoder.offer(first, 640, 360, 640, 0);
        encoder.offer(late, 640, 360, 640, 200000);
        encoder.stop();

        assertEquals(Arrays.asList(0L, 50000L, 100000L, 200000L), sink.pts.subList(1, sink.pts.size()));
        assertEquals(1, Collections.frequency(recycled, first));
        assertEquals(1, Collections.frequency(recycled, late));
    }

    /** The editor's soft encoder with frame insertion on, as its EncoderParams leave it. */
    @Test
    public void avcSoftEncoderFillsAGapAndHandsTheFrameBackOnce() {
        List<byte[]> recycled = new ArrayList<>();
        List<Long> pts = new ArrayList<>();
        AvcSoftEncoder encoder = new AvcSoftEncoder(EncoderParams.create("video/avc", false, false, false,
                64, 48, 300000, 20, 1.0F), new FrameDropCallback() {
            @Override public void onConfig(byte[] data) { }
            @Override public synchronized boolean onFrame(int flags, int size, byte[] data, long p, long dts) { return pts.add(p); }
            @Override public void recycleVideoData(byte[] buffer) { recycled.add(buffer); }
        }, 5, false);
        RecorderJni.getInstance();
        encoder.initCodec();
        encoder.enableDropFrame(false);
        byte[] first = new byte[64 * 48 * 3 / 2], late = new byte[64 * 48 * 3 / 2];
        encoder.offer(first, first.length, 0);
        encoder.offer(late, late.length, 200000);
        encoder.release();

        assertEquals(Arrays.asList(0L, 100000L, 200000L), pts.subList(1, pts.size()));
        assertEquals(1, Collections.frequency(recycled, first));
        assertEquals(1, Collections.frequency(recycled, late));
    }

    @Test
    public void mixPcmWithSizeZeroMixesTheWholeBuffersAndClips() {
        byte[] dst = new byte[8];
        RecorderJni.MixPcm(pcm(1000, 30000, -30000, 5), pcm(2000, 10000, -10000, -5), 0, dst);
        assertArrayEquals(pcm(3000, 32767, -32768, 0), dst);
    }

    private static byte[] pcm(int... samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) b.putShort((short) s);
        return b.array();
    }
}
