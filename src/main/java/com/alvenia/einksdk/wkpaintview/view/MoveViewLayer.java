/*
 * Layer that drags a rendered copy of the selected tools with the pen. Pen down renders every tool
 * into the layer's bitmap and sets the offset to zero. Each move sets the offset to the pen's
 * distance from the down point, and onDraw paints the bitmap at that offset. Pen up drops the
 * tools and recycles the bitmap through the base class.
 */
package com.alvenia.einksdk.wkpaintview.view;

import android.graphics.Canvas;
import android.util.Log;

import com.alvenia.einksdk.wkpaintview.interfaces.ToolInterface;

/**
 * 移动图层
 */
public class MoveViewLayer extends ViewLayer {
    private String tag = "MoveViewLayer";

    public MoveViewLayer(float anchorX, float anchorY, int width, int height, int canvasWidth, int canvasHeight) {
        super(anchorX, anchorY, width, height, canvasWidth, canvasHeight);
    }

    /**
     * 响应笔按下动作
     */
    @Override
    public void onTouchDown(float x, float y) {
        // The down point becomes the reference, so the anchor starts at (0, 0) and the bitmap
        // first appears where the tools already are.
        lastPoint = new SerPoint(x, y);
        anchorPoint.x = x - lastPoint.x;
        anchorPoint.y = y - lastPoint.y;
        drawTools();
    }

    /**
     * 响应笔移动动作
     */
    @Override
    public void onTouchMove(float x, float y) {
        // The offset is measured from the down point, not from the previous move: a down at (100,
        // 50) and a move to (130, 40) give (30, -10).
        anchorPoint.x = x - lastPoint.x;
        anchorPoint.y = y - lastPoint.y;
    }

    /**
     * 响应笔抬起动作
     */
    @Override
    public void onTouchUp(float x, float y) {
        finalize();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, anchorPoint.x, anchorPoint.y, paint);
    }
    /**
     * Draws the selected tools into the layer bitmap.
     */
    public void drawTools() {
        // Each tool is drawn through the base class's offset-aware drawing into the layer bitmap
        // that onDraw later paints.
        for(ToolInterface ti : tools){
            super.drawToolWithOffset(ti);
        }
    }
    
    @Override
    public void finalize() {
        // The tool references are dropped before the bitmap is recycled, and the layer keeps
        // nothing to redraw afterwards.
        tools = null;
        super.recycleBitmap();
        Log.i(tag, "finalize");
    }
}
