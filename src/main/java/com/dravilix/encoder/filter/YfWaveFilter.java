/*
 * Animates the wave effect by adding the speed to a motion uniform before each draw, once
 * setAutoMotion has set a nonzero speed. onInit looks up that uniform's location.
 */
package com.dravilix.encoder.filter;

import android.opengl.GLES20;

public class YfWaveFilter extends BaseFilter {
    protected YfWaveFilter() {
        super(NO_FILTER_VERTEX_SHADER, YfShaders.getWaveFragmentShader());
    }

    private int mMotionLoc = 0;
    private boolean mAutoMotion = false;
    private float mMotion = 0F;
    private float mMotionSpeed = 0F;
    @Override
    protected void onInit() {
        super.onInit();
        mMotionLoc = GLES20.glGetUniformLocation(mGLProgId, "motion");
    }

    public void setAutoMotion(float motionSpeed) {
        mMotionSpeed = motionSpeed;
        mAutoMotion = motionSpeed != 0.0F;
    }


    @Override
    protected void onDrawArraysPre() {
        if (mAutoMotion) {
            mMotion += mMotionSpeed;
            GLES20.glUniform1f(mMotionLoc, mMotion);
            // Motion is wrapped by 20π after it is sent, which keeps the float from growing
            // without bound; the value sent can briefly exceed 20π.
            if (mMotion > (Math.PI*20)) {
                mMotion -= (Math.PI*20);
            }
        }
    }
}
