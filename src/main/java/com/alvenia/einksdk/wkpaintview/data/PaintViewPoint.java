package com.alvenia.einksdk.wkpaintview.data;

import android.view.MotionEvent;

/**
 * A point in view coordinates on its way to a MotionEvent: action (MotionEvent.ACTION_*) and the
 * event time in ms after the stroke's down.
 */
public class PaintViewPoint {

    private final float x;
    private final float y;
    private final float pressure;
    private final long time;
    private int action;
    private long eventTime;

    public PaintViewPoint(float x, float y, float pressure, long time) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public MotionEvent toMotionEvent(long downTime) {
        return MotionEvent.obtain(downTime, downTime + eventTime, action, x, y, pressure, 1f, 0, 1f, 1f, 0, 0);
    }
}
