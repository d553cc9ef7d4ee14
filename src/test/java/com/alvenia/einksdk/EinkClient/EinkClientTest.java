/*
 * Robolectric tests that drive the application's EinkClient the way the app's screens do. setUp
 * gives the paint view a fixed 216 by 302 size, calls Init in online mode, idles the main looper
 * and registers the test on the default EventBus. Pad text reaches the client as
 * EventNotifyCommand posts, and a trailing Flush waits for the background queue to drain. Results
 * are read back through GetAllPageInfo and GetPagePoinDate, and through the ids of the user
 * messages the callbacks collect. tearDown unregisters the test and the client and stops the
 * services.
 */
package com.alvenia.einksdk.EinkClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.alvenia.digitizer.Base.MyApplication;
import com.alvenia.einksdk.Bluetooth.EventNotifyCommand;
import com.alvenia.einksdk.Bluetooth.EventUserMessage;
import com.alvenia.einksdk.DBdata.PageBean;
import com.alvenia.einksdk.DBdata.PointBean;
import com.polidea.rxandroidble.RxBleDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.Services;

/**
 * EinkClient called as the older screens call it: Init binds its two services, the pad's point
 * lines reach the database service as the Bluetooth service posts them, and pages are saved,
 * read, split, merged and deleted through the client.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EinkClientTest {
    private MyApplication app;
    private EinkClient client;
    private EinkPaintView view;
    /**
     * A thread-safe list, so UserMessage calls arriving off the test thread can add while a test
     * reads the last entries.
     */
    private final List<EventUserMessage> messages = new CopyOnWriteArrayList<>();

    /**
     * Only UserMessage is recorded; scan results and connection-state text are ignored by every
     * test here.
     */
    private final EinkClient.EinkClienteCallbacks callbacks = new EinkClient.EinkClienteCallbacks() {
        public void BluetootScanResult(RxBleDevice device) {
        }

        public void EventBTConnectState(String description) {
        }

        public void UserMessage(EventUserMessage message) {
            messages.add(message);
        }
    };

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        client = app.getEinkClient();
        view = new EinkPaintView(app);
        // The size matters to the picture test, which expects pad coordinates divided by five to
        // land inside 216 by 302.
        view.measure(View.MeasureSpec.makeMeasureSpec(216, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(302, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 216, 302);
        view.onWindowFocusChanged(true);
        client.Init(callbacks, view, EinkClient.ONLINEMOD);
        // Runs the work Init queued on the main looper, such as service connection callbacks,
        // before any test starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Registration is what lets onFlush receive the Flush events posted by notify.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // EventBus.getDefault() is a static singleton, so the client is taken off it too, or it
        // would keep receiving events in later tests.
        EventBus.getDefault().unregister(client);
        Services.stopAll();
    }

    /** Marks the end of what was posted before it to the background delivery thread. */
    static class Flush {
        /**
         * Counted down exactly once, by onFlush.
         */
        final CountDownLatch done = new CountDownLatch(1);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFlush(Flush flush) {
        flush.done.countDown();
    }

    /** The pad's text notifications, in 20-byte pieces as they come from fff4. */
    private void notify(String... lines) throws InterruptedException {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append("\r\n");
        }
        byte[] bytes = text.toString().getBytes();
        // Chunks of at most 20 bytes; 45 bytes become pieces 0-20, 20-40 and 40-45, so a line can
        // be split across two events.
        for (int i = 0; i < bytes.length; i += 20) {
            EventBus.getDefault().post(new EventNotifyCommand(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20))));
        }
        Flush flush = new Flush();
        EventBus.getDefault().post(flush);
        // Fails the test if the background queue has not reached the Flush within five seconds.
        assertTrue(flush.done.await(5, TimeUnit.SECONDS));
        // Lets main-thread work posted while the lines were handled run before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Live point lines of strokes, each stroke a row of n points and a pen-up. */
    private void write(int strokes, int n, int y0) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        for (int s = 0; s < strokes; s++) {
            for (int i = 0; i < n; i++) {
                // Three-digit hex x, y, pressure; for s 0, i 0, y0 200 this is "AI+064,0C8,12C",
                // that is 100, 200, 300.
                lines.add(String.format("AI+%03X,%03X,%03X", 100 + 40 * i, y0 + 100 * s, 300 + i));
            }
            // The pen-up point with pressure 000 sits 40 past the last point, so each stroke
            // stores n + 1 points; 2 strokes of 6 give 14.
            lines.add(String.format("AI+%03X,%03X,000", 100 + 40 * n, y0 + 100 * s));
        }
        notify(lines.toArray(new String[0]));
    }

    /** The page's points as "line:x,y,p". */
    private static List<String> strokes(List<PointBean> points) {
        List<String> out = new ArrayList<>();
        for (PointBean p : points) {
            out.add(p.getLineId() + ":" + p.getX() + "," + p.getY() + "," + p.getP());
        }
        return out;
    }

    /**
     * Mirrors write: lines numbered from firstLine, each with n pressured points and a final point
     * of pressure 0.
     */
    private static List<String> expected(int firstLine, int strokes, int n, int y0) {
        List<String> out = new ArrayList<>();
        for (int s = 0; s < strokes; s++) {
            for (int i = 0; i <= n; i++) {
                out.add((firstLine + s) + ":" + (100 + 40 * i) + "," + (y0 + 100 * s) + "," + (i < n ? 300 + i : 0));
            }
        }
        return out;
    }

    private PageBean onlyPage() {
        List<PageBean> pages = client.GetAllPageInfo();
        assertEquals(1, pages.size());
        return pages.get(0);
    }

    @Test
    public void savedOnlinePageReadsBackItsStrokes() throws Exception {
        write(2, 6, 200);
        assertTrue(client.SaveOnLineDataOnePage());
        PageBean page = onlyPage();
        assertEquals(2, page.getLineCount());
        assertEquals(14, page.getPointCount());
        assertEquals(expected(0, 2, 6, 200), strokes(client.GetPagePoinDate(page.getId())));
        // saved once: the buffer is empty afterwards
        client.SaveOnLineDataOnePage();
        assertEquals(1, client.GetAllPageInfo().size());
    }

    @Test
    public void destroyLetsGoOfEventsAndServicesUntilTheNextInit() {
        client.onDestroy();
        EventBus.getDefault().post(new EventUserMessage(41, "gone"));
        // Init binds two services, so both connections must be unbound by onDestroy.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        client.Init(callbacks, view, EinkClient.ONLINEMOD);
        EventBus.getDefault().post(new EventUserMessage(41, "back"));
        List<String> texts = new ArrayList<>();
        messages.forEach(m -> texts.add(m.getMessage()));
        assertFalse(texts.contains("gone"));
        assertTrue(texts.contains("back"));
    }

    @Test
    public void cleanDropsTheUnsavedPoints() throws Exception {
        write(2, 6, 200);
        // Discards the buffered points, so the following save has nothing to store.
        client.CleanOnLineDataOnePage();
        client.SaveOnLineDataOnePage();
        assertTrue(client.GetAllPageInfo().isEmpty());
    }

    @Test
    public void updateSavesTheEditedPageWithTheNewStrokes() throws Exception {
        write(2, 6, 200);
        client.SaveOnLineDataOnePage();
        int old = onlyPage().getId();
        write(2, 6, 900);
        client.UpdateOnLineDataOnePage(old);
        // GetPagePoinDate gives null for an id that no longer exists, so the old page was removed.
        assertNull(client.GetPagePoinDate(old));
        PageBean page = onlyPage();
        assertNotEquals(old, page.getId());
        assertEquals(4, page.getLineCount());
        List<String> both = expected(0, 2, 6, 200);
        // The new strokes are numbered on from the old page's last line, 2 and 3.
        both.addAll(expected(2, 2, 6, 900));
        assertEquals(both, strokes(client.GetPagePoinDate(page.getId())));
    }

    @Test
    public void pointsComingWhileAPageIsSavedAreSavedLater() throws Exception {
        // the pad's notifications come on their own thread while the page is saved
        Thread pad = new Thread(() -> {
            for (int i = 0; i < 1000; i++) {
                EventBus.getDefault().post(new EventNotifyCommand(String.format("AI+%03X,0C8,12C\r\n", i).getBytes()));
            }
        });
        pad.start();
        // Saves race the posting thread; the final count checks that no point is lost or stored
        // twice across these saves.
        while (pad.isAlive()) {
            client.SaveOnLineDataOnePage();
        }
        write(1, 10, 200);
        client.SaveOnLineDataOnePage();
        int saved = 0;
        for (PageBean page : client.GetAllPageInfo()) {
            saved += page.getPointCount();
        }
        // 1000 pad points plus 10 written points and their pen-up.
        assertEquals(1000 + 11, saved);
    }

    @Test
    public void deleteRemovesThePage() throws Exception {
        write(2, 6, 200);
        client.SaveOnLineDataOnePage();
        PageBean page = onlyPage();
        client.DelOnePage(page);
        // Runs main-looper work queued by the delete before the last user message is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.GetAllPageInfo().isEmpty());
        assertNull(client.GetPagePoinDate(page.getId()));
        assertEquals(25, messages.get(messages.size() - 1).getId());
    }

    @Test
    public void splitMakesTwoPagesAtTheLine() throws Exception {
        write(3, 6, 200);
        client.SaveOnLineDataOnePage();
        int id = onlyPage().getId();
        client.SqlitOnePage(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(26, messages.get(messages.size() - 1).getId());
        // the page split stays as it was
        assertEquals(expected(0, 3, 6, 200), strokes(client.GetPagePoinDate(id)));
        List<PageBean> pages = client.GetAllPageInfo();
        assertEquals(3, pages.size());
        // The two new pages take the ids right after the split page.
        PageBean first = client.GetPageInfo(id + 1), rest = client.GetPageInfo(id + 2);
        assertEquals(1, first.getLineCount());
        assertEquals(expected(0, 1, 6, 200), strokes(client.GetPagePoinDate(first.getId())));
        assertEquals(2, rest.getLineCount());
        assertEquals(expected(0, 2, 6, 300), strokes(client.GetPagePoinDate(rest.getId())));
    }

    @Test
    public void mergeJoinsPagesWithLinesNumberedOn() throws Exception {
        write(2, 6, 200);
        client.SaveOnLineDataOnePage();
        write(2, 6, 900);
        client.SaveOnLineDataOnePage();
        ArrayList<PageBean> pages = new ArrayList<>(client.GetAllPageInfo());
        // GetAllPageInfo lists the later page first, so reversing hands the merge the 200 page
        // then the 900 page, which is the line order the merged page is checked for.
        java.util.Collections.reverse(pages);
        client.MergePageDate(pages);
        // Checked before idling: a source page keeps its own points after MergePageDate returns.
        assertEquals(expected(0, 2, 6, 900), strokes(client.GetPagePoinDate(pages.get(1).getId())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(27, messages.get(messages.size() - 1).getId());
        PageBean merged = client.GetAllPageInfo().get(0);
        assertEquals(4, merged.getLineCount());
        List<String> all = expected(0, 2, 6, 200);
        all.addAll(expected(2, 2, 6, 900));
        assertEquals(all, strokes(client.GetPagePoinDate(merged.getId())));
        assertEquals(expected(0, 2, 6, 200), strokes(client.GetPagePoinDate(pages.get(0).getId())));
    }

    @Test
    public void storedPageIsDrawnAndSavedAsPicture() throws Exception {
        // a V down to (220, 500) and a line at y 1000; the view is a fifth of the pad
        notify("AI+064,0C8,12C", "AI+08C,12C,12C", "AI+0B4,190,12C", "AI+0DC,1F4,12C", "AI+104,190,12C",
                "AI+12C,12C,12C", "AI+154,0C8,12C", "AI+154,0C8,000",
                "AI+064,3E8,12C", "AI+0C8,3E8,12C", "AI+12C,3E8,12C", "AI+12C,3E8,000");
        client.SaveOnLineDataOnePage();
        client.SetEinkView(view);
        client.DrawPointToEinkView(client.GetPagePoinDate(onlyPage().getId()));
        String path = EinkClient.DataPath + "page.png";
        assertTrue(client.SavePicture(path));
        Bitmap ink = BitmapFactory.decodeFile(path);
        assertTrue(Color.alpha(ink.getPixel(40, 90)) > 0);
        assertTrue(Color.alpha(ink.getPixel(40, 200)) > 0);
        assertEquals(0, Color.alpha(ink.getPixel(44, 40)));
        assertEquals(0, Color.alpha(ink.getPixel(100, 150)));

        String withBackground = EinkClient.DataPath + "page_bg.png";
        assertTrue(client.SavePictrueWithBackground(withBackground, view));
        Bitmap page = BitmapFactory.decodeFile(withBackground);
        // Where no ink was drawn the picture saved with a background is opaque white.
        assertEquals(Color.WHITE, page.getPixel(100, 150));
        assertNotEquals(Color.WHITE, page.getPixel(40, 90));
        // the gallery records the thumbnail on the page
        PageBean saved = onlyPage();
        saved.setPageIconPath(withBackground);
        // UpdateOnePageInfo writes the changed icon path back so GetPageInfo returns it.
        client.UpdateOnePageInfo(saved);
        assertEquals(withBackground, client.GetPageInfo(saved.getId()).getPageIconPath());
    }

    @Test
    public void offlinePageIsSyncedFromThePadsBytes() throws Exception {
        // two strokes in the pad's layout: 6-byte records x, y, p little-endian, p & 0x7FFF 0
        // pen-up; the page ends without one, so the last point is followed by a pen-up
        byte[] page = new byte[0];
        List<String> sent = new ArrayList<>();
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 20 + (1 - s); i++) {
                // Every record has bit 0x8000 set in p; stroke 0 has 21 records, the last with p
                // 0x8000 only, a pen-up; stroke 1 has 20 and ends at (240, 700).
                int x = 50 + 10 * i, y = 400 + 300 * s, p = i < 20 ? 0x8000 | (200 + i) : 0x8000;
                // Bytes in order x low, x high, y low, y high, p low, p high; x 50 gives 0x32,
                // 0x00.
                page = com.alvenia.digitizer.util.ByteUtils.concat(page, new byte[]{(byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8), (byte) p, (byte) (p >> 8)});
                sent.add(s + ":" + x + "," + y + "," + (p & 0x7FFF));
            }
        }
        sent.add("1:240,700,0");
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(page);
        // PAGE_SIZE is the length in hex, 41 records of 6 bytes giving "f6", and PAGE_CRC the
        // upper-case hex CRC32 of the same bytes.
        notify("PAGE=1", "AI+PAGE_DATE=240101120000", "AI+PAGE_SIZE=" + Integer.toHexString(page.length),
                "AI+PAGE_CRC=" + Long.toHexString(crc.getValue()).toUpperCase(), "AI+DATA_BEGIN");
        // DATA_BEGIN switches the client into offline sync.
        assertTrue(client.IsSyncOffLineData());
        EventBus.getDefault().post(new com.alvenia.einksdk.DBdata.EventDbPointData(
                com.alvenia.digitizer.util.ByteUtils.split(page, 20)));
        assertEquals(sent, strokes(client.GetPagePoinDate(onlyPage().getId())));
        assertEquals(2, onlyPage().getLineCount());
        notify("PAGE=0");
        assertFalse(client.IsSyncOffLineData());
        // The second-to-last user message is checked, since PAGE=0 can be followed by another.
        assertEquals(23, messages.get(messages.size() - 2).getId());
    }
}
