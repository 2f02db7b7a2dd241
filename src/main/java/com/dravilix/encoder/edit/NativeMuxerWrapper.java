/*
 * Wraps the native muxer: it starts the muxer from encoder Params or a MuxerConfig, passes it
 * audio and video packets, and relays its events to a YfMuxerProxy.OnMuxerCallback. This object is
 * passed to start_, and the event methods (start, speed, error, success) repost to the callback on
 * the handler of the thread that built the wrapper; buffer, info, bitrate and finish events call
 * the callback directly. onStarted creates a UDP or non-UDP bitrate strategy, which receives
 * bandwidth samples and reports bitrates through onBitrateChanged. That method asks the callback
 * to restart the encoder only within [minBitRate, frameBitRate]. stop and onMuxFinished release
 * the strategy.
 */
package com.dravilix.encoder.edit;

import android.content.Context;
import android.os.Handler;

import com.valrirel.fangyan.core.shooting.jni.NativeMuxer;
import com.valrirel.fangyan.core.shooting.jni.Parameters;
import com.valrirel.fangyan.core.shooting.jni.RecorderJni;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.interfaces.PlayerEventListener;
import com.dravilix.encoder.strategy.DbBitrateStrategy;
import com.dravilix.encoder.strategy.UdpBitrateStrategy;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.widget.MixAudioInfo;
import com.dravilix.encoder.widget.YfEncoderKit;
import com.dravilix.encoder.widget.YfMuxerProxy;
import com.dravilix.net.K2PRunInfo;

public class NativeMuxerWrapper implements PlayerEventListener.PlaybackCallback {
    private NativeMuxer muxer;
    private YfMuxerProxy.OnMuxerCallback callback;
    private boolean error;
    private Context context;
    private Handler handler;
    /**
     * Set by stop; mapErrorCode uses it to treat an upload error after stop as an end-of-mux
     * error.
     */
    private boolean stopped = false;
    private int frameBitRate;
    private int frameRate;
    private Params params;
    private boolean audioMixEnabled;
    private MixAudioInfo mixAudioInfo;


    public NativeMuxerWrapper(YfMuxerProxy.OnMuxerCallback callback, Context context) {
        this.error = false;
        this.context = context;
        this.callback = callback;
        this.muxer = new NativeMuxer();
        this.handler = new Handler();

    }

    private int netMode;
    private int netTimeoutMs;
    private int netRetryCount;
    private int netWindowSize;

    public void setNetworkParams(int netMode, int timeoutMs, int retryCount, int windowSize) {
        this.netMode = netMode;
        this.netTimeoutMs = timeoutMs;
        this.netRetryCount = retryCount;
        this.netWindowSize = windowSize;
    }

    /**
     * Must be called before start; when enabled, mixAudioInfo has to be non-null because start
     * reads it.
     */
    public void setMixAudio(boolean mixAudio, MixAudioInfo mixAudioInfo) {
        audioMixEnabled = mixAudio;
        this.mixAudioInfo = mixAudioInfo;
    }

