/*
 * Records pen input as serializable strokes in a PathManager and renders them onto an offscreen
 * ARGB bitmap, which onDraw copies to the screen with the live stroke or selection preview on top.
 * onTouchEvent filters pointers by tool type and pen mode, then routes them by mStateMachine:
 * drawing goes through the current pen tool and appends points to the manager, erasing tags hit
 * strokes with status 4 and rebuilds the bitmap when the pen lifts, and rectangle selection tags
 * strokes and hands them to a move, rotate or scale view layer. View matrix changes redraw the
 * bitmap and hold the view in STATE_MATRIX until a background thread sees the matrix settle and
 * posts back to a Handler. The bitmap only exists after onSizeChanged, so setPathInfo does nothing
 * until the first layout.
 */
package com.alvenia.einksdk.wkpaintview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.alvenia.einksdk.wkpaintview.interfaces.PaintViewHolder;
import com.alvenia.einksdk.wkpaintview.interfaces.Shapable;
import com.alvenia.einksdk.wkpaintview.interfaces.ShapesInterface;
import com.alvenia.einksdk.wkpaintview.interfaces.ToolInterface;
import com.alvenia.einksdk.wkpaintview.pen.BasePen;
import com.alvenia.einksdk.wkpaintview.pen.BlurPen;
import com.alvenia.einksdk.wkpaintview.pen.BubblePen;
import com.alvenia.einksdk.wkpaintview.pen.EraserPen;
import com.alvenia.einksdk.wkpaintview.pen.HighlighterPen;
import com.alvenia.einksdk.wkpaintview.pen.MarkPen;
import com.alvenia.einksdk.wkpaintview.pen.MarkerPen;
import com.alvenia.einksdk.wkpaintview.pen.MarkerPen2;
import com.alvenia.einksdk.wkpaintview.pen.PenProp;
import com.alvenia.einksdk.wkpaintview.pen.PencilPen;
import com.alvenia.einksdk.wkpaintview.pen.PlainPen;
import com.alvenia.einksdk.wkpaintview.pen.PressurePen;
import com.alvenia.einksdk.wkpaintview.pen.SimplePen;
import com.alvenia.einksdk.wkpaintview.pen.SquarePen;
import com.alvenia.einksdk.wkpaintview.shape.BaseShape;
import com.alvenia.einksdk.wkpaintview.shape.CircleShape;
import com.alvenia.einksdk.wkpaintview.shape.CurveShape;
import com.alvenia.einksdk.wkpaintview.shape.LineShape;
import com.alvenia.einksdk.wkpaintview.shape.OvalShape;
import com.alvenia.einksdk.wkpaintview.shape.RectangleShape;
import com.alvenia.einksdk.wkpaintview.shape.SquareShape;
import com.alvenia.einksdk.wkpaintview.utils.BitMapUtils;
import com.alvenia.einksdk.wkpaintview.utils.LogUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A pen drawing view that keeps every stroke as a serializable path and supports
 * erasing, rectangle selection (delete, move, rotate, stretch, select) and view matrix changes.
 */
public class WkPaintView extends View {


    private static final String TAG = "WkPaintview";

    public static final String Version = "V1.6.4_2018_02_06";

    /**
     * Static, so one call to setDebug switches logging for every instance at once.
     */
    public static boolean DEBUG = false;    //enable/disable debug info

    public static String getVersion() {
        return Version;
    }

    public static final class StyleHolder {
        public static final Paint.Style strokeStyle = Paint.Style.STROKE;

    }

    /**
     * Convert int to Style.
     */
    static Paint.Style intToStyle(int intStyle) {
        // Unknown codes fall back to STROKE after an error log, so intToStyle(5) returns STROKE.
        Paint.Style style = Paint.Style.STROKE;
        switch (intStyle) {
            case 0:
                style = Paint.Style.FILL;
                break;
            case 1:
                style = Paint.Style.STROKE;
                break;
            case 2:
                style = Paint.Style.FILL_AND_STROKE;
                break;
            default:
                Log.e(TAG, "intToStyle intStyle error, return STROKE as default.");
        }
        return style;
    }

    /**
     * Enables or disables debug logging.
     */
    public static void setDebug(boolean flag) {
        // Writes the static DEBUG flag, which every WkPaintView instance reads.
        DEBUG = flag;
    }

    @Override
    public int hashCode() {
        // The hash follows the current path manager, so it changes when setPathInfo installs a
        // different manager.
        return mPathInfo.hashCode();
    }

    /**
     * define the view status
     */
    protected static final int STATE_DRAW = 0;   //draw status
    /**
     * mStateMachine holds one of these codes, and onTouchEvent, onDraw and the selection handlers
     * branch on it.
     */
    protected static final int STATE_ERASE = 1;   //erase status
    protected static final int STATE_SELECT = 2;  //to select status
    protected static final int STATE_MOVE = 3;   //move status
    protected static final int STATE_ROTATE = 4;   //rotate status
    protected static final int STATE_SCALE = 5;  //scale status
    protected static final int STATE_LOCK = 6;  //lock status
    /**
     * Entered by onMatrixChangeStart and left by onMatrixChangeFinished; while it holds, touches
     * are consumed without drawing and rectSelect returns at once.
     */
    protected static final int STATE_MATRIX = 7;  //matrix status

    /**
     * Added to the pen size for the eraser outline drawn in onDraw; pen size 20 gives a circle
     * radius of (20 + 5) / 2 = 12.5.
     */
    private static final int ERASER_SIZE_PLUS = 5;  //extra size of the eraser circle

    /**
     * The three callbacks can only be set through the holder returned by getHolder and may stay
     * null, so every use is null checked.
     */
    private PaintViewHolder.Callback mCallback = null;
    private PaintViewHolder.OnTouchCallback mOntouchCallback = null;
    private PaintViewHolder.OnDeleteCallback mOndeleteCallback = null;

    /**
     * Collected only while a delete callback is set; the whole list goes to onVastLineDeleteEnd at
     * the end of an erase gesture or a delete selection and is then cleared.
     */
    private ArrayList<Integer> mIdsToBeDeletedArrayList = new ArrayList<Integer>(); // the IDs of lines to be deleted while erasing.
    /////////////canvas bitmap
    private ViewLayer mViewLayer;
    /**
     * Becomes true the first time createCanvasBitmap gets a non-zero size; after that
     * onSizeChanged no longer creates a bitmap or calls surfaceCreated.
     */
    boolean mSurfaceCreated = false;
    long time = 0;
    /**
     * Replaced each time the bitmap is recreated, so a reference to it must not be kept across
     * clearCanvas, clearAll or loadBitmap; init gives it no bitmap at all.
     */
    protected Canvas mCanvas = null;    //foreground bitmap will be draw by the inner canvas
    private ToolInterface mCurrentPainter = null;    //the path painter include canvas paint and color
    /**
     * Holds every committed stroke; onDraw draws it at the origin before any preview.
     */
    private Bitmap mBitmap = null;     //foreground bitmap drawn by mCanvas
    /**
     * Filled by createFirstDrawBitmap and drawn into by firstDrawRedrawAllPaths; onDraw never
     * draws it.
     */
    private Bitmap mFirstDrawBitmap = null;
    private Canvas mFirstDrawCanvas = null;
    /**
     * Set by loadBitmap and recycled by clearCanvas and clearAll.
     */
    protected Bitmap mOrgBitMap = null;     //copy of the bitmap loaded into this View
    /**
     * Taken from onSizeChanged; the bitmap is recreated at this size after each clear, and the
     * view layers get it as their bounds.
     */
    private int mBitmapWidth = 0;   //bitmap width
    private int mBitmapHeight = 0;  //bitmap height
    private int mBackGroundColor = 0xFFFFFFFF;
    private Paint mBitmapPaint = null;   //Paint used to draw mBitmap onto the view canvas

    /////////////paint feather
    private int DEFAULT_ALPHA = -1;

    /**
     * In pixels; half of it, rounded down, widens the swept eraser rectangle and forms part of the
     * hit radius in deletePaths.
     */
    private int mEraserSize = 25;   //eraser size
    /**
     * The settings applied to the next stroke; createNewPen clones them, so a change made through
     * the setters affects only strokes started afterwards.
     */
    private PenProp mCurPenProp = new PenProp();
    private ShapesInterface mCurrentShape = null;   //the shape instance

    /////////////paint variable
    private boolean mSmoothFlag = true;//smooth flag
    /**
     * One shared instance, reused and returned by calRefreshRect, so its value holds only until
     * the next call.
     */
    private final Rect mInvalidRect = new Rect();   //invalidate region instance
    /**
     * Set to the pen width plus one, at least 1, by init and the pen size setters; calRefreshRect
     * adds it to every repaint square.
     */
    private int mInvalidateExtraBorder = 10;    //region invalidate extra border
    /**
     * mX and mY hold the previous touch point; mCurveEndX and mCurveEndY hold the midpoint between
     * the last two points, where the drawn curve currently ends.
     */
    private float mX, mY, mCurveEndX, mCurveEndY;   //the touch moving variable
    private PathManager mPathInfo = new PathManager();  //SerPath manager

    /**
     * Set when a move during erasing tagged at least one stroke, so the bitmap is rebuilt and
     * deletions applied at ACTION_UP.
     */
    private boolean bHasErased = false; //erase status
    /**
     * While true, touches are consumed without effect and rectSelect does nothing; addSerPath sets
     * it for the length of its work.
     */
    private boolean bLockCanvas = false;    //lock canvas
    /**
     * True once a down in a move, rotate or scale state lands inside gRectSelect; after that,
     * moves and the up go to mViewLayer.
     */
    private boolean bInRectSelect = false;
    /**
     * The last selection rectangle in view coordinates; statemachineTouchDown tests against it and
     * sizes the view layer from it.
     */
    Rect gRectSelect = new Rect();
    /**
     * The tools highlighted by the last rectSelect; they are handed to the view layer when the
     * drag starts.
     */
    ArrayList<ToolInterface> gPenToolsToEdit = null;
    /////////////current state machine
    protected int mPreStateMachine = STATE_DRAW;//previous status
    /**
     * Saved into mPreStateMachine when a matrix change starts and restored from it when the change
     * settles.
     */
    protected int mStateMachine = STATE_DRAW;//current status

