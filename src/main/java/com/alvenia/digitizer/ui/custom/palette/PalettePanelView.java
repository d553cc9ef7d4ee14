/*
 * Shows a palette of color and pen-style items and applies the chosen color, style and width. When
 * a paint view is attached, the values go to that view and to a palette content provider;
 * otherwise they go to a property store. On initialization it reads the first returned provider
 * row into cachedValues, inserting a default row first if the provider is empty. The style, color
 * and width getters read that cache, and each provider setter writes row 1 and then refreshes the
 * cache. Touch handling hides the panel when a touch ends unpressed, lands outside or is
 * cancelled.
 */
package com.alvenia.digitizer.ui.custom.palette;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melretro.wkpaintview.view.WkPaintView;

public class PalettePanelView extends RelativeLayout implements View.OnTouchListener {
	  
  	private static final String TAG = PalettePanelView.class.getSimpleName();
 	public static final String PEN_STYLE = new String("pen");
	public static final String PENCIL_STYLE = new String("pencil");
	public static final String BRUSH_STYLE = new String("brush");
	public static final String MARK_STYLE = new String("mark");
	
	private Context context;
	
	private boolean  visible;
	private static String[] SHAPE_NAMES = {"Shape: curv", "Shape: line", "Shape: rectangle", "Shape: circle"};

	private String logTag=new String("PaletteView");

	/**
	 * Fixed-size slots that setColor, setPenStyle, getPenStyleId and getColorId walk index by
	 * index, so every slot must hold an item before any of those calls.
	 */
	private ColorItem[] colorItems = new ColorItem[8];
	
	private PenStyleItem[] penStyleItems = new PenStyleItem[4];

	private WkPaintView paintView = null;
	/**
	 * String copies of the type, color and width of the provider row as last read or written; the
	 * provider-side getters never query again.
	 */
	private ContentValues cachedValues;
	Uri paletteUri = Uri.parse("content://com.melretro.wkpaintsample.provider.Palette/palettes");
	Uri paletteItemUri = Uri.parse("content://com.melretro.wkpaintsample.provider.Palette/palette");
	String idColumn = "_id";
    String typeColumn = "type";
    String colorColumn = "color";
    String widthColumn = "width";
		
    /**
     * Destination for pen settings whenever paintView is null, under the persist.sys.pen.* keys.
     */
    SystemPropertyStore settings;
	
	public PalettePanelView(Context context) {
		super(context);
		this.initialize(context);
	}

