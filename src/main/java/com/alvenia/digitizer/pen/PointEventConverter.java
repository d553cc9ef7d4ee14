package com.alvenia.digitizer.pen;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.util.DisplayUtil;

/**
 * Turns the pad's points, in order, into the MotionEvents a drawing view takes: down at the first
 * point with pressure, moves, up at the pen-up point (pressure 0). Coordinates go from the touch
 * panel (DEVICE_TP_WIDTH x HEIGHT) to the pad view's size, pressure to 0..1.
 */
public class PointEventConverter {
    /** Event time step between points, ms. */
    private static final int INTERVAL = 8;

    private boolean penDown;
    private long downTime;
    private long eventTime;

    /** Null for a pen-up point while the pen is up already. */
    public MotionEvent toMotionEvent(PointBean point) {
        int action;
        if (point.getRealP() == 0) {
            if (!penDown) {
                return null;
            }
            penDown = false;
            action = MotionEvent.ACTION_UP;
            eventTime += INTERVAL;
        } else if (!penDown) {
            penDown = true;
            action = MotionEvent.ACTION_DOWN;
            downTime = SystemClock.uptimeMillis();
            eventTime = downTime;
        } else {
            action = MotionEvent.ACTION_MOVE;
            eventTime += INTERVAL;
        }
        DigitizerApplication app = DigitizerApplication.getInstance();
        float x = point.getX() * (float) DisplayUtil.getPadWidth() / app.getDeviceTpWidth();
        float y = point.getY() * (float) DisplayUtil.getPadHeight() / app.getDeviceTpHeight();
        float pressure = point.getRealP() / (float) app.getDeviceTpPressure();
        return MotionEvent.obtain(downTime, eventTime, action, x, y, pressure, 1, 0, 1, 1, 0, 0);
    }

    /** Bit 15 of p set: red ink, else black. */
    public int getPenColor(PointBean point) {
        return (point.getP() & 0x8000) != 0 ? Color.RED : Color.BLACK;
    }
}
