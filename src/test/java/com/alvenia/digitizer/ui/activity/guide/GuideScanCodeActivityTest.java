/*
 * Tests pairing by scanning the pad's QR code. setUp grants the location and camera permissions,
 * enables the Bluetooth adapter, starts the requested services and creates a Pad with a known name
 * and address. open builds the scanner through an ActivityController and fires surfaceCreated by
 * hand so the camera starts. show then waits for the screen to ask for a frame, feeds it one NV21
 * frame drawn by frame(), and clears the callback. Each test checks where the screen goes, whether
 * the pad is notifying and what DEVICE_MAC and DEVICE_NAME hold.
 */
package com.alvenia.digitizer.ui.activity.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.util.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import common.lib.android.util.tools.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import host.Pad;
import host.Services;

/** Pairing by the pad's QR code, with the Bluetooth service and the stand-in pad running. */
@RunWith(RobolectricTestRunner.class)
public class GuideScanCodeActivityTest {
    /**
     * The QR text the tests show, "C04D00000001", is this address with the colons removed.
     */
    private static final String MAC = "C0:4D:00:00:00:01";
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();
    private Pad pad;
    /**
     * The scanner is held as a controller rather than through Screens, so that tests can pause and
     * resume it and tearDown can destroy it.
     */
    private ActivityController<GuideScanCodeActivity> scanner;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Services.startRequested();
        pad = new Pad("Pad One", MAC);
    }

    @After
    public void tearDown() {
        // The scanner is destroyed only when it is not already destroyed, so its lifecycle never
        // runs a second time.
        if (scanner != null && !scanner.get().isDestroyed()) {
            scanner.pause().stop().destroy();
        }
        screens.close();
        pad.close();
    }

    /** A camera preview frame (NV21, landscape), with the QR code of the text in its centre. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // NV21 holds width*height luma bytes and then half as many chroma bytes. For example,
        // 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the picture has no colour.
        Arrays.fill(frame, (byte) 128);
        // The whole luma plane starts out white (255). Only the dark modules below are written
        // into it, and the chroma plane stays as it is.
        Arrays.fill(frame, 0, width * height, (byte) 255);
        if (text == null) {
            return frame;
        }
        // The 200x200 matrix needs a frame at least that large in each direction. A smaller one
        // would give negative offsets and write outside the array.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // The code is centred. For a 640-pixel-wide frame, left = (640 - 200) / 2 = 220.
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** Opens the scanner as the device selection's scan icon does, the phone makes its surface. */
    private GuideScanCodeActivity open() {
        scanner = Robolectric.buildActivity(GuideScanCodeActivity.class,
                new Intent(app, GuideScanCodeActivity.class).putExtra("REGUIDE", false)).setup();
        GuideScanCodeActivity screen = scanner.get();
        // Waits 100 ms before the surface is made.
        Screens.pass(100);
        SurfaceView preview = screen.findViewById(R.id.guidescancodeactivity_layout_capture_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder never creates a surface by itself, so every registered callback is
        // called to stand in for the phone making it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return screen;
    }

    private static Camera camera() {
        // Reads the private camera field of the CameraManager singleton, which is null while no
        // camera is open.
        return ReflectionHelpers.getField(CameraManager.get(), "camera");
    }

    /** True once the screen has asked the camera for a frame. */
    private static boolean scanning() {
        // ShadowCamera keeps the callback the screen registered, so a non-null value means a frame
        // is awaited.
        return camera() != null && ReflectionHelpers.getField(shadowOf(camera()), "previewCallback") != null;
    }

    /** The camera hands the screen one frame showing the code (none if null), as a one-shot callback. */
    private static void show(String code) throws Exception {
        // show waits here so that invokePreviewCallback always has a callback to deliver to.
        Screens.until(GuideScanCodeActivityTest::scanning);
        // The frame is sized to the camera's resolution, so the decoder reads it with the
        // dimensions it expects.
        Point size = CameraManager.get().getCameraResolution();
        shadowOf(camera()).invokePreviewCallback(frame(code, size.x, size.y));
        // Clearing the callback makes the frame one-shot: scanning() turns false until the screen
        // asks again, so the next show waits for a fresh request.
        camera().setOneShotPreviewCallback(null);
    }

    @Test
    public void aFrameWithoutACodeKeepsScanningAndThePadsCodeConnectsToThePad() throws Exception {
        GuideScanCodeActivity screen = open();
        // A blank frame decodes to nothing. The second show can only go ahead once the screen has
        // asked the camera for another frame.
        show(null);
        show("C04D00000001");
        screens.follow(GuideCompleteActivity.class);
        assertTrue(pad.isNotifying());
        assertTrue(screen.isFinishing());
        assertEquals(MAC, PreferenceUtil.getString(app, "DEVICE_MAC", ""));
        assertEquals("Pad One", PreferenceUtil.getString(app, "DEVICE_NAME", ""));
    }

    @Test
    public void leavingTheScannerEndsItsDecodeThread() throws Exception {
        GuideScanCodeActivity screen = open();
        Screens.until(GuideScanCodeActivityTest::scanning);
        // The capture handler's private decodeThread is taken before pausing, so it can still be
        // checked after the pause.
        Thread decoder = ReflectionHelpers.getField(screen.getCaptureHandler(), "decodeThread");
        // Pausing alone, without stop or destroy, has to end the decode thread.
        scanner.pause();
        assertFalse(decoder.isAlive());
    }

    @Test
    public void aRefusedConnectionTakesTheSpinnerAwayAndScansAgain() throws Exception {
        pad.refuseConnections(true);
        open();
        show("C04D00000001");
        // The first dialog to appear is the connecting spinner.
        Screens.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog spinner = ShadowDialog.getLatestDialog();
        // After the pad refuses, the spinner is dismissed and the screen asks the camera for a
        // frame again. Nothing is started, and no address is stored.
        Screens.until(() -> !spinner.isShowing());
        Screens.until(GuideScanCodeActivityTest::scanning);
        assertNull(screens.next());
        assertEquals("", PreferenceUtil.getString(app, "DEVICE_MAC", ""));
    }

    @Test
    public void scanningGoesOnAfterAPauseThatKeepsTheSurface() throws Exception {
        open();
        // The pause and resume happen without surfaceDestroyed, so the surface the screen had
        // stays in place.
        scanner.pause().resume();     // e.g. under a system dialog
        show("C04D00000001");
        screens.follow(GuideCompleteActivity.class);
        assertTrue(pad.isNotifying());
    }

    @Test
    public void aPadThePhoneKnowsNoNameOfIsRememberedByItsAddress() throws Exception {
        // The remote device is given no name, so DEVICE_NAME is stored as an empty string. The "x"
        // default tells a stored empty string apart from a missing key.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setName(null);
        open();
        show("C04D00000001");
        screens.follow(GuideCompleteActivity.class);
        assertEquals(MAC, PreferenceUtil.getString(app, "DEVICE_MAC", ""));
        assertEquals("", PreferenceUtil.getString(app, "DEVICE_NAME", "x"));
    }
}
