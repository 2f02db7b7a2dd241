package com.dravilix.encoder.interfaces;

/**
 * generic PTS class.
 */
public interface PtsSource {
    /** continuity check disabled. */
    int CHECK_DISABLE = 0;
    /** check for one record. */
    int CHECK_FOR_ONE_RECORD = 1;
    /** check always. */
    int CHECK_ALWAYS = 2;

    /**
     * should we get a continuity.
     *
     * @return one of the CHECK_* values.
     */
    int getContinuityCheck();
}
