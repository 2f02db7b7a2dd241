/*
 * Ties camera preview, GL effect rendering and audio capture into one recording pipeline that
 * hands timestamped audio and video to a RawFrameCallback. Video comes back from the renderer
 * through onFrame and is forwarded with a pts from a PtsClock. Audio is read by AudioRecordThread
 * into an AudioInputController, then drained in 960-byte chunks by AudioProcessThread, which can
 * run it through Audioproc, play it, or mix it with far-end audio before writeAudio sends it on.
 * Far-end audio enters through onAudioData and onRemoteAudioData, which feed the shared Audioproc
 * and the ringBuffer. Flags such as recording, aecEnabled, mixingEnabled, playAudio and
 * speakerPhone are shared by the UI, capture, processing and player threads and decide which path
 * each chunk takes; the renderer exists only after setGlView, and the audio threads read the
 * params stored by startRecord.
 */
package com.dravilix.encoder.edit;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.SparseArray;

import com.valrirel.fangyan.core.shooting.jni.Audioproc;
import com.valrirel.fangyan.core.shooting.jni.RecorderJni;
import com.dravilix.encoder.audio.AudioInputController;
import com.dravilix.encoder.camera.CameraManager;
import com.dravilix.encoder.camera.CameraWrapper;
import com.dravilix.encoder.effect.PictureSaveTask;
import com.dravilix.encoder.effect.render.BaseRenderer;
import com.dravilix.encoder.effect.render.EffectRenderer;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.entity.PtsClock;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.interfaces.OnCameraCallback;
import com.dravilix.encoder.interfaces.OnDrawFrameCallback;
import com.dravilix.encoder.interfaces.RawFrameCallback;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.DataUtils;
import com.dravilix.encoder.utils.DeviceTools;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.utils.Pools;
import com.dravilix.encoder.widget.AudioPtsSource;
import com.dravilix.encoder.widget.MixAudioInfo;
import com.dravilix.encoder.widget.VideoPtsSource;
import com.dravilix.encoder.widget.YfEncoderKit;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Implements the renderer's FrameCallback, so rendered pixels (onFrame) and frame-ready notices
 * (onTime) come back here.
 */
public class DeviceManager implements BaseRenderer.FrameCallback {

    /**
     * A single player thread shared by every instance, started in the static block so an
     * AudioPlayer can bind to its looper at any time.
     */
    private final static HandlerThread audioPlayerThread = new HandlerThread("audio_player");
    /**
     * Supplies mixedBuffer in the processing loop; when acquire gives null, a new 960-byte array
     * is allocated instead.
     */
    final static Pools.SynchronizedPool<byte[]> pcmPool16 = new Pools.SynchronizedPool<>(16);


    /**
     * Supplies processedBuffer, which is the array handed to onSecondAudioData while mixing.
     */
    final static Pools.SynchronizedPool<byte[]> pcmPool8 = new Pools.SynchronizedPool<>(8);

    static {
        audioPlayerThread.start();
    }

    private RawFrameCallback listener;  //callbackListener
    private GLSurfaceView glView;
    private EffectRenderer renderer;
    private AudioRecordThread audioSourceHandler;  //audio capture thread

    private AudioProcessThread audioProcessHandler;

    /**
     * Source of audio and video pts; reset in startRecord and stopped in stopRecord.
     */
    private PtsClock ptsManager = new PtsClock();


    /**
     * True between startRecord and stopRecord; writeAudio, onSecondAudio and onVideoData drop data
     * while it is false.
     */
    private boolean recording;



	/**
	 * aecEnabled selects the processing path, aecSupported gates the hardware effects in
	 * startRecording, and nsEnabled records whether the hardware noise suppressor switched on, in
	 * which case Audioproc is bypassed.
	 */
	private boolean aecEnabled = false;
	private boolean aecSupported = false;
	private boolean nsEnabled = false;

    byte[] pendingBuffer;
    int pendingFrames = 0;
    int pendingBytes = 0;

    private HandlerThread audioSourceThread;
    private HandlerThread audioHandleThread;

    private Params params;
    private boolean playAudio;
    private AudioPlayer audioPlayer;
    private AudioTrack audioTrack;
    private boolean audioTrackReady;

    /**
     * Per-chunk outputs of the processing loop: processedBuffer holds the processed or copied
     * near-end chunk, mixedBuffer the near/far mix.
     */
    private byte[] processedBuffer;
    private byte[] mixedBuffer;

    /**
     * ringBuffer collects far-end audio on a non-speaker route, or local audio given to
     * onLocalAudioData; remoteBuffers keeps one queue per index for onRemoteAudioData.
     */
    private AudioInputController ringBuffer;
    private SparseArray<AudioInputController> remoteBuffers = new SparseArray<>();



    private OnCameraCallback cameraCallback;

    /**
     * Obtained from CameraManager in the constructor; several methods below call it without a null
     * check, so they need a camera to exist.
     */
    private CameraWrapper camera;



    /**
     * Renderer notice that a surface frame is ready, passed to the listener with its timestamp.
     */
    @Override
    public void onTime(long timestamp) {
        listener.onSurfaceFrameAvailable(timestamp);
    }


    

    public void setCameraCallback(OnCameraCallback cameraCallback) {
        this.cameraCallback = cameraCallback;
    }

