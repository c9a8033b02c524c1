package com.nornerex.vtm.mbtiles;

import org.oscim.core.BoundingBox;
import org.oscim.tiling.TileSource;

/**
 * A raster map file: its path, and once its source has opened, the name and bounding box from the
 * file's metadata and the tile source itself (null until then).
 */
public class MapFile {
    public final String path;
    public String name;
    public BoundingBox boundingBox;
    public TileSource tileSource;

    public MapFile(String path) {
        this.path = path;
    }
}
