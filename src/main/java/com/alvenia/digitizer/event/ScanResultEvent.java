/*
 * Carries a scan outcome: the no-argument constructor followed by setError builds an error event,
 * and the other constructor builds a result event, so a reader checks which getter is non-null.
 */
package com.alvenia.digitizer.event;

import com.polidea.rxandroidble.scan.ScanResult;

/**
 * One scan result, or the error that ended the scan.
 */
public class ScanResultEvent {
    private ScanResult scanResult;
    private Throwable error;

    public ScanResultEvent() {
    }

    public ScanResultEvent(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}
