/*
 * Pushes audio and video packets through the native recorder singleton and adjusts the encoder
 * bitrate from how much data is waiting to be sent. startMuxer configures and starts the native
 * side, passing this instance to start_. onStarted resets the adaptive state and starts a 500 ms
 * timer on the Handler. Each tick reads the send-buffer length and drops frames past the
 * configured limit. After 10 seconds, each tick tries in turn to roll back a recent increase, cut
 * by 20%, or raise by 100. Every bitrate change goes out through needRestartEncoder, and stopMuxer
 * or onFinished cancels the timer.
 */
package com.dravilix.encoder.core;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.valrirel.fangyan.core.shooting.jni.Parameters;
import com.valrirel.fangyan.core.shooting.jni.RecorderJni;
import com.dravilix.encoder.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 推流封装管理，并根据发送缓存时长动态调节码率
 */
public class YfMuxerManager {
	private static final String TAG = "YfMuxer";
	
	/**
	 * Most events are posted through the Handler, but onBufferHandleCallback, onBufferMsCallback,
	 * onMuxFinished and needRestartEncoder are called directly on the calling thread.
	 */
	public interface OnMuxerCallback {
		public void onMuxStart(String file);
		public void onMuxFinished(String file);
		public void onMuxError(int err, String detail);
		public void onMuxSpeed(int kb);
		public void onMuxSuccess();
		public void onBufferOverflow();
		public void onBufferMsCallback(int bufferMs);
		
		/**
		 * 对当前buffer的处理回调
		 * @param eventType 事件类型，见EVENT_*常量
		 */
		public void onBufferHandleCallback(int bitrate, int bufferTime, int eventType);
		
		public void needRestartEncoder(int bitrate, int finalWidth, int finalHeight);
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so the timer and every posted callback
	 * run on that thread; constructing on a thread without a Looper throws.
	 */
	public YfMuxerManager(OnMuxerCallback l, Context ctx) {
		mContext = ctx;
		callback = l;

		mJni = RecorderJni.getInstance();
		mHandler = new Handler();
	}
	
