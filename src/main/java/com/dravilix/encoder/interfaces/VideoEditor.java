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
	public void startEdit(Context context, String inputFrag, String outputFile)throws Throwable;	//edit start
	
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
	 * @param startTime Edit Start
	 * @param endTime  Edit end
	 * @param pts Slow and fast rate
	 */
	public void changeVideoSpeed(double startTime, double endTime, double pts);
	
	/**
	 * Repeat the video between start and end time。
	 */
	public void repeatVideo(double startTime, double endTime, int repeatCount);
	
	/**
	 * Clears the edit settings so a new edit can be set up.
	 */
	public void reset();
	
	/**
	 * Set Encode Process callback
	 */
	public void setSaveProgressListener(long key,YfMediaEditor.SaveProgressListener callback);
	
	/**
	 * Frees the editor; call it when the editor is no longer needed.
	 */
	public void release();
}
