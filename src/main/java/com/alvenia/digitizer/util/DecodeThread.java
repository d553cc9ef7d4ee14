package com.alvenia.digitizer.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvenia.digitizer.R;
import com.alvenia.digitizer.ui.activity.guide.GuideScanCodeActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.CountDownLatch;

/**
 * Decodes the camera's frames off the main thread: each R.id.decode message (a landscape NV21
 * frame) is turned to portrait, the scan window in its centre is read as a QR code, and the
 * screen's capture handler gets R.id.decode_succeeded with the Result or R.id.decode_failed.
 */
public final class DecodeThread extends Thread {
    private final GuideScanCodeActivity activity;
    private final QRCodeReader reader = new QRCodeReader();
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    public DecodeThread(GuideScanCodeActivity activity) {
        this.activity = activity;
        setDaemon(true);
    }

    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, int width, int height) {
        // The luminance plane turned a quarter clockwise, so the portrait frame is height wide.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        int portraitWidth = height;
        int portraitHeight = width;
        int cropWidth = Math.min(CameraManager.frameWidth, portraitWidth);
        int cropHeight = Math.min(CameraManager.frameHeight, portraitHeight);
        Result result = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, portraitWidth, portraitHeight,
                    (portraitWidth - cropWidth) / 2, (portraitHeight - cropHeight) / 2, cropWidth, cropHeight, false);
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        Handler captureHandler = activity.getCaptureHandler();
        if (captureHandler != null) {
            if (result != null) {
                captureHandler.obtainMessage(R.id.decode_succeeded, result).sendToTarget();
            } else {
                captureHandler.sendEmptyMessage(R.id.decode_failed);
            }
        }
    }
}
