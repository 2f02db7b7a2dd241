package com.dravilix.encoder.widget;

import com.dravilix.encoder.interfaces.PtsSource;

/**
 * An app's source of video timestamps, in microseconds.
 */
public interface VideoPtsSource extends PtsSource {
    long getVideoPts();
}
