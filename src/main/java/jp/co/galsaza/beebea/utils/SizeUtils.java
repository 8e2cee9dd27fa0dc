package jp.co.galsaza.beebea.utils;

import android.content.Context;

/**
 * Converters between dp, sp and pixels, all adding 0.5 so that a caller's truncation to int rounds
 * to nearest.
 */
public class SizeUtils {

    /**
     * From a the base 160, return the size in pixel of dp
     */
    public static float dpToPx(final Context context, final float dp) {
        // At density 2.0, 10 dp gives 20.5, which an int cast turns into 20.
        return dp * context.getResources().getDisplayMetrics().density + 0.5f;
    }

    /**
     * From a the base 160, return the size in dp of pixel
     */
    public static float pxToDp(final Context context, final float px) {
        // The 0.5 is also added on the dp side, e.g. 21 px at density 2.0 gives 11.0.
        return px / context.getResources().getDisplayMetrics().density + 0.5f;
    }

    /**
     * From a the base 160, return the size in pixel of sp
     */
    public static float spToPx(final Context context, final float sp) {
        // scaledDensity includes the user's font scale, so the same sp grows with the system text
        // size.
        return sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f;
    }

    /**
     * From a the base 160, return the size in sp of pixel
     */
    public static float pxToSp(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f;
    }
}
