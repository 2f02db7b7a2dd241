package com.dravilix.encoder.filter;

/**
 * The place of a FaceUnity beauty / AR filter in the chain. The FaceUnity engine is not part of
 * the SDK: this class draws the picture as it is, and an app's subclass that feeds camera preview
 * buffers to the engine hands each buffer back through the callback once used, so the renderer
 * can return it to the camera.
 */
public class FaceUnityFilter extends BaseFilter {

    public interface OnPreviewFrameUsedCallback {
        void onPreviewFrameUsed(byte[] frame);
    }

    protected OnPreviewFrameUsedCallback mOnPreviewFrameUsedCallback;

    public void setOnPreviewFrameUsedCallback(OnPreviewFrameUsedCallback callback) {
        mOnPreviewFrameUsedCallback = callback;
    }
}
