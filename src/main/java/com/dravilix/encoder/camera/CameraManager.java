package com.dravilix.encoder.camera;

/**
 * Hands out the one camera wrapper the process shares. Nothing is opened here: the wrapper opens
 * the camera when DeviceManager asks it to.
 */
public class CameraManager {

    private static final CameraWrapper CAMERA = new CameraWrapper();

    public static CameraWrapper getCamera() {
        return CAMERA;
    }
}
