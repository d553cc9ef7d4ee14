package com.alvenia.digitizer.event;

/**
 * A reply line from the pad, with the bulk bytes that came with it (DATA_END, LOG_END), or in
 * UPDATE mode a raw chunk.
 */
public class BleResponseEvent {
    private String response;
    private byte[] data;

    public BleResponseEvent(String response) {
        this.response = response;
    }

    public BleResponseEvent(byte[] bytes) {
        this.response = new String(bytes);
        this.data = bytes;
    }

    public String getResponse() {
        return response;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
