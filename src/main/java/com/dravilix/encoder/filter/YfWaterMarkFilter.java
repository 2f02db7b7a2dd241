/*
 * Draws the input frame, then blends a bitmap over a chosen rectangle of the output. setWaterMark
 * stores the bitmap and queues texture creation with runOnDraw, and setPosition picks the
 * rectangle. onInputSizeChanged records the full size used to restore the viewport afterwards.
 * onDrawFrame renders the parent pass, then draws the bitmap texture through a second plain
 * BaseFilter that is initialized and destroyed along with this filter. Subclasses can supply
 * another texture by overriding getBitmapTextureId.
 */
package com.dravilix.encoder.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.dravilix.encoder.filter.utils.OpenGlUtils;
import com.dravilix.encoder.filter.utils.YfLog;

import java.nio.FloatBuffer;

/**
 * 水印滤镜
 */
public class YfWaterMarkFilter extends BaseFilter {
    private final static String TAG = "YfWaterMarkFilter";

    private Bitmap mBitmap;

    protected YfWaterMarkFilter() {}

    /**
     * A separate program for the overlay keeps the parent's shader and state untouched; its init,
     * size and destroy calls follow this filter's.
     */
    private BaseFilter mFilter = new BaseFilter(); //用于绘制水印

    private int width; //输入宽度
    private int height; //输入高度
    private int x; //起始位置x
    private int y; //起始位置y
    private int w; //宽度
    private int h; //高度

    private int mBitmapTextureId;

    @Override
    public void init() {
        super.init();
        mFilter.init();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer,
                           FloatBuffer textureBuffer) {
        super.onDrawFrame(textureId, cubeBuffer, textureBuffer);
        //设置绘制位置
        GLES20.glViewport(x, y, w == 0?mBitmap.getWidth():w, h == 0?mBitmap.getHeight():h);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Blending is enabled only for the overlay draw and disabled right after, so later draws
        // are unaffected. The bitmap's texture holds premultiplied alpha, as GLUtils uploads it.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        mFilter.onDrawFrame(getBitmapTextureId(), cubeBuffer, textureBuffer);
        GLES20.glDisable(GLES20.GL_BLEND);

        //绘制完恢复原窗口
        GLES20.glViewport(0, 0, width, height);
        return GLES20.GL_TRUE;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFilter.onDestroy();
    }

    @Override
    public boolean needKeepEffect() {
        return true;
    }

    @Override
    public void onInputSizeChanged(int width, int height) {
        super.onInputSizeChanged(width, height);
        YfLog.info(TAG,"on display size changed：" + width + "," + height + "," + w + "," + h + "," + x + "," + y);
        this.width = width;
        this.height = height;
        mFilter.onInputSizeChanged(width, height);
    }

    public void setWaterMark(Bitmap waterMark){
        // The old bitmap is recycled, so a caller must not keep using a bitmap after replacing it.
        if (this.mBitmap != null) {
            this.mBitmap.recycle();
        }
        this.mBitmap = waterMark;
        // Queued because GL calls need the draw thread's context; the texture is made before a
        // later draw.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTexture();
            }
        });
    }

    protected int getBitmapTextureId() {
        return mBitmapTextureId;
    }

    private void createTexture() {
        // the texture of the bitmap before goes (deleting name 0 does nothing)
        GLES20.glDeleteTextures(1, new int[]{mBitmapTextureId}, 0);
        mBitmapTextureId = OpenGlUtils.loadTexture(mBitmap, -1, false);
    }

    /**
     * x and y go straight to glViewport, so they are output pixels from GL's bottom-left origin.
     */
    public void setPosition(int x, int y, int w, int h){
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
