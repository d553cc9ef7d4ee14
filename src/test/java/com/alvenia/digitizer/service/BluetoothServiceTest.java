/*
 * Feeds raw notification chunks to a created BluetoothService through ReceivedBytesEvent and
 * collects the BleResponseEvents it posts. A line is posted only once its CR LF has arrived. An
 * unfinished tail, like "VER=1", is kept until the next chunk completes it: "26\r\n" turns it into
 * "VER=126".
 */
package com.alvenia.digitizer.service;

import static org.junit.Assert.assertEquals;

import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.event.ReceivedBytesEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private BluetoothService service;
    private final LinkedBlockingQueue<BleResponseEvent> lines = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        // The service is only created, not started; creating it is enough for it to receive
        // ReceivedBytesEvent here.
        service = Robolectric.buildService(BluetoothService.class).create().get();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        service.onDestroy();
    }

    @org.greenrobot.eventbus.Subscribe
    public void onLine(BleResponseEvent event) {
        lines.add(event);
    }

    private BleResponseEvent next() throws InterruptedException {
        // Returns null after five seconds with no line, and the caller's getResponse then fails
        // the test.
        return lines.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void notifiedTextIsCutIntoCrLfLinesAcrossChunks() throws Exception {
        EventBus.getDefault().post(new ReceivedBytesEvent("POWER=80\r\nVER=1".getBytes()));
        assertEquals("POWER=80", next().getResponse());
        EventBus.getDefault().post(new ReceivedBytesEvent("26\r\nPRODID=7\r\n".getBytes()));
        assertEquals("VER=126", next().getResponse());
        assertEquals("PRODID=7", next().getResponse());
    }
}
