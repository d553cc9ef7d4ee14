/*
 * Draws pressure-sensitive strokes by stamping dabs at fixed arc-length steps along the inherited
 * path, each sized and faded by pressure interpolated between the previous and the current point.
 * touchDown, touchMove and touchUp extend the path through the base class and then call drawDabs,
 * which resumes from lengthOffset so each stretch is stamped once; redraw replays a stored SerPath
 * through drawStroke the same way. A dab is a circle when penBitmapRes is empty, otherwise a
 * texture tinted to the pen color. touchUp recycles the texture and the next touchDown or redraw
 * reloads it, while matrixValues caches the base matrix so widths and spacing follow its x scale.
 */
package com.alvenia.einksdk.wkpaintview.pen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.alvenia.einksdk.wkpaintview.interfaces.PressurePenInterface;
import com.alvenia.einksdk.wkpaintview.view.PathUtils;
import com.alvenia.einksdk.wkpaintview.view.SerPath;
import com.alvenia.einksdk.wkpaintview.view.SerPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PressurePen extends BasePen implements PressurePenInterface {
    /**
     * Pointed at the whole path on each drawDabs call, so its length is the stroke's total arc
     * length so far.
     */
    PathMeasure pathMeasure;

    private Bitmap penBitmap;
    private float bitmapWidth = 0, bitmapHeight = 0;
    /**
     * Arc length already stamped in the current stroke. It is reset to 0 on touchUp and redraw so
     * the next path is measured from its start.
     */
    private float lengthOffset = 0;
    /**
     * Snapshot of the base matrix, refreshed by initState, touchMove and the width getters;
     * getScaleX reads MSCALE_X from it.
     */
    private float[] matrixValues = new float[9];
    private float[] tempMatrixValues = new float[9];
    private Paint dabPaint;
    /**
     * Distance between dab centers before scaling by getScaleX; subclass constructors replace it
     * after super().
     */
    private float spacing = 1.5f;
    private int alpha = 255;
    /**
     * the pressure of last drawn point.
     */
    private float pressure = 0.1f;

    protected String penBitmapRes = "";

    private int filterResId = 0;

    private Context context;

    /**
     * touchUp draws a single tip only when no dab was stamped, as on a tap. touchDown clears it
     * after its own drawDabs call.
     */
    private boolean dabsDrawn = false;
    private int pointCount = 0;


    public PressurePen(Context context, PenProp penProp) {
        super(penProp);
        this.context = context;
        // Order matters here: the call reaches any subclass override, which fixes penBitmapRes
        // before loadPenBitmap reads it.
        setFilterBitmapRes(penBitmapRes);
        loadPenBitmap(penBitmapRes);
        // The inherited paint is made fully transparent; visible marks are drawn with dabPaint.
        paint.setAlpha(0);
        dabPaint = new Paint();
        dabPaint.setAlpha(alpha);
        dabPaint.setColor(penProp.getColor());
        dabPaint.setDither(true);
        dabPaint.setAntiAlias(true);
        dabPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        dabPaint.setStrokeJoin(Paint.Join.ROUND);
        dabPaint.setStrokeCap(Paint.Cap.ROUND);
        pathMeasure = new PathMeasure();
        // Caches the base matrix before any width or spacing is computed.
        initState();
    }

    public void initState() {
        super.getMatrix().getValues(matrixValues);
    }

    @Override
    public String toString() {
        return getPenProp().toString();
    }

    /**
     * Reads resName as a classpath resource and decodes it, then tints it with maskBitmap. A
     * missing or undecodable resource logs an error and leaves penBitmap null.
     */
    private void loadPenBitmap(String resName) {
        if (resName == null || resName.equals("")) {
            return;
        }
        // The bitmap is loaded only while penBitmap is null: at construction and after touchUp
        // recycled it.
        if (penBitmap == null) {
            InputStream is = this.getClass().getResourceAsStream(resName);
            if (is == null) {
                Log.e("PressurePen", "penRes = " + resName);
                Log.e("PressurePen", "is == null, can not get file asset for pen bitmap res");
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (bitmap == null) {
                Log.e("PressurePen", "mBitmap == null, can not get file asset for pen bitmap res");
                return;
            }
            // drawTip and drawDabs scale the texture by these sizes so its width and height match
            // the dab width.
            penBitmap = maskBitmap(bitmap);
            bitmapWidth = penBitmap.getWidth();
            bitmapHeight = penBitmap.getHeight();
        }
    }


    /**
     * Fills a new ARGB_8888 bitmap with the pen color, then draws the input with DST_IN, so the
     * color remains only where the input has alpha. The tint is fixed at load time and picks up a
     * new pen color only after touchUp recycles the bitmap and it is loaded again.
     */
    public Bitmap maskBitmap(Bitmap inputBitmap) {
        int width, height;
        width = inputBitmap.getWidth();
        height = inputBitmap.getHeight();
        Bitmap dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawColor(super.getPenColor());
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(inputBitmap, 0, 0, paint);

        return dstBitmap;
    }

    @Override
    public void touchDown(Canvas canvas, float x, float y, float pressure) {
        // touchUp recycles the texture, so a later stroke with this pen loads it again.
        loadPenBitmap(penBitmapRes);
        // The base class extends the path first so that drawDabs can measure the new point.
        super.touchDown(canvas, x, y, pressure);
        drawDabs(canvas, pressure);
        // Stored after drawDabs, because drawDabs ramps from the stored previous pressure to the
        // new one; storing it first would flatten that ramp.
        setPressure(pressure);
        pointCount++;
        dabsDrawn = false;
    }

    @Override
    public void touchMove(Canvas canvas, float x, float y, float pressure) {
        super.touchMove(canvas, x, y, pressure);
        // Refreshed on every move so dab spacing follows zoom changes made during the stroke.
        getMatrix().getValues(matrixValues);
        drawDabs(canvas, pressure);
        setPressure(pressure);
        pointCount++;
    }

    @Override
    public void touchUp(Canvas canvas, float x, float y, float pressure) {
        super.touchUp(canvas, x, y, pressure);
        if (!dabsDrawn) {
            drawTip(canvas, pressure);
        }

        // Pressure 0 tapers the final dabs toward getMinWidth and the prop's alphaLimit.
        drawDabs(canvas, 0);
        if (penBitmap != null)
            penBitmap.recycle();
        penBitmap = null;
        lengthOffset = 0;
        pointCount = 0;

    }

    /**
     * Stamps one mark centered on the last point. The circle radius is a quarter of the scaled
     * width (pen size 8 at scale 1 gives radius 2), and the texture spans the full scaled width on
     * both axes.
     */
    private void drawTip(Canvas canvas, float pressure) {
        if (penBitmapRes.equals("")) {
            canvas.drawCircle(super.getLastX(), super.getLastY(), 0.5f * getScaledWidth() / 2, dabPaint);
        } else {
            Matrix matrix = new Matrix();
            matrix.postTranslate(super.getLastX(), super.getLastY());
            matrix.getValues(tempMatrixValues);

            matrix.postScale(getScaledWidth() * 1f / bitmapWidth, 1f * getScaledWidth() / bitmapHeight, tempMatrixValues[Matrix.MTRANS_X], tempMatrixValues[Matrix.MTRANS_Y]);
            // Applied to the bitmap right to left: center it on the origin, move it to the last
            // point, then scale it about that point.
            matrix.preTranslate(-bitmapWidth / 2, -bitmapHeight / 2);

            canvas.drawBitmap(penBitmap, matrix, dabPaint);
        }
    }

    /**
     * Linear from getMinWidth at pressure 0 to getScaledWidth at 1; for example, edge width 2,
     * size 10, scale 1 and pressure 0.5 give 6.
     */
    private float interpolateWidth(float pressure) {
        return getMinWidth() + (getScaledWidth() - getMinWidth()) * pressure;
    }

    /**
     * Linear from alphaLimit at pressure 0 to the prop alpha at 1, then rounded; for example,
     * limit 50, alpha 250 and pressure 0.25 give 100.
     */
    private int interpolateAlpha(float pressure) {
        return Math.round((getPenProp().getAlphaLimit() + (getPenProp().getAlpha() - getPenProp().getAlphaLimit()) * pressure));
    }


    /**
     * Stamps dabs over the stretch of path not yet covered, from lengthOffset on, one every
     * spacing times the x scale.
     */
    private void drawDabs(Canvas canvas, float pressure) {

        float prevPressure = getPressure();
        pathMeasure.setPath(path, false);
        // Example: length 30, offset 20, spacing 2, scale 1 give round(10/2)=5 dabs at 20, 22 …
        // 28. A leftover under half a spacing rounds to 0 and returns without moving lengthOffset,
        // so it carries into the next call.
        int step = Math.round((pathMeasure.getLength() - lengthOffset) / (spacing * getScaleX()));
        if (step == 0)
            return;
        // Dab i uses prev - i*delta, so the last dab stops one step short of the target pressure.
        float deltaPressure = (prevPressure - pressure) / step;
        Matrix matrix = new Matrix();
        for (int i = 0; i < step; i++) {
            // The flags place the dab at that distance and turn it to the path tangent.
            pathMeasure.getMatrix(lengthOffset + spacing * getScaleX() * i, matrix, PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG);
            matrix.getValues(tempMatrixValues);
            dabPaint.setAlpha(interpolateAlpha(prevPressure - i * deltaPressure));
            if (penBitmapRes.equals("")) {
                canvas.drawCircle(tempMatrixValues[Matrix.MTRANS_X], tempMatrixValues[Matrix.MTRANS_Y], interpolateWidth(prevPressure - i * deltaPressure) / 2, dabPaint);
            } else {
                if (this instanceof PencilPen)
                    matrix.preRotate(((int) tempMatrixValues[Matrix.MTRANS_X] * (int) tempMatrixValues[Matrix.MTRANS_Y]) % 360);//for pencil Pen
                // Scales about the dab center so the texture spans the interpolated width, then
                // centers the bitmap on that point.
                matrix.postScale(interpolateWidth(prevPressure - i * deltaPressure) / bitmapWidth, interpolateWidth(prevPressure - i * deltaPressure) / bitmapHeight, tempMatrixValues[Matrix.MTRANS_X], tempMatrixValues[Matrix.MTRANS_Y]);
                matrix.preTranslate(-bitmapWidth / 2, -bitmapHeight / 2);
                canvas.drawBitmap(penBitmap, matrix, dabPaint);
            }
            dabsDrawn = true;
        }
        // Jumps to the full length rather than past the last dab, so the next call places its
        // first dab at the current end.
        lengthOffset = pathMeasure.getLength();

    }

    /**
     * Rebuilds the path from stored points and stamps dabs after each segment, using the same
     * pressure order as the touch events. The points are copied first, so buildBezierStrings works
     * on a fresh SerPath rather than the caller's.
     */
    protected void drawStroke(Canvas canvas, SerPath serPath, Matrix m) {
        path.reset();
        ArrayList<SerPoint> points = new ArrayList<>();
        for (int i = 0; i < serPath.points.size(); i++) {
            points.add(new SerPoint(serPath.points.get(i).x, serPath.points.get(i).y, serPath.points.get(i).pressure));
        }
        serPath = new SerPath(points);

        PathUtils.buildBezierStrings(serPath, m);
        int lineNum = serPath.points.size();
        // Needs at least one point.
        SerPoint p = serPath.points.get(0);
        path.moveTo(p.x, p.y);
        setPressure(p.getPressure());

        // Paths of up to two points draw a single tip at the second point and need that point to
        // exist.
        if (lineNum <= 2) {
            p = serPath.points.get(1);
            path.moveTo(p.x, p.y);

            super.setLastX(p.x);
            super.setLastY(p.y);
            drawTip(canvas, 1.0f);
        } else {
            float lx = p.x, ly = p.y, cx, cy, nx = 0, ny = 0;
            for (int i = 1; i < lineNum - 1; i++) {
                p = serPath.points.get(i);
                cx = lx;
                cy = ly;
                nx = p.x;
                ny = p.y;
                float pre = serPath.points.get(i).getPressure();
                // The previous raw point is the control and the midpoint toward the current one is
                // the end; for example, (0,0),(10,0),(10,10) give quadTo(0,0,5,0) and then
                // lineTo(10,10).
                path.quadTo(cx, cy, (cx + nx) / 2, (cy + ny) / 2);
                lx = p.x;
                ly = p.y;
                drawDabs(canvas, pre);
                setPressure(pre);
            }
            p = serPath.points.get(lineNum - 1);
            path.lineTo(p.x, p.y);
            drawDabs(canvas, p.getPressure());
        }
    }

    public float getPressure() {
        return pressure;
    }

    /**
     * Holds the pressure that the next drawDabs ramps from.
     */
    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void redraw(Canvas canvas, SerPath serPath, Matrix m) {
        super.draw(canvas);
        // Reloads the texture, which touchUp may have recycled, and restarts arc length because
        // drawStroke builds a new path.
        loadPenBitmap(penBitmapRes);
        lengthOffset = 0;
        drawStroke(canvas, serPath, m);
    }

    /**
     * Refreshes matrixValues first so the width follows the current x scale; for example, pen size
     * 8 at scale 2 gives 16.
     */
    private float getScaledWidth() {
        super.getMatrix().getValues(matrixValues);
        return getScaleX() * getPenSize();
    }

    private float getMinWidth() {
        super.getMatrix().getValues(matrixValues);
        return getScaleX() * getPenEdgeWidth();
    }

    /**
     * Returns the cached value, so callers that need the current scale refresh matrixValues first.
     */
    private float getScaleX() {
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Takes effect from the next drawDabs call.
     */
    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    /**
     * set texture alpha
     * 0 - not displayed
     * 255 - opaque
     * -1 - not hava effct
     */
    @Override
    public void setPenAlpha(int alpha) {
        // -1 leaves the alpha unchanged. drawDabs still replaces dabPaint's alpha per dab with
        // interpolateAlpha.
        if (alpha != -1) {
            this.alpha = alpha;
            dabPaint.setAlpha(alpha);
        }
    }



    @Override
    public void setFilterBitmapRes(int bitmapRes) {
        filterResId = bitmapRes;
    }

    /**
     * Stores a copy. An empty string selects circle dabs, and subclasses override this to fix
     * their texture.
     */
    @Override
    public void setFilterBitmapRes(String bitmapRes) {
        penBitmapRes = new String(bitmapRes);
    }
}
