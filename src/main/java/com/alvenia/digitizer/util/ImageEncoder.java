package com.alvenia.digitizer.util;

import com.alvenia.digitizer.entity.local.PointBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A page stored on the pad, as it is synced: a sequence of PointParser records (x, y, p). A record
 * whose pressure (p & 0x7FFF) is 0 is pen-up: it ends the stroke and is kept as its last point;
 * pen-up records outside a stroke are skipped. A picture's .bin holds its points in this layout.
 */
public class ImageEncoder {

    public static class Page {
        private final List<List<PointBean>> strokes;
        private final byte[] data;

        Page(List<List<PointBean>> strokes, byte[] data) {
            this.strokes = strokes;
            this.data = data;
        }

        public List<List<PointBean>> getStrokes() {
            return strokes;
        }

        /** The page as it came from the pad. */
        public byte[] getData() {
            return data;
        }
    }

    public static Page decode(byte[] pageData) {
        List<List<PointBean>> strokes = new ArrayList<>();
        List<PointBean> stroke = new ArrayList<>();
        for (PointBean point : PointParser.parse(pageData)) {
            if (point.getRealP() != 0) {
                stroke.add(point);
            } else if (!stroke.isEmpty()) {
                stroke.add(point);
                strokes.add(stroke);
                stroke = new ArrayList<>();
            }
        }
        // A last stroke the page ends without a pen-up still holds ink.
        if (!stroke.isEmpty()) {
            strokes.add(stroke);
        }
        return new Page(strokes, pageData);
    }

    /** The points as page records. */
    public static byte[] toPageData(List<PointBean> points) {
        byte[] data = new byte[points.size() * PointParser.RECORD_SIZE];
        int i = 0;
        for (PointBean point : points) {
            for (int value : new int[]{point.getX(), point.getY(), point.getP()}) {
                data[i++] = (byte) value;
                data[i++] = (byte) (value >> 8);
            }
        }
        return data;
    }
}
