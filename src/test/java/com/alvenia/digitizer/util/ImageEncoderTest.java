/*
 * Checks how ImageEncoder.decode turns a byte stream of pen records into strokes. Each record is
 * three 16-bit little-endian words, x, y and p, built by records. A p whose low 15 bits are zero
 * is a pen-up: it joins the open stroke as its last point and ends that stroke, and a pen-up with
 * no stroke open is dropped.
 */
package com.alvenia.digitizer.util;

import static org.junit.Assert.assertEquals;

import com.alvenia.digitizer.entity.local.PointBean;

import org.junit.Test;

import java.util.List;

public class ImageEncoderTest {

    /**
     * Each value becomes two bytes, low byte first, so 300 (0x012C) is written as 0x2C, 0x01. The
     * trailing 7, 7 gives four bytes, which is less than one six-byte record.
     */
    private static byte[] records(int... xyp) {
        byte[] bytes = new byte[xyp.length * 2];
        for (int i = 0; i < xyp.length; i++) {
            bytes[2 * i] = (byte) xyp[i];
            bytes[2 * i + 1] = (byte) (xyp[i] >> 8);
        }
        return bytes;
    }

    @Test
    public void aPenUpRecordEndsTheStroke() {
        List<List<PointBean>> strokes = ImageEncoder.decode(records(
                1, 1, 0,                                   // pen-up, no stroke: skipped
                300, 400, 0x0200, 310, 400, 0x8200,        // a stroke (bit 15 is no pen-up)
                320, 400, 0x8000,                          // pressure 0 with bit 15: pen-up
                330, 400, 0,                               // a second pen-up: skipped
                1000, 1500, 0x0100,                        // a last stroke with no pen-up
                7, 7)                                      // a partial record: ignored
                ).getStrokes();
        assertEquals(2, strokes.size());
        // Three points in the first stroke: 300, 310 and the pen-up at 320.
        assertEquals(3, strokes.get(0).size());
        assertEquals(310, strokes.get(0).get(1).getX());
        // p is kept whole, with bit 15 still set.
        assertEquals(0x8200, strokes.get(0).get(1).getP());
        assertEquals(320, strokes.get(0).get(2).getX());
        // The last stroke has no pen-up but is still returned.
        assertEquals(1, strokes.get(1).size());
        assertEquals(1500, strokes.get(1).get(0).getY());
    }
}
