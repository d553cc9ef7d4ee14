package com.alvenia.einksdk.wkpaintview.interfaces;

/**
 * Settings of a pen whose dabs follow the pressure.
 */
public interface PressurePenInterface {
    /**
     * 0 to 255; -1 leaves the alpha unchanged.
     */
    void setPenAlpha(int alpha);

    void setFilterBitmapRes(int bitmapRes);

    /**
     * Class path name of the dab texture; empty for round dabs.
     */
    void setFilterBitmapRes(String bitmapRes);
}
