/*
 * Builds, on a loader background thread, a group of map polygons outlining each small tile
 * returned by a map database query, and fills those whose .map file exists in the map folder.
 * onStartLoading either starts a background load or hands back the cached result. loadInBackground
 * reuses mResult if it is set; otherwise createMapGridLayer sets up the shared outline paint,
 * reads the tile list, turns each tile name into a bounding box and each box into a closed
 * polygon. onStopLoading and onReset drop the cache, so the next start rebuilds the grid.
 */
package com.nornerex.map2d.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.loader.content.AsyncTaskLoader;
import androidx.preference.PreferenceManager;

import com.nornerex.core.data.MapAttributes;
import com.nornerex.core.utils.MapQuery;
import com.nornerex.map2d.data.Const;
import com.nornerex.map2d.data.PolygonNamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.GroupLayer;
import org.mapsforge.map.layer.Layer;

public class MapGridLoader extends AsyncTaskLoader<MapGridLoader.MapGridLoaderResult> {
    /**
     * Static and shared by every instance, and reassigned at the start of each load, before any
     * polygon is built, because createSmalltilesMarker hands it to each polygon.
     */
    private static Paint LINE_PAINT;
    private final MyLog myLog = new MyLog(false);
    /**
     * Cached result; null means no finished load yet, which makes onStartLoading call forceLoad.
     */
    private MapGridLoaderResult mResult;
    private final String prefMapPath;
    /**
     * Passed unchanged to every PolygonNamed built by this loader.
     */
    private final byte mStartZoom;

    public MapGridLoader(Context context, final String prefMapPath, byte startZoom) {
        super(context);
        this.prefMapPath = prefMapPath;
        mStartZoom = startZoom;
    }

    @Override
    protected void onStartLoading()
    {
        myLog.i("+++ onStartLoading() called! +++ " + (mResult == null));

        // load the data
        if (mResult == null)
        {
            // Kick off background thread
            forceLoad();
        }
        else
        {
            // we have data so lets deliver it
            myLog.i(" deliverResult(mResult) layers " + mResult.groupLayer.layers.size());
            // The cached layers are delivered directly, without another background pass.
            deliverResult(mResult);
        }
    }

    @Override
    protected void onStopLoading()
    {
        myLog.i("+++ onStopLoading() called! +++");

        // clear our result and cancel the data load
        mResult = null;
        // Since the cache is dropped, the next start rebuilds the grid and checks again which map
        // files exist.
        cancelLoad();
    }

    @Override
    protected void onReset()
    {
        super.onReset();
        myLog.I("+++ onReset() called! +++");

        // make sure the data is reloaded from here
        mResult = null;
        // onStopLoading clears mResult again and cancels any running load, so a reset also stops
        // work in progress.
        onStopLoading();
    }

    @Override
    public MapGridLoaderResult loadInBackground()
    {
        // Check if we have data already
        if (mResult != null)
        {
            // data already exists from a previous load.. deliver the data again
            myLog.i("mResult cities " + mResult.groupLayer.layers.size() );
            return mResult;
        }
        // if we get this far we have no data yet
        myLog.i("mResult = null");

        // Stored so that later starts can deliver it without rebuilding.
        mResult = createMapGridLayer();
        return mResult;
    }
    public static class MapGridLoaderResult
    {
        public GroupLayer groupLayer;

        MapGridLoaderResult( GroupLayer groupLayer)
        {
            this.groupLayer = groupLayer;
        }
    }
    /**
     * creates the group layer of the small tile grid
     */
    private MapGridLoaderResult createMapGridLayer() {
        // Must run before createSmalltilesPolygons, since each polygon takes LINE_PAINT when it is
        // constructed.
        LINE_PAINT = AndroidGraphicFactory.INSTANCE.createPaint();
        LINE_PAINT.setColor(Color.BLUE);
        LINE_PAINT.setStrokeWidth(1);
        LINE_PAINT.setStyle(Style.STROKE);

        myLog.i("prefMapPath " + prefMapPath);

        return new MapGridLoaderResult(createSmalltilesPolygons());
    }
    private GroupLayer createSmalltilesPolygons() {
        MapQuery mapQuery = new MapQuery(getContext());
        ArrayList<MapAttributes> smallTiles = mapQuery.getSmallTiles();
        // The query is closed as soon as the tile list is read; the rest works on the list alone.
        mapQuery.close();

        return createSmalltilesMarkers(smallTiles);
    }
    private GroupLayer createSmalltilesMarkers(ArrayList<MapAttributes> smallTiles) {
        File mapDirectory = new File(getContext().getFilesDir(), "almimaps_smalltiles");

// get the mapdir from the preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A stored folder preference overrides the default folder under the app's files directory.
        String mymapDir = prefs.getString("pref.mapfolder", mapDirectory.getPath());
        File mapFileDir = new File(mymapDir);


        GroupLayer groupLayer = new GroupLayer();

        myLog.i("getSmallTiles " + smallTiles.size());
        for (MapAttributes attributes: smallTiles) {
            File mapFile = new File(mapFileDir, attributes.name + ".map");
            boolean exists = mapFile.exists();
            // The box is derived from the tile name; names that are not tiles give null and are
            // skipped.
            BoundingBox bbox = com.nornerex.core.utils.Utils.getTileBbox(attributes.name);
            if (bbox == null) continue; // "world" and country maps are no tiles
            groupLayer.layers.add(createSmalltilesMarker(bbox, exists));
        }
        return groupLayer;
    }

    private Layer createSmalltilesMarker(final BoundingBox bbox, boolean exists) {
        String tileName = com.nornerex.core.utils.Utils.getTileName(bbox.getCenterPoint().latitude, bbox.getCenterPoint().longitude);

        // tiles whose map file is present get a fill
        Paint fillPaint = null;
        // A null fill leaves a tile with no map file as an outline only.
        if (exists) fillPaint = Const.TRANS_YELLOW;
        PolygonNamed polygonNamed = new PolygonNamed(LINE_PAINT,
                fillPaint,
                AndroidGraphicFactory.INSTANCE,
                tileName,
                mStartZoom);

        // Corners go into the polygon's own list in the order top-left, top-right, bottom-right,
        // bottom-left and top-left again, which closes the ring; for latitudes 50 to 51 and
        // longitudes 10 to 11 the points are (51,10), (51,11), (50,11), (50,10), (51,10).
        List<LatLong> data = polygonNamed.getLatLongs();
        data.add(new LatLong(bbox.maxLatitude, bbox.minLongitude ));
        data.add(new LatLong(bbox.maxLatitude, bbox.maxLongitude));
        data.add(new LatLong(bbox.minLatitude, bbox.maxLongitude));
        data.add(new LatLong(bbox.minLatitude, bbox.minLongitude));
        data.add(new LatLong(bbox.maxLatitude, bbox.minLongitude ));

        return polygonNamed;
    }
}
