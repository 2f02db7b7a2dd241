/*
 * Runs NativeMuxerWrapper against real files and a real RTMP listener, using the host's ffmpeg and
 * ffprobe tools. Each test starts the muxer with Params from params, waits with await for the
 * callbacks, feeds it through sendMedia, stops it and checks the output with probe. sendMedia
 * encodes twelve solid-colour frames with AvcSoftEncoderBak, whose video callback forwards
 * straight into the muxer, then splits an ffmpeg-made ADTS stream into raw AAC frames sent after a
 * two-byte config. Events keeps the latest value of each callback in volatile fields that await's
 * polling loop reads.
 */
package com.dravilix.encoder.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.interfaces.OnEncoderCallback;
import com.dravilix.encoder.utils.RecorderUtil;
import com.dravilix.encoder.widget.YfMuxerProxy;
import com.dravilix.net.K2PRunInfo;
import com.valrirel.fangyan.core.shooting.jni.AvcSoftEncoderBak;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The native muxer behind NativeMuxerWrapper: an mp4 file for VOD, FLV over RTMP for live. */
@RunWith(RobolectricTestRunner.class)
public class NativeMuxerWrapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    static class Events implements YfMuxerProxy.OnMuxerCallback {
        volatile String started;
        volatile String finished;
        /**
         * Stays -1 until onMuxFinished reports a size.
         */
        volatile int size = -1;
        volatile boolean success;
        /**
         * -100 marks that onMuxError has not run yet; the failure test waits for any other value.
         */
        volatile int error = -100;
        volatile int ip;

