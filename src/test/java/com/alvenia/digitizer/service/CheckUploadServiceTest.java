/*
 * Drives the app's upload path end to end: pages are saved through CanvasService, then an
 * UploadEvent, a Wi-Fi broadcast or the timer's CheckTask makes the upload library send each
 * picture's .bin and .png to an FTP server rooted in a temporary folder. Statuses is registered in
 * setUp and collects the upload ids the library reports, and the assertions compare them with ids
 * built as "pictureId,fileName", check the server's bytes and read the UploadRecord rows. Every
 * trigger must be followed by settle, because the uploads run on their own threads and their
 * broadcasts reach the receivers only when the main looper idles. Each test starts with a new
 * server and Wi-Fi as the connected network.
 */
package com.alvenia.digitizer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alvenia.digitizer.Base.Constant;
import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.UploadRecord;
import com.alvenia.digitizer.event.DeletePageEvent;
import com.alvenia.digitizer.event.SavePageEvent;
import com.alvenia.digitizer.event.UploadEvent;
import com.alvenia.digitizer.service.CanvasServiceTest.PageBytes;
import com.alvenia.digitizer.service.CanvasServiceTest.Result;
import com.alvenia.digitizer.util.ImageEncoder;

import common.lib.android.util.tools.PreferenceUtil;

