package com.alvenia.digitizer.entity.local;

import java.io.Serializable;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

/**
 * A picture: its strokes are the lines whose pictureId is this id; its PNG is pictureName in
 * getFilesDir(). Deleted pictures stay in the table with isDelete set.
 */
@Table(name = "picture")
public class PictureBean implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "id", isId = true, autoGen = true)
    private int id;

    /** The day the picture was made, the gallery's group and title. */
    @Column(name = "pictureCreateTime")
    private String pictureCreateTime;

    /** When the picture was made, in milliseconds. */
    @Column(name = "pictureTime")
    private long pictureTime;

    /** When the picture last changed, in milliseconds (added in database version 3). */
    @Column(name = "updateTime")
    private long updateTime;

    @Column(name = "isDelete")
    private boolean isDelete;

    /** Index into WallpaperUtil's wallpapers (added in database version 2). */
    @Column(name = "wallpaperId")
    private int wallpaperId;

    @Column(name = "pictureName")
    private String pictureName;

    private transient boolean selected;

    /** The index of the picture's date group in the gallery. */
    private transient int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPictureCreateTime() {
        return pictureCreateTime;
    }

    public void setPictureCreateTime(String pictureCreateTime) {
        this.pictureCreateTime = pictureCreateTime;
    }

    public long getPictureTime() {
        return pictureTime;
    }

    public void setPictureTime(long pictureTime) {
        this.pictureTime = pictureTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    public int getWallpaperId() {
        return wallpaperId;
    }

    public void setWallpaperId(int wallpaperId) {
        this.wallpaperId = wallpaperId;
    }

    public String getPictureName() {
        return pictureName;
    }

    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The picture's lines in the order they were drawn.
     */
    public List<LineBean> getLines(DbManager db) throws DbException {
        return db.selector(LineBean.class).where("pictureId", "=", id).orderBy("id").findAll();
    }
}
