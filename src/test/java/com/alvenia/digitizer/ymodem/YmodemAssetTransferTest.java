package com.alvenia.digitizer.ymodem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import host.YmodemReceiver;

@RunWith(RobolectricTestRunner.class)
public class YmodemAssetTransferTest {
    @Test
    public void firmwareAssetReachesTheReceiverWholeAndFinishes() throws Exception {
        String name = "mebook_up_v1.2.10_Build180421.bin";
        YmodemTransferTest.Recorder recorder = new YmodemTransferTest.Recorder();
        YmodemReceiver receiver = new YmodemReceiver();
        YmodemTransfer transfer = new YmodemTransfer.TransferBuilder()
                .setContext(RuntimeEnvironment.getApplication()).setSourcePath("assets://" + name)
                .setFileName(name).setListener(recorder).build();
        transfer.start();
        // The receiver's opening bytes are what set the transfer sending.
        transfer.write(receiver.start());
        // The loop goes by index because writing a reply back makes the transfer append to
        // recorder.sent during the loop; an iterator over that list would throw
        // ConcurrentModificationException. The loop ends once a reply produces nothing new.
        for (int i = 0; i < recorder.sent.size(); i++) {
            byte[] out = recorder.sent.get(i);
            // Writes reach the pad split; its replies share the stream with text lines.
            for (int at = 0; at < out.length; at += 20) {
                byte[] reply = receiver.feed(Arrays.copyOfRange(out, at, Math.min(at + 20, out.length)));
                // ISO-8859-1 maps each byte to one char and back unchanged, so the binary reply
                // survives the trip through String with the text line added after it.
                transfer.write((new String(reply, StandardCharsets.ISO_8859_1) + "OTA=OK\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        byte[] asset = Files.readAllBytes(Paths.get("src/main/assets", name));
        assertTrue(receiver.isComplete());
        assertEquals(name, receiver.getFileName());
        assertArrayEquals(asset, receiver.getFileBytes());
        // The last progress report equals the asset's full length, and onFinish is given the
        // source path as it was passed in.
        assertEquals(asset.length, recorder.progress);
        assertEquals("assets://" + name, recorder.finished);
    }
}