import host.FtpServerHost;
import host.Services;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xutils.DbManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * The upload jobs as the app joins them: pictures saved by CanvasService, CheckUploadService and
 * the upload library's UploadService run by host.Services as a phone runs started services, files
 * sent over FTP to a local server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckUploadServiceTest {
    /**
     * Gives each test an empty FTP home, which the "nothing sent" assertions rely on when they
     * check that server.home lists no entries.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DigitizerApplication app;
    private DbManager db;
    private FtpServerHost server;
    /**
     * Its lists grow for the whole test; the resend test clears completed between its two rounds
     * so that only the second round is compared.
     */
    private final Statuses statuses = new Statuses();

    /** What the upload library reports, as any receiver of its broadcasts sees it. */
    static class Statuses extends UploadServiceBroadcastReceiver {
        /**
         * Ids are kept in report order and with duplicates, but every assertion turns them into a
         * HashSet, so neither order nor repeats are checked.
         */
        final List<String> completed = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        final List<String> cancelled = new ArrayList<>();

        @Override
        public void onCompleted(Context context, UploadInfo info, ServerResponse response) {
            // The upload id is the one the app chose when it started the upload, expected as
            // "pictureId,fileName", for example "3,12.png".
            completed.add(info.getUploadId());
        }

        @Override
        public void onError(Context context, UploadInfo info, ServerResponse response, Exception e) {
            errors.add(info.getUploadId());
        }

        @Override
        public void onCancelled(Context context, UploadInfo info) {
            cancelled.add(info.getUploadId());
        }
    }

    @Before
    public void setUp() throws Exception {
        app = DigitizerApplication.getInstance();
        db = app.getDbManager();
        // Stored before any page is saved in the test.
        PreferenceUtil.putInt(app, "SIGNATUREPAD_WIDTH", 216);
        PreferenceUtil.putInt(app, "SIGNATUREPAD_HEIGHT", 302);
        // Registered before anything is triggered, so no broadcast from a test's uploads is
        // missed.
        statuses.register(app);
        // Uses the app's own FTP password; the refused-login test restarts the server with a
        // different one.
        startServer(Constant.FTP_PWD);
        // Wi-Fi is the connected network by default; the timer test switches to mobile to show
        // that nothing is sent there.
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // Runs the service start requests made so far, so CheckUploadService and CanvasService are
        // running before a test posts events to them.
        Services.startRequested();
    }

    @After
    public void tearDown() {
        Services.stopAll();
        server.stop();
    }

    private void startServer(String password) throws Exception {
        // Each call takes a new folder, so a restarted server begins with an empty home.
        server = new FtpServerHost(folder.newFolder(), password);
        server.pointAppAt(app);
    }

    /** Lets the upload threads work and the main looper deliver their broadcasts. */
    private void settle() throws Exception {
        // Gives the uploads at most 20 seconds; the do-while always makes at least one pass, even
        // when no task is listed.
        long end = System.currentTimeMillis() + 20_000;
        do {
            // The sleep lets the upload threads progress, idle delivers their broadcasts, and
            // startRequested runs any service, such as UploadService, asked for in the meantime.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Services.startRequested();
        } while (!UploadService.getTaskList().isEmpty() && System.currentTimeMillis() < end);
        // Delivers broadcasts posted after the last task left the list, which the loop exits
        // without idling for.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails only when the deadline passed with tasks still listed.
        assertTrue("uploads still running", UploadService.getTaskList().isEmpty());
    }

    private NetworkInfo network(int type, NetworkInfo.State state) {
        // Detailed state follows the plain one, CONNECTED or DISCONNECTED; subtype 0 and available
        // true.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
        // Only changes what ConnectivityManager reports, with no broadcast; the timer test depends
        // on this, since CheckTask reads the network itself, while wifiBroadcast adds the
        // broadcast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        return info;
    }

    private void wifiBroadcast(NetworkInfo.State state) {
        NetworkInfo info = network(ConnectivityManager.TYPE_WIFI, state);
        // Sends the same action and extra as a Wi-Fi state change, then idles so the app's
        // receivers run before this returns.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CanvasService canvas() {
        return Services.bind(CanvasService.class);
    }

    private PictureBean savePage(int y) throws Exception {
        Result<PictureBean> result = new Result<>();
        // Each call draws one stroke at height y, so pages saved with different y values hold
        // different drawings; the PictureBean comes back through the Result once CanvasService has
        // handled the SavePageEvent.
        canvas().addTask(new SavePageEvent(ImageEncoder.decode(new PageBytes().stroke(100, y, 900, y, 600).bytes()), result));
        return result.get();
    }

    private static String bin(PictureBean picture) {
        // Only a trailing ".png" is stripped: "12.png" becomes "12.bin", while a name without it
        // just gains ".bin".
        return picture.getPictureName().replaceAll("\\.png$", "") + ".bin";
    }

    /** The upload ids sent for the pictures' files. */
    private static Set<String> ids(PictureBean... pictures) {
        Set<String> ids = new HashSet<>();
        for (PictureBean picture : pictures) {
            // Two ids per picture: id 3 named "12.png" gives "3,12.bin" and "3,12.png".
            ids.add(picture.getId() + "," + bin(picture));
            ids.add(picture.getId() + "," + picture.getPictureName());
        }
        return ids;
    }

    /** Each picture's .bin and .png are on the server as they are on the phone, and recorded. */
    private void assertUploaded(PictureBean... pictures) throws Exception {
        // Set equality, so an extra completion or a missing one both fail.
        assertEquals(ids(pictures), new HashSet<>(statuses.completed));
        for (PictureBean picture : pictures) {
            // The .bin must match byte for byte under rawData/ on the server and the .png under
            // picture/, against the copies in the app's files directory.
            assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), bin(picture)).toPath()),
                    Files.readAllBytes(new File(server.home, "rawData/" + bin(picture)).toPath()));
            assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), picture.getPictureName()).toPath()),
                    Files.readAllBytes(new File(server.home, "picture/" + picture.getPictureName()).toPath()));
            // findFirst reads a single row, which must carry both flags; the last test shows that
            // both completions for one picture land in the same row.
            UploadRecord record = db.selector(UploadRecord.class).where("pictureId", "=", picture.getId()).findFirst();
            assertTrue(record.isBin() && record.isPicture());
        }
    }

    private CheckUploadService checkUploadService() {
        return Services.bind(CheckUploadService.class);
    }

    @Test
    public void uploadEventSendsEachPicturesBinAndPng() throws Exception {
        PictureBean a = savePage(300);
        PictureBean b = savePage(700);

        // Both pictures are sent in one round, four files in all.
        EventBus.getDefault().post(new UploadEvent(1));
        settle();

        assertUploaded(a, b);
    }

    @Test
    public void wifiConnectedBroadcastSendsPictures() throws Exception {
        PictureBean a = savePage(300);

        // The broadcast alone starts the upload, with no UploadEvent posted.
        wifiBroadcast(NetworkInfo.State.CONNECTED);
        settle();

        assertUploaded(a);
    }

    /** The timer's CheckTask, run on a thread of its own as the Timer runs it. */
    private void runCheckTask() throws Exception {
        // CheckTask is a non-static inner class, so its constructor takes the enclosing
        // CheckUploadService and is reached by reflection.
        Constructor<?> checkTask = Class.forName(CheckUploadService.class.getName() + "$CheckTask")
                .getDeclaredConstructor(CheckUploadService.class);
        checkTask.setAccessible(true);
        // A TimerTask is a Runnable, so a plain thread runs it as the Timer's thread would; join
        // makes sure the check is finished before settle waits on its uploads.
        Thread timer = new Thread((TimerTask) checkTask.newInstance(checkUploadService()));
        timer.start();
        timer.join();
        settle();
    }

    @Test
    public void timerCheckSendsPicturesOnWifiOnly() throws Exception {
        PictureBean a = savePage(300);

        // On a connected mobile network the check must queue nothing: no completions and no folder
        // created on the server.
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        runCheckTask();
        assertTrue(statuses.completed.isEmpty());
        assertEquals(0, server.home.list().length);

        // Same picture, same check, now on Wi-Fi: both files are sent.
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        runCheckTask();
        assertUploaded(a);
    }

    @Test
    public void recordedAndDeletedPicturesAreNotSentAgain() throws Exception {
        PictureBean sent = savePage(300);
        // First round: the picture is sent and gets its UploadRecord.
        EventBus.getDefault().post(new UploadEvent(1));
        settle();
        assertUploaded(sent);

        PictureBean deleted = savePage(500);
        Result<PictureBean> deletion = new Result<>();
        // Deleting goes through CanvasService; get() returns once the deletion has been reported,
        // before the next save.
        canvas().addTask(new DeletePageEvent(deleted, deletion));
        deletion.get();
        PictureBean fresh = savePage(700);
        // Cleared so that only the second round's completions are compared.
        statuses.completed.clear();
        EventBus.getDefault().post(new UploadEvent(1));
        settle();

        // Only the fresh picture's two files are sent: the recorded one and the deleted one are
        // both skipped.
        assertEquals(ids(fresh), new HashSet<>(statuses.completed));
    }

    @Test
    public void wifiDisconnectedBroadcastCancelsUploadsInFlight() throws Exception {
        PictureBean a = savePage(300);
        PictureBean b = savePage(700);
        CountDownLatch gate = new CountDownLatch(1);
        // The server holds every login until the gate opens, so the uploads stay in flight while
        // Wi-Fi drops.
        server.holdLogins(gate);

        EventBus.getDefault().post(new UploadEvent(1));
        // Starts UploadService at once without settling, so all four tasks (two pictures, a .bin
        // and a .png each) are listed while their logins are held.
        Services.startRequested();
        assertEquals(4, UploadService.getTaskList().size());
        wifiBroadcast(NetworkInfo.State.DISCONNECTED);
        // Opened only after the disconnect broadcast, so the held uploads find they have been
        // cancelled.
        gate.countDown();
        settle();

        // All four uploads are reported cancelled, none completed, and the server got no files.
        assertEquals(ids(a, b), new HashSet<>(statuses.cancelled));
        assertTrue(statuses.completed.isEmpty());
        assertEquals(0, server.home.list().length);
        // The second argument picks the flag: true reads the .bin flag and false the .png flag, as
        // the last test shows; here one flag of each picture is checked.
        assertFalse(checkUploadService().isUploaded(a.getId(), true) || checkUploadService().isUploaded(b.getId(), false));
    }

    @Test
    public void refusedLoginIsReportedAndLeavesPicturePending() throws Exception {
        server.stop();
        // Same app settings, different password, so every login is refused.
        startServer("not the app's password");
        PictureBean a = savePage(300);

        EventBus.getDefault().post(new UploadEvent(1));
        settle();

        // Both of the picture's uploads end in errors.
        assertEquals(ids(a), new HashSet<>(statuses.errors));
        assertTrue(statuses.completed.isEmpty());
        // A failed upload sets neither flag, so the picture stays pending for a later round.
        assertFalse(checkUploadService().isUploaded(a.getId(), true));
        assertFalse(checkUploadService().isUploaded(a.getId(), false));
    }

    @Test
    public void receiverReadsPictureIdFromUploadIdAndKeepsBothFlagsInOneRow() throws Exception {
        PictureBean a = new PictureBean();
        a.setPictureName("9.png");
        // Saved straight to the database so that each picture gets an id without drawing a page.
        db.saveBindingId(a);
        PictureBean b = new PictureBean();
        b.setPictureName("4.png");
        db.saveBindingId(b);
        CheckUploadService service = checkUploadService();
        // The receiver is an inner class of the service, created here on the bound instance and
        // called directly with no broadcast.
        CheckUploadService.UploadReceiver receiver = service.new UploadReceiver();
        // a gets both of its files; b gets its .png and a ".txt" file, which sets no flag.
        for (String id : Arrays.asList(a.getId() + ",9.bin", a.getId() + ",9.png", b.getId() + ",4.png", b.getId() + ",4.txt")) {
            receiver.onCompleted(app, new UploadInfo(id) {
            }, null);
        }

        // a's two completions share one row holding both flags, not two rows.
        List<UploadRecord> rows = db.selector(UploadRecord.class).where("pictureId", "=", a.getId()).findAll();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).isBin() && rows.get(0).isPicture());
        // b's .png set its picture flag, while the ".txt" left its bin flag unset.
        assertTrue(service.isUploaded(b.getId(), false));
        assertFalse(service.isUploaded(b.getId(), true));
    }
}
