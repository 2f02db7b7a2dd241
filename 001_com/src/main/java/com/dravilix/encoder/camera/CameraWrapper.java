package com.dravilix.encoder.camera;

import android.graphics.SurfaceTexture;

/**
 * PLACEHOLDER, replaced by the camera wrapper of the camera work: only the members
 * effect.render.EffectRenderer calls, so the render pipeline compiles and its tests run.
 */
public class CameraWrapper {

    /** Shows the preview on this texture. */
    public void setPreviewTexture(SurfaceTexture texture) {
    }

    /** {width, height} of the preview frames. */
    public int[] getPreviewSize() {
        return new int[2];
    }

    /** Gives a preview buffer back to the camera. */
    public void addCallbackBuffer(byte[] frame) {
    }
}