	public PalettePanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize(context);
	}

	public PalettePanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initialize(context);
	}

	public void initialize(Context context) {
	    this.context = context;
	    setWillNotDraw(false);
		settings=new SystemPropertyStore(this.context);
		// Runs from every constructor, so the provider is queried once per view instance before
		// any getter can read the cache.
		cachedValues = getPaletteData();
	}
	
	private ContentValues getPaletteData(){
		ContentValues values = new ContentValues();
		String[] projection = new String[] {
                idColumn,
                typeColumn,
                colorColumn,
                widthColumn
        };
        Cursor c = context.getContentResolver().query(paletteUri, projection, null, null, null);
        // With no rows, a default row is inserted and the same defaults are returned, so the cache
        // is never empty after initialization. They are type pen, color 0 and width 45.0, which
        // match the provider's own insert defaults.
        if (!c.moveToFirst()) {
        	Log.d(logTag, "empty palette provider, add default one");
        	values.put(typeColumn, "pen");
        	values.put(colorColumn, "0");
        	values.put(widthColumn, "45.0");
        	context.getContentResolver().insert(paletteUri, values);
        }else{
	        // The break makes this read only the first row the cursor returns, which the provider
	        // orders by type descending.
	        while (c.moveToFirst()) {
	        	values.put(typeColumn, c.getString(c.getColumnIndex(typeColumn)));
	        	values.put(colorColumn, c.getString(c.getColumnIndex(colorColumn)));
	        	values.put(widthColumn, c.getString(c.getColumnIndex(widthColumn)));
	            break;
	        }
        }
		return values;
	}
	
	private String getPenStyleFromProvider() {
		return cachedValues.getAsString(typeColumn);
	}
	
	private String getPenColorFromProvider() {	
		return cachedValues.getAsString(colorColumn);
	}
	
	private String getPenWidthFromProvider() {	
		return cachedValues.getAsString(widthColumn);
	}
	
	private void setPenTypeToProvider(String styleName) {	
		ContentValues values = new ContentValues();
		values.put(typeColumn, styleName);
		// Each setter updates the row with id 1 under the single-item URI, so the palette row is
		// expected to have that id.
		Uri updateItemUri = ContentUris.withAppendedId(paletteItemUri, 1);
		context.getContentResolver().update(updateItemUri, values, null, null);
		// The cache is changed only after the update call returns, keeping it equal to what was
		// just sent to the provider.
		cachedValues.remove(typeColumn);
		cachedValues.put(typeColumn, styleName);
	}
	
	private void setPenColorToProvider(String colorStr) {	
		ContentValues values = new ContentValues();
		values.put(colorColumn, colorStr);
		Uri updateItemUri = ContentUris.withAppendedId(paletteItemUri, 1);
		context.getContentResolver().update(updateItemUri, values, null, null);
		cachedValues.remove(colorColumn);
		cachedValues.put(colorColumn, colorStr);
	}
	
	private void setPenWidthToProvider(String widthStr) {	
		ContentValues values = new ContentValues();
		values.put(widthColumn, widthStr);
		Uri updateItemUri = ContentUris.withAppendedId(paletteItemUri, 1);
		context.getContentResolver().update(updateItemUri, values, null, null);
		cachedValues.remove(widthColumn);
		cachedValues.put(widthColumn, widthStr);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();		
		this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	/**
	 * colorId is matched against item ids, not view ids. The matched item gets its selected
	 * image and all others their normal image. If nothing matches, every item shows normal and
	 * nothing is stored.
	 */
	public void setColor(int colorId) {
		for (int i = 0; i < colorItems.length; i++) {
			ImageView colorView = (ImageView) this
					.findViewById(colorItems[i].getViewId());
			if (colorItems[i].getId() != colorId) {
				
				colorView.setImageResource(colorItems[i]
						.getNormalImageRes());
				
			} else {
				
				colorView.setImageResource(colorItems[i]
						.getSelectedImageRes());
				
				// For example, an item whose color is 0 yields the string "0", which getPenColor
				// later turns back into a long.
				this.setProgressBarColor(colorItems[i].getColor());
				
			   if(paintView!=null){

				   // The paint view gets the color narrowed to int, while the provider string
				   // keeps the full long value.
				   paintView.setPenColor((int)colorItems[i].getColor());

				   setPenColorToProvider(String.valueOf(colorItems[i].getColor()));

			   }else{

				   // Without a paint view only the property store changes; cachedValues and the
				   // provider are left as they were.
				   settings.putString("persist.sys.pen.color",String.valueOf(colorItems[i].getColor()));

			   }
			

			}
		}
		invalidate();
	}
	
	// Maps a pen style name to the pen type id used by the paint view.
	private int getStyleIdByName(String style) {	
		// The result stays 1 when the name is null or matches none of the four SystemPropertyStore
		// style constants.
		int styleId = 1;
		if (style != null){
		   if (style.equals(SystemPropertyStore.PEN_STYLE)) {
			styleId = 8;
		   } else if (style.equals(SystemPropertyStore.PENCIL_STYLE)) {
			styleId = 9;
		   } else if (style.equals(SystemPropertyStore.BRUSH_STYLE)) {
			styleId = 12;
		   } else if (style.equals(SystemPropertyStore.MARK_STYLE)) {
			styleId = 11;
		   }
		}
		return styleId;
	}
	
	/**
	 * Same selection rules as setColor: styleId is compared with item ids, and the style name
	 * is what gets stored.
	 */
	public void setPenStyle(int styleId) {
		Log.d(logTag, "setPenStyle:styleId="+styleId);
		for (int i = 0; i < penStyleItems.length; i++) {
			ImageView penView = (ImageView) this
					.findViewById(penStyleItems[i].getViewId());
			Log.d(logTag, "setPenStyle:loop:i="+i +"pen="+penView);
			if (penStyleItems[i].getId() != styleId) {
				penView.setImageResource(penStyleItems[i]
						.getNormalImageRes());
			} else {
				penView.setImageResource(penStyleItems[i]
						.getSelectedImageRes());

				if(paintView!=null){
					
					// The paint view gets a numeric type from getStyleIdByName, while the provider
					// and property store keep the style name.
					paintView.setPenType(getStyleIdByName(penStyleItems[i].getName()));
					
					setPenTypeToProvider(penStyleItems[i].getName());
				}else{
					
					settings.putString("persist.sys.pen.style", penStyleItems[i].getName());
					
				}

			}
		}
		invalidate();
	}
	
	
	// Scales the raw width for the current pen style, with a minimum per style.
	public float getScaledWidth(float width) {
		// Divides by a per-style factor and applies a minimum. With the default 45.0, pen gives
		// 6.25, pencil 7.5, mark 10 and brush 15. An input of 3.0 with brush gives 1.0, which is
		// raised to 6. An unknown style returns the width unchanged.
		float scaledWidth = width;
		// The style always comes from cachedValues, even when the pen settings are kept in the
		// property store.
		if (this.getPenStyleFromProvider().equals(PEN_STYLE)) {
			scaledWidth = (float) (width / 7.2);
			if (scaledWidth < 1) {
				scaledWidth = 1;
			}

		} else if (this.getPenStyleFromProvider().equals(PENCIL_STYLE)) {
			scaledWidth = width / 6;
			if (scaledWidth < 2) {
				scaledWidth = 2;
			}

		} else if (this.getPenStyleFromProvider().equals(MARK_STYLE)) {
			scaledWidth = (float) (width / 4.5);
			if (scaledWidth < 4) {
				scaledWidth = 4;
			}

		} else if (this.getPenStyleFromProvider().equals(BRUSH_STYLE)) {
			scaledWidth = width / 3;
			if (scaledWidth < 6) {
				scaledWidth = 6;
			}
		}
		return scaledWidth;
	}

	
	
	public void setPenWidth(float width) {
		
		if(paintView!=null){
			
			// The cast truncates, so a scaled 6.25 becomes size 6.
			paintView.setPenSize((int)this.getScaledWidth(width));
			
			// The unscaled width is stored, so scaling is applied again from the raw value each
			// time.
			setPenWidthToProvider(String.valueOf(width));
					
		}else{
			
			settings.putString("persist.sys.pen.width", String.valueOf(width));
			
		}
		
		invalidate();
	}
	
	
	public void setProgressBarColor(long color) {

		
	}
	
	public int getPenStyleId() {
		String style = null;
		if(paintView!=null){			

			style = this.getPenStyleFromProvider();
			
		}else{			

			// Falls back to "pen" when the property store has no style yet.
			style = settings.getString("persist.sys.pen.style", "pen");
			
		}
		
		String styleName="";
		int styleId = 0;
		for (int i = 0; i < penStyleItems.length; i++) {
			styleName = penStyleItems[i].getName();
			// The match ignores case, and the result stays 0 when no item's name matches the
			// stored style.
			if (styleName.equalsIgnoreCase(style)) {
				styleId= penStyleItems[i].getId();
				break;
			}
		}
		return styleId;
	}
	
	private long getPenColor() {
		String colorStr = null;
		
		if(paintView!=null){			

			colorStr = this.getPenColorFromProvider();
			
		}else{			

			colorStr = settings.getString("persist.sys.pen.color", "0");
			
		}
		
		// Long.parseLong throws NumberFormatException if the stored color string is not a decimal
		// long.
		return Long.parseLong(colorStr);
	}
	
	private int getColorId(){
		long penColor = this.getPenColor();
		int colorId = 0;
		// The loop does not stop at a match, so if several items share the color the last one's id
		// wins; 0 means none matched.
		for (int i=0; i<colorItems.length;i++){
			if (colorItems[i].getColor() == penColor){
				colorId = colorItems[i].getId();
			}
		}
		
		return colorId;
	}
	

   
	 /**
	  * Holds the id that setColor compares against, the color value applied to the pen, the id of
	  * its ImageView in this layout, and the images for the normal and selected states.
	  */
	 public class ColorItem {

		private int id;
		private long color;
		private int viewId;
		private int normalImageRes;
		private int selectedImageRes;

		public int getId() {
			return id;
		}

		public long getColor() {
			return color;
		}

		public int getViewId() {
			return viewId;
		}

		public int getNormalImageRes() {
			return normalImageRes;
		}


		public int getSelectedImageRes() {
			return selectedImageRes;
		}

	}
	 
	 /**
	  * Like ColorItem, but carries a style name that is stored and mapped to a paint-view type
	  * instead of a color.
	  */
	 public class PenStyleItem {

			private int id;
			private int viewId;
			private String name;
			private int normalImageRes;
			private int selectedImageRes;

			public int getId() {
				return id;
			}
			
			public String getName(){
				return this.name;
			}

			public int getViewId() {
				return viewId;
			}

			public int getNormalImageRes() {
				return normalImageRes;
			}


			public int getSelectedImageRes() {
				return selectedImageRes;
			}

		}

	public void setPanelVisible(boolean visible) {
		// The flag is what onTouch checks, so touches are ignored while it is false.
		this.visible = visible;
		if (visible) {
			this.setVisibility(View.VISIBLE);
			// Showing also takes focus; hiding only sets GONE and leaves focus settings alone.
			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
			this.requestFocus();
		} else {
			this.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// The visible flag gates all handling, so a hidden panel reacts to no touch action.
		if(this.visible){
 
	    int action = event.getAction();
		 switch (action&MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN: {	           
	            
	            break;
	        }
	        case MotionEvent.ACTION_UP: {
	        	// On release, the panel hides only when the touched view is not in the pressed
	        	// state.
	        	if (!v.isPressed()) {	            	
		        	this.setPanelVisible(false);
		        }
	        	break;
	        }
	              	 
	        case MotionEvent.ACTION_OUTSIDE: {
	            Log.d(logTag, "onTouch:ACTION_OUTSIDE");
	        	this.setPanelVisible(false);
	            break;
	        }
	        case MotionEvent.ACTION_CANCEL: {
	        	
	        	// Cancel hides the view without clearing the visible flag, so later touches are
	        	// still handled.
	        	this.setVisibility(View.GONE);    
	            	
	            break;
	        }
	        
	        default:{
	            break;
	        }
	 
	    }

		}
	 // Always returns false, so the event is never consumed here and continues to other handlers.
	 return false;
 }
	 

}
