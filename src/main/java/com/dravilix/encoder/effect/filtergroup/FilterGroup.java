package com.dravilix.encoder.effect.filtergroup;

import com.dravilix.encoder.filter.BaseFilter;

import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A chain of filters, each drawing the previous one's texture into its own framebuffer at the
 * input size. Call on the GL thread, except getFilters(), which other threads may iterate.
 */
public class FilterGroup {

    private final List<BaseFilter> filters = new CopyOnWriteArrayList<BaseFilter>();
    private boolean initialized;

    /** The SurfaceTexture transform of the current frame; OutputFilterGroup applies it. */
    protected float[] textureMatrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    protected int displayWidth;
    protected int displayHeight;
    protected int encodeWidth;
    protected int encodeHeight;

    public void init() {
        for (BaseFilter filter : filters) {
            filter.init();
        }
        initialized = true;
    }

    public void destroy() {
        for (BaseFilter filter : filters) {
            filter.destroy();
        }
        initialized = false;
    }

    /** A filter added after init() is initialised at once. */
    public void addFilter(BaseFilter filter) {
        filters.add(filter);
        if (initialized) {
            filter.init();
        }
    }

    /**
     * Removes and destroys the filter whose getIndex() is index; added again, it is initialised
     * again.
     *
     * @return true if such a filter was in the chain
     */
    public boolean removeFilter(int index) {
        for (BaseFilter filter : filters) {
            if (filter.getIndex() == index) {
                filters.remove(filter);
                filter.destroy();
                return true;
            }
        }
        return false;
    }

    public List<BaseFilter> getFilters() {
        return filters;
    }

    public int getFilterCount() {
        return filters.size();
    }

    public void setTextureTransformMatrix(float[] matrix) {
        textureMatrix = matrix;
    }

    /** @return the texture of the last filter, or textureId when the chain is empty */
    public int onDrawFrame(int textureId, FloatBuffer vertex, FloatBuffer texture) {
        int result = textureId;
        for (BaseFilter filter : filters) {
            result = filter.onDrawToTexture(result);
        }
        return result;
    }

    /** 1 for an empty chain, 0 otherwise. */
    public int getState() {
        return filters.isEmpty() ? 1 : 0;
    }

    public void onEncodeSizeChanged(int width, int height) {
        encodeWidth = width;
        encodeHeight = height;
    }

    public void onDisplaySizeChanged(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    /**
     * Each filter draws into a framebuffer of the input size, which is therefore also the
     * display size it is given.
     */
    public void onInputSizeChanged(int width, int height) {
        for (BaseFilter filter : filters) {
            filter.onInputSizeChanged(width, height);
            filter.onDisplaySizeChanged(width, height);
        }
    }
}
