package com.alvenia.digitizer.ui.activity.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.BluetoothAction;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.custom.CustomCircleProgressBar;

import host.YmodemReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UpdateFirmwareActivityTest {
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();
    private final YmodemReceiver pad = new YmodemReceiver();

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        screens.close();
    }

    /** The pad's firmware receiver answers each firmware write. */
    @Subscribe
    public void onWrite(BleWriteEvent event) {
        if (event.getType() == BluetoothAction.UPDATEWRITE) {
            byte[] reply = pad.feed(event.getData());
            if (reply.length > 0) {
                EventBus.getDefault().post(new BleResponseEvent(reply));
            }
        }
    }

    @Test
    public void theFirmwareAssetIsSentToThePadAndTheScreenCloses() throws Exception {
        EventBus.getDefault().register(this);
        // as the main screen opens it for an old firmware
        UpdateFirmwareActivity screen = screens.open(UpdateFirmwareActivity.class, new Intent(app, UpdateFirmwareActivity.class));
        assertEquals(ConnectMode.UPDATE, app.getConnectMode());
        assertEquals("CLEARBUFFER", screens.commands.get(0));
        CustomCircleProgressBar progress = screen.findViewById(R.id.updatefirmwareactivity_layout_updateText_progress);
        assertEquals(200, progress.getMaxProgress());

        EventBus.getDefault().post(new BleResponseEvent(pad.start()));
        assertTrue(pad.isComplete());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/mebook_up_v1.2.10_Build180421.bin")), pad.getFileBytes());
        assertTrue(screen.isFinishing());
    }
}
