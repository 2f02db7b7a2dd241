package com.dravilix.encoder.effect.render;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.dravilix.encoder.effect.BitmapCallback;
import com.dravilix.encoder.effect.GlVersion;
import com.dravilix.encoder.effect.renderer.TextureRenderer;
import com.dravilix.encoder.effect.filtergroup.FilterGroup;
import com.dravilix.encoder.effect.filtergroup.OutputFilterGroup;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.filter.FaceUnityFilter;
import com.dravilix.encoder.filter.entity.FilterParams;
import com.dravilix.encoder.filter.utils.OpenGlUtils;
import com.dravilix.encoder.filter.utils.TextureRotationUtil;
import com.dravilix.encoder.interfaces.OnDrawFrameCallback;
import com.dravilix.encoder.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base GLSurfaceView renderer that draws the camera texture through a {@link FilterGroup}
 * and an {@link OutputFilterGroup}.
 */
public abstract class BaseRenderer implements  GLSurfaceView.Renderer  {

    public static final String TAG = "YfBaseRenderer";

    // FBOs  用于滤镜链
    protected int oesTextureId = -1;
    protected int fboTextureId = -1;
    protected int resultTextureId = -1;

    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureBuffer;

    protected FilterGroup filterGroup;
    protected OutputFilterGroup outputGroup;
    protected int surfaceWidth;
    protected int surfaceHeight;

    protected boolean readbackEnabled;
    protected SurfaceTexture surfaceTexture;

    protected GLSurfaceView glView;
    protected TextureRenderer textureRenderer;
    //--------------------------------------------------------------------------------
// init
//--------------------------------------------------------------------------------


    public BaseRenderer() {
        // Buffers and task queues are built in the constructor, not in onSurfaceCreated, so
        // filters can be added and tasks queued before the GL surface exists.
        initBuffers();
        frameTasks = new LinkedList<Runnable>();
        pendingTasks = new LinkedList<Runnable>();
        readbackEnabled = false;
    }

    /**
     * Direct, native-order buffers so GL can read them; 4 bytes per float, e.g. an 8-float array
     * needs 32 bytes. Position is reset to 0 after filling so drawing starts at the first vertex.
     */
    private void initBuffers() {
        // pos
        vertexBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.CUBE.length * 4).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(TextureRotationUtil.CUBE).position(0);
        // tex pos
        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        textureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
    }


    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GlVersion.logVersion(gl);

    }

    /**
     * Creates a GL texture, so it needs a current GL context; until it runs, onDrawFrame draws
     * nothing.
     */
    protected void initOesTexture() {
        oesTextureId = OpenGlUtils.getExternalOESTextureID();
        surfaceTexture = new SurfaceTexture(oesTextureId);
        surfaceTexture.setOnFrameAvailableListener(frameListener);
    }

    /**
     * A new camera frame only requests a render; the frame is latched later in onDrawFrame on the
     * GL thread. glView must be set before the first frame arrives.
     */
    protected SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            glView.requestRender();
        }
    };

    //--------------------------------------------------------------------------------
