package com.alvenia.digitizer.ymodem;

/**
 * Callbacks of a {@link YmodemTransfer}.
 */
public interface TransferListener {
    /** Bytes to send to the receiver (a block or an EOT). */
    void onData(byte[] data);

    /** After each acknowledged data block: file bytes sent so far, and the file's length. */
    void onProgress(int sent, int length);

    /** The file was read and the transfer waits for the receiver. */
    void onStart();

    /** The receiver acknowledged the end block. */
    void onFinish(String filePath);
}
