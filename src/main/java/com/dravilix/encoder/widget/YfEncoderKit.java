/*
 * Ties a capture device, an encoder and a muxer into one recorder that pushes to a live URL or
 * writes a local recording, and reports progress to a RecordMonitor. Raw audio and video from
 * DeviceManager arrive in mOnDeviceCallback and go to Encoder; encoded output comes back through
 * EncoderCallbackContainer and is handed to the muxer while mStopped is false. A live start first
 * queries server config, then may resolve the URL by HTTP DNS or wrap it for UDP before
 * startRecordNormal starts the muxer and enters STATE_RECORD_PREPARING. The main muxer's
 * onMuxStart then starts the encoder and device and enters STATE_RECORDING, and muxer errors can
 * trigger delayed reconnects. The camera opens only once openCamera has a surface and the activity
 * is between onResume and onStop, while a one-second handler timer reports elapsed time and frame
 * statistics.
 */
package com.dravilix.encoder.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;

import com.valrirel.fangyan.core.shooting.jni.RecorderJni;
import com.dravilix.auth.YfAuthentication;
import com.dravilix.auth.YfSDKAuth;
import com.dravilix.encoder.codec.BaseEncoder;
import com.dravilix.encoder.config.ConfigQuery;
import com.dravilix.encoder.edit.DeviceManager;
import com.dravilix.encoder.edit.Encoder;
import com.dravilix.encoder.edit.NativeMuxerWrapper;
import com.dravilix.encoder.entity.EncoderConfig;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.interfaces.OnCameraCallback;
import com.dravilix.encoder.interfaces.OnDrawFrameCallback;
import com.dravilix.encoder.interfaces.OnEncoderCallback;
import com.dravilix.encoder.interfaces.RawFrameCallback;
import com.dravilix.encoder.utils.DeviceTools;
import com.dravilix.encoder.utils.FrameStatistics;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.utils.RecorderUtil;
import com.dravilix.net.K2PRunInfo;
import com.dravilix.net.K2Pagent;

import java.io.File;

public class YfEncoderKit {
    private static final String TAG = "YfEncoderKit";

    public static final boolean TEST = false;

    /**
     * 直播，点播
     */
    public static final int MODE_VOD = 0;
    /**
     * Only MODE_LIVE sends startRecord through the server config query; any other mode starts the
     * muxer directly.
     */
    public static final int MODE_LIVE = 1;

    /**
     * 硬编，软编
     */
    public static final int ENCODER_SF = 1;
    /**
     * getEncodeMode returns true only when the stored encoder mode equals ENCODER_HW.
     */
    public static final int ENCODER_HW = 0;

    /**
     * 错误信息
     */
    public static final int ERR_CAMERA = 1;
    /**
     * onMuxError stops recording only for ERR_MUX and ERR_MUX_START; other muxer codes are
     * reported but leave recording running.
     */
    public static final int ERR_MUX = 2;
    public static final int ERR_SYSTEM = 3;
    public static final int ERR_MUX_START = 4;
    public static final int ERR_MUX_END = 5;
    /**
     * Raised by startRecordNormal in live mode when neither the app ID nor the URL passes
     * authentication.
     */
    public static final int ERR_AUTH_FAILED = 6;

    /**
     * 模式
     */
    public static final int STATE_UNKNOWN = -2;
    /**
     * mRecordState only ever holds ERROR, IDLE, PREPARED, RECORD_PREPARING or RECORDING;
     * STATE_UNKNOWN appears only as the old state in the first callback from setRecordMonitor.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARED = 1;
    /**
     * Entered once the muxer start call returns true; the main muxer's onMuxStart moves it on to
     * STATE_RECORDING, and isRecording treats both states as recording.
     */
    public static final int STATE_RECORD_PREPARING = 2;
    public static final int STATE_RECORDING = 3;

    public static final int EVENT_RETURN_LAST_SMOOTHING_BITRATE = 100;
    public static final int EVENT_INCREASE_BITRATE = 101;
    public static final int EVENT_DECREASE_BITRATE = 102;
    public static final int EVENT_BUFFER_INCREASING = 104;

    public static final int EVENT_NONE = -100;

    /**
     * INFO
     */
    public static final int INFO_IP = 100;
    /**
     * Info codes reach RecordMonitor.onInfo through notifyInfo; codes raised inside the muxer are
     * forwarded unchanged by MuxerCallbackContainer.onInfo, so they share this numbering.
     */
    public static final int INFO_DROP_FRAMES = 101;
    public static final int INFO_PUSH_SPEED = 102;
    public static final int INFO_FRAME = 103;
    public static final int INFO_BITRATE_CHANGED = 104;
    public static final int INFO_CURRENT_BUFFER = 105;
    /**
     * arg1 is mRecordTime, raised by one on each timer tick while the recorder timer is enabled.
     */
    public static final int INFO_TIME_UPDATE = 106;
    public static final int INFO_ADAPTIVE_BITRATE_CALLBACK = 107;
    public static final int INFO_PREVIEW_SIZE_CHANGED = 108;
    public static final int INFO_FIRST_VIDEO_FRAME_AVAILABLE = 109;
    public static final int INFO_FIRST_VIDEO_FRAME_SENT_TO_ENCODER = 110;

    /**
     * Sent by stopRecord after teardown with arg1 set to the device pts, cast to int and then
     * divided by 1000.
     */
    public static final int INFO_STOP_VIDEO_FRAME = 111;

    /**
     * arg1 is the UDP agent's bandwidth times 8 divided by 1000 and arg2 the loss value, both as
     * the agent reports them.
     */
    public static final int INFO_UDP_SPEED = 112;
    public static final int INFO_UDP_MSG = 113;

    public static final int INDEX_AUTO_ADJUST_BITRATE = 35;
    public static final int INDEX_UDP_PUSH = 34;

    /**
     * The audio-only constructor uses STREAM_TYPE_AUDIO_ONLY and the full constructor
     * STREAM_TYPE_NORMAL; setStreamType can override either.
     */
    public static final int STREAM_TYPE_NORMAL = 0;
    public static final int STREAM_TYPE_VIDEO_ONLY = 1;
    public static final int STREAM_TYPE_AUDIO_ONLY = 2;

    /**
     * Gates forwarding of encoded audio and video to the muxer. stopRecord sets it in live mode,
     * _stopRecord sets it in both modes, and only the main muxer's onMuxStart clears it.
     */
    private boolean mStopped;

    public enum YfFilterType {
        NONE, BEAUTY, BEAUTY_LOW, BEAUTY_MID, LOGO;
    }

    private YfFilterType[] mFilterType = {YfFilterType.NONE};
    private YfFilterType[] cacheType = {YfFilterType.NONE};

    /**
     * Owns camera, microphone, filters and the presentation clock; its raw-data and filtered-frame
     * callbacks arrive in mOnDeviceCallback.
     */
    private DeviceManager mDevice;
    /**
     * Encoded output of this encoder comes back through mMainEncoderCallback.
     */
    private Encoder mEncoder;
    /**
     * Its start, error, speed and buffer events arrive at mMuxerCallback, which drives the record
     * state.
     */
    private NativeMuxerWrapper mMuxer;
    private RecordMonitor mRecordMonitor;
    private ConfigQuery mYfConfig;
    /**
     * Current transport choice, seeded by enableUDP and replaced by server config, or by the
     * mInitialParams baseline when a query fails.
     */
    private boolean mEnableUdp;
    private boolean mEnableHttpDns;
    /**
     * The URL as the caller set it. mParams' URL can be replaced by a DNS or UDP URL, so each
     * start path first resets mParams to this value.
     */
    private String mOriginLiveUrl;
    private boolean mEnableAudioPlay;//是否允许播放观众观看的连麦音频
    private EncoderCallbackContainer mMainEncoderCallback;
    private EncoderCallbackContainer mSecondEncoderCallback;

    private boolean mDefaultFrontCamera = false;

    /**
     * context && handler
     */
    private Context mContext;
    /**
     * Created with no looper argument, so it binds to the constructing thread's looper; the timer,
     * delayed config queries and first-frame notices run there.
     */
    private Handler mHandler;

    /**
     * status
     */
    private int mRecordState = STATE_IDLE;
    /**
     * Previous state, passed alongside the new one to onStateChanged.
     */
    private int mOldState = STATE_IDLE;

