/*
 * Receives speed pairs that K2Pagent.call passes on unchanged.
 */
package com.dravilix.net;

public interface UpdateK2PSpeedInterface {
	/**
	 * Via K2PagentCallback, downspeed becomes bandwidth and upspeed becomes loss.
	 */
	void onSpeedUpdate(double downspeed,double upspeed);
}
