/*
 * Compares the display's current width with its narrower side to tell whether the screen is turned
 * wide. For example, 1080 by 1920 pixels in portrait gives a reference of 1080 and no adjustment,
 * while 1920 by 1080 in landscape gives 1920 > 1080, so the columns are adjusted.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import android.content.Context;
import android.util.DisplayMetrics;

final class DisplayUtils {

    /**
     * The width that a grid's given column count is made for: the display's narrower side.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Columns are adjusted when the display is wider than the reference width, as in landscape.
     */
    static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
    }
}
