package com.valrirel.fangyan.core.shooting.jni;

import android.content.Context;
import android.text.TextUtils;

import com.dravilix.encoder.edit.NativeMuxerWrapper;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.FileUtil;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.utils.RecorderUtil;

public class Parameters {

    private static final String TAG = Parameters.class.getSimpleName();


    private Context mContext;
    /**
     * Set once when the object is constructed, in milliseconds since the epoch.
     */
    private long ctime = System.currentTimeMillis();

    private String uid;
    private int latitude = 0;
    private int longitude = 0;

    public String saveDir;
    private String url;
    private int type;

    private int frameEncoder; // 0: h.264, 1: hevc(h265);
    private int frameWidth = 480;
    private int frameHeight = 640;
    private int frameRate = 24;
    /**
     * This default is not multiplied by 1024, unlike the values both factories copy in.
     */
    private int frameBitRate = 819;
    private int frameIInterval = 1;
    private int startFromAudio = 0;

    private int audioEncoder;
    private int audioSampleRate = 48000;
    private int audioBitRate = 64000;
    private int audioChannelCount = 1;

    private int netReportInterval = 8;
    private int bufferSecs = 1;
    private int format = 0; // 0: rtmp; 1: kcp;
    private int streamType;

    /**
     * Throws IllegalArgumentException for a live request without a URL, or for a VOD directory
     * that is empty or not absolute; saveDir comes from the VOD directory in both modes.
     */
    public static final Parameters create(Params params, Context ctx) {
        Parameters p = new Parameters(ctx);
        p.uid = "1008";

        p.saveDir = RecorderUtil.getVodDirectory();

        if (params.isLive()) {
            String url = params.getLiveUrl();
            // TextUtils.isEmpty is true for null as well as for an empty string, so a missing live
            // URL also throws.
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("live recorder must set a rtmp url.");
            }
            // Any other URL keeps the default format 0.
            if (url.startsWith("kcp://")) {
                p.format = 1;
            }
            p.url = url;
        } else {
            String dir = RecorderUtil.getVodDirectory();
            // The VOD directory must be non-empty and begin with a slash, or this throws before
            // any directory is made.
            if (TextUtils.isEmpty(dir) || !dir.startsWith("/")) {
                throw new IllegalArgumentException("vod recorder must set a local dir.");
            }
            FileUtil.ensureDirectory(dir);
            p.url = RecorderUtil.getRecordFile(params.getVodSaveName());
        }
        p.type = params.getMode();

        boolean landscape = params.isLandscape();
        if (landscape) {
            p.frameWidth = params.getFrameWidth();
            p.frameHeight = params.getFrameHeight();
        } else {
            // Portrait swaps the source dimensions: a 1280 by 720 source gives frameWidth 720 and
            // frameHeight 1280.
            p.frameHeight = params.getFrameWidth();
            p.frameWidth = params.getFrameHeight();
        }
        p.frameRate = params.getFrameRate();
        // Multiplied by 1024, so 800 becomes 819200.
        p.frameBitRate = params.getFrameBitRate() * 1024;
        p.frameIInterval = (int) params.getFrameIInterval();
        p.bufferSecs = params.getBufferSecs();
        p.netReportInterval = params.getNetReportInterval();
        p.streamType = params.getStreamType();

        String mime = params.getFrameMime();
        // Only the exact string video/hevc selects 1 and any other MIME gives 0; a null MIME
        // throws NullPointerException here.
        p.frameEncoder = mime.equals("video/hevc") ? 1 : 0;

        Log.d(TAG, "steam type:" + p.streamType);
        if (p.streamType == Constants.STREAM_TYPE_AUDIO_ONLY) {
            p.startFromAudio = 1;
        }
        return p;
    }

    public static final Parameters create(NativeMuxerWrapper.MuxerConfig config, Context ctx) {
        Parameters p = new Parameters(ctx);
        p.uid = "1008";

        p.saveDir = RecorderUtil.getVodDirectory();

        if (config.live) {
            String url = config.url;
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("live recorder must set a rtmp url.");
            }
            if (url.startsWith("kcp://")) {
                p.format = 1;
            }
            p.url = url;
        } else {
            String dir = RecorderUtil.getVodDirectory();
            // The record folder is made when it is set and the file goes into it (getRecordFile).
            if (dir != null && !config.url.startsWith("/")) {
                FileUtil.ensureDirectory(dir);
            }
            p.url = RecorderUtil.getRecordFile(config.url);
        }
        // The MuxerConfig path fixes type at 1 instead of reading a mode from the config.
        p.type = 1;

        boolean landscape = config.landscape;
        if (landscape) {
            p.frameWidth = config.videoWidth;
            p.frameHeight = config.videoHeight;
        } else {
            p.frameHeight = config.videoWidth;
            p.frameWidth = config.videoHeight;
        }
        p.frameRate = config.frameRate;
        p.frameBitRate = config.videoBitRate * 1024;
        p.frameIInterval = config.keyFrameInterval;
        // Reset to 0 here and raised to 1 below only for audio-only streams.
        p.startFromAudio = 0;
        p.bufferSecs = config.bufferSecs;
        p.netReportInterval = config.netReportInterval;
        p.streamType = config.streamType;

        p.frameEncoder = config.enableHevc ? 1 : 0;

        Log.d(TAG, "steam type:" + p.streamType);
        if (p.streamType == Constants.STREAM_TYPE_AUDIO_ONLY) {
            p.startFromAudio = 1;
        }
        return p;
    }

    public Parameters(Context ctx) {
        mContext = ctx;
    }

    @Override
    public String toString() {
        return new StringBuilder(512).append("type=").append(type)
                .append(" url=").append(url)
                .append(" dir=").append(saveDir)
                .append(" fw=").append(frameWidth)
                .append(" fh=").append(frameHeight)
                .append(" fr=").append(frameRate)
                .append(" fbr=").append(frameBitRate)
                .append(" fi=").append(frameIInterval)
                .append(" ac=").append(audioChannelCount)
                .append(" abr=").append(audioBitRate)
                .append(" asr=").append(audioSampleRate).toString();

    }

}