// rendering
//--------------------------------------------------------------------------------
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Only the size is stored here; the filter groups learn it on the next updateSizes.
        GLES20.glViewport(0, 0, width, height);
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * Core rendering method. If a filter group ({@link FilterGroup}) with filters is set then all frames
     * are passed through it before being output to the screen. If a draw frame callback is
     * set then it is also called.
     */

    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Returning here also skips frame tasks and deferred init, so a captureFrame caller keeps
        // waiting until the texture exists.
        if (surfaceTexture == null) {
            Log.d(TAG, "surfaceTexture == null,return");
            return;
        }

        // Latch the newest frame before reading its transform matrix; the matrix belongs to the
        // latched frame.
        surfaceTexture.updateTexImage();

        final float[] mtx = new float[16];
        surfaceTexture.getTransformMatrix(mtx);

        // Without an output group the OES texture goes straight to the screen; the filter chain
        // and draw callback are skipped.
        if (outputGroup == null) {
            // 直接绘制 OesTexture
            textureRenderer.onDrawFrame(oesTextureId, vertexBuffer, textureBuffer);
        } else {

            // With an empty chain the frame goes through the off-screen framebuffer straight to
            // the output group; the draw callback is not called on this path.
            if (filterGroup == null || filterGroup.getFilterCount() == 0) {
                fboTextureId = textureRenderer.onDrawToTexture(oesTextureId);
                outputGroup.setTextureTransformMatrix(mtx);
                outputGroup.onDrawFrame(fboTextureId, vertexBuffer, textureBuffer);
            } else {
                // 绘制 OesTexture   转成2D 纹理 并执行 滤镜链
                fboTextureId = textureRenderer.onDrawToTexture(oesTextureId);
                // 执行滤镜链
                // 设置滤镜链 mtx
                filterGroup.setTextureTransformMatrix(mtx);
                // The callback may return a different texture id, and that id is what the filter
                // chain receives; it is given the input size, not the surface size.
                if (drawCallback != null) fboTextureId = drawCallback.onDrawFrame(fboTextureId, getInputWidth(), getInputHeight());

                resultTextureId = filterGroup.onDrawFrame(fboTextureId, vertexBuffer, textureBuffer);
                outputGroup.setTextureTransformMatrix(mtx);
                outputGroup.setOverrideTextureId(filterGroup.getState());
                outputGroup.onDrawFrame(resultTextureId, vertexBuffer, textureBuffer);
            }
        }

        // Frame tasks run after the output pass so glReadPixels in captureFrame sees the frame
        // just drawn.
        runQueue(frameTasks);
        frameRendered = true; // 当前帧已被渲染

        // initFilterGroups only queues its work, so the deferred build runs on a later GL pass; if
        // still not ready it sets initPending again and the next frame retries.
        if (initPending && surfaceReady) {
            initPending = false;
            initFilterGroups();
        }

    }


    //--------------------------------------------------------------------------------
// pipeline config
//--------------------------------------------------------------------------------

    // together with initPending, lets onDrawFrame run a deferred initFilterGroups
    protected boolean surfaceReady = false;

    /** Texture coordinates handed to {@link #outputGroup}. */
    protected float[] textureCoords;

    /** Called during setup, right after both filter groups are created. */
    protected void onInitialized() {}
    /**
     * Called after the creation and initialization of both {@link #filterGroup} and {@link #outputGroup}.
     * Subclasses should perform all filter initialization here.
     */
    abstract void onGroupsInitialized();
    /** Called whenever a filter is added. */
    abstract void onFilterAdded(BaseFilter filter);
    /** Return true if internal pipeline is ready for the filter groups to be built. */
    abstract boolean isReady();
    /** Builds the filterParams passed to every added filter. */
    abstract FilterParams createFilterParams();
    /** Called when a {@link FaceUnityFilter} reports that it used a preview frame. */
    abstract void onFaceUnityFrame(byte[] frame);

    /**
     * The result is stored in textureCoords and handed to outputGroup.setCoords during
     * initFilterGroups.
     */
    abstract float[] createTextureCoords();


    /**
     * Called after each removal with the negation of faceUnityEnabled.
     */
    abstract void setBypass(boolean bypass);
    //--------------------------------------------------------------------------------
// resolution
//--------------------------------------------------------------------------------


    abstract int getEncodeWidth();
    abstract int getEncodeHeight();
    abstract int getInputHeight();
    abstract int getInputWidth();

    public interface FrameCallback {
        void onTime(long time);
        void onFrame(byte[] pixels, int width, int height, long timestamp);

    }

