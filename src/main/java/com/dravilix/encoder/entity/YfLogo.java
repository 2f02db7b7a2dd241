/*
 * Immutable holder of one overlay's size, pixel bytes and position: each field is final, set once
 * in the constructor and only read afterwards.
 */
package com.dravilix.encoder.entity;

/**
 * An RGBA overlay (width x height x 4 bytes) blended into each frame at (x, y).
 */
public class YfLogo {

    private final int width;
    private final int height;
    private final byte[] rgbaData;
    private final int xPosition;
    private final int yPosition;

    public YfLogo(int width, int height, byte[] rgbaData, int xPosition, int yPosition) {
        this.width = width;
        this.height = height;
        // The array is stored as this reference, and getRgbaData returns that same reference, so
        // changes a caller makes to it show in the overlay.
        this.rgbaData = rgbaData;
        this.xPosition = xPosition;
        this.yPosition = yPosition;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getRgbaData() {
        return rgbaData;
    }

    public int getxPosition() {
        return xPosition;
    }

    public int getyPosition() {
        return yPosition;
    }
}
