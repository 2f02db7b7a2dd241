package com.valrirel.fangyan.core.shooting.jni;

import android.os.Handler;

import com.dravilix.encoder.codec.BaseVideoEncoder;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.interfaces.OnEncoderCallback;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.Log;

import java.lang.ref.WeakReference;

public class AvcSoftEncoderBak extends BaseVideoEncoder {

  private static final String TAG = "Yf_AvcSoftEncoder";
  private long lastDTS = -1;
  private long lastPTS = -1;
  private long mInstance = 0;
  private OnEncoderCallback mCallback;
  private boolean running;
  private int quality;

  public AvcSoftEncoderBak(OnEncoderCallback callback) {
    this.mCallback = callback;
  }

  /**
   * Repeated calls while running return true without restarting. Quality starts at 3 for mode 1
   * and 2 otherwise.
   */
  @Override public boolean start(Params params) {
    Log.d(TAG, "start avcEncoder!");
    if (running) return true;
    super.start(params);
    quality = params.getMode() == Constants.TYPE_LIVE ? Constants.DEFAULT_SF_ENCODER_QUALITY_LIVE
        : Constants.DEFAULT_SF_ENCODER_QUALITY_VOD;
    initEncoder(new WeakReference<>(this));
    // Width and height are swapped unless landscape, e.g. a 1280x720 frame in portrait is passed
    // as 720x1280.
    startEncoder(params.getMode(), params.getFrameRate(), params.getFrameIInterval(), params.getFrameBitRate() * 1024, params.isLandscape() ? params.getFrameWidth() : params.getFrameHeight(), params.isLandscape() ? params.getFrameHeight() : params.getFrameWidth(), quality);


    Log.d(TAG, "start avcEncoder!width:" + params.getFrameWidth() + ",height:" + params.getFrameHeight()+","+params.getFrameIInterval());
    lastPTS = lastDTS = -1;
    running = true;
    mHandler = new Handler();
    if(params.getMode() ==  Constants.TYPE_LIVE){
      _startTimer();
    }

    return true;
  }

  private Handler mHandler;

  private void _startTimer() {
    // The first buffer check comes after 10 s. Later checks come every second, and they run only
    // in mode 1.
    mHandler.postDelayed(mTimer, 10 * 1000);
  }

  private void _stopTimer() {
    mHandler.removeCallbacks(mTimer);
  }

  private Runnable mTimer = new Runnable() {

    @Override public void run() {
      mHandler.postDelayed(mTimer, 1 * 1000);
      checkBufferSize();
    }
  };

  @Override public boolean stop() {
    Log.d(TAG, "stop avcEncoder!");
    if (!running) return true;
    _stopTimer();
    stopEncoder();
    releaseEncoder();
    running = false;
    lastPTS = lastDTS = -1;
    return true;
  }

  @Override public void offer(byte[] data, int width, int height, int alignedWidth, long pts) {
    if (!running) {
      Log.w(TAG, "encoder is not started");
      return;
    }
    // Once a frame has been taken (lastPTS is -1 before that), a frame arriving less than 33,000
    // after the previous pts is dropped and its buffer recycled.
    if (lastPTS != -1 && pts > lastPTS && pts - lastPTS < 33 * 1000){
      Log.w(TAG, "compactly pts");
      mCallback.recycleVideoData(data);
      return;
    }
    // After the first frame, for a gap over 80,000, a copy of the frame is first offered at the
    // midpoint pts, so only this call hands data back. For example, last 0 and pts 100,000
    // inserts one at 50,000. Each recursion halves the remaining gap.
    if (lastPTS != -1 && pts - lastPTS > 80 * 1000) {
      offer(data.clone(), width, height, alignedWidth, (lastPTS + pts) / 2);
    }
    super.offer(data, width, height, alignedWidth, pts);
    // fillPicture is given scaleOutData rather than data, after super.offer has run.
    fillPicture(scaleOutData, pts);
    lastPTS = pts;
    mCallback.recycleVideoData(data);
  }

  private void checkBufferSize() {
      if (getEncoderBufferSize() > mParams.getFrameRate() && quality > 1){
          stopEncoder();
          quality--;
          Log.d(TAG, "restart encoder:" + quality);
          startEncoder(mParams.getMode(), mParams.getFrameRate(), mParams.getFrameIInterval(), mParams.getFrameBitRate() * 1024, mParams.isLandscape() ? mParams.getFrameWidth() : mParams.getFrameHeight(), mParams.isLandscape() ? mParams.getFrameHeight() : mParams.getFrameWidth(), quality);
      }
  }

  private static void onDataEncode(Object object, int flags, byte[] data, long pts, long dts) {
    if (object == null) return;
    AvcSoftEncoderBak encoder = (AvcSoftEncoderBak) ((WeakReference) object).get();
    if (encoder.mCallback != null) {
      // A dts that does not increase is replaced with last + 1000. Unlike AvcSoftEncoder, no
      // message type is exempt.
      if (encoder.lastDTS >= dts){
        Log.e(TAG, "invalid encode pts: " + encoder.lastDTS + " >= " + dts);
        dts = encoder.lastDTS + 1000;
      }
      encoder.lastDTS = dts;
      encoder.mCallback.onVideoEncode(flags, data.length, data, pts, dts);
    }
  }

  public void resetBitrate(int bitrate){
    Log.d(TAG, "reset bitrate :" + (bitrate * 1024));
    setBitrate(bitrate * 1024);
  }

  private final native void initEncoder(Object object);

  private final native int startEncoder(int mode, int fps, float iinterval, int bitrate,
      int srcWidth, int srcHeight, int quality);

  private final native int stopEncoder();

  private final native int releaseEncoder();

  private final native void setBitrate(int bitrate);

  private final native int fillPicture(byte[] data, long pts);

  private final native int getEncoderBufferSize();

}
