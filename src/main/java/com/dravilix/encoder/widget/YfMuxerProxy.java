/*
 * Gathers the settings of one muxing session into a NativeMuxerWrapper's MuxerConfig and forwards
 * encoded audio and video frames to that wrapper. The constructor only fills the config. The
 * config reaches the wrapper when startMuxer passes it to startWithConfig, and stopMuxer ends the
 * session. Events from the native side come back through the OnMuxerCallback handed to the
 * wrapper.
 */
package com.dravilix.encoder.widget;

import android.content.Context;

import com.dravilix.encoder.edit.NativeMuxerWrapper;
import com.dravilix.net.K2PRunInfo;

public class YfMuxerProxy {
	private final NativeMuxerWrapper mMuxer;
	private final NativeMuxerWrapper.MuxerConfig mParams;

	/**
	 * Package-private, so only code in this package can build a proxy. The callback goes straight
	 * into the wrapper, which reports through it.
	 */
	YfMuxerProxy(Context context,
	             boolean enableHevc,
	             int videoWidth,
	             int videoHeight,
	             int videoBitRate,
	             int keyFrameInterval,
	             int frameRate,
	             int bufferSecs,
	             int netReportInterval,
	             boolean isLive,
	             final String outputUrl,
	             boolean isLandscape,
	             int streamType,
	             final OnMuxerCallback callback) {
		mMuxer = new NativeMuxerWrapper(callback,context);
		// MuxerConfig is an inner class of the wrapper, so it is created through mMuxer and
		// belongs to that instance.
		mParams = mMuxer.new MuxerConfig();
		mParams.enableHevc = enableHevc;
		mParams.bufferSecs = bufferSecs;
		mParams.videoBitRate = videoBitRate;
		mParams.videoHeight = videoHeight;
		mParams.videoWidth = videoWidth;
		mParams.keyFrameInterval = keyFrameInterval;
		mParams.frameRate = frameRate;
		mParams.live = isLive;
		mParams.url = outputUrl;
		mParams.netReportInterval = netReportInterval;
		mParams.landscape = isLandscape;
		mParams.streamType = streamType;
	}

	/**
	 * 发送视频帧
	 *
	 * @param pts     帧时间戳
	 */
	public boolean sendVideoData(int flags, int size, long pts, long dts, byte[] data) {
		// Argument order differs from this method's: the payload goes third, before pts and dts.
		return mMuxer.sendFrameData(flags, size, data, pts, dts);
	}

	/**
	 * 发送音频帧
	 *
	 * @param pts     帧时间戳
	 */
	public boolean sendAudioData(int flags, int size, long pts, long dts, byte[] data, int channels) {
		// channels is passed through unchanged, as the last argument.
		return mMuxer.sendAudioData(flags, size, data, pts, dts, channels);
	}

	public boolean startMuxer(){
		// The config filled in the constructor is handed to the wrapper only at this call, and the
		// wrapper's result is returned as is.
		return mMuxer.startWithConfig(mParams);
	}

	public void stopMuxer(){
		mMuxer.stop();
	}

	/**
	 * Implemented by the caller and passed through to NativeMuxerWrapper, which reports progress,
	 * buffer state, errors and requests to change encoding through these methods.
	 */
	public interface OnMuxerCallback {

		void onMuxSuccess();

		void onMuxError(int code, String msg);

		void onMuxSpeed(int speed);

		void onBufferOverflow();

		void onBufferMsCallback(int bufferTime);

		K2PRunInfo getRunInfo();

		void onMuxStart(String filePath);

		void onMuxFinished(String filePath, int sizeKb);

		void onInfo(int what,int arg1,int arg2,Object obj);

		void onBufferHandleCallback(int bitrate, int bufferLevel, int event);

		void needReduceFPS(int newFPS);

		void needRestartEncoder(int bitrate, int width, int height);
	}
}
