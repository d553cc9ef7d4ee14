package com.alvenia.einksdk.wkpaintview.pen;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * The settings of one pen: type 1-12 (as WkPaintView.createNewPen maps them), shape 1-6 (1 is the
 * freehand curve), width, the widths a pressure pen draws at full and at no pressure, colour,
 * paint style and alpha.
 */
public class PenProp implements Cloneable {
    private int type = 1;
    private int shape = 1;
    private float size = 5;
    private float strokeSize = 5;
    private float edgeWidth = 1;
    private int color = Color.BLACK;
    private Paint.Style style = Paint.Style.STROKE;
    private int alpha = 255;
    private int alphaLimit = 255;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getShape() {
        return shape;
    }

    public void setShape(int shape) {
        this.shape = shape;
    }

    /**
     * The pen width; a pressure pen draws it at full pressure.
     */
    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    /**
     * The maximum width, the one stored with a stroke.
     */
    public float getStrokeSize() {
        return strokeSize;
    }

    public void setStrokeSize(float strokeSize) {
        this.strokeSize = strokeSize;
    }

    /**
     * The minimum width, drawn at no pressure.
     */
    public float getEdgeWidth() {
        return edgeWidth;
    }

    public void setEdgeWidth(float edgeWidth) {
        this.edgeWidth = edgeWidth;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Paint.Style getStyle() {
        return style;
    }

    public void setStyle(Paint.Style style) {
        this.style = style;
    }

    /**
     * The alpha at full pressure.
     */
    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * The alpha at no pressure.
     */
    public int getAlphaLimit() {
        return alphaLimit;
    }

    public void setAlphaLimit(int alphaLimit) {
        this.alphaLimit = alphaLimit;
    }

    /**
     * The alpha in use, the one stored with a stroke.
     */
    public int getAlphaValue() {
        return alpha;
    }

    /**
     * One alpha at every pressure.
     */
    public void resetAlphaToLimit(int alpha) {
        this.alpha = alpha;
        this.alphaLimit = alpha;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
