package com.alvenia.einksdk.wkpaintview.parser;

import android.graphics.Paint;

import com.alvenia.einksdk.wkpaintview.pen.PenProp;
import com.alvenia.einksdk.wkpaintview.view.PathManager;
import com.alvenia.einksdk.wkpaintview.view.SerPath;
import com.alvenia.einksdk.wkpaintview.view.SerPoint;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a stroke file in the format PathManager.serializeSelected writes: the 20-byte file header
 * ("CCPA", sequence, version, flags, 4 reserved bytes), the 24-byte canvas header (count, mode,
 * width, height, 8 reserved bytes), then per stroke a 52-byte header (point count, layer index,
 * status, type, max width, min width, colour, shape, style ordinal, alpha, 12 reserved bytes)
 * followed by x, y and pressure of each point. All big-endian.
 */
public class PathParser {

    /**
     * Adds the strokes of the file named by content to target and takes its canvas size.
     */
    public void parse(String content, PathManager target) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(content)))) {
            in.skipBytes(20);
            int count = in.readInt();
            in.readInt();
            target.setCanvasWidth(in.readInt());
            target.setCanvasHeight(in.readInt());
            in.skipBytes(8);
            for (int i = 0; i < count; i++) {
                int points = in.readInt();
                int layerIndex = in.readInt();
                in.readInt();
                PenProp settings = new PenProp();
                settings.setType(in.readInt());
                settings.setStrokeSize(in.readFloat());
                settings.setEdgeWidth(in.readFloat());
                settings.setColor(in.readInt());
                settings.setShape(in.readInt());
                settings.setStyle(Paint.Style.values()[in.readInt()]);
                settings.setAlpha(in.readInt());
                in.skipBytes(12);
                ArrayList<SerPoint> serPoints = new ArrayList<>();
                for (int j = 0; j < points; j++) {
                    serPoints.add(new SerPoint(in.readFloat(), in.readFloat(), in.readFloat()));
                }
                SerPath path = new SerPath(serPoints);
                path.setLayerIndex(layerIndex);
                path.setSettings(settings);
                target.getPaths().add(path);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
