package com.dravilix.net;

/**
 * A snapshot of the UDP agent's transport: send window (packets) and retransmission timeout (ms).
 */
public class K2PRunInfo {
    public int sndWnd;
    public int sndRtoDuration;
}
