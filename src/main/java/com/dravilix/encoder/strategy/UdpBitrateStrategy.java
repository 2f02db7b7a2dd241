/*
 * Cuts the bitrate based on the send-window size from callback.getRunInfo() instead of buffer
 * levels. On each poller tick after warm-up, one sndWnd sample goes into a ring; from the tenth
 * sample on, the ring is counted into three bands, and a band past its share sets a new bitrate.
 * The ring is then replaced by a larger empty one.
 */
package com.dravilix.encoder.strategy;

import android.os.SystemClock;

import com.dravilix.encoder.utils.Log;
import com.dravilix.net.K2PRunInfo;

public class UdpBitrateStrategy extends BaseDbStrategy {
	
	private long lastAdjustTime = -1;
	private long lastWindowTime = -1;
	private int initialBitrate = -1;
	protected int[] sndWndHistory = new int[28];
	private int slowWindowCount;
	private int mediumWindowCount;
	private int highWindowCount;
	private long statsTime;
	private boolean adjusted;

	public UdpBitrateStrategy(int bufferCapacity, PlaybackCallback callback) {
		super(bufferCapacity, callback);
	}

	@Override
	public boolean start(int bitrate, int minBitrate, int frameRate) {
		lastAdjustTime = -1;
		lastWindowTime = -1;
		statsTime = -1;
		initialBitrate = this.bitrate;
		return super.start(bitrate, minBitrate, frameRate);
	}

	@Override
	void adjustBitrate(Runnable runnable) {
		K2PRunInfo runInfo = callback.getRunInfo();
		if (null == runInfo) {
			return;
		}
	 	// The base poller advances historyIndex first, so the first sample lands at index 1.
	 	sndWndHistory[historyIndex%sndWndHistory.length] = runInfo.sndWnd;
		Log.d("Yf_UDPDBStrategy", "sndwnd:" + runInfo.sndWnd +","+lastBandwidthKbps+
		                            ","+slowWindowCount + ","+mediumWindowCount + 
		                            ","+highWindowCount+","+ runInfo.sndRtoDuration);
		if (collectWindowStats()) {
			applyWindowAdjustment();
		}
	}
	
	/**
	 * 统计发送窗口历史中各区间的次数，样本不足时返回false
	 */
	private boolean collectWindowStats() {
		// historyIndex reaches 10 on the tenth sample after start.
		if (historyIndex < 10) {
			return false;
		}
		statsTime = SystemClock.elapsedRealtime();
		slowWindowCount = 0;
		mediumWindowCount = 0;
		highWindowCount = 0;
		// Every slot is counted; unwritten slots hold 0 and fall in no band. Bands are above 300,
		// 201 to 300, and 151 to 200.
		for (int sndWnd : sndWndHistory) {
			if (sndWnd > 300) {
				++highWindowCount;
			}else if (sndWnd > 200) {
				++mediumWindowCount;
			}else if (sndWnd > 150) {
				++slowWindowCount;
			}
		}
		return true;
	}
    
	private boolean applyWindowAdjustment() {
		// With 28 slots the limits are more than 16 slow, 11 medium or 7 high samples; with 60
		// slots they are 36, 24 and 15.
		boolean exceedSlowCount = slowWindowCount > sndWndHistory.length*6/10;
		boolean exceedMediumCount = mediumWindowCount > sndWndHistory.length*4/10;
		boolean exceedHighCount = highWindowCount > sndWndHistory.length*25/100;
		adjusted = exceedSlowCount || exceedMediumCount ||exceedHighCount;
		// The high band wins over the others. It is based on lastBandwidthKbps, not the current
		// bitrate.
		if (exceedHighCount) {
			bitrate = lastBandwidthKbps*85/100;
			Log.d("Yf_UDPDBStrategy", "\u6307\u5b9a\u533a\u95f4\u5185\u53d1\u9001\u7a97\u53e3\u5927\u4e8e300\u7684\u65f6\u95f4\u8d85\u8fc750%,"+highWindowCount + "," +sndWndHistory.length*8/10);
		}else if (exceedMediumCount) {
			bitrate = bitrate*70/100;
			Log.d("Yf_UDPDBStrategy", "\u6307\u5b9a\u533a\u95f4\u5185\u53d1\u9001\u7a97\u53e3\u5927\u4e8e200\u7684\u65f6\u95f4\u8d85\u8fc740%,"+mediumWindowCount + "," +sndWndHistory.length*8/10);
		}else if (exceedSlowCount) { 
			bitrate = bitrate*85/100;
			Log.d("Yf_UDPDBStrategy", "\u6307\u5b9a\u533a\u95f4\u5185\u53d1\u9001\u7a97\u53e3\u5927\u4e8e150\u7684\u65f6\u95f4\u8d85\u8fc760%,"+slowWindowCount + "," +sndWndHistory.length*5/10);
		}
		if (adjusted) {
			callback.onBitrateChanged(bitrate);
			lastAdjustTime = SystemClock.elapsedRealtime();
			// The zeroed ring restarts all counts.
			sndWndHistory = new int[60];
		}
		return adjusted;
	}
}
