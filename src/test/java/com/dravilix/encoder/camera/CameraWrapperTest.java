package com.dravilix.encoder.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.utils.RecorderUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraWrapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CameraWrapper camera = CameraManager.getCamera();
    private final Params params = new Params();
    private final List<String> events = new ArrayList<>();

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Before
    public void setUp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        RecorderUtil.initRecordUtil(tmp.getRoot().getAbsolutePath());
        camera.setFlash(false);
        // The back camera has zoom and a torch; the front camera has neither.
        Camera.Parameters back = Camera.open(0).getParameters();
        back.set("zoom-supported", "true");
        back.set("max-zoom", "10");
        back.set("flash-mode-values", "off,torch");
        camera.setCameraListener(new CameraWrapper.CameraListener() {
            @Override
            public void onCameraReady(CameraWrapper c, boolean open) {
                events.add(open ? "opened" : "changed");
            }

            @Override
            public void onCameraClosed() {
                events.add("closed");
            }

            @Override
            public void onCameraError(int error) {
            }
        });
    }

    @After
    public void tearDown() {
        camera.isReady();
    }

    @Test
    public void closedCameraAnswersSafely() {
        assertTrue(camera.setParams(params));
        assertTrue(camera.isReady());
        assertFalse(camera.isReady());
        assertEquals(List.of("opened", "closed"), events);
        assertTrue(camera.isClosed());
        assertFalse(camera.setZoom(1));
        assertEquals(0, camera.getWidth());
        assertEquals(0, camera.getPreviewFormats().length);
    }

    @Test
    public void defaultFacingIsUsedByTheNextOpen() {
        camera.setFlash(true);
        camera.setParams(params);
        assertTrue(camera.isFrontCameraUsed());
    }

    @Test
    public void zoomIsClampedAndTheFrontCameraRefusesTorchAndZoom() {
        camera.setParams(params);
        assertTrue(camera.setZoom(99));
        assertEquals(10, camera.getHeight());
        assertTrue(camera.setMirror(true));
        assertTrue(camera.setMirror(false));
        assertFalse(camera.isOpen());

        camera.open(params);
        assertFalse(camera.setMirror(true));
        assertFalse(camera.setZoom(1));
    }

    @Test
    public void previewFramesComeInBuffersTheAppHandsBack() {
        List<byte[]> frames = new ArrayList<>();
        camera.setParams(params);
        camera.setPreviewCallback(new CameraWrapper.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                frames.add(data);
            }
        }, params);
        ShadowCamera hw = shadowOf((Camera) ReflectionHelpers.getField(camera, "camera"));
        int[] size = camera.getPreviewSize();
        assertEquals(size[0] * size[1] * 3 / 2, hw.getAddedCallbackBuffers().get(0).length);
        byte[] frame = new byte[size[0] * size[1] * 3 / 2];
        hw.invokePreviewCallback(frame);
        camera.addCallbackBuffer(frame);
        assertEquals(1, frames.size());
        assertTrue(hw.getAddedCallbackBuffers().contains(frame));
    }
}
