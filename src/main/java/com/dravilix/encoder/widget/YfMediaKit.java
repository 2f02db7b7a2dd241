package com.dravilix.encoder.widget;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dravilix.auth.YfSDKAuth;
import com.dravilix.encoder.entity.YfVideo;
import com.dravilix.encoder.utils.Log;
import com.valrirel.fangyan.core.shooting.jni.RecorderJni;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Wrapper of ffmpeg.
 * <p/>
 * Including media concat, transcode, reverse, mux.
 */

public class YfMediaKit {
	/**
	 * Value the native layer reports as success, and the value YfVodKit treats as SUCCESS.
	 */
	public static final int RESULT_SUCCESS = 0;
	public static final int REVERSE_INDEX = 7;

	private static final String TAG = "Yf_MediaKit";

    /**
     * Static, so every new YfMediaKit replaces the callback for all instances. Only the most
     * recently constructed kit's listener gets finish notifications.
     */
    private static MediaKitCallback mCallback;
	/**
	 * Static like mCallback. Each decodeVideo call replaces the listener that receives frames.
	 */
	private static DecodedDataCallback mDecodedCallback;

	public interface MediaKitCallback {
		/**
		 * @param id        the id which start any execution.
		 * @param result    result of the callback.
		 * @param toastInfo extra info of the execution.
		 */
		void onMediaHandledFinish(int id, int result, String toastInfo);
	}

	public interface DecodedDataCallback {
		/**
		 * decoded data returned from JNI in the requested pixel format.
		 *
		 * @param data decoded frame data
		 */
		void onVideoDecoded(byte[] data, long pts, int videoWidth, int videoHeight);
	}

	/**
	 * The callback may be null. Finish events are then only logged.
	 */
	public YfMediaKit(MediaKitCallback callback){
		RecorderJni.getInstance();
		mCallback = callback;
	}

	/**
	 * split a part out of a media
	 *
	 * @param src        the src video file
	 * @param startMs    the start time
	 * @param endMs      the end time
	 * @param dst        the dst video file
	 */
	public void splitMedia(String src, int startMs, int endMs, String dst, int id) {
		Log.d(TAG, "splitMedia:" + id + ",start:" + startMs + ",endMs:" + endMs);
		mediaSplit(src, dst, startMs, endMs, id);
	}

	/**
	 *
	 * @param list yf videos.
	 * @param savePath  merged file path.
	 * @param id id add on Front of function.
	 */
	public void mergeMedia(List<YfVideo> list, String savePath, int option, int id) {
		Log.d(TAG, "mergeMedia:" + id + ",savePath:" + savePath);
		// Builds a JSON object such as {"path":["/a/1.mp4","/a/2.mp4"]}, listing files in list
		// order. An empty list still yields {"path":[]} and still reaches mediaConcat.
		JSONStringer pathsJson = null;
		try {
			pathsJson = new JSONStringer().object().key("path").array();
			for (int i = 0; i < list.size(); i++) {
				pathsJson.value(list.get(i).getPath());
			}
			pathsJson.endArray().endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (pathsJson != null) {
			String files = pathsJson.toString();
			if (files != null) {
				Log.d(TAG, "mergeMedia:" + files);
				mediaConcat(files, savePath, option, id);
			}
		}
	}

	private native int mediaConcat(String src, String dst, int option, int id);

	/**
	 * mux audio, video to mp4 file
	 *
	 * @param audioFile audio file path
	 * @param videoFile video file path
	 * @param savePath  output file path
	 * @param startTime audio file start play time
	 */
	public void muxMedia(String audioFile, String videoFile, String savePath, double startTime, int id) {
		Log.d(TAG, "start mux media\uff0caudio file:" + audioFile + ",video file:" + videoFile + ",startTime:" + startTime + "," + id + "," + savePath);
		mediaMux(audioFile, videoFile, savePath, startTime, id);
	}

	/**
	 * transcode audio
	 *
	 * @param src src audio file path and name
	 * @param dst dst audio file
	 */
	public void transcodeMedia(String src, String dst, int id) {
		Log.d(TAG, "transcodeMedia:" + id + "," + src + "," + dst);
		mediaTranscode(src, dst, id);
	}

	/**
	 * reverse video
	 *
	 * @param src src video file path and name
	 * @param dst dst video file and path need to be saved
	 */
	public void reverseMedia(String src, String dst, int id) {
		// On auth failure this returns without running the native call, so the MediaKitCallback is
		// never invoked for this id.
		if (!YfSDKAuth.getInstance().configAuthSuccess(REVERSE_INDEX)) {
			Log.e(TAG, "reverse media config auth failed! ");
			return;
		}

		Log.d(TAG, "mediaReverse:" + id + "," + src + "," + dst);
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(src);
		} catch (IOException e) {
			e.printStackTrace();
			extractor.release();
			throw new RuntimeException("Can not read " + src, e);
		}

		int trackIndex = selectTrack(extractor);
		if (trackIndex < 0) {
			extractor.release();
			throw new RuntimeException("No valid track found in " + src);
		}
		extractor.selectTrack(trackIndex);
		MediaFormat format = extractor.getTrackFormat(trackIndex);
		String mime = format.getString(MediaFormat.KEY_MIME);
		extractor.release();

		// HEVC sources go to mediaReverse and every other video codec goes to mediaReverse2.
		if (mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
			mediaReverse(src, dst, id);
		} else {
			mediaReverse2(src, dst, id);
		}
	}

