package com.dravilix.encoder.widget;

public interface RecordMonitor {
	public void onServerConnected();

	/**
	 * 错误回调
	 */
	public void onError(int type, int arg1, String arg2);

	/**
	 * 状态变化回调
	 */
	public void onStateChanged(int type, int arg1, int arg2);

	/**
	 * 分片回调
	 */
	public void onFragment(int fragType, String fragPath, boolean isLatest);

	public void onInfo(int type, double dbsValue, double dbaValue, Object ey);
}
