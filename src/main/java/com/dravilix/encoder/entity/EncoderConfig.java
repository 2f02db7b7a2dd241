package com.dravilix.encoder.entity;

/**
 * Encoding and transport settings answered by the config server (see ConfigQuery). The bit rate
 * is in kbps; 0 means "not given".
 */
public class EncoderConfig {

    private boolean hardwareEncode;
    private boolean enableUdp;
    private boolean enableHttpdns;
    private int bitrate;
    private int frameRate;
    private boolean forceStop;
    private AdaptiveBitrate adaptiveBitrate;
    private NetworkConfig networkConfig;

    public EncoderConfig() {
    }

    /** "code": hardware encoding. */
    public void setHardwareEncode(boolean hardwareEncode) {
        this.hardwareEncode = hardwareEncode;
    }

    public boolean isHardwareEncode() {
        return hardwareEncode;
    }

    public void setEnableUdp(boolean enableUdp) {
        this.enableUdp = enableUdp;
    }

    public boolean isEnableUdp() {
        return enableUdp;
    }

    public void setEnableHttpdns(boolean enableHttpdns) {
        this.enableHttpdns = enableHttpdns;
    }

    public boolean isEnableHttpDns() {
        return enableHttpdns;
    }

    /** "code_rate": the bit rate in kbps. */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /** "apply": a running stream is torn down for a changed transport. */
    public void setForceStop(boolean forceStop) {
        this.forceStop = forceStop;
    }

    public boolean isForceStop() {
        return forceStop;
    }

    public void setAdaptiveBitrate(AdaptiveBitrate adaptiveBitrate) {
        this.adaptiveBitrate = adaptiveBitrate;
    }

    /** Network settings for the muxer; null when the server gave none. */
    public NetworkConfig getNetworkConfig() {
        return networkConfig;
    }

    public class AdaptiveBitrate {
        private int stableCachePercent;
        private int unstableTime;
        private int increaseBitrate;
        private int decreaseBitratePercent;

        public AdaptiveBitrate() {
        }

        public void setStableCachePercent(int stableCachePercent) {
            this.stableCachePercent = stableCachePercent;
        }

        public void setUnstableTime(int unstableTime) {
            this.unstableTime = unstableTime;
        }

        public void setIncreaseBitrate(int increaseBitrate) {
            this.increaseBitrate = increaseBitrate;
        }

        public void setDecreaseBitratePercent(int decreaseBitratePercent) {
            this.decreaseBitratePercent = decreaseBitratePercent;
        }
    }

    public class NetworkConfig {
        private int netMode;
        private int timeoutSec;
        private int retryCount;
        private int windowSize;

        public int getNetMode() {
            return netMode;
        }

        public int getTimeoutSec() {
            return timeoutSec;
        }

        public int getRetryCount() {
            return retryCount;
        }

        public int getWindowSize() {
            return windowSize;
        }
    }
}
