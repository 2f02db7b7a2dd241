/*
 * Draws the tartan effect with a radius uniform that ramps from 0 toward 1 in steps of 0.05 per
 * draw and then restarts, plus a resolution uniform taken from the input size.
 */
package com.dravilix.encoder.filter;

import android.opengl.GLES20;

public class YfTartanFilter extends BaseFilter {
    protected YfTartanFilter() {
        super(NO_FILTER_VERTEX_SHADER, YfShaders.getTartanFragmentShader());
    }

    @Override
    protected void onInit() {
        super.onInit();
        mRadiusLoc = GLES20.glGetUniformLocation(mGLProgId, "radius");
        mResolutionLoc = GLES20.glGetUniformLocation(getProgram(), "iResolution");
    }

    private void setResolution(final float w, final float h) {
        // The shader receives half the input size, so a 1280x720 input sends (640, 360).
        setFloatVec2(mResolutionLoc, new float[]{w / 2, h / 2});
    }


    @Override
    public void onInputSizeChanged(final int width, final int height) {
        super.onInputSizeChanged(width, height);
        setResolution(width, height);
    }

    private int mRadiusLoc = 0;
    private float mMotion = 0F;
    private float mIncreaseSpeed = 0.05F;
    private int mResolutionLoc;


    @Override
    protected void onDrawArraysPre() {
        // The value sent is the one before the step, so the sequence runs 0, 0.05, 0.10 and on up
        // to just under 1. It then restarts at 0, about every 20 draws.
        GLES20.glUniform1f(mRadiusLoc, mMotion);
        mMotion += mIncreaseSpeed;
        if (mMotion >= 1) {
            mMotion = 0F;
        }
    }
}
