package com.dravilix.encoder.widget;

import android.content.Context;

import com.dravilix.encoder.edit.NativeMuxerWrapper;
import com.dravilix.net.K2PRunInfo;

public class YfMuxerProxy {
	/**
	 * One native muxer per proxy. mParams is an inner MuxerConfig bound to this instance.
	 */
	private final NativeMuxerWrapper mMuxer;
	private final NativeMuxerWrapper.MuxerConfig mParams;

	/**
	 * Package-private, so only classes in this package can build a proxy.
	 */
	YfMuxerProxy(Context context,
	             boolean enableUdp,
	             int audioBitRate,
	             int videoFps,
	             int audioSampleRate,
	             int videoWidth,
	             int audioChannelCount,
	             int videoHeight,
	             int videoBitRate,
	             boolean isAudioEnable,
	             final String outputDir,
	             boolean isHardwareEncode,
	             int keyFrameInterval,
	             final OnMuxerCallback callback) {
		mMuxer = new NativeMuxerWrapper(callback,context);
		// Config is filled once here and handed to the muxer on every startMuxer call.
		mParams = mMuxer.new MuxerConfig();
		mParams.enableUdp = enableUdp;
		mParams.videoHeight = videoHeight;
		mParams.audioSampleRate = audioSampleRate;
		mParams.audioChannel = videoFps;
		mParams.audioBitRate = audioBitRate;
		mParams.videoWidth = videoWidth;
		mParams.audioChannelCount = audioChannelCount;
		mParams.audioEnabled = isAudioEnable;
		mParams.audioCodec = outputDir;
		mParams.videoBitRate = videoBitRate;
		mParams.hardwareEncode = isHardwareEncode;
		mParams.keyFrameInterval = keyFrameInterval;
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
		return mMuxer.startWithConfig(mParams);
	}

	public void stopMuxer(){
		mMuxer.stop();
	}

	/**
	 * Listener supplied to NativeMuxerWrapper. It covers mux lifecycle, buffer state, and encoder
	 * adaptation requests (lower FPS, restart with a new size).
	 */
	public interface OnMuxerCallback {

		void onMuxSuccess();

		void onMuxError(int code, String msg);

		void onMuxSpeed(int speed);

		void onBufferOverflow();

		void onBufferMsCallback(int bufferTime);

		K2PRunInfo getRunInfo();

		void onMuxStart(String filePath);

		void onMuxFinished(String filePath, int size);

		void onInfo(int dropFrame,int dropAFrame,int dropVFrame,Object obj);

		void onBufferHandleCallback(int audioBufferCount, int netThroughPut, int netUsedTime);

		void needReduceFPS(int newFPS);

		void needRestartEncoder(int width, int height, int fps);
	}
}
