package com.dravilix.encoder.interfaces;

import com.dravilix.net.K2PRunInfo;

/**
 * A live push's bitrate strategy: started with the bitrates, fed buffer levels and upload
 * samples, told of buffer overflows and released at the end of the push.
 */
public interface PlayerEventListener {
    /**
     * starts the strategy with the start and minimum bitrate and the frame rate
     */
    boolean start(int bitrate, int minBitrate, int frameRate);

    /**
     * ends the strategy and its polling thread
     */
    boolean release();

    /**
     * a new upload bandwidth sample in kbps, with the frame rate
     */
    void onSizeChanged(int bandwidthKbps, int frameRate);

    /**
     * sets the strategy's tuning: buffer warning share, stable window, increase step and decrease
     * share
     */
    void setAdjustParams(int bufferWarningPercent, int stableWindowMs, int bitrateIncreaseStep,
            int decreasePercent);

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
         * drops the muxer's queued frames, only the video ones if videoOnly
         */
        void setDropFrames(boolean videoOnly);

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
        void onBufferMs(int bufferMs);

        /**
         * a bitrate decision, with the buffer level and the event code
         */
        void onBitrateEvent(int bitrate, int bufferLevel, int event);
    }
}
