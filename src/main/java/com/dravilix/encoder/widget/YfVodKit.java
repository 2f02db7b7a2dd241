/*
 * Drives segmented video recording and turns the segments into one output file. Each startRecord
 * appends a YfVideo segment and records into it through YfEncoderKit, which reports back through
 * the RecordMonitor methods here; segment durations and a running total are kept from those
 * reports. finishRecord merges the segments with YfMediaKit, then onMergeFinish chains the
 * reverse, audio transcode and mux steps, each completed through the media callback that onResume
 * creates and routes by task id on the UI thread. The flags transforming, transformSuccess,
 * mReverseVideo and mReplaceAudio decide which step comes next and which path goes to
 * VodKitMonitor.onFinish.
 */
package com.dravilix.encoder.widget;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.Log;

import com.dravilix.encoder.entity.YfVideo;
import com.dravilix.encoder.interfaces.PtsSource;
import com.dravilix.encoder.utils.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class YfVodKit implements RecordMonitor {

    /**
     * Codes reported to VodKitMonitor: errors start at 2100, start infos at 2400 and end infos at
     * 2500. Within each group, transform, merge, mux, reverse and split take offsets 0 to 4.
     */
    public static final int ERROR_TRANSFORM_FAILED = 2100;
    public static final int ERROR_MERGE_FAILED = 2101;
    public static final int ERROR_MUX_FAILED = 2102;
    public static final int ERROR_REVERSE_FAILED = 2103;
    public static final int ERROR_SPLIT_FAILED = 2104;
    public static final int INFO_TRANSFORM_START = 2400;
    public static final int INFO_MERGE_START = 2401;
    public static final int INFO_MUX_START = 2402;
    public static final int INFO_REVERSE_START = 2403;
    public static final int INFO_SPLIT_START = 2404;
    public static final int INFO_TRANSFORM_END = 2500;
    public static final int INFO_MERGE_END = 2501;
    public static final int INFO_MUX_END = 2502;
    public static final int INFO_REVERSE_END = 2503;
    public static final int INFO_SPLIT_END = 2504;
    private static final String TAG = "Yf_VodKit";
    private YfEncoderKit mYfEncoderKit;
    private YfMediaKit mYfMediaKit;

    /**
     * Recorded segments in order; only the last one is ever removed, and finishRecord merges them
     * all.
     */
    private LinkedList<YfVideo> mRecordSegments = new LinkedList<>();
    private String mCacheDir;
    /**
     * Stays true until maybeConfigEncoderKit first runs, which makes the stream type and PTS
     * source a one-time choice.
     */
    private boolean mConfigYfEncoderKit = true;

    private InputPlayerInterface mInputPlayer;

    private int mBitrate;
    private boolean mIsAudioFirstStart = true;
    private String mAudioPath;
    private boolean mReplaceAudio;
    private float mSpeed;
    private VodKitMonitor mMonitor;
    /**
     * Holds the music position, or the total time when there is no player, taken when each
     * segment's first frame appears; deleteSegment seeks back to the last entry.
     */
    private LinkedList<Long> mMusicPositionList = new LinkedList<>();
    /**
     * Player time at which the first frame went to the encoder. It is set once, and only with a
     * player, because it is written only while still zero.
     */
    private int mSelectStartTime;
    private boolean mReverseVideo;
    private String mMuxPath;
    private String mMergedPath;
    private String mTranscodedAudioPath;

    private String mReversePath;

    private String mSplitPath;
    private Context mContext;
    /**
     * Task ids passed to YfMediaKit and matched in the callback switch in onResume; they must stay
     * distinct so each result reaches its own handler.
     */
    private final int SUCCESS = 0;
    private final int MERGE_INDEX = 10086;
    private final int REVERSE_INDEX = 10088;
    private final int MUX_INDEX = 10000;
    private final int SPLIT_INDEX = 10010;
    private final int TRANSCODE_INDEX = 11111;

    private YfMediaKit.MediaKitCallback mMediaCallback;
    /**
     * transforming is true while an audio transcode runs; transformSuccess becomes true once the
     * transcoded or fallback audio can be muxed.
     */
    private boolean transformSuccess;
    private boolean transforming;
    /**
     * Recorded time summed over kept segments; with music, it is the span from mSelectStartTime to
     * the last stop.
     */
    private int mTotalTime;
    boolean recording;
    private boolean musicIsPaused;

    /**
     * 初始化输出路径
     */
    private void initOutputPaths() {
        // All paths share one prefix made of the cache directory and the current second, in the
        // form dir/MM_dd_HH_mm_ss_mux.mp4.
        String prefix = mCacheDir + "/" + getFormatTime();
        mMuxPath = prefix + "_mux" + ".mp4";
        mMergedPath = prefix + "_merge" + ".mp4";
        mReversePath = prefix + "_reverse" + ".mp4";
        mSplitPath = prefix + "_split" + ".mp4";
    }

    public YfVodKit(Context context, String recordDir, int previewWidth, int previewHeight, int outputWidth,
                    int outputHeight, boolean isHardwareEncode, int frameRate, int bitrate, VodKitMonitor listener) {
        mMonitor = listener;
        mBitrate = bitrate;
        mContext = context;
        mYfEncoderKit = new YfEncoderKit(context, recordDir, previewWidth, previewHeight, outputWidth, outputHeight, isHardwareEncode, frameRate);
        // Output files and segments all go to the encoder kit's VOD directory, so initOutputPaths
        // must run after this line.
        mCacheDir = mYfEncoderKit.getVodDirectory();
        Log.d(TAG, "video save dir:" + mCacheDir);
        initOutputPaths();
    }

    public void openCamera(GLSurfaceView glSurfaceView) {
        mYfEncoderKit.setRecordMonitor(this).openCamera(glSurfaceView);
    }

    private void setYfEncoderKit(YfEncoderKit yfEncoderKit) {
        mYfEncoderKit = yfEncoderKit;
    }

    public final YfEncoderKit getYfEncoderKit() {
        return mYfEncoderKit;
    }

    public void setInputPlayer(InputPlayerInterface player) {
        // Provisional value; startRecord recomputes it and also requires an audio path.
        mReplaceAudio = player != null;
        mInputPlayer = player;
    }

    public void setAudioSource(String audioSource) {
        if (TextUtils.isEmpty(audioSource)) {
            Log.w(TAG, "AudioSource is empty");
            return;
        }
        mAudioPath = audioSource;

        // The directory is created here because the transcoded audio file is placed in it.
        File file = new File(mCacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        // 获取mp3名字: the file name without its extension, or the whole name when it has none
        int nameStart = mAudioPath.lastIndexOf("/") + 1;
        int dot = mAudioPath.lastIndexOf(".");
        // For example, /music/song.mp3 gives song. When the last dot lies before the last slash,
        // as in /a.b/track, the whole name track is kept.
        String audioBaseName = mAudioPath.substring(nameStart, dot >= nameStart ? dot : mAudioPath.length());

        mTranscodedAudioPath = mCacheDir + "/" + audioBaseName + ".mp4";
    }


    public void enableReverseVideo(boolean reverseVideo) {
        Log.d(TAG, "enableReverseVideo: " + reverseVideo);
        mReverseVideo = reverseVideo;
    }


    public void startRecord(float speed) {
        // Audio is replaced only when both a player and an audio source are set; a player alone
        // leaves the normal stream.
        mReplaceAudio = mInputPlayer != null && !TextUtils.isEmpty(mAudioPath);
        Log.d(TAG, "mReplaceAudio: " + mReplaceAudio);
        // Must follow the line above, since the one-time configuration reads mReplaceAudio.
        maybeConfigEncoderKit();
        mYfEncoderKit.changeMode(YfEncoderKit.MODE_VOD, mBitrate);
        mYfEncoderKit.setIFrameInternal(1f / 30);
        // Without music, a speed above 1 gives 30 fps and a speed below 1 gives 15 fps; a speed of
        // exactly 1 keeps the encoder's current frame rate.
        if (mReplaceAudio) {
            mYfEncoderKit.setFrameRate(30);
        } else if (speed > 1) {
            mYfEncoderKit.setFrameRate(30);
        } else if (speed < 1) {
            mYfEncoderKit.setFrameRate(15);
        }

        // Each start adds a segment named by the current second and its place in the list, so two
        // starts within the same second get files of their own.
        mYfEncoderKit.setVodSaveName(createNewSegment());
        mYfEncoderKit.startRecord();
    }

    /**
     * 配置encoderKit
     */
    private void maybeConfigEncoderKit() {
        if (!mConfigYfEncoderKit) {
            return;
        }

        if (mReplaceAudio) {

            // With music, the recording carries video only, and the music file is muxed in
            // afterwards.
            mYfEncoderKit.setStreamType(YfEncoderKit.STREAM_TYPE_VIDEO_ONLY);
            // Video PTS follows the player: the position times 1000 gives encoder PTS units, with
            // CHECK_ALWAYS returned as the continuity setting.
            mYfEncoderKit.setVideoPtsSource(new VideoPtsSource() {
                @Override
                public int getContinuityCheck() {
                    return PtsSource.CHECK_ALWAYS;
                }

                @Override
                public long getVideoPts() {
                    //video timestamp main by audio 通过音频时间戳来校准视频时间戳
                    return mInputPlayer.getCurrentPosition() * 1000;
                }
            });
        } else {
            mYfEncoderKit.setStreamType(YfEncoderKit.STREAM_TYPE_NORMAL);
        }
        mConfigYfEncoderKit = false;
    }


    public void pauseRecord() {
        if (mInputPlayer != null) {
            mInputPlayer.pause();
        }
        // stopRecord runs only while recording, so a second call does nothing to the encoder.
        if (mYfEncoderKit != null && mYfEncoderKit.isRecording()) {
            mYfEncoderKit.stopRecord();
        }
    }


    public void finishRecord() {
        pauseRecord();
        // Created here only if onResume has not made one, and it takes whatever mMediaCallback
        // holds at this point.
        if (mYfMediaKit == null) {
            mYfMediaKit = new YfMediaKit(mMediaCallback);
        }

        // A single segment skips merging and is used directly as the merged file. With no
        // segments, nothing happens and no callback fires. Several segments are merged into the
        // merge file, also after a single segment stood in for it.
        if (mRecordSegments.size() == 1) {
            mMergedPath = mRecordSegments.getFirst().getPath();
            onMergeFinish(SUCCESS);
        } else if (mRecordSegments.size() > 1) {
            // Rebuilds the initial merge path from the mux path, because a single-segment run may
            // have pointed mMergedPath at that segment.
            mMergedPath = mMuxPath.replace("_mux.mp4", "_merge.mp4");
            mYfMediaKit.mergeMedia(mRecordSegments, mMergedPath, 0, MERGE_INDEX);
        }
    }


    private void onMergeFinish(int result) {
        Log.d(TAG, "onMergeFinish: " + result);

        // Reverse comes first when enabled, and onReverseFinish continues the chain. Without
        // music, the merged file is already the result.
        if (result == SUCCESS) {
            if (mReverseVideo) {
                startReverseVideo();
            } else if (!mReplaceAudio) {
                onMuxFinish(SUCCESS);
            } else {
                // A transcode is still running, and onTransCodeFinish will mux once it ends.
                // INFO_MERGE_END is not sent on this path.
                if (transforming) {
                    Log.d(TAG, "transforming: " + transforming);
                    return;
                }
                if (transformSuccess) {
                    onTransCodeFinish(result);

                } else {
                    startTransformMusic();
                }
            }
            mMonitor.onInfo(INFO_MERGE_END, 0, 0, null);
        } else {
            mMonitor.onError(ERROR_MERGE_FAILED);
        }
    }

    private void startReverseVideo() {
        // This call throws a RuntimeException when the merged file cannot be read or has no video
        // track. If its authorization check fails, it returns and no result arrives.
        mYfMediaKit.reverseMedia(mMergedPath, mReversePath, REVERSE_INDEX);
        mMonitor.onInfo(INFO_REVERSE_START, 0, 0, null);
        Log.d(TAG, "reverseMedia: " + mMergedPath + "," + mReversePath);
    }

    private void onReverseFinish(int result) {
        if (result == SUCCESS) {
            // Without replaced audio the reversed file is the result. Otherwise, while
            // transcoding, nothing is done here, and INFO_REVERSE_END is also skipped.
            if (!mReplaceAudio) {
                onMuxFinish(SUCCESS);
                mMonitor.onInfo(INFO_REVERSE_END, 0, 0, null);
            } else if (!transforming) {
                if (transformSuccess) {
                    onTransCodeFinish(result);
                } else {
                    startTransformMusic();
                }
                mMonitor.onInfo(INFO_REVERSE_END, 0, 0, null);
            }
        } else {
            mMonitor.onError(ERROR_REVERSE_FAILED);
        }
    }


    /**
     * 所有音频需要转码为mp4
     */
    private void startTransformMusic() {
        // Transcodes only when a target path is set and that file is absent; a file left by an
        // earlier run counts as done without any callback.
        if ((mTranscodedAudioPath != null) && (!new File(mTranscodedAudioPath).exists())) {
            // Set before the native call, so a merge or reverse that finishes in the meantime
            // waits for onTransCodeFinish instead of starting a second transcode.
            transforming = true;
            transformSuccess = false;
            mYfMediaKit.transcodeMedia(mAudioPath, mTranscodedAudioPath, TRANSCODE_INDEX);
            mMonitor.onInfo(INFO_TRANSFORM_START, 0, 0, null);
            Log.d(TAG, "startTransformMusic: " + mAudioPath);
        } else {
            transformSuccess = true;
        }
    }

    private void onTransCodeFinish(int result) {
        Log.d(TAG, "onTransCodeFinish: " + result);
        transforming = false;
        if (result != SUCCESS) {
            mMonitor.onError(ERROR_TRANSFORM_FAILED);
            // On failure, the original audio file is muxed instead and the chain still goes on.
            mTranscodedAudioPath = mAudioPath;
        }
        transformSuccess = true;
        // The reversed file takes priority over the merged one while the video is reversed. The
        // start time is in ms and muxMedia takes seconds, e.g. 2500 gives 2.5.
        if (mReverseVideo && new File(mReversePath).exists()) {
            mYfMediaKit.muxMedia(mTranscodedAudioPath, mReversePath, mMuxPath, mSelectStartTime / 1000.0, MUX_INDEX);
        } else if (new File(mMergedPath).exists()) {
            mYfMediaKit.muxMedia(mTranscodedAudioPath, mMergedPath, mMuxPath, mSelectStartTime / 1000.0, MUX_INDEX);
        }

        // If neither video file exists yet, as when a transcode started from onResume ends before
        // finishRecord, no mux starts here. A later merge finish then sees transformSuccess and
        // calls this method again.
        mMonitor.onInfo(INFO_TRANSFORM_END, 0, 0, null);
        mMonitor.onInfo(INFO_MUX_START, 0, 0, null);
    }

    /**
     * Reached from the mux callback and also called directly with SUCCESS when no mux is needed.
     */
    private void onMuxFinish(int result) {
        if (result == SUCCESS) {
            mMonitor.onInfo(INFO_MUX_END, 0, 0, null);
            // The muxed file is the result only when audio was replaced. Otherwise the reversed
            // file is when the video is reversed, else the merged file.
            mMonitor.onFinish(mReplaceAudio ? mMuxPath : mReverseVideo ? mReversePath : mMergedPath);
        } else {
            mMonitor.onError(ERROR_MUX_FAILED);
        }
    }

    private void onSplitFinish(int result) {
        if (result == SUCCESS) {
            // The split file path is passed as the info object.
            mMonitor.onInfo(INFO_SPLIT_END, 0, 0, mSplitPath);
        } else {
            mMonitor.onError(ERROR_SPLIT_FAILED);
        }
    }

    public void onAudioRender() {
        if (mYfEncoderKit != null) {
            mYfEncoderKit.notifyInputAudioStartRender();
        }
    }

    public void onResume() {

        // Results arrive from native code through YfMediaKit and are posted to the UI thread, so
        // mContext must be an Activity; ids not in the switch are ignored.
        mMediaCallback = new YfMediaKit.MediaKitCallback() {
            @Override
            public void onMediaHandledFinish(final int id, final int result, final String path) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, String.format("id: %d result: %d + path: %s", id, result, path));
                        switch (id) {
                            case MERGE_INDEX:
                                onMergeFinish(result);
                                break;
                            case REVERSE_INDEX:
                                onReverseFinish(result);
                                break;
                            case SPLIT_INDEX:
                                onSplitFinish(result);
                                break;
                            case MUX_INDEX:
                                onMuxFinish(result);
                                break;
                            case TRANSCODE_INDEX:
                                onTransCodeFinish(result);
                                break;
                        }
                    }
                });
            }
        };

        // YfMediaKit keeps its callback in a static field, so this new kit's callback replaces any
        // earlier one for every instance.
        mYfMediaKit = new YfMediaKit(mMediaCallback);
        // The audio transcode starts on every resume unless its output already exists or no audio
        // source is set.
        startTransformMusic();
        if (mInputPlayer != null && musicIsPaused) {
            // After a pause, the player seeks to the encoder's frame PTS divided by 1000, which
            // converts it back into player time.
            mInputPlayer.seekTo(mYfEncoderKit.getFramePTS() / 1000);
        }
        if (mYfEncoderKit != null) {
            mYfEncoderKit.onResume();
        }
    }

    public void onPause() {
        if (mYfEncoderKit != null) {
            mYfEncoderKit.onPause();
        }
    }

    public void onStop() {
        if (mInputPlayer != null) {
            mInputPlayer.pause();
        }
        if (mYfEncoderKit != null) {
            mYfEncoderKit.onStop(false);
        }
    }


    public void release() {
        if (mYfEncoderKit != null) {
            mYfEncoderKit.release();
        }
        if (mRecordSegments != null) {
            mRecordSegments.clear();

        }
        // Only this field is cleared; YfMediaKit's static field still holds the callback.
        mMediaCallback = null;
    }

    public boolean isRecording() {
        return mYfEncoderKit != null && mYfEncoderKit.isRecording();
    }

    private void updateTotalTime(int framePTS) {
        // framePTS is the stop time from INFO_STOP_VIDEO_FRAME. Without music, a start of 0 and a
        // stop of 5000 add 5000 to the total. With music, a start of 2000 and a stop of 9000 set
        // the total to 7000.
        int recordDuring = framePTS - mSelectStartTime;
        int lastTotal = mTotalTime;
        //无音乐才有框架计数
        if (!mReplaceAudio) {
            Log.d(TAG, "original record segment time: " + recordDuring);
            mTotalTime += recordDuring;
        } else {
            // with music, framePTS follows the music, so recordDuring is the time of all segments
            mTotalTime = recordDuring;
        }
        Log.d(TAG, "updateTotalTime: " + recordDuring);

        if (mRecordSegments.size() > 0) {
            if (!mReplaceAudio) {
                mRecordSegments.getLast().setDuring(recordDuring);
            } else {
                if (mRecordSegments.size() == 1) {
                    mRecordSegments.getLast().setDuring(mTotalTime);
                } else {
                    // With music, a total of 7000 after a previous total of 4000 gives this
                    // segment 3000; the first segment takes the whole total.
                    mRecordSegments.getLast().setDuring(mTotalTime - lastTotal);
                }
            }
        }
    }

    public LinkedList<YfVideo> getVideoList() {
        return mRecordSegments;
    }

    public void deleteVideo(int pos) {
        // pos is not used; the last segment is always the one removed.
        deleteSegment();
    }

    private void deleteSegment() {
        // Returns while recording, leaving the list, the files and the times unchanged.
        if (mYfEncoderKit.isRecording()) {
            return;
        }
        Log.d(TAG, "mRecordSegments.size(): " + mRecordSegments.size());
        if (mRecordSegments.size() > 0) {
            YfVideo yfVideo = mRecordSegments.removeLast();
            // The file is deleted before the times are rolled back, and the delete result is only
            // logged.
            boolean deleteSuccess = FileUtil.deleteFile(yfVideo.getPath());
            Log.d(TAG, "delete: " + yfVideo.getPath() + " result: " + deleteSuccess);

            // With music, the player seeks back to where the removed segment began, the encoder
            // PTS is rebased to that point and the removed duration is taken off the total.
            if (mInputPlayer != null && mMusicPositionList.size() > 0) {
                long seekTo = mMusicPositionList.getLast();
                Log.d(TAG, "seekTo: " + seekTo);
                mInputPlayer.seekTo(seekTo);
                mYfEncoderKit.resetPTS(seekTo * 1000);
                mTotalTime -= yfVideo.getDuring();

                if (mMusicPositionList.size() > 0) {
                    mMusicPositionList.removeLast();
                }
            } else {
                // Without music, the encoder PTS restarts at 0 and the removed duration comes off
                // the total; for example, 12000 minus 5000 leaves 7000.
                mYfEncoderKit.resetPTS(0);
                long lastDuring = yfVideo.getDuring();
                Log.d(TAG, "deleteSegment: last during: "+lastDuring);
                mTotalTime -= lastDuring;
            }
        }
    }


    /**
     * Encoder callbacks that this class does not act on.
     */
    @Override
    public void onServerConnected() {
    }

    @Override
    public void onError(int mode, int error, String msg) {
    }

    @Override
    public void onStateChanged(int mode, int oldState, int newState) {
    }

    @Override
    public void onFragment(int mode, String path, boolean success) {
    }


    @Override
    public void onInfo(int what, double info1, double info2, Object obj) {
        switch (what) {
            // first video frame available
            case YfEncoderKit.INFO_FIRST_VIDEO_FRAME_AVAILABLE:
                // Marks recording for getCurrentRecordTimestamp and starts the music together with
                // the first frame.
                recording = true;
                Log.d(TAG, "INFO_FIRST_VIDEO_FRAME_AVAILABLE: ");
                if (musicIsPaused) {
                    mYfEncoderKit.notifyInputAudioStartRender();
                }
                // Without a player, the running total stands in for the position.
                addMusicPosition(mInputPlayer != null ? mInputPlayer.getCurrentPosition() : mTotalTime);
                if (mInputPlayer != null) {
                    mInputPlayer.start();
                }
                mMonitor.onStartRecording();
                break;
            // current frame time
            case YfEncoderKit.INFO_FIRST_VIDEO_FRAME_SENT_TO_ENCODER:
                // obj carries the frame PTS, which is divided by 1000 into player time. It is
                // taken only for the first frame sent while the value is still 0.
                if (mSelectStartTime == 0 && mInputPlayer != null) {
                    //get select start time from object.
                    mSelectStartTime = (int) ((long) obj / 1000);
                }
                break;
            // recording stopped
            case YfEncoderKit.INFO_STOP_VIDEO_FRAME:
                recording = false;
                // info1 carries the stop frame time, which becomes framePTS.
                updateTotalTime((int) info1);
                mMonitor.onRecordPaused();
                break;
            default:
                break;
        }
        // Every event, handled or not, is forwarded to the monitor after the local updates.
        mMonitor.onInfo(what, info1, info2, obj);
    }

    public int getCurrentRecordTimestamp() {
        if (mYfEncoderKit != null) {

            // Time in the current segment is the frame PTS divided by 1000, minus
            // mSelectStartTime. With music, this already covers all segments because the PTS
            // follows the player.
            int during = (int) (mYfEncoderKit.getFramePTS() / 1000 - mSelectStartTime);

            // not music
            if (mInputPlayer == null) {
                // ignore total if stop
                during = recording ? during + mTotalTime : mTotalTime;
            }
            // For example, without music, a total of 7000 and 2000 into a running segment give
            // 9000; when stopped, the result is only 7000.
            return during;
        }
        return -1;
    }


    private void addMusicPosition(long currentPosition) {
        mMusicPositionList.add(currentPosition);
    }


    /**
     * 创建片段
     *
     * @return the name of the new segment
     */
    private String createNewSegment() {
        // The index is the list size before adding, so it grows with each kept segment and is
        // reused after a delete.
        String segmentName = getFormatTime() + "_" + mRecordSegments.size();

        YfVideo yfVideo = new YfVideo(0, String.format("%s/%s.mp4", mCacheDir, segmentName));
        mRecordSegments.add(yfVideo);
        return segmentName;
    }

    private String getFormatTime() {
        // Second resolution with no year, in the pattern MM_dd_HH_mm_ss.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_HH_mm_ss", Locale.getDefault());
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Receives error codes, forwarded encoder events and, from onMuxFinish, the final file path.
     */
    public  interface VodKitMonitor {
        void onError(int code);
        void onInfo(int what, double info1, double info2, Object obj);
        void onStartRecording();
        void onRecordPaused();

        void onFinish(String path);
    }

    /**
     * Positions share units with mSelectStartTime and the segment times, and encoder PTS is these
     * times multiplied by 1000.
     */
    public interface InputPlayerInterface {
        void start();

        void pause();

        long getCurrentPosition();

        void seekTo(long time);
    }

    /**
     * @param startIndexMs  start time.
     * @param endIndexMs    end time.
     * @param inputVideoPath
     */
    public void splitMedia(String inputVideoPath, int startIndexMs, int endIndexMs) {
        Log.d(TAG, "splitMedia startIndexMs: " + startIndexMs + " endIndexMs: " + endIndexMs);
        // mYfMediaKit must already exist, created by onResume or finishRecord, and the result
        // reaches onSplitFinish.
        mYfMediaKit.splitMedia(inputVideoPath, startIndexMs, endIndexMs, mSplitPath, SPLIT_INDEX);
    }


}
