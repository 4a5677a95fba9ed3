package com.selrovik.wd2go.util;

import android.content.Context;

import java.util.Random;

public class MathUtils {

    private static final Random RANDOM = new Random();

    private MathUtils() {
    }

    /**
     * Density-independent pixels to whole pixels, rounded.
     */
    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A random value from min (inclusive) to max (exclusive).
     */
    public static float randomFloat(float min, float max) {
        return min + RANDOM.nextFloat() * (max - min);
    }

    /**
     * Splits off the fraction, keeping the whole part: 60.7 gives 60, -60.7 gives -60.
     */
    public static float splitFloat(float value) {
        return (int) value;
    }
}
