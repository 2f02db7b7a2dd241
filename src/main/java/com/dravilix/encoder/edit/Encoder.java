package com.dravilix.encoder.edit;

import com.dravilix.encoder.codec.AudioEncoder;
import com.dravilix.encoder.codec.AvcEncoder;
import com.dravilix.encoder.codec.BaseVideoEncoder;
import com.dravilix.encoder.codec.callback.AudioEncodeCallback;
import com.dravilix.encoder.entity.EncoderParams;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.interfaces.OnEncoderCallback;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.widget.MixAudioInfo;
import com.valrirel.fangyan.core.shooting.jni.AvcSoftEncoderBak;
import com.valrirel.fangyan.core.shooting.jni.RecorderJni;

/**
 * The live/record kit's encoders: RGBA video and PCM audio in, packets out through one
 * OnEncoderCallback. Video goes to AvcEncoder (encoder mode 0) or AvcSoftEncoderBak (mode 1),
 * audio to an AAC AudioEncoder. Frames arriving before start or after release are handed back.
 */
public class Encoder {
    private final OnEncoderCallback mCallback;
    private final Object mVideoLock = new Object();
    private final Object mAudioLock = new Object();
    private BaseVideoEncoder mVideo;
    private AudioEncoder mAudio;
    private MixAudioInfo mMixAudioInfo;
    private boolean mSecondStream;
    private int mSecondX;
    private int mSecondY;
    private long mMinFrameGapUs;
    private long mLastVideoPts;

    private final AudioEncodeCallback mAudioSink = new AudioEncodeCallback() {
        @Override
        public void onConfig(byte[] data) {
        }

        @Override
        public boolean onFrame(int flags, int size, byte[] data, long pts, long dts) {
            return mCallback.onAudioEncode(flags, size, data, pts, dts, 0);
        }

        @Override
        public void recycleBuffer(byte[] buffer) {
            if (buffer != null) {
                mCallback.recycleAudioData(buffer);
            }
        }
    };

    public Encoder(OnEncoderCallback callback) {
        // loads the soft encoder's native library, as YfMediaKit and NativeMuxer do
        RecorderJni.getInstance();
        mCallback = callback;
    }

    /** Must run on a Looper thread: the soft encoder binds its timer to it. */
    public void startEncoding(Params params) {
        if (params.getStreamType() != Constants.STREAM_TYPE_AUDIO_ONLY) {
            synchronized (mVideoLock) {
                mVideo = params.getEncoderMode() == Constants.ENCODER_SF
                        ? new AvcSoftEncoderBak(mCallback) : new AvcEncoder(mCallback);
                mVideo.setSecondFramePosition(mSecondX, mSecondY);
                mMinFrameGapUs = 0;
                mVideo.start(params);
            }
        }
        if (params.getStreamType() != Constants.STREAM_TYPE_VIDEO_ONLY) {
            MixAudioInfo mix = mMixAudioInfo;
            EncoderParams audio = EncoderParams.create(Constants.AUDIO_MIME_TYPE,
                    mix != null ? mix.getSampleRate() : params.getAudioSampleRate(), Constants.AUDIO_PROFILE,
                    mix != null ? mix.getChannelCount() : params.getAudioChannelCount(),
                    mix != null ? mix.getBitrate() : params.getAudioBitRate());
            synchronized (mAudioLock) {
                mAudio = new AudioEncoder(audio, mAudioSink);
                mAudio.initCodec();
            }
        }
    }

    /** RGBA of width x height; the fourth argument goes on as BaseVideoEncoder.offer's. */
    public void encodeVideo(byte[] data, int width, int height, int alignedWidth, long pts) {
        synchronized (mVideoLock) {
            if (mVideo != null && (mMinFrameGapUs == 0 || pts - mLastVideoPts >= mMinFrameGapUs)) {
                mLastVideoPts = pts;
                mVideo.offer(data, width, height, alignedWidth, pts);
                return;
            }
        }
        mCallback.recycleVideoData(data);
    }

    public void encodeAudio(byte[] data, int size, long pts) {
        synchronized (mAudioLock) {
            if (mAudio != null) {
                mAudio.offer(data, size, pts);
                return;
            }
        }
        mCallback.recycleAudioData(data);
    }

    /** The second stream's audio has no encoded sink; its buffer goes back to the caller's pool. */
    public void encodeSecondAudio(byte[] data, int size, long pts) {
        mCallback.recycleSecondAudioData(data);
    }

    public void prepareSecondStream(Params params) {
        synchronized (mVideoLock) {
            mSecondStream = true;
        }
    }

    public void stopSecondStream() {
        synchronized (mVideoLock) {
            mSecondStream = false;
            if (mVideo != null) {
                mVideo.clearSecondFrame();
            }
        }
    }

    /** The remote RGBA picture, blended into every local frame at the remote frame position. */
    public void onRemoteFrameData(byte[] frame, int width, int height) {
        synchronized (mVideoLock) {
            if (mSecondStream && mVideo != null) {
                mVideo.onSecondFrameAvailable(frame, width, height);
            }
        }
    }

    public void setRemoteFramePosition(int x, int y) {
        synchronized (mVideoLock) {
            mSecondX = x;
            mSecondY = y;
            if (mVideo != null) {
                mVideo.setSecondFramePosition(x, y);
            }
        }
    }

    /** Audio settings of the mixed stream, used from the next start on. */
    public void setMixAudio(boolean enable, MixAudioInfo mixAudioInfo) {
        mMixAudioInfo = enable ? mixAudioInfo : null;
    }

    /**
     * Restarts the video encoder with the bitrate and frame rate now in params. The soft encoder
     * takes the new bitrate while running: a restart would begin its pts again from the start.
     */
    public void reconfigure(Params params) {
        synchronized (mVideoLock) {
            if (mVideo instanceof AvcSoftEncoderBak) {
                ((AvcSoftEncoderBak) mVideo).resetBitrate(params.getFrameBitRate());
            } else if (mVideo != null) {
                mVideo.stop();
                mVideo.start(params);
            }
        }
    }

    /** Encodes at most fps video frames a second until the next start. */
    public void reduceFps(int fps) {
        synchronized (mVideoLock) {
            mMinFrameGapUs = fps > 0 ? 1000000L / fps : 0;
        }
    }

    public void release() {
        synchronized (mVideoLock) {
            if (mVideo != null) {
                mVideo.stop();
                mVideo = null;
            }
        }
        synchronized (mAudioLock) {
            if (mAudio != null) {
                mAudio.release();
                mAudio = null;
            }
        }
    }
}