    public boolean start(Params params) {
        Log.v("YfMuxer", "start: " + this + " error=" + this.error);

        this.stopped = false;

        this.params = params;

        // Overwrites the audio fields of the caller's Params with the mix settings.
        if (audioMixEnabled) {
            this.params.setAudioBitRate(mixAudioInfo.getBitrate());
            this.params.setAudioChannel(mixAudioInfo.getChannel());
            this.params.setAudioChannelCount(mixAudioInfo.getChannelCount());
            this.params.setAudioSampleRate(mixAudioInfo.getSampleRate());
        }

        this.frameBitRate = params.getFrameBitRate();
        this.targetBitRate = this.frameBitRate;

        try {
            Parameters parameters = Parameters.create(params, this.context);
            // Both steps must succeed; a false result or any Throwable, including a failing native
            // call, makes start return false.
            if (this.muxer.setParameters_(parameters) && this.muxer.start_(this, params.getEncoderMode())) {
                this.error = false;
                return true;
            }
            Log.e("YfMuxer", "start muxer error!");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Always uses hardware encoder mode and does not set params, so onStarted builds a bitrate
     * strategy only if an earlier start left params set.
     */
    public boolean startWithConfig(NativeMuxerWrapper.MuxerConfig config) {
        Log.v("YfMuxer", "start: " + this + " error=" + this.error);
        this.stopped = false;

        try {
            Parameters parameters = Parameters.create(config, this.context);
            if (this.muxer.setParameters_(parameters)
                    && this.muxer.start_(this, Constants.ENCODER_HW)) {
                this.error = false;
                return true;
            }

            Log.e("YfMuxer", "start muxer error!");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean sendAudioData(int flags, int size, byte[] data, long pts, long dts, int channels) {
        try {
            // Any Throwable from the native call is logged and turned into false.
            return this.muxer.sendAudioData_(flags, size, data, pts, dts, channels);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendFrameData(int flags, int size, byte[] data, long pts, long dts) {
        try {
            return this.muxer.sendFrameData_(flags, size, data, pts, dts);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public void stop() {
        // Set before stopping, so an upload error reported during shutdown maps to ERR_MUX_END.
        this.stopped = true;
        if (bitrateStrategy != null) {
            bitrateStrategy.release();
            bitrateStrategy = null;
        }

        Log.v("YfMuxer", "stop: " + this + " error=" + this.error);

        try {
            // The result of stop_ is not used.
            if (this.muxer.stop_()) {
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getBufferMs() {
        // Returns 0 while no muxer exists.
        return this.muxer == null ? 0 : this.muxer.getBufferMs();
    }

    @Override
    public K2PRunInfo getRunInfo() {
        return this.callback.getRunInfo();
    }

    @Override
    public void onBufferMs(int bufferMs) {
        this.callback.onBufferMsCallback(bufferMs);
    }

    /**
     * The strategy is told synchronously on the calling thread; the callback is told later on the
     * handler thread.
     */
    public void onBufferOverflow() {
        if (bitrateStrategy != null) {
            bitrateStrategy.onBufferOverflow();
        }

        handler.post(new Runnable() {
            public void run() {
                callback.onBufferOverflow();
            }
        });
    }

    @Override
    public void onBitrateEvent(int bitrate, int bufferLevel, int event) {
        this.callback.onBufferHandleCallback(bitrate, bufferLevel, event);
    }

    @Override
    public void setDropFrames(boolean videoOnly) {
        if (muxer != null) {
            muxer.dropFrames(videoOnly);
        }
    }

    private int currentState = -1;
    private int uploadKbps = 0;
    private int udpBandwidthKbps = -1;
    private PlayerEventListener bitrateStrategy;
    private int minBitRate;
    private int speedSamples = 0;
    private int speedSum = 0;
    private int targetBitRate;

    /**
     * Resets speed and error state for a new session. The strategy is created for each start, but
     * it is started only if setAutoQuality enabled it beforehand; bufferSecs is turned into ms, so
     * 3 gives 3000.
     */
    public void onStarted(final String url) {
        Log.v("YfMuxer", "onStarted: url=" + url + " error=" + this.error);

        this.udpBandwidthKbps = -1;
        this.currentState = 0;
        this.uploadKbps = 0;
        this.error = false;
        if (this.params != null) {
            if (this.params.isEnableUDP()) {
                this.bitrateStrategy = new UdpBitrateStrategy(this.params.getBufferSecs() * 1000, this);
            } else {
                this.bitrateStrategy = new DbBitrateStrategy(this.params.getBufferSecs() * 1000, this);
            }

            if (this.autoQuality && this.bitrateStrategy != null) {
                this.bitrateStrategy.start(this.frameBitRate, this.minBitRate, this.frameRate);
            }
        }

        this.handler.post(new Runnable() {
            public void run() {
                callback.onMuxStart(url);
            }
        });
    }

    public void onUploadSpeed(final int speedKb) {
        Log.verbose("YfMuxer", "onMuxUploadSpeed: speedKb=" + speedKb);
        // Every 8 samples, publish the average upload speed and start a new window
        ++speedSamples;
        // Worked case: eight samples of 400 add up to 3200, and on the ninth call uploadKbps
        // becomes 400 before the ninth sample is added to the new window. Until eight samples have
        // arrived, uploadKbps stays 0 from onStarted.
        if (speedSamples == 9) {
            this.speedSamples = 1;
            this.uploadKbps = this.speedSum / 8;
            this.speedSum = 0;
        }

        this.speedSum += speedKb;

        // Only the non-UDP strategy is fed upload speed; the UDP strategy is fed through
        // onUdpBandwidth.
        if (this.params != null && !this.params.isEnableUDP() && this.bitrateStrategy != null) {
            this.bitrateStrategy.onSizeChanged(this.uploadKbps, this.frameRate);
        }

        this.handler.post(new Runnable() {
            public void run() {
                callback.onMuxSpeed(speedKb);
            }
        });
    }

    public void onMuxSuccess() {
        Log.w("YfMuxer", "onMuxSuccess");

        this.handler.post(new Runnable() {
            public void run() {
                callback.onMuxSuccess();
            }
        });
    }

    private boolean autoQuality;

    /**
     * Must be called before onStarted to take effect for that session; minBitRate is also the
     * lower bound in onBitrateChanged.
     */
    public void setAutoQuality(boolean enable, int minBitRate, int frameRate) {
        Log.d("YfMuxer", "adjustQualityAuto:" + enable + "," + minBitRate);
        this.autoQuality = enable;
        this.minBitRate = minBitRate;
        this.frameRate = frameRate;
    }

    public void onNetworkStats(int bufferWarningPercent, int stableWindowMs, int bitrateIncreaseStep,
            int decreasePercent) {
        // Ignored before onStarted and after stop or finish, when no strategy exists.
        if (this.bitrateStrategy != null) {
            this.bitrateStrategy.setAdjustParams(bufferWarningPercent, stableWindowMs,
                    bitrateIncreaseStep, decreasePercent);
        }

    }

    public void onUdpBandwidth(double kbps) {
        // The fraction is cut off, so 512.9 becomes 512.
        this.udpBandwidthKbps = (int) kbps;
        if (this.params != null && this.params.isEnableUDP() && this.bitrateStrategy != null) {
            this.bitrateStrategy.onSizeChanged(this.udpBandwidthKbps, this.frameRate);
        }

    }

    @Override
    public boolean onSpeedChanged(float bitrate) {
        // Always declines the speed change.
        return false;
    }

    public void setDropVideoFrameOnly(boolean videoOnly) {
        // Only the non-UDP strategy supports this, so it does nothing while UDP is enabled.
        if (this.bitrateStrategy != null && this.bitrateStrategy instanceof DbBitrateStrategy) {
            DbBitrateStrategy strategy = (DbBitrateStrategy) this.bitrateStrategy;
            strategy.setDropVideoFrameOnly(videoOnly);
        }

    }

    @Override
    public void onBitrateChanged(int bitrate) {
        // With frameBitRate 1000 and minBitRate 300, a request of 1200 is ignored and 800 gives
        // needRestartEncoder(800, -1, -1).
        if (bitrate <= this.frameBitRate && bitrate >= this.minBitRate) {
            this.callback.needRestartEncoder(bitrate, -1, -1);
        }

    }

    public void onMuxError(final int err, final String detail) {
        Log.v("YfMuxer", "onError: err=" + err + " detail=" + detail + " error=" + this.error);
        this.error = true;
        // The native code is mapped here, before posting, using stopped as it stands now.
        final int errCode = this.mapErrorCode(err);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMuxError(errCode, detail);
            }
        });
    }

    public void onMuxFinished(String url, int avgKb) {
        // Clears stopped for the next session, calls the callback directly on the calling thread,
        // then releases the strategy.
        this.stopped = false;
        Log.v("YfMuxer", "onFinished: file=" + url + " error=" + this.error);
        this.callback.onMuxFinished(url, avgKb);
        if (bitrateStrategy != null) {
            bitrateStrategy.release();
            bitrateStrategy = null;
        }
    }

    public void onMuxInfo(int what, int extra, int extra2, Object o) {
        this.callback.onInfo(what, extra, extra2, o);
    }

    /**
     * Maps native codes to three classes: start-phase failures give ERR_MUX_START, close or header
     * failures give ERR_MUX_END, and upload or MP4 write failures give ERR_MUX; unknown codes give
     * -1.
     */
    public final int mapErrorCode(int error) {
        switch (error) {
            case RecorderJni.ERR_RTMP_HANDSHAKE:
            case RecorderJni.ERR_MEM_ALLOC:
            case RecorderJni.ERR_NEW_VIDEOSTREAM:
            case RecorderJni.ERR_NEW_AUDIOSTREAM:
            case RecorderJni.ERR_CREATE_MP4:
                return YfEncoderKit.ERR_MUX_START;
            case RecorderJni.ERR_CLOSE:
            case RecorderJni.ERR_RTMP_CLOSE:
            case RecorderJni.ERR_WRITEHEADER:
                return YfEncoderKit.ERR_MUX_END;
            case RecorderJni.ERR_RTMP_UPLOAD:
                // An upload error after stop counts as an end-of-mux error, not a streaming
                // failure.
                if (this.stopped) {
                    return YfEncoderKit.ERR_MUX_END;
                }

                return YfEncoderKit.ERR_MUX;
            case RecorderJni.ERR_WRITE_MP4:
                return YfEncoderKit.ERR_MUX;
            default:
                return -1;
        }
    }

    /**
     * Inner class, so it needs a NativeMuxerWrapper instance to be created; its public fields are
     * passed to Parameters.create by startWithConfig.
     */
    public class MuxerConfig {
        public int streamType;
        public boolean enableHevc;
        public boolean landscape;
        public int keyFrameInterval;
        public int bufferSecs;
        public int netReportInterval;
        public boolean live;
        public String url;
        public int frameRate;
        public int videoHeight;
        public int videoWidth;
        public int videoBitRate;

        public MuxerConfig() {
        }
    }
}
