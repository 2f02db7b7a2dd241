/*
 * Plain mutable holder of three camera and orientation settings, read and written through getters
 * and setters that do no checks.
 */
package com.dravilix.encoder.filter.entity;

/**
 * Camera and orientation settings handed to each filter.
 */
public class FilterParams {

    private boolean flipFrontCamera;
    private boolean landscape;
    private int orientation;

    /**
     * The empty constructor sets nothing, so the fields start as false, false and 0 until a setter
     * is called.
     */
    public FilterParams() {
    }

    public boolean isFlipFrontCamera() {
        return flipFrontCamera;
    }

    public void setFlipFrontCamera(boolean flipFrontCamera) {
        this.flipFrontCamera = flipFrontCamera;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
