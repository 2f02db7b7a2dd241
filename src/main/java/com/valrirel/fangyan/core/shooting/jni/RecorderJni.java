/*
 * Wraps native methods for pixel format conversion, RGBA rotation, scaling, overlay, MixPcm and
 * others behind one shared instance from getInstance. The static initializer loads two native
 * libraries named by RecorderUtil when the class is first initialized. The instance drives a
 * converter whose use runs createConverter, then any number of convert or transformData calls,
 * then destroyConverter. The instance monitor and pendingConversions let destroyConverter wait for
 * conversions that are running or queued on the monitor. The static natives and getFlip are called
 * without the instance.
 */
package com.valrirel.fangyan.core.shooting.jni;

import com.dravilix.encoder.codec.AvcEncoder;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.utils.RecorderUtil;

import java.util.concurrent.atomic.AtomicInteger;

public class RecorderJni {
  private static final String         TAG                = "YfRecorderJni";

  private static final boolean        TEST               = false;

  /**
   * FORMAT_YV12 and FORMAT_YUV420P share the value 0, so code that receives the number cannot tell
   * them apart.
   */
  public static final int             FORMAT_YV12        = 0x00000000;

  public static final int             FORMAT_YUV420P     = 0x00000000;

  public static final int             FORMAT_YUV420SP    = 0x00000019;

  public static final int             FORMAT_NV21        = 0x0000001a;

  public static final int             FORMAT_RGBA        = 0x0000001c;

  /**
   * Rotation and flip values are distinct bits (1, 2, 4, 8), so getFlip can combine them with
   * bitwise OR.
   */
  public static final int             ROTATE_90          = 0x00000001;

  public static final int             ROTATE_270         = 0x00000002;

  public static final int             FLIP_HORIZONT      = 0x4;

  public static final int             FLIP_VERTICAL      = 0x8;

  private static final int            JNI_ERROR          = 0;

  private static final int            JNI_SUCC           = 1;


  public static final int ERR_RTMP_HANDSHAKE  = 0;

  public static final int ERR_CLOSE  = 1;

  public static final int ERR_RTMP_CLOSE  = 2;

  public static final int ERR_WRITEHEADER  = 3;

  public static final int ERR_RTMP_UPLOAD  = 4;

  public static final int ERR_MEM_ALLOC  = 5;

  public static final int ERR_NEW_VIDEOSTREAM = 6;

  public static final int ERR_NEW_AUDIOSTREAM = 7;

  public static final int ERR_WRITE_MP4 = 8;

  public static final int ERR_CREATE_MP4 = 9;

  private static RecorderJni sInstance;

  private int mNativeContext;

  private Parameters mParams;

  /**
   * Creates the single instance on first use; the check is repeated inside the lock so two racing
   * first callers still get one object. The lock is the TAG string literal, shared with any other
   * code that synchronizes on the same literal.
   */
  public static final RecorderJni getInstance(){
    if(sInstance == null){
      synchronized(TAG){
        if(sInstance == null){
          sInstance = new RecorderJni();
        }
      }
    }
    return sInstance;
  }
  
  private RecorderJni(){
  }

  /**
   * Returns true only when the native call returns exactly 0, and logs the outcome with every
   * argument.
   */
  public final boolean createConverter(int frameWidth,int frameHeight,int srcFormat,int dstFormat,int fileType,int oriHeight,int scaleWidth,int scaleHeight,int rotateCnt){
    boolean result = false;
    Log.d("YfRecorderJni","before createConverter");
    final int res = CreateFormatConverter(frameWidth, frameHeight,srcFormat, dstFormat,fileType, oriHeight, scaleWidth, scaleHeight,rotateCnt);
    result = (res == 0);
    Log.w(TAG, "createConverter: "+ this+ " " +frameWidth+ " "+ frameHeight+ " " + srcFormat+ " "+ dstFormat + " " +fileType + " " + result);
    return result;
  }
  

  /**
   * pendingConversions counts the conversions, raised before the monitor is taken. A
   * destroyConverter that finds it above 0 keeps waiting until every pending conversion has run,
   * lowered it and called notifyAll.
   */
  private final AtomicInteger pendingConversions = new AtomicInteger();
  public final boolean convert(byte[] y, byte[] result){
    // Raised before synchronized, so a conversion blocked behind destroyConverter is already
    // counted; a count of 1 keeps destroyConverter waiting until this call lowers it to 0 and
    // notifies.
    pendingConversions.incrementAndGet();
    final int res;
    synchronized (this) {
      res = PixelformatConvert(y, result);
      pendingConversions.decrementAndGet();
      notifyAll();
    }
    // Any non-negative native result counts as success, unlike createConverter, which requires
    // exactly 0.
    return res >= 0;
  }

  public final boolean transformData(int formatSrc, int rotateSrc, int widthSrc, int heightSrc,
                final int leftSrc, final int topSrc, final int rightSrc, final int bottomSrc,
                final int widthDst, final int heightDst, byte[] yuvSrc, byte[] yuvDst,
                int width, int height){
    // Counted and notified exactly as in convert, so destroyConverter also waits for this call.
    pendingConversions.incrementAndGet();
    final int res;
    synchronized (this) {
      res = ImgConvert(formatSrc, rotateSrc, widthSrc, heightSrc, leftSrc, topSrc, rightSrc, bottomSrc, widthDst, heightDst,yuvSrc, yuvDst);
      pendingConversions.decrementAndGet();
      notifyAll();
    }
    return res >= 0;
  }

