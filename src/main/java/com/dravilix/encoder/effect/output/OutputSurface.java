/*
 * OutputSurface creates an external OES texture wrapped in a SurfaceTexture and a Surface, so a
 * producer can write frames into that Surface. The caller then pairs awaitFrame, which blocks
 * until onFrameAvailable flags a frame and then latches it, with drawFrame. drawFrame copies the
 * OES image into a 2D texture through the offscreen renderer, runs it through the filter group and
 * hands the result to the output group, which can read pixels back to an OutputCallback. Filters
 * passed to setFilters can be bound to time sections, and drawFrame adds or removes them as each
 * frame's timestamp enters or leaves those sections. initialize must run first, on a thread with a
 * current GL context, because it creates every GL object and both groups.
 */
package com.dravilix.encoder.effect.output;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.dravilix.encoder.effect.renderer.OffscreenRenderer;
import com.dravilix.encoder.effect.filtergroup.FilterGroup;
import com.dravilix.encoder.effect.filtergroup.OutputFilterGroup;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.filter.FaceUnityFilter;
import com.dravilix.encoder.filter.entity.FilterParams;
import com.dravilix.encoder.filter.entity.TimeSection;
import com.dravilix.encoder.filter.utils.OpenGlUtils;
import com.dravilix.encoder.filter.utils.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 Manages an input surface whose frames are drawn through the filter groups.
 */

