package com.dravilix.encoder.entity;

/**
 * MediaCodec-level settings of one track, video or audio, built by the two {@code create} forms.
 * Bit rates are in bps.
 */
public class EncoderParams {

    private String videoMime;
    private boolean live;
    private boolean frameAdjustDisabled;
    private int width;
    private int height;
    private int bitrate;
    private int frameRate;
    private float iFrameInterval;

    private String audioMime;
    private int sampleRate;
    private int aacProfile;
    private int channelCount;
    private int audioBitrate;

    private EncoderParams() {
    }

    /**
     * A video track. The mime already names the codec, so {@code hevc} only repeats it.
     */
    public static EncoderParams create(String mime, boolean live, boolean hevc, boolean frameAdjustDisabled,
                                       int width, int height, int bitrate, int frameRate, float iFrameInterval) {
        EncoderParams p = new EncoderParams();
        p.videoMime = mime;
        p.live = live;
        p.frameAdjustDisabled = frameAdjustDisabled;
        p.width = width;
        p.height = height;
        p.bitrate = bitrate;
        p.frameRate = frameRate;
        p.iFrameInterval = iFrameInterval;
        return p;
    }

    /** An audio track. */
    public static EncoderParams create(String mime, int sampleRate, int aacProfile, int channelCount, int bitrate) {
        EncoderParams p = new EncoderParams();
        p.audioMime = mime;
        p.sampleRate = sampleRate;
        p.aacProfile = aacProfile;
        p.channelCount = channelCount;
        p.audioBitrate = bitrate;
        return p;
    }

    public String getVideoMime() {
        return videoMime;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isFrameAdjustDisabled() {
        return frameAdjustDisabled;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public float getIFrameInterval() {
        return iFrameInterval;
    }

    public String getAudioMime() {
        return audioMime;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getAacProfile() {
        return aacProfile;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }
}
