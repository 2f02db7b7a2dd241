package com.dravilix.net;

public class K2Pagent {

	public static final int USER_MODE_PUSH = 1;
	public static final int NET_MODE_UDP = 1;

	public interface K2PagentCallback {
		void onPostSpeed(double bandwidth, double loss);

		void onPostInfo(String info);
	}

	// userMode and netMode take the servertype and pieceSize places; the speed reports
	// that reach call() go to onPostSpeed.
	public K2Pagent(int userMode, int netMode, String url, int peerid, byte[] peerip,
			K2PagentCallback callback) {
		this(url, peerid, peerip, userMode, callback::onPostSpeed, netMode, 0);
	}

	public K2Pagent(String url, int peerid, byte[] peerip, int servertype,
			UpdateK2PSpeedInterface callback, int pieceSize,
			int dataPort) {
		mCallBack = callback;
		// 1 is passed to the native side when no speed callback is set
		int noSpeedCallback = 0;
		if (null == mCallBack) {
			noSpeedCallback = 1;
		}
		// Positional: pieceSize fills flags, noSpeedCallback fills status, dataPort fills data.
		ptr_ = CreateObj(url, peerid, peerip, servertype, pieceSize, noSpeedCallback,
				dataPort);

		// Init needs the handle CreateObj returned, so ptr_ is set first.
		Init(ptr_);
	}

	static {
		// Loaded at class initialization, before any native method runs.
		System.loadLibrary("K2Pagent");
	}

	public void destroy() {
		DestroyObj(ptr_);
	}

	public String getUrl() {
		return GetUrl(ptr_);
	}

	public int version() {
		return version(ptr_);
	}

	public int getVersion() {
		return version();
	}

	public K2PRunInfo getRunInfo() {
		return GetRunInfo(ptr_);
	}

	// Forwards speed updates to the registered callback
	public void call(double downspeed, double upspeed) {
		mCallBack.onSpeedUpdate(downspeed, upspeed);
	}

	private UpdateK2PSpeedInterface mCallBack;
	private native long CreateObj(String url, int peerid, byte[] peerip,
			int servertype, int flags, int status, int data);

	private native void DestroyObj(long ptr);

	private native int Init(long ptr);

	private native String GetUrl(long ptr);

	private native int version(long ptr);

	private native K2PRunInfo GetRunInfo(long ptr);

	private long ptr_;
}
