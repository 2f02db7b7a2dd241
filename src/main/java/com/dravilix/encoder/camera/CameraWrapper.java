/*
 * Owns at most one android.hardware.Camera at a time, chosen by the preferred facing, and sets its
 * preview size, frame rate and focus mode from Params on every open. Opening and switching both go
 * through start, which falls back to the default camera when the wanted facing has no id, and
 * which releases the camera again if any setup call throws. Frames use the with-buffer scheme:
 * three NV21-sized buffers are queued, and the consumer returns each one through
 * addCallbackBuffer. Each control method reads the current parameters, changes one setting and
 * writes them back through apply, which logs and returns false when the camera rejects them.
 */
package com.dravilix.encoder.camera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.utils.RecorderUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The camera (android.hardware.Camera) behind DeviceManager. Each method does what the
 * YfEncoderKit method at the top of its chain needs, as noted per method. With no camera open,
 * queries answer false, 0 or an empty array.
 */
public class CameraWrapper {

    private static final String TAG = "YfCameraWrapper";

    public interface CameraListener {
        /** open is true for a first open, false after a switch. */
        void onCameraReady(CameraWrapper camera, boolean open);

        void onCameraClosed();

        void onCameraError(int error);
    }

    public interface PreviewCallback extends Camera.PreviewCallback {
    }

    private Camera camera;
    /**
     * Facing of the camera actually open. This can differ from preferFront when start fell back to
     * the default id.
     */
    private boolean front;
    /**
     * Facing the next open asks for; switchCamera updates it only after the new camera has
     * started.
     */
    private boolean preferFront;
    /**
     * {width, height} of the last successful start, {0, 0} before any. The value is kept after
     * close, so getPreviewSize still returns the old size.
     */
    private int[] previewSize = {0, 0};
    private CameraListener listener;
    private PreviewCallback previewCallback;

    CameraWrapper() {
    }

    public void setCameraListener(CameraListener listener) {
        this.listener = listener;
    }

    /** Opens the preferred camera with params and starts its preview (openCamera). */
    public boolean openCamera(Params params) {
        // A second open reports success without firing onCameraReady and without applying the new
        // params.
        if (camera != null) {
            return true;
        }
        if (!start(preferFront, params)) {
            return false;
        }
        if (listener != null) {
            listener.onCameraReady(this, true);
        }
        return true;
    }

    /** Switches to the other facing (switchCamera); both events are reported before it returns. */
    public boolean switchCamera(Params params) {
        if (camera == null) {
            return false;
        }
        boolean toFront = !front;
        // The current camera is closed first, which fires onCameraClosed. If the other facing then
        // fails to start, no camera is left open and the method returns false with preferFront
        // unchanged.
        closeCamera();
        if (!start(toFront, params)) {
            return false;
        }
        preferFront = toFront;
        if (listener != null) {
            listener.onCameraReady(this, false);
        }
        return true;
    }

    /** Closes the camera (closeCamera); true if one was open. */
    public boolean closeCamera() {
        if (camera == null) {
            return false;
        }
        // The buffer callback is cleared before stopping and releasing, so no further frames reach
        // the callback for this camera.
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        if (listener != null) {
            listener.onCameraClosed();
        }
        return true;
    }

    public boolean isClosed() {
        return camera == null;
    }

    /** The facing the next open uses (setDefaultCamera). */
    public void setDefaultCamera(boolean front) {
        preferFront = front;
    }

    /** Whether the front camera is in use. */
    public boolean isFrontCameraUsed() {
        return camera != null && front;
    }

