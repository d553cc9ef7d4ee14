/*
 * upload queues up to two independent FTP requests through send, the .bin first and then the .png.
 * A file missing from app storage is skipped without notice, so the other file may still go.
 * cancelAll stops every upload in the upload service, not only the ones started here.
 */
package com.alvenia.digitizer.upload.impl;

import android.content.Context;
import android.util.Log;

import com.alvenia.digitizer.Base.Constant;
import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.canvas.helper.CacheWriter;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.upload.UploadController;

import java.io.File;
import java.io.FileNotFoundException;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.ftp.FTPUploadRequest;

import org.apache.commons.net.ftp.FTP;

import common.lib.android.util.tools.PreferenceUtil;

/**
 * Uploads over FTP: the .bin to rawData/ and the .png to picture/ on the server named by the
 * setting UPLOAD_HOST (port UPLOAD_PORT). Each file is its own upload, with the id
 * "pictureId,fileName" that CheckUploadService's receiver reads back.
 */
public class DefaultUploadController implements UploadController {

    @Override
    public void upload(PictureBean picture) {
        Context context = DigitizerApplication.getInstance();
        send(context, picture.getId(), CacheWriter.binName(picture), Constant.SERVER_DATA);
        send(context, picture.getId(), picture.getPictureName(), Constant.SERVER_PICTURE);
    }

    private void send(Context context, int pictureId, String fileName, String folder) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return;
        }
        // Host and port are read from settings on every send, so a changed setting applies to the
        // next file.
        String host = PreferenceUtil.getString(context, "UPLOAD_HOST", Constant.SERVER_HOTS);
        int port = PreferenceUtil.getInt(context, "UPLOAD_PORT", FTP.DEFAULT_PORT);
        try {
            // The upload id joins the picture id and the file name with a comma: picture 42 with
            // "a.png" gives "42,a.png".
            new FTPUploadRequest(context, pictureId + "," + fileName, host, port)
                    .setUsernameAndPassword(Constant.FTP_USER, Constant.FTP_PWD)
                    .addFileToUpload(file.getAbsolutePath(), folder + "/" + fileName)
                    .startUpload();
        } catch (FileNotFoundException e) {
            // A file that is gone between the exists check and the request ends up here; it is
            // only logged, and the caller is not told.
            Log.e("Upload", "upload: " + e.getMessage());
        }
    }

    @Override
    public void cancelAll() {
        UploadService.stopAllUploads();
    }
}
