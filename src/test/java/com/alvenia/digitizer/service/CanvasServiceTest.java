/*
 * Runs the canvas jobs on CanvasService and checks what they leave behind: database rows,
 * per-picture PNG and .bin files, and renders named by line id. Each job reports to a Result,
 * whose get blocks until onSuccess or onFailure. PageBytes builds page data in touch-panel units
 * of 6-byte records. Expected pixel positions are those units divided by 5 (1000, 500 becomes 200,
 * 100). inkNear checks the rendered PNGs around such points.
 */
package com.alvenia.digitizer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.canvas.AsyncCallbacks;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.event.CacheEvent;
import com.alvenia.digitizer.event.DeletePageEvent;
import com.alvenia.digitizer.event.MergePicturesEvent;
import com.alvenia.digitizer.event.SaveLineEvent;
import com.alvenia.digitizer.event.SavePageEvent;
import com.alvenia.digitizer.event.SavePictureEvent;
import com.alvenia.digitizer.event.SplitRequestEvent;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.util.BitmapFileUtil;
import com.alvenia.digitizer.util.ImageEncoder;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

import common.lib.android.util.tools.DateUtil;
import common.lib.android.util.tools.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.xutils.DbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The canvas jobs as the screens start them, on the service's threads, with the app's database and
 * files. The pad view is 216 x 302 for the 1080 x 1510 touch panel (a fifth).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasServiceTest {
    private DigitizerApplication app;
    private DbManager db;
    private ServiceController<CanvasService> controller;
    private CanvasService service;

    @Before
    public void setUp() {
        app = DigitizerApplication.getInstance();
        db = app.getDbManager();
        // The pad size is stored before the service is built; the asserts expect 216 x 302 images.
        PreferenceUtil.putInt(app, "SIGNATUREPAD_WIDTH", 216);
        PreferenceUtil.putInt(app, "SIGNATUREPAD_HEIGHT", 302);
        controller = Robolectric.buildService(CanvasService.class).create();
        service = controller.get();
    }

    /** Waits for a job's callback. */
    static class Result<T> implements AsyncCallbacks.ResultCallback<T> {
        /**
         * Both onSuccess and onFailure count the latch down, so get returns for either outcome.
         */
        final CountDownLatch done = new CountDownLatch(1);
        boolean started;
        T value;
        Exception error;

        public void onStart() {
            started = true;
        }

        public void onSuccess(T result) {
            value = result;
            done.countDown();
        }

        public void onFailure(Exception e) {
            error = e;
            done.countDown();
        }

        /**
         * Waits up to 20 seconds. It also requires onStart to have been called, and rethrows a
         * failure so the test shows the job's own exception.
         */
        T get() throws Exception {
            assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            assertTrue(started);
            if (error != null) {
                throw error;
            }
            return value;
        }
    }

    /** A page in the pad's layout: 6-byte records x, y, p, 16-bit little-endian. */
    static class PageBytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        PageBytes record(int x, int y, int p) {
            for (int v : new int[]{x, y, p}) {
                // The low byte is written first. For example, 0x8000 | 600 = 0x8258 is written as
                // 0x58, then 0x82.
                out.write(v & 0xFF);
                out.write(v >> 8 & 0xFF);
            }
            return this;
        }

        /** A straight stroke in touch-panel units, then pen-up. */
        PageBytes stroke(int x0, int y0, int x1, int y1, int p) {
            // Writes 21 evenly spaced records, with i running from 0 to 20, then one pen-up, so
            // each stroke is 22 points. The division is integer division, so intermediate points
            // round toward the start.
            for (int i = 0; i <= 20; i++) {
                record(x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, p);
            }
            return record(x1, y1, 0);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    private PictureBean savePage(PageBytes page) throws Exception {
        Result<PictureBean> result = new Result<>();
        // ImageEncoder.decode turns the raw bytes into points before the job runs. The same bytes
        // are later expected back, unchanged, in the .bin file.
        service.addTask(new SavePageEvent(ImageEncoder.decode(page.bytes()), result));
        return result.get();
    }

    private Bitmap png(PictureBean picture) throws Exception {
        return BitmapFileUtil.readBitmap(new File(app.getFilesDir(), picture.getPictureName()).getPath());
    }

    /** Any opaque-ish pixel within 2 px of (x, y), in pad pixels. */
    private static boolean inkNear(Bitmap bitmap, int x, int y) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                if (Color.alpha(bitmap.getPixel(x + dx, y + dy)) > 100) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void syncedPageBecomesPictureWithLinesPngAndBin() throws Exception {
        // The leading pen-up must not create a line, so only two lines are stored.
        PageBytes page = new PageBytes()
                .record(0, 0, 0)                                  // pen-up before any stroke
                .stroke(100, 500, 900, 500, 600)                  // black, across at y = 100 px
                .stroke(540, 900, 540, 1400, 0x8000 | 600);       // bit 15: red, down at x = 108 px
        PictureBean picture = savePage(page);

        PictureBean stored = db.findById(PictureBean.class, picture.getId());
        // The creation time is compared with today's date string, so the picture is stamped when
        // it is saved.
        assertEquals(DateUtil.getCurrentDate(DateUtil.DATE_FORMAT), stored.getPictureCreateTime());
        assertFalse(stored.isDelete());
        List<LineBean> lines = stored.getLines(db);
        assertEquals(2, lines.size());
        List<PointBean> first = lines.get(0).getPoints(db);
        // There are 22 points: 21 along the stroke plus its pen-up. Index 20 is the end point and
        // index 21 is the pen-up.
        assertEquals(22, first.size());
        assertEquals(900, first.get(20).getX());
        assertEquals(0, first.get(21).getRealP());

        Bitmap png = png(stored);
        assertEquals(216, png.getWidth());
        assertEquals(302, png.getHeight());
        // The first stroke runs at y = 500 / 5 = 100 px, from x = 20 to 180. The second runs at x
        // = 540 / 5 = 108, from y = 180 to 280. The two false checks look at points away from both
        // strokes.
        assertTrue(inkNear(png, 100, 100));
        assertTrue(inkNear(png, 108, 240));
        assertFalse(inkNear(png, 100, 40));
        assertFalse(inkNear(png, 40, 240));
        int red = png.getPixel(108, 240);
        // The second stroke had bit 15 set, so its pixels are red.
        assertTrue(Color.red(red) > 200 && Color.green(red) < 50);

        File bin = new File(app.getFilesDir(), stored.getPictureName().replace(".png", ".bin"));
        assertArrayEquals(page.bytes(), Files.readAllBytes(bin.toPath()));

        // The PNG is judged by alpha, so it is drawn over white before being written under target.
        // Nothing is asserted about this copy.
        Bitmap screen = Bitmap.createBitmap(216, 302, Bitmap.Config.ARGB_8888);
        new Canvas(screen).drawColor(Color.WHITE);
        new Canvas(screen).drawBitmap(png, 0, 0, null);
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/canvas-synced-page.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void pageWithoutStrokesIsRefused() throws Exception {
        long before = db.selector(PictureBean.class).count();
        Result<PictureBean> result = new Result<>();
        // A page made of a single pen-up has no strokes. get would rethrow the failure, so the
        // latch and the error field are checked directly.
        service.addTask(new SavePageEvent(ImageEncoder.decode(new PageBytes().record(5, 5, 0).bytes()), result));
        assertTrue(result.done.await(20, TimeUnit.SECONDS));
        assertNotNull(result.error);
        // A refused page adds no PictureBean row.
        assertEquals(before, db.selector(PictureBean.class).count());
    }

    @Test
    public void deleteMarksPicturesDeleted() throws Exception {
        PictureBean a = savePage(new PageBytes().stroke(100, 100, 500, 100, 500));
        PictureBean b = savePage(new PageBytes().stroke(100, 300, 500, 300, 500));
        PictureBean c = savePage(new PageBytes().stroke(100, 500, 500, 500, 500));

        Result<PictureBean> listDelete = new Result<>();
        // The list form goes through addTask, and the single-page form calls onDeletePage
        // directly; both only set the delete flag.
        service.addTask(new DeletePageEvent(Arrays.asList(a, b), listDelete));
        listDelete.get();
        Result<PictureBean> pageDelete = new Result<>();
        service.onDeletePage(new DeletePageEvent(c, pageDelete));
        assertEquals(c.getId(), pageDelete.get().getId());

        for (PictureBean picture : Arrays.asList(a, b, c)) {
            assertTrue(db.findById(PictureBean.class, picture.getId()).isDelete());
        }
    }

    @Test
    public void mergeJoinsAllLinesIntoTheFirstPicture() throws Exception {
        // In pad pixels the strokes land at y = 40 (a), 140 and 160 (b) and 240 (c).
        PictureBean a = savePage(new PageBytes().stroke(100, 200, 900, 200, 500));
        PictureBean b = savePage(new PageBytes().stroke(100, 700, 900, 700, 500).stroke(100, 800, 900, 800, 500));
        PictureBean c = savePage(new PageBytes().stroke(100, 1200, 900, 1200, 500));

        Result<PictureBean> result = new Result<>();
        service.addTask(new MergePicturesEvent(Arrays.asList(a, b, c), new WkPaintView(app), result));
        PictureBean merged = result.get();

        // The merge keeps the first picture's id and moves every line into it: 1 + 2 + 1 = 4. The
        // other pictures are flagged deleted and left with no lines.
        assertEquals(a.getId(), merged.getId());
        assertEquals(4, db.findById(PictureBean.class, a.getId()).getLines(db).size());
        assertTrue(db.findById(PictureBean.class, b.getId()).isDelete());
        assertTrue(db.findById(PictureBean.class, c.getId()).isDelete());
        assertTrue(b.getLines(db).isEmpty());
        Bitmap png = png(merged);
        // The merged PNG is rendered again from all four lines, so it has ink at every stroke's
        // height.
        for (int y : new int[]{40, 140, 160, 240}) {
            assertTrue("ink at y " + y, inkNear(png, 100, y));
        }
    }

    @Test
    public void splitKeepsTheLinesBeforeTheIndexAndMakesAPictureOfTheRest() throws Exception {
        PictureBean picture = savePage(new PageBytes().stroke(100, 200, 900, 200, 500)
                .stroke(100, 700, 900, 700, 500).stroke(100, 1200, 900, 1200, 500));
        List<LineBean> lines = picture.getLines(db);
        Bitmap preview = Bitmap.createBitmap(216, 302, Bitmap.Config.ARGB_8888);
        // The blue preview is what the original picture's PNG becomes; the check at (5, 5) shows
        // it is saved as given, not redrawn.
        preview.eraseColor(Color.BLUE);

        Result<PictureBean> result = new Result<>();
        service.onSplitRequest(new SplitRequestEvent(picture, preview, 2, result));
        PictureBean rest = result.get();

        assertEquals(Arrays.asList(lines.get(0).getId(), lines.get(1).getId()), ids(picture.getLines(db)));
        assertEquals(Arrays.asList(lines.get(2).getId()), ids(rest.getLines(db)));
        assertEquals(picture.getPictureCreateTime(), rest.getPictureCreateTime());
        assertNotEquals(picture.getPictureName(), rest.getPictureName());
        assertEquals(Color.BLUE, png(picture).getPixel(5, 5));
        Bitmap restPng = png(rest);
        // The moved line was at y = 1200 / 5 = 240, and nothing is left at the first line's height
        // of 40.
        assertTrue(inkNear(restPng, 100, 240));
        assertFalse(inkNear(restPng, 100, 40));
    }

    private static List<Integer> ids(List<LineBean> lines) {
        List<Integer> ids = new ArrayList<>();
        for (LineBean line : lines) {
            ids.add(line.getId());
        }
        return ids;
    }

    @Test
    public void splitPreviewStartsFromTheNearestBlockRender() throws Exception {
        PictureBean picture = new PictureBean();
        picture.setPictureName("blocks.png");
        db.saveBindingId(picture);
        List<LineBean> lines = new ArrayList<>();
        for (int i = 0; i < 53; i++) {
            LineBean line = new LineBean();
            line.setPictureId(picture.getId());
            db.saveBindingId(line);
            PointBean point = new PointBean(i, i, 300);
            point.setLineId(line.getId());
            db.save(point);
            lines.add(line);
        }
        Bitmap block = Bitmap.createBitmap(216, 302, Bitmap.Config.ARGB_8888);
        block.eraseColor(Color.GREEN);
        BitmapFileUtil.saveBitmap(block, new File(app.getFilesDir(), String.valueOf(lines.get(49).getId())).getPath());

        final List<Object> painted = new ArrayList<>();
        AsyncCallbacks.PaintCallback paint = (points, clear, base) -> {
            painted.add(points);
            painted.add(base.getPixel(0, 0));
        };
        Result<Object> main = new Result<>();
        // With true, nothing is painted, so the painted list starts with the index-52 call at
        // position 0.
        service.loadSplit(picture, true, 0, paint, main);
        main.get();
        assertTrue(painted.isEmpty());

        Result<Object> at52 = new Result<>();
        service.loadSplit(picture, false, 52, paint, at52);
        at52.get();
        List<?> points = (List<?>) painted.get(0);
        assertEquals(Arrays.asList(50, 51), Arrays.asList(((PointBean) points.get(0)).getX(), ((PointBean) points.get(1)).getX()));
        assertEquals(Color.GREEN, painted.get(1));

        Result<Object> at2 = new Result<>();
        service.loadSplit(picture, false, 2, paint, at2);
        at2.get();
        // For index 2, both earlier lines are painted. The base is fully transparent because no
        // saved render is used.
        assertEquals(2, ((List<?>) painted.get(2)).size());
        assertEquals(0, Color.alpha((Integer) painted.get(3)));
    }

    @Test
    public void liveStrokesAreSavedAsLinesThenJoinedIntoAPicture() throws Exception {
        List<PointBean> points = new ArrayList<>();
        // Steps of 40 from 100 to 900 give 21 points; the pen-up makes 22.
        for (int x = 100; x <= 900; x += 40) {
            points.add(new PointBean(x, 400, 500));
        }
        points.add(new PointBean(900, 400, 0));
        Bitmap page = Bitmap.createBitmap(216, 302, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.RED);

        Result<LineBean> line = new Result<>();
        // The line's points go to the database, and the page bitmap is saved under the line's id,
        // as the red pixel check below confirms.
        service.saveLine(new SaveLineEvent(new ArrayList<>(points), page, true, line));
        LineBean saved = line.get();
        assertEquals(points.size(), saved.getPoints(db).size());
        assertEquals(Color.RED, BitmapFileUtil.readBitmap(new File(app.getFilesDir(), String.valueOf(saved.getId())).getPath()).getPixel(3, 3));

        Result<PictureBean> picture = new Result<>();
        // The picture gets wallpaper 3 and the saved line. Its .bin file is the page-data encoding
        // of the same points.
        service.savePicture(new SavePictureEvent(null, Arrays.asList(saved), page, 3, false, picture));
        PictureBean stored = db.findById(PictureBean.class, picture.get().getId());
        assertEquals(3, stored.getWallpaperId());
        assertEquals(Arrays.asList(saved.getId()), ids(stored.getLines(db)));
        assertEquals(Color.RED, png(stored).getPixel(3, 3));
        File bin = new File(app.getFilesDir(), stored.getPictureName().replace(".png", ".bin"));
        assertArrayEquals(ImageEncoder.toPageData(points), Files.readAllBytes(bin.toPath()));

        Result<PictureBean> flip = new Result<>();
        // Called again for the stored picture, with no lines and the flag set, the callback
        // receives null.
        service.savePicture(new SavePictureEvent(stored, new ArrayList<>(), page, 3, true, flip));
        assertNull(flip.get());
    }

    private static long liveThreads(String name) {
        // Counts live threads whose whole name matches the regex.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().matches(name)).count();
    }

    @Test
    public void workerThreadsEndWithTheirWriteOrWithTheService() throws Exception {
        PictureBean picture = new PictureBean();
        picture.setPictureName("cache.png");
        // The count of digit-only thread names is taken before the write, so the wait below can
        // tell when the writer has finished.
        long writers = liveThreads("\\d+");
        // The bytes go to a .bin file named after the picture's .png name.
        service.onCacheEvent(new CacheEvent(picture, new byte[]{1, 2, 3}));
        File bin = new File(app.getFilesDir(), "cache.bin");
        Screens.idleUntil(() -> bin.exists() && liveThreads("\\d+") == writers);

        Looper handler = service.getHandler(4).getLooper();
        // The same key gives back the same Looper, so the handler thread for a key is reused, not
        // created again.
        assertSame(handler, service.getHandler(4).getLooper());
        controller.destroy();
        // Destroying the service ends that handler thread.
        Screens.idleUntil(() -> !handler.getThread().isAlive());
    }
}
