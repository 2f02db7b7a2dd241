/*
 * Animates a shake by driving the shader's motion and offset uniforms from a per-frame counter.
 * onInit looks up both uniform locations. setAutoMotion stores the step and enables animation for
 * any nonzero speed. onDrawArraysPre then steps the counter before each draw.
 */
package com.dravilix.encoder.filter;

import android.opengl.GLES20;

public class YfShakeFilter extends BaseFilter {
    protected YfShakeFilter() {
        super(NO_FILTER_VERTEX_SHADER, YfShaders.getShakeFragmentShader());
    }

    private int mMotionLoc = 0;
    private boolean mAutoMotion = false;
    private float mMotion = 1.0F;
    private float mDecreaseSpeed = 0F;
    private int mOffsetLoc;

    @Override
    protected void onInit() {
        super.onInit();
        mMotionLoc = GLES20.glGetUniformLocation(mGLProgId, "motion");
        mOffsetLoc = GLES20.glGetUniformLocation(mGLProgId, "offset");
    }

    public void setAutoMotion(float motionSpeed) {
        mDecreaseSpeed = motionSpeed;
        mAutoMotion = motionSpeed != 0.0F;
    }

    @Override
    protected void onDrawArraysPre() {
        if (mAutoMotion) {
            mMotion -= mDecreaseSpeed;
            // Skips writing when either uniform is missing from the program, where the location is
            // -1.
            if(mMotionLoc >= 0 && mOffsetLoc >= 0) {
                // While motion is in 0.8 to 1.0, the offset grows linearly to 0.01: motion 0.9
                // gives (0.1 / 0.2) * 0.01 = 0.005. Below 0.8 the shader gets the rest values, and
                // motion falls 3.5 times as fast per frame until it wraps to 1.0.
                if (mMotion <= 1.0 && mMotion >= 0.8) {
                    GLES20.glUniform1f(mMotionLoc, (mMotion));
                    float offset = (1.0f - mMotion) / 0.2f * 0.01f;
                    GLES20.glUniform1f(mOffsetLoc, offset);
                } else {
                    GLES20.glUniform1f(mMotionLoc, 1.0f);
                    GLES20.glUniform1f(mOffsetLoc, 0.0f);
                    mMotion -= mDecreaseSpeed * 2.5f;
                }
                if (mMotion <= 0.0) {
                    mMotion = 1.0f;
                }
            }
        }
    }
}
