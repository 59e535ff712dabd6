/*
 * Records the wall-clock time in milliseconds at construction; elapsedTime reports the difference
 * in seconds as a double, so 1500 ms gives 1.5.
 */
package com.talnemex.utils;

public class Stopwatch {
    private final long mStart;

    /**
     * Create a stopwatch object.
     */
    public Stopwatch() {
        mStart = System.currentTimeMillis();
    }

    /**
     * Returns elapsed time in seconds.
     */
    public double elapsedTime() {
        long now = System.currentTimeMillis();
        return (now - mStart) / 1000.0;
    }

    @Override
    public String toString() {
        return "Stopwatch [mStart=" + mStart + ", elapsedTime()=" + elapsedTime() + " seconds]";
    }

}
