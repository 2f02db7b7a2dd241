package com.dravilix.encoder.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * 多屏滤镜
 */
public class YfMultiWindowFilter extends BaseFilter {
    private final static String TAG = "YfWaterMarkFilter";

    private Bitmap mBitmap;

    protected YfMultiWindowFilter() {}

    /**
     * Two lines by two columns until setWindowSize gives others; onDisplaySizeChanged divides by
     * lineCount and columnCount.
     */
    private int mTileCount = 4;//多屏绘制
    private int lineCount = 2; //行数
    private int columnCount = 2; //列数

    private int mTileWidth; //每一个分屏的宽度
    private int mTileHeight; //每一个分屏的高度
    private int x; //起始位置x
    private int y; //起始位置y
    private int w; //宽度
    private int h; //高度

    /**
     * For example, 2 lines and 3 columns give 6 tiles.
     */
    public void setWindowSize(int line, int col){
        mTileCount = line * col;
        this.lineCount = line;
        this.columnCount = col;
    }

    @Override
    public void init() {
        super.init();
    }

    int mFrameCount = 0;


    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer,
                           FloatBuffer textureBuffer) {
        // Tile i goes to column i % columnCount and row i / columnCount. With 3 columns, i = 4 is
        // at (mTileWidth, mTileHeight). The GL viewport origin is bottom-left, so row 0 is the
        // bottom row.
        for (int i = 0; i < mTileCount; i ++) {
            //设置绘制位置
            GLES20.glViewport(i % columnCount * mTileWidth, i / columnCount * mTileHeight,
                    mTileWidth, mTileHeight);
            super.onDrawFrame(textureId, cubeBuffer, textureBuffer);
        }
        return GLES20.GL_TRUE;
    }

    @Override
    public int onDrawToTexture(int textureId) {
        int result = textureId;
        // Each tile draws the same input texture, and only the last result is returned.
        for (int i = 0; i < mTileCount; i ++) {
            //设置绘制位置，每个分屏都绘制同一输入纹理
            GLES20.glViewport(i % columnCount * mTileWidth, i / columnCount * mTileHeight,
                    mTileWidth, mTileHeight);
            result = super.onDrawToTexture(textureId);
        }
        return result;
    }

    @Override
    protected boolean resizeViewport() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFrameCount = 0;
    }

    @Override
    public boolean needKeepEffect() {
        return true;
    }

    @Override
    public void onDisplaySizeChanged(int width, int height) {
        super.onDisplaySizeChanged(width, height);
        // Integer division can leave a few pixels uncovered: 1280 / 3 = 426, so 2 pixels remain.
        mTileWidth = mOutputWidth / columnCount;
        mTileHeight = mOutputHeight / lineCount ;
    }
}
