/*
 * A GLSurfaceView that hands all drawing to one PlayerRenderer: init creates and installs it, the
 * filter, callback and surface methods forward to it, and detaching from the window releases it.
 */
package com.dravilix.encoder.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;

import com.dravilix.encoder.effect.render.PlayerRenderer;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.utils.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class YfGlSurfaceView extends GLSurfaceView{
	private static final String TAG = "YfGlSurfaceView";
	private PlayerRenderer mPlayerRenderer;

	
	public YfGlSurfaceView(Context context) {
		super(context);
	}
	
	public YfGlSurfaceView(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	
	/**
	 * Must be called before any other method, since mPlayerRenderer is null until then. The GL
	 * version must be set before setRenderer, which GLSurfaceView allows once per view. Frames
	 * draw only on requestRender.
	 */
	public void init(){
		setEGLContextClientVersion(2);
		mPlayerRenderer = new PlayerRenderer();
		setRenderer(mPlayerRenderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		// In when-dirty mode nothing draws until asked, so this queues the first frame.
		requestRender();
		mPlayerRenderer.setGlSurfaceView(this);
	}
	
	public void addFilter(BaseFilter filter){
		mPlayerRenderer.addFilter(filter);
	}
	
	public void removeFilter(int index){
		mPlayerRenderer.removeFilter(index);
	}
	
	public void setYfRenderCallback(YfRenderCallback callback){
		mPlayerRenderer.setYfRenderCallback(callback);
	}
	
	/**
	 * Mirrors the three GLSurfaceView.Renderer methods, so a caller can follow the renderer's
	 * surface creation, resize and per-frame draw.
	 */
	public interface YfRenderCallback{
		public void onSurfaceCreated(GL10 gl,EGLConfig config);
		public void onSurfaceChanged(GL10 gl, int width, int height);
		public void onDrawFrame(GL10 gl);
	}
	
	public Surface getSurface(){
		return  mPlayerRenderer.getSurface();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Log.d(TAG, "YfGlSurface detached from window");
		// The renderer is released before super.onDetachedFromWindow, the point at which
		// GLSurfaceView stops its GL thread.
		mPlayerRenderer.release();
		super.onDetachedFromWindow();
	}
}
