/*
 * Holds one pen stroke as a list of SerPoints, a layer index, a status and a private copy of the
 * pen settings, and turns it into text path data or a binary record. getBezierStrings builds a
 * closed outline for each segment, with a half-width of pen size times pressure over two. toString
 * gives one quadratic-curve path through the points. clone deep-copies the points through Java
 * serialization and clones the settings, and writeTo writes a fixed header followed by each point.
 */
package com.alvenia.einksdk.wkpaintview.view;

import android.graphics.Matrix;
import android.graphics.Path;
import android.util.Log;

import com.alvenia.einksdk.wkpaintview.interfaces.ToolInterface;
import com.alvenia.einksdk.wkpaintview.pen.PenProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SerPath implements Cloneable {
    /**
     * When true, getBezierStrings logs every outline string it returns.
     */
    public static boolean debug = false;
    /**
     * Stays -1 until setLayerIndex is called, and writeTo writes it as it is.
     */
    int layerIndex = -1;
    /* Written to the stream as an int by writeTo */
    int status = 1;
    private PenProp settings = new PenProp();
    ToolInterface tool = null;
    /**
     * The list constructor stores the caller's list itself, so later changes to that list show up
     * in this path.
     */
    public ArrayList<SerPoint> points = new ArrayList<SerPoint>();

    public SerPath() {
    }

    public SerPath(ArrayList<SerPoint> newPoints) {
        points = newPoints;
    }

    private ArrayList<String> toBezierString(SerPath serPath) {
        return toBezierString(serPath, null);
    }

    /**
     * With fewer than 3 points the list is empty; n points give n-2 strings, one for each loop
     * pass over indices 2 to n-2 and one for the tail. Each string is an M followed by four
     * cubics: along the left edge, a cap across to the right, back along the right edge, and a cap
     * that closes at the start.
     */
    private ArrayList<String> toBezierString(SerPath serPath, Matrix matrix) {
        ArrayList<String> pathsString = new ArrayList<String>();

        if (serPath.points.size() < 3) {
            return pathsString;
        }

        Path path = new Path();
        float alpha = getPenSize();
        float xStart = ((serPath.points.get(0).x * 1 + 0) + 0.1f);
        float yStart = ((serPath.points.get(0).y * 1 + 0) + 0.0f);
        float wStart = serPath.points.get(0).pressure;
        float k1x = ((serPath.points.get(1).x * 1 + 0) + 0.1f);
        float k1y = ((serPath.points.get(1).y * 1 + 0) + 0.0f);
        float k1w = serPath.points.get(1).pressure;
        float dxStart = k1x - xStart;
        float dyStart = k1y - yStart;
        // Twice the segment length, so dividing by it gives half the unit direction; adding 0.0001
        // keeps it above zero when two points coincide. For example, points (0,0) and (10,0) with
        // pressure 1 and pen size 4 give st3 of about 20, kx 2 and ky 0, so m is (0.1,-2) and n is
        // (0.1,2), a half-width of 2.
        float st3 = (float) Math.sqrt(dxStart * dxStart + dyStart * dyStart + 0.0001f) * 2;
        float kx = (dxStart / st3) * alpha * wStart;
        float ky = (dyStart / st3) * alpha * wStart;
        float mx = xStart + ky;
        float my = yStart - kx;
        float nx = xStart - ky;
        float ny = yStart + kx;
        for (int i = 2; i < serPath.points.size() - 1; ++i) {
            StringBuffer strBuf = new StringBuffer();
            float k2x = ((serPath.points.get(i).x * 1 + 0) + 0.0f);
            float k2y = ((serPath.points.get(i).y * 1 + 0) + 0.0f);
            float k2w = serPath.points.get(i).pressure;
            // Each middle segment ends at the midpoint of two consecutive points, not at a point,
            // and uses the average pressure there.
            float x2 = (k1x + k2x) / 2;
            float y2 = (k1y + k2y) / 2;
            float w2 = (k1w + k2w) / 2;
            float dx3 = k1x - x2;
            float dy3 = k1y - y2;
            // dx3 points backward from the midpoint, so the offsets are reversed; m_ subtracts ky_
            // to stay on the same side as m.
            float st3_ = (float) Math.sqrt(dx3 * dx3 + dy3 * dy3 + 0.0001f) * 2;
            float kx_ = (dx3 / st3_) * alpha * w2;
            float ky_ = (dy3 / st3_) * alpha * w2;
            float mx_ = x2 - ky_;
            float my_ = y2 + kx_;
            float nx_ = x2 + ky_;
            float ny_ = y2 - kx_;
            path.rewind();
            strBuf.append("M" + round(mx) + "," + round(my));
            strBuf.append(" ");
            strBuf.append("C" + round(k1x + ky) + "," + round(k1y - kx) + ","
                    + round(k1x - ky_) + "," + round(k1y + kx_) + ","
                    + round(mx_) + "," + round(my_));
            strBuf.append(",");
            strBuf.append("C" + round(mx_ - kx_) + "," + round(my_ - ky_)
                    + "," + round(nx_ - kx_) + "," + round(ny_ - ky_) + ","
                    + round(nx_) + "," + round(ny_));
            strBuf.append(",");
            strBuf.append("C" + round(k1x + ky_) + "," + round(k1y - kx_) + ","
                    + round(k1x - ky) + "," + round(k1y + kx) + ","
                    + round(nx) + "," + round(ny));
            strBuf.append(",");
            strBuf.append("C" + round(nx - kx) + "," + round(ny - ky) + ","
                    + round(mx - kx) + "," + round(my - ky) + ","
                    + round(mx) + "," + round(my));
            pathsString.add(strBuf.toString());

            // Negating the backward offsets makes them forward ones, so the next segment starts on
            // this segment's end edges and the outlines join; k1 then moves to the current point.
            ky = -ky_;
            kx = -kx_;
            my = my_;
            mx = mx_;
            ny = ny_;
            nx = nx_;
            k1x = k2x;
            k1y = k2y;
            k1w = k2w;
        }
        // The tail runs from the last midpoint to the real last point and uses only that point's
        // pressure.
        float x2 = ((serPath.points.get(serPath.points.size() - 1).x * 1 + 0) + 0.0f);
        float y2 = ((serPath.points.get(serPath.points.size() - 1).y * 1 + 0) + 0.0f);
        float w2 = serPath.points.get(serPath.points.size() - 1).pressure;
        float dx2 = k1x - x2;
        float dy2 = k1y - y2;
        float st2 = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2 + 0.0001f) * 2;
        float kkx = (dx2 / st2) * alpha * w2;
        float kky = (dy2 / st2) * alpha * w2;
        float mmx = x2 - kky;
        float mmy = y2 + kkx;
        float nnx = x2 + kky;
        float nny = y2 - kkx;

        StringBuffer strBuf = new StringBuffer();
        strBuf.append("M" + round(mx) + "," + round(my));
        strBuf.append(" ");
        strBuf.append("C" + round(k1x + ky) + "," + round(k1y - kx) + ","
                + round(k1x - kky) + "," + round(k1y + kkx) + ","
                + round(mmx) + "," + round(mmy));
        strBuf.append(",");
        strBuf.append("C" + round(mmx - kkx) + "," + round(mmy - kky) + ","
                + round(nnx - kkx) + "," + round(nny - kky) + ","
                + round(nnx) + "," + round(nny));
        strBuf.append(",");
        strBuf.append("C" + round(k1x + kky) + "," + round(k1y - kkx) + ","
                + round(k1x - ky) + "," + round(k1y + kx) + ","
                + round(nx) + "," + round(ny));
        strBuf.append(",");
        strBuf.append("C" + round(nx - kx) + "," + round(ny - ky) + ","
                + round(mx - kx) + "," + round(my - ky) + "," + round(mx)
                + "," + round(my));
        pathsString.add(strBuf.toString());

        return pathsString;
    }

    /**
     * Keeps one decimal place: 3.14159 becomes 31.4159, rounds to 31, and 3.1 is returned.
     */
    private float round(float value) {
        return Math.round(value * 10) / 10f;
    }

    /**
     * Each previous point is a control point and the midpoints are the anchors, as in
     * PathManager.createPath. Fewer than 3 points give an empty string.
     */
    private String toQuadString(SerPath serPath) {
        StringBuffer strBuf = new StringBuffer();
        int size = serPath.points.size();
        // A trailing point with this pressure value is left out
        if (size > 0 && serPath.points.get(serPath.points.size() - 1).pressure == 2.0160816f) {
            size = serPath.points.size() - 1;
        }
        // Tracing 4 points p0..p3 gives M p0, then Q with control p0 ending at mid(p0,p1), Q with
        // control p1 ending at mid(p1,p2), then L p3; coordinates here are not rounded, unlike in
        // the outline strings.
        if (size < 3) {
            return "";
        }

        SerPoint start = serPath.points.get(0);// 起点
        strBuf.append("M" + start.x + "," + start.y);
        strBuf.append(" ");
        float nx = start.x;
        float ny = start.y;
        int i = 1;
        for (; i < size - 1; ++i) {
            SerPoint point = serPath.points.get(i);
            float x2 = point.x;
            float y2 = point.y;
            strBuf.append("Q" + nx + "," + ny + "," + (x2 + nx) / 2 + ","
                    + (y2 + ny) / 2);
            strBuf.append(",");
            nx = x2;
            ny = y2;
        }
        SerPoint etPoint = serPath.points.get(size - 1);// 终点
        float xEnd = etPoint.x;
        float yEnd = etPoint.y;

        strBuf.append("L" + xEnd + "," + yEnd);
        return strBuf.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        String temp = toQuadString(this);
        Log.e("SerPath", "temp = " + temp);

        buffer.append(temp);
        return buffer.toString();
    }

    public ArrayList<String> getBezierStrings() {
        ArrayList<String> tempList = toBezierString(this);
        if (debug) {
            for (int i = 0; i < tempList.size(); i++) {
                Log.e("SerPath", "i " +  i);
                Log.e("SerPath", "temp = " + tempList.get(i));
            }
        }
        return tempList;
    }

    public int getBrushWidth()
    {
        // The cast drops the fraction, so a size of 3.7 gives 3.
        return (int) settings.getSize();
    }

    public float getPenSize()
    {
        return settings.getSize();
    }

    public int getShape()
    {
        return settings.getShape();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SerPath p = null;
        try {
            // super.clone copies the fields shallowly; the block below then replaces points and
            // settings with copies.
            p = (SerPath) super.clone();
            if (points != null)
            {
                try {
                    // Every SerPoint must be Serializable. On an exception the stack trace is
                    // printed, and any field not yet replaced still refers to this path's object.
                    p.points = (ArrayList<SerPoint>) deepCopy(this.points);
                    p.setSettings((PenProp)settings.clone());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        } catch (CloneNotSupportedException e) {
        }
        return p;
    }

    public static <T> List<T> deepCopy(List<T> src) throws IOException,
            ClassNotFoundException {
        // Writes the list to an in-memory object stream and reads it back, which copies every
        // element and everything it refers to; an element that is not Serializable raises
        // NotSerializableException, which is an IOException.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(byteOut);
        out.writeObject(src);

        ByteArrayInputStream byteIn = new ByteArrayInputStream(
                byteOut.toByteArray());
        ObjectInputStream in = new ObjectInputStream(byteIn);
        @SuppressWarnings("unchecked")
        List<T> dest = (List<T>) in.readObject();
        return dest;
    }

    /**
     * The header is ten 4-byte values (count, layerIndex, status, type, stroke size, edge width,
     * color, shape, style ordinal, alpha) plus 12 zero bytes, 52 bytes in all, followed by each
     * point's own record; a reader must take the fields in this order.
     */
    void writeTo(DataOutputStream os) throws IOException {
        int count = points.size();
        os.writeInt(count);
        os.writeInt(layerIndex);
        os.writeInt(status);
        os.writeInt(settings.getType());
        os.writeFloat(settings.getStrokeSize());
        os.writeFloat(settings.getEdgeWidth());
        os.writeInt(settings.getColor());
        os.writeInt(settings.getShape());            //cap
        // Stores the enum's position, so reordering the style enum changes what stored values
        // mean.
        os.writeInt(settings.getStyle().ordinal());
        os.writeInt(settings.getAlphaValue());

        byte[] reserved = new byte[12];
        os.write(reserved, 0, reserved.length);

        for (int i = 0; i < count; i++) {
            SerPoint p = points.get(i);
            p.serialize(os);
        }
    }

    @Override
    public int hashCode() {
        // A sum ignores order, so the same points in another sequence hash alike; points with the
        // marker pressure that toQuadString drops add nothing.
        int hashcode = 0;
        for(SerPoint pt : points){
            if(pt.pressure != 2.0160816f){
                hashcode += pt.hashCode();
            }
        }
        return hashcode;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    public PenProp getSettings() {
        return settings;
    }

    /**
     * Keeps a clone, so later edits to the caller's PenProp don't reach this stroke; if cloning
     * fails it uses a default PenProp, and a null argument throws NullPointerException.
     */
    public void setSettings(PenProp settings) {
        try {
            this.settings = (PenProp)settings.clone();
        } catch (CloneNotSupportedException e) {
            Log.e("SerPath","CloneNotSupportedException");
            this.settings = new PenProp();
        }
    }
}