    /////////////control view matrix
    private boolean mIsMatrixChange = false;    //whether matrix change
    /**
     * The time of the last throttled redraw, 0 when no matrix gesture is running; setViewMatrix
     * treats 0 as the start of a gesture.
     */
    private long mMatricChangeTime = 0;
    private long mMatrixDrawTime = 0;
    /**
     * Frame budget in ms. A redraw is allowed once the time since the last one reaches 33 minus
     * the last redraw's duration, so a 10 ms redraw allows the next after 23 ms.
     */
    private long mMatrixChangePerFrameTime = 33;

    /**
     * True between strokes; up and move events are ignored while it is true, and onDraw previews
     * the live stroke only while it is false.
     */
    private boolean isTouchUp = true;
    private int mFirstDraw = 0;
    private Context mContext = null;

    /**
     * Only read and written through its protected accessors.
     */
    private float mPrevPressure = 1.0f;
    /**
     * Read by toPressurePenType to decide whether plain pen types are swapped for their pressure
     * variants.
     */
    private boolean bPressurePenFlag = true;
    /**
     * When true, stylus and finger input erase strokes instead of drawing.
     */
    private boolean bEraserMode = false;

    // limit the touch event source, 6 accepts any supported tool.
    private int mPenMode = 6;

    /**
     * Every constructor stores the context, which the pressure-style pens need, and runs init.
     */
    public WkPaintView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public WkPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public WkPaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    public boolean isLockCanvas() {
        return bLockCanvas;
    }

    public void lockCanvas(boolean lock) {
        bLockCanvas = lock;
    }

    public void setEraserMode(boolean erase) {
        bEraserMode = erase;
    }

    public boolean getEraserMode() {
        return bEraserMode;
    }

    public int getPenMode() {
        return mPenMode;
    }

    /**
     * Values other than stylus, finger, mouse or 6 are ignored, leaving the mode unchanged.
     */
    public void setPenMode(int penModeType) {
        /**
         * Set the Pen Mode Type
         */
        switch (penModeType) {
            case MotionEvent.TOOL_TYPE_STYLUS:
            case MotionEvent.TOOL_TYPE_FINGER:
            case MotionEvent.TOOL_TYPE_MOUSE:
            case 6: // any supported tool
                mPenMode = penModeType;
                break;
            default:
                break;
        }
    }

    /**
     * Inner Init Interface, Construct to call this function.
     */
    private void init() {
        // This canvas has no bitmap yet; createCanvasBitmap replaces it once onSizeChanged reports
        // a size.
        mCanvas = new Canvas();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mInvalidateExtraBorder = Math.max(1, (int) (getPenSize()) + 1);
        // Gives mCurrentPainter a value before the first touch, since onDraw and the drawing steps
        // call it.
        createNewPen(mCurPenProp);
        mPathInfo.setView(this);
        // Draws the view into a hardware layer.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // Starts from the identity matrix, so mMatrixValues reads scale 1 and translation 0 until
        // a matrix is set.
        updateMatrixInfo(new Matrix());
    }

    /**
     * Outlines a selected stroke in red. The stroke is drawn 5 px wider in red, then drawn again
     * at its own width with DST_OUT, which erases the centre and leaves a 2.5 px red rim on each
     * side. The tool's paint is swapped back afterwards, and the tool is added to gPenToolsToEdit,
     * which rectSelect must have created first.
     */
    private void highLight(ToolInterface tool) {
        Paint toolPaint = ((Shapable) tool).getPaint();
        Paint savedPaint = new Paint(toolPaint);
        toolPaint.setColor(Color.RED);
        float w = toolPaint.getStrokeWidth();
        toolPaint.setStrokeWidth(w + 5);
        redrawPath(tool);
        // DST_OUT clears the bitmap wherever this pass draws, removing the centre of the red
        // stroke and the stroke beneath it.
        toolPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        toolPaint.setStrokeWidth(w);
        redrawPath(tool);
        ((Shapable) tool).setPaint(savedPaint);
        gPenToolsToEdit.add(tool);
    }


    /**
     * Samples the path every pen-size pixels, puts a square of about the pen size around each
     * sample, and returns true at the first square that overlaps the rectangle. It uses the
     * current pen size, not the path's own; with size 4, a 50 px path is tested at 0, 4, ... 48,
     * which is 13 samples.
     */
    private boolean judgePathIntersect(Path path, Rect gRect) {
        PathMeasure measure = new PathMeasure(path, false);
        // The tangent-and-position matrix is read as nine values; entries 2 and 5 are its
        // translation, the sample point's x and y.
        float[] pos = new float[9];
        float ss = (2 * (getPenSize())) / 2;
        int count = (int) Math.ceil((measure.getLength() / ss));
        if (count == 0) {
            return false;
        }
        Rect penRect = new Rect();
        // Ceil, halve, then truncate: pen size 5 gives a half side of 2, so each sample square is
        // 4 px wide.
        int delta = (int) (Math.ceil(getPenSize()) / 2);
        Matrix matrix = new Matrix();
        for (int i = 0; i < count; i++) {
            measure.getMatrix((i * ss), matrix, PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG);
            matrix.getValues(pos);
            penRect.set(((int) (pos[2])) - delta, ((int) (pos[5])) - delta, ((int) (pos[2])) + delta, ((int) (pos[5])) + delta);
            if (Rect.intersects(gRect, penRect)) {
                return true;
            }
        }
        return false;
    }

    // 矩形框选，从java层删除或选中线条
    public void rectSelect(int x1, int y1, int x2, int y2, int action) {
        // Selection is refused while the canvas is locked or a matrix change is running.
        if (isLockCanvas() || STATE_MATRIX == mStateMachine) {
            return;
        }
        if (mStateMachine != STATE_DRAW) {
            // A selection from an earlier call is finished first: its pending transform is applied
            // and the bitmap rebuilt, so this call starts from STATE_DRAW.
            mPathInfo.applyPendingTransform();
            rectCancelSelect();
        }

        // A fresh list on each call, so only tools hit by this selection are passed to the view
        // layer.
        gPenToolsToEdit = new ArrayList<ToolInterface>();
        gRectSelect.set(x1, y1, x2, y2);
        Rect rectSelect = new Rect(x1, y1, x2, y2);
        gPenToolsToEdit.clear();

        RectF pathRectF = new RectF();
        boolean isSelect = false;

        // The count is read once, before any status changes.
        for (int i = 0, count = mPathInfo.getPaths().size(); i < count; i++) {
            SerPath path = mPathInfo.getPaths().get(i);
            Path newPath;
            ToolInterface tool;
            if (null == path.tool) {
                // A path with no tool gets a new pen from its own settings; createNewPen also
                // makes that pen mCurrentPainter.
                path.tool = createNewPen(path.getSettings()); //重新建立tool
                tool = path.tool;
                newPath = mPathInfo.createPath(path); //重新根据pos建立path
            } else {
                tool = path.tool;
                // A copy of the tool's path is measured, so the bounds and sampling steps leave
                // the tool's own path alone.
                newPath = new Path(((Shapable) tool).getPath());
            }

            // Exact bounds, which are then truncated to ints for the Rect checks.
            newPath.computeBounds(pathRectF, true);
            Rect pathRect = new Rect((int) pathRectF.left, (int) pathRectF.top, (int) pathRectF.right, (int) pathRectF.bottom);
            // A bounding-box overlap is the quick test; only candidates that pass it are sampled
            // by judgePathIntersect.
            if (Rect.intersects(rectSelect, pathRect)) {
                boolean intersects = judgePathIntersect(newPath, rectSelect);
                if (intersects) {
                    isSelect = true;
                    if (DEBUG) {
                        Log.i(TAG, "line: " + path.getLayerIndex() + " intersect");
                    }

                    // path.status is a status code: 1 and 2 mean untouched, 4 delete, 8
                    // move, 32 stretch, 16 rotate and 128 select. Full redraws draw only 1, 2, 16
                    // and 128, so paths tagged 4, 8 or 32 drop off the bitmap at the next full
                    // redraw.
                    switch (action) {
                        case RECT_SELECT_ACTION_DELETE:
                            path.status = 4;

                            if (mOndeleteCallback != null) {
                                mOndeleteCallback.onLineDelete(path.getLayerIndex());
                                mIdsToBeDeletedArrayList.add(path.getLayerIndex());
                            }
                            break;
                        case RECT_SELECT_ACTION_MOVE:
                            path.status = 8;
                            highLight(tool);
                            break;
                        case RECT_SELECT_ACTION_STRETCH:
                            path.status = 32;
                            highLight(tool);
                            break;
                        case RECT_SELECT_ACTION_ROTATE:
                            path.status = 16;
                            highLight(tool);
                            break;
                        case RECT_SELECT_ACTION_SELECT:
                            path.status = 128;
                            break;
                    }

                }
            } else {
                if (DEBUG) {
                    Log.i(TAG, "line: " + path.getLayerIndex() + " not intersect");
                }
            }
        }

        // If nothing was hit, neither the state nor the bitmap changes.
        if (isSelect) {
            switch (action) {
                case RECT_SELECT_ACTION_DELETE:
                    // The bitmap is cleared and rebuilt while the hit paths still carry status 4,
                    // so they are left out; applyDeletion then removes them from the manager.
                    clearCanvas();
                    redrawAllPaths();
                    invalidate();
                    mPathInfo.applyDeletion();
                    if (mOndeleteCallback != null) {
                        mOndeleteCallback.onVastLineDeleteEnd(mIdsToBeDeletedArrayList);
                        mIdsToBeDeletedArrayList.clear();
                    }
                    break;
                case RECT_SELECT_ACTION_MOVE:
                    // The dashed box is drawn into the bitmap over the outlined strokes, and the
                    // new state makes onTouchEvent send later touches to the state machine
                    // handlers.
                    highLightgRectSelect();
                    mStateMachine = STATE_MOVE;
                    break;
                case RECT_SELECT_ACTION_STRETCH:
                    highLightgRectSelect();
                    mStateMachine = STATE_SCALE;
                    break;
                case RECT_SELECT_ACTION_ROTATE:
                    highLightgRectSelect();
                    mStateMachine = STATE_ROTATE;
                    break;
                case RECT_SELECT_ACTION_SELECT:
                    // The rebuild draws status 128 paths like untouched ones, then applySelection
                    // acts on the tagged paths in the manager.
                    clearCanvas();
                    redrawAllPaths();
                    invalidate();
                    mPathInfo.applySelection();
                    break;
                default:
                    break;
            }

        }

    }

