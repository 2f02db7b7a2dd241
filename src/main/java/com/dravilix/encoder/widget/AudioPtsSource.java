package com.dravilix.encoder.widget;

import com.dravilix.encoder.interfaces.PtsSource;

/**
 * An app's source of audio timestamps, in microseconds.
 */
public interface AudioPtsSource extends PtsSource {
    long getAudioPts();
}
