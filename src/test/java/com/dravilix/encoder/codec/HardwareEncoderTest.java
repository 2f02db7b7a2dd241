/*
 * Drives HardEncoder, AudioEncoder and AvcEncoder through Robolectric's MediaCodec, which
 * SurfaceCodec extends with an input surface and an end-of-stream buffer. SurfaceCodec also has
 * two static switches: one marks the next output as codec config, the other makes start fail. Each
 * test feeds bytes, drains the codec, and records what reaches the callbacks as flags:payload@pts
 * or dts:size strings, so one assertion checks payload, order, timestamps and flags together. The
 * switches are reset after every test so one test's setting cannot leak into the next.
 */
package com.dravilix.encoder.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import com.dravilix.encoder.codec.callback.AudioEncodeCallback;
import com.dravilix.encoder.codec.callback.FrameDropCallback;
import com.dravilix.encoder.entity.EncoderParams;
import com.dravilix.encoder.entity.Params;
import com.valrirel.fangyan.core.shooting.jni.AvcSoftEncoderBakTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The MediaCodec encoders driven as VideoEditor drives them, into sinks built like its videoSink
 * and audioSink. Robolectric's MediaCodec copies each input buffer to an output buffer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HardwareEncoderTest.SurfaceCodec.class)
public class HardwareEncoderTest {

    /**
     * Robolectric's codec, whose createInputSurface and signalEndOfInputStream do nothing, with the
     * surface side of a device codec: an input surface, and an end of stream after the last frame.
     */
    @Implements(MediaCodec.class)
    public static class SurfaceCodec extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // Queues an empty buffer flagged end of stream into a free input buffer, with a
            // timeout of -1 (wait indefinitely). The copying codec passes it through, so a drain
            // sees the end flag.
            native_queueInputBuffer(native_dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        /** When set, the next buffer queued comes out as codec config, as a device encoder's first output. */
        static boolean configNext;
        /** When set, a codec fails to start, as one the device has no instance left for. */
        static boolean refuseStart;

        @Implementation
        protected void native_queueInputBuffer(int index, int offset, int size, long pts, int flags) {
            // Adds BUFFER_FLAG_CODEC_CONFIG to one buffer only. configNext is cleared right after,
            // so only the first buffer queued once it is set gets the flag.
            super.native_queueInputBuffer(index, offset, size, pts, configNext ? flags | MediaCodec.BUFFER_FLAG_CODEC_CONFIG : flags);
            configNext = false;
        }

        @Implementation
        protected void native_start() {
            // Throws the way a codec that cannot get an instance does, so the start-failure path
            // of a caller can be tested.
            if (refuseStart) {
                throw new IllegalStateException("no codec instance");
            }
            super.native_start();
        }
    }

    @After
    public void tearDown() {
        SurfaceCodec.configNext = false;
        SurfaceCodec.refuseStart = false;
    }

    private final List<byte[]> configs = new ArrayList<>();
    private final List<String> frames = new ArrayList<>();

    /**
     * Decodes only size bytes, because the packet can be shorter than its buffer.
     */
    private boolean onFrame(int flags, int size, byte[] data, long pts) {
        frames.add(flags + ":" + new String(data, 0, size) + "@" + pts);
        return true;
    }

    /** VideoEditor's final drain, failing instead of spinning when no end of stream comes. */
    private static void drainToEnd(BaseEncoder encoder) throws InterruptedException {
        // drainOutputBuffer(true) loops until end of stream, so it runs on a daemon thread that is
        // joined for at most 10 s. A thread still alive after that means the end flag never
        // arrived, and being a daemon it cannot keep the JVM running.
        Thread drain = new Thread(() -> encoder.drainOutputBuffer(true));
        drain.setDaemon(true);
        drain.start();
        drain.join(10000);
        assertFalse("no end of stream", drain.isAlive());
        assertTrue(encoder.isOutputDone());
    }

