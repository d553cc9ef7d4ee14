package com.alvenia.digitizer.util;

import com.alvenia.digitizer.entity.local.PointBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The pad's binary point record: 6 bytes, x, y and p as unsigned 16-bit little-endian values
 * (p as in the "AI+x,y,p" lines: bit 15 a flag, the low 15 bits the pressure, 0 for pen up).
 */
public class PointParser {
    public static final int RECORD_SIZE = 6;

    /**
     * The points of the whole records in bytes; a trailing partial record is ignored.
     */
    public static List<PointBean> parse(byte[] bytes) {
        List<PointBean> points = new ArrayList<>();
        for (int i = 0; i + RECORD_SIZE <= bytes.length; i += RECORD_SIZE) {
            points.add(new PointBean(readShort(bytes, i), readShort(bytes, i + 2), readShort(bytes, i + 4)));
        }
        return points;
    }

    private static int readShort(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8;
    }
}
