/*
 * Overlay view that lets the user drag out a dashed green rectangle and then pick an action from a
 * popup bar of image buttons. The rectangle is drawn into an offscreen bitmap through the field
 * canvas, and onDraw copies that bitmap onto the screen unless firstDraw asks for a cleared frame.
 * The mode passed to the constructor picks the buttons, and with no buttons the view refuses every
 * touch. A large enough drag shows the popup next to the rectangle. A button tap reports the
 * normalized rectangle and the button's id to the OnSelectorListener, and selectState moves from 0
 * to 1 to 2 as the user goes through these steps.
 */
package com.alvenia.einksdk.wkpaintview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SelectorView extends View {
    /**
     * Gets the id that was passed to the SelectorButton that was released.
     */
    public static interface OnClickSelectorButtonListener {
        public void onClick(int buttonId);
    }

    public SelectorView(Context context, AttributeSet attrs, int mode) {
        super(context, attrs);
        init(context, mode);
    }

    /**
     * Reads the image from the classpath with getResourceAsStream, not from the Android asset
     * manager, and decodes it again on every call. A missing resource returns null, and the
     * ImageView then shows no image.
     */
    private Bitmap loadAsset(String assetPath) {
        InputStream is = getClass().getResourceAsStream(assetPath);
        if (is == null) {
            Log.e("SelectorView", "assetPath = " + assetPath);
            Log.e("SelectorView", "is == null, can not get file asset");
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Wraps one ImageView that shows one of two images and reports its fixed id when the touch is
     * released.
     */
    public class SelectorButton {
        private Context context;
        private int buttonId;
        private ImageView imageView;
        private String normalPath;
        private String pressedPath;
        private OnClickSelectorButtonListener listener;

        public SelectorButton(Context context, String normalPath, String pressedPath, int buttonId) {
            super();
            this.normalPath = normalPath;
            this.pressedPath = pressedPath;
            this.buttonId = buttonId;
            this.context = context;
            imageView = new ImageView(context);
            showNormal();

            // Returning true claims the whole gesture, so the ACTION_UP of a press reaches this
            // listener, and the listener fires there with no check of where the pointer was
            // lifted.
            imageView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showPressed();
                        break;
                    case MotionEvent.ACTION_UP:
                        showNormal();
                        if (null != listener) {
                            listener.onClick(buttonId);
                        }
                        break;
                    }
                    return true;
                }
            });
        }

        public void showNormal() {
            imageView.setImageBitmap(loadAsset(normalPath));
        }

        public void showPressed() {
            imageView.setImageBitmap(loadAsset(pressedPath));
        }

        public void setOnClickSelectorButtonListener(OnClickSelectorButtonListener listener) {
            this.listener = listener;
        }
    }

    // 根据不同的mode，显示不同的button
    private class ButtonBar {
        // 是不是需要显示按钮栏
        public boolean enabled = true;

        /**
         * Mode 4 adds four buttons (ids 7, 8, 0, 1) and mode 128 adds five (ids 7, 8, 0, 9, 1).
         * Modes 64 and 256 keep enabled true but add nothing. Any other mode turns the bar off.
         * The buttons go into the outer list, so init must create that list before building this
         * bar.
         */
        public ButtonBar(Context context, int mode) {
            switch (mode) {
            case 4:
                buttons.add(new SelectorButton(context, "/assets/rotate.png", "/assets/rotate_down.png", 7));
                buttons.add(new SelectorButton(context, "/assets/stretch.png", "/assets/stretch_down.png", 8));
                buttons.add(new SelectorButton(context, "/assets/delete.png", "/assets/delete_down.png", 0));
                buttons.add(new SelectorButton(context, "/assets/move_tail.png", "/assets/move_tail_down.png", 1));
                break;
            case 64:
            case 256:
                break;
            case 128:
                buttons.add(new SelectorButton(context, "/assets/rotate.png", "/assets/rotate_down.png", 7));
                buttons.add(new SelectorButton(context, "/assets/stretch.png", "/assets/stretch_down.png", 8));
                buttons.add(new SelectorButton(context, "/assets/delete.png", "/assets/delete_down.png", 0));
                buttons.add(new SelectorButton(context, "/assets/save_rect.png", "/assets/save_rect_down.png", 9));
                buttons.add(new SelectorButton(context, "/assets/move_tail.png", "/assets/move_tail_down.png", 1));
                break;
            default:
                enabled = false;
                break;
            }

            if (enabled) {
                showButtons(buttons);
            }
        }

        public void showButtons(ArrayList<SelectorButton> buttons) {
            // With no buttons, popupWindow and buttonLayout stay null. onTouchEvent returns early
            // in that case, so showPopup is never reached.
            if (buttons.size() <= 0)
                return;

            if (null != buttonLayout) {
                buttonLayout.removeAllViews();
            }

            // Uses the outer context field, which init sets before creating the bar.
            popupWindow = new PopupWindow(context);
            buttonLayout = new LinearLayout(context);
            buttonLayout.removeAllViews();
            // 为布局添加按钮的图标
            for (int i = 0; i < buttons.size(); i++) {
                buttonLayout.addView(buttons.get(i).imageView);
            }

            buttonLayout.setLayoutParams(buttonLayoutParams);
            buttonLayout.setBackgroundColor(Color.TRANSPARENT);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < buttons.size(); i++) {
                buttons.get(i).setOnClickSelectorButtonListener(new OnClickSelectorButtonListener() {
					@Override
					public void onClick(int buttonId) {
						// The area is reported only when a listener is set, so without one the
						// state stays unchanged, but the popup still closes and the rectangle is
						// still cleared.
						if (null != selectorListener) {
							Rect r = normalize(selectRect);
							selectorListener.onSelected(thisView, r, buttonId);
							selectState = 2;    // 2表示已选中
						}
						// 隐藏弹窗和边框
						popupWindow.dismiss();
						// firstDraw makes the next onDraw clear the overlay and draw nothing,
						// which removes the dashed rectangle.
						firstDraw = true;
						invalidate();
					}
				});
            }
            // Covers closings that do not come from a button, such as a touch outside the popup,
            // so the rectangle is cleared in those cases too.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    firstDraw = true;
                    invalidate();
                }
            });
        }
    }

    /**
     * buttonId is the tapped button's id, or 1 when a tap inside an area that has not been acted
     * on yet cancels it.
     */
    public static interface OnSelectorListener {
        public void onSelected(SelectorView sender, Rect selectArea, int buttonId);
    }


    private WkPaintView paintView = null;
    private SelectorView thisView;
    private Context context;
    private int mode;
    /**
     * Goes to 1 when the popup is shown after a drag, to 2 when a button reports the area, and
     * back to 0 when a tap cancels the area.
     */
    private int selectState = 0;   //0表示未选中，1表示选中区域但未选择sticker，2表示已选中区域并已选择sticker
    private Boolean pressedFlag = false;
    /**
     * Set only by an accepted ACTION_DOWN, so an ACTION_UP from a gesture that never started a
     * drag does nothing.
     */
    private boolean touching = false;

    /**
     * Always starts at (0, 0) and covers the view's size. clampToView refreshes it and showPopup
     * reads it.
     */
    private Rect bounds = new Rect();
    /**
     * The raw drag rectangle in view coordinates. Its left and top stay fixed at the down point
     * while right and bottom follow the pen, so it can be inverted until it is normalized.
     */
    private Rect selectRect = new Rect(0, 0, 0, 0);
    /**
     * A copy taken at the down point, so its left and top hold the start of the drag.
     */
    private Rect lastRect = new Rect(0, 0, 0, 0);
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dashes of 10 px drawn and 10 px skipped, shifted by a phase of 1.
     */
    private PathEffect dashEffect = new DashPathEffect(new float[]{10f, 10f}, 1f);
    /**
     * When true, the next onDraw clears the overlay and skips the copy, then resets the flag.
     */
    private boolean firstDraw = true;
    private ArrayList<SelectorButton> buttons;
    private LinearLayout buttonLayout;
    private PopupWindow popupWindow;
    private LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
            // 宽度为按钮的宽度之和
            LinearLayout.LayoutParams.WRAP_CONTENT,
            // 高度为按钮的高度
            LinearLayout.LayoutParams.WRAP_CONTENT);

    private OnSelectorListener selectorListener;

    private void init(Context context, int mode) {
        this.mode = mode;
        this.context = context;
        thisView = this;
        // The rectangle is drawn as a 3 px dashed green outline.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.GREEN);
        strokePaint.setStrokeWidth(3);
        strokePaint.setPathEffect(dashEffect);
        // Must exist before the ButtonBar constructor fills it.
        buttons = new ArrayList<SelectorButton>();
        buttonBar = new ButtonBar(context, mode);
        // Has no bitmap until resizeOverlay gives it one when the view gets a non-zero size.
        canvas = new Canvas();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * When true, a finger or a mouse is accepted as well as a stylus, and a drag starts without
     * the secondary button.
     */
    private boolean selectMode = false;

    // 用于表征屏幕坐标的结构体
    public class ScreenPoint {
        public int screenX;
        public int screenY;
    }

    private ButtonBar buttonBar;

    /**
     * Clamps into [0, width] x [0, height], the view's own coordinates, which the touch points
     * are in. It also refreshes bounds, which showPopup reads later.
     */
    private ScreenPoint clampToView(int x, int y) {
        ScreenPoint p = new ScreenPoint();

        // 计算出selectView在屏幕中的矩形区域
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = bounds.left + thisView.getWidth();
        bounds.bottom = bounds.top + thisView.getHeight();

        // For example, with a width of 800, x = -5 becomes 0 and x = 900 becomes 800.
        if (x < bounds.left) x = bounds.left;
        if (x > bounds.right) x = bounds.right;
        if (y < bounds.top) y = bounds.top;
        if (y > bounds.bottom) y = bounds.bottom;

        p.screenX = x;
        p.screenY = y;
        return p;
    }

    /**
     * Draws into overlayBitmap once resizeOverlay has run. Every rectangle drawn by onTouchEvent
     * goes here, not to the screen canvas.
     */
    protected Canvas canvas = null;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The clear goes to the offscreen canvas, not the canvas passed in, so this frame shows
        // nothing and the next frame copies the now empty bitmap.
        if (firstDraw) {
            firstDraw = false;
            // 清理掉上一次选择的矩形
            this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else {
            canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);
        }
    }

    private Bitmap overlayBitmap;

    private void recycleOverlay() {
        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);
        resizeOverlay(w, h);
    }

    protected void resizeOverlay(int width, int height) {
        // A zero width or height keeps the old bitmap. Otherwise the previous overlay content is
        // lost with the old bitmap.
        if (width != 0 && height != 0) {
            recycleOverlay();
            overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas();
            canvas.setBitmap(overlayBitmap);
        }
    }

    private OnOzSelectorTouchCallBack touchCallBack;
    private Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        ScreenPoint p = new ScreenPoint();
        // 获取所有工具的类型和数量
        int buttonState = event.getButtonState();
        int eventCount = event.getPointerCount();
        boolean hasStylus = false;
        // 遍历各个工具，看看是不是手写笔事件
        for (int i = 0; i < eventCount; i++) {
            int toolType = event.getToolType(i);
            if (MotionEvent.TOOL_TYPE_STYLUS == toolType) {
                hasStylus = true;
                break;
            }
            if (isSelectMode()) {
                //选择模式下也支持手指和鼠标
                if ((MotionEvent.TOOL_TYPE_STYLUS == toolType) || (MotionEvent.TOOL_TYPE_FINGER == toolType) || (MotionEvent.TOOL_TYPE_MOUSE == toolType)) {
                    hasStylus = true;
                    break;
                }
            }
        }

        if (!hasStylus) {
            return false;
        }

        // Modes with no buttons refuse every touch here, so they never draw a rectangle.
        if (buttons.size() <= 0)
            return false;

        // The coordinates are clamped to the view so that the rectangle and the callbacks stay
        // inside it. The hit test below uses the raw, unclamped x and y.
        p = clampToView((int) event.getX(), (int) event.getY());

        Rect r = new Rect();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            Log.d("SelectorView", "down");
            r = normalize(selectRect);
            // Only BUTTON_SECONDARY or select mode starts a new drag. Otherwise a tap inside the
            // current area in state 1 reports buttonId 1 and resets to 0. ret stays false, so
            // Android delivers no further events of this gesture here.
            if (buttonState != MotionEvent.BUTTON_SECONDARY && !isSelectMode()) {
                if (r.contains((int) event.getX(), (int) event.getY())) {
                    if (1 == selectState) { // 已选中区域但未选择sticker
                        if (null != selectorListener) {
                            //取消选择区域
                            selectorListener.onSelected(thisView, r, 1);
                            selectState = 0;
                        }
                    }
                }
                break;
            }

            // 此时是在绘制图形
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            firstDraw = true;
            // 重新绘制有去掉了选区的图
            invalidate();

            if (null != touchCallBack)
                touchCallBack.onTouchDown(p.screenX, p.screenY);

            firstDraw = false;
            touching = true;
            this.setVisibility(View.VISIBLE);
            // The rectangle starts with no size at the down point.
            selectRect.left = selectRect.right = p.screenX;
            selectRect.top = selectRect.bottom = p.screenY;

            // 记录一下起始点的位置
            lastRect.set(selectRect);
            invalidate();

            // 记录按下时的屏幕坐标，用于定位按钮栏
            downPoint = new ScreenPoint();
            downPoint.screenX = (int) event.getRawX();
            downPoint.screenY = (int) event.getRawY();
            ret = true;
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            // Moves that did not start a drag are ignored and return false.
            if (buttonState != MotionEvent.BUTTON_SECONDARY && !isSelectMode()) {
                break;
            }
            if (null != touchCallBack)
                touchCallBack.onTouchMove(p.screenX, p.screenY);

            selectRect.right = p.screenX;
            selectRect.bottom = p.screenY;
            // The whole overlay is cleared and the rectangle drawn again on each move, so only the
            // current rectangle is visible.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawRect(selectRect, strokePaint);
            invalidate();
            ret = true;

            break;
        }
        case MotionEvent.ACTION_UP: {
            Log.d("SelectorView", "up");
            if (touching) {
                if (null != touchCallBack)
                    touchCallBack.onTouchUp(selectRect.right, selectRect.bottom);

                // 判断是否无效选择
                if (Math.abs(selectRect.right - lastRect.left) <= 20 ||
                        Math.abs(selectRect.bottom - lastRect.top) <= 20) {
                    firstDraw = true;
                    invalidate();
                } else {
                    if (buttonBar.enabled) {
                        // 显示工具栏
                        if (null != downPoint) {
                            // Keeps the smaller raw x of the down and up points, so the popup
                            // starts at the rectangle's left edge even when the drag went
                            // leftward.
                            if (event.getRawX() < downPoint.screenX)
                                downPoint.screenX = (int) event.getRawX();

                            if (2 == selectState) {       //已选中区域并已选择sticker，需要取消状态,并移除无效sticker状态
                                // An area that a button has already reported is cancelled in the
                                // paint view before the new popup appears, unless the paint view
                                // is in its draw state.
                                if (null != paintView && paintView.mStateMachine != WkPaintView.STATE_DRAW) {
                                    paintView.rectCancelSelectAndRemoveInvalidStatus();
                                }
                            }
                            showPopup(selectRect, downPoint);
                            selectState = 1;    // 1表示选中区域但未选择sticker
                        }
                    }
                }
                touching = false;
                ret = true;
            }
        }

        }
        return ret;
    }

    /**
     * Returns a new Rect and leaves the input unchanged. For example, (300, 200, 100, 50) becomes
     * (100, 50, 300, 200).
     */
    private Rect normalize(Rect r) {
        Rect normalizedRect = new Rect();
        // 区域的边界规范化
        normalizedRect.left = (r.left < r.right) ? r.left : r.right;
        normalizedRect.top = (r.top < r.bottom) ? r.top : r.bottom;
        normalizedRect.right = (r.right > r.left) ? r.right : r.left;
        normalizedRect.bottom = (r.bottom > r.top) ? r.bottom : r.top;
        return normalizedRect;
    }

    /**
     * Replaced on every accepted down, and holds the screen coordinates where the popup bar is
     * placed.
     */
    ScreenPoint downPoint = new ScreenPoint();

    private void showPopup(Rect selectArea, ScreenPoint downPoint) {
        int[] loc = new int[2];
        Rect r = new Rect();
        // 先规范化其选择区域
        r = normalize(selectArea);

        thisView.getLocationOnScreen(loc);

        // Shifts view-local y to screen y.
        int popupOffset = loc[1] - bounds.top;

        int x = downPoint.screenX;
        // 显示按钮栏
        int y = 0;
        // If the rectangle's top is within 70 px of the view's top, the bar goes 10 px below it,
        // otherwise above it. For a view at screen y 50: a top of 40 and a bottom of 200 give 200
        // + 50 + 10 = 260, and a top of 300 gives 300 - 70 + 50 - 10 = 270.
        if (r.top - bounds.top < 70) {
            y = r.bottom + popupOffset + 10;
        } else {
            y = r.top - 70 + popupOffset - 10;
        }

        popupWindow.setContentView(buttonLayout);
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // A background together with outside touches lets a tap outside close the popup, and the
        // dismiss listener then clears the rectangle.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Keeping the popup from taking focus leaves the underlying window able to receive input
        // while the bar is shown.
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
    }

    public void setOnSelectorListener(OnSelectorListener listener) {

        selectorListener = listener;

    }

    /**
     * The paint view whose pending selection a new accepted drag cancels once a button was
     * applied.
     */
    public void setPaintView(WkPaintView paintView) {
        this.paintView = paintView;
    }

    /**
     * The callback gets clamped view coordinates on down and move, and the rectangle's right and
     * bottom on up.
     */
    public void setOnSelectorTouchCallBack(OnOzSelectorTouchCallBack listener) {
        touchCallBack = listener;

    }

    public interface OnOzSelectorTouchCallBack {
        public void onTouchDown(float x, float y);

        public void onTouchUp(float x, float y);

        public void onTouchMove(float x, float y);
    }

    public interface setSelectorButtonCallback {
        public void onClick(int buttonId);

    }
}
