/*
 * Adjusts the encoder bitrate from buffer samples and overflow events. The base poller calls
 * adjustBitrate on each tick after warm-up; it stamps which buffer band was reached, then runs the
 * revert, decrease and increase steps in that order, stopping at the first that changes the
 * bitrate or is taken over by the callback. onBufferOverflow is a separate decrease path that
 * needs three overflow timestamps within 120 s. Both decrease paths offer the new rate to
 * callback.onSpeedChanged first and keep the bitrate when it returns true. The decrease and
 * increase times act as cooldowns shared by both paths.
 */
package com.dravilix.encoder.strategy;

import android.os.SystemClock;

import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.Log;

public class DbBitrateStrategy extends BaseDbStrategy {
	//上次码率降低时间
	private long lastDecreaseTime = -1;
	//上次码率提高的时间
	private long lastIncreaseTime = -1;
	//上次缓存大于多半压的时间
	private long lastHalfBufferTime = -1;
	//上次缓存超过70%的时间
	private long lastFullBufferTime = -1;
	//上次缓存超过警告比例的时间
	private long lastWarningTime = -1;
	//上次码率提高前的码率
	private int bitrateBeforeIncrease = -1;
	//定义码率稳定的阈值
	private int stableWindowMs = 120 * 1000;
	//定义码率提高的步长
	private int bitrateIncreaseStep = 100;
	//缓存警告阈值百分比
	private int bufferWarningPercent = 20;
	//定义压下来的码率的百分比
	private int decreasePercent = 85;
	/**
	 * checkOverflowFrequency judges only once this many timestamps exist, measuring from the
	 * third-newest to the newest.
	 */
	private final int MIN_SAMPLE_COUNT = 3;
	/**
	 * Span limit for those three overflows; unlike stableWindowMs, setAdjustParams does not change
	 * it.
	 */
	private final int DEFAULT_STABLE_WINDOW_MS = 120 * 1000;
	private final int RESULT_UNKNOWN = -2;
	/**
	 * onBufferOverflow acts only on a positive code, so RESULT_ADJUST is the only result that
	 * leads to a decrease.
	 */
	private final int RESULT_NO_ADJUST = -1;
	private final int RESULT_ADJUST = 1;
	private final int RESULT_NOT_REACHED= -3;
	private int adjustT = 0;

	public DbBitrateStrategy(int maxValueMs, PlaybackCallback callback) {
		super(maxValueMs, callback);
	}

	@Override
	public boolean start(int bitrate, int minBitrate, int frameRate) {
		//重置码率降低时间
		lastDecreaseTime = -1;
		//重置码率提高时间
		lastIncreaseTime = -1;
		//重置上次缓存大于多半压的时间
		lastHalfBufferTime = -1;
		//重置上次缓存超过警告比例的时间
		lastWarningTime = -1;
		//重置上次缓存超过70%的时间
		lastFullBufferTime = -1;
		// This reads the bitrate before super.start replaces it, so the revert target is the
		// previous session's rate (0 on the first start) until an increase sets it.
		bitrateBeforeIncrease = this.bitrate;
		return super.start(bitrate, minBitrate, frameRate);
	}

	@Override
	public void adjustBitrate(Runnable runnable) {
		//记录上次缓存大于特定值的时间
		if (bufferLevel >= bufferCapacity * 7 / 10) {
			Log.d("Yf_DBStrategy", "\u7f13\u5b58\u8fc770%~");
			lastFullBufferTime = SystemClock.elapsedRealtime();
			lastWarningTime = SystemClock.elapsedRealtime();
			lastHalfBufferTime = SystemClock.elapsedRealtime();
		} else if (bufferLevel > bufferCapacity / 2) {
			Log.d("Yf_DBStrategy", "\u7f13\u5b58\u8fc7\u534a~");
			lastHalfBufferTime = SystemClock.elapsedRealtime();
			lastWarningTime = SystemClock.elapsedRealtime();
		} else if (bufferLevel > (bufferCapacity * bufferWarningPercent / 100)) {
			Log.d("Yf_DBStrategy", "\u7f13\u5b58\u8fc7" + bufferWarningPercent + "%~");
			lastWarningTime = SystemClock.elapsedRealtime();
		}
		// Each step returns false once it has changed the bitrate or the callback took the change,
		// which ends this tick; an increase is tried only when no revert or decrease happened.
		if (revertIncreaseIfOverflow(bufferLevel) && tryDecreaseBitrate(bufferLevel)) {
			tryIncreaseBitrate(bufferLevel);
		}
	}

