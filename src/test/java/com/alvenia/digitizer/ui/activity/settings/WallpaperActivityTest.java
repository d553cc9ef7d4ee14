/*
 * Checks the wallpaper picker and the resource tables behind it. The first test stores wallpaper 1
 * as both the saved and the selected choice, picks row 2, confirms, and then creates a drawing
 * page to see its background come from entry 2. The second test checks that, for each of the seven
 * wallpapers, the four id arrays in WallpaperResources name matching drawables.
 */
package com.alvenia.digitizer.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.util.WallpaperUtil.WallpaperResources;

import common.lib.android.util.tools.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {

    /**
     * A box counts only if it is both visible and checked. findViewHolderForAdapterPosition
     * returns null for a row that isn't laid out, so call this only for rows on screen.
     */
    private static boolean checked(RecyclerView list, int position) {
        CheckBox box = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.wallpaper_item_content_checkBox);
        return box.getVisibility() == View.VISIBLE && box.isChecked();
    }

    @Test
    public void confirmedWallpaperIsStoredAndNewPagesUseIt() {
        DigitizerApplication app = DigitizerApplication.getInstance();
        PreferenceUtil.putInt(app, "WALLPAPER_ID", 1);
        PreferenceUtil.putInt(app, "WALLPAPER_SELECT_ID", 1);
        WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.wallpaperactivity_layout_list);
        // One row for each of the seven wallpapers.
        assertEquals(7, list.getAdapter().getItemCount());
        assertTrue(checked(list, 1));
        assertTrue(!checked(list, 0) && !checked(list, 2));

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Idling runs the work the click posted, so the check marks are updated before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checked(list, 2) && !checked(list, 1));
        // Picking a row alone leaves the stored id at 1; only the confirm button writes the new
        // id, which becomes 2.
        assertEquals(1, PreferenceUtil.getInt(app, "WALLPAPER_ID", 0));
        activity.findViewById(R.id.wallpaperactivity_layout_confirm).performClick();
        assertEquals(2, PreferenceUtil.getInt(app, "WALLPAPER_ID", 0));
        assertTrue(activity.isFinishing());

        // Only create is called: that is enough for the page to inflate its layout and set the
        // drawing view's background.
        ActivityController<RealTimeActivity> page = Robolectric.buildActivity(RealTimeActivity.class).create();
        // The stored id 2 is used as an index into wallpaperIds, so the background must come from
        // wallpaperIds[2].
        assertEquals(WallpaperResources.wallpaperIds[2],
                shadowOf(page.get().findViewById(R.id.realtimeactivity_layout_WkPaintView).getBackground()).getCreatedFromResId());
        // The created page is never destroyed, so it is taken off the event bus here to keep it
        // from receiving events from later tests.
        EventBus.getDefault().unregister(page.get());
    }

    @Test
    public void numericWallpaperIdsAreTheSevenWallpapersDrawables() {
        Resources resources = DigitizerApplication.getInstance().getResources();
        for (int i = 0; i < 7; i++) {
            // The other three arrays are checked by name against entry i of wallpaperIds: with a
            // base name N, they must be N_checked, N_bg and N_overlay.
            String name = resources.getResourceEntryName(WallpaperResources.wallpaperIds[i]);
            assertEquals("drawable", resources.getResourceTypeName(WallpaperResources.wallpaperIds[i]));
            assertEquals(name + "_checked", resources.getResourceEntryName(WallpaperResources.wallpaperCheckedIds[i]));
            assertEquals(name + "_bg", resources.getResourceEntryName(WallpaperResources.wallpaperBackgroundIds[i]));
            assertEquals(name + "_overlay", resources.getResourceEntryName(WallpaperResources.wallpaperOverlayIds[i]));
            // Beyond the names matching, each wallpaper drawable must actually load.
            assertNotNull(resources.getDrawable(WallpaperResources.wallpaperIds[i], null));
        }
    }
}
