/*
 * Reads both values from resources on every call and caches nothing, so resource qualifiers for
 * the current configuration decide them; getDimensionPixelSize converts the dimension to whole
 * pixels for the screen's density.
 */
package com.valvoria.laguviavallenoffline;

import android.content.Context;

/**
 * Display settings that the grid screens read from resources.
 */
public class DisplayUtils {

    /**
     * Whether a grid fits its column count to its width.
     */
    public static boolean isColumnAdjustmentEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_adjustment_enabled);
    }

    /**
     * The preferred width of a grid, in pixels.
     */
    public static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
