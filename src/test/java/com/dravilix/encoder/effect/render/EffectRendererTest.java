/*
 * Drives EffectRenderer through the calls a GL thread makes (surface created, surface changed,
 * draw frame) and checks what its FrameCallback receives. setUp runs in a set order: it gives the
 * renderer a view that runs queued work inline, sizes the surface, registers a back camera with
 * Robolectric and opens it at a 640x368 frame size, then configures the renderer and hands it the
 * camera. One test checks that pixels are read back only while recording. The other edits the
 * filter chain by index and checks that setParams keeps the edit.
 */
package com.dravilix.encoder.effect.render;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.dravilix.encoder.camera.CameraManager;
import com.dravilix.encoder.camera.CameraWrapper;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.filter.BaseFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/** The camera renderer driven as the GL thread drives it; GL calls do nothing here. */
@RunWith(RobolectricTestRunner.class)
public class EffectRendererTest {

    /** Runs queued GL work at once, as the GL thread would before the next frame. */
    static class GlView extends GLSurfaceView {
        GlView() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void queueEvent(Runnable r) {
            // Running the work at once means anything the renderer queues is finished before its
            // call returns, so the asserts that follow see the effect.
            r.run();
        }

        @Override
        public void requestRender() {
        }
    }

    /**
     * Each onFrame adds a "bytes WxH" string, so one comparison checks both the buffer size and
     * its dimensions.
     */
    private final List<String> frames = new ArrayList<>();
    private int times;
    private final Params params = new Params();

    private final EffectRenderer renderer = new EffectRenderer(new BaseRenderer.FrameCallback() {
        @Override
        public void onTime(long time) {
            // onTime fires on every draw, recording or not, so three draws give a count of 3.
            times++;
        }

        @Override
        public void onFrame(byte[] data, int width, int height, long timeStamp) {
            frames.add(data.length + " " + width + "x" + height);
        }
    });

    private final CameraWrapper camera = CameraManager.getCamera();

    @Before
    public void setUp() {
        renderer.setGLView(new GlView());
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        // The frame size is set before openCamera because openCamera reads it from params.
        params.setFrameSize(640, 368);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The camera must be registered with ShadowCamera before openCamera can find camera 0.
        ShadowCamera.addCameraInfo(0, back);
        camera.openCamera(params);
        renderer.configure(true, false, false);
        renderer.setCamera(camera, params);
    }

    @After
    public void tearDown() {
        camera.closeCamera();
    }

    @Test
    public void readsBackFramesOfTheEncodeSizeOnlyWhileRecording() {
        renderer.onDrawFrame(null);
        assertEquals(List.of(), frames);

        // Only after setRecording(true) does a draw read pixels back: 368*640*4 bytes is one
        // 4-byte-per-pixel frame with width and height swapped.
        renderer.setRecording(true);
        renderer.onDrawFrame(null);
        // portrait: the encoder's 640x368 frame stands upright
        assertEquals(List.of(368 * 640 * 4 + " 368x640"), frames);

        renderer.setRecording(false);
        renderer.onDrawFrame(null);
        assertEquals(1, frames.size());
        // The draw after recording stops adds no frame, but it still counts a time.
        assertEquals(3, times);
    }

    @Test
    public void removesAFilterByIndexAndRebuildsTheChainWithTheOthers() {
        BaseFilter kept = new BaseFilter();
        BaseFilter removed = new BaseFilter();
        renderer.addFilter(kept);
        renderer.addFilter(removed);
        assertEquals(List.of(kept, removed), renderer.filterGroup.getFilters());

        // A filter is removed by the value of its own getIndex, not by its position in the list.
        renderer.removeFilterByIndex(removed.getIndex());
        assertEquals(List.of(kept), renderer.filterGroup.getFilters());

        // setParams rebuilds the chain, and the removed filter does not come back.
        renderer.setParams(params);
        assertEquals(List.of(kept), renderer.filterGroup.getFilters());
    }
}
