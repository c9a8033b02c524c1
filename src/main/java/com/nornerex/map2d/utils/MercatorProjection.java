/*
 * Fixes the tile size for the mapsforge conversions between map pixels, tiles and geographic
 * coordinates. Callers never pass a size, so every tile conversion here uses Tile.SIZE.
 */
package com.nornerex.map2d.utils;

import com.nornerex.map2d.data.Tile;

/**
 * mapsforge's MercatorProjection with the tile size fixed to Tile.SIZE.
 */
public final class MercatorProjection {

    public static long getMapSize(byte zoomLevel) {
        return org.mapsforge.core.util.MercatorProjection.getMapSize(zoomLevel, Tile.SIZE);
    }

    public static long tileToPixel(long tileNumber) {
        return org.mapsforge.core.util.MercatorProjection.tileToPixel(tileNumber, Tile.SIZE);
    }

    /**
     * Converting tiles to degrees needs no tile size, so this call and the next pass their
     * arguments through unchanged.
     */
    public static double tileXToLongitude(long tileX, byte zoomLevel) {
        return org.mapsforge.core.util.MercatorProjection.tileXToLongitude(tileX, zoomLevel);
    }

    public static double tileYToLatitude(long tileY, byte zoomLevel) {
        return org.mapsforge.core.util.MercatorProjection.tileYToLatitude(tileY, zoomLevel);
    }
}
