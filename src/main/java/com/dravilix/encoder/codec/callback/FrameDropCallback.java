package com.dravilix.encoder.codec.callback;

import android.media.MediaCodec;

import java.util.Arrays;

/**
 * Sink of a video encoder: every packet reaches onFrame as (flags, size, data, pts, dts), and the
 * codec config (SPS/PPS) also reaches onConfig as a copy. Input arrays handed back are not kept.
 */
public abstract class FrameDropCallback {

    public abstract void onConfig(byte[] data);

    public abstract boolean onFrame(int flags, int size, byte[] data, long pts, long dts);

    public boolean onVideoEncode(int flags, int size, byte[] data, long pts, long dts) {
        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            onConfig(Arrays.copyOf(data, size));
        }
        return onFrame(flags, size, data, pts, dts);
    }

    public void recycleBuffer(byte[] buffer) {
    }

    public void recycleVideoData(byte[] buffer) {
    }
}
