package com.dravilix.encoder.interfaces;

/**
 * Receives camera open, switch and close events, plus each raw preview frame with its width and
 * height.
 */
public interface OnCameraCallback {
    /**
     * call back when camera opened
     */
    public void onCameraOpened();

    /**
     * call back when camera changed
     */
    public void onCameraChanged();

    /**
     * call back when camera closed
     */
    public void onCameraClosed();

    /**
     * call back when camera has a frame to transport
     */
    public void onCameraFrameCallback(byte[] buff, int width, int height);
}
