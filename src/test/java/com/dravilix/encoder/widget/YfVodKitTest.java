package com.dravilix.encoder.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Short-video recording in segments through YfEncoderKit, finished by YfMediaKit's ffmpeg stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YfVodKitTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Keeps the renderer so the test draws frames as the GL thread would. */
    static class GlView extends GLSurfaceView {
        Renderer renderer;

        GlView(Activity a) {
            super(a);
        }

        @Override
        public void setRenderer(Renderer r) {
            renderer = r;
        }

        @Override
        public void setRenderMode(int mode) {
        }

        @Override
        public void queueEvent(Runnable r) {
            r.run();
        }

        @Override
        public void requestRender() {
        }
    }

    /** The app's music player: its position runs on the wall clock while started. */
    class Player implements YfVodKit.InputPlayerInterface {
        long position = 2000;
        long startedAt = -1;

        public void start() {
            startedAt = System.currentTimeMillis();
            events.add("play " + position);
            // the app reports when the music is heard
            kit.onAudioRender();
        }

        public void pause() {
            position = getCurrentPosition();
            startedAt = -1;
        }

        public long getCurrentPosition() {
            return startedAt < 0 ? position : position + System.currentTimeMillis() - startedAt;
        }

        public void seekTo(long time) {
            position = time;
            events.add("seek " + time);
        }
    }

    private final List<String> events = new ArrayList<>();
    private final List<Integer> stops = new ArrayList<>();
    private GlView view;
    private YfVodKit kit;
    private int starts;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        kit = new YfVodKit(activity, tmp.getRoot().getPath(), 640, 480, 320, 240, false, 15, 500, new YfVodKit.VodKitMonitor() {
            public void onError(int code) {
                events.add("error " + code);
            }

            public void onInfo(int what, double info1, double info2, Object obj) {
                if (what == YfEncoderKit.INFO_STOP_VIDEO_FRAME) stops.add((int) info1);
                if (what == YfVodKit.INFO_SPLIT_END) events.add("split " + obj);
            }

            public void onStartRecording() {
                starts++;
            }

            public void onRecordPaused() {
            }

            public void onFinish(String path) {
                events.add("finish " + path);
            }
        });
        view = new GlView(activity);
        kit.openCamera(view);
        view.renderer.onSurfaceCreated(null, null);
        view.renderer.onSurfaceChanged(null, 320, 240);
    }

    @After
    public void tearDown() {
        kit.release();
    }

    @Test
    public void finishRecordMergesTheSegmentsAndDeleteVideoDropsTheLast() throws Exception {
        kit.onResume();
        String a = record();
        String b = record();
        assertEquals(stops.get(0) + stops.get(1), kit.getCurrentRecordTimestamp());

        kit.finishRecord();

        String merged = await("finish ").substring(7);
        assertTrue(merged, merged.endsWith("_merge.mp4"));
        assertEquals(packets(a) + packets(b), packets(merged));

        kit.splitMedia(merged, 0, 1000);
        String split = await("split ").substring(6);
        assertTrue(split, split.endsWith("_split.mp4"));
        assertEquals("h264", probe(split, "stream=codec_name"));

        kit.deleteVideo(1);
        assertFalse(new File(b).exists());
        assertTrue(new File(a).exists());
        assertEquals(1, kit.getVideoList().size());
        assertEquals((int) stops.get(0), kit.getCurrentRecordTimestamp());

        // reversed, without music: the reversed segment is the result
        kit.enableReverseVideo(true);
        events.clear();
        kit.finishRecord();
        reverseBehindTheLicence();
        String reversed = await("finish ").substring(7);
        assertTrue(reversed, reversed.endsWith("_reverse.mp4"));
        assertEquals("h264", probe(reversed, "stream=codec_name"));

        // a later finish of more segments merges them into the merge file, not into a segment
        kit.enableReverseVideo(false);
        String c = record();
        events.clear();
        kit.finishRecord();
        String mergedAgain = await("finish ").substring(7);
        assertTrue(mergedAgain, mergedAgain.endsWith("_merge.mp4"));
        assertEquals(packets(a) + packets(c), packets(mergedAgain));
    }

    @Test
    public void segmentsStartedWithinOneSecondGetTheirOwnFiles() throws Exception {
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        kit.startRecord(1f);
        kit.pauseRecord();
        kit.startRecord(1f);
        kit.pauseRecord();

        assertNotEquals(kit.getVideoList().getFirst().getPath(), kit.getVideoList().getLast().getPath());
    }

    @Test
    public void withMusicFinishRecordMuxesTheTranscodedMusicIn() throws Exception {
        // the app's music file, named without an extension
        String music = new File(tmp.getRoot(), "music").getPath();
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=5", "-f", "wav", music);
        Player player = new Player();
        kit.setInputPlayer(player);
        kit.setAudioSource(music);
        kit.onResume();
        String segment = record();
        assertTrue(events.contains("play 2000"));
        assertEquals(kit.getCurrentRecordTimestamp(), kit.getVideoList().getLast().getDuring());

        // reversed: the reversed segment is muxed
        kit.enableReverseVideo(true);
        kit.finishRecord();
        reverseBehindTheLicence();

        String muxed = await("finish ").substring(7);
        assertTrue(muxed, muxed.endsWith("_mux.mp4"));
        assertEquals("h264,video\naac,audio", probe(muxed, "stream=codec_name,codec_type"));
        assertEquals(packets((String) field("mReversePath")), packets(muxed));
        int taken = packets(segment);

        kit.deleteVideo(0);
        assertFalse(new File(segment).exists());
        assertEquals("seek 2000", events.get(events.size() - 1));
        // the segment recorded on the rewound music keeps its frames
        String again = record();
        assertEquals(taken, packets(again), 1);

        // not reversed any more: the merge of the segments now recorded is muxed
        String more = record();
        assertEquals(kit.getCurrentRecordTimestamp(), kit.getVideoList().getFirst().getDuring() + kit.getVideoList().getLast().getDuring());
        kit.enableReverseVideo(false);
        events.clear();
        kit.finishRecord();
        String muxedAgain = await("finish ").substring(7);
        assertTrue(muxedAgain, muxedAgain.endsWith("_mux.mp4"));
        assertEquals(packets(again) + packets(more), packets(muxedAgain));
    }

    /** What reverseMedia runs past its licence check for an H.264 file, from where finishRecord asked it. */
    private void reverseBehindTheLicence() throws Exception {
        Method reverse = YfMediaKit.class.getDeclaredMethod("mediaReverse2", String.class, String.class, int.class);
        reverse.setAccessible(true);
        reverse.invoke(field("mYfMediaKit"), field("mMergedPath"), field("mReversePath"), field("REVERSE_INDEX"));
    }

    private Object field(String name) throws Exception {
        Field field = YfVodKit.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(kit);
    }

    /** Records a segment of 8 frames, drawn at 25 fps as a camera gives them. */
    private String record() throws Exception {
        int first = starts;
        kit.startRecord(1f);
        for (int i = 0, frames = 0; frames < 8 && i < 500; i++) {
            view.renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
            if (starts > first) frames++;
            Thread.sleep(40);
        }
        kit.pauseRecord();
        shadowOf(Looper.getMainLooper()).idle();
        String path = kit.getVideoList().getLast().getPath();
        for (int i = 0; i < 200 && !finished(path); i++) Thread.sleep(50);
        return path;
    }

    private static boolean finished(String path) throws Exception {
        return new ProcessBuilder("ffprobe", "-v", "quiet", path).start().waitFor() == 0;
    }

    private String await(String prefix) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : events) if (e.startsWith(prefix) || e.startsWith("error")) return e;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + prefix + " in " + events);
    }

    private static int packets(String path) throws Exception {
        return Integer.parseInt(probe(path, "stream=nb_read_packets").split("\n")[0]);
    }

    private static String probe(String path, String entries) throws Exception {
        return run("ffprobe", "-v", "error", "-count_packets", "-show_entries", entries, "-of", "csv=p=0", path).trim();
    }

    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
