package com.alvenia.digitizer.event;

/**
 * A chunk of text bytes notified by the pad.
 */
public class ReceivedBytesEvent {
    private byte[] bytes;

    public ReceivedBytesEvent(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
