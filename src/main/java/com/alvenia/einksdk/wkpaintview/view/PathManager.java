/*
 * Strokes enter either through startPath, addPoint and finishPath, which build one SerPath and
 * store its points in canvas coordinates by undoing the view matrix, or through addPath. Undo and
 * redo move paths between the paths list and the undonePaths stack, and undoCount caps undos at
 * undoLimit. Each apply method walks the list, acts only on paths whose status carries its mark,
 * resets them to 2, then resets the undo count and clears the redo stack. createPath and
 * rebuildTools turn stored points back into drawable tools through the view, and serializeSelected
 * writes the selected paths as a byte record.
 */
package com.alvenia.einksdk.wkpaintview.view;

import android.graphics.Matrix;
import android.graphics.Path;
import android.util.Log;

import com.alvenia.einksdk.wkpaintview.parser.PathParser;
import com.alvenia.einksdk.wkpaintview.interfaces.Shapable;
import com.alvenia.einksdk.wkpaintview.interfaces.ToolInterface;
import com.alvenia.einksdk.wkpaintview.pen.PenProp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the committed strokes, the undo and redo stacks and the canvas size. Each path's status
 * field works as a state flag: 2 normal, 4 dropped by applyDeletion, 8/16/32 waiting for
 * move/rotate/scale, 128 read by serializeSelected and applySelection.
 */
public class PathManager {

    /**
     * Gates the PathInfo log lines in rebuildTools and the apply methods; the line in createPath
     * logs regardless.
     */
    private static boolean logEnabled;

    static {
        logEnabled = false;
    }

    /**
     * Null until the first startPath, so calling addPoint or finishPath before that throws a
     * NullPointerException.
     */
    private SerPath currentPath;
    protected FileHeader serHeader = new FileHeader();
    protected CanvasInfo canvasInfo = new CanvasInfo();
    private ArrayList<SerPath> paths = new ArrayList<>();
    int defaultState = 1;
    private WkPaintView view = null;
    private int undoLimit = 20;
    /**
     * Counts undos since the last reset; at 20, canUndo refuses even if paths remain, and each
     * redo lowers it by one.
     */
    private int undoCount = 0;
    protected ArrayList<SerPath> undonePaths = new ArrayList();
    /**
     * Shared by startPath and by addPath when a path's layerIndex is -1, so ids from either entry
     * point rise from one counter.
     */
    private int nextPathId = 0;

    /**
     * The view size is copied once here; a later resize of the view is not seen unless the size is
     * set again.
     */
    protected void setView (WkPaintView view) {
        this.view = view;
        canvasInfo.setWidth(view.getWidth());
        canvasInfo.setHeight(view.getHeight());
    }

    /**
     * Returns the new list size, which is the path's 1-based position, e.g. 1 for the first path
     * added; undo state is left untouched.
     */
    protected int addPath(SerPath path) {
        //set path id
        if (-1 == path.getLayerIndex()) {
           path.setLayerIndex(nextPathId++);
        }
        this.paths.add(path);
        return this.paths.size();
    }

    protected SerPath getCurrentPath() {
        return this.currentPath;
    }

    public ArrayList<SerPath> getPaths(){
        return this.paths ;
    }

    public int getCanvasWidth() {
        return canvasInfo.getWidth();
    }

    public void setCanvasWidth(int width) {
        canvasInfo.setWidth( width);
    }

    public int getCanvasHeight() {
        return canvasInfo.getHeight();
    }

    public void setCanvasHeight(int height) {
        canvasInfo.setHeight( height);
    }

    @Override
    public int hashCode() {
        int result = 0;
        for (SerPath p: this.paths) {
            result += p.hashCode();
        }
        return result;
    }

    public int getPathCount() {
        return paths.size();
    }

    /**
     * The new path stays outside the paths list until finishPath adds it.
     */
    protected void startPath(SerPoint serPoint, PenProp penProp) {
        this.currentPath = new SerPath();
        this.currentPath.layerIndex = nextPathId++;
        this.currentPath.status = 2;
        this.currentPath.points.add(serPoint);
        this.currentPath.setSettings(penProp);
    }

