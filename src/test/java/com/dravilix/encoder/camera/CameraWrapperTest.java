/*
 * Tests the CameraWrapper from CameraManager.getCamera() on Robolectric's shadow cameras. The back
 * camera at id 0 gets zoom up to 10 and a torch; the front camera at id 1 has neither. setUp
 * records each open, switch and close callback in events, so tests can check return values and the
 * order of listener calls together. tearDown closes the camera after every test.
 */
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
        // false selects the back camera for the next open, so tests start on id 0, the camera
        // given the zoom and torch values below.
        camera.setDefaultCamera(false);
        // The back camera has zoom and a torch; the front camera has neither.
        Camera.Parameters back = Camera.open(0).getParameters();
        // max-zoom 10 is the limit that the zoom test expects requests to be clamped to.
        back.set("zoom-supported", "true");
        back.set("max-zoom", "10");
        back.set("flash-mode-values", "off,torch");
        camera.setCameraListener(new CameraWrapper.CameraListener() {
            @Override
            public void onCameraReady(CameraWrapper c, boolean open) {
                // open is true for a first open and false after switchCamera, so events tells the
                // two cases apart.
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
        camera.closeCamera();
    }

    @Test
    public void closedCameraAnswersSafely() {
        // A second close must return false without firing onCameraClosed again. Once the camera is
        // closed, the setters refuse, and the queries return empty defaults: max zoom 0 and an
        // empty exposure range.
        assertTrue(camera.openCamera(params));
        assertTrue(camera.closeCamera());
        assertFalse(camera.closeCamera());
        assertEquals(List.of("opened", "closed"), events);
        assertTrue(camera.isClosed());
        assertFalse(camera.setZoom(1));
        assertEquals(0, camera.getMaxZoom());
        assertEquals(0, camera.getExposureCompensationRange().length);
    }

    @Test
    public void defaultFacingIsUsedByTheNextOpen() {
        // Set before openCamera, which then opens the front camera at id 1.
        camera.setDefaultCamera(true);
        camera.openCamera(params);
        assertTrue(camera.isFrontCameraUsed());
    }

    @Test
    public void zoomIsClampedAndTheFrontCameraRefusesTorchAndZoom() {
        camera.openCamera(params);
        // 99 is above max-zoom 10. setZoom still returns true, and the zoom read back is the
        // clamped value, 10.
        assertTrue(camera.setZoom(99));
        assertEquals(10, camera.getCurrentZoom());
        assertTrue(camera.setFlash(true));
        assertTrue(camera.setFlash(false));
        assertFalse(camera.isFlashOn());

        // The front camera's parameters carry no zoom or torch values, so after the switch both
        // setters must return false.
        camera.switchCamera(params);
        assertFalse(camera.setFlash(true));
        assertFalse(camera.setZoom(1));
    }

    @Test
    public void previewFramesComeInBuffersTheAppHandsBack() {
        List<byte[]> frames = new ArrayList<>();
        camera.openCamera(params);
        camera.setPreviewCallback(new CameraWrapper.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                frames.add(data);
            }
        }, params);
        // Reads the wrapper's private camera field to get its shadow. The shadow records every
        // buffer added with addCallbackBuffer and can deliver a preview frame.
        ShadowCamera hw = shadowOf((Camera) ReflectionHelpers.getField(camera, "camera"));
        int[] size = camera.getPreviewSize();
        // The wrapper queues a buffer sized for one YUV 4:2:0 frame, width*height*3/2 bytes. For
        // example, a 640x480 preview would need 460800 bytes.
        assertEquals(size[0] * size[1] * 3 / 2, hw.getAddedCallbackBuffers().get(0).length);
        byte[] frame = new byte[size[0] * size[1] * 3 / 2];
        // Delivers one frame through the callback, then hands the buffer back as an app does after
        // using it. The last check shows the buffer is queued on the camera again.
        hw.invokePreviewCallback(frame);
        camera.addCallbackBuffer(frame);
        assertEquals(1, frames.size());
        assertTrue(hw.getAddedCallbackBuffers().contains(frame));
    }
}
