/*
 * Offers video editing, covering filters, speed and repeat ranges, output size, bitrate, HEVC and
 * quality choices, and save progress, through a wrapper whose methods each make exactly one call
 * on a privately held editor.
 */
package com.dravilix.encoder.widget;

import android.content.Context;

import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.interfaces.VideoEditor;

import java.util.List;

/**
 * Forwards every call unchanged to one edit.VideoEditor. The protected constructor means apps
 * outside the package get instances from YfKitFactory.Factory, which checks authorization first.
 */
public class YfMediaEditor implements VideoEditor{

	/**
	 * Created with the wrapper and final, so reset and release always act on the same editor
	 * object.
	 */
	private final VideoEditor mEditor = new com.dravilix.encoder.edit.VideoEditor();

	protected YfMediaEditor() {
	}

	@Override
	public void addFilters(List<BaseFilter> filters) {
		mEditor.addFilters(filters);
	}

	@Override
	public void encodeHEVC(boolean enable) {
		mEditor.encodeHEVC(enable);
	}

	@Override
	public void enableHighQuality(boolean enable) {
		mEditor.enableHighQuality(enable);
	}

	@Override
	public void repeatVideo(double startMs, double spanMs, int repeatTimes) {
		mEditor.repeatVideo(startMs, spanMs, repeatTimes);
	}

	@Override
	public void setBitrate(int bitrate) {
		mEditor.setBitrate(bitrate);
	}

	@Override
	public void setSize(int width, int height) {
		mEditor.setSize(width, height);
	}

	/**
	 * 设置进度监听
	 */
	@Override
	public void setSaveProgressListener(long totalDurationMs, SaveProgressListener listener) {
		mEditor.setSaveProgressListener(totalDurationMs, listener);
	}

	@Override
	public void reset() {
		mEditor.reset();
	}

	@Override
	public void changeVideoSpeed(double startMs, double durationMs, double speedRatio) {
		mEditor.changeVideoSpeed(startMs, durationMs, speedRatio);
	}

	@Override
	public void startEdit(Context context, final String inputPath, final String outputPath) throws Throwable {
		mEditor.startEdit(context, inputPath, outputPath);
	}

	@Override
	public void release() {
		mEditor.release();
	}

	/**
	 * Receives save progress as an int, passed to the editor together with the total duration in
	 * setSaveProgressListener.
	 */
	public interface SaveProgressListener {
		void onSaveProgress(int progress);
	}
}
