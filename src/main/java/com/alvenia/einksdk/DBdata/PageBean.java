/*
 * Holds one page's header as a row of the xUtils table PageBean: line and point counts, a long
 * offset and length, first and last point ids, creation date, time and system time, an icon path,
 * a CRC string, a source code, a title and spare Extend columns. The database layer reads and
 * writes each field by its @Column name, and the accessors copy values without checks. EinkClient
 * hands these objects to EinkDBService when pages are listed, updated, deleted or merged, and gets
 * them back from page queries.
 */
package com.alvenia.einksdk.DBdata;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "PageBean")
public class PageBean implements Serializable
{
    /**
     * Primary key filled in by the database on insert (autoGen); a freshly built object holds the
     * Java default 0 until a value is set or assigned.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int    id;
    @Column(name = "LineCount")
    private int lineCount;
    @Column(name = "PointCount")
    private int pointCount;
    /**
     * Offset and length are long, so values past the int range fit; nothing here checks that they
     * are non-negative.
     */
    @Column(name = "EinkFileOffset")
    private long einkFileOffset;
    @Column(name = "EinkFileDateLen")
    private long einkFileDateLen;
    @Column(name = "FirstPointId")
    private int  firstPointId;
    @Column(name = "LastPointId")
    private int  lastPointId;
    /**
     * Creation date and time are kept as plain strings with no parsing, apart from the long
     * PageCreatSystemTime column.
     */
    @Column(name = "PageCreateDate")
    private String  PageCreateDate;
    @Column(name = "PageCreatTime")
    private String  PageCreatTime;
    @Column(name = "PageCreatSystemTime")
    private long    PageCreatSystemTime;
    @Column(name = "PageIconPath")
    private   String PageIconPath;
    @Column(name = "PageDataCRC")
    private   String PageDataCRC;
    @Column(name = "PageDataFrom")
    private int PageDataFrom;
    @Column(name = "PageTitle")
    private String  PageTitle;
    @Column(name = "ExtendInt2")
    private int     ExtendInt2;
    @Column(name = "ExtendLong")
    private long ExtendLong;
    @Column(name = "ExtendString")
    private String  ExtendString;
    @Column(name = "ExtendString1")
    private String  ExtendString1;
    @Column(name = "ExtendString2")
    private String  ExtendString2;
    @Column(name = "ExtendString3")
    private String  ExtendString3;

    public void setPageIconPath(String pageIconPath) {
        PageIconPath = pageIconPath;
    }

    public String getPageIconPath() {
        return PageIconPath;
    }

    public long getEinkFileOffset() {
        return einkFileOffset;
    }

    public void setEinkFileOffset(long einkFileOffset) {
        this.einkFileOffset = einkFileOffset;
    }

    public long getEinkFileDateLen() {
        return einkFileDateLen;
    }

    public void setEinkFileDateLen(long einkFileDateLen) {
        this.einkFileDateLen = einkFileDateLen;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setPointCount(int pointCount) {
        this.pointCount = pointCount;
    }

    public int getPointCount() {
        return pointCount;
    }

    public void setFirstPointId(int firstPointId) {
        this.firstPointId = firstPointId;
    }

    public int getFirstPointId() {
        return firstPointId;
    }

    public void setLastPointId(int lastPointId) {
        this.lastPointId = lastPointId;
    }

    public int getLastPointId() {
        return lastPointId;
    }

    public void setPageCreateDate(String pageCreateDate) {
        PageCreateDate = pageCreateDate;
    }

    public String getPageCreateDate() {
        return PageCreateDate;
    }

    public void setPageCreatTime(String pageCreatTime) {
        PageCreatTime = pageCreatTime;
    }

    public String getPageCreatTime() {
        return PageCreatTime;
    }

    public String getPageTitle() {
        return PageTitle;
    }

    public void setPageTitle(String pageTitle) {
        PageTitle = pageTitle;
    }

    public long getExtendLong() {
        return ExtendLong;
    }

    /**
     * Takes a boxed Long but stores a primitive long, so passing null throws NullPointerException
     * on unboxing; the getter returns the primitive.
     */
    public void setExtendLong(Long extendLong) {
        ExtendLong = extendLong;
    }

    public int getExtendInt2() {
        return ExtendInt2;
    }

    public void setExtendInt2(int extendInt2) {
        ExtendInt2 = extendInt2;
    }

    public String getExtendString() {
        return ExtendString;
    }

    public void setExtendString(String extendString) {
        ExtendString = extendString;
    }

    public String getExtendString1() {
        return ExtendString1;
    }

    public void setExtendString1(String extendString1) {
        ExtendString1 = extendString1;
    }

    public String getExtendString2() {
        return ExtendString2;
    }

    public void setExtendString2(String extendString2) {
        ExtendString2 = extendString2;
    }

    public String getExtendString3() {
        return ExtendString3;
    }

    public void setExtendString3(String extendString3) {
        ExtendString3 = extendString3;
    }

    public int getPageDataFrom() {
        return PageDataFrom;
    }

    public void setPageDataFrom(int pageDataFrom) {
        PageDataFrom = pageDataFrom;
    }

    @Override
    public String toString() {
        // Separates fields with CRLF and covers only the core columns, not the title, system time
        // or Extend fields; PageIconPath is printed under the label PageIconName.
        return "PageBean{" +
                "\r\n  id =" + id +
                "\r\n, LineCount=" + lineCount +
                "\r\n, PointCount=" + pointCount +
                "\r\n, einkFileOffset=" + einkFileOffset +
                "\r\n, einkFileDateLen=" + einkFileDateLen +
                "\r\n, firstPointId=" + firstPointId +
                "\r\n, lastPointId=" + lastPointId +
                "\r\n, PageCreateDate=" + PageCreateDate +
                "\r\n, PageCreatTime=" + PageCreatTime +
                "\r\n, PageIconName=" + PageIconPath +
                "\r\n, PageDataCRC=" + PageDataCRC +
                "\r\n, PageDataFrom=" + PageDataFrom +
                "\r\n}";
    }
}
