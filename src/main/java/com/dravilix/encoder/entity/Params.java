package com.dravilix.encoder.entity;

import com.dravilix.encoder.utils.Constants;

/**
 * Recording and streaming settings, shared by the camera, the audio capture, the encoders and the
 * muxer. Frame bit rates are in kbps, the audio bit rate in bps, the I-frame interval in seconds.
 */
public class Params {

    private int mode = Constants.TYPE_VOD;
    private int streamType = Constants.STREAM_TYPE_NORMAL;
    private int encoderMode = Constants.ENCODER_HW;

    private int previewWidth = Constants.FRAME_WIDTH;
    private int previewHeight = Constants.FRAME_HEIGHT;
    private String focusMode = Constants.CAMERA_FOCUS_MODE;
    private boolean flipFrontCamera;
    private boolean landscape;

    private int frameWidth = Constants.FRAME_WIDTH;
    private int frameHeight = Constants.FRAME_HEIGHT;
    private int frameRate = Constants.FRAME_RATE_VOD;
    private int frameBitRate = Constants.FRAME_BIT_RATE_VOD;
    private float frameIInterval = Constants.FRAME_I_INTERVAL_VOD;
    private boolean enableHEVC;

    private int bufferSecs = Constants.DEFAULT_BUFFER_SEC;
    private int netReportInterval = Constants.NET_REPORT_INTERNAL;
    private String liveUrl;
    private String vodSaveName;
    private boolean enableUDP;
    private boolean enableHttpDns;

    private int audioSource = Constants.AUDIO_SOURCE_DEFAULT;
    private int audioFormat = Constants.AUDIO_ORIG_FORMAT;
    private int audioChannel = Constants.AUDIO_CHANNEL;
    private int audioChannelCount = Constants.AUDIO_CHANNEL_COUNT;
    private int audioSampleRate = Constants.AUDIO_SAMPLE_RATE;
    private int audioBitRate = Constants.AUDIO_BIT_RATE;

    public Params() {
    }

    /** Sets the mode (0 VOD, 1 live) and the frame bit rate in kbps. */
    public void setMode(int mode, int bitrate) {
        this.mode = mode;
        this.frameBitRate = bitrate;
    }

    public int getMode() {
        return mode;
    }

    public boolean isLive() {
        return mode == Constants.TYPE_LIVE;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setEncoderMode(int encoderMode) {
        this.encoderMode = encoderMode;
    }

    public int getEncoderMode() {
        return encoderMode;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setFocusMode(String focusMode) {
        this.focusMode = focusMode;
    }

    public String getFocusMode() {
        return focusMode;
    }

    public void setFlipFrontCamera(boolean flipFrontCamera) {
        this.flipFrontCamera = flipFrontCamera;
    }

    public boolean isFlipFrontCamera() {
        return flipFrontCamera;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setFrameSize(int width, int height) {
        this.frameWidth = width;
        this.frameHeight = height;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameBitRate(int frameBitRate) {
        this.frameBitRate = frameBitRate;
    }

    public int getFrameBitRate() {
        return frameBitRate;
    }

    public void setFrameIInterval(float frameIInterval) {
        this.frameIInterval = frameIInterval;
    }

    public float getFrameIInterval() {
        return frameIInterval;
    }

    public void setEnableHEVC(boolean enableHEVC) {
        this.enableHEVC = enableHEVC;
    }

    /** "video/hevc" when HEVC is enabled, else "video/avc". */
    public String getFrameMime() {
        return enableHEVC ? Constants.FRAME_MIME_TYPE_HEVC : Constants.FRAME_MIME_TYPE_AVC;
    }

    public void setBufferSecs(int bufferSecs) {
        this.bufferSecs = bufferSecs;
    }

    public int getBufferSecs() {
        return bufferSecs;
    }

    public int getNetReportInterval() {
        return netReportInterval;
    }

    public void setLiveUrl(String liveUrl) {
        this.liveUrl = liveUrl;
    }

    public String getLiveUrl() {
        return liveUrl;
    }

    public void setVodSaveName(String vodSaveName) {
        this.vodSaveName = vodSaveName;
    }

    public String getVodSaveName() {
        return vodSaveName;
    }

    public void setEnableUDP(boolean enableUDP) {
        this.enableUDP = enableUDP;
    }

    public boolean isEnableUDP() {
        return enableUDP;
    }

    public void setEnableHttpDns(boolean enableHttpDns) {
        this.enableHttpDns = enableHttpDns;
    }

    public boolean isEnableHttpDns() {
        return enableHttpDns;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public void setAudioChannel(int audioChannel) {
        this.audioChannel = audioChannel;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public void setAudioChannelCount(int audioChannelCount) {
        this.audioChannelCount = audioChannelCount;
    }

    public int getAudioChannelCount() {
        return audioChannelCount;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioBitRate(int audioBitRate) {
        this.audioBitRate = audioBitRate;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    @Override
    public String toString() {
        return "Params{mode=" + mode + ", streamType=" + streamType + ", encoderMode=" + encoderMode
                + ", preview=" + previewWidth + "x" + previewHeight + ", frame=" + frameWidth + "x" + frameHeight
                + ", landscape=" + landscape + ", fps=" + frameRate + ", kbps=" + frameBitRate
                + ", iInterval=" + frameIInterval + ", mime=" + getFrameMime() + ", bufferSecs=" + bufferSecs
                + ", url=" + liveUrl + ", vodName=" + vodSaveName + ", udp=" + enableUDP
                + ", httpDns=" + enableHttpDns + ", audio=" + audioSampleRate + "Hz/" + audioChannelCount
                + "ch/" + audioBitRate + "bps}";
    }
}
