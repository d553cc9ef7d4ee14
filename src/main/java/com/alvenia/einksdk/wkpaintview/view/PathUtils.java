package com.alvenia.einksdk.wkpaintview.view;

import android.graphics.Matrix;

import java.util.ArrayList;

public class PathUtils {

    /**
     * Maps the stroke's points in place from canvas to view coordinates with m, then returns its
     * outline as SVG path strings.
     */
    public static ArrayList<String> buildBezierStrings(SerPath serPath, Matrix m) {
        PathManager.applyMatrixTo(serPath, m);
        return serPath.getBezierStrings();
    }
}
