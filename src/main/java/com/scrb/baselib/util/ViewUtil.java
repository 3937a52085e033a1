/*
 * Converts density-independent pixels to physical pixels by scaling with the screen density and
 * rounding.
 */
package com.scrb.baselib.util;

import android.content.Context;

public final class ViewUtil {
    private ViewUtil() {
    }

    public static int Dp2Px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