public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener
{

	/**
	 * Guards frameAvailable, which the frame-available callback thread writes and the thread
	 * calling awaitFrame reads.
	 */
	private Object frameLock = new Object();
	/**
	 * A single flag rather than a counter, so two arrivals before one awaitFrame collapse into one
	 * consumed frame.
	 */
	private boolean frameAvailable;
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private EGL10 egl;
	private EGLDisplay eglDisplay;
	private EGLContext eglContext;
	private EGLSurface eglSurface;
	
	private OffscreenRenderer offscreenRenderer;

	private FilterGroup filterGroup;
	private OutputFilterGroup outputGroup;

	/**
	 * oesTextureId receives producer frames, fboTextureId holds its 2D copy, and resultTextureId
	 * holds the filter group's output.
	 */
	private int oesTextureId;
	private int fboTextureId;
	private int resultTextureId;

	private boolean faceUnityEnabled;

    // buffers used in the pipeline and subsequently
	protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureBuffer;
	
	
    //--------------------------------------------------------------------------------
 // init
 //--------------------------------------------------------------------------------

   private int width = 540;


	private int height = 960;


	//--------------------------------------------------------------------------------
	// resolution
	//--------------------------------------------------------------------------------
	private void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}


    /**
     * Dimensions, pendingTasks, the buffers and offscreenRenderer must all exist before
     * initGroups, which computes coords from the size, drains the queue, passes the buffers to
     * outputGroup and calls updateSizes, which uses offscreenRenderer without a null check.
     */
    public void initialize(int width, int height) {
		setDimensions(width, height);
        pendingTasks = new LinkedList<Runnable>();
        // Four bytes per float, in native byte order, as GL expects for client-side vertex data.
        vertexBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.CUBE.length * 4).order(
				                ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(TextureRotationUtil.CUBE).position(0);
        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
								.order(ByteOrder.nativeOrder())
								.asFloatBuffer();
        textureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);

        offscreenRenderer = new OffscreenRenderer();
        offscreenRenderer.init();
        initGroups();

        oesTextureId = OpenGlUtils.getExternalOESTextureID();

        surfaceTexture = new SurfaceTexture(oesTextureId);
        surfaceTexture.setOnFrameAvailableListener(this);

        surface = new Surface(surfaceTexture);
	}
   public void release()
	{
		// GL objects go while the context is still current
		filterGroup.destroy();
		outputGroup.destroy();
		GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
		if( egl != null )
		{
			// Unbinds only when this surface's own context is current, so a context owned by
			// someone else stays bound.
			if(egl.eglGetCurrentContext().equals(eglContext) )
			{
				egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );
			}
			egl.eglDestroySurface(eglDisplay, eglSurface);
			egl.eglDestroyContext(eglDisplay, eglContext);
		}
	  surface.release();		
	  surfaceTexture.release();
		
	  eglDisplay = null;
	  eglContext = null;
	  eglSurface = null;
	  egl = null;
	  surface = null;
	  surfaceTexture = null;
	  
	  // After this the fields are null, so calling awaitFrame or drawFrame again would throw.
	  offscreenRenderer.destroy();
	  offscreenRenderer = null;
		
	}
	
	
	
	public Surface getSurface() {
		return surface;
	}

	/**
	 * Waits in 100 ms slices and logs each timeout, but the loop never gives up, so it blocks
	 * until a frame arrives; an interrupt is rethrown unchecked.
	 */
	public void awaitFrame( ) {
		synchronized( frameLock ) {
			while ( !frameAvailable ) {
				try {
					frameLock.wait( 100 );
                    if ( !frameAvailable ) {
                        Log.d( "yf_OutputSurface", "Surface frame wait timed out" );
					}
				}
				catch (InterruptedException ie) {
						/* shouldn't happen*/
					throw new RuntimeException( ie );
				}
			}
			// The flag is cleared inside the lock before latching, so a frame that arrives during
			// updateTexImage sets it again for the next call.
			frameAvailable = false;
		}
		// updateTexImage must run on the thread whose GL context owns oesTextureId.
		surfaceTexture.updateTexImage();

	}
	

	/**
	 开始渲染
	 */
	
	public void drawFrame(long timestamp) {
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Stored so the pixel callback built in initGroups can report it with the read-back frame.
        this.timestamp = timestamp;

        final float[] mtx = new float[16];
        surfaceTexture.getTransformMatrix(mtx);
		/* 按时间 动态调整滤镜效果*/
		if ( filters != null ) {
			// For timed filters the bounds are inclusive. With sections [0,1000] and [2000,3000],
			// timestamp 1500 removes an added filter and timestamp 2000 adds it back. Untimed
			// filters are added on the first frame that sees them.
			for ( BaseFilter filter : filters ) {
				if ( filter.isRenderInSpecificPts() ) {
					List <TimeSection> timeSections = filter.getRenderSections();
					if ((timeSections != null) && !timeSections.isEmpty()) {
									boolean inSection = false;
									for(TimeSection section : timeSections) {
                                        if (timestamp >= section.getStart() &&  timestamp<= section.getEnd()) {
											inSection = true;
											break;
										}
									}
									// 没有 再添加
									if (!filter.isAdded() && inSection) {
										addFilter(filter);
                                        Log.d("yf_OutputSurface", "in filter area:" + timestamp + inSection + "," + filter.getClass() + "," + filter.isRenderInSpecificPts());
                                        currentFilterIndex = filter.getIndex();
                                    } else if (filter.isAdded() && !inSection) {
                                        Log.d("yf_OutputSurface", "not in filter area:" + timestamp + inSection + "," + filter.getClass() + filter.isRenderInSpecificPts());
										removeFilter(filter.getIndex());
									}
								}
				} else if (!filter.isAdded()) {
					addFilter(filter);
				}
			}
		}

		// The offscreen renderer draws the external texture into its framebuffer, and the returned
		// 2D texture is what the filter chain consumes.
		fboTextureId = offscreenRenderer.onDrawToTexture(oesTextureId );

        filterGroup.setTextureTransformMatrix(mtx);

       resultTextureId = filterGroup.onDrawFrame(fboTextureId, vertexBuffer, textureBuffer);

        outputGroup.setTextureTransformMatrix(mtx);
        // Passes the filter group's state through as the override texture id; removeFilter sets it
        // to 1 when the group becomes empty.
        outputGroup.setOverrideTextureId(filterGroup.getState());

       outputGroup.onDrawFrame(resultTextureId, vertexBuffer, textureBuffer);
	}

    // region filter
    public void addFilter(BaseFilter filter) {
        currentFilter = filter;
        currentFilterIndex = filter.getIndex();
        //设置滤镜添加标记
        filter.setAdded(true);

        if (filter instanceof FaceUnityFilter) {
            faceUnityEnabled = true;
            Log.d("yf_OutputSurface", "add face unity filter:" + filter);
            faceUnityFilter = (FaceUnityFilter) filter;
            // The callback is set but does nothing, so preview frames from this filter are dropped
            // here.
            faceUnityFilter.setOnPreviewFrameUsedCallback(new FaceUnityFilter.OnPreviewFrameUsedCallback() {
                @Override
                public void onPreviewFrameUsed(byte[] frame) {
                }
            });
        }

        addFilterInternal(filter);
    }

    private void addFilterInternal(BaseFilter filter) {
        Log.d("yf_OutputSurface", "addFilterInternal: "+filter);
        // Every filter gets the same fixed parameters: front-camera flip, portrait, orientation
        // 180 and a back camera.
        FilterParams params = new FilterParams();
        params.setFlipFrontCamera(true);
        params.setLandscape(false);
        params.setOrientation(180);

        filter.setParams(params);
        filter.onCameraChanged(false);
        filterGroup.addFilter(filter);
        // Resizing after each add gives the new filter the current width and height and re-runs
        // initFrameBuffer on the offscreen renderer.
        updateSizes();
    }

    private int currentFilterIndex;
    private BaseFilter currentFilter;

    public void removeFilter(int index) {
        //置滤镜移除标记
        boolean removed = false;
        // The current filter is cleared before the lookup, so it is cleared even when no filter
        // matches the index.
        currentFilterIndex =  -1;
        currentFilter = null;
        List<BaseFilter> filters = filterGroup.getFilters();
        // Only the first filter with a matching index is flagged as removed.
        for (BaseFilter filter : filters) {
            if (filter.getIndex() == index) {
                filter.setAdded(false);
                removed = true;
                break;
            }
        }
        // No matching index leaves the group unchanged.
        if (!removed) {
            return;
        }
        if (filterGroup != null) {
            Log.d("yf_OutputSurface", "removeFilter: --------------------------------"+index);
            // faceUnityEnabled takes the return value of removeFilter directly, whichever filter
            // was removed.
            faceUnityEnabled = filterGroup.removeFilter(index);
            if (filterGroup.getFilterCount() == 0) {
                outputGroup.setOverrideTextureId(1);
            }
            if (!faceUnityEnabled) {
                faceUnityFilter = null;
            }
            Log.d("yf_OutputSurface", "removeFilter!" + !faceUnityEnabled);
            updateSizes();
        }
    }

    /**
     * Constructs {@link #filterGroup} and {@link #outputGroup}, runs pending tasks and initializes both groups.
     */
    private void initGroups() {
        Log.d("yf_OutputSurface", "init base group filter");
        if (filterGroup != null) {
            filterGroup.destroy();
        }
        if (outputGroup != null) {
            outputGroup.destroy();
        }

        filterGroup = new FilterGroup();
        outputGroup = new OutputFilterGroup();

        // calculate texture coords
		textureCoords = TextureRotationUtil.updateTextureCords(width, height, width, height);
        outputGroup.setCoords(vertexBuffer, textureBuffer, textureCoords);

        // Readback follows readbackEnabled as set before initialize; setReadbackEnabled changes it
        // later.
        outputGroup.setReadbackEnabled(readbackEnabled);
        outputGroup.setCallback(new OutputFilterGroup.PixelCallback() {
            @Override
            public boolean onPixels(byte[] data){
                // Pixels are forwarded only with readback enabled and a callback set; width,
                // height and timestamp are read when the callback fires.
                if (readbackEnabled && outputCallback != null) {
                    outputCallback.onFrameRead(data, width, height, timestamp);
                }
                return false;
            }

            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {

            }
        });
        // Queued tasks run after both groups are constructed but before their init calls.
        runQueue(pendingTasks);
        // init filter group
        filterGroup.init();

        // init output group
        outputGroup.init();

		updateSizes();

    }

    //--------------------------------------------------------------------------------
