/*
 * Draws a ChartView straight onto a new square bitmap without attaching it to a window. The bitmap
 * side is size, plus 12 pixels when a border is requested. The chart gets its dimensions,
 * transparent color, data, percent flag and border before a single draw onto a canvas over the
 * bitmap.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import java.util.List;

import com.peltalin.tdlink.hm.view.ChartEntry;
import com.peltalin.tdlink.hm.view.ChartView;

public class ViewBitmapRenderer {
    public static Bitmap renderBitmap(Context context, int size, List<ChartEntry> entries, double sum,
                                      boolean showPercent, boolean useBorder, int paddingWidth) {
        // The border takes 12 extra pixels around the chart.
        int fullSize = (useBorder ? 12 : 0) + size;
        // ARGB_8888 keeps an alpha channel, so areas the chart leaves undrawn stay transparent.
        Bitmap bitmap = Bitmap.createBitmap(fullSize, fullSize, Bitmap.Config.ARGB_8888);
        int color = context.getResources().getColor(android.R.color.transparent);
        ChartView chartView = new ChartView(context);
        chartView.setLayoutParams(new FrameLayout.LayoutParams(fullSize, fullSize));
        chartView.setDimensions(size, size, 0, 0, 0, 0);
        chartView.setSkinParams(color);
        chartView.setData(entries, sum);
        chartView.setDrawPercentText(showPercent);
        chartView.setBorder(useBorder, paddingWidth);
        chartView.invalidate();
        Canvas canvas = new Canvas(bitmap);
        chartView.draw(canvas);
        return bitmap;
    }
}
