/*
 * Entry point that checks the app's SDK authorization whenever a Factory is constructed, then
 * builds encoder, muxer and media-editor objects. A failed check throws IllegalAccessException, so
 * no builder is reachable without passing it.
 */
package com.dravilix.encoder.widget;

import android.content.Context;

import com.dravilix.auth.YfSDKAuth;
import com.dravilix.encoder.interfaces.OnEncoderCallback;

public interface YfKitFactory {
	public static class Factory {
		public Factory(Context context) throws IllegalAccessException {
			if (!YfSDKAuth.getInstance().appIDAuthSuccess(context)) {
				throw new IllegalAccessException("SDK Auth Failed");
			}
		}

		public YfEncoderProxy buildEncoderManager(
				OnEncoderCallback onEncoderCallback) {
			return new YfEncoderProxy(onEncoderCallback);
		}

		public YfMuxerProxy buildMuxManager(Context context,
				boolean isEnableHEVC, int videoWidth, int videoHeight,
				int frameBitRate, int frameIInterval, int frameRate,
				int bufferSecs, int netReportInterval, boolean isLive,
				String saveVideoPath, boolean isLandscape, int streamType,
				YfMuxerProxy.OnMuxerCallback callback) {
			// Each call returns a new instance; the arguments are passed through unchanged and in
			// the same order.
			return new YfMuxerProxy(context, isEnableHEVC, videoWidth,
					videoHeight, frameBitRate, frameIInterval, frameRate,
					bufferSecs, netReportInterval, isLive, saveVideoPath,
					isLandscape, streamType, callback);
		}

		public YfMediaEditor buildYfMediaEditor() {
			return new YfMediaEditor();
		}
	}

}
