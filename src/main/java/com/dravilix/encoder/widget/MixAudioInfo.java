package com.dravilix.encoder.widget;

/**
 * The audio format of a mixed or linked stream: bit rate in bps, the AudioFormat channel mask,
 * channel count and sample rate.
 */
public class MixAudioInfo {

    private final int bitrate;
    private final int channel;
    private final int channelCount;
    private final int sampleRate;

    public MixAudioInfo(int bitrate, int channel, int channelCount, int sampleRate) {
        this.bitrate = bitrate;
        this.channel = channel;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getChannel() {
        return channel;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
