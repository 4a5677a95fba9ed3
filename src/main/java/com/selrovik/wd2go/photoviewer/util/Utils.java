package com.selrovik.wd2go.photoviewer.util;

/**
 * Small checks and number helpers for the viewer.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Throws AssertionError when the condition does not hold, in every build.
     */
    public static void assertTrue(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }

    public static float clamp(float x, float min, float max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }
}