    @Test
    public void hardEncoderPacketsReachOnFrameUntilEndOfStream() throws InterruptedException {
        HardEncoder encoder = new HardEncoder(EncoderParams.create("video/avc", false, false, true,
                64, 48, 500000, 20, 1.0f), new FrameDropCallback() {
            @Override
            public void onConfig(byte[] data) {
                configs.add(data);
            }

            @Override
            public boolean onFrame(int flags, int size, byte[] data, long pts, long dts) {
                return HardwareEncoderTest.this.onFrame(flags, size, data, pts);
            }
        });
        // The input surface exists only after initCodec. The "sps" buffer fed next is flagged as
        // codec config, so it comes out with flag 2 and reaches onConfig as well as onFrame, while
        // the plain frames keep flags 0.
        encoder.initCodec();
        assertNotNull(encoder.getInputSurface());
        // what EGL would draw into the input surface
        encoder.feedInputBuffer("sps".getBytes(), 3, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        encoder.feedInputBuffer("f1".getBytes(), 2, 50000, 0);
        encoder.feedInputBuffer("f2".getBytes(), 2, 100000, 0);
        // A non-final drain returns once no output is waiting, without having seen end of stream,
        // so isOutputDone stays false.
        encoder.drainOutputBuffer(false);
        assertFalse(encoder.isOutputDone());

        // The final drain relies on SurfaceCodec's end-of-stream buffer to finish.
        encoder.signalEndOfStream();
        drainToEnd(encoder);
        encoder.release();

        // Three packets arrive in input order with their pts. The end-of-stream buffer has no
        // payload and is not reported to onFrame.
        assertEquals(Arrays.asList("2:sps@0", "0:f1@50000", "0:f2@100000"), frames);
        assertEquals(1, configs.size());
        assertArrayEquals("sps".getBytes(), configs.get(0));
    }

    @Test
    public void audioEncoderPacketsReachOnFrameUntilEndOfStream() throws InterruptedException {
        AudioEncoder encoder = new AudioEncoder(EncoderParams.create("audio/mp4a-latm", 48000, 2, 1, 64000),
                new AudioEncodeCallback() {
                    @Override
                    public void onConfig(byte[] data) {
                        configs.add(data);
                    }

                    @Override
                    public boolean onFrame(int flags, int size, byte[] data, long pts, long dts) {
                        return HardwareEncoderTest.this.onFrame(flags, size, data, pts);
                    }
                });
        encoder.initCodec();
        encoder.feedInputBuffer("pcm-1".getBytes(), 5, 0, 0);
        encoder.feedInputBuffer("pcm2".getBytes(), 4, 21333, 0);
        encoder.drainOutputBuffer(false);
        // The audio path ends the stream itself by queuing an empty input buffer flagged end of
        // stream, without calling signalEndOfStream.
        encoder.feedInputBuffer(null, 0, 21333, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drainToEnd(encoder);
        encoder.release();

        assertEquals(Arrays.asList("0:pcm-1@0", "0:pcm2@21333"), frames);
        // No input buffer was flagged as config, and the copying codec produces no config of its
        // own, so onConfig never runs.
        assertTrue(configs.isEmpty());
    }

    private static Params avcParams(int width, int height) {
        Params params = new Params();
        params.setMode(0, 300);
        params.setEncoderMode(1);
        params.setLandscape(true);
        params.setFrameSize(width, height);
        return params;
    }

    /** AvcEncoder's output as dts:size, and the size changes it reports. */
    private final List<String> encoded = new ArrayList<>();
    /**
     * Records dts:size for each encoded packet and "size WxH" for each size change reported. The
     * tests below expect no size lines.
     */
    private final AvcEncoder avc = new AvcEncoder(new AvcSoftEncoderBakTest.Sink() {
        @Override
        public boolean onVideoEncode(int flags, int size, byte[] buf, long pts, long dts) {
            return encoded.add(dts + ":" + size);
        }

        @Override
        public void onVideoSizeChange(int width, int height) {
            encoded.add("size " + width + "x" + height);
        }
    });

    @Test
    public void avcEncoderTakesAFirstFrameAtPtsZeroAfterAConfigOfUndetectedSize() {
        assertTrue(avc.start(avcParams(64, 48)));
        byte[] rgba = new byte[64 * 48 * 4];
        // the codec config holds no SPS the size can be read from
        SurfaceCodec.configNext = true;
        // The expected list below still has one entry per offered frame, starting at dts 0 and
        // with no size line, even though the first output is marked as config.
        avc.offer(rgba, 64, 48, 64, 0);
        avc.offer(rgba, 64, 48, 64, 40000);
        avc.stop();

        assertEquals(Arrays.asList("0:512", "40000:512"), encoded);
    }

    @Test
    public void avcEncoderRestartsAtALargerSizeAndFailsWhenItsCodecCannotStart() {
        // Runs a full start, offer and stop cycle at 8x8 and then at 16x16 on the same encoder. An
        // I420 frame is side*side*3/2 bytes: 8x8 gives 96 and 16x16 gives 384, the packet sizes in
        // the expected list.
        for (int side : new int[]{8, 16}) {
            assertTrue(avc.start(avcParams(side, side)));
            // The input is 4 bytes a pixel (256 bytes at 8x8), but the packets have I420 sizes, so
            // offer converts the frame before it reaches the codec.
            avc.offer(new byte[side * side * 4], side, side, side, 0);
            avc.offer(new byte[side * side * 4], side, side, side, 40000);
            avc.stop();
        }
        // I420 frames of each size
        assertEquals(Arrays.asList("0:96", "40000:96", "0:384", "40000:384"), encoded);

        // When the codec throws on start, start must return false instead of passing the exception
        // on.
        SurfaceCodec.refuseStart = true;
        assertFalse(avc.start(avcParams(16, 16)));
    }
}