        @Override public void onMuxSuccess() { success = true; }
        @Override public void onMuxError(int code, String msg) { error = code; }
        @Override public void onMuxSpeed(int speed) { }
        @Override public void onBufferOverflow() { }
        @Override public void onBufferMsCallback(int bufferTime) { }
        @Override public K2PRunInfo getRunInfo() { return null; }
        @Override public void onMuxStart(String filePath) { started = filePath; }
        @Override public void onMuxFinished(String filePath, int size) { this.size = size; finished = filePath; }
        @Override public void onInfo(int what, int arg1, int arg2, Object obj) { if (what == 100) ip = arg1; }
        @Override public void onBufferHandleCallback(int a, int b, int c) { }
        @Override public void needReduceFPS(int newFPS) { }
        @Override public void needRestartEncoder(int width, int height, int fps) { }
    }

    private static Params params(int mode) {
        Params params = new Params();
        // Mode 0 is used for the mp4 file test and 1 for the RTMP tests.
        params.setMode(mode, 300);
        params.setEncoderMode(1);
        params.setLandscape(true);
        params.setFrameSize(320, 240);
        return params;
    }

    @Test
    public void vodRecordingWritesAnMp4WithTheParamsFrameSize() throws Exception {
        // Record files go under the temporary folder, so getRecordFile("clip") yields the same
        // path the muxer must later report in onMuxStart and onMuxFinished.
        RecorderUtil.initRecordUtil(tmp.getRoot().getAbsolutePath());
        Params params = params(0);
        params.setVodSaveName("clip");
        String path = RecorderUtil.getRecordFile("clip");
        Events events = new Events();
        NativeMuxerWrapper muxer = new NativeMuxerWrapper(events, context);

        assertTrue(muxer.start(params));
        // Media is sent only once both the start callback and success have arrived.
        await(() -> path.equals(events.started) && events.success);
        int audioFrames = sendMedia(muxer, params);
        muxer.stop();
        await(() -> events.finished != null);

        assertEquals(path, events.finished);
        assertTrue(events.size > 0);
        // 320,240 is the Params frame size, not the 640x480 RGBA given to the encoder, and 12 is
        // one video packet per offered frame.
        assertEquals("320,240,12", probe(path, "v"));
        assertEquals("aac," + audioFrames, probe(path, "a"));
    }

    @Test
    public void livePushReachesAnRtmpListener() throws Exception {
        int port = freePort();
        String url = "rtmp://127.0.0.1:" + port + "/live/s";
        File received = new File(tmp.getRoot(), "received.flv");
        // ffmpeg in listen mode plays the RTMP server and copies the stream unchanged into an FLV
        // file that probe can read afterwards.
        Process listener = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-listen", "1",
                "-i", url, "-c", "copy", received.getPath()).redirectErrorStream(true).start();
        try {
            // Pushing before the port is in LISTEN state would be refused, so the test polls the
            // kernel's socket table first.
            await(() -> listening(port));
            Params params = params(1);
            params.setLiveUrl(url);
            Events events = new Events();
            NativeMuxerWrapper muxer = new NativeMuxerWrapper(events, context);

            assertTrue(muxer.start(params));
            await(() -> url.equals(events.started) && events.success && events.ip == 0x7f000001);
            sendMedia(muxer, params);
            muxer.stop();
            await(() -> events.finished != null);

            // ffmpeg exits after the publisher disconnects; waitFor returns false if that takes
            // more than 20 seconds.
            assertTrue(listener.waitFor(20, TimeUnit.SECONDS));
            assertEquals("320,240,12", probe(received.getPath(), "v"));
        } finally {
            // Kills the listener even when an assertion fails, so no ffmpeg process outlives the
            // test.
            listener.destroyForcibly();
        }
    }

    @Test
    public void livePushToAPortNobodyListensOnEndsInAMuxError() throws Exception {
        Params params = params(1);
        // freePort has already closed its socket, so nothing is listening on this port.
        params.setLiveUrl("rtmp://127.0.0.1:" + freePort() + "/live/s");
        Events events = new Events();
        NativeMuxerWrapper muxer = new NativeMuxerWrapper(events, context);

        assertTrue(muxer.start(params));
        await(() -> events.error != -100);

        // start still returns true; the failure arrives later through onMuxError with code 4, and
        // onMuxStart is never called.
        assertEquals(4, events.error);
        assertNull(events.started);
    }

    /**
     * Half a second of video from the SDK's soft encoder and of AAC made by Debian's ffmpeg;
     * returns the number of AAC frames.
     */
    private int sendMedia(NativeMuxerWrapper muxer, Params params) throws Exception {
        // Encoded video goes straight to sendFrameData, whose result becomes the callback's return
        // value.
        AvcSoftEncoderBak encoder = new AvcSoftEncoderBak(new OnEncoderCallback() {
            @Override public void recycleAudioData(byte[] buff) { }
            @Override public void recycleVideoData(byte[] buff) { }
            @Override public void recycleSecondAudioData(byte[] buff) { }
            @Override public boolean onAudioEncode(int flags, int size, byte[] buf, long pts, long dts, int offset) { return true; }
            @Override public boolean onVideoEncode(int flags, int size, byte[] buf, long pts, long dts) {
                return muxer.sendFrameData(flags, size, buf, pts, dts);
            }
            @Override public void onVideoSizeChange(int width, int height) { }
        });
        encoder.start(params);
        byte[] rgba = new byte[640 * 480 * 4];
        for (int i = 1; i <= 12; i++) {
            // Each frame is filled with one byte value, 20, 40 up to 240, so successive frames
            // differ.
            Arrays.fill(rgba, (byte) (i * 20));
            encoder.offer(rgba, 640, 480, 640, i * 40000L);
        }
        encoder.stop();

        File aac = new File(tmp.getRoot(), "sine.aac");
        run("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=0.5",
                "-c:a", "aac", "-f", "adts", aac.getPath());
        byte[] adts = Files.readAllBytes(aac.toPath());
        // From the first ADTS header: the top two bits of byte 2 are the profile minus one, the
        // next four are the sampling-frequency index, and the channel configuration spans the
        // lowest bit of byte 2 and the top two bits of byte 3.
        int profile = ((adts[2] & 0xff) >> 6) + 1, rate = (adts[2] >> 2) & 15;
        int channels = (adts[2] & 1) << 2 | (adts[3] & 0xff) >> 6;
        // Packs an AAC AudioSpecificConfig: five bits of object type, four of frequency index,
        // four of channels; profile 2, index 4 and one channel give 0x12 0x08.
        byte[] config = {(byte) (profile << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)};
        // The config goes first, with flags 2 and zero timestamps, ahead of any raw frame.
        muxer.sendAudioData(2, 2, config, 0, 0, 0);
        int i = 0;
        for (int off = 0; off < adts.length; i++) {
            // The 13-bit frame length, header included, spans the low two bits of byte 3, all of
            // byte 4 and the top three bits of byte 5.
            int len = (adts[off + 3] & 3) << 11 | (adts[off + 4] & 0xff) << 3 | (adts[off + 5] & 0xff) >> 5;
            // The header is 7 bytes when the protection-absent bit is set and 9 when a CRC
            // follows; only the raw AAC payload is copied.
            byte[] frame = Arrays.copyOfRange(adts, off + ((adts[off + 1] & 1) == 1 ? 7 : 9), off + len);
            // Each AAC frame holds 1024 samples, so at 44100 Hz frame i starts
            // i*1024*1000000/44100 µs after 40000; frame 1 lands at 40000+23219=63219.
            long pts = 40000 + i * 1024L * 1000000 / 44100;
            muxer.sendAudioData(0, frame.length, frame, pts, pts, 0);
            off += len;
        }
        return i;
    }

    /** codec name or size and the packet count of the file's first video or audio stream. */
    static String probe(String path, String stream) throws Exception {
        // -count_packets fills nb_read_packets, and csv=p=0 prints bare values such as 320,240,12.
        return run("ffprobe", "-v", "error", "-count_packets", "-select_streams", stream + ":0",
                "-show_entries", "stream=" + (stream.equals("v") ? "width,height" : "codec_name") + ",nb_read_packets",
                "-of", "csv=p=0", path).trim();
    }

    static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test with the tool's combined output as the message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port; the socket closes on return so ffmpeg can bind it
        // or the muxer can try it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean listening(int port) {
        try {
            // In /proc/net/tcp, field 1 is the local address as hex ip:port and field 3 the state,
            // where 0A means LISTEN; the header row never matches, and an unreadable file counts
            // as not listening.
            return Files.readAllLines(Paths.get("/proc/net/tcp")).stream().map(l -> l.trim().split("\\s+"))
                    .anyMatch(f -> f[1].endsWith(String.format(":%04X", port)) && f[3].equals("0A"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper (where the wrapper posts its callbacks) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // After 20 seconds the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass drains the queued main-looper messages, then sleeps 10 ms before checking
            // again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
