/*
 * Draws a progress ring: setProgress clamps the value and invalidates, and onDraw paints a grey
 * full track, then a blue arc whose sweep is the progress share of 360 degrees.
 */
package com.alvenia.digitizer.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress nears its maximum. The maximum is the
 * layout's android:max (100 when absent).
 */
public class CustomCircleProgressBar extends View {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int maxProgress;
    private int progress;

    public CustomCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxProgress = attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        paint.setStyle(Paint.Style.STROKE);
    }

    public int getProgress() {
        return progress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setProgress(int progress) {
        // Clamped to 0..maxProgress: with max 100, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, maxProgress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the shorter side, and the oval is inset by half of it so the
        // stroke stays inside the view: a 120x96 view gets an 8-pixel stroke and an oval from 4,4
        // to 116,92.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFF2B5F8C);
        // Starts at -90 degrees, the top; a progress of 25 out of 100 sweeps 90 degrees and ends
        // at the right.
        canvas.drawArc(oval, -90, 360f * progress / maxProgress, false, paint);
    }
}
