package com.alvenia.einksdk.YModem;

import android.content.Context;

import com.alvenia.digitizer.ymodem.TransferListener;
import com.alvenia.digitizer.ymodem.YmodemTransfer;

/**
 * The older API over the app's YMODEM sender: the pad's replies go in through onReceiveData,
 * blocks come out through the listener. The path may be "assets://NAME", "file://PATH" or a path.
 */
public class YModemTransfer extends YmodemTransfer {

    /**
     * Used only by onAbort; build() passes in the same object that the wrapping TransferListener
     * captures.
     */
    private final YModemListener listener;

    /**
     * Private, so only Builder creates instances; super copies the context, path, name and wrapped
     * listener from the TransferBuilder.
     */
    private YModemTransfer(TransferBuilder builder, YModemListener listener) {
        super(builder);
        this.listener = listener;
    }

    public void onReceiveData(byte[] data) {
        // Null input is ignored, as are all bytes once the transfer is idle, i.e. after finishing,
        // stop() or an abort.
        write(data);
    }

    public void stop() {
        close();
    }

    @Override
    protected void onAbort(String reason) {
        // Reached when start() cannot read the file or when the pad sends two CAN bytes in a row.
        listener.onFailed(reason);
    }

    public static class Builder {
        private Context context;
        private String filePath;
        private String fileName;
        private YModemListener listener;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder listener(YModemListener listener) {
            this.listener = listener;
            return this;
        }

        public YModemTransfer build() {
            // Copying into a final local lets the anonymous listener capture the value at build
            // time, so a later call to listener() on this Builder leaves built transfers
            // unchanged.
            final YModemListener yModemListener = listener;
            return new YModemTransfer(new TransferBuilder()
                    .setContext(context)
                    .setSourcePath(filePath.startsWith("file://") ? filePath.substring("file://".length()) : filePath)
                    .setFileName(fileName)
                    .setListener(new TransferListener() {
                        @Override
                        public void onData(byte[] data) {
                            yModemListener.onDataReady(data);
                        }

                        @Override
                        public void onProgress(int sent, int length) {
                            yModemListener.onProgress(sent, length);
                        }

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onFinish(String filePath) {
                            // The path that onFinish receives is dropped, because onSuccess takes
                            // no arguments.
                            yModemListener.onSuccess();
                        }
                    }), yModemListener);
        }
    }
}
