/*
 * Identifies a map tile by x, y and zoom, and lazily computes its geographic bounding box, pixel
 * origin and hash, caching each on first use. equals compares only x, y and zoom, which also
 * determine mapSize.
 */
package com.nornerex.map2d.data;

import com.nornerex.map2d.utils.MercatorProjection;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;

public class Tile {
    public static int SIZE = 512;
    public static int TILE_SIZE_MULTIPLE = 64;
    private static final int DEFAULT_TILE_SIZE = 256;

    public final int tileX;
    public final int tileY;
    public final byte zoomLevel;
    public final long mapSize;

    private Point origin;
    private BoundingBox boundingBox;
    private int mHash = 0;

    public Tile(int tileX, int tileY, byte zoomLevel) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
        this.mapSize = MercatorProjection.getMapSize(zoomLevel);
    }

    @Override
    public String toString() {
        return "[X:" + this.tileX + ", Y:" + this.tileY + ", Z:" + this.zoomLevel + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof Tile)) {
            return false;
        }
        Tile other = (Tile) obj;
        return other.tileX == tileX && other.tileY == tileY && other.zoomLevel == zoomLevel;
    }


    @Override
    public int hashCode() {
        // 0 marks the hash as not yet computed; for x 1, y 2, zoom 3 the result is 7*31+1 = 218,
        // then 218*31+2 = 6760, then 6760*31+3 = 209563.
        if (mHash == 0) {
            mHash = 7;
            mHash = 31 * mHash + tileX;
            mHash = 31 * mHash + tileY;
            mHash = 31 * mHash + zoomLevel;
        }
        return mHash;
    }

    public BoundingBox getBoundingBox() {
        if (this.boundingBox == null) {
            // The bottom edge comes from the next row (tileY + 1) and the right edge from the next
            // column (tileX + 1); latitudes are clamped to ±85.05112877980659 and longitudes to
            // ±180.
            double tileLatitudeBottom = Math.max(-85.05112877980659,
                    MercatorProjection.tileYToLatitude(this.tileY + 1, this.zoomLevel));
            double tileLongitudeLeft = Math.max(-180.0,
                    MercatorProjection.tileXToLongitude(this.tileX, this.zoomLevel));
            double tileLatitudeTop = Math.min(85.05112877980659,
                    MercatorProjection.tileYToLatitude(this.tileY, this.zoomLevel));
            double tileLongitudeRight = Math.min(180.0,
                    MercatorProjection.tileXToLongitude(this.tileX + 1, this.zoomLevel));
            // If the right edge comes back as -180 it is set to 180 so the box keeps a positive
            // width.
            if (tileLongitudeRight == -180.0) {
                tileLongitudeRight = 180.0;
            }
            this.boundingBox = new BoundingBox(tileLatitudeBottom, tileLongitudeLeft,
                    tileLatitudeTop, tileLongitudeRight);
        }
        return this.boundingBox;
    }

    /**
     * Extends the upper-left tile's box by the lower-right tile's box, so the result spans both
     * tiles and the area between them.
     */
    public static BoundingBox getBoundingBox(Tile upperLeft, Tile lowerRight) {
        return upperLeft.getBoundingBox().extendBoundingBox(lowerRight.getBoundingBox());
    }

    /**
     * Returns the highest valid x or y index at a zoom: zoom 1 gives (2 << 0) - 1 = 1 and zoom 3
     * gives (2 << 2) - 1 = 7, while zoom 0 returns 0 and a negative zoom throws.
     */
    public static int getMaxTileNumber(byte zoomLevel) {
        if (zoomLevel < 0) {
            throw new IllegalArgumentException("zoomLevel must not be negative: " + zoomLevel);
        } else if (zoomLevel == 0) {
            return 0;
        }
        // one bit for each zoom level is allocated for the x / y tile numbers
        return (2 << (zoomLevel - 1)) - 1;
    }

    public Point getOrigin() {
        if (this.origin == null) {
            double pixelX = MercatorProjection.tileToPixel(this.tileX);
            double pixelY = MercatorProjection.tileToPixel(this.tileY);
            this.origin = new Point(pixelX, pixelY);
        }
        return this.origin;
    }
}
