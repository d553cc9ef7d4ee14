/*
 * Base for shapes drawn from a Shapable's first and last points. draw copies the endpoints and
 * path into fields, and each subclass calls it first, then draws with those values. toRect puts
 * two corners in order as a RectF.
 */
package com.alvenia.einksdk.wkpaintview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.alvenia.einksdk.wkpaintview.interfaces.Shapable;
import com.alvenia.einksdk.wkpaintview.interfaces.ShapesInterface;
import com.alvenia.einksdk.wkpaintview.pen.EndPoints;

public class BaseShape implements ShapesInterface {

    protected Shapable shapable = null;

    protected float startX = 0, startY = 0, endX = 0, endY = 0;

    Path path;
    protected EndPoints endpoints;

    BaseShape(Shapable shapable) {
        // The assert is checked only when assertions are enabled, so a null shapable otherwise
        // fails in draw.
        assert shapable != null;
        this.shapable = shapable;
    }


    @Override
    public void draw(Canvas canvas, Paint paint) {
        endpoints = shapable.getFirstLastPoint();
        path = shapable.getPath();
        startX = endpoints.firstX;
        startY = endpoints.firstY;
        endX = endpoints.lastX;
        endY = endpoints.lastY;
    }

    /**
     * Orders each axis so the rect is valid whatever the drag direction; for example,
     * (10,20)-(4,5) gives left 4, top 5, right 10, bottom 20.
     */
    public RectF toRect(float sx, float sy, float ex, float ey) {
        float maxX, minX, maxY, minY;
        minX = sx > ex ? ex : sx;
        maxX = (sx > ex) ? sx : ex;
        minY = sy > ey ? ey : sy;
        maxY = (sy > ey) ? sy : ey;
        return new RectF(minX, minY, maxX, maxY);
    }
}
