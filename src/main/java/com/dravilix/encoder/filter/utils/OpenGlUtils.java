/*
 * Creates and deletes the GL objects the filters draw with: sampling textures, offscreen
 * framebuffers and linked shader programs. newTexture leaves the new texture bound, and
 * loadTexture relies on that for its upload, while createFrameBuffer unbinds its texture and
 * framebuffer before it returns. loadProgram compiles both shaders through loadShader, links them,
 * and reports any failure as program 0 after logging GL's info log.
 */
package com.dravilix.encoder.filter.utils;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * GL helpers of the filters and renderers: textures and shader programs. Call on the GL thread.
 */
public class OpenGlUtils {
    private static final String TAG = "OpenGlUtils";

    /** A texture for a SurfaceTexture (camera or decoder frames). */
    public static int getExternalOESTextureID() {
        return newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /** A new framebuffer with an RGBA texture of this size as its colour: {framebuffer, texture}. */
    public static int[] createFrameBuffer(int width, int height) {
        // The framebuffer goes in ids[0] and the texture in ids[1]; callers unpack the result in
        // that order.
        int[] ids = new int[2];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glGenTextures(1, ids, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[1]);
        // Null data allocates width x height RGBA storage without uploading pixels, so the
        // contents are undefined until something is drawn into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        // With the texture as colour attachment 0, anything drawn while this framebuffer is bound
        // lands in the texture.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, ids[1], 0);
        // Both bindings go back to 0, so the caller's next draws reach the default framebuffer
        // until it binds this one itself.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return ids;
    }

    public static void deleteFrameBuffer(int frameBuffer, int texture) {
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
    }

    /**
     * Uploads the bitmap into a new 2D texture when usedTexId is -1, else into usedTexId.
     *
     * @return the texture id
     */
    public static int loadTexture(Bitmap img, int usedTexId, boolean recycle) {
        int textureId = usedTexId;
        // -1 means no texture yet: newTexture leaves the new texture bound, so texImage2D uploads
        // into it and sizes it from the bitmap. Otherwise texSubImage2D overwrites the existing
        // storage from (0, 0), which in GL must already be at least as large as the bitmap.
        if (usedTexId == -1) {
            textureId = newTexture(GLES20.GL_TEXTURE_2D);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, img, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, img);
        }
        // Recycling after the upload is fine because the pixels now live in the GL texture.
        if (recycle) {
            img.recycle();
        }
        return textureId;
    }

    /**
     * Compiles and links the two shaders.
     *
     * @return the program, or 0 when a shader does not compile or the program does not link
     */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // When either shader fails to compile, no program is created and 0 is returned.
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Deleting the shaders after linking only marks them; GL keeps them while they are
        // attached, and the linked program keeps working.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            // A link failure is logged with the program's info log, and the program is deleted
            // before 0 is returned.
            YfLog.error(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            // The compile log is read before the shader is deleted, because the log goes with the
            // shader object.
            YfLog.error(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * The texture stays bound to target on return, with linear filtering and clamp-to-edge
     * wrapping on both axes.
     */
    private static int newTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }
}
