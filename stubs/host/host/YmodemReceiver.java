package host;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A stand-in for the pad's firmware receiver: the pad's side of YMODEM (CRC-16 mode). It is fed
 * the bytes the app writes to fff2, in chunks of any size, and returns the replies the pad sends
 * on fff4. It keeps the received file; nothing is flashed.
 */
public class YmodemReceiver {
    private static final byte SOH = 0x01;
    private static final byte STX = 0x02;
    private static final byte EOT = 0x04;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte C = 'C';

    private static final int HEADER = 0; // waiting for block 0
    private static final int DATA = 1;   // data blocks until the second EOT
    private static final int END = 2;    // waiting for the end block
    private static final int DONE = 3;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int state = HEADER;
    private int expected = 1;
    private int eots;
    private String name;
    private int size = -1;

    /** The reply that asks the sender for block 0. */
    public byte[] start() {
        return new byte[]{C};
    }

    /** Takes written bytes and returns the replies to them (empty while a block is partial). */
    public byte[] feed(byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
        byte[] in = pending.toByteArray();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length && state != DONE) {
            if (in[i] == EOT && state == DATA) {
                i++;
                if (++eots == 1) {
                    reply.write(NAK);
                } else {
                    reply.write(ACK);
                    reply.write(C);
                    state = END;
                }
            } else if (in[i] == SOH || in[i] == STX) {
                int length = (in[i] == SOH ? 128 : 1024) + 5;
                if (in.length - i < length) {
                    break;
                }
                onBlock(Arrays.copyOfRange(in, i, i + length), reply);
                i += length;
            } else {
                i++;
            }
        }
        pending.reset();
        pending.write(in, i, in.length - i);
        return reply.toByteArray();
    }

    private void onBlock(byte[] b, ByteArrayOutputStream reply) {
        int number = b[1] & 0xFF;
        int crc = ((b[b.length - 2] & 0xFF) << 8) | (b[b.length - 1] & 0xFF);
        if (number + (b[2] & 0xFF) != 0xFF || crc != crc16(b, 3, b.length - 5)) {
            reply.write(NAK);
        } else if (state == DATA && number == (expected & 0xFF)) {
            data.write(b, 3, b.length - 5);
            expected++;
            reply.write(ACK);
        } else if (state == DATA && number == ((expected - 1) & 0xFF)) {
            reply.write(ACK); // a block sent again
        } else if (state == HEADER && number == 0) {
            int end = 3;
            while (b[end] != 0) {
                end++;
            }
            name = new String(b, 3, end - 3, StandardCharsets.UTF_8);
            int sizeEnd = end + 1;
            while (b[sizeEnd] >= '0' && b[sizeEnd] <= '9') {
                sizeEnd++;
            }
            size = Integer.parseInt(new String(b, end + 1, sizeEnd - end - 1, StandardCharsets.UTF_8));
            state = DATA;
            reply.write(ACK);
            reply.write(C);
        } else if (state == END && number == 0 && b[3] == 0) {
            state = DONE;
            reply.write(ACK);
        } else {
            reply.write(NAK);
        }
    }

    private static int crc16(byte[] b, int offset, int count) {
        int crc = 0;
        for (int i = offset; i < offset + count; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    public String getFileName() {
        return name;
    }

    /** The received bytes, cut to the size block 0 declared. */
    public byte[] getFileBytes() {
        byte[] all = data.toByteArray();
        return Arrays.copyOf(all, Math.min(all.length, Math.max(size, 0)));
    }

    /** True once the end block came and the data reached the declared size. */
    public boolean isComplete() {
        return state == DONE && size >= 0 && data.size() >= size;
    }
}
