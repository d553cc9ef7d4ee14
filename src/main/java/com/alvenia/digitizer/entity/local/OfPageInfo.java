/*
 * Serializable holder for one page: a remote CRC string, page size, page time string, raw page
 * bytes and an associated WkPaintView. Fields start as null, zero and an empty byte array, so
 * getPageData returns a non-null array unless setPageData was given null.
 */
package com.alvenia.digitizer.entity.local;

import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

import java.io.Serializable;

public class OfPageInfo implements Serializable{

    private static final long serialVersionUID = 3285834521912745967L;
    private String remoteCrc = null;
    private long pageSize = 0;
    private String pageTime = null;
    private byte[] pageData = new byte[0];

    private WkPaintView wkPaintView;

    public WkPaintView getWkPaintView() {
        return wkPaintView;
    }

    public void setWkPaintView(WkPaintView wkPaintView) {
        this.wkPaintView = wkPaintView;
    }

    public String getRemoteCrc() {
        return remoteCrc;
    }

    public void setRemoteCrc(String remoteCrc) {
        this.remoteCrc = remoteCrc;
    }

    public long getPageSize() {
        return pageSize;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public String getPageTime() {
        return pageTime;
    }

    public void setPageTime(String pageTime) {
        this.pageTime = pageTime;
    }

    public byte[] getPageData() {
        return pageData;
    }

    public void setPageData(byte[] pageData) {
        this.pageData = pageData;
    }
}
