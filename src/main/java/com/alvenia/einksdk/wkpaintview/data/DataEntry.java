package com.alvenia.einksdk.wkpaintview.data;

import android.os.SystemClock;

/**
 * A pad point as it reaches the drawing view: pad coordinates, the pressure on the view's 0..1
 * scale (the pad's full scale is 1024; 0 stays 0, pen-up) and when it arrived (uptime ms, the
 * MotionEvent clock).
 */
public class DataEntry {

    private final int x;
    private final int y;
    private final float pressure;
    private final long time;

    public DataEntry(int x, int y, int p) {
        this.x = x;
        this.y = y;
        this.pressure = p / 1024f;
        this.time = SystemClock.uptimeMillis();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float getPressure() {
        return pressure;
    }

    public long getTime() {
        return time;
    }
}
