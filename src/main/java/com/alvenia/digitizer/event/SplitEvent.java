package com.alvenia.digitizer.event;

import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

/**
 * Split picture at line target; both parts are drawn on page.
 */
public class SplitEvent {
    public final PictureBean picture;
    public final WkPaintView page;
    public final int target;

    public SplitEvent(PictureBean picture, WkPaintView page, int target) {
        this.picture = picture;
        this.page = page;
        this.target = target;
    }
}
