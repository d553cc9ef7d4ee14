package com.alvenia.digitizer.entity.local;

import java.io.Serializable;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

/**
 * One stroke of a picture; its points are the rows of point whose lineId is this id.
 */
@Table(name = "line")
public class LineBean implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "id", isId = true, autoGen = true)
    private int id;

    @Column(name = "pictureId")
    private int pictureId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPictureId() {
        return pictureId;
    }

    public void setPictureId(int pictureId) {
        this.pictureId = pictureId;
    }

    /**
     * The line's points in the order they were drawn.
     */
    public List<PointBean> getPoints(DbManager db) throws DbException {
        return db.selector(PointBean.class).where("lineId", "=", id).orderBy("id").findAll();
    }
}
