/*
 * Re-encodes the video and audio tracks of an input file into one muxed output, processing each
 * track on its own thread. startEdit first calls prepare, which fills default bitrates, derives
 * side-file paths, and builds and starts the muxer; then it launches processTrack once for video
 * and once for audio. Video is decoded onto an OutputSurface that applies the filters. A hardware
 * encoder takes frames through an EGL window surface, while the soft path reads pixels back for a
 * software encoder. Repeat settings rewrite timestamps before decoding and slow-motion settings
 * rewrite them before drawing, and both sinks forward encoded data to the shared muxer. Each track
 * marks itself done, and whichever thread sees both done flags set stops the muxer.
 */
package com.dravilix.encoder.edit;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valrirel.fangyan.core.shooting.jni.AvcSoftEncoder;
import com.valrirel.fangyan.core.shooting.jni.RecorderJni;
import com.dravilix.auth.YfSDKAuth;
import com.dravilix.encoder.codec.AudioEncoder;
import com.dravilix.encoder.codec.BaseEncoder;
import com.dravilix.encoder.codec.HardEncoder;
import com.dravilix.encoder.codec.callback.AudioEncodeCallback;
import com.dravilix.encoder.codec.callback.FrameDropCallback;
import com.dravilix.encoder.effect.output.EglWindowSurface;
import com.dravilix.encoder.effect.output.OutputSurface;
import com.dravilix.encoder.entity.EncoderParams;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.entity.YfVideo;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.widget.YfKitFactory;
import com.dravilix.encoder.widget.YfMediaEditor;
import com.dravilix.encoder.widget.YfMediaKit;
import com.dravilix.encoder.widget.YfMuxerProxy;
import com.dravilix.net.K2PRunInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

/**
 * Setters store configuration in fields that are read only when startEdit runs, so they take
 * effect for an edit only if called before it; the timestamp-tracking fields further down persist
 * on the instance between edits.
 */
public class VideoEditor implements com.dravilix.encoder.interfaces.VideoEditor {
    private final static String TAG = "Yf_DecodeEditEncode";
    private static final String MIME_TYPE = "video/avc";
    /**
     * The video encoder MIME type. prepare reads it to choose HEVC muxing and processTrack reads
     * it to build the encoder params.
     */
    private String mimeType = MIME_TYPE;
    /**
     * -1 means unset, and prepare replaces it with 1500. processTrack multiplies it by 1000 for
     * the encoder params (1500 becomes 1,500,000), while buildMuxer receives the unscaled value.
     */
    private int bitrate = -1;
    private EncoderParams videoParams;
    /**
     * -1 means unset, and prepare replaces it with 64000, which goes unscaled into the audio
     * encoder params.
     */
    private int audioBitrate = -1;
    private EncoderParams audioParams;
    /**
     * Built during prepare and written by videoSink and audioSink from both track threads. The
     * thread that stops it sets it to null inside the synchronized block of processTrack.
     */
    YfMuxerProxy muxer = null;
    private MediaMuxer mediaMuxer = null;
    private String outputPath;
    private boolean videoTrackFound;
    private boolean audioTrackFound;
    private int width, height;
    private Context context;
    /**
     * The same object as the OutputSurface local in processTrack's video branch; the finally block
     * releases it through this field.
     */
    private OutputSurface filterChain;
    /**
     * Stamped in startEdit and read when the finish message arrives, to log how long the whole
     * edit took.
     */
    private long startTimeMillis;
    /**
     * Set by each frame loop on completion and again in processTrack's finally block; prepare
     * clears both, and both must be true before the muxer is stopped.
     */
    private boolean audioDone;
    private boolean videoDone;

    @Override
    public void startEdit(Context context, String inPath, String outPath) throws Throwable {
        // prepare must run before either task starts because it builds and starts the muxer that
        // both sinks write into.
        prepare(context, inPath, outPath);
        startTimeMillis = System.currentTimeMillis();
        // Each start call runs its track on a new thread and returns without joining it, so
        // startEdit returns while both tracks are still being processed.
        VideoEditTask.start(this, context, inPath);
        AudioEditTask.start(this, context, inPath);
    }

    /**
     * Handed to the OutputSurface when the video track starts. addFilters stores the caller's list
     * reference itself, so later changes to that list are seen if they happen before the video
     * track begins.
     */
    List<BaseFilter> filters = new ArrayList<>();

    @Override
    public void addFilters(List<BaseFilter> filterList) {
        filters = filterList;
    }

    @Override
    public void encodeHEVC(boolean isHEVC) {
        // HEVC is chosen only when requested and BaseEncoder.testHevcCodec reports support;
        // otherwise AVC is used, so passing true can still produce AVC output.
        if (isHEVC && BaseEncoder.testHevcCodec()) {
            mimeType = "video/hevc";
        } else {
            mimeType = MIME_TYPE;
        }
    }

    /**
     * Slow-motion window in milliseconds of source time, plus the timestamp scale; NaN marks a
     * value as unset. slowRate holds the reciprocal of the rate passed to changeVideoSpeed.
     */
    private double slowStartMs = Double.NaN;
    private double slowDurationMs = Double.NaN;
    private double slowRate = Double.NaN;
    private boolean slowEnabled, repeatEnabled;
    /**
     * Repeat window start and span in milliseconds of source time, and how many passes
     * adjustRepeatPts plays over the window.
     */
    private double repeatStartMs = Double.NaN;
    private double repeatSpanMs = Double.NaN;
    private int repeatCount;

    /**
     * When true, editVideo passes hardEncode false and the soft encoder path is used; the default
     * false selects the hardware encoder path.
     */
    private boolean highQuality;

    @Override
    public void enableHighQuality(boolean enabled) {
        Log.w(TAG, "high quality:" + enabled);
        highQuality = enabled;
    }

    @Override
    public void changeVideoSpeed(double startMs, double durationMs, double rate) {
        Log.d(TAG, "changeVideoSpeed");
        // The feature is gated on a YfSDKAuth config check. If the check fails, the call only logs
        // and leaves the slow settings unchanged.
        boolean speed = YfSDKAuth.getInstance().configAuthSuccess(9);
        if (!speed) {
            Log.e(TAG, "slow video config auth failed! ");
            return;
        }
        slowEnabled = true;
        slowStartMs = startMs;
        slowDurationMs = durationMs;
        // Stored as a reciprocal: a rate of 0.5 gives slowRate 2, which doubles the spacing of
        // timestamps inside the window. A rate of 0 gives positive infinity.
        slowRate = 1 / rate;
    }

