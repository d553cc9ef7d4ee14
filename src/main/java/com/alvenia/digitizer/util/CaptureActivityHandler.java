package com.alvenia.digitizer.util;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.ui.activity.guide.GuideScanCodeActivity;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public final class CaptureActivityHandler extends Handler {
    DecodeThread decodeThread = null;
    GuideScanCodeActivity activity = null;
    private State state;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    public CaptureActivityHandler(GuideScanCodeActivity activity) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity);
        decodeThread.start();
        // Start in SUCCESS so the restartPreview call below passes its guard and requests the
        // first frame.
        state = State.SUCCESS;

        // Start ourselves capturing previews and decoding.
        CameraManager.get().startPreview();
        restartPreview();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.auto_focus) {
            // Auto-focus is re-requested only while decoding, so the loop stops after a success or
            // quit.
            if (state == State.PREVIEW) {
                CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            }
        } else if (message.what == R.id.restart_preview) {
            restartPreview();
        } else if (message.what == R.id.decode_succeeded) {
            // Leaving PREVIEW means no new frame is requested until restart_preview arrives.
            state = State.SUCCESS;
            activity.handleDecode((Result) message.obj);
        } else if (message.what == R.id.decode_failed) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    /**
     * DONE stops the auto-focus loop, the decode thread ends, and clearing queued messages keeps
     * stale results from reaching the activity.
     */
    public void quit() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        decodeThread.getHandler().getLooper().quit();
        try {
            // Waits for a decode in progress, so its result is among the messages removed below.
            decodeThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        removeMessages(R.id.decode);
        removeMessages(R.id.auto_focus);
    }


    private void restartPreview() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
        }
    }

}
