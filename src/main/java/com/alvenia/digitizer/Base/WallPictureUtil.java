/*
 * Lists the page background drawables in a fixed order and holds the current wallpaper's sequence
 * number.
 */
package com.alvenia.digitizer.Base;

import com.alvenia.digitizer.R;

public class WallPictureUtil {

    public static final int WallPaperPic[] = {
            R.drawable.white_paper,
            R.drawable.squre_paper,
            R.drawable.line_paper,
            R.drawable.line_p_paper,
            R.drawable.point_paper,
            R.drawable.vert_paper,
            R.drawable.vert_p_paper
    };

    /** 当前壁纸序号。 */
    public int currWallPaperId;

}
