package com.alvenia.digitizer.upload;

import com.alvenia.digitizer.entity.local.PictureBean;

/**
 * Sends pictures to the upload server; progress comes back as the upload library's broadcasts.
 */
public interface UploadController {
    /**
     * Starts sending the picture's raw data (.bin) and its PNG.
     */
    void upload(PictureBean picture);

    void cancelAll();
}
