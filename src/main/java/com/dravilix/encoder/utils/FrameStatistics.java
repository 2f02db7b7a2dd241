/*
 * Process-wide counters for encoded packets and frames, sampled periodically to judge whether the
 * frame rate is steady. addPacket and addFrame accumulate between samples. Each sample() closes an
 * interval and pushes its frame count into a five-slot ring, which isStable and getMedianDiff
 * read.
 */
package com.dravilix.encoder.utils;

public class FrameStatistics {

	private static FrameStatistics instance;

	private int byteCount;
	private int packetCount;
	private int lastPacketCount;
	
	private int frameCount;
	private int lastFrameCount;

	/**
	 * Ring of per-interval frame counts, written at historyIndex % historySize.
	 */
	private double[] frameDiffHistory;
	private int historyIndex;
	private int historySize = 5;
	private double diffVariance;

	public static FrameStatistics getInstance() {
		if (instance == null) {
			instance = new FrameStatistics();
		}
		return instance;
	}

	private FrameStatistics() {
		frameDiffHistory = new double[historySize];
	}

	public void addPacket(long size) {
		packetCount++;
		byteCount += size;
	}

	public void addFrame() {
		frameCount++;
	}
	
	public void sample() {
		frameDiffHistory[historyIndex % historySize] = frameCount - lastFrameCount;
		// The variance covers all five slots, including zeros left before five samples exist: one
		// sample of 30 gives mean 6 and variance 180 - 36 = 144, so it is not stable until the
		// ring fills with similar counts.
		diffVariance = DataUtils.variance(frameDiffHistory);
		historyIndex++;
		lastPacketCount = packetCount;
		lastFrameCount = frameCount;
		// Bytes restart each interval and packets are measured from lastPacketCount, so
		// getAverageSize gives this interval's bytes per packet, e.g. 3000 / 4 = 750 by integer
		// division.
		byteCount = 0;
	}

	public int getPacketsSinceSample() {
		return packetCount - lastPacketCount;
	}
		
	public int getFramesSinceSample() {
		return frameCount - lastFrameCount;
	}
	
	public int getAverageSize() {
		if (packetCount - lastPacketCount == 0)
			return 0;
		return (byteCount / (packetCount - lastPacketCount));
	}

	public void reset() {
		byteCount = 0;
		frameCount = 0;
		lastFrameCount = 0;
		packetCount = 0;
		lastPacketCount = 0;
		historyIndex = 0;
		frameDiffHistory = new double[historySize];
	}

	public boolean isStable() {
		return diffVariance < 0.2;
	}

	public int getMedianDiff() {
		// Reads slot 2 (historySize / 2) when stable, when all slots are within a small spread of
		// each other.
		return isStable() ? (int) frameDiffHistory[historySize / 2] : 0;
	}
}
