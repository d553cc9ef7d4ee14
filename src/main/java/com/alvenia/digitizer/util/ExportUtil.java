/*
 * Renders stored pictures to files in the app's external files directory on a background thread,
 * then reopens the calling activity. The mime string picks the branch, and every image branch goes
 * through page(), which loads the picture's PNG from internal storage and draws it over white. Any
 * IOException or RuntimeException is logged and yields a null file, and a null file skips the
 * reopening.
 */
package com.alvenia.digitizer.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.util.Log;

import com.alvenia.digitizer.entity.local.PictureBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Exports pictures under the app's external files dir.
 */
public class ExportUtil {

    /**
     * Writes the pictures as one PDF (a page each, "application/pdf"), or as a PNG ("image/png") or
     * JPEG ("image/jpeg") each, on white; "plain/txt" writes the text, "application/msword" the
     * text as a .doc (plain text, which word processors open). Files are named after the
     * (first) picture. Done, it starts the caller again with action "EXPORT".
     */
    public static class ExportTask extends AsyncTask<PictureBean, Void, File> {
        /**
         * Only the two text types, PDF and PNG are matched exactly; "image/jpeg" and any other
         * string fall through to the JPEG branch.
         */
        private final String mime;
        /**
         * Read only by the text branch; the two-argument constructor leaves it null, so a text
         * mime there ends in a NullPointerException that the catch turns into a null result.
         */
        private final String text;
        /**
         * Its own class becomes the Intent's target in onPostExecute, so the task reopens whatever
         * component passed itself in.
         */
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
        protected File doInBackground(PictureBean... pictures) {
            File dir = context.getExternalFilesDir(null);
            try {
                // Both text types write the same UTF-8 bytes and differ only in extension; with no
                // pictures, pictures[0] throws and the task returns null.
                if ("plain/txt".equals(mime) || "application/msword".equals(mime)) {
                    File file = new File(dir, baseName(pictures[0]) + ("plain/txt".equals(mime) ? ".txt" : ".doc"));
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(text.getBytes("UTF-8"));
                    }
                    return file;
                }
                if ("application/pdf".equals(mime)) {
                    PdfDocument document = new PdfDocument();
                    for (int i = 0; i < pictures.length; i++) {
                        Bitmap bitmap = page(pictures[i]);
                        // Each page takes its bitmap's size in PDF points and is numbered from 1,
                        // so pictures of different sizes give pages of different sizes.
                        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), i + 1).create());
                        page.getCanvas().drawBitmap(bitmap, 0, 0, null);
                        document.finishPage(page);
                    }
                    File file = new File(dir, baseName(pictures[0]) + ".pdf");
                    try (OutputStream out = new FileOutputStream(file)) {
                        document.writeTo(out);
                    } finally {
                        document.close();
                    }
                    return file;
                }
                boolean png = "image/png".equals(mime);
                File file = null;
                // One file per picture, and only the last is returned; an empty array returns null
                // and so skips the reopening, and two pictures with the same base name overwrite
                // each other.
                for (PictureBean picture : pictures) {
                    file = new File(dir, baseName(picture) + (png ? ".png" : ".jpg"));
                    try (OutputStream out = new FileOutputStream(file)) {
                        page(picture).compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
                    }
                }
                return file;
            } catch (IOException | RuntimeException e) {
                Log.e("ExportTask", "export failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            if (file != null) {
                // With FLAG_ACTIVITY_SINGLE_TOP, an instance already on top gets the "EXPORT"
                // intent through onNewIntent instead of a new instance starting.
                context.startActivity(new Intent(context, context.getClass()).setAction("EXPORT")
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        }

        private static String baseName(PictureBean picture) {
            // Only a trailing ".png" is removed, so "note_03.png" gives "note_03", while
            // "note.jpg" would give "note.jpg.pdf".
            return picture.getPictureName().replaceAll("\\.png$", "");
        }

        /** The picture's PNG over white. */
        private Bitmap page(PictureBean picture) throws IOException {
            // Source images come from internal files, whereas exports go to the external files
            // directory.
            Bitmap ink = BitmapFileUtil.readBitmap(new File(context.getFilesDir(), picture.getPictureName()).getPath());
            if (ink == null) {
                throw new IOException("no image for " + picture.getPictureName());
            }
            // Drawing the ink onto a white ARGB_8888 copy turns transparent pixels white, which
            // matters for JPEG because it has no alpha.
            Bitmap page = Bitmap.createBitmap(ink.getWidth(), ink.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(page);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(ink, 0, 0, null);
            return page;
        }
    }
}
