package com.nornerex.vtm;

/**
 * Constants of the 3D map.
 */
public class Const {
    /**
     * Route line colours (ARGB), used in turn for each new route.
     */
    public static final int[] ROUTE_COLORS = {
            0xFF1E88E5,     // blue
            0xFFE53935,     // red
            0xFF43A047,     // green
            0xFF8E24AA,     // purple
            0xFFFB8C00,     // orange
            0xFF00897B,     // teal
    };

    // latitude and longitude of the default map centre, stored as raw long bits of their double values
    public static final long[] BERLIN_PREF = {Double.doubleToLongBits(52.5200), Double.doubleToLongBits(13.4050)};
}
