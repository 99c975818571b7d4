/*
 * Maps the screen density of the activity's default display to a coarse level from 0 to 4, read
 * fresh on each call.
 */
package com.syvobex.express.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DisplayUtil {
    public static int getLevelDPI(Activity activity) {
        int level = 0;
        int density_dip = 0;

        DisplayMetrics displaysMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
        density_dip = displaysMetrics.densityDpi;

        // Each band includes its upper bound: up to 140 is 0, 141–200 is 1, 201–270 is 2, 271–360
        // is 3 and above 360 is 4, so 240 dpi gives 2.
        if (density_dip <= 140) {
            level = 0;
        } else if (density_dip <= 200 && density_dip > 140) {
            level = 1;
        } else if (density_dip <= 270 && density_dip > 200) {
            level = 2;
        } else if (density_dip <= 360 && density_dip > 270) {
            level = 3;
        } else if (density_dip > 360) {
            level = 4;
        }

        return level;
    }
}
