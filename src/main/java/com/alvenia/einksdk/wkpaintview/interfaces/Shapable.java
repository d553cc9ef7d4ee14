package com.alvenia.einksdk.wkpaintview.interfaces;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.alvenia.einksdk.wkpaintview.pen.EndPoints;

/**
 * What a shape reads from its tool: the live paint and path, the first and last points, and the
 * view matrix.
 */
public interface Shapable {
    Paint getPaint();

    void setPaint(Paint paint);

    Path getPath();

    void setPath(Path path);

    void setShape(ShapesInterface shape);

    void setMatrix(Matrix matrix);

    EndPoints getFirstLastPoint();

    void setFirstLastPoint(float firstX, float firstY, float lastX, float lastY);
}
