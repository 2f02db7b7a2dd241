package com.dravilix.encoder.edit;

import com.dravilix.encoder.codec.BaseVideoEncoder;
import com.dravilix.encoder.entity.Params;

/**
 * The editor's software path: turns an RGBA frame read back from the filters into I420 of the
 * Params frame size, as BaseVideoEncoder does before encoding.
 */
public class FrameProcessor extends BaseVideoEncoder {

    public FrameProcessor(Params params) {
        start(params);
    }

    /** Returns the array the next call refills. */
    public byte[] process(byte[] rgba, int width, int height) {
        offer(rgba, width, height, width, 0);
        return scaleOutData;
    }
}
