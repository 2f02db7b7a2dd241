package com.valrirel.fangyan.core.shooting.jni;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class Audioproc {

  private static final String TAG = "Yf_audioProc";
  private long mInstance = 0;
  private boolean mbAec = true;
  private int mAecLevel = 1;
  private boolean mbNs = true;
  private int mNsLevel = 2;
  private boolean mbAgc = false;
  private int mAgcLevel = 8;
  private int mFrameLen;
  private int mSamplerate = 48000;
  private int mChannels = 1;
  private int mAecDelay = 120;
  private boolean mbHighpass = true;
  private boolean mbLevelController = false;
  private int mVadLevel = 2;
  private boolean mbDelayAgnostic = true;
  private boolean mbExtendedFilter = false;
  private boolean mbExperimentalNs = false;
  private boolean mbRefinedAdaptiveFilter = true;
  private boolean mbVad = false;
  /**
   * Option ids accepted by setOption; the value is passed to the native side unchanged.
   */
  public static final int KEY_DELAY = 1000;
  public static final int KEY_AGC_VOLUME = 1001;
  public static final int KEY_NS_LEVEL = 1002;
  public static final int KEY_AEC_LEVEL = 1003;
  private Handler mHandler;
  private HandlerThread mHandlerThread;
  private boolean mCallbackMode;
  private AudioProcessCallback mCallback;

  /**
   * audioProcessInit runs only after every constructor argument has been stored in its field.
   */
  public Audioproc(boolean bAec, boolean bAgc, boolean bNs, boolean bVad, int aecDelay,
      int agcLevel, int nsLevel, int frameLenMs, int samplerate, int channels) {
    mbAec = bAec;
    mbAgc = bAgc;
    mbNs = bNs;
    mbVad = bVad;
    mAecDelay = aecDelay;
    mAgcLevel = agcLevel;
    mNsLevel = nsLevel;
    mFrameLen = frameLenMs;
    mSamplerate = samplerate;
    mChannels = channels;
    audioProcessInit();
  }

  public int setOption(int optId, int optValue) {
    return audioSetOption(optId, optValue);
  }

  /**
   * Runs one at a time with release, from whichever thread, so the native state is never cleared
   * under a running call.
   */
  public synchronized int process(byte near[], byte far[], byte out[], int near_len, int far_len, int out_len, int work_mode, int[] frameInfo){
    return audioProcess(near, far, out, near_len, far_len, out_len, work_mode, frameInfo);
  }
  /**
   * Native state is cleared first, after a running process call or timer tick has ended. The
   * handler thread exists only after setRemoteAudioInputWithCallback. On API 18 and later,
   * quitSafely lets messages that are already due still run; older releases drop all pending
   * messages. No tick runs the callback once this returns.
   */
  public final synchronized void release() {
    audioProcessClear();
    if (mHandlerThread != null) {
      mHandler.removeCallbacksAndMessages(null);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        mHandlerThread.quitSafely();
      } else {
        mHandlerThread.quit();
      }
      mHandler = null;
      mHandlerThread = null;
    }
  }
  /**
   * Starts a dedicated thread at urgent-audio priority. The first onProcessAudio tick comes 10 ms
   * later.
   */
  public void setRemoteAudioInputWithCallback(AudioProcessCallback callback) {
    mCallback = callback;
    mCallbackMode = true;
    mHandlerThread = new HandlerThread("audioProcess_thread", Process.THREAD_PRIORITY_URGENT_AUDIO);
    mHandlerThread.start();
    mHandler = new Handler(mHandlerThread.getLooper());
    mHandler.postDelayed(mTimer, 10);
  }

  public boolean isCallbackMode() {
    return mCallbackMode;
  }

  /**
   * The next tick is posted before the callback runs, so a slow callback does not stretch the 10
   * ms period. Ticks stop once release() nulls the handler and thread; a tick holds this
   * instance, so release waits for it.
   */
  private Runnable mTimer = new Runnable() {

    @Override public void run() {
      synchronized (Audioproc.this) {
        if (mCallback != null && mHandler != null & mHandlerThread != null) {
          mHandler.postDelayed(mTimer, 10);
          mCallback.onProcessAudio();
        }
      }
    }
  };

  private native void audioProcessInit();

  private native void audioProcessClear();

  private native int audioSetOption(int optId, int optValue);

  private native int audioProcess(byte near[], byte far[], byte out[], int near_len, int far_len,
      int out_len, int work_mode, int[] frameInfo);

  public interface AudioProcessCallback {
    void onProcessAudio();
  }

  static { System.loadLibrary("yf_audio_preprocessing"); }

}
