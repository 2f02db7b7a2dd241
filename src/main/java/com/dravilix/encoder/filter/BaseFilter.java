package com.dravilix.encoder.filter;

import android.opengl.GLES20;

import com.dravilix.encoder.filter.entity.FilterParams;
import com.dravilix.encoder.filter.entity.TimeSection;
import com.dravilix.encoder.filter.utils.OpenGlUtils;
import com.dravilix.encoder.filter.utils.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A GLES 2.0 filter: draws a 2D texture through its vertex and fragment shader. The default
 * constructor draws the texture as it is. All GL work runs on the GL thread: init() before the
 * first draw, destroy() at the end.
 */
public class BaseFilter {

    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}\n";

    private static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    private static final int NOT_INIT = -1;
    private static final int NO_TEXTURE = -1;
    private static final AtomicInteger sNextIndex = new AtomicInteger(1);

    private final String mVertexShader;
    private final String mFragmentShader;
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    private final int mIndex = sNextIndex.getAndIncrement();

    protected int mGLProgId;
    private int mGLAttribPosition;
    private int mGLAttribTextureCoordinate;
    private int mGLUniformTexture;
    private boolean mIsInitialized;

    private int mInputWidth;
    private int mInputHeight;
    protected int mOutputWidth;
    protected int mOutputHeight;

    /** This filter's own target for onDrawToTexture, made at input size on first use. */
    private int mFrameBuffer = -1;
    private int mFrameBufferTexture = -1;
    private int mFrameWidth;
    private int mFrameHeight;
    private FloatBuffer mCubeBuffer;
    private FloatBuffer mTextureBuffer;

    private volatile boolean mAdded;
    protected FilterParams mParams;
    protected boolean mFrontCamera;
    /** Non-null makes the filter timed: it draws only inside these sections. */
    private List<TimeSection> mRenderSections;

    public BaseFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public BaseFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    public void init() {
        onInit();
        mIsInitialized = true;
    }

    /**
     * Builds the program; subclasses look up their uniforms in mGLProgId after calling this.
     */
    protected void onInit() {
        mGLProgId = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
    }

    public final void destroy() {
        mIsInitialized = false;
        onDestroy();
    }

    protected void onDestroy() {
        GLES20.glDeleteProgram(mGLProgId);
        destroyFrameBuffer();
    }

    public void onInputSizeChanged(int width, int height) {
        mInputWidth = width;
        mInputHeight = height;
    }

    public void onDisplaySizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * Draws into the framebuffer and viewport bound by the caller. A textureId of -1 draws with
     * no texture bound.
     *
     * @return -1 before init(), else GL_TRUE
     */
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (!mIsInitialized) {
            return NOT_INIT;
        }
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();

        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        if (textureId != NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        onDrawArraysAfter();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return GLES20.GL_TRUE;
    }

    /**
     * Draws the texture through onDrawFrame into this filter's framebuffer, made at input size,
     * and returns that framebuffer's texture (before init(), textureId as it is). Viewport and
     * clear are left to subclasses whose resizeViewport() is false.
     */
    public int onDrawToTexture(int textureId) {
        if (!mIsInitialized) {
            return textureId;
        }
        if (mFrameBuffer == -1 || mFrameWidth != mInputWidth || mFrameHeight != mInputHeight) {
            initFrameBuffer(mInputWidth, mInputHeight);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        if (resizeViewport()) {
            GLES20.glViewport(0, 0, mFrameWidth, mFrameHeight);
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        onDrawFrame(textureId, mCubeBuffer, mTextureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return mFrameBufferTexture;
    }

    private void initFrameBuffer(int width, int height) {
        destroyFrameBuffer();
        if (mCubeBuffer == null) {
            mCubeBuffer = toBuffer(TextureRotationUtil.CUBE);
            mTextureBuffer = toBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
        }
        int[] ids = OpenGlUtils.createFrameBuffer(width, height);
        mFrameBuffer = ids[0];
        mFrameBufferTexture = ids[1];
        mFrameWidth = width;
        mFrameHeight = height;
    }

    private void destroyFrameBuffer() {
        if (mFrameBuffer != -1) {
            OpenGlUtils.deleteFrameBuffer(mFrameBuffer, mFrameBufferTexture);
            mFrameBuffer = -1;
            mFrameBufferTexture = -1;
        }
    }

    private static FloatBuffer toBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    /** Runs with the program bound, right before the draw call: set per-frame uniforms here. */
    protected void onDrawArraysPre() {
    }

    /** Runs right after the draw call. */
    protected void onDrawArraysAfter() {
    }

    /** False leaves viewport and contents of the framebuffer to the subclass in onDrawToTexture. */
    protected boolean resizeViewport() {
        return true;
    }

    public boolean needKeepEffect() {
        return false;
    }

    public int getProgram() {
        return mGLProgId;
    }

    /** Queued: the uniform is set on the next draw, when this filter's program is bound. */
    protected void setFloatVec2(final int location, final float[] value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, value, 0);
            }
        });
    }

    /** Queues work for the GL thread; it runs on the next onDrawFrame, after the program is bound. */
    protected void runOnDraw(Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    private void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    /** Unique per filter; removeFilter(index) finds a filter by it. */
    public int getIndex() {
        return mIndex;
    }

    public void setAdded(boolean added) {
        mAdded = added;
    }

    public boolean isAdded() {
        return mAdded;
    }

    public void setParams(FilterParams params) {
        mParams = params;
    }

    public void onCameraChanged(boolean front) {
        mFrontCamera = front;
    }

    public boolean isRenderInSpecificPts() {
        return mRenderSections != null;
    }

    public List<TimeSection> getRenderSections() {
        return mRenderSections;
    }

    /** Times the filter: the editor draws it only at presentation times inside these sections. */
    public void setRenderSections(List<TimeSection> sections) {
        mRenderSections = sections;
    }
}
