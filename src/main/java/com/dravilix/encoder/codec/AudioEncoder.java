/*
 * Audio side of BaseEncoder: builds the audio MediaFormat from the encoder params, copies each
 * drained encoded buffer into a reusable byte array for the callback, and hands consumed input
 * arrays back to the callback for reuse. Reporting a non-video track keeps the base class's frame
 * dropping and insertion off.
 */
package com.dravilix.encoder.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.dravilix.encoder.codec.callback.AudioEncodeCallback;
import com.dravilix.encoder.entity.EncoderParams;

import java.nio.ByteBuffer;

public class AudioEncoder extends BaseEncoder {
    private static final String TAG = AudioEncoder.class.getName();
    private AudioEncodeCallback audioCallback;
    private byte[] outputBuffer;
    private long lastInputTime = -1, lastOutputTime = -1;

    public AudioEncoder(EncoderParams params, AudioEncodeCallback callback) {
        super(params);
        audioCallback = callback;
    }

    @Override
    @TargetApi(18)
    public void initCodec() {
        super.initCodec();
    }

    @Override
    public void onOutputBufferDrained(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // The array only grows and is reused for every drained buffer, so only its first size
        // bytes are valid and the callback must use them before the next drain.
        if(outputBuffer ==null||outputBuffer.length<bufferInfo.size)
            outputBuffer = new byte[bufferInfo.size];
        buffer.get(outputBuffer, 0, bufferInfo.size);
        // The buffer's presentation time is passed for both timestamp arguments.
        audioCallback.onAudioEncode(bufferInfo.flags, bufferInfo.size, outputBuffer, bufferInfo.presentationTimeUs, bufferInfo.presentationTimeUs);
    }

    @Override
    public MediaFormat createMediaFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(mParams.getAudioMime(), mParams.getSampleRate(), mParams.getChannelCount());
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, mParams.getAacProfile());
        format.setInteger(MediaFormat.KEY_BIT_RATE, mParams.getAudioBitrate());
        return format;
    }

    @Override
    public void onInputBufferConsumed(byte[] data) {
        if (audioCallback != null) {
            audioCallback.recycleBuffer(data);
        }
    }

    @Override
    protected boolean isVideoTrack() {
        // False makes initCodec pick the audio mime.
        return false;
    }
}
