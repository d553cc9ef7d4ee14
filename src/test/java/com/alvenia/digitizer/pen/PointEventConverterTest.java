/*
 * Checks how the converter turns pad points into touch events for a pad view stored as 540 x 755
 * in preferences: one pen-down, moves, one pen-up, and nothing while the pen is lifted. With this
 * view size, coordinates are halved, so (200, 300) lands at (100, 150). Bit 15 of the pressure
 * word picks the pen colour.
 */
package com.alvenia.digitizer.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.view.MotionEvent;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.entity.local.PointBean;

import common.lib.android.util.tools.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PointEventConverterTest {

    @Test
    public void padPointsBecomeDownMoveUpScaledToThePadView() {
        // Both sizes are stored before the converter is built, so the scale in this test comes
        // from these values.
        PreferenceUtil.putInt(DigitizerApplication.getInstance(), "SIGNATUREPAD_WIDTH", 540);
        PreferenceUtil.putInt(DigitizerApplication.getInstance(), "SIGNATUREPAD_HEIGHT", 755);
        PointEventConverter converter = new PointEventConverter();

        // A zero-pressure point with no stroke in progress yields no event at all.
        assertNull(converter.toMotionEvent(new PointBean(10, 10, 0)));
        MotionEvent down = converter.toMotionEvent(new PointBean(200, 300, 0x8200));
        assertEquals(MotionEvent.ACTION_DOWN, down.getAction());
        assertEquals(100f, down.getX(), 0.01);
        assertEquals(150f, down.getY(), 0.01);
        // The test expects 0x8200 to give a pressure of one half. Bit 15 is set, but 0x200 is what
        // remains in the pressure bits.
        assertEquals(0.5f, down.getPressure(), 0.01);
        assertEquals(MotionEvent.ACTION_MOVE, converter.toMotionEvent(new PointBean(210, 300, 0x200)).getAction());
        MotionEvent up = converter.toMotionEvent(new PointBean(220, 300, 0x8000));
        assertEquals(MotionEvent.ACTION_UP, up.getAction());
        assertEquals(110f, up.getX(), 0.01);
        // Once the stroke has ended, a further zero-pressure point is dropped again rather than
        // giving a second up.
        assertNull(converter.toMotionEvent(new PointBean(220, 300, 0)));
        // Any non-zero pressure after an up, even 5, starts a new stroke with a down.
        assertEquals(MotionEvent.ACTION_DOWN, converter.toMotionEvent(new PointBean(1, 1, 5)).getAction());

        // The colour depends only on bit 15 of the pressure word: set gives red, clear gives
        // black.
        assertEquals(Color.RED, converter.getPenColor(new PointBean(0, 0, 0x8200)));
        assertEquals(Color.BLACK, converter.getPenColor(new PointBean(0, 0, 0x0200)));
    }
}
