package com.dravilix.encoder.entity;

/**
 * One recorded or merged clip: its file and its duration in milliseconds.
 */
public class YfVideo {

    private long during;
    private String path;

    public YfVideo() {
    }

    public YfVideo(long during, String path) {
        this.during = during;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuring() {
        return during;
    }

    public void setDuring(long during) {
        this.during = during;
    }
}