	/**
	 * 如果升码率之后发生了缓存超过半压，则恢复之前低码率
	 */
	private boolean revertIncreaseIfOverflow(int bufferLevel) {
		// Below half capacity there is nothing to revert, and the decrease step still runs.
		if (bufferLevel < bufferCapacity / 2) {
			return true;
		}
		//发生缓存超过半压的状态，继续查看是否升码率后半分钟内
		if (lastIncreaseTime != -1 && (lastHalfBufferTime - lastIncreaseTime) < 30 * 1000) {
			Log.d("Yf_DBStrategy", "\u5347\u7801\u7387\u540e30\u79d2\u5185\u51fa\u73b0\u7f13\u5b58\u8fc7\u534a\u7684\u60c5\u51b5~");
			if (bitrate <= bitrateBeforeIncrease) {
				Log.d("Yf_DBStrategy", "\u5df2\u7ecf\u901a\u8fc7\u4e22\u5e27\u964d\u7801\u7387\u8c03\u6574");
				return true;
			}
			//升码率后30秒内出现缓存过半的情况，将码率调回升码率前的码率
			callback.onBitrateChanged(bitrateBeforeIncrease);
			// Counting the revert as a decrease starts the 15 s and 10 s decrease cooldowns from
			// the half-buffer mark.
			lastDecreaseTime = lastHalfBufferTime;
			bitrate = bitrateBeforeIncrease;
			callback.onBitrateEvent(bitrate, bufferLevel, Constants.EVENT_RETURN_LAST_SMOOTHING_BITRATE);
			return false;
		}
		return true;
	}

	private boolean tryDecreaseBitrate(int bufferLevel) {
		// While lastDecreaseTime is -1, the difference is elapsedRealtime() + 1, so the cooldown
		// counts from time zero.
		if (SystemClock.elapsedRealtime() - lastDecreaseTime < 15000) {
			Log.d("Yf_DBStrategy", "mayDecreaseBitrate: \u8ddd\u79bb\u4e0a\u6b21\u8c03\u6574\u5c0f\u4e8e15\u79d2");
			return true;
		}
		if (bufferLevel < bufferCapacity * 7 / 10) {
			return true;
		}
		if (bitrate == minBitrate) {
			Log.d("Yf_DBStrategy", "\u5df2\u5904\u4e8e\u6700\u4f4e\u7801\u7387\uff0c\u4e0d\u505a\u5904\u7406");
			return true;
		}
		boolean all = true;
		// A cut needs every one of the ten ring entries filled by the poller to be at or above 70%
		// of capacity.
		for (int historyValue : bufferHistory) {
			if (historyValue < bufferCapacity * 7 / 10) {
				all = false;
			}
		}
		if (all) {
			// Zeroing the ring means ten new high samples must arrive before this path can cut
			// again.
			for (int idx = 0; idx < bufferHistory.length; ++idx) {
				bufferHistory[idx] = 0;
			}
			callback.onBitrateEvent(bitrate, this.bufferLevel, Constants.EVENT_BUFFER_INCREASING);

			// Example: 1000 gives 800; with minBitrate 850 the floor gives 850.
			int resultBitrate = Math.max(bitrate * 80 / 100, minBitrate);
			// A true return keeps bitrate and lastDecreaseTime, although the ring is already
			// zeroed, and still ends the tick.
			if(callback.onSpeedChanged(resultBitrate)) {
				return false;
			}
			Log.d("Yf_DBStrategy", "resultBitrate:" + resultBitrate);
			bitrate = resultBitrate;
			callback.onBitrateChanged(bitrate);
			lastDecreaseTime = SystemClock.elapsedRealtime();
			callback.onBitrateEvent(bitrate , this.bufferLevel , Constants.EVENT_DECREASE_BITRATE);
			return false;
		}
		return true;

	}

	private void tryIncreaseBitrate(int bufferLevel) {
		// Increases are tried only at or below a fifth of capacity, e.g. 200 ms of a 1000 ms
		// buffer.
		if (bufferLevel > bufferCapacity / 5) {
			return;
		}
		// Both times must be set, so there is no increase before the session's first decrease. The
		// buffer must also have stayed under the warning band, with no increase, for more than
		// stableWindowMs (120 s by default); an unset lastIncreaseTime of -1 passes its check.
		if (lastDecreaseTime != -1 && lastWarningTime != -1 && SystemClock.elapsedRealtime() - lastWarningTime > stableWindowMs && SystemClock.elapsedRealtime() - lastIncreaseTime > stableWindowMs) {
			Log.d("Yf_DBStrategy", "\u8fde\u7eed" + stableWindowMs / 1000 + "\u79d2\u7f13\u5b58\u4e0d\u8d85\u8fc7\u7a33\u5b9a\u503c~" + SystemClock.elapsedRealtime() + "," + lastWarningTime);
			// Saved so revertIncreaseIfOverflow can go back to this rate if the buffer passes half
			// within 30 s.
			bitrateBeforeIncrease = bitrate;
			// Example: 900 + 100 = 1000, capped at maxBitrate, which start sets from its
			// first argument.
			bitrate = Math.min(bitrate + bitrateIncreaseStep, maxBitrate);
			callback.onBitrateChanged(bitrate);
			lastIncreaseTime = SystemClock.elapsedRealtime();
			callback.onBitrateEvent(bitrate, bufferLevel, Constants.EVENT_INCREASE_BITRATE);
		}
	}

