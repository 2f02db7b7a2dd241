package com.dravilix.encoder.effect;

import android.graphics.Bitmap;

/**
 * Receives a captured frame, on the thread that asked for the capture.
 */
public interface BitmapCallback {
    void execute(Bitmap bitmap);
}
