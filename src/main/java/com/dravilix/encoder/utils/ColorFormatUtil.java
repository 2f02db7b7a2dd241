/*
 * Finds which of two YUV 4:2:0 color formats the device's video encoder accepts by trying to start
 * an encoder with each in turn. getColorFormat and getDstFormat share the cached index
 * formatIndex. The first successful probe fixes that index, and later calls answer from it without
 * touching MediaCodec again.
 */
package com.dravilix.encoder.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.dravilix.encoder.entity.Params;

public class ColorFormatUtil {

	/**
	 * Probe order matters: the semi-planar entry is tried first, so it wins whenever both formats
	 * work.
	 */
	private static final int[] colorFormats= new int[] {
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
} ;
	/**
	 * Stays -1 until a probe succeeds; after that it holds 0 or 1 as an index into colorFormats
	 * and is not reset, so enableHEVC only counts on the call that first succeeds.
	 */
	private static int formatIndex = -1;

	/**
	 * Returns a started encoder that the caller must release, or null when creation, configure or
	 * start throws; a half-built codec is released before null is returned.
	 */
	private static final MediaCodec createCodec(MediaFormat format, Params params) {
		MediaCodec mediaCodec = null;
		try {
			mediaCodec = MediaCodec.createEncoderByType(params.getFrameMime());
			mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mediaCodec.start();
			return mediaCodec;
		} catch (Throwable t) {
			t.printStackTrace();
			if (mediaCodec != null) {
				mediaCodec.release();
			}
		}
		return null;
	}

	private static MediaFormat buildFormat(Params params) {
		MediaFormat mediaFormat = null;
		// In portrait the height is passed as the width argument, so a 1280 by 720 setting becomes
		// a format 720 wide and 1280 high.
		if(params.isLandscape()){
			//横向模式
			mediaFormat = MediaFormat.createVideoFormat(params.getFrameMime(),params.getFrameWidth(),
					params.getFrameHeight());
		} else {
			//纵向模式
			mediaFormat = MediaFormat.createVideoFormat(params.getFrameMime(),params.getFrameHeight(),
					params.getFrameWidth());
		}
		// MediaFormat takes bits per second, so the stored rate is scaled from kilobits: 800
		// becomes 800000.
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, params.getFrameBitRate() * 1000);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, params.getFrameRate());
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (int) params.getFrameIInterval());
		return mediaFormat;
	}

	public static int getColorFormat(boolean enableHEVC) {
		if(formatIndex < 0){
			getDstFormat(enableHEVC);
		}
		// A failed probe leaves formatIndex at -1, so the next call probes again.
		if(formatIndex < 0){
			return -1;
		}

		Log.d("Yf_ColorFormatUtil","color format:"
				+ colorFormats[formatIndex] + "," + formatIndex);

		return colorFormats[formatIndex];
	}
	/**
	 * Returns 25 when the first colorFormats entry is in use, 0 for the second and -1 when neither
	 * starts an encoder; on a cache miss it probes first.
	 */
	public static int getDstFormat(boolean enableHEVC){
		if(formatIndex == 0){
			Log.d("Yf_ColorFormatUtil","dst format:" + 25);
			return 25;
		} else if(formatIndex == 1){
			Log.d("Yf_ColorFormatUtil","dst format:" + 0);
			return 0;
		}
		Params params = new Params();
		params.setEnableHEVC(enableHEVC);
		MediaCodec mediaCodec = null;
		MediaFormat mediaFormat = buildFormat(params);
		// Each probe starts an encoder and releases it at once; the first encoder that starts ends
		// the loop.
		for(int i = 0;i < colorFormats.length;i++) {
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormats[i]);
			mediaCodec = createCodec(mediaFormat,params);
			if(mediaCodec != null){
				formatIndex = i;
				mediaCodec.release();
				break;
			}
		}
		if(formatIndex == 0){
			return 25;
		} else if(formatIndex == 1){
			return 0;
		}
		Log.e("Yf_ColorFormatUtil","not support COLOR_FormatYUV420Planar "
				+ "and COLOR_FormatYUV420SemiPlanar.");
		return -1;
	}
}
