package com.dravilix.encoder.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.dravilix.encoder.codec.callback.FrameDropCallback;
import com.dravilix.encoder.entity.EncoderParams;

import java.nio.ByteBuffer;

/**
 * MediaCodec video encoder fed through its input Surface (frames are drawn into it with EGL);
 * every packet goes to the FrameDropCallback.
 */
public class HardEncoder extends BaseEncoder {
    private Surface mInputSurface;

    public HardEncoder(EncoderParams params, FrameDropCallback callback) {
        super(params);
        mEncoderCallback = callback;
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    @Override
    protected void beforeCodecStart() {
        mInputSurface = mEncoder.createInputSurface();
    }

    @Override
    protected MediaFormat createMediaFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(mParams.getVideoMime(), mParams.getWidth(), mParams.getHeight());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mParams.getBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mParams.getFrameRate());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (int) mParams.getIFrameInterval());
        return format;
    }

    @Override
    protected void onOutputBufferDrained(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        byte[] data = new byte[bufferInfo.size];
        buffer.get(data);
        mEncoderCallback.onVideoEncode(bufferInfo.flags, bufferInfo.size, data, bufferInfo.presentationTimeUs, bufferInfo.presentationTimeUs);
    }

    @Override
    protected void onInputBufferConsumed(byte[] buffer) {
    }

    @Override
    protected boolean isVideoTrack() {
        return true;
    }

    @Override
    public void signalEndOfStream() {
        mEncoder.signalEndOfInputStream();
    }

    /**
     * Output still pending is dropped: a surface codec takes no end-of-stream input buffer, so
     * the base class must not wait for an end of stream that was never signalled.
     */
    @Override
    public void release() {
        mOutputDone = true;
        super.release();
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }
}
