/*
 * Plays an animated GIF as a watermark overlay by changing which texture the parent watermark draw
 * uses. setGifSource starts a GifDecoder on the stream and flags a reset. In the onDrawArraysAfter
 * hook, once the decoder reports ready, every decoded frame is uploaded as a texture, replacing
 * any earlier set. After that, the hook moves to the next frame when its delay has passed.
 * getBitmapTextureId hands the current frame's texture to the parent draw, and that value is -1
 * until the first frame is chosen.
 */
package com.dravilix.encoder.filter;

import android.opengl.GLES20;
import android.os.SystemClock;

import com.dravilix.encoder.filter.utils.OpenGlUtils;
import com.dravilix.encoder.filter.utils.a.GifDecoder;
import com.dravilix.encoder.filter.utils.a.GifParseListener;
import com.dravilix.encoder.filter.utils.YfLog;

import java.io.InputStream;

/**
 * <p> 以水印形式播放GIF动画的滤镜，按每帧的delay依次切换帧纹理
 */
public class YfGifFilter extends YfWaterMarkFilter {

    private final String TAG = "YfGifFilter";
    /**
     * Holds the elapsedRealtime value of the last frame switch. It starts at 0, so the first ready
     * draw switches frame at once.
     */
    private long mLastFrameSwitchTime;
    private int[] mBitmapTextureIds;
    /**
     * Counts frame switches without wrapping; every use takes it modulo the frame count, so with 5
     * frames an index of 7 shows frame 2.
     */
    private int mTextureIndex;
    GifDecoder gifDecoder;
    private boolean resetSource;

    /**
     * Protected so instances come from the factory or from subclasses.
     */
    protected YfGifFilter() {}

    public void setGifSource(InputStream io) {
        gifDecoder = new GifDecoder(io, new GifParseListener() {
            @Override
            public void parseOk(boolean status, int frameIndex) {
                YfLog.info(TAG,"parse ok:" + status + "," + frameIndex);
            }
        });
        gifDecoder.start();
        // The textures are not built here: the upload waits for a draw after the decoder is ready,
        // where GL calls are made.
        resetSource = true;
    }

    @Override
    protected int getBitmapTextureId() {
        // Replaces the watermark's single bitmap texture, so the parent's overlay draw shows the
        // current GIF frame.
        return mCurrentBmpTextureId;
    }

    private int mCurrentBmpTextureId = -1;

    @Override
    protected void onDrawArraysAfter() {
        super.onDrawArraysAfter();

        if (resetSource && gifDecoder != null && gifDecoder.isReady()) {//如果重新设置
            if (mBitmapTextureIds != null) {
                // Frees the previous source's textures before the array is sized for the new frame
                // count.
                GLES20.glDeleteTextures(mBitmapTextureIds.length, mBitmapTextureIds, 0);
            }
            mBitmapTextureIds = new int[gifDecoder.getFrameCount()];
            for (int i = 0; i < gifDecoder.getFrameCount();i++){
                YfLog.info(TAG,"get delays:" + gifDecoder.getDelay(i));
            }

            for (int i = 0; i < mBitmapTextureIds.length; i++) {
                // All frames are uploaded in this one pass, so a long GIF makes a single draw
                // slow.
                mBitmapTextureIds[i] = OpenGlUtils.loadTexture(gifDecoder.getFrame(i), -1, false);
            }
            mTextureIndex = 0;
            resetSource = false;
        }
        //播放动画, once the textures are built for this decoder: it may become ready after the check above
        if (!resetSource && gifDecoder != null && gifDecoder.isReady()) {
            // The delay and elapsedRealtime are compared as milliseconds. With a delay of 100 and
            // the last switch 120 ms ago, the filter advances. The delay tested is that of the
            // frame about to be shown, not the one on screen.
            if (gifDecoder.getDelay(mTextureIndex%gifDecoder.getFrameCount()) < SystemClock.elapsedRealtime() - mLastFrameSwitchTime) {
                mCurrentBmpTextureId = mBitmapTextureIds[mTextureIndex%gifDecoder.getFrameCount()];
                mTextureIndex++;
                mLastFrameSwitchTime = SystemClock.elapsedRealtime();
            }
        }
    }

    @Override
    public boolean needKeepEffect() {
        return true;
    }
}
