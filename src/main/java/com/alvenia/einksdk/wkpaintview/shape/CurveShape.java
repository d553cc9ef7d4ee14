package com.alvenia.einksdk.wkpaintview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.alvenia.einksdk.wkpaintview.interfaces.Shapable;

/**
 * This class handles drawing a curve along the shapable's path.
 *
 */

public class CurveShape extends BaseShape {

	public CurveShape(Shapable shapable) {
		super(shapable);
	}

	/**
	 * Draws the shapable's whole path, not just its endpoints.
	 */
	@Override
	public void draw(Canvas canvas, Paint paint) {

		// This must run first, because it is what loads path.
		super.draw(canvas, paint);
		canvas.drawPath(path, paint);

	}

	@Override
	public String toString() {
		return "curv";
	}
}
