package com.rallevex.esh.medibilgi;

/**
 * One value at a time in seconds.
 */
public final class GraphPoint {
    final long seconds;
    final float value;

    public GraphPoint(final long seconds, final float value) {
        this.seconds = seconds;
        this.value = value;
    }
}
