package com.alvenia.digitizer.ui.activity.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.event.ConnectionStateEvent;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.util.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble.RxBleDevice;

import common.lib.android.util.tools.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GuideScanCodeActivityTest {
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();

    @After
    public void tearDown() {
        screens.close();
    }

    /** A camera preview frame (NV21, landscape) with the QR code of the text in its centre. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 255);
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
        GuideScanCodeActivity screen = screens.open(GuideScanCodeActivity.class,
                new Intent(app, GuideScanCodeActivity.class).putExtra("REGUIDE", false));
        Screens.pass(100);
        SurfaceView preview = screen.findViewById(R.id.guidescancodeactivity_layout_capture_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return screen;
    }

    /** The camera delivers a frame showing the code; waits until the screen has acted on it. */
    private void show(String code) throws Exception {
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(CameraManager.get());
        Point size = CameraManager.get().getCameraResolution();
        screens.commands.clear();
        shadowOf(camera).invokePreviewCallback(frame(code, size.x, size.y));
        for (int i = 0; i < 100 && screens.commands.size() < 2; i++) {
            Thread.sleep(50);
            Screens.pass(0);
        }
    }

    @Test
    public void aScannedPadCodeConnectsToThatPadAndTheGuideMovesOn() throws Exception {
        GuideScanCodeActivity screen = open();
        show("AABBCCDDEEFF");
        assertEquals(Arrays.asList("CONNECTSTATE:AA:BB:CC:DD:EE:FF", "CONNECT:AA:BB:CC:DD:EE:FF"), screens.commands);

        RxBleDevice pad = app.getBleClient().getBleDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(pad.getBluetoothDevice()).setName("Pad FF");
        app.setBleConnection(pad);
        EventBus.getDefault().post(new ConnectionStateEvent(RxBleConnectionState.CONNECTED));
        assertEquals("AA:BB:CC:DD:EE:FF", PreferenceUtil.getString(app, "DEVICE_MAC", ""));
        assertEquals("Pad FF", PreferenceUtil.getString(app, "DEVICE_NAME", ""));
        assertEquals(GuideCompleteActivity.class.getName(), screens.next().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedConnectionTakesTheSpinnerAwayAndScansAgain() throws Exception {
        open();
        show("AABBCCDDEEFF");
        EventBus.getDefault().post(new ConnectionStateEvent(RxBleConnectionState.CONNECTING));
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        ConnectionStateEvent failed = new ConnectionStateEvent(RxBleConnectionState.DISCONNECTED);
        failed.setError(true);
        EventBus.getDefault().post(failed);
        assertFalse(spinner.isShowing());
        show("AABBCCDDEE02");
        assertEquals(Arrays.asList("CONNECTSTATE:AA:BB:CC:DD:EE:02", "CONNECT:AA:BB:CC:DD:EE:02"), screens.commands);
    }
}