    protected void addPoint(SerPoint point) {
        this.currentPath.points.add(point);
    }

    /**
     * The end point is cloned so later changes to the caller's point do not reach the stored path;
     * if cloning fails, that point is skipped but the path is still stored. applyMatrix then
     * converts the screen coordinates into canvas coordinates before the path joins the list.
     */
    protected void finishPath(SerPoint serPoint, ToolInterface tool, Matrix matrix) {
        this.currentPath.tool = tool;
        try {
            this.currentPath.points.add((SerPoint)serPoint.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        this.applyMatrix(this.currentPath, matrix);
        this.paths.add(this.currentPath);
    }

    /**
     * Takes the newest path off the list and pushes it on the redo stack.
     */
    protected void undo() {
        if (this.canUndo()) {
            SerPath path = this.paths.get(this.paths.size() - 1);
            this.undonePaths.add(path);
            this.paths.remove(this.paths.size() - 1);
            ++this.undoCount;
        }
    }

    /**
     * The redo stack is last-in-first-out, so the most recently undone path comes back first.
     */
    protected void redo() {
        if (this.canRedo()) {
            SerPath path = this.undonePaths.get(this.undonePaths.size() - 1);
            this.paths.add(path);
            this.undonePaths.remove(this.undonePaths.size() - 1);
            --this.undoCount;
        }
    }

    protected boolean canUndo() {
        return this.paths.size() > 0 && this.undoCount < this.undoLimit;
    }

    protected boolean canRedo() {
        return this.undonePaths.size() > 0;
    }

    protected void resetUndoCount() {
        this.undoCount = 0;
    }

    protected void clearRedoStack() {
        this.undonePaths.clear();
    }

    @Override
    public String toString() {
        return "canUndo" + this.canUndo();
    }

    /**
     * Shape 1 gives a smoothed curve that needs at least 3 points, otherwise an empty Path. Each
     * previous point is a control point and the midpoints are the anchors. For
     * (0,0),(10,0),(20,10): moveTo(0,0), quadTo(0,0,5,0), lineTo(20,10). Shape 2 draws a straight
     * line from the first to the last point, and an empty point list throws. Any other shape
     * returns an empty Path.
     */
    protected Path createPath(SerPath sp) {
        Path path = new Path();
        if (1 == sp.getShape()) {
            path = new Path();
            int size = sp.points.size();
            SerPoint temp;
            float mx, my;
            if (size >= 3) {
                temp = sp.points.get(0);
                mx = temp.x;
                my = temp.y;
                path.moveTo(temp.x, temp.y);
                for (int q = 1; q < size - 1; ++q) {
                    temp = sp.points.get(q);
                    // Calculate mid-point
                    float ex = (temp.x + mx) / 2;
                    float ey = (temp.y + my) / 2;
                    path.quadTo(mx, my, ex, ey);
                    mx = temp.x;
                    my = temp.y;
                }
                // The second-to-last point, already the pending control point, is not used again:
                // the curve ends with a straight segment from the last midpoint to the final
                // point.
                temp = sp.points.get(size - 1);
                path.lineTo(temp.x, temp.y);
            }
        } else if (2 == sp.getShape()) {
            Log.i("PathInfo", "WkPaintView.PEN_SHAPE.LINE == sp.getPenShape()");
            SerPoint startPoint = sp.points.get(0);
            SerPoint endPoint = sp.points.get(sp.points.size() - 1);
            path = new Path();
            path.moveTo(startPoint.x, startPoint.y);
            path.lineTo(endPoint.x,endPoint.y);
        }

        return path;
    }

    /**
     * Needs setView first, because each path gets a fresh pen from the view's createNewPen. Shape
     * 1 receives a full Path, and every other shape receives only its first and last points, so a
     * path with no points throws there.
     */
    protected void rebuildTools() {
        long start = System.currentTimeMillis();
        if (logEnabled) {
            Log.i("PathInfo", "mSerPaths.size() = " + this.paths.size());
        }

        Iterator<SerPath> itr = this.paths.iterator();
        while(itr.hasNext()) {
            SerPath serPath = itr.next();
            ToolInterface tool = this.view.createNewPen(serPath.getSettings());
            if (1 ==  serPath.getSettings().getShape()) {
                Path path = createPath(serPath);
                ((Shapable) tool).setPath(path);
            } else {
                float firstX = serPath.points.get(0).x , firstY = serPath.points.get(0).y;
                float lastX = serPath.points.get(serPath.points.size() - 1).x , lastY = serPath.points.get(serPath.points.size() - 1).y;
                ((Shapable) tool).setFirstLastPoint(firstX, firstY, lastX, lastY);
            }
            serPath.tool = tool;

        }

        if (logEnabled) {
            Log.i("PathInfo", "transfer time = " + (System.currentTimeMillis() - start));
        };
    }

    /**
     * Builds a new list without the status-4 paths and resets each survivor to 2, which also
     * clears any pending move, rotate, scale or selection mark. The field then refers to that new
     * list, so a list obtained earlier from getPaths keeps the old contents.
     */
    protected synchronized void applyDeletion() {
        ArrayList<SerPath> paths = new ArrayList<>();
        int i = 0;

        Iterator<SerPath> itr = this.paths.iterator();
        while(itr.hasNext()) {
            SerPath serPath = itr.next();
            if(serPath.status != 4){
                serPath.status = 2;
                paths.add(serPath);
            }
            i++;
        }
        this.paths = paths;
        canvasInfo.mode = 4;
        if (logEnabled) {
            Log.i("PathInfo", "updateDelete");
        }
        resetUndoCount();
        clearRedoStack();
    }

    /**
     * Selected paths go from 128 to 1, the same value as defaultState; every other status is kept.
     */
    protected synchronized void applySelection() {
        Iterator<SerPath> itr = this.paths.iterator();
        while(itr.hasNext()) {
            SerPath serPath = itr.next();
            if(serPath.status == 128){
                serPath.status = 1;
            }
        }
        if (logEnabled) {
            Log.i("PathInfo", "updateSelect");
        }
        resetUndoCount();
        clearRedoStack();
    }

    /**
     * dx and dy arrive in view pixels and are divided by the view's X scale for the stored points,
     * e.g. scale 2 and dx 10 move each point by 5, while the tool's Path is offset by the unscaled
     * 10.
     */
    protected void applyMove(float dx, float dy) {
        float[] fs = new float[9];
        this.view.getViewMatrixValues(fs);
        float scale = fs[Matrix.MSCALE_X];
        // convert the view offset into path coordinates for the points
        float scaledDx = dx / scale;
        float scaledDy = dy / scale;
        Iterator<SerPath> itr = this.paths.iterator();

        while(true) {
            SerPath serPath;
            do {
                // When the list runs out, the undo count is reset and the redo stack cleared, then
                // the method returns.
                if (!itr.hasNext()) {
                    this.resetUndoCount();
                    this.clearRedoStack();
                    if (logEnabled) {
                        Log.i("PathInfo", "updateMove");
                    }

                    return;
                }

                serPath = itr.next();
            } while(serPath.status != 8);

            serPath.status = 2;
            // With both deltas zero, only the status flag changes, which is how
            // applyPendingTransform settles a pending move without moving anything.
            if (0.0F != scaledDx || 0.0F != scaledDy) {
                Iterator<SerPoint> itrPoints = serPath.points.iterator();

                while(itrPoints.hasNext()) {
                    SerPoint sp = itrPoints.next();
                    sp.x += scaledDx;
                    sp.y += scaledDy;
                }

                Path nPath = ((Shapable) serPath.tool).getPath();
                nPath.offset(dx, dy);
            }
        }
    }

    /**
     * Each point is mapped into view space with the view's translation and X scale, rotated about
     * (rx, ry) there, then mapped back. With da negated, a point 10 to the right of the center at
     * da 90 lands 10 below it, a clockwise turn on a y-down screen.
     */
    protected void applyRotate(float rx, float ry, double da) {
        da = -da;
        float[] fs = new float[9];
        this.view.getViewMatrixValues(fs);
        float offsetX = fs[Matrix.MTRANS_X];
        float offsetY = fs[Matrix.MTRANS_Y];
        float scale = fs[Matrix.MSCALE_X];
        Iterator<SerPath> itr = this.paths.iterator();

        while(true) {
            SerPath serPath;
            do {
                if (!itr.hasNext()) {
                    this.resetUndoCount();
                    this.clearRedoStack();
                    if (logEnabled) {
                        Log.i("PathInfo", "updateRoate");
                    }

                    return;
                }

                serPath = itr.next();
            } while(serPath.status != 16);

            serPath.status = 2;
            // A zero angle only clears the status flag, as applyPendingTransform passes.
            if (0.0D != da) {
                Iterator<SerPoint> itrPoints = serPath.points.iterator();

                while(itrPoints.hasNext()) {
                    SerPoint sp = itrPoints.next();
                    transformPoint(sp, offsetX, offsetY, scale);
                    float px = sp.x;
                    float py = sp.y;
                    double dx = px - rx;
                    double dy = py - ry;
                    double rad = 0.0D;
                    rad = (float) Math.toRadians(da);
                    px = (float)(dx * Math.cos(rad) + dy * Math.sin(rad) + rx);
                    py = (float)(Math.cos(rad) * dy + -dx * Math.sin(rad) + ry);
                    sp.x = px;
                    sp.y = py;
                    inverseTransformPoint(sp, offsetX, offsetY, scale);
                }

                // The tool's Path is rebuilt from the moved points instead of being transformed in
                // place.
                Path nPath = createPath(serPath);
                ((Shapable) serPath.tool).setPath(nPath);
            }
        }
    }

    /**
     * Points are scaled about (cx, cy) in view space, e.g. cx 100 and scaleX 2 send x 110 to 120,
     * then mapped back into canvas coordinates.
     */
    protected void applyScale(float cx, float cy, float scaleX, float scaleY) {
        float[] fs = new float[9];
        this.view.getViewMatrixValues(fs);
        float offsetX = fs[Matrix.MTRANS_X];
        float offsetY = fs[Matrix.MTRANS_Y];
        float scale = fs[Matrix.MSCALE_X];
        Iterator<SerPath> itr = this.paths.iterator();

        while(true) {
            SerPath serPath;
            do {
                if (!itr.hasNext()) {
                    this.resetUndoCount();
                    this.clearRedoStack();
                    if (logEnabled) {
                        Log.i("PathInfo", "updateScale");
                    }

                    return;
                }

                serPath = itr.next();
            } while(serPath.status != 32);

            serPath.status = 2;
            // The points are left alone only when both factors are 0, as applyPendingTransform
            // passes; if just one is 0, points collapse onto that axis through the center.
            if (0.0F != scaleX || 0.0F != scaleY) {
                Iterator<SerPoint> itrPoints = serPath.points.iterator();

                while(itrPoints.hasNext()) {
                    SerPoint sp = itrPoints.next();
                    transformPoint(sp, offsetX, offsetY, scale);
                    float x = sp.x;
                    float y = sp.y;
                    x = (x - cx) * scaleX + cx;
                    y = (y - cy) * scaleY + cy;
                    sp.x = x;
                    sp.y = y;
                    inverseTransformPoint(sp, offsetX, offsetY, scale);
                }

                Path nPath = createPath(serPath);
                ((Shapable) serPath.tool).setPath(nPath);
            }
        }
    }

    /**
     * Turns view coordinates into canvas coordinates using one scale for both axes, e.g. scale 2
     * and ox 10 send x 30 to 10.
     */
    protected static void inverseTransformPoint(SerPoint sp, float ox, float oy, float scale) {
        float x = sp.x;
        float y = sp.y;
        x = x / scale - ox / scale;
        y = y / scale - oy / scale;
        sp.x = x;
        sp.y = y;
    }

    /**
     * The exact inverse of inverseTransformPoint: scale 2 and ox 10 send x 10 back to 30.
     */
    protected static void transformPoint(SerPoint sp, float ox, float oy, float scale) {
        float x = sp.x;
        float y = sp.y;
        x = x * scale + ox;
        y = y * scale + oy;
        sp.x = x;
        sp.y = y;
    }

    /**
     * Only the X scale and the translation are read, so rotation or skew entries in the matrix
     * have no effect; an identity-like matrix skips the loop.
     */
    private void applyMatrix(SerPath sp, Matrix matrix) {
        float[] fs = new float[9];
        matrix.getValues(fs);
        float offsetX = fs[Matrix.MTRANS_X];
        float offsetY = fs[Matrix.MTRANS_Y];
        float scale = fs[Matrix.MSCALE_X];
        if (1.0F != scale || offsetX != 0.0F || offsetY != 0.0F) {
            Iterator<SerPoint> itrPoints = sp.points.iterator();

            while(itrPoints.hasNext()) {
                SerPoint point = itrPoints.next();
                inverseTransformPoint(point, offsetX, offsetY, scale);
            }

        }
    }

    /**
     * Works in the opposite direction to applyMatrix, mapping stored canvas points into view
     * coordinates.
     */
    public static void applyMatrixTo(SerPath sp, Matrix matrix) {
        float[] fs = new float[9];
        matrix.getValues(fs);
        float offsetX = fs[Matrix.MTRANS_X];
        float offsetY = fs[Matrix.MTRANS_Y];
        float scale = fs[Matrix.MSCALE_X];
        if (1.0F != scale || offsetX != 0.0F || offsetY != 0.0F) {
            Iterator<SerPoint> itrPoints = sp.points.iterator();

            while(itrPoints.hasNext()) {
                SerPoint point = itrPoints.next();
                transformPoint(point, offsetX, offsetY, scale);
            }

        }
    }

    /**
     * nextPathId, currentPath and the canvas size keep their values, so new ids continue from the
     * old count.
     */
    public void reset() {
        this.paths = new ArrayList<SerPath>() ;
        this.undonePaths.clear();
        this.undoCount = 0;
    }

    /**
     * Passes zero arguments so marked paths only return to status 2 without moving, while the undo
     * count is still reset and the redo stack cleared.
     */
    protected void applyPendingTransform() {
        if (view != null) {
            switch (view.mStateMachine) {
                case WkPaintView.STATE_MOVE:
                    applyMove(0, 0);
                    break;
                case WkPaintView.STATE_ROTATE:
                    applyRotate(0, 0, 0);
                    break;
                case WkPaintView.STATE_SCALE:
                    applyScale(0, 0, 0, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Parsing is handed to a new PathParser, which receives this manager.
     */
    public void load (String content) {
        PathParser parser = new PathParser();
        parser.parse(content, this);
    }

    /**
     * Collects clones of the paths marked 128, settles any pending transform, then writes the file
     * header and a canvas record with the selection count and mode 1. Each clone's points are
     * shifted by subtracting the offsets, e.g. modifyX 50 moves x 120 to 70, before the clone
     * writes itself.
     */
    public byte[] serializeSelected(float modifyX, float modifyY) {
        ArrayList<SerPath> selecteds = new ArrayList<>();
        Iterator<SerPath> itr = this.paths.iterator();
        while(itr.hasNext()) {
            SerPath serPath = itr.next();
            if (serPath.status == 128) {
                try {
                    selecteds.add((SerPath) serPath.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }

        int pathSize = selecteds.size();
        applyPendingTransform();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        serHeader.FORMAT_VERSION = FileHeader.VERSION;
        serHeader.sequence = pathSize;
        serHeader.write(dos);
        canvasInfo.writeHeader(dos, pathSize, 1);
        for (int i = 0; i < pathSize; ++i) {
            for(int j = 0; j <selecteds.get(i).points.size(); j++){
                selecteds.get(i).points.get(j).x -= modifyX;
                selecteds.get(i).points.get(j).y -= modifyY;
            }
            // A write error on one path is printed and the loop moves on to the next path.
            try { selecteds.get(i).writeTo(dos); } catch (java.io.IOException e) { e.printStackTrace(); }
        }
        return bos.toByteArray();
    }
}