    /**
     * The callback installed here reports each preview frame with the current preview width and
     * height; frames are dropped when cameraCallback is null at the time they arrive.
     */
    public void startPreviewCallback() {
        if (camera != null) {
            camera.setPreviewCallback(new CameraWrapper.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (cameraCallback != null) {
                        cameraCallback.onCameraFrameCallback(data, DeviceManager.this.camera.getPreviewSize()[0], DeviceManager.this.camera.getPreviewSize()[1]);
                    }
                }
            }, params);
        }
    }

    /**
     * Returns a frame array to the camera through addCallbackBuffer; ignored when there is no
     * camera.
     */
    public void feedCamera(byte[] frame) {
        if (camera != null) {
            camera.addCallbackBuffer(frame);
        }
    }

    public void setDrawFrameCallback(OnDrawFrameCallback callback) {
        this.renderer.setDrawFrameCallback(callback);
    }
    
    /**
     * Creates the EffectRenderer on an OpenGL ES 2 surface that draws only when asked, then
     * attaches the camera listener so camera state reaches the renderer. The renderer is null
     * until this runs.
     */
    public void setGlView(final GLSurfaceView glView) {
        this.glView = glView;
        this.glView.setEGLContextClientVersion(2);
		renderer = new EffectRenderer(this);
        this.glView.setRenderer(renderer);
        this.glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.glView.requestRender();
        renderer.setGLView(this.glView);
        camera.setCameraListener(cameraListener);
    }


    /**
     * Keeps the renderer and cameraCallback in step with the camera: a ready camera configures the
     * renderer for its facing, and the open flag tells a first open (onCameraOpened) from a change
     * (onCameraChanged).
     */
    private final CameraWrapper.CameraListener cameraListener = new CameraWrapper.CameraListener() {
        @Override
        public void onCameraReady(CameraWrapper camera, boolean open) {
            renderer.configure(open, false, camera.isFrontCameraUsed());
            renderer.setCamera(camera, params);
            if (DeviceManager.this.cameraCallback != null) {
                if (open) {
                    DeviceManager.this.cameraCallback.onCameraOpened();
                } else {
                    DeviceManager.this.cameraCallback.onCameraChanged();
                }
            }

        }

        @Override
        public void onCameraClosed() {
            renderer.setRecording(false);
            renderer.configure(false, true, false);
            if (cameraCallback != null) {
                cameraCallback.onCameraClosed();
            }
        }

        @Override
        public void onCameraError(int error) {
            Log.d("YfDeviceManager", "camera error:" + error);
        }
    };

    
    /**
     * Needs a thread with a Looper, since the no-argument Handler binds to the calling thread and
     * the stats timer ticks there. The audio manager starts in normal mode.
     */
    public DeviceManager(Context context, RawFrameCallback callback) {
        this.listener = callback;
        this.context = context;
        ringBuffer = new AudioInputController();

        camera = CameraManager.getCamera();
        initAudioManager(android.media.AudioManager.MODE_NORMAL);

        handler = new Handler();
    }

    /**
     * A second call while running posts nothing; it is called from the capture thread, yet the
     * ticks run on handler's thread.
     */
    private void startStatsTimer() {
        if (statsRunning) {
            return;
        }
        statsRunning = true;
        handler.postDelayed(statsRunnable, 1000);
    }

    private void stopStatsTimer() {
        statsRunning = false;
        handler.removeCallbacks(statsRunnable);
    }



    private boolean statsRunning;
    /**
     * Each tick turns running totals into one-second growth, e.g. remoteCount 500 with
     * prevRemoteCount 450 gives remoteDelta 50, then stores the totals and reposts itself while
     * statsRunning is true.
     */
    Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            if (statsRunning) {
                statsTick++;
                remoteDelta = remoteCount - prevRemoteCount;
                nearDelta = nearCount - prevNearCount;
                aecDelta = aecCount - prevAecCount;
                prevAecCount = aecCount;
                prevNearCount = nearCount;
                prevRemoteCount = remoteCount;
                handler.postDelayed(this, 1000);
            }
        }
    };

    private Handler handler;
    private int statsTick = -1;

	
    /**
     * Builds a multi-line report of far-end, near-end and processor counts with their last
     * one-second growth; the final figure is aecCount minus remoteCount.
     */
    public String getStats() {
		StringBuilder sb = new StringBuilder();
        sb.append("\n远端数据：");
        sb.append(remoteCount);
        sb.append("，远端增长：");
        sb.append(remoteDelta);
        sb.append("\n近端数据：");
        sb.append(nearCount);
        sb.append("，近端增长：");
        sb.append(nearDelta);
        sb.append("\nAEC数据：");
        sb.append(aecCount);
        sb.append("，AEC增长：");
        sb.append(aecDelta);
        sb.append("\n远近差距：");
        sb.append((aecCount - remoteCount));
		return sb.toString();
    }

	/**
	 * True when the current routes include the speaker; false switches on queuing far-end audio
	 * into ringBuffer and processing during playback.
	 */
	private boolean speakerPhone = true;
	private boolean pendingFlag = false;
    /**
     * Runs on route changes from the audio manager and refreshes speakerPhone, which the
     * processing loop reads on every chunk.
     */
    private void onAudioManagerChanged() {
        this.speakerPhone = audioManager.getAudioRoutes().contains(AudioManager.AudioRoute.SPEAKER_PHONE);
		Log.d("YfDeviceManager", "onAudioManagerChangedState:" + speakerPhone);
    }

    /**
     * Does nothing when a manager already runs in the requested mode; otherwise the old manager is
     * closed before a new one starts, so only one is active.
     */
    private void initAudioManager(int mode) {
        if (audioManager != null && mode == audioManager.getMode()) {
            return;
        }
		
		if (audioManager != null) {
            audioManager.close();
		}

        audioManager = AudioManager.create(context, new Runnable() {
                    @Override
                    public void run() {
                        onAudioManagerChanged();
                    }
                });

        Log.d("YfDeviceManager", "Initializing the audio manager..." + mode);
        audioManager.start(mode);

        this.speakerPhone = audioManager.getAudioRoutes().contains(AudioManager.AudioRoute.SPEAKER_PHONE);
    }

    
    /**
     * Refuses to start without a camera unless the stream is audio only. Capture threads start
     * only when audio is part of the stream and external mix audio is off; with mixAudioEnabled,
     * audio arrives through onLocalAudioData instead. recording is set last, after stats and AEC
     * state are reset.
     */
    public boolean startRecord(Params params) {
        this.params = params;

        this.pendingBuffer = null;
        this.pendingFrames = 0;
        this.pendingBytes = 0;
        if (camera == null && this.params.getStreamType() != Constants.STREAM_TYPE_AUDIO_ONLY) {
            Log.w("YfDeviceManager", "can't start record, camera is not init.");
            return false;
        }


        Log.d("YfDeviceManager", "startRecord:" + this.speakerPhone + "," + aecEnabled + "," + this.params.getStreamType());
        ptsManager.reset();

        if (this.params.getStreamType() != Constants.STREAM_TYPE_VIDEO_ONLY) {
            if (!mixAudioEnabled) {
                // With AEC the capture source is switched to voice communication before the
                // recorder is created.
                if (aecEnabled) {
                    Log.d("YfDeviceManager",
                            "set audio source:" + Constants.AUDIO_SOURCE_VOICE_COMMUNICATION);
                    this.params.setAudioSource(Constants.AUDIO_SOURCE_VOICE_COMMUNICATION);
                }
                startAudioThreads(aecEnabled);
            }
        }

        setRecordingEffects(true);

        // audioOnly starts true only for audio-only streams; for other streams onVideoData sets it
        // on the first video frame, and writeAudio checks this flag.
        this.audioOnly = this.params.getStreamType() == Constants.STREAM_TYPE_AUDIO_ONLY;
        this.audioRendering = false;
        this.awaitingFirstFrame = true;
        resetStats();
        // Reapplies the current AEC flag, which also picks the matching capture source and may
        // restart capture.
        setAec(aecEnabled);
        this.recording = true;

        return true;
    }

    /**
     * Threads are created only when the previous capture loop has finished (sourceIdle); otherwise
     * sourceRestartPending is set and onAudioThreadFinished calls back once the old loop exits.
     * Existing handlers are kept, so repeated calls add no threads.
     */
    public void startAudioThreads(boolean enable) {

        if (sourceIdle) {
            sourceRestartPending = false;
            if (audioSourceHandler == null) {
                if (audioSourceThread == null) {
                    audioSourceThread = new HandlerThread("audio_source");
                    audioSourceThread.start();
                }
                // startRecording clears sourceIdle, so a start that arrives before this capture
                // ends is deferred.
                audioSourceHandler = new AudioRecordThread(audioSourceThread.getLooper());
                audioSourceHandler.startRecording(params, enable);
            }

            if (audioProcessHandler == null) {
                if (audioHandleThread == null) {
                    audioHandleThread = new HandlerThread("audio_handle");
                    audioHandleThread.start();
                }
                audioProcessHandler = new AudioProcessThread(audioHandleThread.getLooper());
                audioProcessHandler.start();
            }
        } else {
            sourceRestartPending = true;
        }

    }

    /**
     * Creates the player once; further calls do nothing until stopAudioPlay clears it.
     */
    public void startAudioPlay() {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(audioPlayerThread.getLooper());
            audioPlayer.prepare(params);
        }
    }

    /**
     * Owns the shared AudioTrack on the static player thread: prepare builds it and posts play,
     * release stops and drops it.
     */
    private class AudioPlayer extends Handler implements Runnable {

        public AudioPlayer(Looper looper) {
            super(looper);
        }

        void prepare(Params params) {
			
            // Mono output with a buffer twice the platform minimum for the rate and format.
            int playMinBufferSize = AudioTrack.getMinBufferSize(params.getAudioSampleRate(),
                    AudioFormat.CHANNEL_OUT_MONO, params.getAudioFormat());
            audioTrack = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, params.getAudioSampleRate(),
                    AudioFormat.CHANNEL_OUT_MONO, params.getAudioFormat(), playMinBufferSize * 2,
                    AudioTrack.MODE_STREAM);

            // Marked ready before play runs, so release can tear the track down even if play has
            // not started.
            audioTrackReady = true;
            // play runs on the player thread, not the caller's.
            this.post(this);
        }



        @Override
        public void run() {
            Log.d("YfDeviceManager", "----play audio---start");
			
			
            audioTrack.play();
        }

        /**
         * Queued play messages are removed first so one cannot reach a released track; stop or
         * release errors are logged and the ready flag still resets.
         */
        void release() {
            if (audioTrackReady) {
                this.removeCallbacksAndMessages(null);
                try {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                audioTrackReady = false;
            }
        }
    }
    
    /**
     * On success while recording, continueRecord turns renderer recording back on for the new
     * camera.
     */
    public boolean switchCamera(boolean recording, Params params) {
        if (camera.switchCamera(params)) {
            if (recording) {
                continueRecord();
            }
            return true;
        } else {
            return false;
        }
    }

	public void setDefaultCamera(boolean front) {
		if (camera != null) {
			camera.setDefaultCamera(front);
		}
	}
	
	public boolean isFrontCameraUsed() {
		if (camera != null) {
			return camera.isFrontCameraUsed();
		}
		return false;
	}
	
    /**
     * Only the renderer gets the new params; the audio path keeps those given to startRecord.
     */
    public void resetParams(Params params) {
        if (renderer != null) {
            Log.d("YfDeviceManager", "reset params:" + params.getFrameBitRate());
            renderer.setParams(params);
        }
    }

    /**
     * close also drops the audio manager and the AEC flag. The rest runs only when a camera is
     * open or the stream is audio only: audio left in ringBuffer is written out, renderer
     * recording stops, and capture keeps running if playback is on, because the processing loop
     * also feeds the player.
     */
    public void stopRecord(boolean close) {
        Log.d("YfDeviceManager", "stopRecord:" + close);
        if (close) {
            if (audioManager != null) {
                audioManager.close();
                audioManager = null;
            }
			
            this.aecEnabled = false;
        }

        if (camera != null && !camera.isClosed()
                || params != null && params.getStreamType() == Constants.STREAM_TYPE_AUDIO_ONLY) {
			
            // clear rest audio data
            flushMixAudio();
            setRecordingEffects(false);
            if (!playAudio) {
                stopAudioRecorder();
            }
            this.recording = false;
            this.audioOnly = false;
            ptsManager.stop();
        } else {
            Log.d("YfDeviceManager", "camera is not open, no need stop record camera.");
        }
    }

    private void setRecordingEffects(boolean enable) {
        if (this.renderer != null) {
            this.renderer.setRecording(enable);
        }
    }

    /**
     * The return value is DeviceTools.enabled whether or not a renderer exists.
     */
    public boolean addFilter(final BaseFilter filter) {
		if (renderer != null) {
			renderer.addFilter(filter);
		}
		return DeviceTools.enabled;
    }

    public boolean removeFilterByIndex(int index) {
        if (renderer != null) {
            renderer.removeFilterByIndex(index);
        }
        return true;
    }
	
    public void pauseEffects() {
        if (this.renderer != null) {
            this.renderer.onIdle();
        }
    }


    /**
     * Ends the capture loop through its recording flag and the processing loop through processing,
     * then quits both threads, using quitSafely from API 18 and quit below it; the capture loop
     * releases its recorder itself when it exits.
     */
    private void stopAudioRecorder() {
        Log.d("YfDeviceManager", "stop audio recorder");
        // a capture restart still pending is not carried out
        sourceRestartPending = false;
        if (audioSourceHandler != null) {
            audioSourceHandler.stopRecording();
            audioSourceHandler = null;
        }

        if (audioSourceThread != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            	audioSourceThread.quitSafely();
			} else {
				audioSourceThread.quit();
			}
			audioSourceThread = null;
        }

        if (audioProcessHandler != null) {
            audioProcessHandler.stop();
            audioProcessHandler = null;
        }

        if (audioHandleThread != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            	audioHandleThread.quitSafely();
			} else {
				audioHandleThread.quit();
			}
			audioHandleThread = null;
        }
    }

	private void stopAudioPlay() {
        Log.d("YfDeviceManager", "stop audio play");
		
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
	}
	
	/**
	 * Re-enables renderer recording after a camera switch; fails unless a camera exists and a
	 * recording is in progress.
	 */
	public boolean continueRecord() {
        Log.d("YfDeviceManager", "continueRecord.!!!");
        if (camera == null) {
            Log.w("YfDeviceManager", "can't continue record, camera is not init.");
            return false;
        }
		
        if (!recording) {
            Log.w("YfDeviceManager", "state error.");
            return false;
        }

        setRecordingEffects(true);
        return true;
	}
	
    /**
     * Full teardown: stops recording with close, then player, capture, the stats timer and the
     * camera, and finally destroys the renderer.
     */
    public void stopAll() {
        stopRecord(true);
        // playback keeps capture running through stopRecord; releasing the device ends both
        stopAudioPlay();
        stopAudioRecorder();
        stopStatsTimer();
		closeCamera();
		if (renderer != null) {
			renderer.destroy();
		}
	}

	public boolean isRecording() {
		return recording;
	}
		
    public int getMaxZoom() {
        if (camera != null) {
            return camera.getMaxZoom();
        }
        return 0;
    }

    public int getCurrentZoom() {
        if (camera != null) {
            return camera.getCurrentZoom();
        }
        return 0;
    }

    public boolean supportFlash() {
        return camera.supportFlash();
    }

    public boolean isFlashOn() {
        return camera.isFlashOn();
    }

    public boolean setFlash(boolean on) {
        return camera.setFlash(on);
    }

    public boolean autoFocus() {
        return camera.autoFocus();
    }

    public boolean manualFocus(Rect rect) {
        return camera.manualFocus(rect);
    }
	
    public boolean setCameraZoom(int zoom) {
        return camera.setZoom(zoom);
    }

    public boolean setCameraFps(int fps) {
        return camera.setFps(fps);
    }
	
    public int[] getExposureCompensationRange() {
        return camera.getExposureCompensationRange();
    }

    public void releaseEffects() {
		if (renderer != null) {
			renderer.releaseEffects();
		}
    }
	
    /**
     * False when there is no camera, otherwise the camera's own result.
     */
    public boolean closeCamera() {
        return camera != null && camera.closeCamera();
    }

    /**
     * The stored params are later read by the audio threads and the preview callback.
     */
    public boolean openCamera(Params params) {
        this.params = params;
        return camera.openCamera(this.params);
    }

    /**
     * Called on the capture thread after its loop has released the recorder; a deferred start runs
     * here, which is how resetAudioSource restarts capture with a new source.
     */
    private void onAudioThreadFinished() {
        this.sourceIdle = true;
        if (this.sourceRestartPending) {
            this.sourceRestartPending = false;
            startAudioThreads(aecEnabled);
        }
    }

    private boolean sourceIdle = true;
    private boolean sourceRestartPending;
    /**
     * Index given to the next input thread; it advances only when the start succeeds.
     */
    private int remoteIndex;
    /**
     * Live mixing with far-end audio, set by startMixAudio; separate from mixAudioEnabled, which
     * selects externally fed local audio.
     */
    boolean mixingEnabled;

    /**
     * Switches the audio manager to communication mode, restarts capture with the voice
     * communication source if it differs, and starts ringBuffer's input thread for far-end data.
     */
    public void startMixAudio() {
        mixingEnabled = true;

        initAudioManager(android.media.AudioManager.MODE_IN_COMMUNICATION);
        resetAudioSource(Constants.AUDIO_SOURCE_VOICE_COMMUNICATION, aecEnabled);
        offerRemoteData(ringBuffer);
    }

    /**
     * setAec(false) flushes ringBuffer and moves capture back to the default source unless
     * playback is on; mixing stops afterwards.
     */
    public void stopMixAudio() {
        this.setAec(false);
        this.mixingEnabled = false;
    }

    /**
     * Nothing happens without params, when the source already matches, or when capture is not
     * running. Going from default to voice communication stops capture, sets the source and calls
     * startAudioThreads, which waits until the old loop reports it has finished.
     */
    private void resetAudioSource(int audioSource, boolean aecEnable) {
        if (params != null && params.getAudioSource() != audioSource) {
            // restart audio source
            if (audioSourceHandler != null) {
                Log.d("YfDeviceManager", "reset audio recorder:" + params.getAudioSource());
                stopAudioRecorder();
                params.setAudioSource(audioSource);
                startAudioThreads(aecEnable);
            }
        }
    }

    private void offerRemoteData(AudioInputController controller) {
        if (controller.startInputAudioThread(remoteIndex)) {
            remoteIndex++;
        }
    }

    /**
     * With external mix audio, whatever remains in ringBuffer is written as one final chunk;
     * ringBuffer's input thread is stopped in either case.
     */
    private void flushMixAudio() {
        Log.d("YfDeviceManager", "stopSecondAudioThread,enable mix audio:" + mixAudioEnabled);
        if (mixAudioEnabled) {
            // clear rest audio data
            byte[] pcmLeft = ringBuffer.readAll();
            if (pcmLeft != null && pcmLeft.length > 0) {
                writeAudio(pcmLeft, pcmLeft.length);
                Log.e("YfDeviceManager", "clear rest data:" + pcmLeft.length);
            }
        }
        ringBuffer.stopInputAudioThread();
    }

    /**
     * Shared by the processing thread (near end) and by onAudioData and onRemoteAudioData (far
     * end); rebuilt lazily whenever procNeedsRecreate is set.
     */
    private Audioproc audioProc;

    /**
     * Accumulator for onProcessAudio; null between callbacks, so the first ready remote block is
     * copied rather than mixed.
     */
    private byte[] mixScratch;
    
    AudioInputController.InputBuffer captureItem;
    long processTimeMs;
    /**
     * recordBuffer is the capture loop's reused read buffer; pcmBuffer is the last chunk taken
     * from captureBuffer, and null tells the processing loop to wait.
     */
    private byte[] recordBuffer;
	private byte[] pcmBuffer;
    private int recordMinBufferSize;
    /**
     * Queue between capture and processing; replaced on each startRecording.
     */
    AudioInputController captureBuffer;

    /**
     * Processing loop on the audio_handle thread; the whole loop runs inside one posted message
     * until stop clears processing.
     */
    final class AudioProcessThread extends Handler implements Runnable{
        boolean processing;

        byte[] outBuffer;

        public AudioProcessThread(Looper looper) {
            super(looper);
        }

        /**
         * The flag stops a second post of the loop.
         */
        public void start() {
            if (!processing) {
                processing = true;
                this.post(this);
            }
        }

        public void stop() {
            processing = false;
        }


        @Override
        public void run() {
            // Each pass handles 960 bytes; the processor is called with 480, half the chunk,
            // matching the length / 2 used for far-end data.
            final int chunkSize = 960;
            while (processing) {
                if (captureBuffer != null) {
                    pcmBuffer = captureBuffer.readBytes(chunkSize, true);
                }

                if (pcmBuffer != null) {
                    // Processing runs when mixing, AEC, or playback on a non-speaker route is
                    // active; otherwise the raw chunk goes straight to writeAudio.
                    if (mixingEnabled || aecEnabled || (playAudio && !speakerPhone)) {
                        // Buffers come from pcmPool8, which recycleSecondAudioData refills; a new
                        // array is allocated when the pool is empty.
                        processedBuffer = pcmPool8.acquire();
                        if (processedBuffer == null) {
                            processedBuffer = new byte[chunkSize];
                        }

                        // A new processor is built with the current audioDelay when none exists or
                        // one was marked for rebuild (delay change, AEC switched on, capture
                        // ended).
                        if (processing && (audioProc == null || procNeedsRecreate)) {
                            if (audioProc != null) {
                                audioProc.release();
                                audioProc = null;
                            }
                            audioProc = new Audioproc(true, true, true, true, audioDelay, 10, 2, 480, 48000, 1);

                            Log.w("YfDeviceManager", "create a new audio proc:" + procNeedsRecreate);
                            procNeedsRecreate = false;
                        }

                        // do audio processing
                        if (nsEnabled || audioProc == null || remoteCount == 0) {
                            // The raw chunk is copied unchanged when the hardware noise suppressor
                            // is on, there is no processor, or no far-end chunk has been fed since
                            // the last stats reset (remoteCount 0).
                            System.arraycopy(pcmBuffer, 0, processedBuffer, 0, pcmBuffer.length);
                        } else {
                            long begin = SystemClock.elapsedRealtime();
                            // Near-end input goes in and the result lands in processedBuffer;
                            // aecCount and processTimeMs track calls and duration, and a nonzero
                            // result is only logged.
                            int result = audioProc
                                    .process(pcmBuffer, null, processedBuffer, 0, 0, 0, 480, new int[] {
                                            0 });
                            aecCount++;
                            processTimeMs = SystemClock.elapsedRealtime() - begin;
                            if (result != 0) {
                                Log.e("YfDeviceManager", "Audio process error," + result);
                            }
                        }

                        // read once: playback may release the track from another thread
                        AudioTrack track = audioTrack;
                        if (track != null && playAudio) {
                            track.write(processedBuffer, 0, processedBuffer.length);
                        }

                        // mix buffer
                        if (mixingEnabled && !speakerPhone) {
                            // Far-end data is mixed only when ringBuffer holds more than one
                            // chunk: 960 available is not enough, 961 is, and exactly 960 is then
                            // consumed. Otherwise the processed chunk is copied as the mix.
                            mixedBuffer = pcmPool16.acquire();
                            if (mixedBuffer == null) {
                                mixedBuffer = new byte[chunkSize];
                            }

                            // mix local audio and remote audio
                            if (ringBuffer.getAvailable() > chunkSize) {
                                captureItem = ringBuffer
                                        .lockBuffer();
                                // MixPcm combines the processed chunk with a copy of the locked
                                // ring data and writes the result into mixedBuffer.
                                RecorderJni.MixPcm(processedBuffer, DataUtils.copyBytes(captureItem.data, captureItem.offset, chunkSize), 0, mixedBuffer);
                                ringBuffer.unlockRead();
                                ringBuffer.consume(chunkSize);
                            } else {
                                mixedBuffer = DataUtils.copyBytes(processedBuffer, 0, chunkSize);
                            }
                        }

                        // enablePlayAudio and close speaker phone,并且aec和mixAudio都没有开启时，再回调到远端
                        if (playAudio && !speakerPhone && audioTrack != null && !mixingEnabled && !aecEnabled) {
                            // The chunk goes back through onAudioData as far-end input, feeding
                            // the processor and, on this non-speaker route, ringBuffer.
                            outBuffer = processedBuffer.clone();
                            onAudioData(outBuffer.clone(), outBuffer.length);
                        }


                        // Ensures both arrays exist for the output calls below when the mixing
                        // branch did not run.
                        if (processedBuffer == null) {
                            processedBuffer = new byte[chunkSize];
                        }
                        if (mixedBuffer == null) {
                            mixedBuffer = new byte[chunkSize];
                        }


                        // With mixing, the near-end stream gets raw capture on speaker and the mix
                        // otherwise, and the pts it returns tags the processed chunk sent to
                        // onSecondAudio. Without mixing, AEC or playback writes the processed
                        // chunk.
                        if (mixingEnabled) {
                            if (speakerPhone) {
                                onSecondAudio(processedBuffer, chunkSize, writeAudio(
                                        pcmBuffer, chunkSize));
                            } else {
                                onSecondAudio(processedBuffer, chunkSize, writeAudio(
                                        mixedBuffer, chunkSize));
                            }
                        } else if (aecEnabled || playAudio) {
                            writeAudio(processedBuffer, chunkSize);
                        }
                    } else {
                        writeAudio(pcmBuffer, chunkSize);
                    }
                }
                else {
                    // Nothing available: wait 5 ms before polling again.
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Capture loop on the audio_source thread; the volatile recording flag is cleared from other
     * threads to end it.
     */
    final class AudioRecordThread extends Handler implements Runnable {
        private volatile boolean recording;
        private AudioRecord recorder;

        public AudioRecordThread(Looper looper) {
            super(looper);
        }

        /**
         * sourceIdle is cleared before anything can fail so startAudioThreads defers further
         * starts. Hardware effects are tried only when AEC is supported and requested and both AEC
         * and noise suppression are available; noise suppression follows only a successful AEC,
         * and gain control only if available.
         */
        public void startRecording(Params params, boolean aecEnable) {
            Log.d("YfDeviceManager", "AudioSource begin");
            if (!recording) {
                try {
                    sourceIdle = false;

                    // create audio source
                    recorder = createAudioRecord(params);
                    if (aecSupported && aecEnable) {
                        if (DeviceTools.isAcousticEchoCancelerAvailable()
                                && DeviceTools.isNoiseSuppressorAvailable()) {
                            AcousticEchoCanceler aec = AcousticEchoCanceler.create(recorder
                                    .getAudioSessionId());
							Log.d("YfDeviceManager", "aec:" + aec.getEnabled());
                            // 0 is AudioEffect.SUCCESS; any other result leaves nsEnabled false.
                            if (0 == aec.setEnabled(true)) {
                                Log.d("YfDeviceManager", "aec-->success");
                                NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(recorder
                                        .getAudioSessionId());
								Log.d("YfDeviceManager", "ns:" + noiseSuppressor.getEnabled());
                                int ns = noiseSuppressor.setEnabled(true);
                                // A working noise suppressor makes the processing loop copy chunks
                                // instead of calling Audioproc.
                                nsEnabled = 0 == ns;
                                Log.d("YfDeviceManager", "ns-->" + ns);

                                if (DeviceTools.isAutomaticGainControlAvailable()) {
                                    AutomaticGainControl agc = AutomaticGainControl.create(recorder
                                            .getAudioSessionId());
									Log.d("YfDeviceManager", "agc:" + agc.getEnabled());
                                    int agcResult = agc.setEnabled(true);
                                    if (0 == agcResult) {
                                        Log.d("TAG", "agc-->success");
                                    }
                                } else {
                                    Log.d("YfDeviceManager", "isAGCAvailable:" + false);
                                }
                            } else {
                                nsEnabled = false;
                            }
                        } else {
                            nsEnabled = false;
                            Log.d("YfDeviceManager", "isAECAailable:" + false);
                        }
                    }

                    // Each start gets a fresh queue; the old queue's input thread is stopped first
                    // and the new one's started through offerRemoteData.
                    if (captureBuffer != null) {
                        captureBuffer.stopInputAudioThread();
                    }
                    captureBuffer = new AudioInputController();
                    offerRemoteData(captureBuffer);

                    recorder.startRecording();
                    recording = true;
                    // Posting run starts the blocking read loop on this handler's thread.
                    this.post(this);
                } catch (Throwable t) {
                    t.printStackTrace();
                    // recording is forced true so that stopRecording passes its guard and clears
                    // pending messages. No capture loop runs, so the source is idle again.
                    recording = true;
                    stopRecording();
                    sourceIdle = true;
                }
            }
        }

        /**
         * Removing messages keeps a run that has not begun from running; a loop already running
         * stops at its next check.
         */
        public void stopRecording() {
            if (recording) {
                recording = false;
                this.removeCallbacksAndMessages(null);
            }
        }

        @Override
        public void run() {
            // Local copy so the loop keeps its recorder even if the field changes.
            final AudioRecord record = this.recorder;
            if (record == null) {
                return;
            }

            // Raises this thread to urgent audio priority and starts the one-second stats timer.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            startStatsTimer();

			int audioRead = 0;
            // Each read asks for up to 2048 bytes, and only the amount read is queued.
            int readSize = 2 * 1024;
            try {
                while (recording) {
                    if (recordBuffer == null) {
                        recordBuffer = new byte[readSize];
                    }
                    audioRead = record.read(recordBuffer, 0, readSize);
                    // nearCount counts read calls, not bytes; totalRead sums the bytes.
                    nearCount++;
                    totalRead += audioRead;
                    captureBuffer.enqueue(recordBuffer, audioRead);
                }
            }catch (IllegalStateException e) {
                e.printStackTrace();
                ringBuffer.unlockRead();
            }

            // The shared processor is released when capture ends and stays in place for the threads
            // still using it, which get an error from it. The next processed chunk builds a new one.
            if (audioProc != null) {
                audioProc.release();
                procNeedsRecreate = true;
            }

            // Pending messages are cleared before stopping; stop or release errors are logged and
            // do not block onAudioThreadFinished.
            if (recorder != null) {
                this.removeCallbacksAndMessages(null);

                try {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
            Log.i("YfDeviceManager", "read audio data finished");
            onAudioThreadFinished();
		}

        /**
         * The size is the larger of twice the platform minimum and channels × 2 × rate/100 bytes;
         * e.g. 1 channel at 48000 Hz gives 1 × 2 × 480 = 960, so the minimum usually decides.
         */
        private AudioRecord createAudioRecord(Params params) {
            ByteBuffer tmp = ByteBuffer.allocateDirect(params.getAudioChannelCount() * 2 * (params.getAudioSampleRate() / 100));

            recordMinBufferSize = AudioRecord.getMinBufferSize(params.getAudioSampleRate(),
                    params.getAudioChannel(), params.getAudioFormat());

            int size = Math.max(2 * recordMinBufferSize, tmp.capacity());
            return new AudioRecord(params.getAudioSource(),
                    params.getAudioSampleRate(), params.getAudioChannel(), params.getAudioFormat(), size);
        }
    }


    /**
     * Passed to each new Audioproc; setAudioDelay marks the processor for rebuild so a change
     * takes effect.
     */
    private int audioDelay = 150;
    /**
     * Starts true so the first processed chunk builds a processor.
     */
    private boolean procNeedsRecreate = true;

    private int modeFirst = 1;
    private int modeSecond = 2;
    private int modeThird = 3;

    private int eventCodeA = 1880;
    private int eventCodeB = 1881;
    private int eventCodeC = 1882;
    private FileOutputStream pcmDumpStream = null;
    FileOutputStream debugStreamA = null;
    FileOutputStream debugStreamB = null;
    private AudioManager audioManager = null;
    private Context context;

    /**
     * Running counters of near-end read calls, far-end chunks fed and processor calls; the prev
     * and delta fields are updated by statsRunnable each second.
     */
    private int nearCount;
    private int remoteCount;
    private int prevNearCount;
    private int prevRemoteCount;
    private int nearDelta;
    private int remoteDelta;
    private int aecCount;
    private int prevAecCount;
    private int aecDelta;
    private float totalRead;


    /**
     * Far-end input: when a mode needs it and a processor exists, data goes in as far-end audio
     * with length / 2 (960 bytes gives 480) and remoteCount grows; on a non-speaker route it is
     * also queued in ringBuffer for mixing.
     */
    public void onAudioData(byte[] data, int length) {
        // 音频优先级提到最高
        if (Process.getThreadPriority(Process.myTid()) != Process.THREAD_PRIORITY_URGENT_AUDIO) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        }
	
        if (mixingEnabled || aecEnabled || playAudio) {
            if (audioProc != null) {
                audioProc.process(null, data, null,0, 0, 0, length / 2 , new int[] {0});
                remoteCount++;
            }
        }

        if (!speakerPhone) {
            ringBuffer.enqueue(data, length);
        }
    }

    private AudioInputController.InputBuffer mixBufferItem;

    /**
     * Multi-source far-end input keyed by index; ignored without a processor or when no mode needs
     * it.
     */
    public void onRemoteAudioData(final byte[] data, final int length, int index) {
        if (audioProc == null || !mixingEnabled && !aecEnabled && !playAudio) {
            return;
        }

        // 混音优先级提到最高
        if (Process.getThreadPriority(Process.myTid()) != Process.THREAD_PRIORITY_URGENT_AUDIO) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        }


        // First data for an index creates its queue and starts its input thread before queuing.
        if (remoteBuffers.get(index) != null) {
            remoteBuffers.get(index).enqueue(data, length);
        } else {
            AudioInputController buffer = new AudioInputController();
            offerRemoteData(buffer);
            buffer.enqueue(data, length);
            remoteBuffers.put(index, buffer);
        }

        // The callback is installed once per processor. The length it uses is that of the call
        // that installed it.
        if (!audioProc.isCallbackMode()) {
            audioProc.setRemoteAudioInputWithCallback(
					new Audioproc.AudioProcessCallback() {
						@Override
						public void onProcessAudio() {
							// mix audio data
							for (int i = 0; i < remoteBuffers.size(); i++) {
								int key = remoteBuffers.keyAt(i);
								AudioInputController remoteBuffer = remoteBuffers.get(key);
								if (remoteBuffer != null) {
									if (remoteBuffer.getAvailable() > length) {
										mixBufferItem = remoteBuffer.lockBuffer();

										if (mixScratch == null) {
											mixScratch = new byte[length];
											System.arraycopy(mixBufferItem.data, mixBufferItem.offset, mixScratch, 0, length);
										} else {
											RecorderJni.MixPcm(mixScratch, DataUtils.copyBytes(mixBufferItem.data, mixBufferItem.offset, length), 0, mixScratch);
										}
										remoteBuffer.unlockRead();
										remoteBuffer.consume(length);
									}
								}
							}

							// The combined block goes to the processor as far-end audio and
							// mixScratch is cleared for the next callback; nothing is sent if no
							// queue was ready.
							if (audioProc != null && mixScratch != null) {
								int processResult = audioProc.process(null, mixScratch, null, 0, 0, 0, length / 2, new int[]{0});
								if (processResult != 0) {
									Log.d("YfDeviceManager", "processResult: " + processResult);
								}
							}
							mixScratch = null;
						}
					});
        }
    }

    /**
     * External local audio mode: startRecord skips the capture threads and ringBuffer's input
     * thread is started to receive onLocalAudioData.
     */
    private boolean mixAudioEnabled;
    public void setMixAudio(boolean enable, MixAudioInfo info) {
        this.mixAudioEnabled = enable;
        if (this.mixAudioEnabled) {
            offerRemoteData(ringBuffer);
        }
    }

    private final int localChunkSize = 4096;
    private boolean audioOnly;
    /**
     * Queues local audio and writes 4096-byte blocks while more than that is buffered; 9000 bytes
     * give two blocks and leave 808, and exactly 4096 waits for more data.
     */
    public void onLocalAudioData(byte[] data, int length) {
        ringBuffer.enqueue(data, length);
        while (true) {
            if (ringBuffer.getAvailable() > localChunkSize) {
                writeAudio(ringBuffer.readBytes(localChunkSize, true), localChunkSize);
            } else {
                break;
            }
        }
    }

    public boolean setExposureCompensation(int value) {
        return camera.setExposureCompensation(value);
    }

	public void discardAudio(byte[] data) {

	}
	
    /**
     * Returns a chunk given out by onSecondAudioData so the processing loop can use it again.
     */
    public void recycleSecondAudioData(byte[] data) {
        pcmPool8.release(data);
    }
    /**
     * Start or stop happens only when neither AEC nor mixing is active; playAudio is updated in
     * any case. Stopping also ends capture when not recording and flushes ringBuffer.
     */
    public void enableAudioPlay(boolean enable) {
        Log.d("YfDeviceManager", "enableAudioPlay: " + enable + "," + speakerPhone);
        if (!aecEnabled && !mixingEnabled) {
            if (enable) {
                startAudioPlay();
                startAudioThreads(aecEnabled);
                offerRemoteData(ringBuffer);
            } else {
                stopAudioPlay();
                if (!isRecording()) {
                    stopAudioRecorder();
                }
                flushMixAudio();
            }
        }
        this.playAudio = enable;
    }

	public boolean isAecEnabled() {
		return aecEnabled;
	}
	
    /**
     * Stores whether hardware effects may be used and reports whether both AEC and noise
     * suppression are available, whatever support is.
     */
    public boolean setAecSupport(boolean support) {
        this.aecSupported = support;
        return (DeviceTools.isAcousticEchoCancelerAvailable())
                        && (DeviceTools.isNoiseSuppressorAvailable());
    }
	
    /**
     * Going from off to on resets stats and forces a new processor. With playback off, enabling on
     * a non-speaker route starts ringBuffer input, disabling flushes it, and the capture source
     * follows; aecEnabled is written last.
     */
    public void setAec(boolean enable) {
        if (audioManager != null) {
            Log.d("YfDeviceManager", "enable aec:" + enable + ",pre state:" + aecEnabled + "," + audioManager + "," + audioManager.getMode());
        }
        Log.d("YfDeviceManager", "hw aec state:" + DeviceTools.isAcousticEchoCancelerAvailable() + ",ns state:" + DeviceTools.isNoiseSuppressorAvailable());
        if (!aecEnabled && enable) {
            resetStats();
            procNeedsRecreate = true;
        }
        if (!playAudio) {
            if (enable) {
                if (!speakerPhone) {
                    offerRemoteData(ringBuffer);
                }
            } else {
                flushMixAudio();
            }

            if (params != null) {
                // The voice communication source is used with AEC and the default one without,
                // restarting capture if the source differs.
                resetAudioSource(enable ? Constants.AUDIO_SOURCE_VOICE_COMMUNICATION
                        : Constants.AUDIO_SOURCE_DEFAULT, enable);
            }
        }
        this.aecEnabled = enable;
    }


    /**
     * Clears far-end and processor counters and deltas; the near-end counters keep running.
     */
    private void resetStats() {
        remoteCount = 0;
        prevRemoteCount = 0;
        prevAecCount = 0;
        aecCount = 0;
        aecDelta = 0;
        remoteDelta =0;
    }
   
    /**
     * Every non-null chunk is counted in the pts clock even when it is not forwarded. Forwarding
     * needs recording plus audioOnly or audioStartPending, and the first forward clears
     * audioStartPending and sets audioRendering. Returns the pts used, or 0 when nothing was sent.
     */
    long writeAudio(byte[] data, int length) {
        if (data == null) {
            return 0L;
        }

        PtsClock.onAudioBytes((float) length);
        if (recording && (audioOnly || audioStartPending)) {
            audioRendering = true;
            audioStartPending = false;
            long pts = ptsManager.getAudioPts();
            this.listener.onAudioOrigData(data, length, pts);
            return pts;
        }
        return 0L;
    }

    /**
     * Lets an external source mark audio as flowing, which opens video forwarding in onVideoData.
     */
    public void onInputAudioRendering() {
        Log.d("YfDeviceManager", "notify input audio start rendering");
        audioRendering = true;
        audioStartPending = false;
    }
	
	public final void setVideoPtsSource(VideoPtsSource ptsSource) {
		this.ptsManager.setPtsSource(ptsSource);
	}

    public final void setAudioPtsSource(AudioPtsSource ptsSource) {
        this.ptsManager.setPtsSource(ptsSource);
    }
	
    /**
     * Forwards the processed chunk with the near-end pts only while recording.
     */
    void onSecondAudio(byte[] data, int length, long timestamp) {
        if (recording) {
            listener.onSecondAudioData(data, length, timestamp);
        }
    }

    /**
     * awaitingFirstFrame reports the first sent frame once per recording; audioStartPending and
     * audioRendering hold video back until audio has started.
     */
    private boolean awaitingFirstFrame = true;
    private boolean audioStartPending = true;
    private boolean audioRendering;
    private long lastVideoPts;

    /**
     * Video is forwarded only while recording and once audio has started (audioStartPending
     * cleared or audioRendering set). The first frame sets audioOnly and reports
     * onFirstVideoFrameAvailable; the pts comes from ptsManager, not the timestamp argument.
     */
    private void onVideoData(byte[] data, int width, int height, int length, long timestamp) {
        if (recording) {
            if (!audioOnly) {
                audioOnly = true;
                Log.d("YfDeviceManager", "onFirstVideoFrameAvailable");
                this.listener.onFirstVideoFrameAvailable();
            }
            if (!audioStartPending || audioRendering) {
                lastVideoPts = ptsManager.getVideoPts();

                listener.onVideoOrigData(data, width, height, length, lastVideoPts);
                if (awaitingFirstFrame) {
                    awaitingFirstFrame = false;
                    listener.onFirstVideoFrameSent(lastVideoPts);
                }
            }
        }
    }

    @Override
    public void onFrame(byte[] pixels, int width, int height, long timestamp) {
        // The byte length is taken from the pixel array itself.
        onVideoData(pixels, width, height, pixels.length, timestamp);
    }
	

    /**
     * Pts of the last forwarded video frame.
     */
    public long getPts() {
        return lastVideoPts;
    }

    /**
     * Sets both the stored pts and the clock.
     */
    public void setPts(long pts) {
        this.lastVideoPts = pts;
        ptsManager.setPts(pts);
    }

    /**
     * Needs the renderer from setGlView; without it nothing happens and the listener is not
     * called.
     */
    public void takePicture(final File saveFile, final YfEncoderKit.OnPictureSaveListener listener, final Context context) {
        if (this.renderer != null) {
            this.renderer.takePicture(new PictureSaveTask(saveFile, listener, context));
        }
    }

    /**
     * Returns -1 when no processor exists yet, e.g. before the first processed chunk.
     */
    public int setAudioOption(int option, int value) {
        if (audioProc != null) {
            return audioProc.setOption(option, value);
        }
        return -1;
    }

	public void onAudioTimestamp(long delayMs) {
		// The delay is cast to int and handled by setAudioDelay.
		setAudioDelay((int) delayMs);
	}
	
	/**
	 * Takes effect on the next processed chunk, which rebuilds the processor with this delay.
	 */
	public void setAudioDelay(int delay) {
        this.audioDelay = delay;
        this.procNeedsRecreate = true;
        Log.d("YfDeviceManager", "auto adjust delay:" + this.audioDelay);
	}
}
