package com.alvenia.digitizer.event;

/**
 * For CheckUploadService: 1 upload now, 0 cancel all, 2 check.
 */
public class UploadEvent {
    private int action;

    public UploadEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
