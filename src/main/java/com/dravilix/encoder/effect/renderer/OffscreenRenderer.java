package com.dravilix.encoder.effect.renderer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.filter.utils.OpenGlUtils;
import com.dravilix.encoder.filter.utils.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Copies an external (OES) texture, the frames of a SurfaceTexture, into a 2D texture of its own
 * framebuffer, so the filters can read it. Call on the GL thread: init() first, destroy() last.
 */
public class OffscreenRenderer {

    private static final String OES_FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    private int program;
    private int attribPosition;
    private int attribTextureCoordinate;
    private int uniformTexture;

    private final FloatBuffer cubeBuffer = toBuffer(TextureRotationUtil.CUBE);
    private final FloatBuffer textureBuffer = toBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    private int frameBuffer = -1;
    private int frameTexture = -1;
    private int frameWidth;
    private int frameHeight;
    protected int displayWidth;
    protected int displayHeight;

    public void init() {
        program = OpenGlUtils.loadProgram(BaseFilter.NO_FILTER_VERTEX_SHADER, OES_FRAGMENT_SHADER);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
    }

    public void destroy() {
        destroyFrameBuffer();
        GLES20.glDeleteProgram(program);
    }

    public void onDisplaySizeChanged(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    /** Makes the framebuffer at this size, unless it already has it. */
    public void initFrameBuffer(int width, int height) {
        if (frameBuffer != -1 && frameWidth == width && frameHeight == height) {
            return;
        }
        destroyFrameBuffer();
        int[] ids = OpenGlUtils.createFrameBuffer(width, height);
        frameBuffer = ids[0];
        frameTexture = ids[1];
        frameWidth = width;
        frameHeight = height;
    }

    public void destroyFrameBuffer() {
        if (frameBuffer != -1) {
            OpenGlUtils.deleteFrameBuffer(frameBuffer, frameTexture);
            frameBuffer = -1;
            frameTexture = -1;
        }
    }

    /**
     * Copies the OES texture into the framebuffer (at the size given to initFrameBuffer) and binds
     * the default framebuffer again.
     *
     * @return the framebuffer's 2D texture
     */
    public int onDrawToTexture(int oesTextureId) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glViewport(0, 0, frameWidth, frameHeight);
        draw(oesTextureId, cubeBuffer, textureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameTexture;
    }

    protected void draw(int oesTextureId, FloatBuffer vertex, FloatBuffer texture) {
        GLES20.glUseProgram(program);
        vertex.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, vertex);
        GLES20.glEnableVertexAttribArray(attribPosition);
        texture.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, texture);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        GLES20.glUniform1i(uniformTexture, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    private static FloatBuffer toBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }
}
