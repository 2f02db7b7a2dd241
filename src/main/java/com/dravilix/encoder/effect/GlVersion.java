package com.dravilix.encoder.effect;

import com.dravilix.encoder.utils.Log;

import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL ES version of the renderer's context, logged once the context exists.
 */
public class GlVersion {
    private static final String TAG = "YfGlVersion";

    /** Logs the version string ("OpenGL ES x.y ...") of the current context. */
    public static void logVersion(GL10 gl) {
        if (gl != null) {
            Log.d(TAG, "GL version: " + gl.glGetString(GL10.GL_VERSION));
        }
    }
}