    @Override
    public void reset() {
        Log.d(TAG, "reset: ");
        // Only settings whose enabled flag is set are cleared, and slowRate is set to 0 rather
        // than NaN. repeatPass, repeatState, speedState and the other timestamp trackers keep
        // their values.
        if (slowEnabled) {
            slowEnabled = false;
            slowStartMs = Double.NaN;
            slowDurationMs = Double.NaN;
            slowRate = 0;
        }
        if (repeatEnabled) {
            repeatEnabled = false;
            repeatStartMs = Double.NaN;
            repeatSpanMs = Double.NaN;
            repeatCount = 0;
        }
    }

    @Override
    public void repeatVideo(double startMs, double spanMs, int count) {
        Log.d(TAG, "repeatVideo: ");
        // Gated the same way as changeVideoSpeed, by a config check; if it fails, the repeat
        // settings stay as they were.
        boolean repeat = YfSDKAuth.getInstance().configAuthSuccess(8);
        if (!repeat) {
            Log.e(TAG, "repeat config auth failed! ");
            return;
        }
        repeatEnabled = true;
        repeatStartMs = startMs;
        repeatSpanMs = spanMs;
        // A count of 0 turns the remapping in adjustRepeatPts off, so raw sample times are queued.
        repeatCount = count;
    }


    @Override
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public void setSize(int width, int height) {
        // Width and height size the muxer, the video encoder params, the OutputSurface and the
        // soft-path frame processor; they stay 0 unless set before startEdit.
        this.width = width;
        this.height = height;
    }

    @Override
    public void setSaveProgressListener(long totalDurationMs, YfMediaEditor.SaveProgressListener l) {
        // The video loops divide by totalDurationMs whenever a listener is set, so a zero duration
        // would throw ArithmeticException inside the loop.
        this.saveProgressListener = l;
        this.totalDurationMs = totalDurationMs;
    }


    /**
     * Runnable that runs editVideo and stores any Throwable it raises in error. processTrack
     * catches every Exception itself, so only Errors, such as the ones Assert.fail throws, can
     * reach this field.
     */
    private static class VideoEditTask implements Runnable {
        private Throwable error;
        private VideoEditor editor;
        private Context context;
        private String inPath;

        private VideoEditTask(VideoEditor editor, Context context, String inPath) {
            this.editor = editor;
            this.context = context;
            this.inPath = inPath;
        }

        @Override
        public void run() {
            try {
                editor.editVideo(context, inPath);
            } catch (Throwable th) {
                error = th;
            }
        }

        public static void start(VideoEditor editor, Context context, final String inPath) throws Throwable {
            VideoEditTask task;
            // The thread is named "codec test" and is started without being joined.
            Thread th = new Thread(task = new VideoEditTask(editor, context, inPath), "codec test");
            th.start();
            if (task.error != null) {
                throw task.error;
            }
        }
    }

    /**
     * Audio counterpart of VideoEditTask, running editAudio on its own thread and catching what it
     * throws in the same way.
     */
    private static class AudioEditTask implements Runnable {
        private Throwable error;
        private VideoEditor editor;
        private Context context;
        private String inPath;

        private AudioEditTask(VideoEditor editor, Context context, String inPath) {
            this.editor = editor;
            this.context = context;
            this.inPath = inPath;
        }

        @Override
        public void run() {
            try {
                editor.editAudio(context, inPath);
            } catch (Throwable th) {
                error = th;
            }
        }

        public static void start(VideoEditor editor, Context context, final String inPath) throws Throwable {
            AudioEditTask task;
            Thread th = new Thread(task = new AudioEditTask(editor, context, inPath), "codec test");
            th.start();
            if (task.error != null) {
                throw task.error;
            }
        }
    }

