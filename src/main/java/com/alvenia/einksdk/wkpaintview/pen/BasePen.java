/*
 * Strokes one path with one Paint and leaves the drawing itself to a shape. touchDown starts the
 * path and sets both end points to the down point, touchMove extends it through the midpoints and
 * touchUp ends it. draw and redraw both go through the shape given to setShape, so that call must
 * come first. Subclasses change the public paint after this constructor has run.
 */
package com.alvenia.einksdk.wkpaintview.pen;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.alvenia.einksdk.wkpaintview.interfaces.Shapable;
import com.alvenia.einksdk.wkpaintview.interfaces.ShapesInterface;
import com.alvenia.einksdk.wkpaintview.interfaces.ToolInterface;
import com.alvenia.einksdk.wkpaintview.view.SerPath;
import com.alvenia.einksdk.wkpaintview.view.SerPoint;

/**
 * A pen that strokes its path with one paint: the pen colour and style, round ends, and the pen
 * size times the view's x scale as width. The curve is smoothed as PathManager builds it: each
 * previous point is a control point and the midpoints are the anchors.
 */
public class BasePen implements ToolInterface, Shapable {
    public Paint paint;
    protected Path path = new Path();
    private PenProp penProp;
    private Matrix matrix = new Matrix();
    private ShapesInterface shape;
    private EndPoints endPoints = new EndPoints();
    private float lastX, lastY;

    public BasePen(PenProp penProp) {
        this.penProp = penProp;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(penProp.getColor());
        paint.setStyle(penProp.getStyle());
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // This is the unscaled pen size; setMatrix later replaces it with the size times the
        // matrix's x scale.
        paint.setStrokeWidth(penProp.getSize());
    }

    @Override
    public void touchDown(Canvas canvas, float x, float y, float pressure) {
        path.moveTo(x, y);
        setFirstLastPoint(x, y, x, y);
        lastX = x;
        lastY = y;
    }

    @Override
    public void touchMove(Canvas canvas, float x, float y, float pressure) {
        // Example: with the last point (0, 0) and the new point (10, 4), the segment ends at the
        // midpoint (5, 2) with (0, 0) as its control. The stretch up to the new point is drawn
        // only by the next move or by touchUp.
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        endPoints.lastX = lastX = x;
        endPoints.lastY = lastY = y;
    }

    @Override
    public void touchUp(Canvas canvas, float x, float y, float pressure) {
        // A straight segment runs from the last midpoint to the pen-up point, so the stroke
        // reaches the place where the pen lifted.
        path.lineTo(x, y);
        endPoints.lastX = lastX = x;
        endPoints.lastY = lastY = y;
    }

    @Override
    public void draw(Canvas canvas) {
        // shape starts out null, so it must be set before draw is called.
        shape.draw(canvas, paint);
    }

    /**
     * The path is already set from the stored points; the end points are set here, mapped by m,
     * for the shapes drawn from them.
     */
    @Override
    public void redraw(Canvas canvas, SerPath serPath, Matrix m) {
        SerPoint first = serPath.points.get(0);
        SerPoint last = serPath.points.get(serPath.points.size() - 1);
        float[] pts = {first.x, first.y, last.x, last.y};
        // The stored points are in canvas coordinates and are mapped to the view first; the list
        // must hold at least one point.
        m.mapPoints(pts);
        setFirstLastPoint(pts[0], pts[1], pts[2], pts[3]);
        draw(canvas);
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public void setPath(Path path) {
        this.path = path;
    }

    @Override
    public void setShape(ShapesInterface shape) {
        this.shape = shape;
    }

    @Override
    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        float[] values = new float[9];
        matrix.getValues(values);
        // Only MSCALE_X is read: a size of 5 with an x scale of 2 gives a width of 10, and the y
        // scale is not used.
        paint.setStrokeWidth(penProp.getSize() * values[Matrix.MSCALE_X]);
    }

    public Matrix getMatrix() {
        return matrix;
    }

    @Override
    public EndPoints getFirstLastPoint() {
        return endPoints;
    }

    @Override
    public void setFirstLastPoint(float firstX, float firstY, float lastX, float lastY) {
        // touchMove and touchUp change only the last point, so the first point stays the down
        // point for the whole stroke.
        endPoints.firstX = firstX;
        endPoints.firstY = firstY;
        endPoints.lastX = lastX;
        endPoints.lastY = lastY;
    }

    public PenProp getPenProp() {
        return penProp;
    }

    public int getPenColor() {
        return penProp.getColor();
    }

    public float getPenSize() {
        return penProp.getSize();
    }

    public float getPenEdgeWidth() {
        return penProp.getEdgeWidth();
    }

    public float getLastX() {
        return lastX;
    }

    public void setLastX(float lastX) {
        this.lastX = lastX;
    }

    public float getLastY() {
        return lastY;
    }

    public void setLastY(float lastY) {
        this.lastY = lastY;
    }
}
