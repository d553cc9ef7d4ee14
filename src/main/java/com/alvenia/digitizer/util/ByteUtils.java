/*
 * Splits byte arrays into fixed-size chunks and joins two arrays into one new array.
 */
package com.alvenia.digitizer.util;

import java.util.ArrayList;
import java.util.List;

public class ByteUtils {

    /**
     * The bytes in chunks of at most size bytes, in order.
     */
    public static List<byte[]> split(byte[] bytes, int size) {
        List<byte[]> chunks = new ArrayList<>();
        // 45 bytes with size 20 give chunks of 20, 20 and 5; an empty array gives an empty list.
        // size must be positive for start to advance.
        for (int start = 0; start < bytes.length; start += size) {
            byte[] chunk = new byte[Math.min(size, bytes.length - start)];
            System.arraycopy(bytes, start, chunk, 0, chunk.length);
            chunks.add(chunk);
        }
        return chunks;
    }

    /**
     * a followed by b.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        // Neither input is changed; the result is a new array.
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
