/*
 * A drawing surface for rectangle selection: a stylus drag (or a stylus, eraser or mouse drag
 * while select mode is on, or one with the secondary button held) draws a dashed green rectangle
 * into an offscreen mask bitmap, which onDraw copies to the screen. On release, if the drag covers
 * more than 20 px in both directions and the mode supplied buttons, a popup row of image buttons
 * appears near the selection. Tapping a button passes the normalized rectangle and that button's
 * id to the SelectorListener. The constructor's mode fixes which buttons exist, and the mask
 * bitmap exists only after onSizeChanged reports a nonzero size. needsClear and selectState carry
 * state between touch events, popup callbacks and onDraw.
 */
package com.melretro.wkpaintview.view;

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
	private int mode;
	private Context context;
	
	private WkPaintView paintView = null;

	public boolean isSelectMode(){
		return selectMode;
	}
	
	/**
	 * Offscreen ARGB bitmap that bufferCanvas draws into. It is recreated on every nonzero size
	 * change.
	 */
	private Bitmap maskBitmap;//掩膜
	private Paint bitmapPaint;
	protected Canvas bufferCanvas = null;
	/**
	 * Filled by clampToView as (0, 0, width, height) and read again by showPopup.
	 */
	private Rect viewBounds = new Rect();

	private boolean isDragging = false;
	/**
	 * When true, the next onDraw erases the mask and shows nothing for that frame.
	 */
	private boolean needsClear = true;
	/**
	 * Raw drag rectangle: left/top stay at the press point and right/bottom follow the pointer, so
	 * the values can be inverted. Every consumer passes it through normalizeRect first.
	 */
	private Rect selectionRect = new Rect(0, 0, 0, 0);
	private Rect startRect = new Rect(0, 0, 0, 0);
	private Paint strokePaint;
	private PathEffect dashEffect;
	private PopupWindow popupWindow;//图片按钮
	private ButtonPanel buttonPanel;//按钮具体位置布局
	private TouchListener touchListener;//按钮监听
	private SelectorListener selectorListener;
	private LinearLayout popupLayout;
	private LinearLayout.LayoutParams buttonLayoutParams;
	/**
	 * 0 means idle, 1 means the popup was shown after a drag, and 2 means a button was tapped
	 * while a SelectorListener was set.
	 */
	private int selectState = 0;//按钮状态
	private SelectorView thisView;
	private ArrayList<SelectorButton> buttons;
	
	private boolean selectMode = false;

	private Boolean hasSelection = false;
	
	/**
	 * Raw screen coordinates of the press, used as the popup's x position.
	 */
	TouchPoint downPoint = new TouchPoint();

	// Constructor
	public SelectorView(Context context, AttributeSet attrs, int mode) {
		super(context, attrs);
		this.init(context, mode);
	}

	/**
	 * Loads the image as a classpath resource, not through Android's AssetManager. It returns null
	 * and logs when the path is missing, and it decodes again on every call, so each button press
	 * reads the file.
	 */
	private Bitmap loadAssetBitmap(String assetPath) {
		Bitmap bitmap;
		InputStream is = this.getClass().getResourceAsStream(assetPath);
		if(is == null){
			Log.e("SelectorView" , "assetPath = " + assetPath);
			Log.e("SelectorView" , "is == null, can not get file asset");
			bitmap = null;
		} else {
			bitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Returns a new rect with left <= right and top <= bottom, leaving the input untouched, e.g.
	 * (50, 80, 10, 20) becomes (10, 20, 50, 80).
	 */
	private Rect normalizeRect(Rect rect) {
		Rect result = new Rect();

		result.left = rect.left < rect.right ? rect.left: rect.right;
		result.top = rect.top < rect.bottom ? rect.top: rect.bottom;
		result.right = rect.right > rect.left ? rect.right: rect.left;
		result.bottom = rect.bottom > rect.top ? rect.bottom: rect.top;

		return result;
	}

	private void init(Context context, int mode) {
		this.mode = mode;
		this.context = context;
		thisView = this;

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.GREEN);
		strokePaint.setStrokeWidth(3);
		dashEffect = new DashPathEffect(new float[] { 10, 10 }, 1);
		strokePaint.setPathEffect(dashEffect);

		buttons = new ArrayList<SelectorButton>();
		buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// ButtonPanel's constructor adds to buttons and builds the popup, so the list and layout
		// params above must already exist.
		buttonPanel = new ButtonPanel(context, mode);

		bufferCanvas = new Canvas();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
	}

	/**
	 * Image button that swaps to its down image on press and back to its up image on release. The
	 * release also reports buttonId to its click listener.
	 */
	public class SelectorButton {
		private Context context;
		private ButtonClickListener clickListener;
		private ImageView imageView;
		private java.lang.String upImagePath;
		private java.lang.String downImagePath;
		private int buttonId;

		public SelectorButton(Context context, java.lang.String upImagePath, java.lang.String downImagePath, int buttonId) {
			super();
			this.upImagePath = upImagePath;
			this.downImagePath = downImagePath;
			this.buttonId = buttonId;
			this.context = context;
			imageView = new ImageView(this.context);
			showUpImage();
			
			imageView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						showDownImage();
						break;

					case MotionEvent.ACTION_UP:
						
						showUpImage();
						if (clickListener != null) {
							clickListener.onClick(buttonId);
						}
						
						break;
					}
					// Returning true consumes ACTION_DOWN, which is what lets the later ACTION_UP
					// reach this listener.
					return true;
				}
			});
		}

		public void showUpImage() {
			imageView.setImageBitmap(loadAssetBitmap(upImagePath));
		}

		public void showDownImage() {
			imageView.setImageBitmap(loadAssetBitmap(downImagePath));
		}

		public void setOnClickSelectorButtonListener(ButtonClickListener listener) {
			this.clickListener = listener;
		}

	}
	
	/**
	 * Fills the outer buttons list according to mode. Mode 4 gives four buttons and mode 128 gives
	 * five. Modes 64 and 256 add none but leave hasButtons true. Any other mode sets hasButtons to
	 * false, so no popup is ever built.
	 */
	private class ButtonPanel {
		public boolean hasButtons = true;
		
		public ButtonPanel(Context context, int mode) {

			switch (mode) {
			default:
				hasButtons = false;
				break;
			case 4:
				buttons.add(new SelectorButton(context, "/assets/rotate.png", "/assets/rotate_down.png", 7));
				buttons.add(new SelectorButton(context, "/assets/stretch.png", "/assets/stretch_down.png", 8));
				buttons.add(new SelectorButton(context, "/assets/delete.png", "/assets/delete_down.png", 0));
				buttons.add(new SelectorButton(context, "/assets/move_tail.png", "/assets/move_tail_down.png", 1));
				break;
				
			case 128:
				buttons.add(new SelectorButton(context, "/assets/rotate.png", "/assets/rotate_down.png", 7));
				buttons.add(new SelectorButton(context, "/assets/stretch.png", "/assets/stretch_down.png", 8));
				buttons.add(new SelectorButton(context, "/assets/delete.png", "/assets/delete_down.png", 0));
				buttons.add(new SelectorButton(context, "/assets/save_rect.png", "/assets/save_rect_down.png", 9));
				buttons.add(new SelectorButton(context, "/assets/move_tail.png", "/assets/move_tail_down.png", 1));
				break;
				
			case 64:
				break;
				
			case 256:
				break;
			}
			// With an empty list addButtons does nothing, so popupWindow stays null for modes 64
			// and 256. onTouchEvent then ignores all input because buttons is empty.
			if(hasButtons) {
				addButtons(buttons);
			}
		}
		
		/**
		 * Builds a fresh PopupWindow and a horizontal transparent row of the buttons' image views.
		 * It also wires every button to report to selectorListener and to dismiss the popup.
		 */
		public void addButtons(ArrayList<SelectorButton> buttons){
			if(buttons.size() > 0) {
		        if(popupLayout != null) {
		        	popupLayout.removeAllViews();
		        }
		        popupWindow = new PopupWindow(context);
				popupLayout = new LinearLayout(context);

				popupLayout.removeAllViews();

				for (int i =0; i < buttons.size(); i++) {
					popupLayout.addView(buttons.get(i).imageView);
				}

				popupLayout.setLayoutParams(buttonLayoutParams);
				popupLayout.setBackgroundColor(Color.TRANSPARENT);
				popupLayout.setOrientation(LinearLayout.HORIZONTAL);

				for (int i = 0; i < buttons.size(); i++) {
					buttons.get(i).setOnClickSelectorButtonListener(new ButtonClickListener() {
						@Override
						public void onClick(int buttonId) {
							if (selectorListener != null) {
								Rect rect = normalizeRect(selectionRect);
								selectorListener.onSelect(thisView, rect, buttonId);
								// State 2 makes the next accepted drag clear the paint view's
								// selection before showing the popup.
								selectState = 2;
							}
							popupWindow.dismiss();
							
							// Clears the dashed rectangle after a button action, even when no
							// listener is set.
							needsClear = true;
							invalidate();
						}
					});
				}
				
				popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						needsClear = true;
						invalidate();
					}
				});
	        }
		}
	}
	
	/**
	 * Puts the popup above the selection when at least 70 px lie between the view top and the
	 * selection, otherwise 10 px below it. vOffset turns view coordinates into screen ones; e.g.
	 * a view on screen at y=100 and rect.top=200 gives tempY=220. Relies on viewBounds from the
	 * last clampToView call.
	 */
	private void showPopup(Rect rect, TouchPoint pressedPostion) {
		int[] location = new int[2];

		rect = normalizeRect(rect);

		thisView.getLocationOnScreen(location);
		int vOffset = location[1] - viewBounds.top;

		int tempX = pressedPostion.x;
		int tempY;
		if (rect.top - viewBounds.top < 70) {
			tempY = vOffset + rect.bottom + 10;
		} else {
			tempY = vOffset + rect.top - 70 - 10;
		}

		// Content and window settings are reapplied on every show, with popupLayout from the last
		// addButtons call.
		popupWindow.setContentView(popupLayout);
		popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		// A background drawable combined with outside-touchable lets a touch outside the popup
		// dismiss it, which runs the dismiss listener and clears the mask.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setFocusable(false);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(thisView, Gravity.NO_GRAVITY, tempX, tempY);
	}

	/*
	 * Intercept point that is outside border, and convert it to a top-left point or a bottom-right point
	 */
	private TouchPoint clampToView(int x, int y) {
		TouchPoint point = new TouchPoint();

		// Bounds are cached here for showPopup as well. They are the view's own coordinates, which
		// the touch points are in. Clamping is inclusive, so a point may equal right or bottom.
		viewBounds.left = 0;
		viewBounds.top = 0;
		viewBounds.right = viewBounds.left + thisView.getWidth();
		viewBounds.bottom = viewBounds.top + thisView.getHeight();

		// Example with a 300 px wide view: x = -5 becomes 0, and x = 320 becomes 300.
		if (x < viewBounds.left) {
			x = viewBounds.left;
		}
		if (x > viewBounds.right) {
			x = viewBounds.right;
		}
		if (y < viewBounds.top) {
			y = viewBounds.top;
		}
		if (y > viewBounds.bottom) {
			y = viewBounds.bottom;
		}

		point.x = x;
		point.y = y;

		return point;
	}
	
	//回收掩膜
	private void recycleBitmap(){
		// Recycling frees the pixel memory, and the null stops onDraw from drawing a recycled
		// bitmap.
		if (maskBitmap != null && !maskBitmap.isRecycled()) {
			maskBitmap.recycle();
			maskBitmap = null;
		}
	}

	/**
	 * A zero width or height is skipped, so the old mask and canvas stay in place. Otherwise a new
	 * canvas is bound to the new bitmap, since the old one pointed at the recycled bitmap.
	 */
	protected void resetBuffer(int width, int height) {
		if (width == 0 || height == 0){
			return;
		}
		recycleBitmap();
		maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bufferCanvas  = new Canvas();
		bufferCanvas.setBitmap(maskBitmap);
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		// A clear frame wipes the buffer and draws nothing. Only later invalidations with
		// needsClear false show the mask.
		if (needsClear) {
			needsClear = false;
			bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		} else {
			canvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetBuffer(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumedEvent = false;
		TouchPoint point = new TouchPoint(); 
		int btnState = event.getButtonState();
		int count=event.getPointerCount();  
		// Only stylus input is handled, or stylus, eraser and mouse while in select mode
		boolean bPen = false;
		// Scans every pointer, and any qualifying tool type makes the whole event count.
		for(int i = 0; i<count; i++){
			int tt=event.getToolType(i);
			if(MotionEvent.TOOL_TYPE_STYLUS == tt) {  
				bPen = true;
				break;  
			}
			else {
				if(isSelectMode() && 
						(MotionEvent.TOOL_TYPE_STYLUS == tt || MotionEvent.TOOL_TYPE_ERASER == tt || MotionEvent.TOOL_TYPE_MOUSE == tt)) {
					bPen = true;
					break;
				}
			}
		}
		// Returning false here means this view takes no part in the gesture, so non-stylus input
		// and modes without buttons pass through to views below.
		if(!bPen || buttons.size() < 1)
						return false;
		// All coordinates below are clamped to the view, so the rectangle never leaves it.
		point = clampToView((int)event.getX(), (int)event.getY());
		
		switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN:
				Log.d("SelectorView", "down");
				Rect normalizedRect = normalizeRect(selectionRect);

				// A new selection starts only with the secondary button held or in select mode.
				// Other presses fall through to the inside-selection check.
				if(btnState == MotionEvent.BUTTON_SECONDARY || isSelectMode()) {
					bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					needsClear = true;
					invalidate();

					consumedEvent = true;
					
					if(touchListener != null) {
						touchListener.onTouchDown(point.x, point.y);
					}
					
					needsClear = false;
					isDragging = true;
					
					setVisibility(View.VISIBLE);
					
					// Collapses the rectangle to the press point. startRect keeps that point for
					// the size check on release.
					selectionRect.left = selectionRect.right = point.x;
					selectionRect.top = selectionRect.bottom = point.y;
					startRect.set(selectionRect);
					invalidate();
					
					downPoint = new TouchPoint();
					downPoint.x = (int) event.getRawX() ;
					downPoint.y = (int) event.getRawY() ;
				} else if (normalizedRect.contains((int)event.getX(), (int)event.getY())) {
					// A tap inside the shown selection notifies the listener and resets the state
					if(1 == selectState && selectorListener != null) {
						selectorListener.onSelect(thisView, normalizedRect, 1);
						selectState = 0;
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if(btnState == MotionEvent.BUTTON_SECONDARY || isSelectMode()) {
					consumedEvent = true;

					if(touchListener != null) {
						touchListener.onTouchMove(point.x, point.y);
					}
					
					// Only the far corner moves. Dragging up or left makes right < left or bottom
					// < top.
					selectionRect.right = point.x;
					selectionRect.bottom = point.y;
					
					// Wiping before redrawing keeps only the current rectangle on the mask.
					bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					bufferCanvas.drawRect(selectionRect, strokePaint);
					invalidate();
				}
				break;

			case MotionEvent.ACTION_UP:
				Log.d("SelectorView", "up");

				// If a selection drag is in progress
				if (isDragging) {
					consumedEvent = true;
					if(touchListener != null) {
						touchListener.onTouchUp(selectionRect.right, selectionRect.bottom);
					}
					// The size check uses the last move position, not the release point. A press
					// at (100, 100) with the last move at (130, 90) gives 30 and 10, so it counts
					// as a tap and the mask is cleared.
					if (Math.abs(selectionRect.right - startRect.left) > 20 && Math.abs(selectionRect.bottom - startRect.top) > 20) {
						if(buttonPanel.hasButtons && downPoint!=null) {
							// Using the smaller of the press and release x places the popup at the
							// selection's left side when the drag went leftward.
							if(event.getRawX()<downPoint.x ) downPoint.x =(int) event.getRawX();
							// The paint view's selection is cleared only when a button action
							// followed the previous selection.
							if(2 == selectState && paintView != null && paintView.selectionState != 0) {
								paintView.clearSelection();
							}
							showPopup(selectionRect, downPoint);
							selectState = 1;
						}
					} else {
						needsClear = true;
						invalidate();
					}
					// Ends the drag even if no popup was shown, so a later ACTION_UP without a new
					// press does nothing.
					isDragging = false;
				}
				
				break;
		}

		return consumedEvent;
	}

	/**
	 * Despite its name, this stores the TouchListener that receives clamped down and move points,
	 * plus the rectangle's far corner on release.
	 */
	public void setOnClickSelectorButtonListener(TouchListener listener) {
		this.touchListener = listener;
	}
	
	public void setOnSelectorListener(SelectorListener listener) {
		this.selectorListener = listener;
	}

	/**
	 * The paint view whose selection a new accepted drag clears once a button action was applied.
	 */
	public void setPaintView(WkPaintView paintView) {
		this.paintView = paintView;
	}

	public class TouchPoint {
		public int x;
		public int y;
	}

	public interface ButtonClickListener {
		/**
		 * Receives the pressed button's id.
		 */
		void onClick(int mode);
	}
	
	public interface TouchListener {
		/**
		 * Each callback gets clamped view coordinates, and onTouchUp gets the last move point
		 * rather than the release point.
		 */
		void onTouchDown(float x, float y);
		void onTouchMove(float x, float y);
		void onTouchUp(float x, float y);
	}
	
	public interface SelectorListener {
		/**
		 * rect is always normalized. buttonId comes from a popup button, or is 1 when the shown
		 * selection is tapped while selectState is 1.
		 */
		void onSelect(SelectorView view, Rect rect, int buttonId);
	}
	
	/**
	 * When true, a plain press starts a selection, and eraser and mouse tools are accepted as well
	 * as the stylus.
	 */
	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}
	
	
}
