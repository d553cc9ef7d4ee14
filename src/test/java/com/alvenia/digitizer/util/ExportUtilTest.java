/*
 * Tests ExportUtil.ExportTask with native graphics, so bitmaps are really encoded and decoded.
 * setUp builds a bare activity and saves a 40×60 bitmap with a single blue pixel in the app's
 * files directory, under the picture's name. export runs a task on that picture, takes its result,
 * drains the main looper, and checks that an EXPORT intent was started and that the file is in the
 * external files directory.
 */
package com.alvenia.digitizer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.alvenia.digitizer.entity.local.PictureBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportUtilTest {
    private Activity activity;
    private PictureBean picture;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new ARGB_8888 bitmap is all transparent, so every pixel except (10,10) is transparent;
        // the test at (30,30) shows that export paints the transparent areas white.
        Bitmap ink = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        ink.setPixel(10, 10, Color.BLUE);
        picture = new PictureBean();
        picture.setPictureName("1700000000000.png");
        BitmapFileUtil.saveBitmap(ink, new File(activity.getFilesDir(), picture.getPictureName()).getPath());
    }

    /** Runs the task as a screen does and returns the file it wrote; the caller is told. */
    private File export(ExportUtil.ExportTask task) throws Exception {
        // get() blocks until the background result is ready; the activity start happens on the
        // main looper, so the looper is idled before the intent is checked.
        File file = task.execute(picture).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("EXPORT", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(activity.getExternalFilesDir(null), file.getParentFile());
        return file;
    }

    @Test
    public void imagesArePicturesOnWhite() throws Exception {
        File png = export(new ExportUtil.ExportTask("image/png", activity));
        Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
        assertEquals(Color.BLUE, bitmap.getPixel(10, 10));
        assertEquals(Color.WHITE, bitmap.getPixel(30, 30));

        File jpeg = export(new ExportUtil.ExportTask("image/jpeg", activity));
        // The JPEG export uses the .jpg extension and keeps the source width of 40.
        assertTrue(jpeg.getName().endsWith(".jpg"));
        assertEquals(40, BitmapFactory.decodeFile(jpeg.getPath()).getWidth());
    }

    @Test
    public void textIsWrittenAsTxt() throws Exception {
        // The two-string constructor takes the text to write; the file's name is the picture's
        // name with .png replaced by .txt.
        File txt = export(new ExportUtil.ExportTask("plain/txt", "hello pad", activity));
        assertEquals("1700000000000.txt", txt.getName());
        assertEquals("hello pad", new String(Files.readAllBytes(txt.toPath()), "UTF-8"));
    }

    @Test
    public void aMissingPictureExportsNothing() throws Exception {
        // No file was saved under this name, so the task returns null and no intent is started.
        picture.setPictureName("gone.png");
        assertNull(new ExportUtil.ExportTask("image/png", activity).execute(picture).get());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
