/*
 * Replaces five GLES20 calls with a Robolectric shadow that logs each call as a string, so a test
 * drives a filter and then compares the logged calls in order. The log is a static list shared by
 * every test, so setUp empties it first, and some tests empty it again when only later calls
 * matter. The tests cover drawing only after init, a uniform sent on the first draw only, sizing
 * of offscreen draws, tiling the display in several windows, and blending a watermark.
 */
package com.dravilix.encoder.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What a filter decides to draw, seen through the GL calls it makes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseFilterTest.GlLog.class)
public class BaseFilterTest {

    /** Records the GL calls these tests look at. */
    @Implements(GLES20.class)
    public static class GlLog extends ShadowGLES20 {
        /**
         * Static because shadow methods are static; every test and every shadow method share this
         * one list.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void glViewport(int x, int y, int width, int height) {
            calls.add("viewport " + x + "," + y + "," + width + "," + height);
        }

        @Implementation
        protected static void glClear(int mask) {
            calls.add("clear");
        }

        @Implementation
        protected static void glUniform2fv(int location, int count, float[] v, int offset) {
            // Logs only the first vec2 from offset, which is how the tests see the size uniform a
            // filter sends.
            calls.add("uniform2 " + v[offset] + "," + v[offset + 1]);
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            calls.add("draw");
        }

        @Implementation
        protected static void glBlendFunc(int sfactor, int dfactor) {
            calls.add("blend " + sfactor + "," + dfactor);
        }
    }

    /**
     * Empty buffers of 8 floats each; the shadowed GL never reads them, so their contents do not
     * matter.
     */
    private final FloatBuffer cube = FloatBuffer.allocate(8);
    private final FloatBuffer coords = FloatBuffer.allocate(8);

    @Before
    public void setUp() {
        GlLog.calls.clear();
    }

    @Test
    public void drawsOnlyAfterInitAndSetsQueuedUniformsOnTheNextDraw() {
        YfTartanFilter filter = new YfTartanFilter();
        filter.onInputSizeChanged(1280, 720);

        // Before init, onDrawFrame returns -1 and draws nothing, and init itself makes none of the
        // logged calls.
        assertEquals(-1, filter.onDrawFrame(3, cube, coords));
        filter.init();
        assertEquals(List.of(), GlLog.calls);

        assertEquals(GLES20.GL_TRUE, filter.onDrawFrame(3, cube, coords));
        // 640,360 is half of the 1280x720 input. The uniform is sent once, on the first draw, and
        // the second draw logs only "draw".
        assertEquals(Arrays.asList("uniform2 640.0,360.0", "draw"), GlLog.calls);
        filter.onDrawFrame(3, cube, coords);
        assertEquals(Arrays.asList("uniform2 640.0,360.0", "draw", "draw"), GlLog.calls);
    }

    @Test
    public void drawsToATextureOfTheLatestInputSize() {
        BaseFilter filter = new BaseFilter();
        filter.init();
        filter.onInputSizeChanged(320, 240);

        // Drawing to a texture returns a texture other than the input 3, after a viewport of the
        // current input size and a clear.
        int texture = filter.onDrawToTexture(3);
        assertNotEquals(3, texture);
        assertEquals(Arrays.asList("viewport 0,0,320,240", "clear", "draw"), GlLog.calls);

        GlLog.calls.clear();
        filter.onInputSizeChanged(640, 480);
        // After the input size changes, a different texture comes back, drawn with a 640x480
        // viewport.
        assertNotEquals(texture, filter.onDrawToTexture(3));
        assertEquals(Arrays.asList("viewport 0,0,640,480", "clear", "draw"), GlLog.calls);
    }

    @Test
    public void multiWindowTilesTheDisplayWithoutClearing() {
        YfMultiWindowFilter filter = new YfMultiWindowFilter();
        // With (1, 2) the 1280x720 display splits into two tiles side by side, each 640x720.
        filter.setWindowSize(1, 2);
        filter.init();
        filter.onDisplaySizeChanged(1280, 720);
        filter.onInputSizeChanged(1280, 720);

        filter.onDrawFrame(3, cube, coords);
        // Each tile gets its own viewport and draw, with no clear in between.
        assertEquals(Arrays.asList("viewport 0,0,640,720", "draw", "viewport 640,0,640,720", "draw"), GlLog.calls);

        GlLog.calls.clear();
        filter.onDrawToTexture(3);
        // Drawing to a texture neither clears nor sets a full-frame viewport.
        assertEquals(-1, GlLog.calls.indexOf("clear"));
        assertEquals(-1, GlLog.calls.indexOf("viewport 0,0,1280,720"));

        // without setWindowSize: its four tiles, two by two
        YfMultiWindowFilter byDefault = new YfMultiWindowFilter();
        byDefault.init();
        byDefault.onDisplaySizeChanged(1280, 720);
        GlLog.calls.clear();
        byDefault.onDrawFrame(3, cube, coords);
        // The default tiles go left to right along y=0, then along y=360.
        assertEquals(Arrays.asList("viewport 0,0,640,360", "draw", "viewport 640,0,640,360", "draw",
                "viewport 0,360,640,360", "draw", "viewport 640,360,640,360", "draw"), GlLog.calls);
    }

    @Test
    public void waterMarkBlendsItsBitmapOverTheFrameAtItsPosition() {
        YfWaterMarkFilter filter = new YfWaterMarkFilter();
        filter.init();
        filter.onInputSizeChanged(1280, 720);
        filter.setWaterMark(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        // near the right edge, low on the frame
        filter.setPosition(1200, 20, 0, 0);

        // The frame is drawn first. Then the viewport moves to the watermark's position at the
        // bitmap's 64x32 size, blending is set, and the bitmap is drawn. Last, the viewport goes
        // back to the full 1280x720 input.
        filter.onDrawFrame(3, cube, coords);
        // the bitmap's texture holds premultiplied alpha
        assertEquals(Arrays.asList("draw", "viewport 1200,20,64,32",
                "blend " + GLES20.GL_ONE + "," + GLES20.GL_ONE_MINUS_SRC_ALPHA, "draw", "viewport 0,0,1280,720"), GlLog.calls);
    }
}
