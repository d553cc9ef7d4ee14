package com.alvenia.digitizer.event;

import java.util.List;

/**
 * Packets of point records to be cut into points.
 */
public class BatchDataEvent {
    private List<byte[]> packets;

    public List<byte[]> getPackets() {
        return packets;
    }
}
