package com.dravilix.encoder.filter.entity;

/**
 * A window [start, end] of presentation time, in microseconds, in which a timed filter draws.
 */
public class TimeSection {

    private long start;
    private long end;

    public TimeSection(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    @Override
    public String toString() {
        return "[" + start + "," + end + "]";
    }
}
