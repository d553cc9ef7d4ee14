package com.alvenia.digitizer.ymodem;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * YMODEM sender (CRC-16 mode). Blocks go out through {@link TransferListener#onData}; the
 * receiver's replies come in through {@link #write}, in chunks of any size and possibly mixed
 * with text, and are scanned for the control bytes.
 */
public class YmodemTransfer {
    static final byte SOH = 0x01;
    static final byte STX = 0x02;
    static final byte EOT = 0x04;
    static final byte ACK = 0x06;
    static final byte NAK = 0x15;
    static final byte CAN = 0x18;
    static final byte C = 'C';
    static final byte PAD = 0x1A;
    private static final String ASSETS = "assets://";

    private static final int IDLE = 0;     // not started, finished, closed or aborted
    private static final int HEADER = 1;   // block 0 is asked for with 'C'
    private static final int DATA = 2;     // data blocks; the first one is asked for with 'C'
    private static final int EOT_SENT = 3; // EOT sent: NAK asks for the second one, ACK ends it
    private static final int END = 4;      // the end block is asked for with 'C'

    private final Context context;
    private final String sourcePath;
    private final String fileName;
    private final TransferListener listener;

    private byte[] file;
    private int state = IDLE;
    private int blockNumber;
    /** File bytes acknowledged so far. */
    private int sent;
    /** The block waiting for its ACK, null while none is. */
    private byte[] block;
    private boolean lastWasCan;

    /** Also open to a subclass that overrides {@link #onAbort}. */
    protected YmodemTransfer(TransferBuilder builder) {
        context = builder.context;
        sourcePath = builder.sourcePath;
        fileName = builder.fileName;
        listener = builder.listener;
    }

    /** Reads the file and waits for the receiver's 'C'. */
    public synchronized void start() {
        try {
            file = read();
        } catch (IOException e) {
            onAbort("cannot read " + sourcePath + ": " + e);
            return;
        }
        state = HEADER;
        blockNumber = 0;
        sent = 0;
        block = null;
        lastWasCan = false;
        listener.onStart();
    }

    /** Takes bytes from the receiver. */
    public synchronized void write(byte[] reply) {
        if (reply == null) {
            return;
        }
        for (byte b : reply) {
            if (state == IDLE) {
                return;
            }
            if (b == CAN && lastWasCan) {
                state = IDLE;
                onAbort("cancelled by the receiver");
                return;
            }
            lastWasCan = b == CAN;
            if (b == C) {
                onRequest();
            } else if (b == ACK) {
                onAck();
            } else if (b == NAK) {
                onNak();
            }
        }
    }

    /** Stops the transfer; later replies are ignored. */
    public synchronized void close() {
        state = IDLE;
        block = null;
        file = null;
    }

    /** Called when the transfer cannot go on: the file can't be read or the receiver cancelled. */
    protected void onAbort(String reason) {
    }

    private void onRequest() {
        if (state == HEADER) {
            byte[] name = fileName.getBytes(StandardCharsets.UTF_8);
            byte[] size = String.valueOf(file.length).getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[name.length + 1 + size.length];
            System.arraycopy(name, 0, data, 0, name.length);
            System.arraycopy(size, 0, data, name.length + 1, size.length);
            send(block(0, data, 0, data.length, data.length <= 128 ? 128 : 1024, (byte) 0));
        } else if (state == DATA && blockNumber == 1) {
            sendData();
        } else if (state == END) {
            send(block(0, file, 0, 0, 128, (byte) 0));
        }
    }

    private void onAck() {
        if (state == HEADER && block != null) {
            state = DATA;
            blockNumber = 1;
            block = null;
        } else if (state == DATA && block != null) {
            sent = Math.min(sent + block.length - 5, file.length);
            listener.onProgress(sent, file.length);
            blockNumber++;
            sendData();
        } else if (state == EOT_SENT) {
            state = END;
        } else if (state == END && block != null) {
            state = IDLE;
            listener.onFinish(sourcePath);
        }
    }

    private void onNak() {
        if (state == EOT_SENT) {
            listener.onData(new byte[]{EOT});
        } else if (block != null) {
            listener.onData(block);
        }
    }

    /** Sends the data block that starts at the acknowledged bytes, or EOT after the last. */
    private void sendData() {
        int rest = file.length - sent;
        if (rest > 0) {
            send(block(blockNumber, file, sent, Math.min(rest, 1024), rest <= 128 ? 128 : 1024, PAD));
        } else {
            block = null;
            state = EOT_SENT;
            listener.onData(new byte[]{EOT});
        }
    }

    private void send(byte[] b) {
        block = b;
        listener.onData(b);
    }

    /** Header byte, number, its complement, the data padded to size, CRC-16 big-endian. */
    static byte[] block(int number, byte[] data, int offset, int count, int size, byte pad) {
        byte[] b = new byte[size + 5];
        b[0] = size == 1024 ? STX : SOH;
        b[1] = (byte) number;
        b[2] = (byte) ~number;
        System.arraycopy(data, offset, b, 3, count);
        for (int i = 3 + count; i < 3 + size; i++) {
            b[i] = pad;
        }
        int crc = crc16(b, 3, size);
        b[size + 3] = (byte) (crc >> 8);
        b[size + 4] = (byte) crc;
        return b;
    }

    /** CRC-16/XMODEM: polynomial 0x1021, initial value 0. */
    static int crc16(byte[] data, int offset, int count) {
        int crc = 0;
        for (int i = offset; i < offset + count; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private byte[] read() throws IOException {
        InputStream in = sourcePath.startsWith(ASSETS)
                ? context.getAssets().open(sourcePath.substring(ASSETS.length()))
                : new FileInputStream(sourcePath);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static class TransferBuilder {
        private Context context;
        private String sourcePath;
        private String fileName;
        private TransferListener listener;

        public TransferBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        /** "assets://NAME" for an asset, otherwise a file path. */
        public TransferBuilder setSourcePath(String sourcePath) {
            this.sourcePath = sourcePath;
            return this;
        }

        /** The name sent in block 0. */
        public TransferBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public TransferBuilder setListener(TransferListener listener) {
            this.listener = listener;
            return this;
        }

        public YmodemTransfer build() {
            return new YmodemTransfer(this);
        }
    }
}