    private boolean start(boolean front, Params params) {
        int id = front ? RecorderUtil.getFrontCameraId() : RecorderUtil.getBackCameraId();
        // With no camera of the requested facing (id < 0), the default id is used. For example, a
        // device with only a back camera opens it even when front was asked for.
        if (id < 0) {
            id = RecorderUtil.getDefaultCameraId();
        }
        if (id < 0) {
            return false;
        }
        try {
            camera = Camera.open(id);
            // Derived from the id actually opened, so a fallback reports its real facing.
            this.front = id == RecorderUtil.getFrontCameraId();
            Camera.Parameters p = camera.getParameters();
            Camera.Size size = RecorderUtil.getOptimalPreviewSize(p, params.getPreviewWidth(), params.getPreviewHeight());
            p.setPreviewSize(size.width, size.height);
            if (params.getFrameRate() > 0) {
                p.setPreviewFrameRate(RecorderUtil.getSupportFPSRange(p, params.getFrameRate())[0]);
            }
            List<String> modes = p.getSupportedFocusModes();
            // The requested focus mode is used only if the camera lists it; otherwise
            // RecorderUtil's auto mode is used, and a null result leaves the camera's own default.
            String focus = modes != null && modes.contains(params.getFocusMode()) ? params.getFocusMode() : RecorderUtil.getAutoFocusMode(p);
            if (focus != null) {
                p.setFocusMode(focus);
            }
            camera.setParameters(p);
            // Stored only after setParameters succeeded, so startPreviewCallback sizes its buffers
            // to the preview size the camera really uses.
            previewSize = new int[] {size.width, size.height};
            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera c) {
                    if (listener != null) {
                        listener.onCameraError(error);
                    }
                }
            });
            // The buffers and callback are in place before startPreview, so the first frames
            // already have buffers to fill.
            startPreviewCallback();
            camera.startPreview();
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "can not open camera " + id + ": " + e.getMessage());
            if (camera != null) {
                camera.release();
                camera = null;
            }
            return false;
        }
    }

    /** Raw NV21 frames go to cb in buffers handed back through addCallbackBuffer. */
    public void setPreviewCallback(PreviewCallback cb, Params params) {
        // Stored even with no camera open; the buffers are then queued at the next start.
        previewCallback = cb;
        startPreviewCallback();
    }

    private void startPreviewCallback() {
        if (camera != null && previewCallback != null) {
            for (int i = 0; i < 3; i++) {
                // NV21 needs width * height * 3 / 2 bytes, so 640x480 gives 460800 bytes per
                // buffer. With the with-buffer callback, a frame is dropped whenever no queued
                // buffer is free.
                camera.addCallbackBuffer(new byte[previewSize[0] * previewSize[1] * 3 / 2]);
            }
            camera.setPreviewCallbackWithBuffer(previewCallback);
        }
    }

    /** Shows the preview on the renderer's texture. */
    public void setPreviewTexture(SurfaceTexture texture) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            Log.w(TAG, "can not set preview texture: " + e.getMessage());
        }
    }

    public void addCallbackBuffer(byte[] frame) {
        if (camera != null) {
            camera.addCallbackBuffer(frame);
        }
    }

    public int[] getPreviewSize() {
        return previewSize;
    }

    private Camera.Parameters parameters() {
        return camera == null ? null : camera.getParameters();
    }

    /**
     * Callers reach this only after parameters() returned non-null, so camera is open here.
     */
    private boolean apply(Camera.Parameters p) {
        try {
            camera.setParameters(p);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "set camera parameters failed: " + e.getMessage());
            return false;
        }
    }

    /** Flash support (supportFlash). */
    public boolean supportFlash() {
        Camera.Parameters p = parameters();
        return p != null && RecorderUtil.supportFlash(p);
    }

    /** Torch on (isFlashOn). */
    public boolean isFlashOn() {
        Camera.Parameters p = parameters();
        return p != null && RecorderUtil.isFlashOn(p);
    }

    /** Torch on or off (setFlash). */
    public boolean setFlash(boolean on) {
        Camera.Parameters p = parameters();
        if (p == null || !RecorderUtil.supportFlash(p)) {
            return false;
        }
        p.setFlashMode(RecorderUtil.getFlashMode(p, on));
        return apply(p);
    }

    /** Back to automatic focus over the whole frame (autoFocus). */
    public boolean autoFocus() {
        Camera.Parameters p = parameters();
        String mode = p == null ? null : RecorderUtil.getAutoFocusMode(p);
        if (mode == null) {
            return false;
        }
        p.setFocusMode(mode);
        // Areas are cleared only where the camera supports them; a null list hands the choice of
        // areas back to the camera.
        if (p.getMaxNumFocusAreas() > 0) {
            p.setFocusAreas(null);
        }
        if (p.getMaxNumMeteringAreas() > 0) {
            p.setMeteringAreas(null);
        }
        if (!apply(p)) {
            return false;
        }
        // A focus pass is triggered only for FOCUS_MODE_AUTO, because the continuous modes focus
        // by themselves.
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode)) {
            camera.autoFocus(null);
        }
        return true;
    }

    /** Focus and metering on rect, given in camera space -1000..1000 (manualFocus). */
    public boolean manualFocus(Rect rect) {
        Camera.Parameters p = parameters();
        String mode = p == null ? null : RecorderUtil.getManualFocusMode(p);
        if (mode == null || p.getMaxNumFocusAreas() <= 0) {
            return false;
        }
        // 1000 is the highest weight a Camera.Area accepts.
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(rect, 1000));
        // Any running focus pass is cancelled before the mode and areas change, and a new pass is
        // started once they are applied.
        camera.cancelAutoFocus();
        p.setFocusMode(mode);
        p.setFocusAreas(areas);
        if (p.getMaxNumMeteringAreas() > 0) {
            p.setMeteringAreas(areas);
        }
        if (!apply(p)) {
            return false;
        }
        camera.autoFocus(null);
        return true;
    }

    /** {min, max} exposure compensation (getExposureCompensationValue). */
    public int[] getExposureCompensationRange() {
        Camera.Parameters p = parameters();
        return p == null ? new int[0] : new int[] {p.getMinExposureCompensation(), p.getMaxExposureCompensation()};
    }

    /** Exposure compensation, clamped to the range (manualExposureCompensation). */
    public boolean setExposureCompensation(int value) {
        Camera.Parameters p = parameters();
        // A range of 0..0 means the camera has no exposure compensation. Otherwise the value is
        // clamped; for example, with a range of -12..12, a value of 20 becomes 12.
        if (p == null || p.getMinExposureCompensation() == 0 && p.getMaxExposureCompensation() == 0) {
            return false;
        }
        p.setExposureCompensation(Math.max(p.getMinExposureCompensation(), Math.min(value, p.getMaxExposureCompensation())));
        return apply(p);
    }

    /** Max zoom (getMaxZoom). */
    public int getMaxZoom() {
        Camera.Parameters p = parameters();
        return p != null && p.isZoomSupported() ? p.getMaxZoom() : 0;
    }

    /** Current zoom (getCurrentZoom). */
    public int getCurrentZoom() {
        Camera.Parameters p = parameters();
        return p != null && p.isZoomSupported() ? p.getZoom() : 0;
    }

    public boolean setZoom(int zoom) {
        Camera.Parameters p = parameters();
        if (p == null || !p.isZoomSupported()) {
            return false;
        }
        // The zoom is clamped to 0..max; for example, with a max of 30, -5 becomes 0 and 40
        // becomes 30.
        p.setZoom(Math.max(0, Math.min(zoom, p.getMaxZoom())));
        return apply(p);
    }

    /** Preview frame rate; values of 0 or less are ignored (setFrameRate). */
    public boolean setFps(int fps) {
        Camera.Parameters p = parameters();
        if (p == null || fps <= 0) {
            return false;
        }
        // The preview rate is the first element of the range that RecorderUtil picks for fps.
        p.setPreviewFrameRate(RecorderUtil.getSupportFPSRange(p, fps)[0]);
        return apply(p);
    }
}
