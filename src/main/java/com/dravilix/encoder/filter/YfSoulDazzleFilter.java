/*
 * Animates the soul dazzle effect by lowering a motion uniform from 1.0 toward 0.5 on each draw
 * and deriving an alpha from it. onInit finds both uniform locations, and setAutoMotion sets the
 * step. onDrawArraysPre sends motion, wraps it to 1.0 at or below 0.5, then computes and sends
 * alpha.
 */
package com.dravilix.encoder.filter;

import android.opengl.GLES20;

public class YfSoulDazzleFilter extends BaseFilter {
    protected YfSoulDazzleFilter() {
        super(NO_FILTER_VERTEX_SHADER, YfShaders.getSoulDazzleFragmentShader());
    }
    private int mMotionLoc = 0;
    private int mAlphaLoc = 0;
    private boolean mAutoMotion = false;
    private float mMotion = 1.0F;
    private float mAlpha = 1.0F;
    private float mMotionSpeed = 0;
    private float mDecreaseSpeed = 0;

    @Override
    protected void onInit() {
        super.onInit();
        mMotionLoc = GLES20.glGetUniformLocation(mGLProgId, "motion");
        mAlphaLoc = GLES20.glGetUniformLocation(mGLProgId, "alpha");
    }

    /**
     * The speed is kept twice because mDecreaseSpeed is restored from mMotionSpeed on every wrap.
     */
    public void setAutoMotion(float motionSpeed) {
        mDecreaseSpeed = motionSpeed;
        this.mMotionSpeed = motionSpeed;
        mAutoMotion = motionSpeed != 0.0F;
    }

    @Override
    protected void onDrawArraysPre() {
        if (mAutoMotion) {
            mMotion -= mDecreaseSpeed;

            GLES20.glUniform1f(mMotionLoc, mMotion);
            // Motion is sent before the wrap, so the shader does receive the value at or below
            // 0.5. With speed 0.25 starting from 1.0, it sends 0.75, then 0.5, and then motion
            // resets to 1.0.
            if (mMotion <= 0.5) {
                mMotion = 1.0F;
                mDecreaseSpeed = mMotionSpeed;
            }
            // Alpha rises from 0 at motion 1.0 to 1 at motion 0.5, so motion 0.75 gives 0.5. Right
            // after a wrap, motion is 1.0 and gives 0, which the next check turns into 1.
            mAlpha = 1.0F * (1.0f - mMotion) / 0.5f;
            if (mAlpha == 0.0f) {
                mAlpha = 1.0f;
            }
            GLES20.glUniform1f(mAlphaLoc, mAlpha);
        }
    }
}
