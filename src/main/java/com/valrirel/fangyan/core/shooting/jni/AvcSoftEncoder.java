package com.valrirel.fangyan.core.shooting.jni;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import com.dravilix.encoder.codec.BaseEncoder;
import com.dravilix.encoder.codec.callback.FrameDropCallback;
import com.dravilix.encoder.entity.EncoderParams;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class AvcSoftEncoder extends BaseEncoder {

  private static final String TAG = "Yf_AvcSoftEncoder";
  private static final boolean VERBOSE = true;
  private long lastDTS = -1;
  private long mInstance = 0;
  private boolean running;
  /**
   * Static, so the value is shared by every instance. Once it is set, later constructors keep the
   * existing value, including any reduction made by checkBufferSize.
   */
  private static int quality = -1;
  private boolean adjustQuality;
  private Handler mHandler;

  public AvcSoftEncoder(EncoderParams params, FrameDropCallback callback,int quality,boolean isAdjust) {
    super(params);
    mEncoderCallback = callback;
    if (this.quality == -1) {
        this.quality = quality;
    }
    adjustQuality = isAdjust;
  }
    /**
     * Quality adjustment follows live mode. The default quality is 3 for live and 2 otherwise.
     */
    public AvcSoftEncoder(EncoderParams params, FrameDropCallback callback) {
        super(params);
        mEncoderCallback = callback;
        adjustQuality = mParams.isLive();
        if(quality == -1){
            quality = mParams.isLive() ? Constants.DEFAULT_SF_ENCODER_QUALITY_LIVE
                    : Constants.DEFAULT_SF_ENCODER_QUALITY_VOD;
        }
    }

  @Override public void initCodec() {
    Log.d(TAG, "start avcEncoder!");
    initEncoder(new WeakReference<>(this));
    startEncoder(mParams.isLive() ? Constants.TYPE_LIVE : Constants.TYPE_VOD, mParams.getFrameRate(), mParams.getIFrameInterval(),mParams.getBitrate(), mParams.getWidth(),mParams.getHeight(),quality);

    Log.d(TAG, "live:"+mParams.isLive()+",bitrate:"+mParams.getBitrate()+",width:"+mParams.getWidth()+",height:"+mParams.getHeight()+","+mParams.getIFrameInterval());
    lastPTS = lastDTS = -1;
    running = true;
    if (adjustQuality) {
        // new Handler() binds to the calling thread's Looper, so initCodec must run on a thread
        // that has one. The first buffer check comes 10 s in, then one runs every second.
        mHandler = new Handler();
        if(mParams.isLive()){// live mode: lower quality when the encoder buffer grows
            _startTimer();
        }
    }
  }

  private void _startTimer() {
    mHandler.postDelayed(mTimer, 10 * 1000);
  }

  private void _stopTimer() {
    if (mHandler != null)
      mHandler.removeCallbacks(mTimer);
  }

  private Runnable mTimer = new Runnable() {

    @Override public void run() {
      // The next check is posted before this one runs, so checks continue until _stopTimer.
      mHandler.postDelayed(mTimer, 1 * 1000);

        checkBufferSize();
    }
  };

    @Override
    public void onInputBufferConsumed(byte[] input) {

    }

    @Override
    public void onOutputBufferDrained(ByteBuffer outBuf, MediaCodec.BufferInfo bufferInfo) {

    }

    @Override
    public MediaFormat createMediaFormat() {
        return null;
    }

    boolean mStopped;
    @Override protected boolean isVideoTrack() {
        return true;
    }

    /**
     * This does nothing unless initCodec ran. stopEncoder is skipped when signalEndOfStream
     * already called it.
     */
    @Override public void release() {
    Log.d(TAG, "releasing encoder objects");
    if (!running) {
      return;
    }

    _stopTimer();

    if (!mStopped) stopEncoder();
    releaseEncoder();
    running = false;
    lastPTS = lastDTS = -1;
  }

  @Override protected void offerInternal(byte[] input, int size, long presentationTimeUs) {
    if (!running) {
      Log.w(TAG, "encoder is not started");
      return;
    }

    // The input array goes back to the callback for reuse once fillPicture returns, so it must not
    // be touched afterwards.
    fillPicture(input,presentationTimeUs);
    lastPTS = presentationTimeUs;
    mEncoderCallback.recycleVideoData(input);
  }

  /**
   * This restarts the encoder one quality step lower whenever its buffer size exceeds the
   * frame-rate value, for example 31 against 30 fps. Quality never drops below 1.
   */
  private void checkBufferSize() {
    if (getEncoderBufferSize() > mParams.getFrameRate() && quality > 1) {
      stopEncoder();
      quality--;
      Log.d(TAG, "restart encoder:" + quality);
      startEncoder(mParams.isLive() ? Constants.TYPE_LIVE : Constants.TYPE_VOD, mParams.getFrameRate(), mParams.getIFrameInterval(), mParams.getBitrate(), mParams.getWidth(),
          mParams.getHeight(), quality);
    }
  }


  @Override public void signalEndOfStream() {
    Log.d(TAG, "signal end of stream");
    mStopped = true;
    stopEncoder();
  }

  /**
   * The value is scaled by 1024 before reaching native, e.g. 800 becomes 819200.
   */
  @Override public void resetBitrate(int bitrate) {
    Log.d(TAG, "reset bitrate :" + (bitrate * 1024));
    setBitrate(bitrate * 1024);
  }

  /**
   * Called from native code with the weak reference handed to initEncoder.
   */
  private static void onDataEncode(Object object, int flags, byte[] data, long pts,
      long dts) {
    if (object == null) return;
    AvcSoftEncoder encoder = (AvcSoftEncoder) ((WeakReference) object).get();
    if (encoder.mEncoderCallback != null) {
      // A dts that does not increase is replaced with last + 1000, e.g. last 5000 and new 4000
      // gives 6000. The end-of-stream flag is exempt from this check.
      if (flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM && encoder.lastDTS >= dts){
        Log.e(TAG, "invalid encode pts: " + encoder.lastDTS + " >= " + dts);
        dts = encoder.lastDTS + 1000;
      }
      encoder.lastDTS = dts;
      // The end-of-stream flag with null data marks the output as done and is not forwarded.
      if (data == null && flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
        encoder.mOutputDone = true;
      } else {
          encoder.mEncoderCallback.onVideoEncode(flags, data.length, data, pts, dts);
      }
    }
  }

  private final native void initEncoder(Object object);

  private final native int startEncoder(int mode, int fps, float iinterval, int bitrate,
      int srcWidth, int srcHeight, int quality);

  private final native int stopEncoder();

  private final native int releaseEncoder();

  private final native void setBitrate(int bitrate);

  private final native int fillPicture(byte[] data,long pts);

  private final native int getEncoderBufferSize();
}
