package com.dravilix.encoder.interfaces;

/**
 * Receives unencoded video and audio before encoding. The monotonic times mark when a surface
 * frame arrives and when the first frame reaches the encoder surface; second audio data has its
 * own callback.
 */
public interface RawFrameCallback {
	/**
	 * call when record Screen first frame available.
	 */
	public void onFirstVideoFrameAvailable();

	/**
	 * on video origin data callback
	 * 
	 * @param buff
	 * @param width
	 * @param height
	 * @param size
	 * @param pts
	 */
	public void onVideoOrigData(final byte[] buff, final int width,
			final int height, final int size, final long pts);

	/**
	 * called when a surface frame is available.
	 * 
	 * @param monotonicTime
	 */
	public void onSurfaceFrameAvailable(long monotonicTime);

	/**
	 * when first frame sent to encoder surface.
	 * 
	 * @param monotonicTime
	 */
	public void onFirstVideoFrameSent(long monotonicTime);

	/**
	 * on origin audio callback
	 * 
	 * @param buff
	 * @param size
	 * @param pts
	 */
	public void onAudioOrigData(final byte[] buff, final int size,
			final long pts);

	/**
	 * on origin second audio callback
	 * 
	 * @param buff
	 * @param size
	 * @param pts
	 */
	public void onSecondAudioData(final byte[] buff, final int size,
			final long pts);
}
