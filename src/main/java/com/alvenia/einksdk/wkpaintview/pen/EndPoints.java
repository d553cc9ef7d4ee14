package com.alvenia.einksdk.wkpaintview.pen;

/**
 * The first and last points of a stroke, which shapes other than the curve are drawn from.
 */
public class EndPoints {
    public float firstX, firstY, lastX, lastY;
}
