/*
 * Runs YfMediaKit jobs on clips made by the ffmpeg command line in a temporary folder. Each job's
 * finish callback goes onto a queue, and the test waits on it. Outputs are checked with ffprobe
 * and with the mean luma of single frames. Each test gives its job a distinct id, and assertResult
 * expects that id, result 0 and the output path as info.
 */
package com.dravilix.encoder.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dravilix.encoder.entity.YfVideo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** YfMediaKit's jobs, run by the libffmpeg stand-in with Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class YfMediaKitTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A grey picture whose luma follows the frame number N. */
    private static final String RAMP = "color=size=64x64:rate=10,format=gray,geq=lum=20+";

    /**
     * A blocking queue lets the test wait, with a timeout, for finish callbacks that come from
     * another thread.
     */
    private final BlockingQueue<Object[]> finished = new ArrayBlockingQueue<>(10);
    private final YfMediaKit kit = new YfMediaKit((id, result, info) -> finished.add(new Object[]{id, result, info}));

    @Test
    public void mergeMediaJoinsTheClipsInOrder() throws Exception {
        String a = clip("a.mp4", RAMP + "N*20", "1");
        String b = clip("b.mp4", "color=white:size=64x64:rate=10", "0.5");
        String out = path("merged.mp4");

        kit.mergeMedia(Arrays.asList(new YfVideo(0, a), new YfVideo(0, b)), out, 0, 3);

        assertResult(3, 0, out);
        // 1 s plus 0.5 s at 10 fps is 10 + 5 = 15 packets.
        assertEquals("15", probe(out, "v:0", "stream=nb_read_packets"));
        assertEquals(luma(a, 0), luma(out, 0));
        // Frame 0 of the output matches a's first frame, and frame 14, the last, matches b.
        assertEquals(luma(b, 0), luma(out, 14));
    }

    @Test
    public void splitMediaCutsTheAskedMilliseconds() throws Exception {
        String src = clip("src.mp4", RAMP + "N*7", "3");
        String out = path("split.mp4");

        kit.splitMedia(src, 1000, 2000, out, 4);

        assertResult(4, 0, out);
        // 1000 to 2000 ms at 10 fps is 10 frames.
        assertEquals("10", probe(out, "v:0", "stream=nb_read_packets"));
        // The first kept frame is n=10, with luma 20 + 10*7 = 90.
        assertEquals(90, luma(out, 0), 3);
    }

    @Test
    public void muxMediaTakesTheVideosVideoAndTheAudiosAudio() throws Exception {
        String video = clip("v.mp4", "testsrc=size=160x120:rate=10", "1");
        String audio = path("music.wav");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", audio);
        String out = path("mux.mp4");

        kit.muxMedia(audio, video, out, 0.5, 5);

        assertResult(5, 0, out);
        assertEquals("h264,video\naac,audio", probe(out, "", "stream=codec_name,codec_type"));
        // The output lasts as long as the 1 s video, not the 3 s sine.
        assertEquals(1.0, Double.parseDouble(probe(out, "", "format=duration")), 0.1);
    }

    @Test
    public void transcodeMediaMakesAnAacMp4OfAWav() throws Exception {
        String wav = path("music.wav");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=0.5", wav);
        String out = path("music.mp4");

        kit.transcodeMedia(wav, out, 6);

        assertResult(6, 0, out);
        assertEquals("aac", probe(out, "a:0", "stream=codec_name"));
        assertTrue(probe(out, "", "format=format_name").contains("mp4"));
    }

    @Test
    public void aMissingInputEndsWithAFailure() throws Exception {
        String out = path("none.mp4");

        kit.transcodeMedia(path("missing.wav"), out, 7);

        Object[] r = finished.poll(20, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals(7, r[0]);
        // A failure gives a nonzero result and info that names the missing file.
        assertNotEquals(0, r[1]);
        assertTrue((String) r[2], ((String) r[2]).contains("missing.wav"));
    }

    @Test
    public void mediaProcessRunsItsCommandOnTheFile() throws Exception {
        String src = clip("src.mp4", "testsrc=size=160x120:rate=10", "1");
        String out = path("processed.mp4");

        kit.mediaProcess(src, out, 123, 8);

        assertResult(8, 0, out);
        // ffprobe prints the codec, frame rate and display aspect of the output's video stream.
        assertEquals("h264,9:16,24/1", probe(out, "v:0", "stream=codec_name,r_frame_rate,display_aspect_ratio"));
    }

    @Test
    public void decodeVideoDeliversEveryFrameInTheAskedFormatBeforeTheFinish() throws Exception {
        String src = clip("three.mp4", "testsrc=size=160x120:rate=10", "0.3");
        List<long[]> frames = new ArrayList<>();

        // Each frame also records finished.size(), which must be 0, showing that frames arrive
        // before the finish callback.
        kit.decodeVideo(src, "rgba", (data, pts, w, h) -> frames.add(new long[]{data.length, pts, w, h, finished.size()}), 9);

        assertResult(9, 0, "/dev/null");
        assertEquals(3, frames.size());
        for (int i = 0; i < 3; i++) {
            // 160*120*4 bytes for rgba, and pts steps by 100000 from one frame to the next.
            assertArrayEquals(new long[]{160 * 120 * 4, i * 100000L, 160, 120, 0}, frames.get(i));
        }
    }

    /** Behind the licence: the natives reverseMedia picks by the source's codec. */
    @Test
    public void theReverseNativesPlayTheVideoBackwards() throws Exception {
        String h264 = clip("h264.mp4", RAMP + "N*100", "0.3");
        String hevc = path("hevc.mp4");
        // The HEVC source is made from the same H.264 ramp with libx265.
        run("ffmpeg", "-v", "error", "-i", h264, "-c:v", "libx265", "-x265-params", "log-level=error", hevc);
        // Each row holds the method name, its source and the codec expected in the output.
        for (String[] c : new String[][]{{"mediaReverse", hevc, "hevc"}, {"mediaReverse2", h264, "h264"}}) {
            String out = path(c[0] + ".mp4");
            // These methods are private, so they are reached by reflection.
            Method reverse = YfMediaKit.class.getDeclaredMethod(c[0], String.class, String.class, int.class);
            reverse.setAccessible(true);

            reverse.invoke(kit, c[1], out, 10);

            assertResult(10, 0, out);
            assertEquals(c[2] + ",3", probe(out, "v:0", "stream=codec_name,nb_read_packets"));
            // 0.3 s at 10 fps is 3 frames with luma 20, 120 and 220. Reversed, frame 0 is 220 and
            // frame 2 is 20.
            assertEquals(220, luma(out, 0), 3);
            assertEquals(20, luma(out, 2), 3);
        }
    }

    private void assertResult(int id, int result, String info) throws InterruptedException {
        Object[] r = finished.poll(30, TimeUnit.SECONDS);
        assertNotNull("no finish", r);
        // The info is used as the assert message, so a failure shows the job's own report.
        assertArrayEquals(String.valueOf(r[2]), new Object[]{id, result, info}, r);
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private String clip(String name, String source, String seconds) throws Exception {
        String path = path(name);
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", source, "-t", seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p", path);
        return path;
    }

    /** The mean luma of frame n. */
    private static int luma(String path, int n) throws Exception {
        // select=eq(n\,N) keeps only frame N; the comma is escaped for the filter graph. Raw gray
        // output is one byte per pixel.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-vf", "select=eq(n\\," + n + ")",
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
        byte[] gray = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        int sum = 0;
        // & 0xff reads each byte as 0..255.
        for (byte b : gray) sum += b & 0xff;
        return sum / gray.length;
    }

    private static String probe(String path, String stream, String entries) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-count_packets", "-show_entries", entries, "-of", "csv=p=0"));
        // With an empty stream selector, the entries cover the format and all streams.
        if (!stream.isEmpty()) cmd.addAll(Arrays.asList("-select_streams", stream));
        cmd.add(path);
        return run(cmd.toArray(new String[0])).trim();
    }

    private static String run(String... command) throws Exception {
        // Merging stderr into stdout means ffmpeg's error text becomes the assert message if the
        // command exits nonzero.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
