package com.alvenia.einksdk.Bluetooth;

/**
 * One raw notification of the pad's text characteristic (fff4), a fragment of CRLF lines.
 */
public class EventNotifyCommand {

    private final byte[] buffer;

    public EventNotifyCommand(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
