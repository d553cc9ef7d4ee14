package com.alvenia.digitizer.event;

import com.alvenia.digitizer.entity.local.PointBean;

/**
 * A point parsed from a 6-byte record, with the record.
 */
public class PointEvent {
    private PointBean point;
    private byte[] raw;

    public PointEvent(PointBean point, byte[] raw) {
        this.point = point;
        this.raw = raw;
    }
}