    /**
     * 传入
     */
    private Params mParams;
    private GLSurfaceView mGlSurfaceView;
    /**
     * Set by storeState when the app goes to the background mid-recording with restart true;
     * restoreState then calls startRecord, and a successful startRecordNormal clears it.
     */
    private boolean mNeedAutoRecord = false;
    /**
     * When true, a failed config query keeps the current bitrate instead of restoring the
     * baseline, and ongoing recording is judged only by the DNS and UDP flags.
     */
    private boolean adjustQualityAuto;
    /**
     * When true, stopping the timer or disabling the recorder timer puts mRecordTime back to 0.
     */
    private boolean mAutoResetTimer = true;//默认自动重置

    /**
     * 时间戳
     */
    private int mRecordTime = 0;
    private long mLastDts;

    /**
     * 生命周期状态
     */
    private boolean mActivityPrepared = true;
    /**
     * The camera opens only when this flag, set by openCamera with a non-null view, and
     * mActivityPrepared, true until onStop and again after onResume, are both true.
     */
    private boolean mSurfacePrepared;

    /**
     * 暂停推流
     */
    private boolean mAudioPaused = false;
    private boolean mVideoPaused = false;

    /**
     * Fetched in the constructor and held for the kit's lifetime.
     */
    private RecorderJni mJni;
    /**
     * fields for adaptive stream.
     */
    private int currentBitrate;
    /**
     * currentBitrate is the rate in effect, lastBitrate the one before the latest restartEncoder
     * change, defaultBitrate what startRecordNormal resets currentBitrate to, and minBitrate the
     * floor handed to the muxer's auto quality.
     */
    private int lastBitrate;
    private int defaultBitrate;
    private int minBitrate;

    private static final int MAX_OVER_LOAD_COUNT = 5;

    /**
     * Static, so the full constructor's lowering to min(15, frameRate) carries over to every later
     * instance and is never raised back.
     */
    private static int MIN_FRAME_RATE = 15;

    /**
     * These three counters are zeroed in onMuxStart at the start of each push.
     */
    private int encodeSpeedAbnormalCount = 0;
    private int framerateAbnormalCount = 0;
    private int pushSpeedAbnormalCount = 0;
    /**
     * Last buffer length in milliseconds, kept so INFO_CURRENT_BUFFER fires only when the value
     * changes.
     */
    private int currentBuffer;
    private int availableFramePerSec = 0;