// callbacks
//--------------------------------------------------------------------------------

	private OutputCallback outputCallback;

    /**
     * May be set at any time; null stops forwarding, because onPixels checks it on each frame.
     */
    public void setOutputCallback(OutputCallback callback) {
        outputCallback = callback;
    }

	private boolean readbackEnabled;

	/**
	 * Needs initialize first, since outputGroup is used directly.
	 */
	public void setReadbackEnabled(boolean enabled) {
		// Stores the flag for any later initGroups call and also updates the live output group.
		readbackEnabled = enabled;
		outputGroup.setReadbackEnabled(enabled);
	}

	protected Queue<Runnable> pendingTasks;

    /** Updates the filter groups and the offscreen renderer when size changes occur. */
    protected void updateSizes() {
		if ( filterGroup != null ) 
		{
			filterGroup.onDisplaySizeChanged( width, height);
			filterGroup.onInputSizeChanged( width, height);
		}
        if ( outputGroup != null ) {
            outputGroup.onEncodeSizeChanged(width, height);
            outputGroup.onDisplaySizeChanged( width, height);
            outputGroup.onInputSizeChanged( width, height);
        }
        offscreenRenderer.onDisplaySizeChanged(width, height);
        // After initGroups, outputGroup is non-null, so this path always reinitializes the
        // framebuffer at the current size.
        if (outputGroup != null) {
            offscreenRenderer.initFrameBuffer(width, height);
        } else {
            offscreenRenderer.destroyFrameBuffer();
        }
    }

    protected void runQueue(Queue<Runnable> queue) {
        // The queue's lock is held while tasks run, so other threads cannot enqueue until the
        // drain finishes.
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    //--------------------------------------------------------------------------------
// filter
//--------------------------------------------------------------------------------
    //region filter
    private List <BaseFilter> filters;
    protected float[] textureCoords;

    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (frameLock) {
            // The flag is still set when the previous frame has not yet been consumed by
            // awaitFrame; that frame is then overwritten at the next latch.
            if (frameAvailable) {
                Log.d( "yf_OutputSurface", "mFrameAvailable already set, frame could be dropped" );
			}
			frameAvailable = true;
			frameLock.notifyAll();
		}
	}

    /**
     * Null is ignored and the last list is kept. Timed filters have their sections replaced by the
     * merged list, and the list itself is kept by reference for drawFrame.
     */
    public void setFilters(List <BaseFilter> filterList) {
        if (filterList == null) return;
        for ( BaseFilter filter : filterList ) {
            Log.d("yf_OutputSurface", "config filters:" + filter.getClass() + "," + filter.isRenderInSpecificPts());
            if (filter.isRenderInSpecificPts()) {
                ArrayList <TimeSection> timeSections = mergeTimeSections(filter.getRenderSections());
                for (TimeSection section : timeSections) {
                    Log.d("yf_OutputSurface", "timeSection: " + section);
                }
                filter.setRenderSections(timeSections);
            }
        }
        filters = filterList;
	}




    /**
     * 时间线上整理，按时间顺序排序，合并重叠部分
     */
    public ArrayList <TimeSection> mergeTimeSections(List <TimeSection> timeSections) {
        ArrayList <TimeSection> result = new ArrayList <TimeSection>();
        // sort
        Collections.sort(timeSections, new Comparator() {
            public int compareSections(TimeSection ts1, TimeSection ts2) {
                return (int) (ts1.getStart() - ts2.getStart());
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareSections((TimeSection) lhs, (TimeSection) rhs);
            }
        });
        for (TimeSection section: timeSections) {
            Log.d("yf_OutputSurface", "timeSection0: "+section.toString());
        }
        // merge
        TimeSection last = null;
        for (TimeSection current : timeSections) {
            // The strict comparison also merges sections that merely touch: [0,100] and [100,150]
            // become [0,150].
            if (last == null || last.getEnd() < current.getStart()) {
                result.add(current);
                last = current;
            } else if (last.getEnd() < current.getEnd()) {
                last.setEnd(current.getEnd());
            }
        }
        for (TimeSection section: result) {
        }
        return result;
    }

    private FaceUnityFilter faceUnityFilter;

    /**
     * Written by drawFrame and read inside the pixel callback, which may run on a different
     * thread.
     */
    volatile long timestamp;


    /**
     * Receives frames only while readback is enabled and this callback is set.
     */
    public interface OutputCallback {
        /** Receives the read-back frame pixels together with the output size and timestamp. */
        void onFrameRead(final byte[] pixels, final int width, final int height, final long timestamp);
    }
}
