package com.dravilix.encoder.effect;

/**
 * Keeps a video track at its target frame rate: of every measured frames it discards
 * (measured - target), spread evenly and keeping the first of each cycle, and none while the
 * measured rate is unknown (0) or not above the target.
 */
public class FrameDiscarder {
    private int mTargetFps;
    private int mMeasuredFps;
    private int mCount;

    public FrameDiscarder(int targetFps, int measuredFps) {
        setFrameInfo(targetFps, measuredFps);
    }

    public void setFrameInfo(int targetFps, int measuredFps) {
        mTargetFps = targetFps;
        mMeasuredFps = measuredFps;
        mCount = 0;
    }

    public boolean shouldDiscard() {
        if (mMeasuredFps <= 0 || mMeasuredFps <= mTargetFps) {
            return false;
        }
        int drop = mMeasuredFps - mTargetFps;
        mCount = mCount % mMeasuredFps + 1;
        return mCount * drop / mMeasuredFps > (mCount - 1) * drop / mMeasuredFps;
    }
}
