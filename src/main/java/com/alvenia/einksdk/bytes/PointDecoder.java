package com.alvenia.einksdk.bytes;

import com.alvenia.einksdk.DBdata.PointBean;
import com.alvenia.digitizer.util.PointParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads points from a page synced from the pad and from the data file's text.
 */
public class PointDecoder {

    private static final Pattern POINT = Pattern.compile(
            "PointBean\\{pageId=(-?\\d+), lineId=(-?\\d+), x=(-?\\d+), y=(-?\\d+), p=(-?\\d+)\\}");

    /**
     * The page's records (PointParser's layout) in order. p is the pressure without the flag bit,
     * so a pen-up record has p 0.
     */
    public static List<PointBean> decodePoints(byte[] page) {
        List<PointBean> points = new ArrayList<>();
        for (com.alvenia.digitizer.entity.local.PointBean record : PointParser.parse(page)) {
            points.add(new PointBean(record.getX(), record.getY(), record.getRealP()));
        }
        return points;
    }

    /** The points of a text made by List<PointBean>.toString(), in order. */
    public static List<PointBean> parsePoints(String text) {
        List<PointBean> points = new ArrayList<>();
        Matcher m = POINT.matcher(text);
        while (m.find()) {
            PointBean point = new PointBean(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)));
            point.setPageId(Integer.parseInt(m.group(1)));
            point.setLineId(Integer.parseInt(m.group(2)));
            points.add(point);
        }
        return points;
    }
}
