package com.alvenia.digitizer.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Environment;

import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.ui.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Export of pictures, or of a picture's recognised text, to the Digitizer folder of external
 * storage.
 */
public class ExportUtil {

    /**
     * Writes one file per picture (image/png, image/jpeg, plain/txt) or one PDF with a page per
     * picture (application/pdf), each named after the picture. When done, the screen that started
     * it gets an Intent with action "EXPORT".
     */
    public static class ExportTask extends AsyncTask<PictureBean, Void, Boolean> {
        private final String mime;
        private final String text;
        private final Context context;

        public ExportTask(String mime, Context context) {
            this(mime, null, context);
        }

        public ExportTask(String mime, String text, Context context) {
            this.mime = mime;
            this.text = text;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // the screen's export dialog, where it has one
            if (context instanceof BaseActivity && ((BaseActivity) context).dialog != null) {
                ((BaseActivity) context).dismissDialog();
            }
        }

        @Override
        protected Boolean doInBackground(PictureBean... pictures) {
            File dir = new File(Environment.getExternalStorageDirectory(), "Digitizer");
            if (pictures.length == 0 || (!dir.isDirectory() && !dir.mkdirs())) {
                return false;
            }
            try {
                if ("plain/txt".equals(mime)) {
                    try (OutputStream out = new FileOutputStream(new File(dir, baseName(pictures[0]) + ".txt"))) {
                        out.write(text.getBytes("UTF-8"));
                    }
                } else if ("application/pdf".equals(mime)) {
                    PdfDocument document = new PdfDocument();
                    for (int i = 0; i < pictures.length; i++) {
                        Bitmap bitmap = render(pictures[i]);
                        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(
                                bitmap.getWidth(), bitmap.getHeight(), i + 1).create());
                        page.getCanvas().drawBitmap(bitmap, 0, 0, null);
                        document.finishPage(page);
                    }
                    try (OutputStream out = new FileOutputStream(new File(dir, baseName(pictures[0]) + ".pdf"))) {
                        document.writeTo(out);
                    } finally {
                        document.close();
                    }
                } else {
                    boolean jpeg = "image/jpeg".equals(mime);
                    for (PictureBean picture : pictures) {
                        File file = new File(dir, baseName(picture) + (jpeg ? ".jpg" : ".png"));
                        try (OutputStream out = new FileOutputStream(file)) {
                            render(picture).compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (done) {
                context.startActivity(new Intent(context, context.getClass()).setAction("EXPORT"));
            }
        }

        /**
         * The stored picture on white, as JPEG and PDF have no transparency.
         */
        private Bitmap render(PictureBean picture) throws IOException {
            Bitmap stored = BitmapFileUtil.readBitmap(new File(context.getFilesDir(), picture.getPictureName()).getAbsolutePath());
            if (stored == null) {
                throw new IOException("no picture " + picture.getPictureName());
            }
            Bitmap bitmap = Bitmap.createBitmap(stored.getWidth(), stored.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(stored, 0, 0, null);
            return bitmap;
        }

        private static String baseName(PictureBean picture) {
            String name = picture.getPictureName();
            int dot = name.lastIndexOf('.');
            return dot > 0 ? name.substring(0, dot) : name;
        }
    }
}
