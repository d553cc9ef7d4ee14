/*
 * Database entity for the upload_record table, holding two boolean flags, bin and picture, for the
 * picture whose id is stored in pictureId.
 */
package com.alvenia.digitizer.entity.local;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 上传记录
 */
@Table(name = "upload_record")
public class UploadRecord implements Serializable{

    /**
     * Marked as the id without autoGen, so the caller has to set it before saving.
     */
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "bin")
    private boolean bin;

    @Column(name = "picture")
    private boolean picture;

    @Column(name = "pictureId")
    private int pictureId;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isBin() {
        return bin;
    }

    public void setBin(boolean bin) {
        this.bin = bin;
    }

    public boolean isPicture() {
        return picture;
    }

    public void setPicture(boolean picture) {
        this.picture = picture;
    }

    public int getPictureId() {
        return pictureId;
    }

    public void setPictureId(int pictureId) {
        this.pictureId = pictureId;
    }
}
