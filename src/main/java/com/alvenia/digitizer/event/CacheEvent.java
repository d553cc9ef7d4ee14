package com.alvenia.digitizer.event;

import com.alvenia.digitizer.entity.local.PictureBean;

/**
 * A picture's data (point records) to write as its .bin.
 */
public class CacheEvent {
    private PictureBean picture;
    private byte[] data;

    public CacheEvent(PictureBean picture, byte[] data) {
        this.picture = picture;
        this.data = data;
    }

    public PictureBean getPicture() {
        return picture;
    }

    public byte[] getData() {
        return data;
    }
}
