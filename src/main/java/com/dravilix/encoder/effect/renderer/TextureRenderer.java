package com.dravilix.encoder.effect.renderer;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * The camera's OffscreenRenderer, which can also draw the OES texture straight to the screen.
 */
public class TextureRenderer extends OffscreenRenderer {

    /** Draws into the default framebuffer at display size. */
    public void onDrawFrame(int oesTextureId, FloatBuffer vertex, FloatBuffer texture) {
        GLES20.glViewport(0, 0, displayWidth, displayHeight);
        draw(oesTextureId, vertex, texture);
    }
}
