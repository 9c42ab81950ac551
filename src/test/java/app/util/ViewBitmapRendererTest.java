/*
 * Draws a pie chart into a bitmap from two chart entries and checks pixel colours at known points.
 * Values 3 and 1 make a total of 4, so three quarters of the circle are green and one quarter is
 * red.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.peltalin.tdlink.hm.view.ChartEntry;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric really paint, so getPixel returns the drawn colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewBitmapRendererTest {

    private static ChartEntry entry(double value, int color) {
        ChartEntry entry = new ChartEntry();
        entry.value = value;
        entry.color = color;
        entry.label = "";
        return entry;
    }

    /** Three normal readings and one high: the high quarter is the slice before twelve o'clock. */
    @Test
    public void pieIsDrawnFromEntries() {
        Bitmap pie = ViewBitmapRenderer.renderBitmap(RuntimeEnvironment.getApplication(), 100,
                Arrays.asList(entry(3, Color.GREEN), entry(1, Color.RED)), 4, false, true, 0);
        // A size of 100 gives a bitmap 112 pixels wide, so its centre is at 56.
        assertEquals(112, pie.getWidth());
        int centre = 56;
        assertEquals(Color.GREEN, pie.getPixel(centre + 25, centre - 25));
        assertEquals(Color.GREEN, pie.getPixel(centre - 25, centre + 25));
        assertEquals(Color.RED, pie.getPixel(centre - 25, centre - 25));
        // Three pixels below the top edge at twelve o'clock the pixel is white, and the corner
        // outside the circle stays transparent.
        assertEquals(Color.WHITE, pie.getPixel(centre, 3));
        assertEquals(Color.TRANSPARENT, pie.getPixel(0, 0));
    }
}
