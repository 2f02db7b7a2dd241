/*
 * Tests VideoEditor's internals by reflection: set writes private fields and call invokes a
 * private method by name, so a test can recreate the state the public setters leave and drive
 * single steps. The mp4 test builds a YfMuxerProxy directly as editor.muxer, feeds the editor's
 * videoSink and audioSink from AvcSoftEncoder and AudioEncoder, stops the muxer and probes the
 * file with NativeMuxerWrapperTest's helpers. The remaining tests cover processTrack's cleanup
 * after a track fails to set up, and the timestamp arithmetic of adjustSpeedPts and of
 * adjustRepeatPts, the latter run against the Samples shadow extractor.
 */
package com.dravilix.encoder.edit;

import static com.dravilix.encoder.edit.NativeMuxerWrapperTest.await;
import static com.dravilix.encoder.edit.NativeMuxerWrapperTest.probe;
import static com.dravilix.encoder.edit.NativeMuxerWrapperTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dravilix.encoder.codec.AudioEncoder;
import com.dravilix.encoder.entity.EncoderParams;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.widget.YfMuxerProxy;
import com.valrirel.fangyan.core.shooting.jni.AvcSoftEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The editor behind the licence check: its encoder sinks into the muxer proxy that buildMuxer
 * asks the factory for, and the speed and repeat rules, set as the licensed setters set them.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEditorTest {
    private static final int W = 320, H = 240;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new test instance for each test method, so reflective writes to this editor
     * never carry over between tests.
     */
    private final VideoEditor editor = new VideoEditor();

    @Test
    public void softVideoAndAacFromTheEditorSinksMakeAnMp4OfTheEditSize() throws Exception {
        String out = new File(tmp.getRoot(), "edit.mp4").getPath();
        NativeMuxerWrapperTest.Events events = startMuxer(out);

        // processTrack's software path: read-back RGBA through FrameProcessor into AvcSoftEncoder
        AvcSoftEncoder video = new AvcSoftEncoder(EncoderParams.create("video/avc", false, false, true,
                W, H, 1500 * 1000, 20, 1.0F), editor.videoSink, 5, false);
        // The encoder writes into editor.videoSink; initCodec runs before any frame is offered.
        video.initCodec();
        // With dropping and inserting off, each offered frame should give one packet, which the
        // expected count of 10 relies on.
        video.enableDropFrame(false);
        video.enableInsertFrame(false);
        Params params = new Params();
        params.setFrameWidth(W);
        params.setFrameHeight(H);
        params.setLandscape(true);
        params.setEncoderMode(1);
        FrameProcessor processor = new FrameProcessor(params);
        byte[] rgba = new byte[W * H * 4];
        // the first three frames share one pts, as a repeat's lead-in samples before its start do
        for (int i = 0; i < 10; i++) {
            Arrays.fill(rgba, (byte) (i * 20));
            // offer receives the length of the buffer that process returns, not the RGBA length.
            byte[] frame = processor.process(rgba, W, H);
            // Timestamps are 0, 0, 0, 40000, then 40000 apart up to 280000, since i-2 is clamped
            // at zero.
            video.offer(frame, frame.length, Math.max(i - 2, 0) * 40000L);
        }
        video.signalEndOfStream();
        // Release waits until isOutputDone reports that the end of stream has come out.
        await(video::isOutputDone);
        video.release();

        // Robolectric's codec gives its input back, so AudioEncoder is fed AAC made by ffmpeg
        File aac = new File(tmp.getRoot(), "sine.aac");
        run("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "sine=duration=0.4",
                "-c:a", "aac", "-b:a", "64k", "-f", "adts", aac.getPath());
        byte[] adts = Files.readAllBytes(aac.toPath());
        // The same ADTS header fields as in NativeMuxerWrapperTest.sendMedia.
        int profile = ((adts[2] & 0xff) >> 6) + 1, rate = (adts[2] >> 2) & 15;
        int channels = (adts[2] & 1) << 2 | (adts[3] & 0xff) >> 6;
        AudioEncoder audio = new AudioEncoder(EncoderParams.create("audio/mp4a-latm", 44100, 2, 1, 64000),
                editor.audioSink);
        audio.initCodec();
        // The two-byte AudioSpecificConfig goes in flagged as codec config at pts 0, ahead of the
        // frames.
        audio.feedInputBuffer(new byte[]{(byte) (profile << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)},
                2, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        int frames = 0;
        for (int off = 0; off < adts.length; frames++) {
            int len = (adts[off + 3] & 3) << 11 | (adts[off + 4] & 0xff) << 3 | (adts[off + 5] & 0xff) >> 5;
            // Strips a 7-byte header and passes len-7 bytes of raw AAC; pts is frames*1024 samples
            // at 44100 Hz, in microseconds.
            audio.feedInputBuffer(Arrays.copyOfRange(adts, off + 7, off + len), len - 7,
                    frames * 1024L * 1000000 / 44100, 0);
            // Draining after each feed passes output on to audioSink as it appears.
            audio.drainOutputBuffer(false);
            off += len;
        }
        audio.feedInputBuffer(null, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        // After the end-of-stream input, drainOutputBuffer(true) takes out whatever output
        // remains.
        audio.drainOutputBuffer(true);
        audio.release();

        // Stopping the muxer finishes the file; the start and finish callbacks are awaited before
        // the file is probed.
        editor.muxer.stopMuxer();
        await(() -> events.started != null && events.finished != null);

        assertEquals(out, events.started);
        assertEquals(out, events.finished);
        // Ten video packets, one per offered frame, including the three that share pts 0.
        assertEquals(W + "," + H + ",10", probe(out, "v"));
        assertEquals("aac," + frames, probe(out, "a"));
    }

    /** The muxer proxy buildMuxer asks the factory for: an AVC edit at the default 1500 kbps. */
    private NativeMuxerWrapperTest.Events startMuxer(String out) throws Exception {
        NativeMuxerWrapperTest.Events events = new NativeMuxerWrapperTest.Events();
        // The first declared constructor is made accessible and called reflectively; the arguments
        // must match its parameters in order and type, so reordering them there breaks this
        // helper.
        Constructor<?> proxy = YfMuxerProxy.class.getDeclaredConstructors()[0];
        proxy.setAccessible(true);
        editor.muxer = (YfMuxerProxy) proxy.newInstance(RuntimeEnvironment.getApplication(), false, W, H, 1500,
                1, 30, 1, 8, false, out, true, 0, events);
        // startMuxer must succeed before any sink receives data.
        assertTrue(editor.muxer.startMuxer());
        return events;
    }

    @Test
    public void aTrackThatFailsToSetUpStillStopsTheMuxerOnceTheOtherTrackIsDone() throws Exception {
        String in = new File(tmp.getRoot(), "in.mp4").getPath();
        // an AAC track whose format carries no AAC profile
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[0]);
        // With videoDone already true, the audio track is the last one running; when it fails to
        // set up on the profile-less format, processTrack must still stop the muxer and clear
        // editor.muxer.
        startMuxer(new File(tmp.getRoot(), "edit.mp4").getPath());
        set("videoDone", true);

        call("processTrack", RuntimeEnvironment.getApplication(), in, false, true);

        assertNull(editor.muxer);
    }

    @Test
    public void rateTwoHalvesTheSpacingInsideTheWindowThenTheSourceTimeResumes() throws Exception {
        // what changeVideoSpeed(100, 100, 2) records
        set("slowStartMs", 100.0);
        set("slowDurationMs", 100.0);
        set("slowRate", 1 / 2.0);
        // slowRate holds the reciprocal of the requested rate, so rate 2 is stored as 0.5.
        List<Object> out = new ArrayList<>();
        for (long pts = 0; pts <= 320000; pts += 40000) {
            out.add(call("adjustSpeedPts", pts));
        }
        // Inputs 120, 160 and 200 ms map to 100, 120 and 140 ms, a 20 ms step per 40 ms of input;
        // from 240 ms on, the source time comes back unchanged.
        assertEquals(Arrays.asList(0L, 40000L, 80000L, 100000L, 120000L, 140000L, 240000L, 280000L, 320000L), out);
    }

    @Test
    public void rateHalfDoublesTheSpacingInsideTheWindowThenCatchesUpRising() throws Exception {
        // what changeVideoSpeed(400, 400, 0.5) records
        set("slowStartMs", 400.0);
        set("slowDurationMs", 400.0);
        set("slowRate", 1 / 0.5);
        // Rate 0.5 is stored as 2.0; over 41 inputs from 0 to 2 s, input 800 ms (index 20) maps to
        // 1240 ms and the last maps back to 2000 ms exactly, with every step still rising.
        List<Long> out = new ArrayList<>();
        for (long pts = 0; pts <= 2000000; pts += 40000) {
            out.add((Long) call("adjustSpeedPts", pts));
        }
        assertRising(out);
        assertEquals(1240000L, (long) out.get(20));
        assertEquals(2000000L, (long) out.get(out.size() - 1));
    }

    private static void assertRising(List<Long> pts) {
        for (int i = 1; i < pts.size(); i++) {
            // The whole list is the failure message, so a broken step is visible in context.
            assertTrue(pts.toString(), pts.get(i) > pts.get(i - 1));
        }
    }

    /** A track of samples 40 ms apart, each a sync sample. */
    @Implements(MediaExtractor.class)
    public static class Samples extends ShadowMediaExtractor {
        /**
         * Static, because Robolectric makes a new shadow for each extractor; the repeat test
         * resets both fields before use.
         */
        static int next;
        static final List<Long> seeks = new ArrayList<>();

        @Implementation
        protected long getSampleTime() {
            // Sample n sits at n*40 ms with no end, so only the reading loop's own bound stops it.
            return next * 40000L;
        }

        @Implementation
        protected boolean advance() {
            next++;
            return true;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            seeks.add(timeUs);
            // Integer division lands on the sample at or before timeUs; 120000 gives sample 3.
            next = (int) (timeUs / 40000);
        }
    }

    @Test
    @Config(shadows = Samples.class)
    public void theRepeatRangeIsReadCountTimesThenTheSourceTimeResumes() throws Exception {
        Samples.next = 0;
        Samples.seeks.clear();
        // what repeatVideo(120, 80, 3) records
        set("repeatStartMs", 120.0);
        set("repeatSpanMs", 80.0);
        set("repeatCount", 3);
        // The range 120–200 ms is read three times: the two seeks back to 120000 each replay
        // 120000, 160000 and 200000, so both ends appear three times in read.
        MediaExtractor extractor = new MediaExtractor();
        List<Long> read = new ArrayList<>();
        List<Long> out = new ArrayList<>();
        // editVideoFramesSoft's input loop: a seek has already moved the extractor to the next
        // sample
        while (extractor.getSampleTime() <= 320000) {
            long sampleTime = extractor.getSampleTime();
            read.add(sampleTime);
            out.add((Long) call("adjustRepeatPts", extractor, sampleTime));
            // adjustRepeatPts may seek; when the sample time has moved, advancing would skip the
            // seek target.
            if (extractor.getSampleTime() == sampleTime) {
                extractor.advance();
            }
        }
        assertEquals(Arrays.asList(120000L, 120000L), Samples.seeks);
        assertEquals(3, Collections.frequency(read, 120000L));
        assertEquals(3, Collections.frequency(read, 200000L));
        assertRising(out);
        // Output keeps rising across the replays and still ends at 320000, the last source time.
        assertEquals(320000L, (long) out.get(out.size() - 1));
    }

    private void set(String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on VideoEditor itself, not inherited ones.
        Field field = VideoEditor.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(editor, value);
    }

    private Object call(String name, Object... args) throws Exception {
        // Matches by name only; invoke unboxes arguments such as the Long pts to the method's
        // parameter types.
        for (Method method : VideoEditor.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(editor, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
