package com.alvenia.digitizer.canvas.helper;

import android.content.Context;
import android.util.Log;

import com.alvenia.digitizer.entity.local.PictureBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a picture's point records (ImageEncoder's layout) as its .bin, next to its PNG with the
 * same name: what the upload sends as the picture's raw data.
 */
public class CacheWriter {
    private final Context context;

    public CacheWriter(Context context) {
        this.context = context;
    }

    /** The file name of the picture's .bin. */
    public static String binName(PictureBean picture) {
        return picture.getPictureName().replaceAll("\\.png$", "") + ".bin";
    }

    public void write(PictureBean picture, byte[] data) {
        File file = new File(context.getFilesDir(), binName(picture));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e("CacheWriter", "cannot write " + file, e);
        }
    }
}
