package com.dravilix.encoder.interfaces;

import com.dravilix.net.K2PRunInfo;

/**
 * A live push's bitrate strategy: started with the bitrates, fed buffer levels and upload
 * samples, told of buffer overflows and released at the end of the push.
 */
public interface PlayerEventListener {
    /**
     * starts the strategy with the start, minimum and maximum bitrate
     */
    boolean start(int bitrate, int minBitrate, int maxBitrate);

    /**
     * ends the strategy and its polling thread
     */
    boolean release();

    /**
     * a new buffer level or upload sample, with the maximum bitrate
     */
    void onSizeChanged(int level, int maxBitrate);

    /**
     * on upload progress
     */
    void onProgress(int offset, int duration, int downSize, int totalSize);

    /**
     * on muxer buffer overflow
     */
    void onBufferOverflow();

    /**
     * The muxer side of a strategy: it reads the buffer and run info, drops frames and takes the
     * bitrate the strategy chooses.
     */
    public interface PlaybackCallback {
        /**
         * the strategy chose a new bitrate
         */
        void onBitrateChanged(int bitrate);

        /**
         * called before a bitrate change; true keeps the bitrate as it is.
         */
        boolean onSpeedChanged(float bitrate);

        /**
         * starts or stops dropping frames in the muxer
         */
        void setDropFrames(boolean drop);

        /**
         * get the muxer's buffered milliseconds
         */
        int getBufferMs();

        /**
         * get the push's run info
         */
        K2PRunInfo getRunInfo();

        /**
         * the buffer level just polled
         */
        void onBufferLevel(int bufferMs);

        /**
         * a bitrate decision, with the buffer level and the event code
         */
        void onBitrateEvent(int bitrate, int bufferLevel, int event);
    }
}
