package com.dravilix.encoder.effect.render;

import android.opengl.GLES20;

import com.dravilix.encoder.camera.CameraWrapper;
import com.dravilix.encoder.effect.PictureSaveTask;
import com.dravilix.encoder.effect.renderer.TextureRenderer;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.filter.entity.FilterParams;
import com.dravilix.encoder.filter.utils.TextureRotationUtil;
import com.dravilix.encoder.utils.RecorderUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera preview through the filters on the app's GLSurfaceView and, while recording,
 * reads each frame back as RGBA at the encode size for the encoder.
 */
public class EffectRenderer extends BaseRenderer {

    private final FrameCallback frameCallback;
    private volatile CameraWrapper camera;
    private volatile Params params;
    private volatile boolean front;
    private final AddedFilters filters = new AddedFilters();

    public EffectRenderer(FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        textureRenderer = new TextureRenderer();
        textureRenderer.init();
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        initOesTexture();
        attachCamera();
        surfaceReady = true;
        initFilterGroups();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        updateSizes();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        if (surfaceTexture != null) {
            frameCallback.onTime(surfaceTexture.getTimestamp());
        }
    }

    /** Called as (camera opened, camera closed, front camera in use). */
    @Override
    public void configure(boolean opened, boolean closed, boolean front) {
        this.front = front;
    }

    /** The camera is ready: its preview goes to the texture, and the chain is built for it. */
    public void setCamera(CameraWrapper camera, Params params) {
        this.camera = camera;
        this.params = params;
        attachCamera();
        initFilterGroups();
    }

    private void attachCamera() {
        if (camera != null && surfaceTexture != null) {
            camera.setPreviewTexture(surfaceTexture);
        }
    }

    public void setParams(Params params) {
        this.params = params;
        initFilterGroups();
    }

    /** Read-back of the frames for the encoder, on or off. */
    public void setRecording(final boolean recording) {
        readbackEnabled = recording;
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (outputGroup != null) {
                    outputGroup.setReadbackEnabled(recording);
                }
            }
        });
    }

    /** Removes the filter whose index is given. */
    public void removeFilterByIndex(int index) {
        if (filterGroup != null) {
            removeFilter(index);
        }
    }

    /** Saves the next frame; the capture waits for the GL thread, so it runs on its own thread. */
    public void takePicture(final PictureSaveTask task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                captureFrame(task);
            }
        }, "YfTakePicture").start();
    }

    /** Frees the filter groups; the added filters come back when the chain is built again. */
    public void releaseEffects() {
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                release();
                filterGroup = null;
                outputGroup = null;
            }
        });
    }

    public void destroy() {
        releaseEffects();
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                camera = null;
                if (textureRenderer != null) {
                    textureRenderer.destroy();
                }
                if (surfaceTexture != null) {
                    GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
                    surfaceTexture.release();
                    surfaceTexture = null;
                }
            }
        });
    }

    @Override
    protected void onFrameData(byte[] pixels) {
        frameCallback.onFrame(pixels, getEncodeWidth(), getEncodeHeight(), surfaceTexture.getTimestamp());
    }

    @Override
    void onGroupsInitialized() {
        filters.reattach(filterGroup);
    }

    @Override
    void onFilterAdded(BaseFilter filter) {
        filters.remember(filter);
    }

    @Override
    boolean isReady() {
        return surfaceReady && camera != null && params != null;
    }

    @Override
    FilterParams createFilterParams() {
        FilterParams filterParams = new FilterParams();
        if (params != null) {
            filterParams.setFlipFrontCamera(params.isFlipFrontCamera());
            filterParams.setLandscape(params.isLandscape());
        }
        filterParams.setOrientation(RecorderUtil.getCameraOrientation(front));
        return filterParams;
    }

    @Override
    void onFaceUnityFrame(byte[] frame) {
        CameraWrapper camera = this.camera;
        if (camera != null) {
            camera.addCallbackBuffer(frame);
        }
    }

    /**
     * The preview frame turned upright (by the camera's orientation, in portrait), mirrored for
     * the front camera when flipFrontCamera is set, and cropped to the encode size's aspect.
     */
    @Override
    float[] createTextureCoords() {
        int rotation = params.isLandscape() ? 0 : RecorderUtil.getCameraOrientation(front);
        boolean turned = rotation % 180 != 0;
        float[] coords = TextureRotationUtil.updateTextureCords(turned ? getInputHeight() : getInputWidth(),
                turned ? getInputWidth() : getInputHeight(), getEncodeWidth(), getEncodeHeight());
        boolean mirror = front && params.isFlipFrontCamera();
        for (int i = 0; i < coords.length; i += 2) {
            float u = mirror ? 1 - coords[i] : coords[i];
            float v = coords[i + 1];
            // each quarter turn clockwise of the picture: upright (u, v) is (1 - v, u) before it
            for (int r = 0; r < rotation; r += 90) {
                float t = u;
                u = 1 - v;
                v = t;
            }
            coords[i] = u;
            coords[i + 1] = v;
        }
        return coords;
    }

    /** No preview frames are fed to a FaceUnity engine here, so there is nothing to bypass. */
    @Override
    void setBypass(boolean bypass) {
    }

    /** The encoder's frame size, turned to portrait unless landscape. */
    @Override
    int getEncodeWidth() {
        return params.isLandscape() ? params.getFrameWidth() : params.getFrameHeight();
    }

    @Override
    int getEncodeHeight() {
        return params.isLandscape() ? params.getFrameHeight() : params.getFrameWidth();
    }

    @Override
    int getInputHeight() {
        return camera.getPreviewSize()[1];
    }

    @Override
    int getInputWidth() {
        return camera.getPreviewSize()[0];
    }
}
