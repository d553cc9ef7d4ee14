package com.alvenia.einksdk.YModem;

/**
 * Callbacks of a {@link YModemTransfer}.
 */
public interface YModemListener {
    /** Bytes to write to the pad (a block or an EOT). */
    void onDataReady(byte[] data);

    /** After each acknowledged block: file bytes sent so far, and the file's length. */
    void onProgress(int sent, int length);

    void onSuccess();

    void onFailed(String msg);
}
