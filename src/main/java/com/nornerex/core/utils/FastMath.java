/*
 * Bounds a value to min..max: Math.min caps it, Math.max floors it.
 */
package com.nornerex.core.utils;

public final class FastMath {
    private FastMath() {
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