	/**
	 * Selects the video track, if any.
	 *
	 * @return the track index, or -1 if no valid track found.
	 */
	private int selectTrack(MediaExtractor extractor) {
		// Select the first video track we find, ignore the rest.
		int numTracks = extractor.getTrackCount();

		// Returns the first track whose MIME starts with "video/". Audio tracks and later video
		// tracks are ignored.
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("video/")) {
				Log.d(TAG, "Extractor selected track " + i + " (" + mime + "): " + format);
				return i;
			}
		}
		return -1;
	}

	private native int mediaTranscode(String src, String dst, int id);

	private native int mediaReverse(String src, String dst, int id);

	private native int mediaReverse2(String src, String dst, int id);

	private native int mediaMux(String audioFile, String videoFile, String savePath, double startTime, int id);

	private native int mediaSplit(String src, String dst, int start, int end, int id);

	/**
	 * No Java code in this class calls this. The caller reaches it by name over JNI, so its name
	 * and signature must stay unchanged.
	 */
	private static void onMediaHandledFinish(int id, int result, String info) {
		Log.d(TAG, "onMediaHandledFinish:" + id + "," + result +","+mCallback);
		if (mCallback != null) {
			mCallback.onMediaHandledFinish(id, result, info);
		}
	}

	/**
	 * Like onMediaHandledFinish, this has no Java caller here. Frames arriving after the listener
	 * is replaced go to the new listener.
	 */
	private static void onFrameDecoded(byte[] data, long pts, int w, int h) {
		if (mDecodedCallback != null) {
			mDecodedCallback.onVideoDecoded(data, pts, w, h);
		}
	}

	/**
	 * Each path is one space-separated token of the command, so it must not contain whitespace. A
	 * null path is formatted as the text "null".
	 */
	public void mediaProcess(String src, String dst, int listenerId, int taskId) {
		String cmd = String.format("-y -i %s -c:a copy -c:v libx264 -preset fast -x264-params qpmin=2:qpmax=31 -r 24 -g 24 -b:v 1500k -vf setdar=9/16 -pix_fmt yuv420p -movflags faststart %s",
				requireSingleArgument(src), requireSingleArgument(dst));
		mediaCmdProcess(cmd, listenerId, taskId);
	}

	private native void mediaCmdProcess(String cmd, int listenerId, int taskId);

	public void decodeVideo(String src, String out_pixel_fmt, DecodedDataCallback callback, int taskId) {
		mDecodedCallback = callback;
		// raw frames are delivered through onFrameDecoded, the file output is discarded
		String cmd = String.format("-y -i %s -an -f rawvideo -pix_fmt %s /dev/null",
				requireSingleArgument(src), requireSingleArgument(out_pixel_fmt));
		// Listener id is fixed at 1, so concurrent decodes cannot be told apart by listener.
		mediaCmdProcess(cmd, 1, taskId);
	}

	/**
	 * Ensures a value stays a single token of the space separated command line.
	 */
	private static String requireSingleArgument(String value) {
		// null is returned unchanged. String.format later renders it as "null".
		if (value != null) {
			for (int i = 0; i < value.length(); i++) {
				if (Character.isWhitespace(value.charAt(i))) {
					throw new IllegalArgumentException("Argument must not contain whitespace: " + value);
				}
			}
		}
		return value;
	}
}
