package com.dravilix.encoder.strategy;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import com.dravilix.encoder.interfaces.PlayerEventListener;
import com.dravilix.encoder.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Polls callback.getBufferMs() every callbackIntervalMs on its own HandlerThread and records
 * overflows. After a 10 s warm-up it hands each sample to the subclass's adjustBitrate.
 */
public abstract class BaseDbStrategy implements PlayerEventListener {
	protected PlaybackCallback callback;
	/**
	 * 缓存多少有多大的容量限值
	 */
	protected int bufferCapacity;
	protected int startBufferLevel;//开始buffer level
	/**
	 * buffer level回调最小时间间隔
	 */
	protected final int callbackIntervalMs = 500;
	protected int maxBitrate;
	protected int minBitrate;
	protected int frameRate;
	protected boolean running;
	protected int bitrate;
	protected Handler handler;
	protected HandlerThread thread;
	private boolean callbackScheduled;
	protected int[] bufferHistory = new int[10];
	protected int lastBandwidthKbps = 0;

	public BaseDbStrategy(int maxValueMs, PlaybackCallback callback) {
		overflowTimestamps.clear();
		this.bufferCapacity = maxValueMs;
		this.bufferLevel = 0;
		this.callback = callback;
		thread = new HandlerThread("dbStrategy_thread", Process.THREAD_PRIORITY_URGENT_DISPLAY);
		thread.start();
		// The Handler is bound to the dedicated looper, so bufferPoller and adjustBitrate run on
		// that thread, not the caller's.
		this.handler = new Handler(thread.getLooper());

	}

	@Override
	public boolean start(int bitrate, int minBitrate, int frameRate) {
		this.minBitrate = minBitrate;
		this.frameRate = frameRate;
		startBufferLevel = frameRate;
		this.bitrate = bitrate;
		this.maxBitrate = bitrate;
		historyIndex = 0;
		lastBandwidthKbps = 0;
		running = true;
		// The guard keeps a repeated start from starting a second poller loop.
		if (!callbackScheduled) {
			startPolling();
		}
		return false;
	}

	@Override
	public void onSizeChanged(int bandwidthKbps, int frameRate) {
		startBufferLevel = frameRate;
		lastBandwidthKbps = bandwidthKbps;
	}


	@Override
	public void setAdjustParams(int bufferWarningPercent, int stableWindowMs,
			int bitrateIncreaseStep, int decreasePercent) {

	}

	private int stableTicks = 0;//稳定缓存状态上报次数

	private void startPolling() {
		Log.v("Yf_BaseDBStrategy", "start buffer callback");
		callbackScheduled = true;
		handler.postDelayed(bufferPoller, callbackIntervalMs);
	}

	private void stopPolling() {
		callbackScheduled = false;
		stableTicks = 0;
		if (null != handler) {
			handler.removeCallbacks(bufferPoller);
		}
	}

	private boolean dropVideoFrameOnly = false;

	public void setDropVideoFrameOnly(boolean dropVideoFrameOnly) {
		this.dropVideoFrameOnly = dropVideoFrameOnly;
	}

	abstract void adjustBitrate(Runnable runnable);

	protected int bufferLevel = -1;
	protected int historyIndex = 0;
	protected List<Long> overflowTimestamps = new ArrayList<Long>();
	private long lastOverflowTime;

	@Override
	public void onBufferOverflow() {
	}

	@Override
	public boolean release() {
		// This ends a session: it clears running, removes any pending poller post and ends the
		// polling thread. It always returns false.
		running = false;
		stopPolling();
		thread.quitSafely();
		return false;
	}

	private Runnable bufferPoller = new Runnable() {
		@Override
		public void run() {
			//每0.5s获取一次缓存状态
			bufferLevel = callback.getBufferMs();
			callback.onBufferMs(bufferLevel);
			//重复这个动作
			handler.postDelayed(this, callbackIntervalMs);

			//每0.5s记录是否出现缓存溢出的情况
			if (bufferLevel > bufferCapacity) {
				// Timestamps pile up until DbBitrateStrategy.onBufferOverflow() clears them after it
				// computes a decrease.
				overflowTimestamps.add(SystemClock.elapsedRealtime());
				callback.setDropFrames(dropVideoFrameOnly);
				Log.d("Yf_BaseDBStrategy", "onBufferOverflow~~~period:" + (SystemClock.elapsedRealtime() - lastOverflowTime));
				lastOverflowTime = SystemClock.elapsedRealtime();
			}

			if (!callbackScheduled) {
				return;
			}

			//满10s后，每0.5s调用一次adjustBitrate
			stableTicks++;
			// 20 ticks of 500 ms gives a 10 s warm-up. It also needs lastBandwidthKbps > 0, which
			// only onSizeChanged sets after a reset.
			if (stableTicks >= 20 && lastBandwidthKbps > 0) {
				// The index is incremented first, so the first sample lands in slot 1. The modulo
				// wraps it over the 10 slots, e.g. historyIndex 13 writes slot 3.
				++historyIndex;
				bufferHistory[historyIndex % bufferHistory.length] = bufferLevel;
				adjustBitrate(this);
			}

		}
	};
}
