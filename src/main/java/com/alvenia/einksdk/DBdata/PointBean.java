package com.alvenia.einksdk.DBdata;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One pen point of a page: pad coordinates, pressure (0 is pen-up, which ends its line), the page
 * and the line within the page. Rows of the table PointBean; a page's points are also appended to
 * the data file as the list's text, which PointDecoder.parsePoints reads back.
 */
@Table(name = "PointBean")
public class PointBean {

    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    @Column(name = "pageId")
    private int pageId;
    @Column(name = "lineId")
    private int lineId;
    @Column(name = "x")
    private int x;
    @Column(name = "y")
    private int y;
    @Column(name = "p")
    private int p;

    public PointBean() {
    }

    public PointBean(int x, int y, int p) {
        this.x = x;
        this.y = y;
        this.p = p;
    }

    public int getId() {
        return id;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getLineId() {
        return lineId;
    }

    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getP() {
        return p;
    }

    public void setP(int p) {
        this.p = p;
    }

    /** The data file's form of a point (ASCII, so its length is its byte count). */
    @Override
    public String toString() {
        return "PointBean{pageId=" + pageId + ", lineId=" + lineId + ", x=" + x + ", y=" + y + ", p=" + p + "}";
    }
}
