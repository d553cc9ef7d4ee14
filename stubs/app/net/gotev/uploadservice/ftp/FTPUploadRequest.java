/*
 * Stand-in for the FTP module of android-upload-service (uploadservice-ftp), which no registry
 * serves: an upload request for UploadService whose task sends the files over FTP with
 * commons-net. Only the members the app calls.
 */
package net.gotev.uploadservice.ftp;

import android.content.Context;
import android.content.Intent;

import net.gotev.uploadservice.UploadFile;
import net.gotev.uploadservice.UploadRequest;
import net.gotev.uploadservice.UploadTask;

import java.io.FileNotFoundException;

public class FTPUploadRequest extends UploadRequest<FTPUploadRequest> {
    static final String PARAM_FTP_TASK_PARAMETERS = "ftpTaskParameters";
    static final String PROPERTY_REMOTE_PATH = "ftpRemotePath";

    private final FTPUploadTaskParameters ftpParams = new FTPUploadTaskParameters();

    /**
     * @param serverUrl the server's host name or address
     */
    public FTPUploadRequest(Context context, String uploadId, String serverUrl, int port) {
        super(context, uploadId, serverUrl);
        ftpParams.port = port;
    }

    public FTPUploadRequest setUsernameAndPassword(String username, String password) {
        ftpParams.username = username;
        ftpParams.password = password;
        return this;
    }

    /**
     * @param remotePath the path on the server, its folders made as needed
     */
    public FTPUploadRequest addFileToUpload(String filePath, String remotePath) throws FileNotFoundException {
        UploadFile file = new UploadFile(filePath);
        file.setProperty(PROPERTY_REMOTE_PATH, remotePath);
        params.files.add(file);
        return this;
    }

    @Override
    protected void initializeIntent(Intent intent) {
        super.initializeIntent(intent);
        intent.putExtra(PARAM_FTP_TASK_PARAMETERS, ftpParams);
    }

    @Override
    protected Class<? extends UploadTask> getTaskClass() {
        return FTPUploadTask.class;
    }
}