//--------------------------------------------------------------------------------
// filter
//--------------------------------------------------------------------------------
//region filter



    OnDrawFrameCallback drawCallback;

    /**
     * Read on the GL thread in onDrawFrame; null stops the callback.
     */
    public void setDrawFrameCallback(OnDrawFrameCallback drawCallback) {
        this.drawCallback = drawCallback;
    }

    public void configure(boolean opened, boolean closed, boolean front) {

    }

    /**
     * 滤镜链 开启
     *
     * @param filter the filter to add
     */
    public void addFilter(final BaseFilter filter) {
        //设置 滤镜添加标记
        filter.setAdded(true);

        // The added flag is set at once on the caller's thread, though the filter reaches the
        // chain later through a queued task. A FaceUnityFilter also turns on faceUnityEnabled and
        // forwards each used preview frame to onFaceUnityFrame.
        if (filter instanceof FaceUnityFilter) {
            faceUnityEnabled = true;
            Log.d(TAG, "add face unity filter:" + filter);
            faceUnityFilter = (FaceUnityFilter)filter;
            faceUnityFilter.setOnPreviewFrameUsedCallback(new FaceUnityFilter.OnPreviewFrameUsedCallback() {
                @Override
                public void onPreviewFrameUsed(byte[] frame) {
                    onFaceUnityFrame(frame);
                }
            });
        }
        // The subclass hook runs before params are set and before the filter is queued.
        onFilterAdded(filter);

        attachFilter(filter);

    }

    // 配置 滤镜链
    protected void attachFilter(final BaseFilter filter) {
        // Params are set now on the caller's thread; only insertion into the chain is deferred.
        filter.setParams(createFilterParams());
        // Without groups the add waits in pendingTasks; initFilterGroups runs it before
        // filterGroup.init(), and its own updateSizes covers the new filter.
        if (filterGroup == null) {
            // parameters are being set before the filter groups exist
            queueUntilInit(new Runnable() {
                @Override
                public void run() {
                    filterGroup.addFilter(filter);
                }
            });
        } else if (glView != null) {
            // Groups exist: add and resize on the GL thread. filterGroup is checked again because
            // the task runs later.
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (filterGroup != null) {
                        filterGroup.addFilter(filter);
                        updateSizes();
                    }
                }
            });
        } else {
            // Groups but no view: the add waits for the next initFilterGroups, which builds new
            // groups first, so the filter lands in the fresh chain.
            queueUntilInit(new Runnable() {
                @Override
                public void run() {
                    filterGroup.addFilter(filter);
                }
            });
        }
    }

    /**
     * Callable from any thread; guarded by the queue's own lock, the same one runQueue holds while
     * draining.
     */
    protected void queueUntilInit(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /**
     * 滤镜链关闭
     *
     * @param index The index of the filter to remove
     */
    public void removeFilter(final int index) {
        // Needs filterGroup and glView to be set. Only the first filter with that index is marked;
        // it leaves the chain later, on the GL thread.
        for (BaseFilter filter : filterGroup.getFilters()) {
            if (filter.getIndex() == index) {
                filter.setAdded(false);
                break;
            }
        }
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (filterGroup != null) {
                    // faceUnityEnabled becomes false only when the group reports a removal;
                    // otherwise it keeps its value.
                    faceUnityEnabled = filterGroup.removeFilter(index) ? false : faceUnityEnabled;

                    if (filterGroup.getFilterCount() == 0) {
                        outputGroup.setOverrideTextureId(1);
                    }
                    // Bypass follows faceUnityEnabled after every removal.
                    setBypass(!faceUnityEnabled);
                    updateSizes();
                }
            }
        });

    }

    // 判断是否需要调用 initFilterGroups
    protected boolean initPending;

    /** Set once a frame has been drawn. */
    protected boolean frameRendered;

    /**
     * Constructs {@link #filterGroup} and {@link #outputGroup} on the GL thread.
     * If the pipeline is not ready yet, construction is deferred until {@link #onDrawFrame(GL10)}.
     */
    protected void initFilterGroups() {

        // Not ready: remember the request; onDrawFrame retries once surfaceReady is set.
        if (!isReady()) {
            initPending = true;
            return;
        }

        // Group construction touches GL, so it runs on the GL thread; glView must be set.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "init base group filter");
                // Old groups are destroyed and replaced with empty ones, so calling this again
                // rebuilds the pipeline; filters in the old chain are not carried over.
                if(filterGroup != null) {
                    filterGroup.destroy();
                }
                if(outputGroup != null) {
                    outputGroup.destroy();
                }
                filterGroup = new FilterGroup();
                outputGroup = new OutputFilterGroup();

                // optional step implemented by subclasses
                onInitialized(); //通知外部，继续执行处理

                // calculate texture coords
                textureCoords = createTextureCoords();

                outputGroup.setCoords(vertexBuffer, textureBuffer, textureCoords);

                // Readback is switched by readbackEnabled, which the constructor sets to false.
                outputGroup.setReadbackEnabled(readbackEnabled);
                outputGroup.setCallback(new OutputFilterGroup.PixelCallback() {

                    @Override
                    public boolean onPixels(byte[] pixels) {
                        onFrameData(pixels);
                        return false;
                    }

                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {

                    }
                });
                // Pending adds run after both groups exist but before init(), so queued filters
                // are already in the chain when it is initialized.
                runQueue(pendingTasks);
                // init filter group
                filterGroup.init();
                // init output group
                outputGroup.init();
                // subclass hook
                onGroupsInitialized();
                // configure size changes
                updateSizes();
            }
        });
    }

    /**
     * Receives pixels read back by the output group; empty here, for subclasses to override.
     */
    protected void onFrameData(byte[] pixels) {

    }

    //endregion

