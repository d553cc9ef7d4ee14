/*
 * Stand-in for the FTP module of android-upload-service (uploadservice-ftp), which no registry
 * serves: stores the request's files on the FTP server with commons-net.
 */
package net.gotev.uploadservice.ftp;

import android.content.Intent;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadFile;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadTask;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Logs in with the request's FTP parameters and stores each file in binary passive mode at its
 * remote path; progress is reported once per whole file, and a stop between files skips the
 * remaining files and the completion broadcast.
 */
public class FTPUploadTask extends UploadTask {
    private FTPUploadTaskParameters ftpParams;

    @Override
    protected void init(UploadService service, Intent intent) throws IOException {
        super.init(service, intent);
        ftpParams = intent.getParcelableExtra(FTPUploadRequest.PARAM_FTP_TASK_PARAMETERS);
    }

    @Override
    protected void upload() throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.setConnectTimeout(ftpParams.connectTimeout);
        ftp.connect(params.serverUrl, ftpParams.port);
        try {
            ftp.setSoTimeout(ftpParams.socketTimeout);
            if (!ftp.login(ftpParams.username, ftpParams.password)) {
                throw new IOException("FTP login refused: " + ftp.getReplyString());
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            totalBytes = 0;
            for (UploadFile file : params.files) {
                totalBytes += file.length(service);
            }
            // addSuccessfullyUploadedFile takes each sent file out of params.files.
            for (UploadFile file : new ArrayList<>(params.files)) {
                if (!shouldContinue) {
                    break;
                }
                String remotePath = file.getProperty(FTPUploadRequest.PROPERTY_REMOTE_PATH);
                makeParentDirectories(ftp, remotePath);
                try (InputStream in = file.getStream(service)) {
                    if (!ftp.storeFile(remotePath, in)) {
                        throw new IOException("FTP refused " + remotePath + ": " + ftp.getReplyString());
                    }
                }
                uploadedBytes += file.length(service);
                addSuccessfullyUploadedFile(file);
                broadcastProgress(uploadedBytes, totalBytes);
            }
            ftp.logout();
        } finally {
            ftp.disconnect();
        }
        if (shouldContinue) {
            broadcastCompleted(new ServerResponse(ftp.getReplyCode(), EMPTY_RESPONSE, new LinkedHashMap<String, String>()));
        }
    }

    private static void makeParentDirectories(FTPClient ftp, String remotePath) throws IOException {
        String[] parts = remotePath.split("/");
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            // "/a/b/f.bin" makes "/a", then "/a/b"; the last part, the file name, is skipped.
            path.append(i == 0 ? "" : "/").append(parts[i]);
            ftp.makeDirectory(path.toString());
        }
    }
}
