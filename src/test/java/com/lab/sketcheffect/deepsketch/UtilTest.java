/*
 * Checks Util's crop and resize arithmetic on blank bitmaps marked with single pixels, whose new
 * positions show where a crop was cut from.
 */
package com.lab.sketcheffect.deepsketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crop and resize rules that the filters' input rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void cropAtEdgeMovesInsideAndCutsToBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(60, 0, Color.RED);
        bitmap.setPixel(0, 50, Color.BLUE);

        // Centre (95, 5) asks for x 75 to 115 and y -10 to 20; the region is moved to x 60 to 100
        // and y 0 to 30, so source (60, 0) lands at (0, 0).
        Bitmap moved = Util.cropBitmap(bitmap, 40, 30, new PointF(95, 5));
        assertEquals(40, moved.getWidth());
        assertEquals(30, moved.getHeight());
        assertEquals(Color.RED, moved.getPixel(0, 0));

        // Width 200 is cut to 100 with left 0; top is 50 - 15 = 35, so source (0, 50) shows at (0,
        // 15).
        Bitmap cut = Util.cropBitmap(bitmap, 200, 30, new PointF(50, 50));
        assertEquals(100, cut.getWidth());
        assertEquals(Color.BLUE, cut.getPixel(0, 15));
    }

    @Test
    public void resizeByLongSizeCapsPortraitHeight() {
        Bitmap portrait = Bitmap.createBitmap(300, 1200, Bitmap.Config.ARGB_8888);

        // 960 / 1200 = 0.8, so the width of 300 becomes 240.
        Bitmap resized = Util.resizeBitmapByLongSize(portrait, 960);
        assertEquals(240, resized.getWidth());
        assertEquals(960, resized.getHeight());

        Bitmap small = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        assertSame(small, Util.resizeBitmapByLongSize(small, 960));
    }
}