    /**
     * Fills in default bitrates, records the paths, derives the side-file names from the output
     * path, and builds and starts the muxer, which writes directly to outPath.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void prepare(Context context, String inPath, String outPath) {
        this.context = context;
        if (bitrate == -1) {
            bitrate = 1500;
        }
        if (audioBitrate == -1) {
            audioBitrate = 64000;
        }
        inputPath = inPath;
        outputPath = outPath;
        audioDone = videoDone = false;
        // Each path is derived by replacing ".mp4": for /x/out.mp4, filterPath is
        // /x/out_filter.mp4, processPath is /x/out_filter_process.mp4, muxPath is
        // /x/out_filter_mux.mp4 and trailerPath is /x/out_filter_trailer.mp4. String.replace swaps
        // every occurrence, and a path without ".mp4" is left unchanged.
        filterPath = outputPath.replace(".mp4", "_filter.mp4");
        processPath = filterPath.replace(".mp4", "_process.mp4");
        muxPath = filterPath.replace(".mp4", "_mux.mp4");
        trailerPath = filterPath.replace(".mp4", "_trailer.mp4");
        // Only a leftover filter file is deleted here; the other derived files are not touched.
        File file = new File(filterPath);
        if (file.exists()) {
            file.delete();
        }

        RecorderJni.getInstance();
        try {
            // The fixed arguments match buildMuxer's parameters: a key frame interval of 1, 30
            // fps, a buffer of 1 and a report interval of 8. An IllegalAccessException is only
            // printed.
            buildMuxer(this.context, mimeType.endsWith("video/hevc"),
                    width, height, bitrate, 1, 30, 1, 8, outPath);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        muxer.startMuxer();

    }

    private String inputPath;
    private String filterPath;
    private String trailerPath;
    private String processPath;
    private String muxPath;

    /**
     * Scans tracks in index order and returns the first one whose MIME type starts with "video/"
     * or "audio/", as requested, setting the matching found flag. It returns -1 when none matches,
     * so a file with two video tracks uses only the first.
     */
    private int findTrack(MediaExtractor extractor, boolean video) {
        final String key = video ? "video/" : "audio/";
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            Log.d(TAG, "track: " + i + " (" + mime + "): " + format);
            if (video && mime.startsWith(key)) {
                Log.d(TAG, "Extractor selected track " + i + " (" + mime + "): " + format);
                videoTrackFound = true;
                return i;
            } else if (!video && mime.startsWith(key)) {
                Log.d(TAG, "Extractor selected track " + i + " (" + mime + "): " + format);
                audioTrackFound = true;
                return i;
            }
        }
        return -1;
    }

    private void editVideo(Context context, String path) {
        processTrack(context, path, true, !highQuality);
    }

    private void editAudio(Context context, String path) {
        // Audio always takes a single path; the hardEncode argument is not read in processTrack's
        // audio branch.
        processTrack(context, path, false, true);
    }

    /**
     * Builds the muxer through YfKitFactory, writing to outputFile. Of the callbacks, only
     * onMuxFinished acts; getRunInfo returns null and the rest do nothing.
     */
    protected void buildMuxer(Context context, boolean isHevcCodec, int videoWidth, int videoHeight, int videoBitrate, int keyFrameInterval,
                              int videoFps, int bufferSecs, int netReportInterval, String outputFile) throws IllegalAccessException {
        muxer = new YfKitFactory.Factory(context).buildMuxManager(context, isHevcCodec, videoWidth, videoHeight, videoBitrate,
                keyFrameInterval, videoFps, bufferSecs, netReportInterval, false, outputFile, true, 0, new YfMuxerProxy.OnMuxerCallback() {

                    @Override
                    public void onMuxStart(String pathFilePath) {

                    }

                    @Override
                    public void onMuxError(int what, String pathFilePath) {

                    }

                    @Override
                    public void onMuxSpeed(final int frameRate) {

                    }

                    @Override
                    public void onMuxFinished(String outputfile, int sizeKb) {
                        // Posts message what 1, which the handler turns into a final progress of
                        // 100 plus the edit-time log.
                        if (saveProgressListener != null) {
                            progressHandler.obtainMessage(1, 0, 0).sendToTarget();
                        }
                    }

                    @Override
                    public void onMuxSuccess() {

                    }

                    @Override
                    public void needReduceFPS(int fps) {

                    }

                    @Override
                    public void onInfo(int what, int arg1, int arg2, Object obj) {

                    }

                    @Override
                    public void needRestartEncoder(int videoBitrate, int videoWidth, int videoHeight) {

                    }

                    @Override
                    public K2PRunInfo getRunInfo() {
                        return null;
                    }

                    @Override
                    public void onBufferOverflow() {

                    }

                    @Override
                    public void onBufferMsCallback(int time) {

                    }

                    @Override
                    public void onBufferHandleCallback(int bitrate, int bufferLevel, int event) {

                    }
                });
    }

    /**
     * Synchronized lists because both track threads add to them while release may run on another
     * thread.
     */
    private List<MediaCodec> codecs = Collections.synchronizedList(new ArrayList<MediaCodec>());
    private List<BaseEncoder> encoders = Collections.synchronizedList(new ArrayList<BaseEncoder>());

    /**
     * Runs one track end to end on the calling thread: it opens the extractor, selects the track,
     * builds the encoder and decoder, runs the matching frame loop, and then releases everything
     * in finally. Every Exception is caught and printed, so a failed track still marks itself done
     * and can let the muxer stop.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void processTrack(Context context, String path, boolean video, boolean hardEncode) {
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        BaseEncoder encoder = null;
        HardEncoder helperEncoder = null;
        OutputSurface outputSurface = null;
        EglWindowSurface encodeSurface = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            final int trackIndex = findTrack(extractor, video);
            // A missing track throws into the catch below, so the finally block still runs and
            // sets this track's done flag.
            if (trackIndex < 0) {
                throw new RuntimeException("No valid track found in " + path);
            }
            extractor.selectTrack(trackIndex);

            MediaFormat format = extractor.getTrackFormat(trackIndex);
            Log.d(TAG, "get input format:" + format.toString());
            if (video) {
                Log.d(TAG, "hardEncoder: " + hardEncode + " mVideoBitrate " + bitrate);
                // The params carry bitrate times 1000; for example, 1500 becomes 1,500,000.
                videoParams = EncoderParams.create(mimeType, false,
                        mimeType.equals("video/hevc"),true, width, height, bitrate * 1000,
                        20, 1.0F);
                if (hardEncode) {
                    // Hard path: the encoder's input surface is wrapped in an EGL window surface
                    // and made current on this thread. GL drawing here then targets the encoder
                    // input, which editVideoFramesHard submits with swapBuffers.
                    encoder = new HardEncoder(videoParams, videoSink);
                    encoder.initCodec();
                    encodeSurface = new EglWindowSurface(((HardEncoder) encoder).getInputSurface());
                    encodeSurface.makeCurrent();
                } else {
                    // The soft path still creates a hardware encoder to supply an input surface
                    // for the EGL context. Besides that, the helper encoder's only use is its
                    // release in finally, and frames reach AvcSoftEncoder through the readback
                    // callback instead.
                    HardEncoder hardEncoder = helperEncoder = new HardEncoder(videoParams, videoSink);
                    hardEncoder.initCodec();
                    encodeSurface = new EglWindowSurface(hardEncoder.getInputSurface());
                    encodeSurface.makeCurrent();
                    encoder = new AvcSoftEncoder(videoParams, videoSink, 5, false);
                    encoder.initCodec();
                }
                encoder.enableDropFrame(false);
                encoder.enableInsertFrame(false);


                decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                String mime = format.getString(MediaFormat.KEY_MIME);

                // For AVC input, a decoder whose name contains "MTK" or "IMG.MSVDX" is released
                // and replaced by the codec named OMX.google.h264.decoder.
                if (mime.equals(MIME_TYPE)) {
                    String decoderName = decoder.getName();
                    if (decoderName.contains("MTK") || decoderName.contains("IMG.MSVDX")) {
                        decoder.release();
                        decoder = null;
                        decoder = MediaCodec.createByCodecName("OMX.google.h264.decoder");
                    }
                }

                // Registered so that release can stop these codecs from another thread.
                codecs.add(decoder);
                encoders.add(encoder);

                // Also stored in filterChain so the finally block can release it.
                filterChain = outputSurface = new OutputSurface();

                outputSurface.initialize(width, height);
                outputSurface.setFilters(filters);
                // In the soft path, each drawn frame is read back as bytes, passed through a
                // FrameProcessor set up for a landscape frame of the target size in soft encoder
                // mode, and offered to the soft encoder with its timestamp.
                if (!hardEncode) {
                    BaseEncoder softEncoder = encoder;
                    final Params params = new Params();
                    params.setFrameWidth(width);
                    params.setFrameHeight(height);
                    params.setLandscape(true);
                    params.setEncoderMode(Constants.ENCODER_SF);
                    final FrameProcessor processor = new FrameProcessor(params);

                    outputSurface.setOutputCallback(new OutputSurface.OutputCallback() {
                        @Override
                        public void onFrameRead(byte[] frame, int frameWidth, int frameHeight, long pts) {
                            // scratchBuffer is a field overwritten on every frame. The length of
                            // the returned buffer is what gets offered as the size.
                            scratchBuffer = processor.process(frame, frameWidth, frameHeight);
                            softEncoder.offer(scratchBuffer, scratchBuffer.length, pts);
                        }
                    });
                    outputSurface.setReadbackEnabled(true);
                }

                // The decoder renders onto the OutputSurface's Surface instead of returning byte
                // buffers, which is why the video loops release output buffers with render set
                // rather than reading them.
                decoder.configure(format, outputSurface.getSurface(), null, 0);
                decoder.start();

                if (hardEncode) {
                    editVideoFramesHard(extractor, trackIndex, decoder, outputSurface, encodeSurface, encoder);
                } else {
                    editVideoFramesSoft(extractor, trackIndex, decoder, outputSurface, encodeSurface, encoder);
                }

            } else {
                // Audio is re-encoded as AAC ("audio/mp4a-latm") using the input's sample rate,
                // AAC profile and channel count, plus audioBitrate. getInteger throws if the input
                // format lacks any of these keys, and the catch below then ends the audio track.
                audioParams = EncoderParams.create("audio/mp4a-latm", format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        format.getInteger(MediaFormat.KEY_AAC_PROFILE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                        audioBitrate);
                encoder = new AudioEncoder(audioParams, audioSink);
                encoder.initCodec();
                decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                // A null surface means decoded audio comes back in byte buffers, which
                // editAudioFrames copies out.
                decoder.configure(format, null, null, 0);
                decoder.start();

                codecs.add(decoder);
                encoders.add(encoder);

                editAudioFrames(extractor, trackIndex, decoder, encoder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            Log.d(TAG, "shutting down encoder, decoder:" + video);
            // Video-only resources are released first; then the encoder, decoder and extractor
            // used by both tracks.
            if (video) {
                if (filterChain != null) {
                    filterChain.release();
                }
                if (encodeSurface != null) {
                    encodeSurface.release();
                }
                if (helperEncoder != null) {
                    helperEncoder.release();
                }
            }

            if (encoder != null) {
                encoder.release();
            }
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            // Both track threads reach this block, also when their track failed. Only the one
            // finishing when both done flags are set stops the muxer.
            if (video) {
                videoDone = true;
            } else {
                audioDone = true;
            }
            // Locking on this makes checking both flags and nulling muxer one step, so two threads
            // finishing together cannot both stop it.
            synchronized (this) {
                if (audioDone && videoDone) {
                    if (muxer != null) {
                        muxer.stopMuxer();
                        muxer = null;
                    }
                }
            }
        }
    }

    /**
     * Receives encoded video from whichever encoder is active and forwards it to the muxer,
     * returning sendVideoData's result to the encoder. Codec config data passed to onConfig is
     * dropped.
     */
    FrameDropCallback videoSink = new FrameDropCallback() {

        @Override
        public void onConfig(byte[] data) {

        }

        @Override
        public boolean onFrame(int flags, int size, byte[] data, long pts, long dts) {
            return muxer.sendVideoData(flags, size, pts, dts, data);
        }
    };

    /**
     * Forwards encoded AAC frames to the muxer and returns sendAudioData's result to the encoder;
     * onConfig drops config data.
     */
    AudioEncodeCallback audioSink = new AudioEncodeCallback() {

        @Override
        public void onConfig(byte[] data) {

        }

        @Override
        public boolean onFrame(int flags, int size, byte[] data, long pts, long dts) {
            return muxer.sendAudioData(flags, size, pts, dts, data, 0);
        }
    };

    /**
     * Reacts to completion steps from a YfMediaKit job. After the processed step, the mux file
     * becomes the output unless an extra file exists to append. If one does, muxPath and extraPath
     * are merged into trailerPath, and the merged step deletes the mux file and renames the
     * trailer to the output. Both finishing branches post the save-finished message.
     */
    YfMediaKit.MediaKitCallback mediaKitCallback = new YfMediaKit.MediaKitCallback() {
        @Override
        public void onMediaHandledFinish(int msgType, int progress, String result) {
            switch (msgType) {
                case STEP_PROCESSED:
                    // A null or missing extraPath ends the job here, with the renamed mux file as
                    // the output.
                    if (extraPath == null || !new File(extraPath).exists()) {
                        File old = new File(muxPath);
                        if (old.exists()) {
                            old.renameTo(new File(outputPath));
                        }
                        if (saveProgressListener != null) {
                            progressHandler.obtainMessage(1, 0, 0).sendToTarget();
                        }
                        return;
                    }
                    //to merge extra mp4 media
                    List<YfVideo> list = new ArrayList<>();
                    YfVideo video1 = new YfVideo();
                    video1.setPath(muxPath);
                    YfVideo video2 = new YfVideo();
                    video2.setPath(extraPath);
                    list.add(video1);
                    list.add(video2);
                    // The list order puts the edited mux file first and the extra clip after it;
                    // completion comes back as STEP_MERGED.
                    mediaKit.mergeMedia(list, trailerPath, 1, STEP_MERGED);
                    break;
                case STEP_MERGED:
                    // Once its contents are merged into trailerPath, the mux file is no longer
                    // needed.
                    File tmp = new File(muxPath);
                    if (tmp.exists()) {
                        tmp.delete();
                    }
                    tmp = new File(trailerPath);
                    if (tmp.exists()) {
                        tmp.renameTo(new File(outputPath));
                    }
                    if (saveProgressListener != null) {
                        progressHandler.obtainMessage(1, 0, 0).sendToTarget();
                    }
                    break;
                case STEP_FILTERED:
                    break;
            }
        }
    };

    private String extraPath;
    private YfMediaKit mediaKit;
    private long totalDurationMs;

    /**
     * Step ids passed to the media kit and matched in mediaKitCallback.
     */
    private final int STEP_FILTERED = 4096;
    private final int STEP_PROCESSED = 4097;
    private final int STEP_MERGED = 4098;
    List<BaseFilter> pendingFilters = new ArrayList<>();

    /**
     * While this is null, no progress message is posted by the frame loops, onMuxFinished or
     * mediaKitCallback.
     */
    private YfMediaEditor.SaveProgressListener saveProgressListener;

    // what 0: save progress in percent (arg1), what 1: save finished
    private Handler progressHandler = new Handler(new Handler.Callback() {
        // The highest percent reported so far, which keeps the listener from ever seeing progress
        // go backward.
        private int lastProgress;

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Only values above the last one are reported, capped at 99. For example, 50
                    // after 40 reports 50, 100 after 60 reports 99, and a later 99 is dropped
                    // because it is not above 99.
                    if (msg.arg1 > lastProgress) {
                        lastProgress = msg.arg1;
                        if (lastProgress >= 99) {
                            lastProgress = 99;
                        }
                        saveProgressListener.onSaveProgress(lastProgress);
                    }
                    break;
                case 1:
                    // Reports 100 whatever lastProgress is; both onMuxFinished and
                    // mediaKitCallback post this message.
                    saveProgressListener.onSaveProgress(100);
                    long time = System.currentTimeMillis() - startTimeMillis;
                    Log.d(TAG, "edit cost: " + time);
                    break;
            }
            // Returning false lets the Handler's own handleMessage also receive the message; this
            // plain Handler does not override it.
            return false;
        }
    });

    private long defaultTimeoutMs = 10000;
    private long maxTimeoutMs = defaultTimeoutMs * 2;
    /**
     * Written by the soft video loop with each drawn frame's speed-adjusted time; the hard loop
     * uses a local variable of the same name instead.
     */
    volatile long lastPts;
    private byte[] scratchBuffer;

    /**
     * adjustedPts is the last time returned to the decoder, baseAdjustedPts the value the next
     * step is added to, and originalPts the previous raw extractor time.
     */
    private long adjustedPts;
    private long baseAdjustedPts;
    private long originalPts;

    /**
     * Soft-path frame loop. It queues extractor samples with repeat-mapped times, then renders
     * each decoded frame onto the OutputSurface with a speed-adjusted time, and the readback
     * callback hands the pixels to the soft encoder. It runs until the soft encoder reports its
     * output done, which follows the end-of-stream signal sent when the decoder's EOS buffer
     * arrives. A zero timeout makes every dequeue poll without waiting.
     */
    private void editVideoFramesSoft(MediaExtractor extractor, int trackIndex, MediaCodec decoder,
                                     OutputSurface outputSurface, EglWindowSurface encodeSurface, BaseEncoder encoder) {
        final String TAG = "Yf_editVideoData";
        final int TIMEOUT_USEC = 0;
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int inputChunk = 0;
        long firstInputTimeNsec = -1;
        boolean outputDone = false;
        boolean inputDone = false;
        boolean decoderDone = false;

        int pass = 0;
        while (!outputDone) {
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (index >= 0) {
                    if (firstInputTimeNsec == -1) {
                        firstInputTimeNsec = System.nanoTime();
                    }
                    // readSampleData returns a negative size at the end of the track, which is
                    // sent to the decoder as an empty end-of-stream buffer.
                    int chunkSize = extractor.readSampleData(decoderInputBuffers[index], 0);
                    if (chunkSize < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;

                        Log.d(TAG, "sent input EOS");
                    } else {
                        if (extractor.getSampleTrackIndex() != trackIndex) {
                            Log.w(TAG, "WEIRD: got sample from track " + extractor.getSampleTrackIndex() + ", expected " + trackIndex);
                        }
                        long sampleTime = extractor.getSampleTime();
                        // The repeat-mapped time is what the decoder carries through to its
                        // output, so adjustSpeedPts later works on mapped times.
                        long presentationTimeUs = adjustRepeatPts(extractor, sampleTime);

                        decoder.queueInputBuffer(index, 0, chunkSize,  presentationTimeUs, 0 /*flags*/);

                        Log.d(TAG, "submitted frame " + inputChunk + " to dec, size=" +chunkSize);
                        inputChunk++;
                        // The extractor advances only if its sample time is unchanged. After
                        // adjustRepeatPts seeks back to the repeat start, the current sample is
                        // already the one after the seek, and advancing would skip it.
                        if (extractor.getSampleTime() == sampleTime) {
                            extractor.advance();
                        }
                    }
                } else {
                    Log.d(TAG, "input buffer not available");
                }
            }

            boolean decoderOutputAvailable = !decoderDone;
            // after decoder EOS keep polling until the encoder reports its output done
            while (decoderOutputAvailable || decoderDone && !outputDone) {
                // Checked first so the loop ends as soon as the soft encoder has emitted its final
                // output.
                outputDone = encoder.isOutputDone();
                if (outputDone) {
                    break;
                }
                if (!decoderDone) {
                    int decoderIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                    // No decoder output ends this inner pass, so the outer loop can queue more
                    // input.
                    if (decoderIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Log.d(TAG, "no output from decoder available");
                        decoderOutputAvailable = false;
                    } else if (decoderIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.d(TAG, "decoder output buffers changed (we don't care)");
                    } else if (decoderIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = decoder.getOutputFormat();
                        Log.d(TAG, "decoder output format changed: " + newFormat);
                    } else if (decoderIndex < 0) {
                        // Assert.fail throws an Error, which escapes processTrack's Exception
                        // catch; the finally block still runs before the Error reaches
                        // VideoEditTask.
                        Assert.fail("unexpected result from decoder.dequeueOutputBuffer: " +decoderIndex);
                    } else {
                        // firstInputTimeNsec is zeroed after the first output, so the startup lag
                        // is logged only once.
                        if (firstInputTimeNsec != 0) {
                            long nowNsec = System.nanoTime();
                            Log.d(TAG, "startup lag " + ((nowNsec - firstInputTimeNsec) / 1000000.0) + " ms");
                            firstInputTimeNsec = 0;
                        }

                        Log.d(TAG, "surface decoder given buffer " + decoderIndex + " (size=" + info.size + ")");
                        // A buffer of size 0, such as a bare end-of-stream buffer, is released
                        // without rendering.
                        boolean doRender = (info.size != 0);
                        decoder.releaseOutputBuffer(decoderIndex, doRender);
                        if (doRender) {
                            Log.d(TAG, "awaiting frame");
                            outputSurface.awaitFrame();
                            Log.d(TAG, "draw frame");
                            // The speed adjustment is applied to the decoder's output time, which
                            // already includes the repeat mapping.
                            lastPts = adjustSpeedPts(info.presentationTimeUs);
                            outputSurface.drawFrame(lastPts);
                            Log.d(TAG, "send save progress");
                            if (saveProgressListener != null) {
                                // Integer division turns microseconds and milliseconds into a
                                // percent: 5,000,000 us at a total of 10,000 ms gives 500, then
                                // 50. It uses the unadjusted time, not the speed-adjusted one.
                                progressHandler.obtainMessage(0, (int) (info.presentationTimeUs / totalDurationMs / 10), 0).sendToTarget();
                            }
                        }
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            decoderDone = true;
                            decoderOutputAvailable = false;
                            Log.d(TAG, "signaling input EOS");
                            // The decoder's EOS triggers the encoder's end of stream; the loop
                            // then keeps polling isOutputDone until it turns true.
                            encoder.signalEndOfStream();
                        }
                    }
                }
            }
        }

        if (inputChunk != pass) {
            Log.d(TAG, "frame lost: " + inputChunk + " in, " + pass + " out");
        }

        videoDone = true;
    }


    /**
     * Hard-path frame loop. Input feeding matches the soft loop, but each rendered frame gets its
     * presentation time on the EGL window surface and is swapped into the hardware encoder. The
     * encoder's output is drained at the start of every inner pass, and outputDone comes from
     * isOutputDone.
     */
    private void editVideoFramesHard(MediaExtractor extractor, int trackIndex, MediaCodec decoder,
                                     OutputSurface outputSurface, EglWindowSurface encodeSurface, BaseEncoder encoder) {
        final String TAG = "Yf_editVideoData";
        final int TIMEOUT_USEC = 0;
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int inputChunk = 0;
        long firstInputTimeNsec = -1;
        boolean outputDone = false;
        boolean inputDone = false;
        boolean decoderDone = false;

        int pass = 0;
        while (!outputDone) {
            Log.d(TAG, "edit loop");
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (index >= 0) {
                    if (firstInputTimeNsec == -1) {
                        firstInputTimeNsec = System.nanoTime();
                    }
                    int chunkSize = extractor.readSampleData(decoderInputBuffers[index], 0);
                    if (chunkSize < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;

                        Log.d(TAG, "sent input EOS");
                    } else {
                        if (extractor.getSampleTrackIndex() != trackIndex) {
                            Log.w(TAG, "WEIRD: got sample from track " + extractor.getSampleTrackIndex() + ", expected " + trackIndex);
                        }
                        long sampleTime = extractor.getSampleTime();
                        long presentationTimeUs = adjustRepeatPts(extractor, sampleTime);

                        decoder.queueInputBuffer(index, 0, chunkSize, presentationTimeUs, 0 /*flags*/);

                        Log.d(TAG, "submitted frame " + inputChunk + " to dec, size=" +chunkSize);
                        inputChunk++;
                        if (extractor.getSampleTime() == sampleTime) {
                            extractor.advance();
                        }
                    }
                } else {
                    Log.d(TAG, "input buffer not available");
                }
            }

            boolean decoderOutputAvailable  = !decoderDone;
            boolean encoderOutputAvailable = true;
            // The inner loop continues while either side may still have output:
            // encoderOutputAvailable goes false once drainOutputBuffer returns -1, and
            // decoderOutputAvailable goes false on TRY_AGAIN_LATER or EOS.
            while (decoderOutputAvailable || encoderOutputAvailable) {
                Log.d(TAG, "decoderOutputAvailable：" +decoderOutputAvailable + "," + encoderOutputAvailable);
                encoderOutputAvailable = encoder.drainOutputBuffer(decoderDone) != -1;
                Log.d(TAG, "decoderOutputAvailable：" +decoderOutputAvailable + "," + encoderOutputAvailable);
                outputDone = encoder.isOutputDone();
                if (!decoderDone) {
                    int decoderIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                    if (decoderIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Log.d(TAG, "no output from decoder available");
                        decoderOutputAvailable = false;
                    } else if (decoderIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.d(TAG, "decoder output buffers changed (we don't care)");
                    } else if (decoderIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = decoder.getOutputFormat();
                        Log.d(TAG, "decoder output format changed: " + newFormat);
                    } else if (decoderIndex < 0) {
                        Assert.fail("unexpected result from decoder.dequeueOutputBuffer: " + decoderIndex);
                    } else {
                        if (firstInputTimeNsec != 0) {
                            long nowNsec = System.nanoTime();
                            Log.d(TAG, "startup lag " + ((nowNsec - firstInputTimeNsec) / 1000000.0) + " ms");
                            firstInputTimeNsec = 0;
                        }

                        Log.d(TAG, "surface decoder given buffer " + decoderIndex + " (size=" + info.size + ")");
                        boolean doRender = (info.size != 0);
                        decoder.releaseOutputBuffer(decoderIndex, doRender);
                        if (doRender) {
                            Log.d(TAG, "awaiting frame");
                            outputSurface.awaitFrame();
                            Log.d(TAG, "draw frame");
                            long lastPts = adjustSpeedPts(info.presentationTimeUs);
                            outputSurface.drawFrame(lastPts);
                            Log.d(TAG, "send save progress");
                            if (saveProgressListener != null) {
                                progressHandler.obtainMessage(0, (int) (info.presentationTimeUs / totalDurationMs / 10), 0).sendToTarget();
                            }
                            if (encodeSurface != null) {
                                // EGL presentation time is in nanoseconds, so the microsecond
                                // value is multiplied by 1000; 33,333 us becomes 33,333,000 ns.
                                encodeSurface.setPresentationTime(lastPts * 1000);
                                Log.d(TAG, "swapBuffers");
                                // Submits the drawn frame to the encoder's input surface with the
                                // time set just above.
                                encodeSurface.swapBuffers();
                            }
                        }
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            decoderDone = true;
                            decoderOutputAvailable = false;
                            Log.d(TAG, "signaling input EOS");
                            encoder.signalEndOfStream();
                        }
                    }
                }
            }
        }
        if (inputChunk != pass) {
            Log.d(TAG, "frame lost: " + inputChunk + " in, " + pass + " out");
        }

        videoDone = true;
    }

    /**
     * IDLE means outside the slow window and caught up; CHANGING means inside it; RECOVERING means
     * past it while output time is still ahead of, or level with, source time.
     */
    private enum SpeedState {
        IDLE, CHANGING, RECOVERING,
    }

    /**
     * IDLE applies before the window and after all passes, REPEATING while samples fall inside the
     * window, and SEEKING right after the extractor jumps back to the window start.
     */
    public enum RepeatState {IDLE, REPEATING, SEEKING}

    RepeatState repeatState = RepeatState.IDLE;
    SpeedState speedState = SpeedState.IDLE;
    /**
     * Starts at 1 and is incremented each time a sample lands past the window end; the remapping
     * stops once it exceeds repeatCount.
     */
    private int repeatPass = 1;
    /**
     * The amount added to adjustedPts for each sample in the window, recomputed whenever the raw
     * gap is nonzero.
     */
    private long ptsStep;

    /**
     * Maps the extractor sample time onto the repeated timeline and seeks the
     * extractor back to the repeat start while repeats remain.
     *
     * @param pts sample time from the extractor
     * @return presentation time to queue to the decoder
     */
    private long adjustRepeatPts(MediaExtractor extractor, long pts) {
        // After a seek, the raw reference becomes the window start in microseconds; otherwise it
        // is the previous raw sample time.
        if (repeatState == RepeatState.SEEKING) {
            seekBasePts = (long) (repeatStartMs * 1000);
        } else {
            seekBasePts = originalPts;
        }
        if (repeatState == RepeatState.IDLE) {
            baseAdjustedPts = seekBasePts;
            adjustedPts = pts;
        } else {
            baseAdjustedPts = adjustedPts;
        }
        originalPts = pts;

        // With repeatCount 0 the raw time is returned, but the bookkeeping above has already run,
        // so originalPts still tracks the previous sample.
        if (repeatCount == 0 || repeatStartMs == Double.NaN) {
            return pts;
        }
        if (repeatPass <= repeatCount) {
            // The window is inclusive and in microseconds: a start of 2000 ms and a span of 1000
            // ms covers 2,000,000 to 3,000,000 us.
            if (pts >= repeatStartMs * 1000 && pts <= (repeatStartMs + repeatSpanMs) * 1000) {
                repeatState = RepeatState.REPEATING;
                // The step is the raw gap divided by repeatCount. With count 2, a previous sample
                // at 1,960,000 us and this one at 2,000,000 us, ptsStep is 20,000 and adjustedPts
                // is 1,960,000 + 20,000 = 1,980,000. A zero gap, as after a seek landing exactly
                // on the start, reuses the previous step.
                if (originalPts != seekBasePts) {
                    ptsStep = (originalPts - seekBasePts) / repeatCount;
                }
                adjustedPts = baseAdjustedPts + ptsStep;
            } else if (pts > (repeatStartMs + repeatSpanMs) * 1000) {
                repeatPass++;
                adjustedPts = baseAdjustedPts + ptsStep;
                if (repeatPass <= repeatCount) {
                    repeatState = RepeatState.SEEKING;
                    extractor.seekTo((long) (repeatStartMs * 1000), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
            }
        } else {
            // Once every pass is done, raw extractor times are returned unchanged.
            repeatState = RepeatState.IDLE;
            adjustedPts = pts;
        }
        Log.d(TAG, "state:" + repeatState + ",ori pts:" + this.originalPts + ",adjust:" + adjustedPts);
        return adjustedPts;
    }

    /**
     * The raw decoder output time of the previous frame.
     */
    private long speedOriginalPts;
    /**
     * base on real time to calculate real adjust time
     *
     * @param pts real time
     * @return real adjust time after applied speed change
     */
    private long adjustSpeedPts(long pts) {
        // In IDLE the output time restarts from the raw values; otherwise the next output time
        // grows from the last adjusted one. When no slow window is set, the NaN bounds fail every
        // comparison below, and pts returns unchanged because the IDLE branch has already set
        // speedAdjustedPts to it.
        speedPrevPts = speedOriginalPts;
        if (speedState == SpeedState.IDLE) {
            speedBasePts = speedPrevPts;
            speedAdjustedPts = pts;
        } else {
            speedBasePts = speedAdjustedPts;
        }
        speedOriginalPts = pts;
        if (slowRate == 1 || slowRate == Double.NaN) {
            return pts;
        }
        // Inside the window, raw gaps are scaled by slowRate. With slowRate 2, a previous raw time
        // of 1,000,000 in IDLE and pts 1,033,333, the output is 1,000,000 + 33,333 × 2 =
        // 1,066,666.
        if (speedOriginalPts >= slowStartMs * 1000 && speedOriginalPts <= (slowStartMs + slowDurationMs) * 1000) {
            speedState = SpeedState.CHANGING;
            speedAdjustedPts = (long) (speedBasePts + (speedOriginalPts - speedPrevPts) * slowRate);
        } else if (speedState != SpeedState.IDLE && speedAdjustedPts >= speedOriginalPts) {
            speedState = SpeedState.RECOVERING;
            speedAdjustedPts = (long) (speedBasePts + (speedOriginalPts - speedPrevPts) * (1 / slowRate));
        } else if (speedAdjustedPts < speedOriginalPts) {
            speedState = SpeedState.IDLE;
            speedAdjustedPts = speedOriginalPts;
        }
        return speedAdjustedPts;
    }

    /**
     * seekBasePts is the raw reference for ptsStep, speedBasePts the output time the next scaled
     * gap is added to, speedPrevPts the previous raw time, and speedAdjustedPts the last returned
     * output time.
     */
    private long seekBasePts;
    private long speedBasePts;
    private long speedPrevPts;
    private long speedAdjustedPts;

    @Override
    public void release() {
        try {
            for (MediaCodec codec : codecs) {
                if (codec != null) {
                    codec.stop();
                    codec.release();
                    codec = null;
                }
            }
            for (BaseEncoder encoder : encoders) {
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * A reused copy buffer for decoded PCM. It is reallocated only when an output is larger than
     * its current length.
     */
    private byte[] audioBuffer;
    /**
     * Audio frame loop: decodes samples into byte buffers, copies each output into audioBuffer,
     * feeds it to the AAC encoder, and drains the encoder on every inner pass until isOutputDone.
     * Sample times pass through unchanged, so repeat and speed settings do not affect audio.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void editAudioFrames(MediaExtractor extractor, int trackIndex, MediaCodec decoder, BaseEncoder encoder) {
        final String TAG = "Yf_editAudioData";
        final int TIMEOUT_USEC = 0;
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int inputChunk = 0;
        long firstInputTimeNsec = -1;
        boolean outputDone = false;
        boolean inputDone = false;
        boolean decoderDone = false;

        int pass = 0;
        while (!outputDone) {
            Log.d(TAG, "edit loop");
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (index >= 0) {
                    if (firstInputTimeNsec == -1) {
                        firstInputTimeNsec = System.nanoTime();
                    }
                    int chunkSize = extractor.readSampleData(decoderInputBuffers[index], 0);
                    if (chunkSize < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                        Log.d(TAG, "sent input EOS");
                    } else {
                        if (extractor.getSampleTrackIndex() != trackIndex) {
                            Log.w(TAG, "WEIRD: got sample from track " + extractor.getSampleTrackIndex() + ", expected " + trackIndex);
                        }
                        long presentationTimeUs = extractor.getSampleTime();
                        decoder.queueInputBuffer(index, 0, chunkSize, presentationTimeUs, 0);
                        Log.d(TAG, "submitted frame " + inputChunk + " to dec, size=" + chunkSize);
                        inputChunk++;
                        // Advances unconditionally, since the audio path never seeks the
                        // extractor.
                        extractor.advance();
                    }
                } else {
                    Log.d(TAG, "input buffer not available");
                }
            }

            boolean decoderOutputAvailable  = !decoderDone;
            boolean encoderOutputAvailable = true;
            while (decoderOutputAvailable || encoderOutputAvailable) {
                Log.d(TAG, "decoderOutputAvailable：" + decoderOutputAvailable + "," + encoderOutputAvailable);
                encoderOutputAvailable = encoder.drainOutputBuffer(decoderDone) != -1;
                Log.d(TAG, "decoderOutputAvailable：" + decoderOutputAvailable + "," + encoderOutputAvailable);
                outputDone = encoder.isOutputDone();
                if (!decoderDone) {
                    int decoderIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                    if (decoderIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Log.d(TAG, "no output from decoder available");
                        decoderOutputAvailable = false;
                    } else if (decoderIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Output data is read from this array by index, so it must be refreshed
                        // when the decoder reports changed buffers.
                        decoderOutputBuffers = decoder.getOutputBuffers();
                        Log.d(TAG, "decoder output buffers changed (we don't care)");
                    } else if (decoderIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = decoder.getOutputFormat();
                        Log.d(TAG, "decoder output format changed: " + newFormat);
                    } else if (decoderIndex < 0) {
                        Assert.fail("unexpected result from decoder.dequeueOutputBuffer: " + decoderIndex);
                    } else {
                        if (firstInputTimeNsec != 0) {
                            long nowNsec = System.nanoTime();
                            Log.d(TAG, "startup lag " + ((nowNsec - firstInputTimeNsec) / 1000000.0) + " ms");
                            firstInputTimeNsec = 0;
                        }
                        Log.d(TAG, " decoder given buffer " + decoderIndex + " (size=" + info.size + ") flag:" +info.flags);
                        ByteBuffer decoderOutputBuffer = decoderOutputBuffers[decoderIndex];
                        if (decoderOutputBuffer == null) {
                            Assert.fail("decoderOutputBuffer " + decoderIndex + " was null");
                        }
                        // The EOS buffer's payload is not copied. Instead, the end-of-stream flag
                        // is fed with no data, spinning until feedInputBuffer returns true.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d(TAG, "audio decoder output " + info.size + " bytes");
                            while (!encoder.feedInputBuffer(null, 0, info.presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                            }
                        } else if (info.size > 0) {
                            // position and limit bound the valid bytes to the region the decoder
                            // filled, and clear resets them before the buffer goes back to the
                            // decoder.
                            decoderOutputBuffer.position(info.offset);
                            decoderOutputBuffer.limit(info.offset + info.size);
                            if (audioBuffer == null || audioBuffer.length < info.size) {
                                audioBuffer = new byte[info.size];
                            }
                            decoderOutputBuffer.get(audioBuffer, 0, info.size);
                            decoderOutputBuffer.clear();
                            Log.d(TAG, "audio decoder output " +info.size + " bytes");
                            encoder.feedInputBuffer(audioBuffer, info.size, info.presentationTimeUs, info.flags);
                        }

                        // Released without rendering, and only after copying, because the buffer's
                        // contents are not valid once it has been returned to the decoder.
                        decoder.releaseOutputBuffer(decoderIndex, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            decoderDone = true;
                            decoderOutputAvailable = false;
                            Log.d(TAG, "signaling input EOS");
                        }
                    }
                }
            }
        }

        if (inputChunk != pass) {
            Log.d(TAG, "frame lost: " + inputChunk + " in, " + pass + " out");
        }

        audioDone = true;
    }
}
