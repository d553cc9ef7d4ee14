package com.alvenia.einksdk.wkpaintview.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap copies and files. Every copy is a new mutable ARGB_8888 bitmap, so the source may be
 * recycled afterwards.
 */
public class BitMapUtils {

    public static Bitmap duplicateBitmap(Bitmap bitmap) {
        return duplicateBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * A copy scaled to width x height.
     */
    public static Bitmap duplicateBitmap(Bitmap bitmap, int width, int height) {
        Bitmap copy = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(copy).drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return copy;
    }

    /**
     * The part from (x1, y1) to (x2, y2).
     */
    public static Bitmap duplicateBitmap(Bitmap bitmap, int x1, int y1, int x2, int y2) {
        Bitmap copy = Bitmap.createBitmap(x2 - x1, y2 - y1, Bitmap.Config.ARGB_8888);
        new Canvas(copy).drawBitmap(bitmap, -x1, -y1, null);
        return copy;
    }

    /**
     * Writes a PNG, creating the folders.
     */
    public static void saveToSdCard(String path, Bitmap bitmap) {
        save(path, bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * Writes a JPEG of the given quality, creating the folders.
     */
    public static void saveToSdCard(String path, Bitmap bitmap, int quality) {
        save(path, bitmap, Bitmap.CompressFormat.JPEG, quality);
    }

    private static void save(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when the file is missing or not an image.
     */
    public static Bitmap loadFromSdCard(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The bitmap as PNG bytes.
     */
    public static byte[] bitampToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