//--------------------------------------------------------------------------------
// state management
//--------------------------------------------------------------------------------
//region


    protected final Queue<Runnable> frameTasks;
    protected Queue<Runnable> pendingTasks;

    public void onIdle() {
    }

//endregion

    /**
     * Updates {@link #filterGroup}, {@link #outputGroup} and the texture renderer when size changes occur.
     * It is called by {@link #initFilterGroups()} and after filters are added or removed.
     */
    protected void updateSizes() {
        // Encode, display and input sizes go to both groups; display size is the GL surface size
        // from onSurfaceChanged.
        if (filterGroup != null) {
            filterGroup.onEncodeSizeChanged(getEncodeWidth(), getEncodeHeight());
            filterGroup.onDisplaySizeChanged(surfaceWidth, surfaceHeight);
            filterGroup.onInputSizeChanged(getInputWidth(), getInputHeight());
        }
        if (outputGroup != null) {
            outputGroup.onEncodeSizeChanged(getEncodeWidth(), getEncodeHeight());
            outputGroup.onDisplaySizeChanged(surfaceWidth, surfaceHeight);
            outputGroup.onInputSizeChanged(getInputWidth(), getInputHeight());
        }
        // textureRenderer must be set before this runs.
        textureRenderer.onDisplaySizeChanged(surfaceWidth, surfaceHeight);

        // The off-screen framebuffer exists, at input size, only while an output group exists,
        // matching onDrawFrame, which draws to texture only in that case.
        if (outputGroup != null) {
            textureRenderer.initFrameBuffer(getInputWidth(), getInputHeight());
        } else {
            textureRenderer.destroyFrameBuffer();
        }

    }

    public void setGLView(GLSurfaceView glView) {
        this.glView = glView;
    }

    /**
     * Drains on the calling thread while holding the queue lock; other threads adding tasks wait
     * until the drain ends, and a task that queues onto the same queue from this thread runs in
     * the same drain.
     */
    protected void runQueue(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    protected void queueFrameTask(Runnable task) {
        synchronized (frameTasks) {
            frameTasks.add(task);
        }
    }

    /**
     * Blocks until onDrawFrame runs the queued read, so it must not be called on the GL thread,
     * which would then never reach that frame.
     */
    public void captureFrame(final BitmapCallback callback) {
        final Semaphore lock = new Semaphore(0);
        // getting the size here avoids a concurrency error
        final int width = surfaceWidth;
        final int height = surfaceHeight;

        // full size buffer facilitates conversion to Bitmap
        final int[] pixelMirroredArray = new int[width * height];
        // allocate buffer, run OpenGL to get pixels, wait for completion
        // intentionally schedules a frame (onto end of queue) then requests a new render pass
        queueFrameTask(new Runnable() {
            @Override
            public void run() {
                final IntBuffer buffer = IntBuffer.allocate(width * height);
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                final int[] pixelArray = buffer.array();
                // manually flips the image with buffers
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        pixelMirroredArray[(height - i - 1) * width + j] = pixelArray[i * width + j];
                    }
                }
                lock.release();
            }
        });
        // Forces a pass so the capture does not wait for the next camera frame.
        glView.requestRender();
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Create a bitmap and call the callback
        Bitmap pixelBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixelBitmap.copyPixelsFromBuffer(IntBuffer.wrap(pixelMirroredArray));
        // The callback runs on the caller's thread, not the GL thread.
        callback.execute(pixelBitmap);
    }


//--------------------------------------------------------------------------------
// cleanup
//--------------------------------------------------------------------------------
//region cleanup

    public void release() {

        // Either group is null if initFilterGroups never built them.
        if (filterGroup != null) {
            filterGroup.destroy();
        }
        if (outputGroup != null) {
            outputGroup.destroy();
        }
    }

    /** true表示启用了美颜滤镜*/
    protected boolean faceUnityEnabled;

    protected FaceUnityFilter faceUnityFilter;
}
