package com.nornerex.vtm.mbtiles;

import android.graphics.Color;

import java.io.File;

import org.oscim.android.tiling.source.mbtiles.MBTilesBitmapTileDataSource;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.TileSource;

/**
 * Raster tiles (PNG or JPEG) from an MBTiles SQLite file: table tiles(zoom_level, tile_column,
 * tile_row, tile_data) with rows numbered from the south (TMS), table metadata(name, value) with
 * name, bounds, minzoom, maxzoom and format. Reading is done by vtm's MBTiles bitmap source.
 *
 * The file is opened by open() and closed by close(), and may be opened again; getDataSource()
 * opens it when it is closed, as tile layers ask for the data source without opening the source.
 */
public class SQLiteTileSource extends TileSource {
    private final Integer mTransparentColor;
    private String mPath;
    private MBTilesBitmapTileDataSource mDataSource;
    private SQLiteMapInfo mMapInfo;

    /**
     * @param transparentWhite white pixels of the tiles become transparent (for an overlay)
     */
    public SQLiteTileSource(boolean transparentWhite) {
        mTransparentColor = transparentWhite ? Color.WHITE : null;
    }

    /**
     * Returns false when the file is missing or cannot be read.
     */
    public boolean setMapFile(String path) {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            return false;
        }
        mPath = path;
        return true;
    }

    /**
     * Zoom range and name come from the metadata (when missing: zoom 2 to 20).
     */
    @Override
    public OpenResult open() {
        if (mDataSource != null) {
            return OpenResult.SUCCESS;
        }
        if (mPath == null) {
            return new OpenResult("no map file set");
        }
        try {
            mDataSource = new MBTilesBitmapTileDataSource(mPath, null, mTransparentColor);
            mZoomMin = mDataSource.getMinZoom();
            mZoomMax = mDataSource.getMaxZoom();
            mName = mDataSource.getName();
            mMapInfo = new SQLiteMapInfo(mName, mDataSource.getBounds());
        } catch (RuntimeException e) {
            // not an SQLite file, or no metadata table
            close();
            return new OpenResult(e.getMessage());
        }
        return OpenResult.SUCCESS;
    }

    @Override
    public void close() {
        if (mDataSource != null) {
            mDataSource.dispose();
            mDataSource = null;
        }
    }

    @Override
    public ITileDataSource getDataSource() {
        open();
        return mDataSource;
    }

    /**
     * Name and bounding box read by the last open(); null before.
     */
    public SQLiteMapInfo getMapInfo() {
        return mMapInfo;
    }
}
