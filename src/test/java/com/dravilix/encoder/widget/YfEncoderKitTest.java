/*
 * Drives YfEncoderKit through the camera, VOD recording, bitrate and frame-rate changes, and live
 * push. It uses the two Robolectric cameras registered in setUp and a shadow microphone that
 * returns silence at a steady pace. The GlView keeps the renderer the kit sets, so the test plays
 * the GL thread by calling the renderer's callbacks itself. RecordMonitor events come from other
 * threads into a synchronized list, and tests wait on it with idleUntil. Recorded clips are
 * checked with ffprobe, and live tests read the requests NetServersRule records.
 */
package com.dravilix.encoder.widget;

import static com.dravilix.encoder.NetServersRule.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;

import com.dravilix.encoder.NetServersRule;
import com.dravilix.encoder.edit.NativeMuxerWrapper;
import com.dravilix.encoder.interfaces.OnCameraCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** YfEncoderKit's jobs end to end, with the native stand-ins and Robolectric's camera and audio. */
@RunWith(RobolectricTestRunner.class)
public class YfEncoderKitTest {

    /**
     * Holds the kit's output files for one test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The app's view; the test draws its frames as the GL thread would. */
    static class GlView extends GLSurfaceView {
        Renderer renderer;

        GlView() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * Stores the renderer instead of starting a GL thread, so the test calls its callbacks.
         */
        @Override public void setRenderer(Renderer renderer) { this.renderer = renderer; }
        @Override public void setRenderMode(int mode) { }
        @Override public void requestRender() { }
        @Override public void queueEvent(Runnable r) { r.run(); }
    }

