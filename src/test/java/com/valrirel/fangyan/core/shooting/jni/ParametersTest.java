package com.valrirel.fangyan.core.shooting.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.utils.RecorderUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ParametersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private static Object field(Parameters p, String name) throws Exception {
        Field f = Parameters.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(p);
    }

    @Test
    public void vodParamsGiveALocalFileAndPortraitSwappedSides() throws Exception {
        RecorderUtil.initRecordUtil(tmp.getRoot().getAbsolutePath());
        Params params = new Params();
        params.setFrameSize(640, 480);
        params.setMode(0, 800);
        params.setVodSaveName("clip");

        Parameters p = Parameters.create(params, context);

        String dir = tmp.getRoot().getAbsolutePath() + File.separator + "Record";
        assertEquals(dir + File.separator + "clip.mp4", field(p, "url"));
        assertTrue(new File(dir).isDirectory());
        assertEquals(480, field(p, "frameWidth"));
        assertEquals(640, field(p, "frameHeight"));
        assertEquals(800 * 1024, field(p, "frameBitRate"));
        assertEquals(0, field(p, "frameEncoder"));
        assertEquals(0, field(p, "format"));
    }

    @Test
    public void liveParamsKeepLandscapeSidesAndPickTheFormatFromTheUrl() throws Exception {
        Params params = new Params();
        params.setMode(1, 500);
        params.setLandscape(true);
        params.setEnableHEVC(true);
        params.setStreamType(2);
        params.setLiveUrl("kcp://push.example/live/s1");

        Parameters p = Parameters.create(params, context);

        assertEquals("kcp://push.example/live/s1", field(p, "url"));
        assertEquals(1, field(p, "format"));
        assertEquals(640, field(p, "frameWidth"));
        assertEquals(480, field(p, "frameHeight"));
        assertEquals(1, field(p, "frameEncoder"));
        assertEquals(1, field(p, "startFromAudio"));

        params.setLiveUrl("rtmp://push.example/live/s1");
        assertEquals(0, field(Parameters.create(params, context), "format"));
    }

    @Test
    public void missingUrlOrDirectoryIsRejected() {
        Params live = new Params();
        live.setMode(1, 500);
        assertThrows(IllegalArgumentException.class, () -> Parameters.create(live, context));

        RecorderUtil.initRecordUtil("relative/dir");
        try {
            Params vod = new Params();
            assertThrows(IllegalArgumentException.class, () -> Parameters.create(vod, context));
        } finally {
            new File("relative/dir").delete();
            new File("relative").delete();
        }
    }
}