  /**
   * Runs the native teardown only once the count is 0; each wait releases the monitor so
   * conversions blocked at synchronized can proceed.
   */
  public final synchronized void destroyConverter(){
    Log.w(TAG, "destroyConverter: "+ this);
    while (pendingConversions.get() > 0) {
      try {
        wait();
      } catch (InterruptedException ex) {
        // The interrupt flag is set again and the loop keeps waiting until the count reaches 0.
        Thread.currentThread().interrupt();
      }
    }
    DestroyConverter();
    Log.w(TAG, "destroyConverter finish");
  }

  /**
   * Public entry point for the private native RotateRGBA, passing every argument unchanged.
   */
  public final int RotateRGBAProxy(byte[]src, byte[]dst, int frameWidth, int frameHeight, int diff, int flip){
    return RotateRGBA(src, dst, frameWidth, frameHeight, diff, flip);
  }

  private final native int RotateRGBA(byte[]src, byte[]dst, int frameWidth, int frameHeight, int diff, int flip);

  private final native int  ImgConvert(int formatSrc, int rotateSrc, int widthSrc, int heightSrc,
          final int leftSrc, final int topSrc, final int rightSrc, final int bottomSrc,
          final int widthDst, final int heightDst, byte[] yuvSrc, byte[] yuvDst);

  private final native int  CreateFormatConverter(int frameWidth,int frameHeight,int srcFormat,int dstFormat,
          int fileType,int oriHeight,int scaleWidth,int scaleHeight,int rotateCnt);

  private final native int  PixelformatConvert(byte[] data,byte[] result);

  private final native void DestroyConverter(); 

  public static final native int I420ToRGBA(int width, int height, int[] pixels,
                                            byte[]i420);
  public static final native int RGBAToI420(int width, int height, byte[]rgba, byte[]i420);

  public static final native int ScaleRGBA(int src_width, int src_height, int szDst, int method,
                                            byte[]in_rgba, byte[]out_rgba);

  public static final native int ScaleI420(int src_width, int src_height, int dst_width, int dst_height,
                                            byte[]i420, byte[]out_i420);

  public static final native String sdkAuth(String inData);
  public static final native int MixPcm(byte[] audioA, byte[] audioB, int bytesSize, byte[] audioDst);
  public static final native void getVideoSizeBySps(byte[] sps, int[] widtHight);
  public static final native int  nativeGlInitPbo(int width, int height);
  public static final native int  nativeGlReadPixels(int[] ids, byte[] yuv, int width, int height, int align);

  public static final native int ImgOverlay(int width, int height, byte[] pixels, int overlay_width, int overlay_height,
          byte[] overlay_pixels, int overlay_x, int overlay_y, byte[] out_pixels, int dst_format);

  /**
   * Instance-level entry to the static native ImgOverlay, with arguments passed unchanged.
   */
  public final int ImgOverlayProxy(int width, int height, byte[] pixels, int overlay_width, int overlay_height,
          byte[] overlay_pixels, int overlay_x, int overlay_y,byte[] out_pixels, int dst_format){
    return ImgOverlay(width, height, pixels, overlay_width, overlay_height, overlay_pixels, overlay_x, overlay_y, out_pixels, dst_format);
  }

  static {
    // If either library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError during
    // class initialization and none of the natives can be used.
    final String name = RecorderUtil.getFfmpegSoName();
    Log.v("YfRecorderJni", "################# load so: " + name);
    System.loadLibrary(name);
    final String name2 = RecorderUtil.getMuxerSoName();
    Log.v("YfRecorderJni", "################# load so: " + name2);
    System.loadLibrary(name2);
  }



  /**
   * Delegates to AvcEncoder.probeColorFormat, so the value is whatever that probe reports.
   */
  public static final int getDstFormat() {
    return AvcEncoder.probeColorFormat();
  }

  /**
   * Front camera, vertical: FLIP_VERTICAL (8) at a 90 degree orientation, else FLIP_HORIZONT (4).
   * Front landscape: 0. Back vertical: 4|1 = 5 at 90 degrees, else 4|2 = 6. Back landscape:
   * ROTATE_90 (1).
   */
  public static final int getFlip(boolean front, boolean vertical) {
    final int degree = RecorderUtil.getCameraOrientation(vertical);
    if(front) {
      if(vertical) {
        return ((degree == 90) ? FLIP_VERTICAL : FLIP_HORIZONT);
      } else {
        return 0;
      }
    } else {
      if(vertical) {
        return ((degree == 90) ? RecorderJni.FLIP_HORIZONT | RecorderJni.ROTATE_90 : RecorderJni.FLIP_HORIZONT | RecorderJni.ROTATE_270);
      } else {
        return (RecorderJni.ROTATE_90);
      }
    }
  }
}
