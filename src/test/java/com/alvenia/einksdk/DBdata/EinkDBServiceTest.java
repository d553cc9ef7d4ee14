/*
 * Checks EinkDBService's storage under Robolectric. Pages are rows in a table; their points are
 * appended as text to EinkDataFile.txt under EinkClient.DataPath, and each page records its offset
 * into that file and its point count. start creates a service and keeps its controller so that
 * tearDown can destroy every service. The upgrade test writes pictures, lines and points into
 * digitizer.db at version 3 and then starts the service, which turns them into pages.
 */
package com.alvenia.einksdk.DBdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.einksdk.EinkClient.EinkClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.xutils.DbManager;
import org.xutils.x;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The database service's own store: pages in the PageBean table, points in the append-only data
 * file, and the move of the current version's pictures into pages when the database is upgraded.
 */
@RunWith(RobolectricTestRunner.class)
public class EinkDBServiceTest {
    private final List<ServiceController<EinkDBService>> services = new ArrayList<>();

    @After
    public void tearDown() {
        for (ServiceController<EinkDBService> service : services) {
            service.destroy();
        }
        services.clear();
    }

    private EinkDBService start() {
        ServiceController<EinkDBService> controller = Robolectric.buildService(EinkDBService.class).create();
        services.add(controller);
        return controller.get();
    }

    /**
     * Reads the values as (x, y, p) triples; the number of values must be a multiple of 3, or the
     * last pass reads past the end of the array.
     */
    private static List<PointBean> points(int... xyp) {
        List<PointBean> points = new ArrayList<>();
        for (int i = 0; i < xyp.length; i += 3) {
            points.add(new PointBean(xyp[i], xyp[i + 1], xyp[i + 2]));
        }
        return points;
    }

    /** The points as "line:x,y,p". */
    private static List<String> text(List<PointBean> points) {
        List<String> out = new ArrayList<>();
        for (PointBean p : points) {
            out.add(p.getLineId() + ":" + p.getX() + "," + p.getY() + "," + p.getP());
        }
        return out;
    }

    @Test
    public void pagesAreAppendedToTheDataFileAndReadBackFromIt() throws Exception {
        EinkDBService service = start();
        int first = service.GetNewPageId();
        List<PointBean> a = points(1, 2, 300, 3, 4, 0);
        service.SaveEinkData(a, first, 1);
        int second = service.GetNewPageId();
        List<PointBean> b = points(10, 20, 500, 11, 21, 0);
        service.SaveEinkData(b, second, 1);

        File file = new File(EinkClient.DataPath, "EinkDataFile.txt");
        String data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file holds the two lists' toString texts one after the other, with nothing between
        // them.
        assertEquals(a.toString() + b.toString(), data);
        PageBean page = service.GetOnePageInfo(second);
        // The second page starts where the first page's text ends; for this ASCII text, the
        // character count and the byte count are the same.
        assertEquals(a.toString().length(), page.getEinkFileOffset());
        assertEquals(2, page.getPointCount());

        // another start reads the slices from the file
        tearDown();
        EinkDBService again = start();
        // Points read back from the file carry line id 0.
        assertEquals(Arrays.asList("0:1,2,300", "0:3,4,0"), text(again.GetAllPointByPageId(first)));
        assertEquals(Arrays.asList("0:10,20,500", "0:11,21,0"), text(again.GetAllPointByPageId(second)));
    }

    /**
     * Saves one LineBean for the picture and then its points, tied to the line by its generated
     * id. The full class name is needed because the einksdk PointBean is imported under the same
     * simple name.
     */
    private static void line(DbManager db, PictureBean picture, int... xyp) throws Exception {
        LineBean line = new LineBean();
        line.setPictureId(picture.getId());
        db.saveBindingId(line);
        for (int i = 0; i < xyp.length; i += 3) {
            com.alvenia.digitizer.entity.local.PointBean point =
                    new com.alvenia.digitizer.entity.local.PointBean(xyp[i], xyp[i + 1], xyp[i + 2]);
            point.setLineId(line.getId());
            db.saveBindingId(point);
        }
    }

    private static PictureBean picture(DbManager db, long time, String name, int wallpaper) throws Exception {
        PictureBean picture = new PictureBean();
        picture.setPictureTime(time);
        picture.setPictureName(name);
        picture.setWallpaperId(wallpaper);
        db.saveBindingId(picture);
        return picture;
    }

    @Test
    public void currentVersionsPicturesBecomePagesOnUpgrade() throws Exception {
        // the current version's tables (database version 3): strokes end with a pen-up point (the
        // last one may not), bit 15 of p marks red ink; a picture may have no strokes
        DbManager old = x.getDb(new DbManager.DaoConfig().setDbName("digitizer.db")
                .setDbDir(new File(EinkClient.DataPath)).setDbVersion(3));
        PictureBean a = picture(old, 1000, "a.png", 2);
        line(old, a, 10, 10, 300, 20, 10, 301, 30, 10, 0);
        // Every p has bit 15 set, which the comment above marks as red ink; the last point is the
        // pen-up with only that bit set.
        line(old, a, 10, 50, 0x8000 | 300, 20, 50, 0x8000 | 301, 30, 50, 0x8000);
        // This picture has no strokes and does not become a page: three pictures give two pages.
        picture(old, 1500, "blank.png", 0);
        PictureBean b = picture(old, 2000, "b.png", 0);
        // This stroke has no pen-up; the expected points show one added at its last point with p
        // 0.
        line(old, b, 5, 5, 100, 6, 6, 200);
        // Closed before the service starts, so the service can open the same file.
        old.close();

        EinkDBService service = start();
        List<PageBean> pages = service.GetAllPageInfo();
        assertEquals(2, pages.size());
        // Pages are listed newest first: b (time 2000) comes before a (time 1000).
        PageBean pageB = pages.get(0), pageA = pages.get(1);
        assertEquals(2000, pageB.getExtendLong());
        assertEquals(Arrays.asList("0:5,5,100", "0:6,6,200", "0:6,6,0"), text(service.GetAllPointByPageId(pageB.getId())));
        assertEquals(1, pageB.getLineCount());
        // Bit 15 is removed from p, so 0x8000 | 300 becomes 300 and 0x8000 becomes 0, and each
        // stroke gets its own line id, 0 then 1.
        assertEquals(Arrays.asList("0:10,10,300", "0:20,10,301", "0:30,10,0", "1:10,50,300", "1:20,50,301", "1:30,50,0"),
                text(service.GetAllPointByPageId(pageA.getId())));
        assertEquals(2, pageA.getLineCount());
        assertEquals(2, pageA.getPageDataFrom());
        assertEquals(2, pageA.getExtendInt2());
        // The icon path is the picture's name resolved against the app's files directory.
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.png").getPath(), pageA.getPageIconPath());
        assertNotNull(pageA.getPageCreateDate());
    }
}
