/*
 * Drives a MediaCodec for the audio and video encoders. initCodec creates the codec for the
 * track's mime, takes the format from the subclass, configures and starts it, and caches the
 * buffer arrays. offer passes a frame through dropOrInsertFrame and then, under mCodecLock, drains
 * ready output and feeds the frame. Subclasses get encoded data through onOutputBufferDrained and
 * their input arrays back through onInputBufferConsumed. release takes the same lock, sends end of
 * stream and drains until the codec echoes it, then stops the codec.
 */
package com.dravilix.encoder.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.dravilix.encoder.codec.callback.FrameDropCallback;
import com.dravilix.encoder.effect.FrameDiscarder;
import com.dravilix.encoder.entity.EncoderParams;
import com.dravilix.encoder.utils.ColorFormatUtil;
import com.dravilix.encoder.utils.FrameStatistics;

import java.nio.ByteBuffer;

public abstract class BaseEncoder {

    private static final String TAG = "YfBaseEncoder";
    private static final boolean VERBOSE = false;
    protected EncoderParams mParams;
    protected MediaCodec mEncoder;
    protected ByteBuffer[] encoderInputBuffers;
    protected ByteBuffer[] encoderOutputBuffers;
    private int inputCount;
    private int outputCount;
    //最后一次输出的dts和输入的pts
    protected long lastDTS = -1;
    protected long lastPTS = -1;
    private MediaCodec.BufferInfo mBufferInfo;
    private ByteBuffer encodedData;
    private FrameStatistics mFrameCounter;
    protected MediaFormat mFormat;

    public BaseEncoder(EncoderParams params) {
        mParams = params;
        // Dropping and inserting start enabled only for video tracks whose params do not disable
        // frame adjustment; the setters below can change either later.
        mEnableDropFrame = mEnableInsertFrame = !mParams.isFrameAdjustDisabled() && isVideoTrack();
        mFrameCounter = FrameStatistics.getInstance();
    }

