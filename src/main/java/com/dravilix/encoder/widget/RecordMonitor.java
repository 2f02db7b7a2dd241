/*
 * Listener for recording events: server connection, errors and state changes tagged with a mode,
 * fragment results by path, and general info.
 */
package com.dravilix.encoder.widget;

public interface RecordMonitor {
	public void onServerConnected();

	/**
	 * 错误回调
	 */
	public void onError(int mode, int error, String msg);

	/**
	 * 状态变化回调
	 */
	public void onStateChanged(int mode, int oldState, int newState);

	/**
	 * 分片回调
	 */
	public void onFragment(int mode, String path, boolean success);

	public void onInfo(int what, double arg1, double arg2, Object obj);
}
