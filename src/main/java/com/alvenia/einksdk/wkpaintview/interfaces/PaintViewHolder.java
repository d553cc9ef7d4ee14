package com.alvenia.einksdk.wkpaintview.interfaces;

import java.util.ArrayList;

/**
 * Hands the callbacks of a WkPaintView to the view: stroke progress, stroke deletion and the
 * creation of the drawing bitmap.
 */
public interface PaintViewHolder {

    interface Callback {
        /**
         * The drawing bitmap exists; called once, on the first size change.
         */
        void surfaceCreated(PaintViewHolder holder);
    }

    interface OnTouchCallback {
        void onTouchDown(int layerIndex, float x, float y, float pressure);

        void onTouchMove(int layerIndex, float x, float y, float pressure);

        void onTouchUp(int layerIndex, float x, float y, float pressure);
    }

    interface OnDeleteCallback {
        /**
         * One stroke was marked for deletion.
         */
        void onLineDelete(int layerIndex);

        /**
         * The gesture ended; the ids of every stroke it deleted.
         */
        void onVastLineDeleteEnd(ArrayList<Integer> ids);
    }

    void setOnTouchCallback(OnTouchCallback onTouchCallback);

    void setOnDeleteCallback(OnDeleteCallback onDeleteCallback);

    void setCallback(Callback callback);
}
