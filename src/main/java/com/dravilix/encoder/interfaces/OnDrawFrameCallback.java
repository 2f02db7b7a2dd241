package com.dravilix.encoder.interfaces;

/**
 * Lets the app process each camera frame on the GL thread before the filter chain.
 */
public interface OnDrawFrameCallback {
    /**
     * @param textureId the 2D texture holding the camera frame
     * @param width     frame width
     * @param height    frame height
     * @return the texture the filter chain draws from, textureId or one of the app's own
     */
    int onDrawFrame(int textureId, int width, int height);
}
