package com.dravilix.encoder.effect.render;

import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.dravilix.encoder.effect.renderer.TextureRenderer;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.filter.entity.FilterParams;
import com.dravilix.encoder.filter.utils.TextureRotationUtil;
import com.dravilix.encoder.widget.YfGlSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows a player's video through the filters: the player renders into getSurface(), and each
 * frame is drawn to the view at its size.
 */
public class PlayerRenderer extends BaseRenderer {

    private YfGlSurfaceView.YfRenderCallback renderCallback;
    private Surface surface;
    private final AddedFilters filters = new AddedFilters();

    public void setGlSurfaceView(GLSurfaceView glView) {
        setGLView(glView);
    }

    public void setYfRenderCallback(YfGlSurfaceView.YfRenderCallback callback) {
        renderCallback = callback;
    }

    /** The player's output; null until the GL surface is created, new after it is created again. */
    public Surface getSurface() {
        return surface;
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
        surface = new Surface(surfaceTexture);
        surfaceReady = true;
        initFilterGroups();
        if (renderCallback != null) {
            renderCallback.onSurfaceCreated(gl, config);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        updateSizes();
        if (renderCallback != null) {
            renderCallback.onSurfaceChanged(gl, width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        if (renderCallback != null) {
            renderCallback.onDrawFrame(gl);
        }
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
        return surfaceReady;
    }

    @Override
    FilterParams createFilterParams() {
        return new FilterParams();
    }

    @Override
    void onFaceUnityFrame(byte[] frame) {
    }

    /** The video fills the view: it is drawn at the view's size. */
    @Override
    float[] createTextureCoords() {
        return TextureRotationUtil.TEXTURE_NO_ROTATION;
    }

    @Override
    void setBypass(boolean bypass) {
    }

    @Override
    int getEncodeWidth() {
        return surfaceWidth;
    }

    @Override
    int getEncodeHeight() {
        return surfaceHeight;
    }

    @Override
    int getInputHeight() {
        return surfaceHeight;
    }

    @Override
    int getInputWidth() {
        return surfaceWidth;
    }
}