	@Override
	public void setAdjustParams(int bufferWarningPercent, int stableWindowMs, int bitrateIncreaseStep, int decreasePercent) {
		// Values are stored as given: decreasePercent feeds onBufferOverflow, stableWindowMs the
		// increase wait, and bufferWarningPercent the lowest band in adjustBitrate.
		this.bufferWarningPercent = bufferWarningPercent;
		this.stableWindowMs = stableWindowMs;
		this.bitrateIncreaseStep = bitrateIncreaseStep;
		this.decreasePercent = decreasePercent;
	}

	/**
	 * 判断最近几次缓存溢出是否足够密集，需要降码率
	 */
	private int checkOverflowFrequency() {
		// Example: overflows at 10 s, 50 s and 100 s span 90 s, under 120 s, so the result is
		// RESULT_ADJUST; at 10 s, 50 s and 140 s the span is 130 s, giving RESULT_NOT_REACHED.
		if (overflowTimestamps.size() >= MIN_SAMPLE_COUNT) {
			long oldest = overflowTimestamps.get(overflowTimestamps.size() - MIN_SAMPLE_COUNT);
			long latest = overflowTimestamps.get(overflowTimestamps.size() - 1);
			if (latest - oldest < DEFAULT_STABLE_WINDOW_MS) {
				Log.d("Yf_DBStrategy", "need adjust bitrate");
				return RESULT_ADJUST;
			} else {
				Log.d("Yf_DBStrategy", "not reach max");
				return RESULT_NOT_REACHED;
			}
		}
		Log.d("Yf_DBStrategy", "need not adjust bitrate");
		return RESULT_NO_ADJUST;
	}

	@Override
	public void onBufferOverflow() {
		Log.v("Yf_DBStrategy", "onBufferOverflow");
		long now = SystemClock.elapsedRealtime();
		// Overflows are ignored while not running or within 10 s of the last decrease or revert.
		if (!running || (now - lastDecreaseTime < 10000)) {
			Log.v("Yf_DBStrategy", "but is not time to adjust quality:" + running + "," + (now - lastDecreaseTime) + "," + 10000);
			return;
		}
		// Right after an increase with no half-buffer mark since, the overflow is left to the
		// poller path.
		if ((now - lastIncreaseTime) < 1100 && (lastHalfBufferTime - lastIncreaseTime) < 0) {
			Log.d("Yf_DBStrategy", "\u63d0\u9ad8\u7801\u7387\u65f6\u95f4\u57281.1\u79d2\u5185\u4e14\u6700\u540e\u4e00\u6b21\u7f13\u5b58\u8fc7\u534a\u7684\u56de\u8c03\u65f6\u95f4\u5c0f\u4e8e\u63d0\u9ad8\u7801\u7387\u7684\u65f6\u95f4\uff0c\u4ea4\u7531onBufferMsCallback\u5904\u7406");
			return;
		}
		if (minBitrate == bitrate) {
			Log.d("Yf_DBStrategy", "\u5df2\u5904\u4e8e\u6700\u4f4e\u7801\u7387\uff0c\u4e0d\u518d\u964d\u7801\u7387");
			return;
		}
		if (checkOverflowFrequency() <= 0) {
			return;
		}
		int resultBitrate;
		if (lastBandwidthKbps > 0) {
			// Example: lastBandwidthKbps 1200 at 85% gives 1020. If that is not below the current
			// bitrate, the current bitrate times 85% is used instead.
			resultBitrate = lastBandwidthKbps * decreasePercent / 100;
		} else {
			resultBitrate = bitrate * decreasePercent / 100;
		}
		// Clearing before the callback is asked means that even a declined change needs three
		// fresh overflows for the next attempt.
		overflowTimestamps.clear();
		if (resultBitrate >= bitrate) {
			Log.d("Yf_DBStrategy", "\u8ba1\u7b97\u5f97\u5230\u7684\u7801\u7387\u5927\u4e8e\u7b49\u4e8e\u5f53\u524d\u7801\u7387:" + resultBitrate);
			resultBitrate = bitrate * decreasePercent / 100;
		}
		// The floor applies after the fallback, so any rate below minBitrate becomes minBitrate.
		resultBitrate = Math.max(resultBitrate, minBitrate);
		if(callback.onSpeedChanged(resultBitrate)) {
			return;
		}
		Log.d("Yf_DBStrategy", "resultBitrate:" + resultBitrate);
		bitrate = resultBitrate;
		lastDecreaseTime = now;
		callback.onBitrateChanged(bitrate);
		callback.onBitrateEvent(bitrate , bufferLevel , Constants.EVENT_DECREASE_BITRATE);
	}

}
