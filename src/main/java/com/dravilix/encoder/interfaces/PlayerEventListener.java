package com.dravilix.encoder.interfaces;

import com.dravilix.net.K2PRunInfo;

/**
 * Listener for player status, size and progress events, with stop to end playback; onStatusChanged
 * and isReady return booleans to the player.
 */
public interface PlayerEventListener {
    /**
     * on player status changed
     */
    boolean onStatusChanged(int status, int param1, int param2);

    /**
     * is player ready
     */
    boolean isReady();

    /**
     * on player size changed
     */
    void onSizeChanged(int width, int height);

    /**
     * on player progress changed
     */
    void onProgress(int offset, int duration, int downSize, int totalSize);

    /**
     * stop player
     */
    void stop();

    /**
     * Callback for playback state, speed, mute and errors; getState and getRunInfo let the caller
     * read the current state, and both setRetryCount and onPlaybackError carry the retry count.
     */
    public interface PlaybackCallback {
        /**
         * on player state changed
         */
        void onStateChanged(int status);

        /**
         * called on playback speed changed.
         */
        boolean onSpeedChanged(float bitIndex);

        /**
         * on player mute state changed
         */
        void onMuteChanged(boolean mute);

        /**
         * get player state
         */
        int getState();

        /**
         * get player run info
         */
        K2PRunInfo getRunInfo();

        /**
         * set retry count
         */
        void setRetryCount(int retryCount);

        /**
         * on player error
         */
        void onPlaybackError(int errorType, int errorCode, int retryCount);
    }
}
