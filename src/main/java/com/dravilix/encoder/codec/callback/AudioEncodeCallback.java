package com.dravilix.encoder.codec.callback;

import android.media.MediaCodec;

import java.util.Arrays;

/**
 * Sink of the AAC encoder: every packet reaches onFrame as (flags, size, data, pts, dts), and the
 * AudioSpecificConfig also reaches onConfig as a copy. The data array is reused by the encoder, so
 * only its first size bytes are valid and only during the call.
 */
public abstract class AudioEncodeCallback {

    public abstract void onConfig(byte[] data);

    public abstract boolean onFrame(int flags, int size, byte[] data, long pts, long dts);

    public boolean onAudioEncode(int flags, int size, byte[] data, long pts, long dts) {
        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            onConfig(Arrays.copyOf(data, size));
        }
        return onFrame(flags, size, data, pts, dts);
    }

    public void recycleBuffer(byte[] buffer) {
    }
}