    /**
     * Synchronized because monitor callbacks arrive off the test thread while the test reads the
     * list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private YfEncoderKit kit;
    private final GlView view = new GlView();

    @Before
    public void setUp() {
        // facing = id gives camera 0 CAMERA_FACING_BACK (0) and camera 1 CAMERA_FACING_FRONT (1).
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // silence, paced as a microphone gives it
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps one millisecond for every 96 bytes, so a 9600-byte read takes 100 ms.
                    Thread.sleep(size / 96);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again so the reading thread still sees the
                    // interrupt.
                    Thread.currentThread().interrupt();
                }
                // Reports every requested byte as read, leaving the buffer's bytes unchanged.
                return size;
            }
        });
    }

    private void newKit(boolean hardware) {
        kit = new YfEncoderKit(RuntimeEnvironment.getApplication(), tmp.getRoot().getPath(), 320, 240, 64, 48, hardware, 15);
        kit.setRecordMonitor(new RecordMonitor() {
            @Override public void onServerConnected() { }
            @Override public void onError(int mode, int error, String msg) { events.add("error " + error); }
            @Override public void onStateChanged(int mode, int from, int to) { events.add("state " + to); }
            @Override public void onFragment(int mode, String path, boolean ok) { events.add("fragment " + path); }
            @Override public void onInfo(int what, double a, double b, Object o) {
                // Of all the info events, only bitrate changes are recorded, as "bitrate new from
                // old".
                if (what == YfEncoderKit.INFO_BITRATE_CHANGED) {
                    events.add("bitrate " + (int) a + " from " + (int) b);
                }
            }
        });
    }

    @After
    public void tearDown() {
        // clearSource stops this audio source from carrying over into other tests.
        kit.release();
        ShadowAudioRecord.clearSource();
    }

    private void startVod(boolean hardware) throws Exception {
        newKit(hardware);
        // The 300 here is what later shows as the "from" value of a bitrate change.
        kit.changeMode(YfEncoderKit.MODE_VOD, 300);
        kit.setVodSaveName("clip");
        assertTrue(kit.openCamera(view));
        // The surface callbacks a GL thread would make, given before startRecord.
        view.renderer.onSurfaceCreated(null, null);
        view.renderer.onSurfaceChanged(null, 320, 240);
        kit.startRecord();
        // State 3 is the last state startRecord goes through; the events show 0, 1, 2, 3.
        idleUntil(() -> events.contains("state 3"));
    }

    /** Draws camera frames at 25 fps. */
    private void draw(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            view.renderer.onDrawFrame(null);
            // 40 ms between frames gives 25 fps.
            Thread.sleep(40);
        }
    }

    /** stopRecord; waits for the fragment (or an error) and gives the clip's path. */
    private String stop() throws Exception {
        kit.stopRecord();
        // Either a fragment or an error ends the wait, so a failure shows up in the event assert
        // that follows.
        idleUntil(() -> events.stream().anyMatch(e -> e.startsWith("fragment") || e.startsWith("error")));
        // The clip path is the VOD directory plus the name given to setVodSaveName and ".mp4".
        return kit.getVodDirectory() + "/clip.mp4";
    }

    @Test
    public void vodRecordingOfCameraFramesEndsInAnMp4Fragment() throws Exception {
        startVod(false);
        draw(10);
        String clip = stop();
        // After stop the state goes back to 1, then the fragment arrives with the clip's path.
        assertEquals(List.of("state 0", "state 1", "state 2", "state 3", "state 1", "fragment " + clip), events);
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
                "stream=codec_name,width,height", "-of", "csv=p=0", clip).start();
        // ffprobe prints the video stream's codec, width and height; the clip is 48 wide and 64
        // high.
        assertEquals("h264,48,64", new String(probe.getInputStream().readAllBytes()).trim());
    }

    @Test
    public void aBitrateTheMuxerAsksForRestartsTheEncoderAndIsReported() throws Exception {
        startVod(true);
        kit.setAdjustQualityAuto(true, 200);
        // Reflection reaches the kit's muxer so the test can make the request the muxer would.
        NativeMuxerWrapper muxer = ReflectionHelpers.getField(kit, "mMuxer");
        muxer.onBitrateChanged(250);

        assertTrue(events.contains("bitrate 250 from 300"));
        Object video = ReflectionHelpers.getField(ReflectionHelpers.getField(kit, "mEncoder"), "mVideo");
        MediaCodec codec = ReflectionHelpers.getField(video, "codec");
        // The restarted codec's input format holds 250000, that is 250 * 1000.
        assertEquals(250000, codec.getInputFormat().getInteger(MediaFormat.KEY_BIT_RATE));
    }

    @Test
    public void aFrameRateChangeWhileRecordingKeepsTheSoftEncodedFileGoing() throws Exception {
        startVod(false);
        draw(3);
        events.clear();
        kit.setFrameRate(10);
        draw(5);
        String clip = stop();
        // The frame-rate change is reported as "bitrate -1 from 300", and the recording still ends
        // in one fragment with no error.
        assertEquals(List.of("bitrate -1 from 300", "state 1", "fragment " + clip), events);
    }

    @Rule
    public final NetServersRule servers = new NetServersRule();

    private void live(String stream) throws Exception {
        newKit(false);
        kit.setLiveUrl("rtmp://localhost/live/" + stream + "?token=1");
        kit.changeMode(YfEncoderKit.MODE_LIVE, 300);
        kit.startRecord();
        // A live push here always ends in ERR_AUTH_FAILED, with only state 0 before it.
        idleUntil(() -> events.contains("error " + YfEncoderKit.ERR_AUTH_FAILED));
        assertEquals(List.of("state 0", "error " + YfEncoderKit.ERR_AUTH_FAILED), events);
    }

    private String request() throws InterruptedException {
        // Waits up to 10 s. String.valueOf turns a timeout's null into "null", so the caller's
        // startsWith fails instead of throwing.
        return String.valueOf(servers.requests.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void livePushAsksTheConfigServerThenTheLicenceCheckRefuses() throws Exception {
        live("plain");
        // The first request is the config query, and it carries the push URL.
        assertTrue(request().startsWith("/query?stream=rtmp://localhost/live/plain&"));
    }

    @Test
    public void withHttpDnsInTheConfigTheDnsServerIsAsked() throws Exception {
        live("httpdns");
        assertTrue(request().startsWith("/query?"));
        String dns = request();
        // With HTTP DNS in the config, a second request goes to the DNS path with the URL's host.
        assertTrue(dns, dns.startsWith("/d/10086?") && dns.contains("host=localhost"));
    }

    @Test
    public void aFailedConfigQueryStillEndsAtTheLicenceCheck() throws Exception {
        // With the servers stopped, no request is recorded, yet the flow still ends at the licence
        // failure.
        servers.stop();
        live("plain");
        assertTrue(servers.requests.isEmpty());
    }

    @Test
    public void cameraOpensSwitchesAndClosesThroughTheKit() {
        // These are set on camera 0 before the kit opens it, and the kit's zoom and flash reports
        // below match them.
        Camera.Parameters back = Camera.open(0).getParameters();
        back.set("zoom-supported", "true");
        back.set("max-zoom", "10");
        back.set("flash-mode-values", "off,torch");
        newKit(false);
        List<String> camera = new ArrayList<>();
        kit.setCameraStateListener(new OnCameraCallback() {
            @Override public void onCameraOpened() { camera.add("opened"); }
            @Override public void onCameraChanged() { camera.add("changed"); }
            @Override public void onCameraClosed() { camera.add("closed"); }
            @Override public void onCameraFrameCallback(byte[] buff, int width, int height) { }
        });
        // false selects the back camera, as isFrontCameraUsed confirms.
        kit.setDefaultCamera(false);
        assertTrue(kit.openCamera(view));
        assertFalse(kit.isFrontCameraUsed());
        assertEquals(10, kit.getMaxZoom());
        assertTrue(kit.manualZoom(4));
        assertEquals(4, kit.getCurrentZoom());
        assertTrue(kit.supportFlash());
        assertTrue(kit.setFlash(true));
        assertTrue(kit.isFlashOn());
        assertArrayEquals(new int[] {-6, 6}, kit.getExposureCompensationValue());
        // -50 lies outside the -6..6 range, yet the call succeeds and the camera ends at -6.
        assertTrue(kit.manualExposureCompensation(-50));
        // Follows the kit's fields down to the android Camera to read the value actually set.
        Camera hw = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(kit, "mDevice"), "camera"), "camera");
        assertEquals(-6, hw.getParameters().getExposureCompensation());

        assertTrue(kit.switchCamera());
        assertTrue(kit.isFrontCameraUsed());
        // The front camera has no flash because no flash modes were set for it.
        assertFalse(kit.supportFlash());
        assertTrue(kit.closeCamera(true));
        // A switch reports closed and then changed; closeCamera reports closed again.
        assertEquals(List.of("opened", "closed", "changed", "closed"), camera);
        assertEquals(List.of("state 0", "state 1", "state 0"), events);
    }
}
