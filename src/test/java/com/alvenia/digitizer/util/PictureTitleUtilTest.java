/*
 * Checks how pages are numbered within one day. The picture helper saves pictures with a day
 * string, a time and a deleted flag. getPageNumber ranks a picture by time, oldest first, among
 * the undeleted pictures of its day and returns the rank as two digits. getPageCount returns one
 * more than the number of undeleted pictures on that day: 3 for a day with two, 1 for a day with
 * none.
 */
package com.alvenia.digitizer.util;

import static org.junit.Assert.assertEquals;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.entity.local.PictureBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xutils.DbManager;

@RunWith(RobolectricTestRunner.class)
public class PictureTitleUtilTest {

    private static PictureBean picture(DbManager db, String day, long time, boolean deleted) throws Exception {
        PictureBean picture = new PictureBean();
        picture.setPictureCreateTime(day);
        picture.setPictureTime(time);
        picture.setDelete(deleted);
        // saveBindingId stores the row and sets the generated id on the bean.
        db.saveBindingId(picture);
        return picture;
    }

    @Test
    public void pagesAreNumberedWithinTheirDayOldestFirstSkippingDeleted() throws Exception {
        DbManager db = DigitizerApplication.getInstance().getDbManager();
        picture(db, "2024-05-01", 100, false);
        PictureBean later = picture(db, "2024-05-02", 300, false);
        // This picture is the oldest of its day, but it is deleted, so the picture at time 200
        // gets "01" and the one at 300 gets "02".
        picture(db, "2024-05-02", 100, true);
        PictureBean first = picture(db, "2024-05-02", 200, false);

        assertEquals("01", PictureTitleUtil.getPageNumber(first, "2024-05-02"));
        assertEquals("02", PictureTitleUtil.getPageNumber(later, "2024-05-02"));
        assertEquals(3, PictureTitleUtil.getPageCount("2024-05-02"));
        assertEquals(1, PictureTitleUtil.getPageCount("2024-05-03"));
    }
}
