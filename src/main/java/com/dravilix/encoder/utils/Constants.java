package com.dravilix.encoder.utils;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;

/**
 * Shared defaults for capture, encoding and streaming. Frame bit rates are plain ints with no unit
 * given here; the 2G, 3G and 4G live values go with sizes 320x240, 640x480 and 640x480 at 10, 10
 * and 12 fps. AUDIO_BIT_RATE is 8 * 8000 = 64000, and AUDIO_CHANNEL_COUNT of 1 must stay in step
 * with CHANNEL_IN_MONO. NO_PTS_VALUE is Long.MIN_VALUE, so it stays apart from any non-negative
 * timestamp.
 */
public class Constants {
	/** vod file */
	public static final int TYPE_VOD = 0;
	/** live stream */
	public static final int TYPE_LIVE = 1;

	/** hardware encoder */
	public static final int ENCODER_HW = 0;
	/** software encoder */
	public static final int ENCODER_SF = 1;
	
	
	
	// URI Check
	/** limited url domain */
	public static final String URI_LIMITED = "licensee.example";
	/**
	 * Switch for the URI check that goes with URI_LIMITED.
	 */
	public static final boolean URI_CHECK_ON = true;

	/**
	 * Camera focus mode, taken from the framework's FOCUS_MODE_AUTO string.
	 */
	public static final String CAMERA_FOCUS_MODE = Camera.Parameters.FOCUS_MODE_AUTO;

	// video params
	/** avc mime type */
	public static final String FRAME_MIME_TYPE_AVC = "video/avc";
	/** hevc mime type */
	public static final String FRAME_MIME_TYPE_HEVC = "video/hevc";
	/** h264 profile */
	public static final int FRAME_PROFILE = 8;
	/** h264 level */
	public static final int FRAME_LEVEL = 2048;
	/** video source type */
	public static final int FRAME_SOURCE = 1;
	/** origin video format */
	public static final int FRAME_ORIG_FORMAT = ImageFormat.NV21;

	/** default frame width */
	public static final int FRAME_WIDTH = 640;
	/** default frame height */
	public static final int FRAME_HEIGHT = 480;
	/** frame width (v18) */
	public static final int FRAME_WIDTH_v18 = 640;
	/** frame height (v18) */
	public static final int FRAME_HEIGHT_v18 = 360;
	/** frame width for 2G live stream */
	public static final int FRAME_WIDTH_LIVE_2G = 320;
	/** frame height for 2G live stream */
	public static final int FRAME_HEIGHT_LIVE_2G = 240;
	/** frame width for 3G live stream */
	public static final int FRAME_WIDTH_LIVE_3G = 640;
	/** frame height for 3G live stream */
	public static final int FRAME_HEIGHT_LIVE_3G = 480;
	/** frame width for 4G live stream */
	public static final int FRAME_WIDTH_LIVE_4G = 640;
	/** frame height for 4G live stream */
	public static final int FRAME_HEIGHT_LIVE_4G = 480;

	/**
	 * Default software encoder quality for live streams.
	 */
	public static final int DEFAULT_SF_ENCODER_QUALITY_LIVE = 3;
	/**
	 * Default software encoder quality for VOD, one below the live default.
	 */
	public static final int DEFAULT_SF_ENCODER_QUALITY_VOD = 2;

	/** default frame rate for vod */
	public static final int FRAME_RATE_VOD = 24;
	/** default frame rate for live stream */
	public static final int FRAME_RATE_LIVE = 24;
	/** frame rate for 2G live stream */
	public static final int FRAME_RATE_LIVE_2G = 10;
	/** frame rate for 3G live stream */
	public static final int FRAME_RATE_LIVE_3G = 10;
	/** frame rate for 4G live stream */
	public static final int FRAME_RATE_LIVE_4G = 12;

	/** stream type: a/v normal */
	public static final int STREAM_TYPE_NORMAL = 0;
	/** stream type: video only */
	public static final int STREAM_TYPE_VIDEO_ONLY = 1;
	/** stream type: audio only */
	public static final int STREAM_TYPE_AUDIO_ONLY = 2;

	/** frame bit rate for vod */
	public static final int FRAME_BIT_RATE_VOD = 819;
	/** frame bit rate for live stream */
	public static final int FRAME_BIT_RATE_LIVE = 819;
	/** frame bit rate for 2G live stream */
	public static final int FRAME_BIT_RATE_LIVE_2G = 122;
	/** frame bit rate for 3G live stream */
	public static final int FRAME_BIT_RATE_LIVE_3G = 245;
	/** frame bit rate for 4G live stream */
	public static final int FRAME_BIT_RATE_LIVE_4G = 327;

	/** frame I interval for vod */
	public static final float FRAME_I_INTERVAL_VOD = 1.0f;
	/** frame I interval for live stream */
	public static final float FRAME_I_INTERVAL_LIVE = 1.0f;

	/** network report internal time(in second) */
	public static final int NET_REPORT_INTERNAL = 1;
	/** jitter buffer default size(in second) */
	public static final int DEFAULT_BUFFER_SEC = 1;

	// audio params
	/** audio mime type */
	public static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";
	/** audio profile: AAC LC */
	public static final int AUDIO_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
	/** default audio source */
	public static final int AUDIO_SOURCE_DEFAULT = 0;
	/**
	 * for echo cancel audio source.
	 */
	public static final int AUDIO_SOURCE_VOICE_COMMUNICATION = 7;
	/** origin audio foramt */
	public static final int AUDIO_ORIG_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	/** audio channel */
	public static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	/** audio channel count */
	public static final int AUDIO_CHANNEL_COUNT = 1;
	/** audio sample rate */
	public static final int AUDIO_SAMPLE_RATE = 48000;
	/** audio bit rate: 64k */
	public static final int AUDIO_BIT_RATE = 8 * 8000;

	// Events define.
	/** return last smoothing bitrate event */
	public static final int EVENT_RETURN_LAST_SMOOTHING_BITRATE = 100;
	/** increase bitrate event */
	public static final int EVENT_INCREASE_BITRATE = 101;
	/** decrease bitrate event */
	public static final int EVENT_DECREASE_BITRATE = 102;
	/** drop frame event */
	public static final int EVENT_DROP_FRAME = 103;
	/** buffer increasing event */
	public static final int EVENT_BUFFER_INCREASING = 104;
	/** none event */
	public static final int EVENT_NONE = -100;

	/** sdk channel */
	public static final String SDK_CHANNEL = "sdkvendor.example";

	/** length for no pts value */
	public static final long NO_PTS_VALUE = Long.MIN_VALUE;
	}
