/*
 * Static helpers that read the screen's size class and pixel dimensions from the context's
 * resources.
 */
package com.caldedex.kupujapuja;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isLargeScreen(Context context) {
        // The size bits are masked out of screenLayout; the size constants grow with the screen,
        // so an xlarge screen also counts as large.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in portrait, its shorter side, in pixels: a list that is wider, as in
     * landscape, fits more columns of the same width.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
