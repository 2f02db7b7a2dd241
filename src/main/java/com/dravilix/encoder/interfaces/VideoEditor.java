package com.dravilix.encoder.interfaces;

import android.content.Context;

import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.widget.YfMediaEditor;

import java.util.List;

/**
 * Edits inputFrag into outputFile; the setters give the size, bitrate, filters, codec, quality and
 * speed or repeat ranges for the edit that startEdit runs.
 */
public interface VideoEditor {
	/**
	 * Set output surface size。
	 */
	public void setSize(int width,int height);
	
	/**
	 * Set output video bit rate
	 */
	public void setBitrate(int bitrate);
	
	/**
	 * Add video filter
	 */
	public void addFilters(List<BaseFilter> filters);
	
	/**
	 *
	 * Edit Start。
	 *
	 * @throws Throwable if edit fail , throw exception.
	 *
	 */
	public void startEdit(Context context, String inputPath, String outputFile)throws Throwable;	//edit start
	
	/**
	 * enableHEVC 
	 * 
	 */
	public void encodeHEVC(boolean enable);
	/**
	 * Turns high quality encoding on or off for the edit.
	 */
	public void enableHighQuality(boolean enable);
	
	/**
	 * Set video as Slow and fast。
	 * @param startMs Edit Start
	 * @param durationMs  Edit duration
	 * @param rate Slow and fast rate
	 */
	public void changeVideoSpeed(double startMs, double durationMs, double rate);
	
	/**
	 * Repeat the video between start and end time。
	 */
	public void repeatVideo(double startMs, double spanMs, int repeatCount);
	
	/**
	 * Clears the edit settings so a new edit can be set up.
	 */
	public void reset();
	
	/**
	 * Set Encode Process callback
	 */
	public void setSaveProgressListener(long totalDurationMs,YfMediaEditor.SaveProgressListener callback);
	
	/**
	 * Frees the editor; call it when the editor is no longer needed.
	 */
	public void release();
}
