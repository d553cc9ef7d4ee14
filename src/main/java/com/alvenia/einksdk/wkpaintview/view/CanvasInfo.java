/*
 * Holds a canvas width and height plus public count and mode fields, and writes them as a fixed
 * 24-byte record of four big-endian ints followed by eight zero bytes.
 */
package com.alvenia.einksdk.wkpaintview.view;

import java.io.DataOutputStream;

public class CanvasInfo implements Cloneable {
    public int count = 0;
    public int mode = 1;
    private int width = 0;
    private int height =0;
    public CanvasInfo() {}

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
    /**
     * The count and mode arguments are written, not the fields of the same names, so callers
     * choose both for each record; an IOException leaves this method unchecked through
     * sneakyThrow.
     */
    public void writeHeader(DataOutputStream out, int count, int mode) {

        try {
            out.writeInt(count);
            out.writeInt(mode);
            out.writeInt(this.width);
            out.writeInt(this.height);
            out.write(new byte[8]);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
