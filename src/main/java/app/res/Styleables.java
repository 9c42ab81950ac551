package app.res;

import com.peltalin.tdlink.hm.R;

/**
 * Attribute sets that custom views read by index with obtainStyledAttributes.
 */
public class Styleables {
    /** Index 0: the drawable RadioButtonCenter centres, given as android:button. */
    public static final int[] RadioButtonCenter = { android.R.attr.button };
    /** See res/values/attrs.xml for the index order. */
    public static final int[] TrendChartYAxis = R.styleable.TrendChartYAxis;
}
