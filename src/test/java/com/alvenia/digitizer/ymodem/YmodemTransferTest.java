/*
 * Unit tests of YmodemTransfer's packets and of how it answers receiver bytes, with no receiver
 * involved. start writes the content to a temporary file and builds a transfer whose packets go to
 * a Recorder and whose abort reason is kept in aborted, then starts it. Each test writes receiver
 * bytes ('C', ACK, NAK, CAN) and looks at the last packet sent.
 */
package com.alvenia.digitizer.ymodem;

import static com.alvenia.digitizer.ymodem.YmodemTransfer.ACK;
import static com.alvenia.digitizer.ymodem.YmodemTransfer.CAN;
import static com.alvenia.digitizer.ymodem.YmodemTransfer.NAK;
import static com.alvenia.digitizer.ymodem.YmodemTransfer.SOH;
import static com.alvenia.digitizer.ymodem.YmodemTransfer.STX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YmodemTransferTest {
    /** Records what a transfer sends and reports. */
    static class Recorder implements TransferListener {
        /**
         * Every packet sent, in order; YmodemAssetTransferTest reads this list too.
         */
        final List<byte[]> sent = new ArrayList<>();
        /**
         * The sent count from the latest progress report; length holds the total from the same
         * report.
         */
        int progress;
        int length;
        /**
         * Stays null until onFinish is called.
         */
        String finished;

        @Override
        public void onData(byte[] data) {
            sent.add(data);
        }

        @Override
        public void onProgress(int sent, int length) {
            progress = sent;
            this.length = length;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish(String filePath) {
            finished = filePath;
        }

        /**
         * Throws if nothing has been sent yet.
         */
        byte[] last() {
            return sent.get(sent.size() - 1);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Recorder recorder = new Recorder();
    private String aborted;

    private YmodemTransfer start(byte[] content) throws Exception {
        File file = folder.newFile("a.bin");
        Files.write(file.toPath(), content);
        // An anonymous subclass is needed to capture the reason, because onAbort is a protected
        // callback.
        YmodemTransfer transfer = new YmodemTransfer(new YmodemTransfer.TransferBuilder()
                .setSourcePath(file.getPath()).setFileName("a.bin").setListener(recorder)) {
            @Override
            protected void onAbort(String reason) {
                aborted = reason;
            }
        };
        transfer.start();
        return transfer;
    }

    // Expected CRCs come from another CRC-16/XMODEM implementation (Python's binascii.crc_hqx).
    @Test
    public void blockZeroCarriesNameAndSizeWithItsCrc() throws Exception {
        // 'C' asks for block zero.
        start("123456789".getBytes()).write(new byte[]{'C'});
        byte[] header = recorder.last();
        // 133 bytes: a 3-byte header, 128 data bytes and a 2-byte CRC.
        assertEquals(133, header.length);
        // Block 0 with its complement 0xFF, the name ending in NUL, then the size as decimal text,
        // "9", padded with zeros.
        assertArrayEquals(new byte[]{SOH, 0, (byte) 0xFF, 'a', '.', 'b', 'i', 'n', 0, '9', 0, 0},
                Arrays.copyOf(header, 12));
        assertArrayEquals(new byte[]{0x3A, (byte) 0xAD}, Arrays.copyOfRange(header, 131, 133));
    }

    @Test
    public void shortTailGoesInA128ByteBlockPaddedWith1A() throws Exception {
        // 1033 bytes: 1024 zeros followed by "123456789", so one full 1K block and a 9-byte tail.
        byte[] content = Arrays.copyOf(new byte[1024], 1033);
        System.arraycopy("123456789".getBytes(), 0, content, 1024, 9);
        YmodemTransfer transfer = start(content);
        // 'C' gets the header, ACK accepts it, and the second 'C' starts the data: block 1 goes
        // out as STX, 1029 bytes, that is 3 + 1024 + 2.
        transfer.write(new byte[]{'C', ACK, 'C'});
        assertEquals(STX, recorder.last()[0]);
        assertEquals(1029, recorder.last().length);
        transfer.write(new byte[]{ACK});
        byte[] tail = recorder.last();
        assertEquals(133, tail.length);
        // Block 2 (complement 0xFD) uses SOH because only 9 bytes are left.
        assertArrayEquals(new byte[]{SOH, 2, (byte) 0xFD, '1'}, Arrays.copyOf(tail, 4));
        // Padding runs from index 12 (3 header bytes plus 9 data bytes) through 130.
        assertEquals(0x1A, tail[12]);
        assertEquals(0x1A, tail[130]);
        assertArrayEquals(new byte[]{(byte) 0xE4, 0x47}, Arrays.copyOfRange(tail, 131, 133));
        // Progress counts the 1024 bytes of block 1; the tail has not been counted yet.
        assertEquals(1024, recorder.progress);
    }

    @Test
    public void nakResendsTheSameBlock() throws Exception {
        YmodemTransfer transfer = start(new byte[300]);
        transfer.write(new byte[]{'C', ACK, 'C'});
        byte[] first = recorder.last();
        // Three packets in all: the header, block 1, and block 1 again.
        transfer.write(new byte[]{NAK});
        assertEquals(3, recorder.sent.size());
        assertEquals(1, first[1]);
        assertArrayEquals(first, recorder.last());
    }

    @Test
    public void twoCansAbortTheTransfer() throws Exception {
        YmodemTransfer transfer = start(new byte[300]);
        transfer.write(new byte[]{'C', ACK, 'C'});
        // A single CAN is not enough to abort.
        transfer.write(new byte[]{CAN});
        // The second CAN, at the start of the next write, aborts; the ACK, NAK and 'C' after it in
        // the same write send nothing, so only the header and block 1 are in the list.
        transfer.write(new byte[]{CAN, ACK, NAK, ACK, 'C', ACK});
        assertEquals(2, recorder.sent.size());
        assertNotNull(aborted);
        assertNull(recorder.finished);
    }
}
