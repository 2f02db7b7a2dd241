package com.dravilix.encoder.effect.filtergroup;

import android.hardware.Camera;
import android.opengl.GLES20;

import com.dravilix.encoder.filter.utils.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The last pass: draws the chain's texture, with the SurfaceTexture transform and the coords given
 * to setCoords, into the bound framebuffer at display size. With read-back on it draws the frame
 * again at encode size into its own framebuffer, rows top first, and hands the RGBA pixels to the
 * callback, a new array each frame.
 */
public class OutputFilterGroup extends FilterGroup {

    public interface PixelCallback {
        /** w * h * 4 RGBA bytes at encode size, on the GL thread; the array is the receiver's. */
        boolean onPixels(byte[] pixels);

        void onPreviewFrame(byte[] data, Camera camera);
    }

    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 textureTransform;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    private int program;
    private int attribPosition;
    private int attribTextureCoordinate;
    private int uniformTexture;
    private int uniformTransform;

    private FloatBuffer readbackCoords;
    private boolean readbackEnabled;
    private PixelCallback callback;

    private int frameBuffer = -1;
    private int frameTexture = -1;
    private int frameWidth;
    private int frameHeight;

    @Override
    public void init() {
        super.init();
        program = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
        uniformTransform = GLES20.glGetUniformLocation(program, "textureTransform");
    }

    @Override
    public void destroy() {
        super.destroy();
        destroyFrameBuffer();
        GLES20.glDeleteProgram(program);
    }

    /**
     * Puts the coords into texture, the buffer later passed to onDrawFrame, and keeps them
     * upside down for the read-back pass, since glReadPixels returns the bottom row first.
     */
    public void setCoords(FloatBuffer vertex, FloatBuffer texture, float[] coords) {
        texture.clear();
        texture.put(coords).position(0);
        // vertices 0,1 are the bottom corners and 2,3 the top ones
        float[] flipped = new float[coords.length];
        for (int i = 0; i < coords.length; i++) {
            flipped[i] = coords[(i + 4) % 8];
        }
        readbackCoords = ByteBuffer.allocateDirect(flipped.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        readbackCoords.put(flipped).position(0);
    }

    public void setReadbackEnabled(boolean enabled) {
        readbackEnabled = enabled;
    }

    public void setCallback(PixelCallback callback) {
        this.callback = callback;
    }

    /** The output pass draws a filtered and an unfiltered frame alike. */
    public void setOverrideTextureId(int state) {
    }

    @Override
    public int onDrawFrame(int textureId, FloatBuffer vertex, FloatBuffer texture) {
        GLES20.glViewport(0, 0, displayWidth, displayHeight);
        draw(textureId, vertex, texture);
        if (readbackEnabled && callback != null && readbackCoords != null) {
            if (frameBuffer == -1 || frameWidth != encodeWidth || frameHeight != encodeHeight) {
                initFrameBuffer(encodeWidth, encodeHeight);
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            draw(textureId, vertex, readbackCoords);
            ByteBuffer pixels = ByteBuffer.allocate(frameWidth * frameHeight * 4);
            GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, displayWidth, displayHeight);
            callback.onPixels(pixels.array());
        }
        return textureId;
    }

    private void draw(int textureId, FloatBuffer vertex, FloatBuffer texture) {
        GLES20.glUseProgram(program);
        vertex.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, vertex);
        GLES20.glEnableVertexAttribArray(attribPosition);
        texture.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, texture);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        GLES20.glUniformMatrix4fv(uniformTransform, 1, false, textureMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(uniformTexture, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private void initFrameBuffer(int width, int height) {
        destroyFrameBuffer();
        int[] ids = OpenGlUtils.createFrameBuffer(width, height);
        frameBuffer = ids[0];
        frameTexture = ids[1];
        frameWidth = width;
        frameHeight = height;
    }

    private void destroyFrameBuffer() {
        if (frameBuffer != -1) {
            OpenGlUtils.deleteFrameBuffer(frameBuffer, frameTexture);
            frameBuffer = -1;
        }
    }
}
