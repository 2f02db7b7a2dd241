package com.valrirel.fangyan.core.shooting.jni;

import android.os.Handler;
import android.os.Message;

import com.dravilix.encoder.edit.NativeMuxerWrapper;
import com.dravilix.encoder.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class NativeMuxer {

  private static final String TAG = "Yf_NativeMuxer";
  private static final boolean TEST = false;
  private long mInstance = 0;
  NativeMuxerWrapper mMuxCallback;
  /**
   * Native calls return 1 on success, and the wrappers below map that result to a boolean.
   */
  private static final int JNI_SUCC = 1;
  private Parameters mParams;

  public final boolean stop_() {
    Log.w(TAG,"stop: "+this);
    return stop() == JNI_SUCC ? true : false;
  }

  public final boolean release_(boolean useMuxer) {
    Log.w(TAG,"release: "+this);

    // With useMuxer false, the native release is skipped and true is returned.
    return (useMuxer == false) ? true : release() == JNI_SUCC ? true : false;
  }

  public final boolean start_( NativeMuxerWrapper callback,int encoderMode) {
      // encoderMode is passed to native start as its mode.
      Log.w(TAG,"start: "+this+",编码模式:"+encoderMode);
      mMuxCallback = callback;
    return start(encoderMode) == JNI_SUCC ? true : false;
  }

  public final boolean sendFrameData_(int flags, int size, byte[] data, long pts, long dts) {


    return sendFrameData(flags,size,data,pts,dts) == JNI_SUCC ? true : false;

  }

  public final boolean setParameters_(Parameters params) {
    mParams = params;
    Log.w(TAG,"set params: "+params);

    return setParameters(params) == JNI_SUCC ? true : false;
  }
  public final boolean sendAudioData_(int flags, int size, byte[] data, long pts, long dts, int channel) {

    return sendAudioData(flags, size,data,pts,dts,channel) == JNI_SUCC ? true : false;

  }

  public final int getBufferMs() {
    return getPktBufferMs();
  }

  /**
   * videoOnly true drops only the queued video (0), false drops every queued packet (1).
   * onBufferOverflow is notified in both cases.
   */
  public final void dropFrames(boolean videoOnly) {
    dropPkts(videoOnly ? 0 : 1);
    if (mMuxCallback != null) mMuxCallback.onBufferOverflow();
  }

  public NativeMuxer() {
    // RecorderJni.getInstance() is called before init registers the weak self reference with
    // native code.
    RecorderJni.getInstance();
    init(new WeakReference<>(this));
  }

  /**
   * This releases the native muxer when the object is collected.
   */
  protected void finalize() throws Throwable {
    release_(true);
  };

  //-- callback from native --
  private static void onMuxStart(Object weak, String url) {
    Log.w(TAG,"onMuxStart: url="+url);
    if (weak == null) return;
    final NativeMuxer muxer = (NativeMuxer) ((WeakReference) weak).get();
    if (muxer.mMuxCallback != null) muxer.mMuxCallback.onStarted(url);
  }

  /**
   * After an error, the callback is cleared, so later native events reach no listener until start_
   * sets a new one.
   */
  private static void onMuxError(Object weak, int err, String errMsg) {
    Log.w(TAG,"onMuxError: err="+err+" detail="+errMsg);
    if (weak == null) return;
    final NativeMuxer muxer = (NativeMuxer) ((WeakReference) weak).get();
    if (muxer.mMuxCallback != null) {
      muxer.mMuxCallback.onMuxError(err, errMsg);
      muxer.mMuxCallback = null;
    }
  }

  private static void onMuxUploadSpeed(Object weak, int speed) {
    Log.w(TAG,"onMuxUploadSpeed: speed="+speed);
    if (weak == null) return;
    final NativeMuxer muxer = (NativeMuxer) ((WeakReference) weak).get();
    if (muxer.mMuxCallback != null) muxer.mMuxCallback.onUploadSpeed(speed);
  }
  private static void onMuxSuccess(Object weak) {
      Log.w(TAG,"onMuxSuccess");
      if (weak == null) return;
      final NativeMuxer muxer = (NativeMuxer) ((WeakReference) weak).get();
      if (muxer.mMuxCallback != null) muxer.mMuxCallback.onMuxSuccess();
  }

  /**
   * After a finish, the callback is cleared, so later native events reach no listener until start_
   * sets a new one.
   */
  private static void onMuxFinished(Object weak, String url, int sizeKb) {
      Log.w(TAG,"onMuxFinished: url="+url);
      if (weak == null) return;
    final NativeMuxer muxer = (NativeMuxer) ((WeakReference) weak).get();
    if (muxer.mMuxCallback != null) {
      muxer.mMuxCallback.onMuxFinished(url, sizeKb);
      muxer.mMuxCallback = null;
    }
  }

  private native int setParameters(Parameters paramters);

  private native int start(int mode);

  private native int sendFrameData(int flags, int size, byte[] data, long pts, long dts);
  private native int sendAudioData(int flags, int size, byte[] data, long pts, long dts, int channel);

  private native int stop();

  private native int release();

  private native void init(Object object);

  private native int getPktBufferMs();

  private native void dropPkts(int drop);

  public static final int RECORD_MSG_IP_ADDR = 100;
  /**
   * The Handler is created while the object is constructed, so messages are handled on the
   * constructing thread's Looper.
   */
  private EventHandler mEventHandler = new EventHandler();

  /**
   * Native events are re-posted to mEventHandler, so listeners see them on that Looper rather than
   * the native thread.
   */
  private static void postEventFromNative(Object weak, int what, int arg1,
      int arg2, Object obj) {
    Log.d(TAG,"native info :"+what +","+arg1);
    if (weak == null) {
      return;
    }

    NativeMuxer muxer = (NativeMuxer) ((WeakReference) weak).get();
    if (muxer.mEventHandler != null) {
      Message m = muxer.mEventHandler.obtainMessage(what, arg1, arg2, obj);
      muxer.mEventHandler.sendMessage(m);
    }
  }

  private class EventHandler extends Handler {

    public EventHandler() {

    }

    @Override public void handleMessage(Message msg) {
      // Only RECORD_MSG_IP_ADDR is forwarded, and every other message id is ignored.
      switch (msg.what) {
        case RECORD_MSG_IP_ADDR:
          Log.d(TAG, "connected ip:" + msg.arg1);
          if (mMuxCallback != null) mMuxCallback.onMuxInfo(msg.what, msg.arg1, msg.arg2, msg.obj);
          break;
      }
    }

  }

  /**
   * Separate counters number the frame__N and audio__N files, each starting at 0.
   */
  private int fIndex = 0;
  private int aIndex = 0;

  private boolean writeFile(boolean frame, int len, byte[] data) {
    File filePath = new File(mParams.saveDir);
    File file =
        new File(filePath, frame ? "frame__" + ((fIndex++)) : "audio__" + ((aIndex++)));

    if (!filePath.exists()) {
      filePath.mkdirs();
    }
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e1) {
        e1.printStackTrace();
      }
    }
    FileOutputStream fout = null;
    try {
      //得到文件输出流
      fout = new FileOutputStream(file);
      //写需要写的数据
      fout.write(data, 0, len);
      return true;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      //最后关闭文件
      if (fout != null) {
        try {
          fout.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return true;
  }
}
