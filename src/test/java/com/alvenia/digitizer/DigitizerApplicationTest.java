/*
 * Checks the Robolectric start of DigitizerApplication, then its database through the manager the
 * application holds. The tests cover the order in which pictures, lines and points are saved and
 * read back, the parsing of hex point strings, and opening older schema files. The upgrade tests
 * call onCreate again on the same application and clear the static upgraded flag afterwards, so no
 * later test sees it set.
 */
package com.alvenia.digitizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.myscript.MyScriptService;
import com.alvenia.digitizer.service.BluetoothService;
import com.alvenia.digitizer.service.CheckUploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xutils.DbManager;
import org.xutils.x;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DigitizerApplicationTest {

    @Test
    public void startOpensTheDatabaseAndStartsTheServices() {
        DigitizerApplication app = (DigitizerApplication) RuntimeEnvironment.getApplication();
        assertTrue(app == DigitizerApplication.getInstance());
        assertNotNull(app.getDbManager());
        assertNotNull(app.getBleClient());
        Set<String> started = new HashSet<>();
        Intent intent;
        // Drains every service intent queued during start; comparing sets means exactly these
        // three were started, in any order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getComponent().getClassName());
        }
        assertEquals(new HashSet<>(Arrays.asList(BluetoothService.class.getName(),
                CheckUploadService.class.getName(), MyScriptService.class.getName())), started);
    }

    @Test
    public void picturesLinesAndPointsAreStoredAndReadBackInOrder() throws Exception {
        DbManager db = DigitizerApplication.getInstance().getDbManager();
        PictureBean picture = new PictureBean();
        picture.setPictureName("p.png");
        // The bean's id is read right after the insert, since the lines must store it as their
        // picture id.
        db.saveBindingId(picture);
        for (int l = 0; l < 2; l++) {
            LineBean line = new LineBean();
            line.setPictureId(picture.getId());
            db.saveBindingId(line);
            for (int i = 0; i < 3; i++) {
                // With l = 1 and i = 2 the point is (12, 22), the one checked below.
                PointBean point = new PointBean(10 * l + i, 20 * l + i, 300);
                point.setLineId(line.getId());
                db.save(point);
            }
        }
        // This second picture has no lines, which shows that getLines returns only the lines of
        // its own picture.
        PictureBean other = new PictureBean();
        db.saveBindingId(other);

        List<LineBean> lines = db.findById(PictureBean.class, picture.getId()).getLines(db);
        assertEquals(2, lines.size());
        // Index 1 is the second line saved only if the lines come back in insert order.
        List<PointBean> points = lines.get(1).getPoints(db);
        assertEquals(3, points.size());
        assertEquals(12, points.get(2).getX());
        assertEquals(22, points.get(2).getY());
        assertTrue(other.getLines(db).isEmpty());
    }

    @Test
    public void obtainParsesHexPointsWithinThePadsLimits() {
        // The hex fields 1F4 and 2EE are 500 and 750. The pressure field 8200 is 33280 as a plain
        // number, above the 1024 limit, yet the point is kept with a real pressure of 512.
        PointBean point = PointBean.obtain("1F4,2EE,8200");
        assertEquals(500, point.getX());
        assertEquals(750, point.getY());
        assertEquals(512, point.getRealP());
        // Limits are inclusive: 1080 x 1510 with pressure 1024 until the pad reports its own.
        assertNotNull(PointBean.obtain("438,5E6,400"));
        // 439 is 1081, one past the width; 5E7 on the next line is 1511, one past the height; 401
        // is 1025.
        assertNull(PointBean.obtain("439,10,10"));
        assertNull(PointBean.obtain("10,5E7,10"));
        assertNull(PointBean.obtain("10,10,401"));
        assertNull(PointBean.obtain("10,10"));
        assertNull(PointBean.obtain("10,zz,10"));
    }

    @Test
    public void upgradeFromVersionsOneAndTwoAddsTheirColumns() throws Exception {
        DigitizerApplication app = DigitizerApplication.getInstance();
        for (int version = 1; version <= 2; version++) {
            // The manager is closed before its file is deleted and rebuilt by hand.
            app.getDbManager().close();
            // xUtils opens the file through the first Application it was given.
            File file = x.app().getDatabasePath("digitizer.db");
            SQLiteDatabase.deleteDatabase(file);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            // Version 2 has the wallpaperId column and version 1 lacks it; neither has the
            // update-time column written below.
            old.execSQL("CREATE TABLE picture (id INTEGER PRIMARY KEY AUTOINCREMENT, pictureCreateTime TEXT,"
                    + " pictureTime INTEGER, isDelete INTEGER, pictureName TEXT"
                    + (version == 2 ? ", wallpaperId INTEGER)" : ")"));
            old.execSQL("CREATE TABLE line (id INTEGER PRIMARY KEY AUTOINCREMENT, pictureId INTEGER)");
            old.execSQL("INSERT INTO picture (pictureCreateTime, pictureName) VALUES ('2018-01-02', 'old.png')");
            old.execSQL("INSERT INTO line (pictureId) VALUES (1)");
            // a picture with no lines yet
            old.execSQL("INSERT INTO picture (pictureCreateTime, pictureName) VALUES ('2018-01-03', 'empty.png')");
            old.setVersion(version);
            old.close();
            // With the flag cleared first, the check below proves that this onCreate ran the
            // upgrade.
            DigitizerApplication.setDbUpgraded(false);

            app.onCreate();
            DbManager db = app.getDbManager();
            assertTrue(DigitizerApplication.isDbUpgraded());
            PictureBean picture = db.findFirst(PictureBean.class);
            assertEquals("old.png", picture.getPictureName());
            // Both values go into columns that the old table did not have, so reading them back
            // proves the upgrade added those columns.
            picture.setWallpaperId(3);
            picture.setUpdateTime(77);
            db.update(picture);
            PictureBean stored = db.findById(PictureBean.class, picture.getId());
            assertEquals(3, stored.getWallpaperId());
            assertEquals(77, stored.getUpdateTime());
            // The picture without lines survives the upgrade too.
            assertEquals(2, db.findAll(PictureBean.class).size());
        }
        DigitizerApplication.setDbUpgraded(false);
    }

    @Test
    public void upgradeOfADatabaseWhereNoPictureWasStoredStarts() throws Exception {
        DigitizerApplication app = DigitizerApplication.getInstance();
        app.getDbManager().close();
        File file = x.app().getDatabasePath("digitizer.db");
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // A file with version 2 and no tables, so the upgrade has to work without a picture table.
        old.setVersion(2);
        old.close();

        app.onCreate();
        DbManager db = app.getDbManager();
        // The insert succeeds only if the picture table was created during start.
        db.saveBindingId(new PictureBean());
        assertEquals(1, db.findAll(PictureBean.class).size());
        DigitizerApplication.setDbUpgraded(false);
    }
}
