package app.res;

/**
 * Attribute sets that custom views read by index with obtainStyledAttributes.
 */
public class Styleables {
    /** Index 0: the drawable RadioButtonCenter centres, given as android:button. */
    public static final int[] RadioButtonCenter = { android.R.attr.button };
}
