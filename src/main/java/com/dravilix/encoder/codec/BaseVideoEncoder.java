/*
 * Turns a 4-bytes-per-pixel frame into 4:2:0 YUV sized for the encoder. A native call overlays
 * either the logo or, without one, the second frame onto the source and writes blendOutData at
 * source size. A native scale then writes scaleOutData at the params' frame size, with the
 * dimensions swapped for portrait. The hardware path converts into the colour format probed
 * through AvcEncoder, and the others into planar. start only stores params for the subclass, which
 * reads scaleOutData after offer returns.
 */
package com.dravilix.encoder.codec;

import com.valrirel.fangyan.core.shooting.jni.RecorderJni;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.entity.YfLogo;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.FileUtil;
import com.dravilix.encoder.utils.Log;

public class BaseVideoEncoder {
    private static final String TAG = "Yf_BaseVideoEncoder";
    private YfLogo mYfLogo;
    protected Params mParams;
    private byte[] tempConvertData;
    
    private byte[] blendOutData;
    protected byte[] scaleOutData;

    private byte[] secondFrameData;  //bitmap
    private int secondFrameWidth = 0;
    private int secondFrameHeight = 0;
    private int mSecondFramePositionX;
    private int mSecondFramePositionY;

    private int dstFormat = -1;

    /**
     * The array is kept by reference and used with these dimensions on every later frame until
     * cleared.
     */
    public void onSecondFrameAvailable(byte[] data, int width, int height) {
        secondFrameData = data;
        secondFrameWidth = width;
        secondFrameHeight = height;
    }

    /**
     * After clearing, the next offer substitutes an empty array with zero size for the overlay.
     */
    public void clearSecondFrame() {
        secondFrameData = null;
        secondFrameWidth = 0;
        secondFrameHeight = 0;
    }

    public boolean start(Params params) {
        mParams = params;
        return false;
    }

    public boolean stop() {
        return false;
    }

    public void offer(byte[] data, int width, int height, int alignedWidth, long presentationTimeUs) {

        // Source-size output of the overlay step; for example, 640x480 needs 460,800 bytes.
        if (blendOutData == null || blendOutData.length != width * height * 3 / 2) {
            blendOutData = new byte[width * height * 3 / 2];
        }
        // Allocated from mParams, and again when a restart brings params of another frame size.
        if (scaleOutData == null || scaleOutData.length != mParams.getFrameHeight() * mParams.getFrameWidth() * 3 / 2) {
            scaleOutData = new byte[mParams.getFrameHeight() * mParams.getFrameWidth() * 3 / 2];
        }
        // Both buffers are allocated before the checks, so scaleOutData exists even when this
        // frame is rejected.
        if (data == null) {
            Log.d(TAG, "pbo data is null!");
            return;
        }
        if (secondFrameData == null) {
            Log.d(TAG, "secondFrameData is null!");
            secondFrameData = new byte[0];
            secondFrameWidth = 0;
            secondFrameHeight = 0;
        }
        boolean hardwareEncoder = mParams.getEncoderMode() == Constants.ENCODER_HW;
        // Only the hardware encoder asks for a colour format. The result is cached in dstFormat
        // after the first call.
        if(hardwareEncoder && dstFormat == -1) {
            dstFormat = AvcEncoder.probeColorFormat();
            Log.d(TAG, "get dstFormat:" + dstFormat);
        }

        // Exactly 4 bytes per pixel are required, so 640x480 must be 1,228,800 bytes; otherwise no
        // conversion happens.
        if (data.length != (width * height) * 4) {
            Log.d(TAG, "data.length:" + data.length + ",mImgWidth:" + width + ",mImgHeight:" + height);
            Log.d(TAG, "invalid img width or img height!");
            return;
        }

        // A logo takes precedence, so the second frame is not drawn while one is set.
        if (mYfLogo != null) {
            RecorderJni.getInstance().ImgOverlayProxy(
                    width,
                    height,
                    data,
                    mYfLogo.getWidth(),
                    mYfLogo.getHeight(),
                    mYfLogo.getRgbaData(),
                    mYfLogo.getxPosition(),
                    mYfLogo.getyPosition(),
                    blendOutData,
                    hardwareEncoder ? dstFormat : RecorderJni.FORMAT_YUV420P
            );
        } else {
            RecorderJni.getInstance().ImgOverlayProxy(
                    width,
                    height,
                    data,
                    secondFrameWidth,
                    secondFrameHeight,
                    secondFrameData,
                    mSecondFramePositionX,
                    mSecondFramePositionY,
                    blendOutData,
                    hardwareEncoder ? dstFormat : RecorderJni.FORMAT_YUV420P
            );
        }

        if(WRITE_DATA) {
            WRITE_DATA = false;
            FileUtil.writeBytesToFile(blendOutData,"/sdcard/outdata");
        }

        if (!mParams.isLandscape()) {
            // Portrait swaps the target the same way buildFormat does, so params of 1280x720 scale
            // to 720x1280; the size of scaleOutData is the same either way.
            int newWidth = mParams.getFrameHeight();
            int newHeight = mParams.getFrameWidth();
            RecorderJni.getInstance().ScaleI420(width, height, newWidth, newHeight, blendOutData, scaleOutData);
        } else {
            int newWidth = mParams.getFrameWidth();
            int newHeight = mParams.getFrameHeight();
            RecorderJni.getInstance().ScaleI420(width, height, newWidth, newHeight, blendOutData, scaleOutData);
        }
    }

    public void addLogoOverlay(YfLogo logoDatas) {
        // A null argument leaves the current logo in place.
        if (logoDatas == null) {
            return;
        }
        mYfLogo = logoDatas;
    }
    private boolean WRITE_DATA = false;
    public void setSecondFramePosition(int x, int y) {
        mSecondFramePositionX = x;
        mSecondFramePositionY = y;
    }
}
