package com.alvenia.einksdk.wkpaintview.interfaces;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.alvenia.einksdk.wkpaintview.view.SerPath;

/**
 * A stroke painter: builds a stroke from touch points and draws it.
 */
public interface ToolInterface {
    void touchDown(Canvas canvas, float x, float y, float pressure);

    void touchMove(Canvas canvas, float x, float y, float pressure);

    void touchUp(Canvas canvas, float x, float y, float pressure);

    /**
     * Draws the current path or shape with the tool's paint.
     */
    void draw(Canvas canvas);

    /**
     * Draws a stored stroke again; its points are in canvas coordinates and m maps them to the
     * view.
     */
    void redraw(Canvas canvas, SerPath serPath, Matrix m);
}