	/**
	 * initBitrate becomes both the current bitrate and the ceiling for later increases. Returns
	 * true only when setParameters_ and start_ both succeed; any Throwable, including native link
	 * errors, yields false. mHasError is cleared only on success.
	 */
	public boolean startMuxer(EncoderParams p) {
		Log.v(TAG, "start: " + this + " error=" + mHasError);
		onStopping = false;
		mParams = p;
		currentBitrate = defaultBitrate = mParams.initBitrate;
		boolean flag = false;
		try {
			Parameters para = Parameters.create(p, mContext);
			if (mJni.setParameters_(para)) {
				flag = mJni.start_(this, p.getUrl());
				if (flag) {
					mHasError = false;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * Leaves mParams as it was, so after a start through this overload alone it stays null and
	 * onStarted skips the buffer timer; start_ receives 0 instead of a URL.
	 */
	public boolean startMuxer(MuxerParams p) {
		Log.v(TAG, "start: " + this + " error=" + mHasError);
		onStopping = false;
		boolean flag = false;
		try {
			Parameters para = Parameters.create(p, mContext);
			if (mJni.setParameters_(para)) {
				flag = mJni.start_(this, 0);
				if (flag) {
					mHasError = false;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return flag;
	}


	public void stopMuxer() {
		// Set before stopping so that native error 4 raised during the stop maps to ERR_MUX_END;
		// the timer is cancelled first so no tick reads the buffer after stop_.
		onStopping = true;
		_stopTimer();
		Log.v(TAG, "stop: " + this + " error=" + mHasError);
		try {
			mJni.stop_();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public boolean sendAudioData(int datatype,int length ,byte[] data, long pts, long dts){
		try {
			// Any Throwable from the native call becomes false, so callers see a failed send
			// rather than a crash.
			return mJni.sendAudioData_(datatype, length, data, pts, dts);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean sendVideoData(int datatype,int length ,byte[] data, long pts, long dts){
		try {
			return mJni.sendFrameData_(datatype, length, data, pts, dts);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 获取当前发流时的缓存时长
	 */
	public int getPktBufferMs() {
		// Yields 0 when no native instance exists.
		return mJni == null ? 0 : mJni.getBufferMs();
	}

	public void dropFrames() {
		if (mJni != null) {
			mJni.dropFrames();
		}
	}
	
// ################## Upload events ##################
	
	public void onStarted(final String url) {
		// Resets adaptive state; -1 stamps mean no change yet. lastBitrateBeforeIncrease starts at
		// the current bitrate, so a rollback before any increase keeps the rate. The fresh
		// five-slot zero array means a 20% cut needs five high samples first.
		Log.v(TAG, "onStarted: url=" + url + " error=" + mHasError);
		lastDecreaseBitrateTimeMs = -1;
		lastIncreaseBitrateTimeMs = -1;
		lastBufferOverHalfTimeMs = 0;
		lastBufferOver30TimeMs = 0;
		lastBufferOver70TimeMs = 0;
		
		currentBufferSizeMs = 0;
		RETURN_BITRATE_PERIOD = 30000;
		counter = 0;
		mCurrentSpeed = 0;
		lastBitrateBeforeIncrease = currentBitrate;
		bufferMsRecorder = new int[5];
		dropFrameRecorder.clear();
		
		mHasError = false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMuxStart(url);
			}
		});
		
		// A start with MuxerParams has no EncoderParams, so no buffer timer.
		if(!timerStarted && mParams != null){
			_startTimer();
		}
	}
	
	public void onMuxUploadSpeed(final int speedKb) {
		Log.verbose(TAG, "onMuxUploadSpeed: speedKb=" + speedKb);
		// The stored speed feeds the 85% cut in onBufferOverflow and gates sampling in the timer,
		// which waits for a speed above 0.
		mCurrentSpeed = speedKb;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMuxSpeed(speedKb);
			}
		});

	}
	
	public void onMuxSuccess() {
		Log.w(TAG, "onMuxSuccess");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMuxSuccess();
			}
		});
	}
	
	public void onBufferOverflow() {
		Log.v(TAG, "onBufferOverflow");
		long currentTimeMilliseconds = SystemClock.elapsedRealtime();
		
		// Acts only with auto bitrate on, a positive adaptive level, and at least 10 s since the
		// timer last recorded a drop.
		if(mParams.autoBitrate && mParams.adaptiveLevel > 0 && currentTimeMilliseconds - lastDropFrameTime >= DECREASE_BITRATE_DISTANCE){
			//提高码率后1.1秒内再次被通知，且之后没有出现过缓存过半，交由定时器处理
			if(currentTimeMilliseconds - lastIncreaseBitrateTimeMs < 1100
					&& lastBufferOverHalfTimeMs - lastIncreaseBitrateTimeMs < 0){
				Log.d(TAG, "提高码率时间在1.1秒内且最后一次缓存过半的回调时间小于提高码率的时间，交由onBufferMsCallback处理");
				return;
			}
			if (mParams.minBitrate == currentBitrate) {
				Log.d(TAG, "已处于最低码率，不再降码率");
				return;
			}
			// Computed before the recorder is cleared; EVENT_DROP_FRAME is reported whatever the
			// result.
			int needAdjustBitrate = needAdjustBitrate();
			callback.onBufferHandleCallback(currentBitrate, currentBufferSizeMs, YfMuxerManager.EVENT_DROP_FRAME);
			
			if(needAdjustBitrate > 0){
				int resultBitrate = 0;
				// Example: speed 1000 gives 850; with current 800, 800 <= 850, so the target
				// becomes 800*85/100 = 680, then floored at minBitrate.
				if(mCurrentSpeed>0){
					resultBitrate = mCurrentSpeed*85 / 100;
				}else{
					resultBitrate = currentBitrate*85/100;
				}
				dropFrameRecorder.clear();
				// If the speed-based target is not below the current bitrate, the current bitrate
				// is cut to 85% instead, so a cut still happens.
				if(currentBitrate <= resultBitrate){
					Log.d(TAG, "计算得到的码率相同:" + resultBitrate);
					resultBitrate = currentBitrate*85/100;
				}
				resultBitrate = Math.max(resultBitrate, mParams.minBitrate);
				Log.d(TAG, "resultBitrate:"+resultBitrate);
				currentBitrate = resultBitrate;
				callback.onBufferHandleCallback(currentBitrate, currentBufferSizeMs, YfMuxerManager.EVENT_DECREASE_BITRATE);
				// Stamping the cut makes mayDecreaseBitrate wait 15 s before another cut.
				lastDecreaseBitrateTimeMs = currentTimeMilliseconds;
				restartEncoder(resultBitrate);
			}
		}
	}
	
	/**
	 * Runs on the Handler thread and reposts itself every 500 ms until _stopTimer removes it.
	 */
	private Runnable mTimer = new Runnable(){
		@Override
		public void run() {
			bufferMs = getPktBufferMs();
			Log.verbose(TAG, "buffer ms:" + bufferMs+","+(counter%5));
			callback.onBufferHandleCallback(currentBitrate, bufferMs, YfMuxerManager.EVENT_NONE);
			callback.onBufferMsCallback(bufferMs);
			mHandler.postDelayed(this, 500);
		
			// Example: with 3 buffer seconds, a sample above 3000 ms records a drop time for
			// needAdjustBitrate, drops queued frames natively, posts the app callback and stamps
			// lastDropFrameTime.
			if(bufferMs > mParams.getBufferSecs() * 1000){
				dropFrameRecorder.add(SystemClock.elapsedRealtime());
				dropFrames();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onBufferOverflow();
					}
				});
				Log.d(TAG, "onBufferOverflow~~~"+"period:"+(SystemClock.elapsedRealtime()-lastDropFrameTime));
				lastDropFrameTime = SystemClock.elapsedRealtime();
			}
			
			if(mParams.autoBitrate && mParams.adaptiveLevel > 0){
				mRecordTime++;
				// mRecordTime counts ticks; 20 ticks of 500 ms give the 10 s warm-up before
				// samples are kept.
				if(mRecordTime>=20 && mCurrentSpeed > 0){ //10秒后再采集数据
					counter++;
					
					// counter increments before the write, so the first sample lands in slot 1 and
					// later ones cycle through the five slots.
					bufferMsRecorder[counter%5] = bufferMs;
					
					// With 3 buffer seconds: at least 2100 ms stamps all three times, above 1500
					// stamps half and 30, above 1000 stamps only 30.
					if(bufferMs >= mParams.getBufferSecs() * 1000 * 7 / 10){
						Log.d(TAG, "缓存过70%~");
						lastBufferOver70TimeMs = SystemClock.elapsedRealtime();
						lastBufferOver30TimeMs = SystemClock.elapsedRealtime();
						lastBufferOverHalfTimeMs = SystemClock.elapsedRealtime();
					}else if(bufferMs > mParams.getBufferSecs() * 1000 / 2){
						Log.d(TAG, "缓存过半~");
						lastBufferOverHalfTimeMs = SystemClock.elapsedRealtime();
						lastBufferOver30TimeMs = SystemClock.elapsedRealtime();
					}else if(bufferMs > mParams.getBufferSecs() * 1000 / 3){
						Log.d(TAG, "缓存过30%~");
						lastBufferOver30TimeMs = SystemClock.elapsedRealtime();
					}
					
					//依次尝试回退码率、降码率，都未处理时再尝试提高码率
					if(mayReturnBitrateBeforeInc(bufferMs)){
						if(mayDecreaseBitrate(bufferMs)){
							mayIncreaseBitrate(bufferMs);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Stays -1 until the first decrease; mayIncreaseBitrate raises only after at least one
	 * decrease.
	 */
	private long lastDecreaseBitrateTimeMs = -1;
	private long lastIncreaseBitrateTimeMs = -1;
	
	/**
	 * elapsedRealtime stamps of the last tick whose buffer crossed each threshold.
	 */
	private long lastBufferOverHalfTimeMs = 0;
	private long lastBufferOver70TimeMs = 0;
	private long lastBufferOver30TimeMs = 0;
	
	/**
	 * Rate to fall back to if the buffer fills soon after an increase.
	 */
	private int lastBitrateBeforeIncrease = -1;
	
	private int currentBufferSizeMs = -1;
	

	/**
	 * Values returned by getErrorType and passed to onMuxError.
	 */
	public static final int ERR_CAMERA =1;
	public static final int ERR_MUX =2;
	public static final int ERR_SYSTEM =3;
	public static final int ERR_MUX_START =4;
	public static final int ERR_MUX_END =5;
	
	private int mCurrentSpeed = 0;

	/**
	 * Rollback window after an increase, and quiet time required before an increase, both in
	 * milliseconds.
	 */
	private int RETURN_BITRATE_PERIOD = 30000;
	private int TRY_TO_INCREASE_BITRATE_TIME = 30000;
	
	
	public static final int EVENT_RETURN_LAST_SMOOTHING_BITRATE = 100;  
	public static final int EVENT_INCREASE_BITRATE = 101; 
	public static final int EVENT_DECREASE_BITRATE = 102; 
	public static final int EVENT_DROP_FRAME = 103; 
	public static final int EVENT_BUFFER_INCREASING = 104; 
	public static final int EVENT_NONE = -100; 
	
	/**
	 * Minimum gap since the last drop before onBufferOverflow cuts; mayDecreaseBitrate adds 5000
	 * to it.
	 */
	private int DECREASE_BITRATE_DISTANCE = 10000;
	
	/**
	 * elapsedRealtime stamps of timer overflow ticks, cleared on start and after each 85% cut.
	 */
	private List<Long> dropFrameRecorder = new ArrayList<Long>();
	private int[] bufferMsRecorder = {0,0,0,0,0,0,0,0,0,0};
	private int counter = 0;
	/**
	 * Three drops within 120000 ms call for a cut; only RESULT_NEED_ADJUST_BITRATE is positive.
	 */
	private final int MAX_SPEED_CHANGE_COUNT = 3; 
	private final int MAX_SPEED_CHANGE_DISTANCE = 120000;
	private final int RESULT_NO_SPEED_RECORDED = -2;
	private final int RESULT_NO_ENOUGH_DROP_RECORD = -1;
	private final int RESULT_NEED_ADJUST_BITRATE = 1;
	private final int RESULT_NOT_REACH_MAX = -3;
	
	int bufferMs;
	private boolean timerStarted; 
    LinkedList<Long> lList = new LinkedList<Long>(); 
	private Context mContext;

    /**
     * Ticks counted toward the 10 s warm-up; reset when the timer stops.
     */
    private int mRecordTime = 0;
	
	public class MuxerParams{
		public int bufferSecs;
		public int netReportInterval;
		public String liveUrl;
		public int frameIInterval;
		public int frameRate;
		public int frameWidth;
		public int frameHeight;
		public int frameBitrate;
	}
	
	
	private void _startTimer(){
		// Buffer polling runs only when the callback type is 1; the first tick comes after 500 ms.
		if(mParams.getBufferCallbackType() != 1) return;
		Log.v(TAG, "start buffer callback");
		timerStarted = true;
		mHandler.postDelayed(mTimer, 500);
	}
	
	private void _stopTimer(){
		timerStarted = false;
		// Resetting here makes each new start wait through the warm-up again.
		mRecordTime = 0;
		if(mHandler == null) return;
		mHandler.removeCallbacks(mTimer);
	}

	/**
	 * Example: drops at 10 s, 50 s and 100 s span 90000 ms, under 120000, giving 1; drops at 10 s,
	 * 100 s and 200 s span 190000 ms, giving -3.
	 */
	private int needAdjustBitrate() {
		
		if(dropFrameRecorder.size()<MAX_SPEED_CHANGE_COUNT){
			Log.d(TAG, "need not adjust bitrate");
			return RESULT_NO_ENOUGH_DROP_RECORD;
		}else{
			long startDropTime = dropFrameRecorder.get(dropFrameRecorder.size()-MAX_SPEED_CHANGE_COUNT);
			long endDropTime = dropFrameRecorder.get(dropFrameRecorder.size()-1);
			if(endDropTime - startDropTime < MAX_SPEED_CHANGE_DISTANCE){
				Log.d(TAG, "need adjust bitrate");
				return RESULT_NEED_ADJUST_BITRATE;
			}else{
				Log.d(TAG, "not reach max");
				return RESULT_NOT_REACH_MAX;
			}
		}
	}
	
	private boolean mayReturnBitrateBeforeInc(int bufferMs){
    	// A buffer under half means nothing to roll back.
    	if(bufferMs < mParams.getBufferSecs() * 1000 / 2){
			return true;
    	}
			// Rolls back when an increase happened and the buffer passed half within 30 s after
			// it, unless the rate is already at or below the pre-increase value. The last-decrease
			// stamp blocks a 20% cut for 15 s and allows later increases.
			if(lastIncreaseBitrateTimeMs!=-1 && lastBufferOverHalfTimeMs - lastIncreaseBitrateTimeMs < RETURN_BITRATE_PERIOD){
				Log.d(TAG, "升码率后"+(RETURN_BITRATE_PERIOD/1000)+"秒内出现缓存过半的情况~");
				if(currentBitrate <= lastBitrateBeforeIncrease){
					Log.d(TAG, "已经通过丢帧降码率调整");
					return true;
				}
				//升码率后不稳定，回退到升码率之前的码率
				restartEncoder(lastBitrateBeforeIncrease);
				
				lastDecreaseBitrateTimeMs = lastBufferOverHalfTimeMs;
				
				currentBitrate = lastBitrateBeforeIncrease;
				
				callback.onBufferHandleCallback(currentBitrate, bufferMs, YfMuxerManager.EVENT_RETURN_LAST_SMOOTHING_BITRATE);
				return false;
			}
			return true;
	}

	private boolean mayDecreaseBitrate(int bufferMs){
			// With the -1 initial stamp the difference is large, so the first cut is not delayed.
			if(SystemClock.elapsedRealtime() - lastDecreaseBitrateTimeMs < DECREASE_BITRATE_DISTANCE+5000){
				return true;
			}

		if (bufferMs < mParams.getBufferSecs()* 1000 * 7 / 10) {
			return true;
		}
		
		if(currentBitrate == mParams.minBitrate){
			Log.d(TAG, "已处于最低码率，不做处理");
			return true;
		}
		// All five slots must be at least 70%, so five consecutive high samples are needed;
		// zeroing them afterwards makes the next cut wait for five fresh ones.
		boolean isAlwaysHighBuffer = true;
		for(int buffer:bufferMsRecorder){
			if(buffer < mParams.getBufferSecs() * 1000 * 7 / 10){
				isAlwaysHighBuffer = false;
			}
		}
		if(isAlwaysHighBuffer){
			for (int i = 0; i < bufferMsRecorder.length; i++) {
				bufferMsRecorder[i] = 0;
			}
			
			callback.onBufferHandleCallback(currentBitrate, currentBufferSizeMs, YfMuxerManager.EVENT_BUFFER_INCREASING);

			// Example: 1000 becomes 800, then floored at minBitrate.
			int resultBitrate = currentBitrate*80/100;
			
			resultBitrate = Math.max(resultBitrate, mParams.minBitrate);
			Log.d(TAG, "resultBitrate:"+resultBitrate);
			currentBitrate = resultBitrate;
			callback.onBufferHandleCallback(currentBitrate, currentBufferSizeMs, YfMuxerManager.EVENT_DECREASE_BITRATE);
			restartEncoder(resultBitrate);
			
			lastDecreaseBitrateTimeMs = SystemClock.elapsedRealtime();

			return false;
		}
	
		return true;
	}

	private void mayIncreaseBitrate(int bufferMs){
		if(bufferMs > mParams.getBufferSecs() * 1000 / 3){
			return;
		}
		
		// Raises only after some decrease, with no buffer over a third for 30 s and no increase
		// for 30 s. Example: default 1200, current 1150 becomes 1200.
		if(lastDecreaseBitrateTimeMs != -1 && SystemClock.elapsedRealtime() - lastBufferOver30TimeMs > TRY_TO_INCREASE_BITRATE_TIME){
			if(SystemClock.elapsedRealtime() - lastIncreaseBitrateTimeMs > TRY_TO_INCREASE_BITRATE_TIME){
				Log.d(TAG, "连续"+(TRY_TO_INCREASE_BITRATE_TIME/1000)+"秒没有缓存过30%~");
				lastBitrateBeforeIncrease = currentBitrate;
				currentBitrate = Math.min(currentBitrate + 100, defaultBitrate);
				
				restartEncoder(currentBitrate);
				
				lastIncreaseBitrateTimeMs = SystemClock.elapsedRealtime();
				
				callback.onBufferHandleCallback(currentBitrate, bufferMs, YfMuxerManager.EVENT_INCREASE_BITRATE);
			}
		}
	}
	
	private void restartEncoder(int resultBitrate) {
		// Rates above the initial bitrate or below minBitrate are not sent to the encoder; callers
		// have already updated currentBitrate. Width and height are passed as -1.
		if(resultBitrate > defaultBitrate || resultBitrate < mParams.minBitrate){
			return ;
		}
		callback.needRestartEncoder(resultBitrate, -1, -1);
	}
	
// ################## Upload events ##################

	public void onError(int err, final String detail) {
		// Marks the error, maps the native code with getErrorType, and posts the result to the
		// app.
		Log.v(TAG, "onError: err=" + err + " detail=" + detail + " error=" + mHasError);
		mHasError = true;
		final int type = getErrorType(err);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMuxError(type, detail);
			}
		});
		
	}
	
	
	
	public void onFinished(String path) {
		onStopping = false;
		 Log.v(TAG, "onFinished: file=" + path + " error=" + mHasError);
		
		// Called directly on the calling thread, before the timer is cancelled.
		callback.onMuxFinished(path);
		
		_stopTimer();
		
	}
	
	/**
	 * Code 4 depends on whether stopMuxer is in progress; unlisted codes give -1.
	 */
	public final int getErrorType(int err) {
		switch (err) {
		case 0:
		case 5:
		case 6:
		case 7:
		case 9:
			return ERR_MUX_START;

		case 4:
			if (onStopping) return ERR_MUX_END;
			return ERR_MUX;

		case 1:
		case 2:
		case 3:
			return ERR_MUX_END;

		case 8:
			return ERR_MUX;

		default:
			return -1;
		}
	}

    private void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

    private RecorderJni mJni;
    /**
     * Null until startMuxer with EncoderParams runs.
     */
    private EncoderParams mParams;
    private OnMuxerCallback callback;
    private boolean mHasError = false;
    private Handler mHandler;

    private boolean onStopping = false;
    
	/**
	 * Ceiling for increases and restarts, set from initBitrate.
	 */
	private int defaultBitrate;
	
	private int currentBitrate;

	private long lastDropFrameTime;
}
