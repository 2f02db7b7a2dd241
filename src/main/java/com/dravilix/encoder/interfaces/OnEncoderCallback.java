package com.dravilix.encoder.interfaces;

/**
 * Receives encoded audio and video output and takes input buffers back for reuse; the encode
 * methods return whether the data was pushed to native.
 */
public interface OnEncoderCallback {
    /**
     * recycle the audio data buff.
     */
    public void recycleAudioData(byte[] buff);

    /**
     * recycle the video data buff.
     */
    public void recycleVideoData(byte[] buff);

    /**
     * recycle the second audio data buff.
     */
    public void recycleSecondAudioData(byte[] buff);

    /**
     * call back when audio data encoded
     *
     * @return does the data pushed to native.
     */
    public boolean onAudioEncode(int flags, int size, byte[] buf, long pts, long dts, int channels);

    /**
     * call back when video data encoded
     *
     * @return does the data pushed to native.
     */
    public boolean onVideoEncode(int flags, int size, byte[] buf, long pts, long dts);

    /**
     * call back when video encode size changed
     */
    public void onVideoSizeChange(int width, int height);
}