    /**
     * Runs once a second from the constructor until release: reports elapsed time when the
     * recorder timer is on, then frame statistics for the window that just ended.
     */
    private Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            // Rescheduled before the work, so the tick keeps repeating every second until
            // _stopTimer removes it.
            mHandler.postDelayed(this, 1000);
            if (mEnableRecorderTimer) {
                notifyInfo(INFO_TIME_UPDATE, ++mRecordTime, 0, null);
            }
            // arg1 is the packets counted since the last sample and arg2 their average size;
            // sample() below opens the next one-second window.
            notifyInfo(INFO_FRAME, mFrameCounter.getPacketsSinceSample(), mFrameCounter.getAverageSize(), null);
            Log.verbose(TAG, "sent frames per second：" + mFrameCounter.getFramesSinceSample());
            Log.verbose(TAG, "available frames per second：" + mFrameCounter.getPacketsSinceSample() + "," + mFrameCounter.getAverageSize());
            mFrameCounter.sample();
        }
    };

    /**
     * Shared counter: encoded frames are added by the encode callbacks, surface packets by
     * onSurfaceFrameAvailable, and the timer samples it.
     */
    private FrameStatistics mFrameCounter;
    /**
     * Caller baseline holding the bitrate from changeMode and the UDP and HTTP DNS flags; onFailed
     * compares current settings to it and restores from it.
     */
    private Params mInitialParams;

    // ///////////////////////////////初始化//////////////////////////////////

    private YfEncoderKit(Context context, String recordDir, int type) {
        mContext = context;
        final ActivityManager activityManager =
            (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        Log.d(TAG, "ES VERSION:" + configurationInfo.reqGlEsVersion);

        RecorderUtil.initRecordUtil(recordDir);
        mJni = RecorderJni.getInstance();

        Log.d(TAG, "EncoderKitVersion:" + DeviceTools.getVersionInfo());
        mHandler = new Handler();

        mMainEncoderCallback = new EncoderCallbackContainer();
        mEncoder = new Encoder(mMainEncoderCallback);
        mDevice = new DeviceManager(mContext, mOnDeviceCallback);
        // Created as the main callback; only main callbacks change record state or connection
        // flags.
        mMuxerCallback = new MuxerCallbackContainer(true);
        mMuxer = new NativeMuxerWrapper(mMuxerCallback, mContext);

        mParams = new Params();
        mParams.setStreamType(type);
        mInitialParams = new Params();
        mYfConfig = new ConfigQuery(mContext, mYfConfigCallback);
        mFrameCounter = FrameStatistics.getInstance();
        // Sampling here opens the first counting window before the first timer tick.
        mFrameCounter.sample();
        _startTimer();
    }

    /**
     * enablePushVideo(false) also sets STATE_PREPARED, so an audio-only kit passes
     * startRecordNormal's state check without opening a camera.
     */
    public YfEncoderKit(Context context, String recordDir) {
        this(context, recordDir, STREAM_TYPE_AUDIO_ONLY);
        enablePushVideo(false);
    }

    public YfEncoderKit(
            Context context, String recordDir, int previewWidth, int previewHeight,
            int outputWidth, int outputHeight,
            boolean hardware, int frameRate) {
        // Output width and height go through RecorderUtil.adjustOutputSize before they are stored;
        // preview size is stored unchanged.
        this(context, recordDir, STREAM_TYPE_NORMAL);
        mParams.setPreviewWidth(previewWidth);
        mParams.setPreviewHeight(previewHeight);
        mParams.setFrameRate(frameRate);
        mParams.setEncoderMode(hardware ? ENCODER_HW : ENCODER_SF);
        outputWidth = RecorderUtil.adjustOutputSize(outputWidth);
        outputHeight = RecorderUtil.adjustOutputSize(outputHeight);
        mParams.setFrameSize(outputWidth, outputHeight);
        // For example frameRate 10 lowers MIN_FRAME_RATE from 15 to 10, while 25 leaves it at 15.
        MIN_FRAME_RATE = Math.min(MIN_FRAME_RATE, frameRate);
    }

    public void setStreamType(int streamType) {
        mParams.setStreamType(streamType);
    }

    public static boolean canUsingHardEncoder() {
        return !DeviceTools.shouldUseSfEncoder();
    }

    @Deprecated
    public static boolean canUsingFilter() {
        return true;
    }

    public String getCaptureDir() {
        return RecorderUtil.getCaptureDirectory();
    }

    public String getVodDirectory() {
        return RecorderUtil.getVodDirectory();
    }

    /**
     * 设置录制状态的回调
     *
     * @param monitor
     */
    public YfEncoderKit setRecordMonitor(RecordMonitor monitor) {
        // The new monitor is called at once with STATE_UNKNOWN as old state and the current state,
        // so it learns the starting state without polling; returns this for chaining.
        mRecordMonitor = monitor;
        // 初次回调
        if (monitor != null) {
            monitor.onStateChanged(getMode(), STATE_UNKNOWN, getRecordState());
        }

        return this;
    }

    public YfEncoderKit setLandscape(boolean landscape) {
        mParams.setLandscape(landscape);
        return this;
    }

    /**
     * 前置摄像头推流时，是否将画面左右调换
     *
     * @param bflip
     * @return
     */
    public YfEncoderKit enableFlipFrontCamera(boolean bflip) {
        // Params are pushed to the device right away so the flip also applies to a camera that is
        // already open.
        mParams.setFlipFrontCamera(bflip);
        if (mDevice != null) {
            mDevice.resetParams(mParams);
        }
        return this;
    }

    public boolean isFlipFrontCameraEnable() {
        return mParams.isFlipFrontCamera();
    }


    /**
     * 开启摄像头
     *
     * @param view
     * @return 打开结果
     */
    public boolean openCamera(GLSurfaceView view) {
        // The view is stored even when null, but then mSurfacePrepared is untouched and false is
        // returned; with the activity stopped the camera opens later from onResume.
        mGlSurfaceView = view;
        mDevice.setGlView(mGlSurfaceView);
        if (view != null) {
            mSurfacePrepared = true;
            if (mActivityPrepared) {
                return openCameraInternal();
            }
        }

        return false;
    }

    /**
     * 在activity onResume() 中调用
     */
    public void onResume() {
        // Acts only after an onStop, since mActivityPrepared starts true; the camera is reopened
        // only if openCamera already supplied a surface.
        Log.d(TAG, "YfEncoderKit onResume");
        if (mActivityPrepared) {
            Log.d(TAG, "mActivityPrepared~~~~resume but return");
            return;
        }

        mActivityPrepared = true;
        if (mSurfacePrepared) {
            Log.d(TAG, "resume，restoreState");
            restoreState();
        }
    }

    public YfEncoderKit setDropVideoFrameOnly(boolean enable) {
        // Forwarded straight to the muxer; can be called before or during a push.
        mMuxer.setDropVideoFrameOnly(enable);
        return this;
    }

    /**
     * 在activity onStop() 中调用, 一般onPause()后调用
     *
     * @param restart 恢复时是否自动录制
     */
    public void onStop(boolean restart) {
        // A second onStop before onResume is ignored. Otherwise camera opens are refused until
        // onResume, and storeState stops recording and closes the camera.
        Log.d(TAG, "YfEncoderKit onStop");
        if (!mActivityPrepared) {
            return;
        }

        mActivityPrepared = false;
        storeState(restart);
    }

    /**
     * 在activity onPause() 中调用
     */
    public void onPause() {
        // Only device effects are paused here; recording and the camera keep running until onStop.
        Log.d(TAG, "YfEncoderKit onPause");
        if (mDevice != null) {
            mDevice.pauseEffects();
        }
    }

    public String getState() {
        return mDevice.getStats();
    }

    /**
     * 释放资源
     */
    public void release() {
        // Stops config queries, the one-second timer (zeroing mRecordTime when auto reset is on)
        // and the UDP agent before stopping everything in the device.
        YfAuthentication.getInstance().refresh();
        Log.d(TAG, "YfEncoderKit onRelease");
        mYfConfig.stopQuery();
        _stopTimer();
        if (mK2Pagent != null) {
            mK2Pagent.destroy();
            mK2Pagent = null;
        }
        mDevice.stopAll();
    }

    public void enablePushAudio(boolean bpush) {
        // While paused, captured audio is replaced by a zero-filled buffer of the same size, so
        // the audio track and its timestamps keep flowing.
        mAudioPaused = !bpush;
    }

    private void enablePushVideo(boolean bpush) {
        mVideoPaused = !bpush;
        // Also sets STATE_PREPARED, which notifies the monitor if one is set and the state
        // changes.
        setRecordState(STATE_PREPARED);
    }

    /**
     * 是否正在录制
     */
    public boolean isRecording() {
        return isRecording(getRecordState());
    }

    private boolean canChangeMode() {
        // Not recording means neither RECORD_PREPARING nor RECORDING.
        return !isRecording();
    }

    /**
     * 设置模式和码率
     *
     * @param mode 直播，点播
     * @return
     */
    public boolean changeMode(int mode, int bitrate) {
        // Resets current, default and last bitrate plus the baseline in mInitialParams to the new
        // value; always returns true and is not blocked while recording.
        Log.i(TAG, "chang mode to: " + mode);
        this.currentBitrate = bitrate;
        this.defaultBitrate = bitrate;
        this.lastBitrate = bitrate;
        mParams.setMode(mode, bitrate);
        this.mInitialParams.setFrameBitRate(bitrate);
        return true;
    }

    /**
     * 设置i帧间隔时间
     *
     * @param seconds
     */
    public void setIFrameInternal(float seconds) {
        Log.d(TAG, "set i frame internal:" + seconds);
        mParams.setFrameIInterval(seconds);
    }

    /**
     * 设置自动调整码率，默认为false
     *
     * @param auto
     * @param minRate 自动调整的最低码率
     */
    public void setAdjustQualityAuto(boolean auto, int minRate) {
        // The muxer receives mParams' frame rate as it is at the time of this call.
        this.adjustQualityAuto = auto;
        this.minBitrate = minRate;
        if (mMuxer != null) {
            mMuxer.setAutoQuality(auto, minRate, mParams.getFrameRate());
        }
    }

    public void setBufferSizeBySec(int Sec) {
        // Clamped to at least one second: 0 or a negative value becomes 1.
        mParams.setBufferSecs(Math.max(1, Sec));
    }

    /**
     * 返回当前模式
     *
     * @return
     */
    public int getMode() {
        return mParams.getMode();
    }

    public boolean getEncodeMode() {
        return mParams.getEncoderMode() == ENCODER_HW;
    }

    /**
     * 是否是直播
     *
     * @return true 直播， false 点播
     */
    @Deprecated
    public boolean isLive() {
        return mParams.isLive();
    }

    /**
     * 设置视频播出地址
     *
     * @param url
     * @return true
     */
    public boolean setLiveUrl(String url) {
        // Stored both in mParams and as the untouched original, which every later start restores
        // before any DNS or UDP rewrite.
        Log.i(TAG, "set live url: " + url);
        mParams.setLiveUrl(url);
        mOriginLiveUrl = url;
        return true;
    }

    /**
     * 设置视频保存名字（无后缀)
     *
     * @param name
     * @return true 设置完成
     */
    public boolean setVodSaveName(String name) {
        Log.i(TAG, "set vod saveName: " + name);
        mParams.setVodSaveName(name);
        return true;
    }

    /**
     * 设置对焦接口
     */
    public YfEncoderKit setContinuousFocus() {
        // Only stored in mParams; it takes effect when params next reach the device.
        mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        return this;
    }

    /**
     * 是否是前置摄像头
     *
     * @return
     */
    public boolean isFrontCameraUsed() {
        return mDevice.isFrontCameraUsed();
    }

    public boolean canSwitchCamera() {
        return RecorderUtil.supportSwitchCamera();
    }

    /**
     * 转换摄像头，可以在录制状态下调用
     *
     * @return false 转换摄像头失败
     */
    public boolean switchCamera() {
        // In STATE_RECORDING the device is asked to restart capture on the new camera; in
        // RECORD_PREPARING restart is false. On failure a running recording is stopped without
        // clearing buffers, then a camera error is raised and the state becomes STATE_ERROR.
        if (!RecorderUtil.supportSwitchCamera()) {
            Log.d(TAG, "not support switch camera.");
            return false;
        }

        int oldState = getRecordState();
        boolean recording = isRecording(oldState);
        boolean restart = oldState == STATE_RECORDING;
        if (mDevice.switchCamera(restart, mParams)) {
            return true;
        }

        if (recording) {
            stopRecord(false);
        }
        notifyCameraError();
        return false;
    }

    /**
     * 是否支持闪光灯
     *
     * @return
     */
    public boolean supportFlash() {
        return mDevice.supportFlash();
    }

    /**
     * 判断闪光灯是否打开
     *
     * @return
     */
    public boolean isFlashOn() {
        return mDevice.isFlashOn();
    }

    /**
     * 设置闪光灯的开关
     *
     * @param on true 开启， false 关闭
     * @return
     */
    public boolean setFlash(boolean on) {
        return mDevice.setFlash(on);
    }

    public interface OnPictureSaveListener {
        void onSaved(String filename);
    }

    /**
     * 截取当前预览的帧
     *
     * @param filename 文件名
     */
    public void captureCurrentFrame(String filename,
                                    OnPictureSaveListener listener) {
        // The file is the capture directory plus the name with ".jpeg" appended, e.g. "shot"
        // becomes shot.jpeg in that directory.
        mDevice.takePicture(
                new File(RecorderUtil.getCaptureDirectory()
                        + File.separator + filename + ".jpeg"), listener, mContext);
    }

    /**
     * 自动对焦
     *
     * @return
     */
    public boolean autoFocus() {
        return mDevice.autoFocus();
    }

    /**
     * 手动对焦
     *
     * @param rect
     * @return
     */
    public boolean manualFocus(Rect rect) {
        return mDevice.manualFocus(rect);
    }

    /**
     * 手动设置曝光补偿
     *
     * @return
     */
    public boolean manualExposureCompensation(int value) {
        return mDevice.setExposureCompensation(value);
    }

    public int[] getExposureCompensationValue() {
        return mDevice.getExposureCompensationRange();
    }

    /**
     * 手动设置缩放接口
     */
    public boolean manualZoom(int v) {
        // Returns false when no device exists; otherwise the device's result.
        if (mDevice != null) {
            return mDevice.setCameraZoom(v);
        } else {
            return false;
        }
    }

    /**
     * 获取最大缩放值，
     * 获取失败，返回值为0
     *
     * @return
     */
    public int getMaxZoom() {
        // Returns 0 when no device exists, as with getCurrentZoom.
        if (mDevice != null) {
            return mDevice.getMaxZoom();
        } else {
            return 0;
        }
    }

    /**
     * 获取当前缩放值，
     * 获取失败， 返回值为0
     *
     * @return 0 获取失败
     */
    public int getCurrentZoom() {
        if (mDevice != null) {
            return mDevice.getCurrentZoom();
        } else {
            return 0;
        }
    }

    /**
     * Live mode does not start here: it restores the original URL and queries server config, and
     * mYfConfigCallback then starts the push. Other modes start at once and the boolean result is
     * dropped.
     */
    public void startRecord() {
        if (mParams.getMode() == MODE_LIVE) {
            mParams.setLiveUrl(mOriginLiveUrl);
            mYfConfig.queryConfig(mOriginLiveUrl);
        } else {
            startRecordNormal();
        }
    }

    /**
     * Last step of every start path. Order: optional UDP rewrite, live authentication, reconnect
     * and bitrate reset, params to device, STATE_PREPARED check, muxer start. Success only reaches
     * RECORD_PREPARING; capture begins in onMuxStart.
     */
    private boolean startRecordNormal() {
        if (mEnableUdp && mParams.getMode() == MODE_LIVE) {
            // The UDP agent wraps whatever URL mParams holds now, which may already be the
            // DNS-resolved one.
            mParams.setLiveUrl(getUrlWithUDP(mParams.getLiveUrl()));
        }
        Log.d(TAG, "final url ---> " + mParams.getLiveUrl());

        //rtmp http auth
        if (mParams.isLive()) {
            // Start fails only when both checks fail; either the app ID or the URL passing is
            // enough.
            if (!(YfSDKAuth.getInstance().appIDAuthSuccess(mContext))
                    && !(YfSDKAuth.getInstance().urlAuthSuccess(mParams.getLiveUrl()))) {
                notifyError(ERR_AUTH_FAILED, "Auth failed!");
                return false;
            }
        }

        resetReconnectCounter();
        currentBitrate = defaultBitrate;
        // Params reach the device before the state check, so device settings update even when the
        // start is refused.
        mDevice.resetParams(mParams);
        int recordState = getRecordState();
        if (recordState != STATE_PREPARED) {
            Log.d(TAG, "can not start record, state error: "
                    + getRecordStateString(recordState));
            return false;
        }

        if (_startRecord()) {
            setRecordState(STATE_RECORD_PREPARING);
            mNeedAutoRecord = false;
            return true;
        }

        return false;
    }

    private K2Pagent mK2Pagent;

    /**
     * Destroys any previous agent so at most one exists. Its callback sends bandwidth times 8
     * divided by 1000 to both muxer and monitor, e.g. 125000 becomes 1000.0.
     */
    private String getUrlWithUDP(String input) {
        if (mK2Pagent != null) {
            mK2Pagent.destroy();
            mK2Pagent = null;
        }
        mK2Pagent = new K2Pagent(K2Pagent.USER_MODE_PUSH, K2Pagent.NET_MODE_UDP, input, 30, new byte[]{12}, new K2Pagent.K2PagentCallback() {
            public void onPostSpeed(double bandwidth, double loss) {
                mMuxer.onUdpBandwidth(bandwidth * 8. / 1000);
                notifyInfo(INFO_UDP_SPEED, bandwidth * 8. / 1000, loss, null);
            }

            public void onPostInfo(String strInfo) {
                notifyInfo(INFO_UDP_MSG, 0, 0, strInfo);
            }
        });
        Log.d(TAG, "get udp url before==== " + input + "," + mK2Pagent.getVersion());
        String url = mK2Pagent.getUrl();
        Log.d(TAG, "udp url ==== " + url);
        return url;
    }

    /**
     * All three outcomes end in startRecordNormal: success swaps in the resolved URL, failure or
     * error keeps the current one, so a lookup problem never blocks a start.
     */
    private YfDns yfdns = new YfDns(new YfDns.YfDnsCallback() {

        @Override
        public void onSuccess(String url) {
            mParams.setLiveUrl(url);
            Log.d(TAG, "get yfdns url success:" + url + "," + this);
            startRecordNormal();
        }

        @Override
        public void onFailed(int errorCode) {
            Log.d(TAG, "get yfdns url failed:" + errorCode);
            startRecordNormal();
        }

        @Override
        public void onError(Exception e) {
            Log.d(TAG, "get yfdns url error:" + e);
            startRecordNormal();
        }
    });

    private void startRecordYfDNS() {
        Log.d(TAG, "startRecordYfDNS:" + this);
        // The lookup uses mParams' URL, which every start path has just reset to the original.
        yfdns.getYfDnsUrl(mParams.getLiveUrl());
    }

    /**
     * 添加滤镜
     *
     * @param filter
     */
    public boolean addFilter(BaseFilter filter) {
        // A null filter is refused with false; otherwise the device decides.
        if (filter == null) {
            return false;
        }
        Log.d(TAG, "add filter:" + filter.getIndex());
        return mDevice.addFilter(filter);
    }

    /**
     * 移除指定的滤镜
     *
     * @param filterIndex 滤镜的坐标
     */
    public boolean removeFilter(int filterIndex) {
        // Removal is gated on DeviceTools.enabled, which addFilter does not check.
        if (!DeviceTools.enabled) {
            Log.verbose(TAG, "not enable filter!");
            return false;
        }
        return mDevice.removeFilterByIndex(filterIndex);
    }

    /**
     * 是否开启hevc编码
     *
     * @param useHEVC true 如果编码器支持的话，开启hevc编码
     */
    public void enableHEVCEncoder(boolean useHEVC) {
        // HEVC is on only when requested and BaseEncoder.testHevcCodec agrees; mParams receives
        // the combined result.
        mEnableHEVC = useHEVC && BaseEncoder.testHevcCodec();
        mParams.setEnableHEVC(mEnableHEVC);
    }

    private boolean mEnableHEVC = false;



    /**
     * Returns this without changing any state.
     */
    private YfEncoderKit configLogo(Bitmap logo, float x, float y, float w, float h) {
        return this;
    }

    /**
     * 停止录制
     */
    public void stopRecord() {
        // The public stop is the only caller that asks the device to clear its buffers.
        stopRecord(true);
    }

    /**
     * True from prepareForLinkInternal until stopHandleLinkStream or any stopRecord; gates remote
     * frames, second-stream audio and AEC changes.
     */
    boolean mHasSecondStream = false;
    /**
     * needClearBuffer is false for internal stops, such as errors, config changes, backgrounding
     * and camera switch failures, and true only for the public stopRecord(). mStopped is set here
     * only in live mode; _stopRecord sets it for both modes.
     */
    private void stopRecord(boolean needClearBuffer) {
        Log.d(TAG, "stopRecord");
        mYfConfig.stopQuery();
        if (isLive()) {
            mStopped = true;
        }
        mHasSecondStream = false;

        int recordState = getRecordState();
        resetReconnectCounter();
        // Teardown also runs from STATE_ERROR; there isRecording is false, so the state stays
        // ERROR and only _stopRecord runs.
        if (recordState == STATE_RECORDING || recordState == STATE_RECORD_PREPARING || recordState == STATE_ERROR) {
            enableRecorderTimer(false);
            // 如果此时状态仍保持为正在录制状态或正在编码状态，则将状态置为已准备
            if (isRecording()) {
                setRecordState(STATE_PREPARED);
            }
            _stopRecord(needClearBuffer);
            // Reported after teardown with the device pts cast to int and divided by 1000.
            notifyInfo(INFO_STOP_VIDEO_FRAME, (int) mDevice.getPts() / 1000, 0, null);
        } else {
            Log.d(TAG, "can not stop record, state error: "
                    + getRecordStateString(recordState));
        }
        // The UDP agent is destroyed even when the state check refused the stop.
        if (mK2Pagent != null) {
            mK2Pagent.destroy();
            mK2Pagent = null;
        }
    }


    private void setAutoResetTimer(boolean auto) {
        mAutoResetTimer = auto;
    }

    /**
     * A repeated state is dropped, so the monitor sees only real transitions; mOldState keeps the
     * previous state for notifyState.
     */
    private void setRecordState(int newState) {
        if (mRecordState == newState) {
            Log.v(TAG, "the same record state:" + newState);
            return;
        }

        Log.d(TAG, "set state:" + getRecordStateString(newState));
        mOldState = mRecordState;
        mRecordState = newState;
        notifyState(newState);
    }

    private int getRecordState() {
        return mRecordState;
    }

    /**
     * 录音状态还原
     */
    private void restoreState() {
        // Playback is re-enabled before the camera reopens, undoing storeState; auto recording
        // follows only if the camera opened.
        if (mEnableAudioPlay) {
            mDevice.enableAudioPlay(true);
        }
        if (openCameraInternal()) {
            if (mNeedAutoRecord) {
                startRecord();
            }
        }
    }

    /**
     * 录制状态保存
     *
     * @param restart
     */
    private void storeState(boolean restart) {
        // Both the auto-record wish and the pending link request must be captured before
        // stopRecord below clears mHasSecondStream; the link is redone on the next onMuxSuccess.
        int recordState = getRecordState();
        // 如果录制过程中返回后台，记录恢复时是否自动录制
        if (recordState == STATE_RECORDING
                || recordState == STATE_RECORD_PREPARING) {
            mNeedAutoRecord = restart;
            if (mHasSecondStream) {
                needToHandleSecondStream = true;
            }
        }
        if (mEnableAudioPlay) {
            mDevice.enableAudioPlay(false);
        }
        stopRecord(false);
        // auto true puts the state back to IDLE once the camera closes.
        closeCamera(true);
        if (mDevice != null) {
            mDevice.releaseEffects();
        }
    }

    /**
     * openCameraWithNotify(false) already sets PREPARED on success, so the second call is dropped
     * as a repeat; failure is reported once here rather than inside.
     */
    private boolean openCameraInternal() {
        if (openCameraWithNotify(false)) {
            setRecordState(STATE_PREPARED);
            return true;
        }

        notifyCameraError();
        return false;
    }

    public YfEncoderKit setDefaultCamera(boolean front) {
        if (mDevice != null) {
            // Stored both on the device and locally, so it applies the next time a camera opens.
            mDevice.setDefaultCamera(front);
        }
        mDefaultFrontCamera = front;
        return this;
    }

    private boolean openCameraWithNotify(boolean notify) {
        // Returns false without raising an error while the activity or surface is not ready.
        if (mActivityPrepared && mSurfacePrepared) {
            Log.d(TAG, "ready to openCamera in device:" + mParams);
            boolean result = mDevice.openCamera(mParams);

            if (!result) {
                if (notify) {
                    notifyCameraError();
                }
                return false;
            } else {
                setRecordState(STATE_PREPARED);
            }

            return true;
        } else {
            Log.d(TAG, "activity or surface is not prepared, can't open camera.");
        }

        return false;
    }

    /**
     * 关闭相机！
     */
    public boolean closeCamera(boolean auto) {
        Log.d(TAG, "close camera,state:" + getRecordStateString(getRecordState()));

        // With auto false the state is left as it is, e.g. still PREPARED, after the camera
        // closes.
        if (mDevice.closeCamera()) {
            if (auto) {
                setRecordState(STATE_IDLE);
            }
            return true;
        }

        return false;
    }

    /**
     * Returns only the muxer start result; callers make the state change, startRecordNormal and
     * restartRecord.
     */
    protected boolean _startRecord() {
        if (isLive()) {
            Log.v(TAG, "start live recorder.");
        } else {
            Log.v(TAG, "start vod recorder.");
        }

        if (mMuxer.start(mParams)) {

            return true;
        }
        return false;
    }

    /**
     * mServerConnected is cleared first, so a prepareForLink made after this waits for the next
     * onMuxSuccess.
     */
    protected void _stopRecord(boolean needClearBuffer) {
        if (isLive()) {
            Log.v(TAG, "stop live recorder");
        } else {
            Log.v(TAG, "stop vod recorder");
        }
        mServerConnected = false;

        // 先停止设备采集，再停止编码器和复用器
        long start = SystemClock.elapsedRealtime();
        mDevice.stopRecord(needClearBuffer);
        Log.d(TAG, "stop device use time:" + (SystemClock.elapsedRealtime() - start));
        mEncoder.release();
        mMuxer.stop();
        // Set last for both modes, so encoded data still arriving after teardown is no longer sent
        // to the muxer.
        mStopped = true;
    }

    /**
     * Pending link request, consumed by the main muxer's next onMuxSuccess.
     */
    boolean needToHandleSecondStream = false;
    /**
     * Before the server connects, only the request is recorded.
     */
    public void prepareForLink() {
        if (mServerConnected) {
            prepareForLinkInternal();
        } else {
            needToHandleSecondStream = true;
        }
    }

    /**
     * The long overload goes to onAudioTimestamp and the int overload to setAudioDelay; Java picks
     * by static argument type, so 200 calls the int version and 200L the long one.
     */
    public void setInputAudioDelay(long delay) {
        if (mDevice != null) {
            mDevice.onAudioTimestamp(delay);
        }
    }

    public void setInputAudioDelay(int delay) {
        if (mDevice != null) {
            mDevice.setAudioDelay(delay);
        }
    }

    /**
     * Prepares the encoder's second stream and starts audio mixing before the flag lets remote
     * data through.
     */
    private void prepareForLinkInternal() {
        mEncoder.prepareSecondStream(mParams);
        mDevice.startMixAudio();
        mHasSecondStream = true;
    }

    /**
     * Guarded by the flag, so repeated calls stop the encoder's second stream and the audio mixing
     * only once.
     */
    public void stopHandleLinkStream() {
        if (mHasSecondStream) {
            Log.d(TAG, "stopHandleLinkStream");
            mHasSecondStream = false;
            mEncoder.stopSecondStream();
            mDevice.stopMixAudio();
        }
    }

    /**
     * Remote frames are dropped unless a second stream is active.
     */
    public void onRemoteFrameAvailable(byte[] frame, int size, int timestamp) {
        if (mHasSecondStream) {
            mEncoder.onRemoteFrameData(frame, size, timestamp);
        }
    }

    /**
     * Remote audio also reaches the device when AEC is enabled, even without a second stream.
     */
    public void onRemoteAudioAvailable(byte[] data, int size) {
        if (mHasSecondStream || mDevice.isAecEnabled()) {
            mDevice.onAudioData(data, size);
        }
    }

    public void onMultiRemoteAudioAvailable(byte[] data, int id, int size) {
        if (mHasSecondStream || mDevice.isAecEnabled()) {
            mDevice.onRemoteAudioData(data, id, size);
        }
    }

    /**
     * The same setting goes to device, muxer and encoder in that order.
     */
    public void enableMixAudio(boolean enable, MixAudioInfo mixAudioInfo) {
        mDevice.setMixAudio(enable, mixAudioInfo);
        mMuxer.setMixAudio(enable, mixAudioInfo);
        mEncoder.setMixAudio(enable, mixAudioInfo);
    }

    public void onMixAudioAvailable(byte[] data, int size) {
        mDevice.onLocalAudioData(data, size);
    }

    /**
     * 设置回声消除方式
     *
     * @param useHardAec true hardware, false: software
     */
    public boolean setAECMode(boolean useHardAec) {
        return mDevice.setAecSupport(useHardAec);
    }

    /**
     * Ignored while a second stream is active; isEnableAEC still reports the device's value.
     */
    public void enableAEC(boolean enable) {
        if (!mHasSecondStream) {
            mDevice.setAec(enable);
        }
    }


    public boolean isEnableAEC() {
        return mDevice.isAecEnabled();
    }

    // ///////////////////////////private 定时器//////////////////////////////////

    private void _startTimer() {
        Log.v(TAG, "start timer: " + mRecordTime);
        // Removing first means a repeated start never leaves two timer chains running.
        mHandler.removeCallbacks(mTimer);
        mHandler.postDelayed(mTimer, 1000);
    }

    private void _stopTimer() {
        Log.v(TAG, "stop timer");
        mHandler.removeCallbacks(mTimer);
        // With auto reset off, mRecordTime survives the stop.
        if (mAutoResetTimer) {
            mRecordTime = 0;
        }
    }

    /**
     * Gates only INFO_TIME_UPDATE; the timer keeps running for frame statistics.
     */
    private boolean mEnableRecorderTimer;

    /**
     * Enabling sends the current count right away, 0 after a reset; disabling zeroes it only with
     * auto reset on.
     */
    private void enableRecorderTimer(boolean enable) {
        mEnableRecorderTimer = enable;
        if (enable) {
            notifyInfo(INFO_TIME_UPDATE, mRecordTime, 0, null);
        } else if (mAutoResetTimer) {
            mRecordTime = 0;
        }
    }

    /**
     * Set by the main muxer's onMuxSuccess, cleared on stop, on main mux errors and on mux finish;
     * decides whether prepareForLink acts now or later.
     */
    private boolean mServerConnected;

    // ///////////////////////////private 网络时间戳//////////////////////////////////
    private int mNextTime;
    private ConfigQuery.QueryListener mYfConfigCallback = new ConfigQuery.QueryListener() {

        @Override
        public void onSuccess(EncoderConfig config, int nextTime) {
            mNextTime = nextTime;
            Log.d(TAG, "onSuccess nextTime: " + nextTime);
            // Every successful query, first or repeated, goes through startRecordByConfig.
            startRecordByConfig(config);
        }

        @Override
        public void onLocal(EncoderConfig config) {
            // A local config only logs; it neither starts nor changes a push.
            Log.d(TAG, "onLocal");
        }

        @Override
        public void onFailed(int errorCode, int nextTime) {
            mNextTime = nextTime;
            Log.d(TAG, "onFailed " + errorCode + " nextTime: " + nextTime);
            // While recording, a failed query leaves the stream alone if it still matches the
            // baseline: bitrate equals the initial one (skipped when auto quality is on) and DNS
            // and UDP flags match. E.g. baseline 800 and current 600 without auto quality means
            // stop and restart at 800.
            if (isRecording() && mInitialParams != null && ((mInitialParams.getFrameBitRate() == currentBitrate && !adjustQualityAuto) || adjustQualityAuto) && mInitialParams.isEnableHttpDns() == mEnableHttpDns && mInitialParams.isEnableUDP() == mEnableUdp) {
                Log.d(TAG, "return InitialBitRate: " + mInitialParams.getFrameBitRate() + "currentBitrate: " + currentBitrate);
                return;
            } else {
                if (isRecording()) {
                    // 停止录制不用回调停止状态
                    stopRecord(false);
                    // A follow-up query is scheduled only when a running stream was stopped.
                    mHandler.postDelayed(mQueryConfigRunnable, mNextTime * 1000);
                }
                // Restarts from the original URL and the baseline flags; the bitrate returns to
                // the baseline only with auto quality off.
                mParams.setLiveUrl(mOriginLiveUrl);
                if (mInitialParams != null) {
                    Log.d(TAG, "InitialBitRate: " + mInitialParams.getFrameBitRate());
                    Log.d(TAG, "currentBitrate: " + currentBitrate);
                    if (!adjustQualityAuto) {
                        currentBitrate = defaultBitrate = mInitialParams.getFrameBitRate();
                        mParams.setMode(mParams.getMode(), currentBitrate);
                    }
                    mEnableHttpDns = mInitialParams.isEnableHttpDns();
                    mEnableUdp = mInitialParams.isEnableUDP();
                    Log.d(TAG, String.format("mEnableHttpDns: %s mEnableUdp: %s",
                            mEnableHttpDns, mEnableUdp));

                    if (mEnableHttpDns) {
                        startRecordYfDNS();
                    } else {
                        startRecordNormal();
                    }
                }
            }

        }
    };

    /**
     * Re-queries with the original URL; its result returns to mYfConfigCallback.
     */
    private Runnable mQueryConfigRunnable = new Runnable() {

        @Override
        public void run() {
            mYfConfig.queryConfig(mOriginLiveUrl);

        }
    };

    /**
     * Null until a UDP start creates the agent, and again after stop or release.
     */
    public K2PRunInfo getRunInfo() {
        return mK2Pagent != null ? mK2Pagent.getRunInfo() : null;
    }

    /**
     * Applies server bitrate and frame rate only when positive. Not recording: starts with the
     * server's transport flags. Recording: restarts fully only when forced and a transport flag
     * differs, otherwise reconfigures the encoder if bitrate or frame rate is given.
     */
    private void startRecordByConfig(EncoderConfig yfConfig) {
        Log.d(TAG, String.format(
                "hardwareEncode:%s, enableUDP:%s, enableHttpDNS:%s,\n codeRate:%s, frameRate:%s, isForceStop:%s",
                yfConfig.isHardwareEncode(), yfConfig.isEnableUdp(), yfConfig.isEnableHttpDns(),
                yfConfig.getBitrate(), yfConfig.getFrameRate(), yfConfig.isForceStop()));
        if (yfConfig.getBitrate() > 0) {
            // setMode runs only when the bitrate actually differs.
            if (mParams.getFrameBitRate() != yfConfig.getBitrate()) {
                mParams.setMode(mParams.getMode(), yfConfig.getBitrate());
            }
        }
        if (yfConfig.getFrameRate() > 0) {
            mParams.setFrameRate(yfConfig.getFrameRate());
        }
        mParams.setLiveUrl(mOriginLiveUrl);
        if (mMuxer != null && yfConfig.getNetworkConfig() != null) {
            // Timeout is converted from seconds to milliseconds, e.g. 10 becomes 10000.
            mMuxer.setNetworkParams(yfConfig.getNetworkConfig().getNetMode(), yfConfig.getNetworkConfig().getTimeoutSec() * 1000, yfConfig.getNetworkConfig().getRetryCount(), yfConfig.getNetworkConfig().getWindowSize());
        }
        if (!isRecording()) {
            Log.d(TAG, "query success! first push!");
            mEnableUdp = yfConfig.isEnableUdp();
            mEnableHttpDns = yfConfig.isEnableHttpDns();
            if (mEnableHttpDns) {
                startRecordYfDNS();
            } else {
                startRecordNormal();
            }
        } else {
            // A forced stop takes effect only when the UDP or HTTP DNS flag changes; pure bitrate
            // or frame-rate changes go through restartEncoder without interrupting the push.
            if (yfConfig.isForceStop() && (mEnableUdp != yfConfig.isEnableUdp() || mEnableHttpDns != yfConfig.isEnableHttpDns())) {
                stopRecord(false);//无缓停止
                mHandler.postDelayed(mQueryConfigRunnable, mNextTime * 1000);
                mEnableUdp = yfConfig.isEnableUdp();
                mEnableHttpDns = yfConfig.isEnableHttpDns();
                if (mEnableHttpDns) {
                    startRecordYfDNS();
                } else {
                    startRecordNormal();

                }
            } else if (yfConfig.getBitrate() > 0 || yfConfig.getFrameRate() > 0) {
                // restartEncoder treats a non-positive bitrate or frame rate as keeping the
                // current value.
                mDevice.setCameraFps(yfConfig.getFrameRate());
                restartEncoder(yfConfig.getBitrate(), yfConfig.getFrameRate());
            } else {
                Log.d(TAG, "nothing to change");
            }
        }
    }


    /**
     * 实时修改帧率生效
     *
     * @param framerate
     */
    public void setFrameRate(int framerate) {
        // With bitrate -1 the early exit in restartEncoder is skipped unless currentBitrate is -1,
        // so the encoder is reconfigured while recording and INFO_BITRATE_CHANGED is sent with
        // arg1 -1.
        mParams.setFrameRate(framerate);
        mDevice.setCameraFps(framerate);
        restartEncoder(-1, framerate);
    }

    /**
     * Updates the baseline, the current flag and mParams; enableHttpDNS updates only the first
     * two.
     */
    public void enableUDP(boolean enable) {
        mInitialParams.setEnableUDP(enable);
        mEnableUdp = enable;
        mParams.setEnableUDP(enable);
    }

    public void enableHttpDNS(boolean enable) {
        mInitialParams.setEnableHttpDns(enable);
        mEnableHttpDns = enable;
    }

    public void notifyInputAudioStartRender() {
        mDevice.onInputAudioRendering();
    }

    // ///////////////////////////private 输入回调//////////////////////////////////
    private RawFrameCallback mOnDeviceCallback = new RawFrameCallback() {

        // Device callbacks land here from capture. Paused audio is swapped for a zero-filled
        // buffer of equal size, so pts keeps advancing.
        @Override
        public void onAudioOrigData(byte[] data, int size, long pts) {
            if (mAudioPaused) {
                mEncoder.encodeAudio(new byte[size], size, pts);
            } else {
                mEncoder.encodeAudio(data, size, pts);
            }
        }

        @Override
        public void onSecondAudioData(byte[] data, int size, long pts) {
            // Second-stream audio is dropped unless a second stream is active, and obeys the same
            // audio pause.
            if (!mHasSecondStream) {
                return;
            }
            if (mAudioPaused) {
                mEncoder.encodeSecondAudio(new byte[size], size, pts);
            } else {
                mEncoder.encodeSecondAudio(data, size, pts);
            }
        }

        @Override
        public void onVideoOrigData(byte[] yuv, int width, int height, int size,
                                    long pts) {
            // Raw video goes to the encoder on every call.
            mEncoder.encodeVideo(yuv, width, height, size, pts);
        }

        public void onVideoSizeChange(int w, int h) {
        }

        public void onMuxFinished(String file, int sizeKb) {
            // Routed to the main muxer callback, which reports the fragment.
            mMuxerCallback.onMuxFinished(file, sizeKb);
        }

        // Frames are counted even after stopping, but they are handed to the muxer only while
        // mStopped is false.
        public boolean onVideoEncodeWithFilter(int flags, int size, byte[] encData, long pts) {
            mFrameCounter.addFrame();
            if (!mStopped) {
                // Uses the device's current pts in the pts slot and the frame's own pts in the dts
                // slot.
                return mMuxer.sendFrameData(flags, size, encData, mDevice.getPts(), pts);
            }
            return false;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public void onFirstVideoFrameAvailable() {
            // Posted to mHandler so the monitor is called on the handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyInfo(INFO_FIRST_VIDEO_FRAME_AVAILABLE, 0, 0, null);
                }
            });
        }

        public void onPreviewSizeChanged(int width, int height) {
            mRecordMonitor.onInfo(INFO_PREVIEW_SIZE_CHANGED, width, height, null);
        }

        public long getFramePTS() {
            return mDevice.getPts();
        }

        @Override
        public void onFirstVideoFrameSent(final long pts) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The frame pts travels as obj, boxed as a Long.
                    notifyInfo(INFO_FIRST_VIDEO_FRAME_SENT_TO_ENCODER, 0, 0, pts);
                }
            });
        }

        @Override
        public void onSurfaceFrameAvailable(long ts) {
            // Counted as packets, which the timer reports as INFO_FRAME arg1.
            mFrameCounter.addPacket(ts);
        }
    };

    // ///////////////////////////编码回调//////////////////////////////////
    private class EncoderCallbackContainer implements OnEncoderCallback {

        public boolean convert(byte[] yuv_in, byte[] yuv_out) {
            return false;
        }

        /**
         * Encoded audio goes to the muxer only while mStopped is false; the muxer's result is
         * returned, otherwise false.
         */
        @Override
        public boolean onAudioEncode(int flags, int size, byte[] encData, long pts, long dts, int channels) {
            if (!mStopped) {
                return mMuxer.sendAudioData(flags, size, encData, pts, dts, channels);
            } else {
                return false;
            }
        }

        @Override
        public boolean onVideoEncode(int flags, int size, byte[] encData, long pts, long dts) {
            // mLastDts and the frame count update even when stopped; the method returns false
            // whether or not the muxer took the frame.
            mLastDts = dts;
            mFrameCounter.addFrame();
            if (!mStopped) {
                mMuxer.sendFrameData(flags, size, encData, pts, dts);
            }
            return false;
        }

        @Override
        public void onVideoSizeChange(int width, int height) {
        }

        @Override
        public void recycleAudioData(byte[] data) {
            // Hands the audio buffer back to the device after encoding.
            mDevice.discardAudio(data);
        }

        @Override
        public void recycleSecondAudioData(byte[] data) {
            mDevice.recycleSecondAudioData(data);
        }

        @Override
        public void recycleVideoData(byte[] dataToRecycle) {
        }
    }

    // ///////////////////////////muxer 回调//////////////////////////////////

    private MuxerCallbackContainer mMuxerCallback;

    /**
     * The main flag decides whether events change record state or connection flags; the only
     * instance created here is the main one.
     */
    private class MuxerCallbackContainer implements YfMuxerProxy.OnMuxerCallback {
        private boolean mainMuxer;

        public MuxerCallbackContainer(boolean main) {
            mainMuxer = main;
        }

        /**
         * Only the main muxer drives the recording state. mStopped is cleared first so encoded
         * data is forwarded again.
         */
        @Override
        public void onMuxStart(String url) {
            if (!mainMuxer) {
                return;
            }
            mStopped = false;
            int state = getRecordState();
            Log.v(TAG, "@@@@@@ onMuxStart: url=" + url
                    + " state=" + getRecordStateString(state));
            // A late start, e.g. after stopRecord already set PREPARED, is ignored, but mStopped
            // has been cleared.
            if (state != STATE_RECORD_PREPARING) {
                Log.w(TAG, "mux start, but is not recorder preparing state now.");
                return;
            }
            // Statistics and abnormal counters reset, then the encoder starts before device
            // capture, and state and timer follow.
            mFrameCounter.reset();
            encodeSpeedAbnormalCount = 0;
            framerateAbnormalCount = 0;
            pushSpeedAbnormalCount = 0;
            mEncoder.startEncoding(mParams);
            mDevice.startRecord(mParams);
            setRecordState(STATE_RECORDING);
            enableRecorderTimer(true);
        }

        @Override
        public void onMuxError(int err, String msg) {
            if (mainMuxer) {
                int state = getRecordState();
                Log.v(TAG, "@@@@@@ onMuxError: err=" + err + " msg=" + msg
                        + " state=" + getRecordStateString(state));
                // muxer异常，停止录制
                if (err == ERR_MUX || err == ERR_MUX_START) {
                    stopRecord(false);
                }
                // Any main error drops the connection flag, so link requests wait for the next
                // onMuxSuccess.
                mServerConnected = false;
            }
            // Every error, main or not, goes to notifyError, which in live mode may schedule a
            // reconnect instead of telling the monitor.
            notifyError(err, msg);
        }

        @Override
        public void onInfo(int code, int arg1, int arg2, Object obj) {
            Log.v(TAG, "@@@@@@ onMux Info: " + code + "," + arg1 + "," + arg2 + "," + obj);
            notifyInfo(code, arg1, arg2, obj);
        }

        @Override
        public void onBufferOverflow() {
            notifyInfo(INFO_DROP_FRAMES, 0, 0, null);
        }

        @Override
        public void onMuxSpeed(int kbps) {
            // A non-zero speed means data is moving, so pending reconnects and the counter reset;
            // zero leaves them.
            if (kbps != 0) {
                resetReconnectCounter();
            }
            notifyInfo(INFO_PUSH_SPEED, kbps, 0, null);
        }

        @Override
        public void onMuxFinished(String file, int sizeKb) {
            Log.v(TAG, "@@@@@@ onMuxFinished: url=" + file);
            if (!mainMuxer) {
                return;
            }
            mServerConnected = false;
            // Success means sizeKb > 0, e.g. 0 reports a failed fragment.
            notifyFragment(file, sizeKb > 0);
        }

        @Override
        public void needReduceFPS(int fps) {
            mEncoder.reduceFps(fps);
        }


        @Override
        public void onBufferMsCallback(int millSecond) {
            // arg2 carries the previous value, e.g. 800 then 1200 sends (1200, 800).
            if (currentBuffer != millSecond) {
                notifyInfo(INFO_CURRENT_BUFFER, millSecond, currentBuffer, null);
                currentBuffer = millSecond;
            }
        }

        @Override
        public void onBufferHandleCallback(int bitrate, int bufferLevel, int event) {
            mRecordMonitor.onInfo(INFO_ADAPTIVE_BITRATE_CALLBACK, bitrate, bufferLevel, event);

        }

        /**
         * 必须强制至该码率
         * @param bitrate
         */
        @Override
        public void needRestartEncoder(int bitrate, int width, int height) {
            if (mainMuxer) {
                // -1 keeps the current frame rate.
                restartEncoder(bitrate, -1);
            }
        }

        @Override
        public void onMuxSuccess() {
            if (mainMuxer) {
                // A link requested before the connection, or remembered across a background stop,
                // is prepared here.
                mServerConnected = true;
                if (needToHandleSecondStream) {
                    needToHandleSecondStream = false;
                    prepareForLinkInternal();
                }
            }
            // Every muxer's success reaches the monitor, not only the main one's.
            mRecordMonitor.onServerConnected();
        }

        @Override
        public K2PRunInfo getRunInfo() {
            if (mK2Pagent != null) {
                return mK2Pagent.getRunInfo();
            }
            return null;
        }
    }

    /**
     * Non-positive arguments mean keep the current value. The early exit needs both to match, so
     * (800, -1) with current 800 still proceeds. A new bitrate also becomes the default for later
     * starts; the encoder is reconfigured only while recording, and INFO_BITRATE_CHANGED is always
     * sent.
     */
    private void restartEncoder(int bitrate, int framerate) {
        if (currentBitrate == bitrate && (framerate == mParams.getFrameRate())) {
            Log.d(TAG, "bitrate is the same:" + bitrate + ",no need to restart encoder");
            return;
        }

        Log.d(TAG, "restart encoder newBitrate:" + bitrate + "frameRate:" + framerate);

        if (bitrate > 0) {
            lastBitrate = currentBitrate;
            currentBitrate = bitrate;
            defaultBitrate = bitrate;
            mParams.setFrameBitRate(bitrate);
        }
        if (framerate > 0) {
            mParams.setFrameRate(framerate);
        }

        if (isRecording()) {
            mEncoder.reconfigure(mParams);
        }
        notifyInfo(INFO_BITRATE_CHANGED, bitrate, lastBitrate, null);

    }

    /**
     * Reads the device clock, the same value used for video pts.
     */
    public long getFramePTS() {
        return mDevice.getPts();
    }

    public void resetPTS(long pts) {
        // Resets the device clock that later frames take their pts from.
        mDevice.setPts(pts);
    }

    // //////////////////////////上层回调//////////////////////////////////

    private void notifyCameraError() {
        // The error goes out first, possibly scheduling a reconnect in live mode, then the state
        // becomes STATE_ERROR.
        notifyError(ERR_CAMERA, "can not open camera.");
        setRecordState(STATE_ERROR);
    }

    /**
     * Counts reconnects since the last resetReconnectCounter.
     */
    private int reconnectCount = 0;//当前重连次数
    /**
     * While 0, notifyError never schedules a reconnect and always informs the monitor.
     */
    private int MAX_CONNECT_COUNT = 0;//最大重连次数
    /**
     * While true, notifyState hides every state except STATE_RECORDING; restartRecord sets it and
     * resetReconnectCounter clears it.
     */
    private boolean blockState = false;//重连中 不接受非主状态

    /**
     * A second handler, so reconnect tasks can be cancelled without touching the timer.
     */
    private Handler reconnectHandler = new Handler();
    private final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            restartRecord();
        }
    };

    /**
     * Forces PREPARED, hidden from the monitor, so _startRecord passes, then RECORD_PREPARING; the
     * monitor sees only the RECORDING set by onMuxStart.
     */
    private void restartRecord() {
        Log.d(TAG, "开始重连......");
        blockState = true;
        setRecordState(YfEncoderKit.STATE_PREPARED);
        if (_startRecord()) {
            setRecordState(YfEncoderKit.STATE_RECORD_PREPARING);
        }
    }

    /**
     * 视频流断开后重连的最大次数
     *
     * @param MAX_CONNECT_COUNT 0即不开启自动重连断流
     */
    private void setMaxReconnectCount(int MAX_CONNECT_COUNT) {
        this.MAX_CONNECT_COUNT = MAX_CONNECT_COUNT;
    }

    private void resetReconnectCounter() {
        // Cancels any pending reconnect before zeroing the counter and lifting the state block.
        reconnectHandler.removeCallbacks(reconnectTask);
        reconnectCount = 0;
        blockState = false;
    }

    private void notifyError(int error, String msg) {
        Log.d(TAG, "notifyError...reonnect count：" + reconnectCount);
        // With a maximum of 3, the first three live errors each schedule restartRecord in 3000 ms,
        // replacing any pending one, and the fourth reaches the monitor; non-live errors always
        // reach it.
        if (isLive() && reconnectCount < MAX_CONNECT_COUNT) {
            Log.d(TAG, "try to reconnect in 3 second," +
                    reconnectCount + "times tried");
            reconnectCount++;
            reconnectHandler.removeCallbacks(reconnectTask);
            reconnectHandler.postDelayed(reconnectTask, 3000);
        } else if (mRecordMonitor != null) {
            mRecordMonitor.onError(getMode(), error, msg);
        }
    }

    private void notifyState(int state) {
        if (mRecordMonitor != null) {
            // Without a monitor nothing is sent, and states hidden during a reconnect are not
            // replayed later.
            if (!blockState || state == STATE_RECORDING) {
                mRecordMonitor.onStateChanged(getMode(), mOldState, state);
            }
        }
    }

    private void notifyFragment(String url, boolean success) {
        if (mRecordMonitor != null) {
            mRecordMonitor.onFragment(getMode(), url, success);
        }
    }

    /**
     * Arguments are doubles, so int codes and counts widen on the way to the monitor.
     */
    private void notifyInfo(int code, double arg1, double arg2, Object obj) {
        if (mRecordMonitor != null) {
            mRecordMonitor.onInfo(code, arg1, arg2, obj);
        }
    }

    // //////////////////////////util//////////////////////////////////

    boolean isLocalFile(String url) {
        // True only when a file or directory exists at that path.
        File file = new File(url);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    private boolean isRecording(int stateCode) {
        // STATE_ERROR and STATE_PREPARED both count as not recording.
        return stateCode == STATE_RECORD_PREPARING
                || stateCode == STATE_RECORDING;
    }

    /**
     * Any unlisted value, STATE_UNKNOWN included, maps to "STATE_UNKNOWN".
     */
    public static final String getRecordStateString(int state) {
        switch (state) {
            case STATE_ERROR:
                return "STATE_ERROR";
            case STATE_IDLE:
                return "STATE_IDLE";
            case STATE_PREPARED:
                return "STATE_PREPARED";
            case STATE_RECORD_PREPARING:
                return "STATE_RECORD_PREPARING";
            case STATE_RECORDING:
                return "STATE_RECORDING";
            default:
                return "STATE_UNKNOWN";
        }
    }

    /**
     * 播放远端path数据
     */
    public void enableAudioPlay(boolean enable) {
        // Remembered so storeState and restoreState can turn playback off and back on across a
        // background stop.
        mEnableAudioPlay = enable;
        mDevice.enableAudioPlay(enable);
    }

    /**
     * 设置视频时间戳来源
     *
     * @param type
     */
    public final void setVideoPtsSource(VideoPtsSource ptsSource) {
        mDevice.setVideoPtsSource(ptsSource);
    }

    /**
     * 设置音频时间戳来源
     *
     * @param type
     */
    public final void setAudioPtsSource(AudioPtsSource ptsSource) {
        mDevice.setAudioPtsSource(ptsSource);
    }

    private int mSecondFramePositionX;
    private int mSecondFramePositionY;
    public void setRemoteFramePosition(int x, int y) {
        // Stored locally as well, then pushed to the encoder if it exists.
        mSecondFramePositionX = x;
        mSecondFramePositionY = y;
        Log.d(TAG, "second video position:" + x + "," + y);
        if (mEncoder != null) {
            mEncoder.setRemoteFramePosition(mSecondFramePositionX, mSecondFramePositionY);
        }
    }


    /**
     * 设置camera 开启状态变化的回调。
     *
     * @param listener
     */
    public void setCameraStateListener(OnCameraCallback listener) {
        // Forwarded to the device, which reports camera open-state changes.
        mDevice.setCameraCallback(listener);
    }

    /**
     * 开启预览帧回调
     */
    public void startCallbackPreviewFrame() {
        mDevice.startPreviewCallback();
    }


    public void recycleCameraBuffer(byte[] data) {
        // Returns a preview buffer to the camera for reuse.
        mDevice.feedCamera(data);
    }

    public void setOnDrawFrameListener(OnDrawFrameCallback listener) {
        mDevice.setDrawFrameCallback(listener);
    }


    public static String getSDKVersion() {
        return DeviceTools.getVersionName();
    }

    public int setAudioProcessOption(int option, int level) {
        // Returns the device's result unchanged.
        return mDevice.setAudioOption(option, level);
    }
}
