package com.nornerex.vtm.mbtiles;

import org.oscim.core.BoundingBox;

/**
 * The name and bounding box of an MBTiles file, from its metadata table ("name", "bounds");
 * either may be null when the file does not say.
 */
public class SQLiteMapInfo {
    public final String name;
    public final BoundingBox boundingBox;

    public SQLiteMapInfo(String name, BoundingBox boundingBox) {
        this.name = name;
        this.boundingBox = boundingBox;
    }
}