    // 矩形框选，从java层删除或选中线条
    public byte[] rectSelect(int x1, int y1, int x2, int y2, int action, boolean bCast) {
        // Unlike the overload above, this version neither finishes an earlier selection nor fires
        // delete callbacks. A path is hit only when its whole bounding box lies inside the
        // rectangle, and every path must already have a tool, because it is cast and read with no
        // null check.
        if (isLockCanvas() || STATE_MATRIX == mStateMachine) {
            return null;
        }
        gPenToolsToEdit = new ArrayList<ToolInterface>();
        gRectSelect.set(x1, y1, x2, y2);
        Rect rectSelect = new Rect(x1, y1, x2, y2);
        gPenToolsToEdit.clear();
        RectF pathRectF = new RectF();
        boolean isSelect = false;
        for (int i = 0, count = mPathInfo.getPaths().size(); i < count; i++) {
            SerPath path = mPathInfo.getPaths().get(i);
            ToolInterface tool = path.tool;
            Path newPath = new Path(((Shapable) tool).getPath());

            newPath.computeBounds(pathRectF, true);
            // Rect.contains is half open: for a rectangle 0,0,100,100, a path whose bounds end at
            // x = 100 is not inside.
            if (rectSelect.contains((int) pathRectF.left, (int) pathRectF.top) && rectSelect.contains((int) pathRectF.right, (int) pathRectF.bottom)) {
                isSelect = true;
                switch (action) {
                    case RECT_SELECT_ACTION_DELETE:
                        path.status = 4;
                        break;
                    case RECT_SELECT_ACTION_MOVE:
                        path.status = 8;
                        highLight(tool);
                        break;
                    case RECT_SELECT_ACTION_STRETCH:
                        path.status = 32;
                        highLight(tool);
                        break;
                    case RECT_SELECT_ACTION_ROTATE:
                        path.status = 16;
                        highLight(tool);
                        break;
                    case RECT_SELECT_ACTION_SELECT:
                        path.status = 128;
                        break;
                }

            }
        }

        if (isSelect) {
            switch (action) {
                case RECT_SELECT_ACTION_DELETE:
                    clearCanvas();
                    redrawAllPaths();
                    invalidate();
                    mPathInfo.applyDeletion();
                    return null;
                case RECT_SELECT_ACTION_MOVE:
                    highLightgRectSelect();
                    mStateMachine = STATE_MOVE;
                    return null;
                case RECT_SELECT_ACTION_STRETCH:
                    highLightgRectSelect();
                    mStateMachine = STATE_SCALE;
                    return null;
                case RECT_SELECT_ACTION_ROTATE:
                    highLightgRectSelect();
                    mStateMachine = STATE_ROTATE;
                    return null;
                case RECT_SELECT_ACTION_SELECT:
                    float x = 0;
                    float y = 0;
                    if (bCast) {
                        // With bCast the selection's top-left corner is mapped back through the
                        // view matrix; x1 = 110, translation 10 and scale 2 give x = 50. Without
                        // it the offset stays 0, 0.
                        x  = (x1 - mMatrixValues[Matrix.MTRANS_X])/mMatrixValues[Matrix.MSCALE_X];
                        y  = (y1 - mMatrixValues[Matrix.MTRANS_Y])/mMatrixValues[Matrix.MSCALE_Y];
                    }
                    // Serialized while the selected paths still carry status 128, before the
                    // rebuild and applySelection.
                    byte[] bytes = mPathInfo.serializeSelected(x, y);
                    clearCanvas();
                    redrawAllPaths();
                    invalidate();
                    mPathInfo.applySelection();
                    return bytes;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Draws a 3 px red dashed rectangle into the bitmap itself, so it remains visible until the
     * next full rebuild, and repaints only the selection area.
     */
    private void highLightgRectSelect() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.RED);
        PathEffect pathEffect = new DashPathEffect(new float[]{10, 10}, 1);
        paint.setPathEffect(pathEffect);
        mCanvas.drawRect(gRectSelect, paint);
        invalidate(gRectSelect);
    }

    /**
     * Rebuilds the bitmap, which drops the red highlights, and returns to drawing without applying
     * any pending transform in the manager.
     */
    public void rectCancelSelect() {
        bInRectSelect = false;
        clearCanvas();
        redrawAllPaths();
        invalidate();
        mStateMachine = STATE_DRAW;
    }

    protected void rectCancelSelectAndRemoveInvalidStatus() {
        // Same as rectCancelSelect except that the manager's pending transform is applied first.
        mPathInfo.applyPendingTransform();
        bInRectSelect = false;
        clearCanvas();
        redrawAllPaths();
        invalidate();
        mStateMachine = STATE_DRAW;
    }

    private boolean inRectSelect(float x, float y) {
        // The coordinates are truncated to ints before the test.
        return gRectSelect.contains((int) x, (int) y);
    }

    private static Double getLenWithPoints(double startx, double starty, double endx, double endy) {
        // Euclidean distance between two points.
        return Math.sqrt(Math.pow(endx - startx, 2) + Math.pow(endy - starty, 2));
    }

    /**
     * 根据公式计算直接的距离
     */
    private static Double distanceToSegment(double x1, double y1, double x2, double y2, double x0, double y0) {
        // Finds the point's distance from the segment using the three side lengths a, b, c.
        // Exactly on the segment gives 0. An obtuse angle at one end means that end is nearest.
        // Otherwise the height is found from Heron's area, 2 * area / c. For (0,0)-(4,0) and point
        // (2,3): a = b = 3.61, c = 4, area 6, result 3. A zero-length segment returns a through
        // the obtuse test, so c is never a divisor then.
        Double a = getLenWithPoints(x1, y1, x0, y0);//p1,p0
        Double b = getLenWithPoints(x2, y2, x0, y0);//p2,p0
        Double c = getLenWithPoints(x1, y1, x2, y2);//p1,p2
        if (b + a == c) return 0.0;
        if (b * b >= c * c + a * a) return a;
        if (a * a >= c * c + b * b) return b;
        double ab = (c + a + b) / 2;
        // 海伦公式求三角形面积
        double sab = Math.sqrt(ab * (ab - c) * (ab - a) * (ab - b));
        return 2 * sab / c;
    }


    private boolean lineIntersectCircle(PointF p1, double k, PointF p0, double l) {
        // True when p0 lies within the circle around p1 of radius k + l. Here p1 is the eraser
        // segment's midpoint and k half its length, so a 20 px swipe with hit radius 14 accepts
        // points up to 24 px from its midpoint.
        double distance = getLenWithPoints(p1.x, p1.y, p0.x, p0.y);
        return distance <= k + l;
    }

    private boolean deletePaths(float x, float y) {
        // 遍历所有的Path ，找到相交的Path 并把其删除
        boolean ret = false;
        // Tests every path against the eraser's swept segment, from mEraserStartPoint to (x, y). A
        // hit gets status 4, is cleared from the bitmap at once and is reported to the delete
        // callback. The result is true if any path was hit during this move.
        Iterator<SerPath> listIterator = mPathInfo.getPaths().iterator();
        while (listIterator.hasNext()) {

            SerPath path = listIterator.next();
            // Only paths with status 1 or 2 can be erased. A path marked 4 earlier in the same
            // gesture is skipped, so each path is reported to the delete callback at most once per
            // gesture.
            if (path.status == 1 || path.status == 2) {
                // The hit radius is half the eraser size plus half the stroke width times the
                // view's x scale, each part at least 1. Eraser size 25, pen size 4 and scale 1
                // give 12 + 2 = 14.
                long hitRadius = 0;
                hitRadius += Math.max(1, (mEraserSize / 2));
                hitRadius += (int) Math.max(1.0f, (path.getPenSize() * mMatrixValues[Matrix.MSCALE_X] / 2.0f));

                // The stroke's bounds are padded on all sides by its own pen size before the cheap
                // overlap test.
                final RectF rect = new RectF();
                Shapable tool = (Shapable) path.tool;
                Path pathInfo = tool.getPath();
                pathInfo.computeBounds(rect, true);
                float penSize = path.getPenSize();
                rect.set(rect.left - penSize, rect.top - penSize, rect.right + penSize, rect.bottom + penSize);

                // The eraser rectangle spans the segment's endpoints, padded by half the eraser
                // size with integer division, so size 25 pads by 12.
                float left = mEraserStartPoint.x > x ? x : mEraserStartPoint.x;
                float right = mEraserStartPoint.x > x ? mEraserStartPoint.x : x;
                float top = mEraserStartPoint.y > y ? y : mEraserStartPoint.y;
                float bottom = mEraserStartPoint.y > y ? mEraserStartPoint.y : y;

                RectF eraserRect = new RectF(left - mEraserSize / 2, top - mEraserSize / 2,
                        right + mEraserSize / 2, bottom + mEraserSize / 2);
                // RectF.intersect shrinks eraserRect to the overlap, which is harmless because
                // eraserRect is built anew for each path.
                if (eraserRect.intersect(rect)) {
                    if (DEBUG) {
                        Log.i(TAG, "is intersect");
                    }

                    PathMeasure measure = new PathMeasure(pathInfo, false);
                    float[] pos = new float[2];
                    // The path is sampled every 2 * hitRadius pixels along its length. With hitRadius
                    // 14, a 100 pixel stroke is tested at 0, 28, 56 and 84.
                    float ss = 2 * hitRadius;
                    int count = (int) Math.ceil(
                            (measure.getLength() / ss));
                    for (int i = 0; i < count; i++) {
                        // A sample hits when it lies within hitRadius of the segment from the
                        // previous to the current touch point. The circle test around the segment
                        // midpoint is a quick bound, and distanceToSegment gives the exact distance.
                        measure.getPosTan(i * ss, pos, null);

                        // 产生橡皮擦
                        if (lineIntersectCircle(new PointF((mEraserStartPoint.x + x) / 2, (mEraserStartPoint.y + y) / 2),
                                getLenWithPoints(mEraserStartPoint.x, mEraserStartPoint.y, x, y) / 2,
                                new PointF(pos[0], pos[1]), hitRadius)
                                && hitRadius >= distanceToSegment(mEraserStartPoint.x, mEraserStartPoint.y, x, y, pos[0], pos[1])) {
                            path.status = 4;
                            ret = true;

                            // The stroke is painted over in CLEAR mode, 5 px wider than its scaled
                            // width, so it vanishes right away while the full rebuild waits for
                            // ACTION_UP.
                            Paint clearPaint = new Paint(tool.getPaint());
                            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            clearPaint.setStrokeWidth(path.getPenSize() * mMatrixValues[Matrix.MSCALE_X] + 5);

                            mCanvas.drawPath(pathInfo, clearPaint);

                            invalidate();
                            //call back
                            if (mOndeleteCallback != null) {
                                mOndeleteCallback.onLineDelete(path.getLayerIndex());
                                mIdsToBeDeletedArrayList.add(path.getLayerIndex());
                            }
                            // One hit is enough for a path, so the remaining samples are skipped.
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }

    private void touchEventStylus(MotionEvent event, int action, float x, float y, float pressure) {
        // With pressure optimization on, pressure is smoothed as 0.9 * new + 0.1 * previous; a
        // reading of 0.5 after 1.0 gives 0.55. With it off, the filter weight 0.9 is used as a
        // fixed pressure. lastPressure is reset to 0 at each up, so the first smoothed value of a
        // stroke is 0.9 * p.
        float pre;
        if (isPressureOptimize()) {
            pre = PRESSURE_FILTER_WEIGHT * pressure + (1 - PRESSURE_FILTER_WEIGHT) * lastPressure;
            lastPressure = pre;
        } else {
            pre = PRESSURE_FILTER_WEIGHT;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isTouchUp = false;


                // new pentype
                createNewPen(mCurPenProp);
                mCurrentPainter.touchDown(mCanvas, x, y, pre);
                // 更新要重新绘制的区域
                final Rect r = mInvalidRect;
                final int border = mInvalidateExtraBorder;
                r.set((int) x - border, (int) y - border,
                        (int) x + border, (int) y + border);
                this.mX = x;
                this.mY = y;

                mCurveEndX = x;
                mCurveEndY = y;

                mPrevPoint = new PointF(x, y);

                invalidate();

                //add path
                mPathInfo.startPath(new SerPoint(x, y, pre), mCurPenProp);
                // Starting a stroke discards the redo history.
                mPathInfo.clearRedoStack();
                //callback
                if (mOntouchCallback != null) {
                    mOntouchCallback.onTouchDown(mPathInfo.getCurrentPath().getLayerIndex(), x, y, pre);
                }

                break;
            case MotionEvent.ACTION_UP:
                if (isTouchUp == false) {

                    // The finished stroke is drawn into the bitmap before the manager stores it
                    // with its pen and the view matrix.
                    mCurrentPainter.touchUp(mCanvas, x, y, pre);
                    mCurrentPainter.draw(mCanvas);
                    mPathInfo.finishPath(new SerPoint(x, y, pre), mCurrentPainter, getViewMatrix());

                    //callback
                    if (mOntouchCallback != null) {
                        // getCurrentPath is read after finishPath, so the callback gets the index
                        // of the stroke just finished.
                        mOntouchCallback.onTouchUp(mPathInfo.getCurrentPath().getLayerIndex(), x, y, pre);
                    }

                    invalidate();
                    isTouchUp = true;
                    touchUpResetVar();
                }
                isTouchUp = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouchUp == false) {

                    // Pen types 2 and 4 draw into the bitmap on every move at pressure 1; onDraw
                    // shows only the eraser circle for type 2 and nothing extra for type 4.
                    if (mCurPenProp.getType() == 2 || mCurPenProp.getType() == 4) {
                        mCurrentPainter.touchMove(mCanvas, x, y, 1.0f);
                        mCurrentPainter.draw(mCanvas);
                        mEraserX = x;
                        mEraserY = y;
                    }

                    if (mCurPenProp.getShape() == 1 && mCurPenProp.getType() != 2) {
                        // Speed is pixels per ms between moves, measured from the down time on the
                        // first move. It is smoothed 0.9 new to 0.1 old and clamped to 0.1..5.
                        long curTime = event.getEventTime();
                        if (-1 == mPreTime) {
                            intervalTime = curTime - event.getDownTime();
                        } else {
                            intervalTime = curTime - mPreTime;
                        }
                        LogUtil.dev(TAG, "intervalTime = " + intervalTime);

                        mPreTime = curTime;

                        float velocity = distanceBetween(mPrevPoint, new PointF(x, y));
                        mPrevPoint = new PointF(x, y);
                        velocity = velocity / intervalTime;

                        velocity = PRESSURE_FILTER_WEIGHT * velocity + (1 - PRESSURE_FILTER_WEIGHT) * mPrevVelocity;
                        velocity = Math.max(0.1f, Math.min(5.0f, velocity));
                        LogUtil.dev(TAG, "velocity = " + velocity);
                        LogUtil.dev(TAG, "velocity pressure before = " + pre);

                        if (isSpeedOptimize()) {
                            // Faster strokes thin out: pressure is multiplied by the larger of
                            // 0.03 * pen size and 1 - speed / 5. With pen size 4 and speed 2 the
                            // factor is 0.6, and at speed 5 it bottoms out at 0.12.
                            pre = pre * Math.max(1 * 0.03f * getPenSize(), 1 - velocity / 5.0f);
                        }
                        LogUtil.dev(TAG, "velocity pressure after = " + pre);
                        mPrevVelocity = velocity;
                        // calRefreshRect also moves the pen, so this branch must not call
                        // touchMove itself.
                        Rect refreshRect = calRefreshRect(x, y, pre);
                        lastPressure = pre;
                        if (refreshRect == null)
                            break;
                        invalidate(refreshRect);
                    } else {
                        mCurrentPainter.touchMove(mCanvas, x, y, pre);
                        invalidate();
                    }

                    //callback
                    if (mOntouchCallback != null) {
                        mOntouchCallback.onTouchMove(mPathInfo.getCurrentPath().getLayerIndex(), x, y, pre);
                    }

                    // Points are stored after drawing and the callback, and only while the touch
                    // is down.
                    mPathInfo.addPoint(new SerPoint(x, y, pre));    //add the point to this path
                }
                break;

        }
    }

    private void touchUpResetVar() {
        // Clears the smoothing history so the next stroke starts without the last stroke's
        // pressure, timing or speed.
        lastPressure = 0.0f;
        mPreTime = -1;
        mPrevVelocity = 0;
    }

    private void touchEventEraser(int action, float x, float y) {

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The down only records where the eraser starts; nothing is erased until it moves.
                mEraserStartPoint.set(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (deletePaths(x, y)) {
                    bHasErased = true;
                }
                // Each move tests only the segment since the previous event, then makes the
                // current point the start of the next segment.
                mEraserStartPoint.set(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (bHasErased) {
                    // The deferred rebuild leaves out the strokes tagged 4 during the gesture, and
                    // applyDeletion then drops them from the manager.
                    clearCanvas();
                    redrawAllPaths();
                    invalidate();
                    bHasErased = false;

                    mPathInfo.applyDeletion();
                    if (mOndeleteCallback != null) {
                        mOndeleteCallback.onVastLineDeleteEnd(mIdsToBeDeletedArrayList);
                        mIdsToBeDeletedArrayList.clear();
                    }
                }
                break;
        }
    }

    private float distanceBetween(PointF start, PointF end) {
        // Euclidean distance, in pixels, used as the distance part of the stroke speed.
        return (float) Math.sqrt((end.y - start.y) * (end.y - start.y) + (end.x - start.x) * (end.x - start.x));
    }

    /**
     * Picks one pointer and decides whether the view takes the event. Events it turns down return
     * false and apply any pending transform first. Accepted events are routed by state: drawing or
     * erasing in STATE_DRAW, the selection handlers in the move, rotate and scale states. Locked
     * and matrix states consume events without effect.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        /**
         * motion type check, select the last pointer of a supported tool type.
         */
        final int pointerCount = event.getPointerCount();
        // The modulo folds ACTION_POINTER_DOWN (5) and ACTION_POINTER_UP (6) onto DOWN (0) and UP
        // (1), so a second pointer going down or up is handled as a plain down or up.
        final int activeAction = event.getActionMasked() % 5;
        int activePointId = 0;
        int motionEventToolType = 0;
        // The last pointer whose tool is a stylus, eraser or mouse wins. Finger pointers are picked
        // only in finger mode; in any other mode a finger-only event keeps tool type 0 and is
        // passed on below.
        for (int i = 0; i < pointerCount; i++) {
            if (MotionEvent.TOOL_TYPE_STYLUS == event.getToolType(i)
                    || MotionEvent.TOOL_TYPE_ERASER == event.getToolType(i)
                    || MotionEvent.TOOL_TYPE_MOUSE == event.getToolType(i)
                    || (MotionEvent.TOOL_TYPE_FINGER == mPenMode && MotionEvent.TOOL_TYPE_FINGER == event.getToolType(i))) {  //white list , accept supported touch tools.
                activePointId = event.getPointerId(i);
                motionEventToolType = event.getToolType(i);
            }
        }
        // The picked pointer's index in this event, which its coordinates are read by.
        final int activeIndex = event.findPointerIndex(activePointId);
        /**
         * motion type check, check if mode == tool type, or the mode accepts any tool
         */
        boolean bActiveEvent = ((mPenMode == motionEventToolType)
                || (mPenMode == 6)) && (motionEventToolType != 0);
        /**
         * motion type check
         * non-eraser events that don't match the mode are passed on
         */
        if ((MotionEvent.TOOL_TYPE_ERASER != motionEventToolType) && (!bActiveEvent)) {
            if (DEBUG) {
                Log.i(TAG, "transfer event to lower view, invalid motionEventToolType = " + motionEventToolType);
            }
            mPathInfo.applyPendingTransform();
            return false;   //return to caller which callback this event
        }
        /**
         * motion type check
         * eraser events are passed on in finger mode
         */
        if (MotionEvent.TOOL_TYPE_ERASER == motionEventToolType && MotionEvent.TOOL_TYPE_FINGER == mPenMode) {
            if (DEBUG) {
                Log.i(TAG, "transfer event to lower view, invalid motionEventToolType = " + motionEventToolType);
            }
            mPathInfo.applyPendingTransform();
            return false;
        }

        /**
         * consume stylus events while the view matrix is changing
         */
        if ((MotionEvent.TOOL_TYPE_STYLUS == motionEventToolType) && mIsMatrixChange) {
            return true;
        }
        if (isLockCanvas() || STATE_MATRIX == mStateMachine) {
            if (DEBUG) {
                Log.i(TAG, "consume motion event, invalid mStateMachine = " + mStateMachine);
            }
            return true;
        }

        switch (mStateMachine) {
            case STATE_DRAW:
                // TOOL_TYPE_MOUSE (3) shares a bit with TOOL_TYPE_STYLUS (2), so mouse events take
                // this branch as well and use the picked pointer's pressure.
                if ((motionEventToolType & MotionEvent.TOOL_TYPE_STYLUS) != 0) {
                    if (!getEraserMode()) {
                        touchEventStylus(event, activeAction, event.getX(activeIndex),
                                event.getY(activeIndex),
                                event.getPressure(activeIndex));
                    } else {
                        // Erasing reads the coordinates of the pointer picked above, too.
                        touchEventEraser(activeAction, event.getX(activeIndex),
                                event.getY(activeIndex));
                    }
                } else if ((motionEventToolType & MotionEvent.TOOL_TYPE_FINGER) != 0) {
                    if (!getEraserMode()) {
                        // Finger input reads pointer index 0, not the picked pointer.
                        touchEventStylus(event, activeAction, event.getX(), event.getY(), event.getPressure());
                    } else {
                        touchEventEraser(activeAction, event.getX(), event.getY());
                    }
                } else if ((motionEventToolType & (MotionEvent.TOOL_TYPE_STYLUS | MotionEvent.TOOL_TYPE_FINGER)) != 0) {
                    if (!getEraserMode()) {
                        touchEventStylus(event, activeAction, event.getX(), event.getY(), 1);
                    } else {
                        touchEventEraser(activeAction, event.getX(), event.getY());
                    }
                } else if (MotionEvent.TOOL_TYPE_ERASER == motionEventToolType) {
                    // A hardware eraser always erases, whatever the eraser mode.
                    touchEventEraser(activeAction, event.getX(activeIndex),
                            event.getY(activeIndex));
                }
                break;
            case STATE_MOVE:
            case STATE_ROTATE:
            case STATE_SCALE:
                // Selection gestures use the picked pointer's position.
                float x = event.getX(activeIndex);
                float y = event.getY(activeIndex);
                switch (activeAction) {
                    case MotionEvent.ACTION_DOWN:
                        statemachineTouchDown(x, y);
                        break;
                    case MotionEvent.ACTION_MOVE:  // 手指在屏幕上移动时的事件。
                        statemachineTouchMove(x, y);
                        break;
                    case MotionEvent.ACTION_UP:  // 手指从屏幕上抬起时的事件。
                        statemachineTouchUp(x, y);
                        break;
                    default:
                        break;
                }
                break;
        }

        return true;
    }

    /**
     * Feeds an external motion event into the stylus drawing path.
     */
    private void dealData(MotionEvent event) {
        // Passes event.getAction() unmasked and skips the tool filter, lock and state checks, so
        // only plain down, move and up codes reach the drawing cases.
        touchEventStylus(event, event.getAction(), event.getX(), event.getY(), event.getPressure());
    }


    /**
     * export interface touch event
     */
    public void onBluetoothDeviceDataReceived(MotionEvent event) {
        // Feeds events from an external device straight into stroke drawing.
        dealData(event);
    }

    private void statemachineTouchUp(float x, float y) {

        // Commits the layer's move, rotation or scale to the manager, drops the layer and rebuilds
        // the bitmap in STATE_DRAW. An up without a drag that began inside the selection does
        // nothing.
        if (bInRectSelect) {
            mViewLayer.onTouchUp(x, y);
            if (STATE_MOVE == mStateMachine) {
                mPathInfo.applyMove(mViewLayer.getAnchorPoint().x, mViewLayer.getAnchorPoint().y);
            } else if (STATE_ROTATE == mStateMachine) {
                mPathInfo.applyRotate(mViewLayer.getCenterPoint().x, mViewLayer.getCenterPoint().y,
                        ((RotateViewLayer) (mViewLayer)).getAngle());
            } else if (STATE_SCALE == mStateMachine) {
                mPathInfo.applyScale(mViewLayer.getCenterPoint().x, mViewLayer.getCenterPoint().y,
                        ((ScaleViewLayer) (mViewLayer)).getScaleX(), ((ScaleViewLayer) (mViewLayer)).getScaleY());
            }

            if (null != mViewLayer) {
                mViewLayer = null;
            }
            rectCancelSelect();
        }
    }

    private void statemachineTouchMove(float x, float y) {
        // A move with no active layer is handled as a fresh down, so it either picks up the
        // selection or cancels it.
        if (bInRectSelect) {
            mViewLayer.onTouchMove(x, y);
            invalidate();
        } else {
            statemachineTouchDown(x, y);
        }
    }

    private void statemachineTouchDown(float x, float y) {
        // A down inside the selection starts a view layer of the matching kind, at least 10 x 10
        // px, so a 5 px wide box gets a width of 10. A down outside applies a zero transform and
        // cancels the selection.
        if (inRectSelect(x, y)) {
            bInRectSelect = true;
            int width = Math.max((gRectSelect.right - gRectSelect.left), 10);
            int height = Math.max((gRectSelect.bottom - gRectSelect.top), 10);
            if (STATE_MOVE == mStateMachine) {
                mViewLayer = new MoveViewLayer(gRectSelect.left,
                        gRectSelect.top, width, height, mBitmapWidth, mBitmapHeight);
            } else if (STATE_ROTATE == mStateMachine) {
                mViewLayer = new RotateViewLayer(gRectSelect.left,
                        gRectSelect.top, width, height, mBitmapWidth, mBitmapHeight);
            } else if (STATE_SCALE == mStateMachine) {
                mViewLayer = new ScaleViewLayer(gRectSelect.left,
                        gRectSelect.top, width, height, mBitmapWidth, mBitmapHeight);
            }

            mViewLayer.setToolsWithOffset(gPenToolsToEdit, 0, 0);
            mViewLayer.onTouchDown(x, y);
        } else {
            if (STATE_MOVE == mStateMachine) {
                mPathInfo.applyMove(0, 0);
            } else if (STATE_ROTATE == mStateMachine) {
                mPathInfo.applyRotate(0, 0, 0);
            } else if (STATE_SCALE == mStateMachine) {
                mPathInfo.applyScale(0, 0, 0, 0);
            }
            rectCancelSelect();
        }
    }

    /**
     * Computes the region to invalidate for one curve move step.
     */
    private Rect calRefreshRect(float x, float y, float pressure) {
        // Moves the curve end to the midpoint of the new and previous points, feeds the new point
        // to the pen, and returns the union of three squares: around the old curve end, the
        // previous point and the new curve end. The half side is (border + max(span, 10) * 2) *
        // scaleX; border 5, a 20 px span and scale 1 give 45.
        float memX = this.mX, memY = this.mY;
        float dx = Math.abs(x - this.mX);
        float dy = Math.abs(y - this.mY);

        // 更新要重新绘制的区域
        final Rect r = mInvalidRect;
        final int border = mInvalidateExtraBorder;
        final float maxLenght = Math.max(Math.abs(mCurveEndX - memX), Math.abs(mCurveEndY - memY));
        final int refreshDelta = (int) ((border + Math.max((int) maxLenght, 10) * 2) * mMatrixValues[Matrix.MSCALE_X]);
        r.set((int) mCurveEndX - refreshDelta, (int) mCurveEndY - refreshDelta, (int) mCurveEndX + refreshDelta, (int) mCurveEndY + refreshDelta);


        // 根据当前坐标点生成最新的贝塞尔点(真实现实点)
        mCurveEndX = (x + memX) / 2;
        mCurveEndY = (y + memY) / 2;
        mCurrentPainter.touchMove(mCanvas, x, y, pressure);

        // 计算最新的真实现实点距离上一个坐标点间的矩形重绘区域。
        r.union((int) memX - refreshDelta, (int) memY - refreshDelta,
                (int) memX + refreshDelta, (int) memY + refreshDelta);

        // 加上最新生成的Bezier点的区域
        r.union((int) mCurveEndX - refreshDelta, (int) mCurveEndY - refreshDelta, (int) mCurveEndX + refreshDelta,
                (int) mCurveEndY + refreshDelta);

        this.mX = x;
        this.mY = y;
        return r;
    }

    /**
     * Create the foreground canvas bitmap.
     */
    public void createCanvasBitmap(int width, int height) {
        // A zero size leaves the old bitmap and mSurfaceCreated unchanged.
        if (width == 0 || height == 0) {
            return;
        }

        recycleCanvasBitmap();

        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas();
        mCanvas.setBitmap(mBitmap);
        // Marks the view ready, which lets setPathInfo and later onSizeChanged calls proceed.
        mSurfaceCreated = true;
    }

    protected void createFirstDrawBitmap(int width, int height) {
        // Same contract as createCanvasBitmap, but for the first-draw bitmap.
        if (width == 0 || height == 0) {
            return;
        }

        recycleFirstDrawBitmap();

        mFirstDrawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mFirstDrawCanvas = new Canvas();
        mFirstDrawCanvas.setBitmap(mFirstDrawBitmap);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Draw order: committed bitmap, then the selection preview in the move, rotate and scale
        // states, then the live stroke, or for pen type 2 the eraser outline, while a touch is
        // down.
        if (null != mBitmap) {
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        }

        if (null != mViewLayer) {
            if (STATE_MOVE == mStateMachine) {
                mViewLayer.onDraw(canvas);
            } else if (STATE_ROTATE == mStateMachine) {
                mViewLayer.onDraw(canvas);
            } else if (STATE_SCALE == mStateMachine) {
                mViewLayer.onDraw(canvas);
            }
        }

        if (!isTouchUp) {
            if (mCurPenProp.getType() != 2 && mCurPenProp.getType() != 4) {
                mCurrentPainter.draw(canvas);
            } else {

                if (mCurPenProp.getType() == 2) {
                    // The eraser outline is a 2 px circle in the pen colour, and mEraserPaint is
                    // reset here on every frame.
                    mEraserPaint.setStyle(Paint.Style.STROKE);
                    mEraserPaint.setColor(getPenColor());
                    mEraserPaint.setDither(true);
                    mEraserPaint.setAntiAlias(true);
                    mEraserPaint.setStrokeWidth(2);
                    canvas.drawCircle(mEraserX, mEraserY, (mCurPenProp.getSize() + ERASER_SIZE_PLUS) / 2, mEraserPaint);
                }
            }
        }


    }

    /**
     * Transfer pen penType.
     */
    private int toPressurePenType(int penType) {
        // With the pressure-pen flag set, types 1, 5, 6 and 7 map to 8, 12, 11 and 9; for example
        // 5 becomes 12. Other types pass through.
        if (isPressurePen()) {
            switch (penType) {
                case 1:
                    penType = 8;
                    break;
                case 5:
                    penType = 12;
                    break;
                case 6:
                    penType = 11;
                    break;
                case 7:
                    penType = 9;
                    break;
            }
        }
        return penType;
    }


    protected ToolInterface createNewPen(PenProp penProp) {
        // The settings are cloned so later changes to mCurPenProp do not reach this pen; if
        // cloning fails, default settings are used.
        try {
            penProp = (PenProp) penProp.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            penProp = new PenProp();
        }

        BasePen gPen = null;
        // Types 1 to 12 each pick a pen class, and unknown types fall back to SimplePen.
        switch (penProp.getType()) {
            case 1:
                gPen = new SimplePen(penProp);
                break;
            case 2:
                gPen = new MarkerPen(penProp);
                break;
            case 3:
                gPen = new MarkerPen2(penProp);
                break;
            case 4:
                gPen = new HighlighterPen(penProp);
                break;
            case 5:
                gPen = new EraserPen(penProp);
                break;
            case 6:
                gPen = new BlurPen(penProp);
                break;
            case 7:
                gPen = new SquarePen(penProp);
                break;
            case 8:
                gPen = new PressurePen(mContext, penProp);
                break;
            case 9:
                gPen = new PencilPen(mContext, penProp);
                break;
            case 10:
                gPen = new BubblePen(mContext, penProp);
                break;
            case 11:
                gPen = new MarkPen(mContext, penProp);
                break;
            case 12:
                gPen = new PlainPen(mContext, penProp);
                break;
            default:
                Log.i(TAG, "unknown pen type!");
                gPen = new SimplePen(penProp);
                break;
        }

        // Any shape other than 1, the curve, uses a SimplePen whatever the type.
        if (1 != penProp.getShape()) {
            gPen = new SimplePen(penProp);
        }

        // Every call, including the per-path rebuilds in redrawAllPaths and rectSelect, replaces
        // mCurrentPainter; ACTION_DOWN makes a fresh one before each stroke.
        mCurrentPainter = gPen;
        setShape(gPen, penProp.getShape());
        return gPen;
    }

    private ToolInterface setShape(ToolInterface pen, int shape) {
        // Shapes 1 to 6 select a shape class, and unknown codes fall back to CurveShape; pens that
        // are not Shapable come back unchanged. The matrix goes onto mCurrentPainter, which is
        // this pen when the call comes from createNewPen.
        if (pen instanceof Shapable) {
            BaseShape gShape = null;
            switch (shape) {
                case 1:
                    gShape = new CurveShape((Shapable) pen);
                    break;
                case 2:
                    gShape = new LineShape((Shapable) pen);
                    break;
                case 3:
                    gShape = new RectangleShape((Shapable) pen);
                    break;
                case 4:
                    gShape = new CircleShape((Shapable) pen);
                    break;
                case 5:
                    gShape = new OvalShape((Shapable) pen);
                    break;
                case 6:
                    gShape = new SquareShape((Shapable) pen);
                    break;
                default:
                    gShape = new CurveShape((Shapable) pen);
                    Log.i(TAG, "unknown pen shape!");
                    break;
            }
            ((Shapable) pen).setShape(gShape);
            ((Shapable) (mCurrentPainter)).setMatrix(getViewMatrix());

        }
        return pen;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.i(TAG, "onSizeChanged, " + w + ", " + h + ", " + oldw + ", " + oldh);
        // The stored size is used whenever the bitmap is recreated, so after a later resize the
        // next clear rebuilds it at the new size.
        mBitmapWidth = w;
        mBitmapHeight = h;
        if (mPathInfo != null) {
            mPathInfo.setCanvasWidth(getWidth());
            mPathInfo.setCanvasHeight(getHeight());
        }
        // Only the first non-zero size creates the bitmap and fires surfaceCreated.
        if (!mSurfaceCreated) {
            createCanvasBitmap(w, h);
            if (mCallback != null) {
                mCallback.surfaceCreated(getHolder());
            }
        }
    }


    /**
     * recycle the original bitmap
     */
    private void recycleOrgBitmap() {
        // Recycling is skipped for a bitmap that is already recycled, and the field is cleared so
        // later null checks see it gone.
        if (mOrgBitMap != null && !mOrgBitMap.isRecycled()) {
            mOrgBitMap.recycle();
            mOrgBitMap = null;
        }
    }

    /**
     * recycle the canvas bitmap
     */
    private void recycleCanvasBitmap() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    private void recycleFirstDrawBitmap() {
        if (mFirstDrawBitmap != null && !mFirstDrawBitmap.isRecycled()) {
            mFirstDrawBitmap.recycle();
            mFirstDrawBitmap = null;
        }
    }

    public void recycle() {
        // Frees both drawing bitmaps and finalizes any active view layer.
        recycleCanvasBitmap();
        recycleFirstDrawBitmap();
        if (mViewLayer != null) {
            mViewLayer.finalize();
        }
    }

    /**
     * @return the canvas bitmap foreground
     */
    public Bitmap getCanvasBitmap() {
        // Returns the live bitmap, which later drawing keeps changing.
        return mBitmap;
    }

    public Bitmap saveBitmap() {
        // Builds its result with BitMapUtils.duplicateBitmap from the live bitmap.
        return BitMapUtils.duplicateBitmap(mBitmap);
    }

    public Bitmap saveBitmap(int x1, int y1, int x2, int y2) {
        // Takes the result of saveBitmap() and passes it with the corner coordinates to
        // BitMapUtils.
        return BitMapUtils.duplicateBitmap(saveBitmap(), x1, y1, x2, y2);
    }

    public void saveBitmap(String filePath, int x1, int y1, int x2, int y2) {
        Bitmap newbitmap = saveBitmap(x1, y1, x2, y2);
        BitMapUtils.saveToSdCard(filePath, newbitmap);
    }

    public void saveBitmap(String filePath) {
        Bitmap newbitmap = saveBitmap();
        BitMapUtils.saveToSdCard(filePath, newbitmap);
    }

    public void savePng(String name) {
        Bitmap bitmap = saveBitmap();
        BitMapUtils.saveToSdCard(name, bitmap);
    }

    /**
     * Writes the strokes to the file as SVG: each stroke's outline segments from getBezierStrings,
     * in canvas coordinates, filled with the stroke's colour.
     */
    public void saveSvg(String name) {
        if (mPathInfo != null) {
            // Colour is masked to 24 bits, so alpha is dropped: 0x80FF0000 is written as #FF0000.
            // Write errors are printed and not thrown, and try-with-resources closes the writer.
            StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\""
                    + mPathInfo.getCanvasWidth() + "\" height=\"" + mPathInfo.getCanvasHeight() + "\">\n");
            for (SerPath path : mPathInfo.getPaths()) {
                for (String d : path.getBezierStrings()) {
                    svg.append(String.format("<path fill=\"#%06X\" d=\"%s\"/>\n",
                            path.getSettings().getColor() & 0xFFFFFF, d));
                }
            }
            svg.append("</svg>\n");
            try (FileWriter out = new FileWriter(name)) {
                out.write(svg.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveJpg(String name, int quality) {
        Bitmap bitmap = saveBitmap();
        BitMapUtils.saveToSdCard(name, bitmap, quality);
    }

    public void loadBitmap(Bitmap bitmap) {
        // A null bitmap is ignored. The image is scaled to the view size and becomes the drawing
        // surface; the caller's bitmap is recycled here and must not be used afterwards. Stored
        // strokes are not redrawn over it.
        if (bitmap != null) {
            recycleCanvasBitmap();
            recycleOrgBitmap();
            mBitmap = BitMapUtils.duplicateBitmap(bitmap, getWidth(), getHeight());
            mOrgBitMap = BitMapUtils.duplicateBitmap(mBitmap);
            mCanvas = new Canvas(mBitmap);
            // Recycle bitmap
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            invalidate();
        }
    }

    public void loadBitmap(String filePath) {
        loadBitmap(BitMapUtils.loadFromSdCard(filePath));
    }

    public void setPathInfo(PathManager path) {
        // Ignored until the bitmap exists. A null manager keeps the current one, which is still
        // rebuilt and redrawn. rebuildTools must run before the redraw, because
        // redrawAllPathsFirst uses each path's tool directly and draws every path whatever its
        // status.
        if (!mSurfaceCreated) {
            return;
        }
        clearCanvas();
        if (path != null) {
            mPathInfo = path;
        }
        mPathInfo.setView(this);
        mPathInfo.rebuildTools();
        pathInfoCastToScreen();
    }

    public void setPathInfo(PathManager path, boolean forceToInvalidate) {
        setPathInfo(path);
        if (forceToInvalidate) {
            // setPathInfo redraws the bitmap without invalidating, so forceToInvalidate is what
            // makes the result show right away.
            invalidate();
        }
    }

    public int addSerPath(SerPath serPath) {
        // Touches are locked while the stored clone gets its own pen and a path in view
        // coordinates, then the clone is drawn onto the bitmap without a full rebuild. The earlier
        // lock state is restored, and the result is the new path count; if cloning fails, nothing
        // is added.
        boolean oldLockStatus = isLockCanvas();
        lockCanvas(true);
        try {
            SerPath path = (SerPath) serPath.clone();
            mPathInfo.addPath(path);

            //create a pen with the path's own settings
            final ToolInterface gPen = path.tool = createNewPen(path.getSettings());
            Shapable shapable = (Shapable) (path.tool);
            Path pathInfo = mPathInfo.createPath(path);  //rebuild the Path from the stored points
            pathInfo.transform(getViewMatrix());
            shapable.setPath(pathInfo);

            gPen.redraw(mCanvas, path, getViewMatrix());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        lockCanvas(oldLockStatus);
        return mPathInfo.getPathCount();
    }


    public int deleteSerPath(int id) {
        // Removes only the first path with this layer index, straight from the list, then rebuilds
        // the bitmap without invalidating; -1 does nothing.
        if (id == -1) {
            return mPathInfo.getPathCount();
        }

        ArrayList<SerPath> serPaths = mPathInfo.getPaths();
        for (int i = 0; i < mPathInfo.getPathCount(); i++) {
            if (id == serPaths.get(i).getLayerIndex()) {
                serPaths.remove(i);
                break;
            }
        }
        redrawAllPaths();
        return mPathInfo.getPathCount();
    }

    public int deleteSerPath(ArrayList<Integer> ids) {
        // Each id removes at most one path with that layer index. An empty list changes nothing,
        // and the rebuilt bitmap shows on the next invalidate.
        if (ids.size() == 0) {
            return mPathInfo.getPathCount();
        }
        ArrayList<SerPath> serPaths = mPathInfo.getPaths();
        for (int j = 0; j < ids.size(); j++) {
            for (int i = 0; i < mPathInfo.getPathCount(); i++) {
                if (ids.get(j) == serPaths.get(i).getLayerIndex()) {
                    serPaths.remove(i);
                    break;
                }
            }

        }
        redrawAllPaths();
        return mPathInfo.getPathCount();
    }

    /////////////////pathinfo function


    private void pathInfoCastToScreen() {
        // Redraws the bitmap from every path's existing tool and logs how long it took when
        // debugging.
        long startTime = System.currentTimeMillis();
        redrawAllPathsFirst();
        if (DEBUG) {
            Log.i(TAG, "pathInfoCastToScreen time = " + (System.currentTimeMillis() - startTime));
        }
    }

    private void firstDrawPathInfoCastToScreen() {
        long startTime = System.currentTimeMillis();
        firstDrawRedrawAllPaths();
        if (DEBUG) {
            Log.i(TAG, "pathInfoCastToScreen time = " + (System.currentTimeMillis() - startTime));
        }
    }

    /////////////////////////////////Paint Config///////////////////

    /**
     * Set pen penType.
     */
    public void setPenType(int penType) {
        // Values outside 1..12 are ignored. The new type is used from the next ACTION_DOWN, when
        // the pen is created.
        switch (penType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                mCurPenProp.setType(penType);
                break;
            default:
                break;
        }
    }

    public int getPenType() {
        return mCurPenProp.getType();
    }

    /**
     * Set pen shape.
     */
    public void setPenShape(int shape) {
        // Values outside 1..6 are ignored; as with the type, the change applies from the next
        // stroke.
        switch (shape) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                mCurPenProp.setShape(shape);
                break;
            default:
                break;
        }
    }


    private boolean bPressureOptimize = false;

    public boolean isPressureOptimize() {
        return bPressureOptimize;
    }

    public void setPressureOptimize(boolean bPressureOptimize) {
        this.bPressureOptimize = bPressureOptimize;
    }

    private boolean bSpeedOptimize = false;
    private boolean bSpeedOptimized = false;

    public boolean isSpeedOptimized() {
        return bSpeedOptimized;
    }

    public boolean isSpeedOptimize() {
        return bSpeedOptimize;
    }

    public void setSpeedOptimize(boolean bSpeedOptimize) {
        this.bSpeedOptimize = bSpeedOptimize;
    }

    public int getPenShape(int shape) {
        // The argument is ignored; the current shape is returned.
        return mCurPenProp.getShape();
    }

    public void setPenSize(float size) {
        // The repaint border follows the size: 4.7 truncates to 4, giving a border of 5.
        mCurPenProp.setSize(size);
        mInvalidateExtraBorder = Math.max(1, (int) (mCurPenProp.getSize()) + 1);
    }

    public float getPenSize() {
        return mCurPenProp.getSize();
    }

    public void setPenMinSize(float size) {
        // The border follows the larger of the min and max sizes: min 2 and max 8 give 9.
        mCurPenProp.setEdgeWidth(size);
        float maxWidth = mCurPenProp.getStrokeSize() > mCurPenProp.getEdgeWidth() ? mCurPenProp.getStrokeSize() : mCurPenProp.getEdgeWidth();
        mInvalidateExtraBorder = Math.max(1, (int) maxWidth + 1);
    }

    public float getPenMinSize() {
        return mCurPenProp.getEdgeWidth();
    }

    public void setPenMaxSize(float size) {
        mCurPenProp.setStrokeSize(size);
        float maxWidth = mCurPenProp.getStrokeSize() > mCurPenProp.getEdgeWidth() ? mCurPenProp.getStrokeSize() : mCurPenProp.getEdgeWidth();
        mInvalidateExtraBorder = Math.max(1, (int) maxWidth + 1);
    }

    public float getPenMaxSize() {
        return mCurPenProp.getStrokeSize();
    }

    public void setPenColor(int color) {
        mCurPenProp.setColor(color);
    }

    public int getPenColor() {
        return mCurPenProp.getColor();
    }

    private void setPenAlpha(int alpha) {
        // Values outside 0..255 are logged and leave the settings unchanged; the same check guards
        // the max and min alpha setters.
        if (alpha < 0 || alpha > 255) {
            Log.e(TAG, "alpha should be between 0 to 255");
            return;
        }
        mCurPenProp.resetAlphaToLimit(alpha);
    }

    private int getPenAlpha() {
        return mCurPenProp.getAlphaValue();
    }

    public void setPenMaxAlpha(int alpha) {
        if (alpha < 0 || alpha > 255) {
            Log.e(TAG, "alpha should be between 0 to 255");
            return;
        }
        mCurPenProp.setAlpha(alpha);
    }

    public int getPenMaxAlpha() {
        return mCurPenProp.getAlpha();
    }

    public void setPenMinAlpha(int alpha) {
        if (alpha < 0 || alpha > 255) {
            Log.e(TAG, "alpha should be between 0 to 255");
            return;
        }
        mCurPenProp.setAlphaLimit(alpha);
    }

    public int getPenMinAlpha() {
        return mCurPenProp.getAlphaLimit();
    }

    public void setEraserSize(int size) {
        // Not range checked; half of it is used as the eraser reach in deletePaths.
        mEraserSize = size;
    }

    private int getEraserSize() {
        return mEraserSize;
    }

    private boolean isPressurePen() {
        return bPressurePenFlag;
    }

    private void setPressurePen(boolean pressurePen) {
        bPressurePenFlag = pressurePen;
    }

    protected float getPrevPressure() {
        return mPrevPressure;
    }

    protected void setPrevPressure(float prevPressure) {
        this.mPrevPressure = prevPressure;
    }

    public void clearAll() {
        // Drops the strokes as well as the pixels, discards any selection layer and returns to
        // drawing.
        recycleCanvasBitmap();
        recycleOrgBitmap();
        mPathInfo.reset();
        createCanvasBitmap(mBitmapWidth, mBitmapHeight);
        if (mViewLayer != null) {
            mViewLayer = null;
        }
        mStateMachine = STATE_DRAW;
        invalidate();
    }

    protected void clearCanvas() {
        // Gives a blank bitmap at the stored size but keeps the strokes; a loaded image is
        // recycled, so callers redraw the paths afterwards.
        recycleCanvasBitmap();
        recycleOrgBitmap();
        createCanvasBitmap(mBitmapWidth, mBitmapHeight);
    }

    private void resetState() {
        setPenType(1);
        setPenColor(Color.BLACK);
        mPathInfo.reset();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Sets the view's own background; the stroke bitmap stays transparent over it.
        mBackGroundColor = color;

        super.setBackgroundColor(color);
    }


    public int getBackgroundColor() {
        return mBackGroundColor;
    }

    private void setSmoothFlag(boolean flag) {
        mSmoothFlag = flag;
    }

    private boolean getSmoothFlag() {
        return mSmoothFlag;
    }

    protected void setTempForeBitmap(Bitmap orgBitmap) {
        // Swaps in a duplicate of the given bitmap on the existing canvas without touching the
        // stored strokes; null is ignored.
        if (null != orgBitmap) {
            recycleCanvasBitmap();
            mBitmap = BitMapUtils.duplicateBitmap(orgBitmap);
            if (mBitmap != null && mCanvas != null) {
                mCanvas.setBitmap(mBitmap);
                invalidate();
            }
        }
    }

    private void setPenStyle(int intStyle) {
        mCurPenProp.setStyle(intToStyle(intStyle));
    }

    private void getPenStyle(int style) {
        mCurPenProp.getStyle();
    }

    private byte[] getBitmapArry() {
        return BitMapUtils.bitampToByteArray(mBitmap);
    }

    public void undo() {
        if (mPathInfo != null) {
            // The manager changes its path list, then the bitmap is rebuilt from it.
            mPathInfo.undo();
            redrawAllPaths();
            invalidate();
        }
    }

    public void redo() {
        if (mPathInfo != null) {
            mPathInfo.redo();
            redrawAllPaths();
            invalidate();
        }
    }

    public boolean canUndo() {
        return mPathInfo.canUndo();
    }

    public boolean canRedo() {
        return mPathInfo.canRedo();
    }


    @Override
    public String toString() {
        return "mPaint" + mCurrentPainter + mPathInfo;
    }

    protected void redrawPath(ToolInterface tool) {
        // Draws the tool's current path into the stroke bitmap only.
        tool.draw(mCanvas);
    }

    /**
     * Unlike redrawAllPaths, this draws every path whatever its status code and reuses each path's
     * tool, so every tool must be set.
     */
    protected void redrawAllPathsFirst() {
        if (mBitmap != null) {
            mBitmap.eraseColor(android.graphics.Color.TRANSPARENT);
            for (SerPath serPath : mPathInfo.getPaths()) {
                serPath.tool.redraw(mCanvas, serPath, getViewMatrix());
            }
        }
    }

    /**
     * Full rebuild: the canvas is cleared, and each drawable path gets a fresh pen and a Path
     * rebuilt from its points under the current view matrix.
     */
    protected void redrawAllPaths(Canvas canvas) {
        if (mBitmap != null) {
            // Clears with PorterDuff CLEAR, then draws only status 1, 2, 16 and 128. Each drawn
            // path gets a new pen and a path rebuilt from its points under the current view
            // matrix. The check is on mBitmap even when drawing onto the first-draw canvas.
            canvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (SerPath serPath : mPathInfo.getPaths()) {
                if((serPath.status == 1) || (serPath.status == 2) ||
                        (serPath.status == 16) || (serPath.status == 128)) {
                    serPath.tool = createNewPen(serPath.getSettings());

                    Shapable shapable = (Shapable) (serPath.tool);
                    Path pathInfo = mPathInfo.createPath(serPath);
                    pathInfo.transform(getViewMatrix());
                    shapable.setPath(pathInfo);
                    ((Shapable) serPath.tool).setMatrix(getViewMatrix());
                    serPath.tool.redraw(canvas, serPath, getViewMatrix());
                }
            }
        }
    }

    protected void redrawAllPaths() {
        redrawAllPaths(mCanvas);
    }

    protected void firstDrawRedrawAllPaths() {
        redrawAllPaths(mFirstDrawCanvas);
    }


    /**
     * Redraw while matrix change.
     */
    protected boolean RedrawAllPathsPlain() {
        // Used during matrix changes: it reuses each drawable path's existing tool, so every one
        // must already be set. It re-transforms each path and draws it at alpha 255, restoring the
        // pen's alpha afterwards. It always returns true.
        if (mBitmap != null) {
            mBitmap.eraseColor(android.graphics.Color.TRANSPARENT);
            for (SerPath serPath : mPathInfo.getPaths()) {
                if ((serPath.status == 1) || (serPath.status == 2)
                        || (serPath.status == 16) || (serPath.status == 128)) {

                    Shapable shapable = (Shapable) (serPath.tool);
                    Path pathInfo = mPathInfo.createPath(serPath);

                    pathInfo.transform(getViewMatrix());
                    shapable.setPath(pathInfo);
                    ((Shapable) serPath.tool).setMatrix(getViewMatrix());

                    BasePen tool = (BasePen) (serPath.tool);
                    final int alpha = tool.paint.getAlpha();
                    tool.paint.setAlpha(255);
                    serPath.tool.draw(mCanvas);
                    tool.paint.setAlpha(alpha);
                }

            }
        }
        return true;
    }

    /**
     * Checks every 200 ms while a matrix change runs. If the view matrix differs from the copy
     * taken last time, it takes a new copy and keeps waiting. Once a check finds no change, it
     * posts to mMatrixHandler and clears mIsMatrixChange, ending the loop.
     */
    class MatrixSettleThread extends Thread {
        final int interval = 200;

        public MatrixSettleThread(Matrix matrix) {
            lastMatrix = new Matrix(matrix);
        }

        Matrix lastMatrix;

        @Override
        public void run() {
            while (mIsMatrixChange) {

                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Matrix currentMatrix = new Matrix(getViewMatrix());
                // The first check compares with the matrix given at start, so a gesture that stops
                // within 200 ms ends at the first check.
                if (!lastMatrix.equals(mOriginMatrix)) {
                    //reupdate the last time
                    lastMatrix = currentMatrix;

                } else {
                    Message msg = new Message();
                    mMatrixHandler.sendMessage(msg);
                    mIsMatrixChange = false;
                }
            }
        }
    }

    private void updateMatrixInfo(Matrix matrix) {
        // Keeps a private copy and caches its nine values, which the scale and translation reads
        // elsewhere use.
        mOriginMatrix = new Matrix(matrix);
        mOriginMatrix.getValues(mMatrixValues);
    }

    private void setViewMatrix(Matrix matrix) {

        // A zero timer marks the first call of a gesture: it redraws and enters STATE_MATRIX right
        // away.
        if (mMatricChangeTime == 0) {
            updateMatrixInfo(matrix);
            RedrawAllPathsPlain();
            onMatrixChangeStart(matrix);
            invalidate();
        }

        // Later calls redraw only once a frame's budget, less the last redraw's duration, has
        // passed; calls in between are dropped, matrix included.
        if ((System.currentTimeMillis() - mMatricChangeTime) >= (mMatrixChangePerFrameTime -mMatrixDrawTime)) {
            updateMatrixInfo(matrix);
            mMatrixDrawTime = System.currentTimeMillis();
            RedrawAllPathsPlain();
            invalidate();
            mMatricChangeTime = System.currentTimeMillis();
            mMatrixDrawTime = mMatricChangeTime - mMatrixDrawTime;
        }

    }

    protected Matrix mOriginMatrix = new Matrix();
    private float mMatrixValues[] = new float[9];

    public void setViewMatrix(Matrix matrix, Boolean sync) {
        // Synchronous updates rebuild fully at once without entering STATE_MATRIX; otherwise the
        // throttled path is taken.
        if (sync) {
            updateMatrixInfo(matrix);
            redrawAllPaths();
            invalidate();
        } else {
            setViewMatrix(matrix);
        }
    }

    // provide the current matrix
    private Matrix getViewMatrix() {
        // Returns the stored instance itself; changing it alters the view matrix without
        // refreshing mMatrixValues.
        return mOriginMatrix;
    }

    /**
     * Copies the current view matrix values into the given array.
     */
    protected void getViewMatrixValues(float[] matrixValues) {
        // Read from the matrix itself, not from the cached array.
        mOriginMatrix.getValues(matrixValues);
    }

    protected float getViewTransX() {
        return mMatrixValues[Matrix.MTRANS_X];
    }

    protected float getViewTransY() {
        return mMatrixValues[Matrix.MTRANS_Y];
    }


    private void onMatrixChangeStart(Matrix matrix) {
        // Ignored while a change is already running, so the state saved in mPreStateMachine is the
        // one from before the gesture.
        if (!mIsMatrixChange) {
            mIsMatrixChange = true;
            mPreStateMachine = mStateMachine;
            mStateMachine = STATE_MATRIX;
            new MatrixSettleThread(matrix).start();
            if (DEBUG) {
                Log.i(TAG, "onMatrixChangeStart");
            }
        }

    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so the
     * settle message is handled there rather than on the settle thread.
     */
    private Handler mMatrixHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onMatrixChangeFinished();
        }
    };

    private void onMatrixChangeFinished() {
        //recover the state
        mStateMachine = mPreStateMachine;
        mMatricChangeTime = 0;

        redrawAllPaths();
        invalidate();
        if (DEBUG) {
            Log.i(TAG, "onMatrixChangeFinished");
        }
    }

    public PaintViewHolder getHolder() {
        // The only way to install the three callbacks.
        return mPaintViewHolder;
    }

    private PaintViewHolder mPaintViewHolder = new PaintViewHolder() {

        @Override
        public void setOnTouchCallback(PaintViewHolder.OnTouchCallback onTouchCallback) {
            mOntouchCallback = onTouchCallback;
        }

        @Override
        public void setOnDeleteCallback(PaintViewHolder.OnDeleteCallback onDeleteCallback) {
            mOndeleteCallback = onDeleteCallback;
        }

        @Override
        public void setCallback(PaintViewHolder.Callback callback) {
            mCallback = callback;
        }
    };

    Paint mEraserPaint = new Paint();

    /**
     * The eraser circle's centre, updated on moves for pen types 2 and 4.
     */
    float mEraserX = 0;
    float mEraserY = 0;
    boolean bZoomFlag = false;

    /**
     * Action codes for rectSelect. Each one tags the hit paths with its own status code: 0 gives 4,
     * 1 gives 8, 2 gives 16, 3 gives 32 and 4 gives 128.
     */
    private static final int RECT_SELECT_ACTION_DELETE = 0;
    private static final int RECT_SELECT_ACTION_MOVE = 1;
    private static final int RECT_SELECT_ACTION_ROTATE = 2;
    private static final int RECT_SELECT_ACTION_STRETCH = 3;
    private static final int RECT_SELECT_ACTION_SELECT = 4;

    /**
     * The previous eraser point; with the current point it forms the segment tested by
     * deletePaths.
     */
    private PointF mEraserStartPoint = new PointF(0, 0);

    /**
     * -1 means no move yet in this stroke, so the first interval is measured from the down time.
     */
    long mPreTime = -1;
    /**
     * Milliseconds between the last two moves, the divisor for stroke speed.
     */
    long intervalTime = 1;
    private PointF mPrevPoint = new PointF();
    private float mPrevVelocity = 0;
    /**
     * Weight of the newest sample in both pressure and speed smoothing; the remaining 0.1 goes to
     * the previous value.
     */
    private float PRESSURE_FILTER_WEIGHT = 0.9f;
    /**
     * The previous smoothed pressure, reset to 0 at each up.
     */
    float lastPressure = 0;
}