    public void initCodec() {
        try {
            mEncoder = MediaCodec.createEncoderByType(isVideoTrack() ? mParams.getVideoMime() : mParams.getAudioMime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The format is built before configure, the hook runs between configure and start, and the
        // buffer arrays are fetched only after start, when MediaCodec makes them valid.
        mFormat = createMediaFormat();
        configEncoder();
        beforeCodecStart();
        mEncoder.start();
        encoderInputBuffers = mEncoder.getInputBuffers();
        encoderOutputBuffers = mEncoder.getOutputBuffers();
        mBufferInfo = new MediaCodec.BufferInfo();
    }

    public boolean configEncoder() {
        try {
            mEncoder.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void offer(byte[] data, int size, long presentationTimeUs) {
        if (dropOrInsertFrame(data, size, presentationTimeUs)) {
            offerInternal(data, size, presentationTimeUs);
        }
    }

    /**
     * A zero-length array used only as a lock, shared by offerInternal and release so that
     * teardown cannot interleave with a drain or feed.
     */
    private final byte[] mCodecLock = new byte[0];

    protected void offerInternal(byte[] data, int size, long presentationTimeUs) {
        synchronized (mCodecLock) {
            drainOutputBuffer(false);//定期清理编码输出队列
            feedInputBuffer(data, size, presentationTimeUs, 0);//往编码输入队列,填充编码原始数据
        }
    }

    protected FrameDropCallback mEncoderCallback;
    private boolean mEnableDropFrame;
    private boolean mEnableInsertFrame;
    private int mMaxFramesPerSec = 30;
    private int mMinFramesPerSec = 15;
    /**
     * With the default 15 and 30 fps limits, these are 66,666 and 33,333 microseconds between
     * frames.
     */
    private int mMaxFrameCost = 1000 * 1000 / mMinFramesPerSec;
    private int mMinFrameCost = 1000 * 1000 / mMaxFramesPerSec;

    /*
        丢帧插帧
     */
    protected boolean dropOrInsertFrame(byte[] data, int size, long presentationTimeUs) {
        // The discarder is built lazily once the frame statistics are stable, from the max fps and
        // the median frame interval, and reset after setMaxFPS; until then it is null and nothing
        // is dropped.
        if (mEnableDropFrame) {
            if (mFrameCounter.isStable()) {
                if (mFrameDiscarder == null) {
                    mFrameDiscarder = new FrameDiscarder(mMaxFramesPerSec, mFrameCounter.getMedianDiff());
                }
                if (resetFrameDiscarder) {
                    mFrameDiscarder.setFrameInfo(mMaxFramesPerSec, mFrameCounter.getMedianDiff());
                    resetFrameDiscarder = false;
                }
            }
        }
        // lastPTS is -1 before any input or after a feed failure, so such a frame is always
        // accepted.
        if (lastPTS == -1) {//第一帧
            return true;
        } else {
            // A frame is dropped only when its pts moves forward and the discarder asks for it;
            // the data array goes back through the recycle callback.
            if (mEnableDropFrame && presentationTimeUs > lastPTS && mFrameDiscarder != null && mFrameDiscarder.shouldDiscard()) {
                Log.w(TAG, "compactly pts:" + presentationTimeUs + "," + lastPTS + "," + mMinFrameCost);
                //过于密集则丢帧
                mEncoderCallback.recycleBuffer(data);//回收buffer
                return false;
            }
            if (mEnableInsertFrame) {
                // For a gap wider than mMaxFrameCost, a copy of the data is also encoded at the
                // midpoint, so only this frame hands the data back. For example, last 1,000,000
                // and now 1,100,000 adds a frame at 1,050,000 before this one.
                if (presentationTimeUs - lastPTS > mMaxFrameCost) {//稀疏
                    Log.w(TAG, "sparse pts:" + presentationTimeUs + "," + lastPTS + "," + mMaxFrameCost);
                    // The inserted copy goes straight to offerInternal, skipping the drop check,
                    // and moves lastPTS to the midpoint before this frame is fed.
                    offerInternal(data.clone(), size, (lastPTS + presentationTimeUs) / 2);
                    return true;
                }
            }
        }

        return true;
    }


    public void enableDropFrame(boolean enable) {
        mEnableDropFrame = enable;
    }

    public void enableInsertFrame(boolean enable) {
        mEnableInsertFrame = enable;
    }

    private boolean resetFrameDiscarder;
    private FrameDiscarder mFrameDiscarder;

    /**
     * maxFPS must be non-zero; the new rate reaches the discarder on the next frame through
     * resetFrameDiscarder.
     */
    public void setMaxFPS(int maxFPS) {
        mMaxFramesPerSec = maxFPS;
        mMinFrameCost = 1000 * 1000 / mMaxFramesPerSec;
        resetFrameDiscarder = true;
        Log.d(TAG, "set max fps:" + mMaxFramesPerSec + "," + mMinFrameCost + "," + mEnableDropFrame);
    }

    /**
     * minFPS must be non-zero; for example, 10 fps makes any gap above 100,000 µs get a midpoint
     * frame.
     */
    public void setMinFPS(int minFPS) {
        mMinFramesPerSec = minFPS;
        mMaxFrameCost = 1000 * 1000 / mMinFramesPerSec;
        Log.d(TAG, "set min fps:" + mMinFramesPerSec + "," + mMaxFrameCost + "," + mEnableDropFrame);
    }

    /**
     * A length of zero queues an empty buffer carrying flag, with pts 0, which release uses for
     * end of stream. A positive length copies at most one slot's capacity and queues it. Returns
     * false only when the end-of-stream dequeue gives no slot. After the data path, the array goes
     * back through onInputBufferConsumed even if queueing failed.
     */
    public boolean feedInputBuffer(byte[] buffer, int length, long presentationTimeUs, int flag) {
        int inBufferIndex =  -1;
        try {
            if(length == 0) {
                    inBufferIndex = mEncoder.dequeueInputBuffer(-1);
                    if (inBufferIndex >= 0) {
                        Log.e(TAG, "queue end of stream input buffer !");
                        mEncoder.queueInputBuffer(inBufferIndex, 0, 0, 0, flag);
                        return true;
                    } else {
                        Log.e(TAG, "queue input buffer time out!");
                        return false;
                    }
            }else if (length > 0) {
                inBufferIndex = mEncoder.dequeueInputBuffer(-1);
                if (inBufferIndex >= 0) {
                    ByteBuffer inputBuffer = encoderInputBuffers[inBufferIndex];
                    inputBuffer.clear();
                    int inBuffCap = inputBuffer.capacity();
                    int dataPos = 0;
                    if (length <= inBuffCap) {
                        inputBuffer.put(buffer, dataPos, length);
                        mEncoder.queueInputBuffer(inBufferIndex, 0, length, presentationTimeUs, flag);
                        inputCount += 1;
                        lastPTS = presentationTimeUs;
                    } else {
                        Log.d(TAG, "inBuffCap:" + inBuffCap + ",length:" + length);
                        inputBuffer.put(buffer, dataPos, inBuffCap);
                        mEncoder.queueInputBuffer(inBufferIndex, 0, inBuffCap, presentationTimeUs, flag);
                        inputCount += 1;
                        lastPTS = presentationTimeUs;
                        length -= inBuffCap;
                        dataPos += inBuffCap;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Resetting lastPTS makes the next frame count as a first frame, bypassing drop and
            // insert.
            lastPTS = -1;
        }
        onInputBufferConsumed(buffer);
        return true;
    }



    protected boolean mOutputDone;

    /**
     * Polls with no wait and returns INFO_TRY_AGAIN_LATER once nothing is ready. With endOfStream
     * set, it keeps polling until an output carries the end-of-stream flag and then returns -1, or
     * returns at once if that already happened. -10086 reports an exception.
     */
    @TargetApi(18)
    public int drainOutputBuffer(boolean endOfStream) {
        try {
            while (true) {
                int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 0);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    if (!endOfStream || mOutputDone) {
                        if (endOfStream) {
                            Log.d(TAG, "handle end of stream");
                        }
                        return encoderStatus;
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = mEncoder.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = mEncoder.getOutputFormat();
                    Log.d(TAG, "encoder output format changed: " + newFormat);
                } else if (encoderStatus < 0) {
                    Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else { // encoderStatus >= 0
                    encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                                " was null");
                    }
                    // Empty buffers, such as a bare end-of-stream marker, are not forwarded but
                    // are still released; position and limit confine the subclass to the valid
                    // bytes.
                    if (mBufferInfo.size != 0) {
                        encodedData.position(mBufferInfo.offset);
                        encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                        onOutputBufferDrained(encodedData, mBufferInfo);
                        lastDTS = mBufferInfo.presentationTimeUs;
                        outputCount += 1;
                    }
                    mEncoder.releaseOutputBuffer(encoderStatus, false);
                    // An end-of-stream flag seen during a normal drain returns -1 without setting
                    // mOutputDone; during the final drain it sets mOutputDone, so a later release
                    // does not resend it.
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.w(TAG, "reached end of stream unexpectedly");
                            return -1;
                        }
                        mOutputDone = endOfStream;
                        return -1;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "drain output exception");
            e.printStackTrace();
            lastDTS = -1;
            return -10086;
        }
    }

    public boolean isOutputDone() {
        return mOutputDone;
    }

    /**
     * Reports whether an HEVC encoder can be created, configured and started at 640x368, 600,000
     * bit/s and 20 fps with the colour format from ColorFormatUtil. A negative colour format
     * returns false without touching MediaCodec, and errors while stopping the test codec still
     * return true.
     */
    public static boolean testHevcCodec() {
        MediaCodec codec = null;
        int colorFormat = ColorFormatUtil.getColorFormat(true);
        if (colorFormat < 0) {
            return false;
        }
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
            MediaFormat videoMediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 640, 368);
            videoMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 600000);
            videoMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            videoMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
            videoMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec.configure(videoMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (codec != null) {
                codec.release();
            }
            return false;
        }

        try {
            codec.stop();
            codec.release();
            codec = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Under the codec lock, end of stream is sent unless it is already done, retried until
     * feedInputBuffer accepts it, and the output is drained until the codec returns the flag. Only
     * then is the codec stopped, released and cleared, and any exception is logged and swallowed.
     */
    @TargetApi(18)
    public void release() {
        Log.d(TAG, "releasing encoder objects");
        try {
            if (mEncoder != null) {
                synchronized (mCodecLock) {
                    if (!mOutputDone) {//没有标志流发送结束
                        while (!feedInputBuffer(null, 0, lastPTS, MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                        }//发送结束标志
                        drainOutputBuffer(true);//循环检测直到编码输出队列返回结束标志
                    }
                    mEncoder.stop();
                    mEncoder.release();
                    mEncoder = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void signalEndOfStream() {
    }

    /**
     * Receives each non-empty encoded buffer with its valid bytes between position and limit; the
     * buffer goes back to the codec right after this returns.
     */
    protected abstract void onOutputBufferDrained(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);

    protected abstract MediaFormat createMediaFormat();

    /**
     * Receives the array that was passed to feedInputBuffer once its data has been queued or the
     * attempt has failed.
     */
    protected abstract void onInputBufferConsumed(byte[] buffer);

    protected abstract boolean isVideoTrack();

    /**
     * A hook that initCodec runs after configure and before start; it does nothing here.
     */
    protected void beforeCodecStart() {
    }

    public void resetBitrate(int bitrate) {

    }
}
