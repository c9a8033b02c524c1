/*
 * Keeps one shared instance that drives a VTM map view: init reads preferences, screen density and
 * line textures, the load methods pick tile sources and a render theme, and makeLayersComplete
 * stacks the event, scale bar, GPS, route marker and POI layers. Later calls add and remove
 * markers and named route layers through the fields those steps fill, so init and
 * makeLayersComplete must run first; most methods return early or log when a layer field is still
 * null. Layer groups 0, 3 and 4 are created here and reused by later inserts. Start and end
 * markers, the GPS track and route layers all share the map's single layer list.
 */
package com.nornerex.vtm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.nornerex.vtm.data.EndMarker;
import com.nornerex.vtm.data.GeoPointH;
import com.nornerex.vtm.data.MarkerItemNamed;
import com.nornerex.vtm.data.MyMarkerInterface;
import com.nornerex.vtm.data.PathLayerNamed;
import com.nornerex.vtm.data.RouteGeoPointH;
import com.nornerex.vtm.data.StartMarker;
import com.nornerex.vtm.mbtiles.MapFile;
import com.nornerex.vtm.mbtiles.SQLiteMapInfo;
import com.nornerex.vtm.mbtiles.SQLiteTileSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Layers;
import org.oscim.renderer.bucket.TextureItem;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.theme.ExternalRenderTheme;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;

/**
 * Handler functions for mapsforge related things
 */

public class MapHandler {
    private final MyLog     myLog           = new MyLog(false);
    private MapView         mapView;
    /**
     * Single shared instance, built lazily by getInstance and replaced wholesale by reset.
     */
    private static MapHandler mapHandler;
    private ItemizedLayer   mPoiLayer;
    /**
     * Start and end markers are replaced with new objects, not moved; null means the point is not
     * set.
     */
    private StartMarker     startMarker     = null;
    private EndMarker       endMarker       = null;
    private PathLayer       mGpsPathLayer;
    /**
     * Scratch position reused by centerPointOnMap, so its contents are overwritten on every call.
     */
    private final MapPosition tmpPos        = new MapPosition();
    private String          mCurrentArea;
    private Variable.MapVariant mMapVariant;
    private boolean         mbMetric        = true;
    /**
     * The three textures are decoded in init and stay null before it; path styles read their width
     * to size strokes and stipples.
     */
    private TextureItem     mGpsPathTextureItem;
    private TextureItem     mPathTextureItem;
    private TextureItem     mFollowPathTextureItem;
    /**
     * Display density factor that turns dp-style sizes into pixels for strokes, markers and
     * offsets.
     */
    private float           mDensity;
    private ItemizedLayer   mGpsMarkerLayer;
    private ItemizedLayer   mRouteStartEndLayer;
    private BitmapTileLayer mBitmapTileLayer;
    /**
     * Zoom range of the loaded bitmap tile layer; 0..0 means none is loaded, and switchLayers
     * shows the layer only inside this range.
     */
    private int             mBitmapLayerMinZoom = 0;
    private int             mBitmapLayerMaxZoom = 0;
    private String          mMapFolderPath;
    /**
     * Drawable used for the GPS marker; setGpsPointIcon replaces it only with a nonzero id.
     */
    private int             mGpsIcon        = R.drawable.ic_location_searching_dark_32dp;
    /**
     * Index into the render_themes array, read from preferences with default 4 and passed to
     * getExternalTheme by loadVectorMap.
     */
    private int             mTheme          = 0;

    private MapHandler() { }

    public int getBitmapLayerMaxZoom() {
        return mBitmapLayerMaxZoom;
    }

    /**
     * Can only raise the minimum: with a current value of 5, z=3 keeps 5 and z=8 sets 8. Only
     * removeBitmapLayer and loadBitmapLayer lower it.
     */
    public void setBitmapLayerMinZoom(int z) {
        mBitmapLayerMinZoom = Math.max(z, mBitmapLayerMinZoom);
    }

    TextureItem getPathTextureItem() {
        return mPathTextureItem;
    }

    TextureItem getFollowPathTextureItem() {
        return mFollowPathTextureItem;
    }

    public StartMarker getStartMarker() {
        return startMarker;
    }

    public EndMarker getEndMarker() {
        return endMarker;
    }

    MapView getMapView() {
        return mapView;
    }

    ItemizedLayer getPoiLayer() {
        return mPoiLayer;
    }

    PathLayer getGpsPathLayer() {
        return mGpsPathLayer;
    }

    /**
     * Only clears the field; a layer already added stays in the map's layer list, and setGpsPoint
     * stops extending the track.
     */
    void resetGpsPathLayer() {
        mGpsPathLayer = null;
    }

    static public MapHandler getInstance() {
       if (mapHandler == null)
            reset();

        return mapHandler;
    }

    /**
     * Every field returns to its default, so init and makeLayersComplete must run again before the
     * map methods work.
     */
    static public void reset() {
        mapHandler = new MapHandler();
    }

    /**
     * Must run before makeLayersComplete or any path style is built, since those read mDensity and
     * the three textures set here. The imperial flag is inverted into mbMetric, so metric is used
     * unless that preference is set.
     */
    void init(MapView mapView_, String currentArea, Context context) {
        mMapFolderPath = context.getFilesDir().getPath() + File.separator + "almimaps_smalltiles";
        mapView        = mapView_;
        mCurrentArea   = currentArea;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mbMetric     = !sharedPreferences.getBoolean("setting.imperial.units", false);
        mTheme       = sharedPreferences.getInt("setting.theme",4);

        mDensity = context.getResources().getDisplayMetrics().density;
        mMapVariant  = Variable.getInstance(context).getMapVariant();

        myLog.i("currentArea " + currentArea);
        myLog.i("mTheme$ " + mTheme);
        // Trekline, GpsLine
        android.graphics.drawable.Drawable drawable = ContextCompat.getDrawable(context, R.drawable.texture_gps_path);

        // Each drawable is rasterized once and wrapped as a texture that line styles can repeat
        // along a path.
        Bitmap bitmap = AndroidGraphics.drawableToBitmap(drawable);
        mGpsPathTextureItem = new TextureItem(bitmap, true);

        drawable = ContextCompat.getDrawable(context, R.drawable.texture_path);
        bitmap = AndroidGraphics.drawableToBitmap(drawable);
        mPathTextureItem = new TextureItem(bitmap, true);
        myLog.i("mPathTextureItem " + mPathTextureItem.width + " " + mPathTextureItem.height);

        drawable = ContextCompat.getDrawable(context, R.drawable.texture_follow_path);
        bitmap = AndroidGraphics.drawableToBitmap(drawable);
        mFollowPathTextureItem = new TextureItem(bitmap, true);
        myLog.i("mFollowPathTextureItem " + mFollowPathTextureItem.width + " " + mFollowPathTextureItem.height);
    }

    /**
     * Returns the tile source's {min, max} zoom on success and {0, 0} on any failure. A short
     * header read, a failed setMapFile or a failed open all end early without touching the map.
     */
    int[] loadBitmapLayer(String filePath) {
        myLog.i("load " + filePath);
        FileInputStream in  = null;

        File file = new File(filePath);
        // Only the count of bytes read is checked; their contents are never inspected, so a file
        // shorter than this is treated as an unknown format.
        byte[] header = new byte[13];
        try {
            in = new FileInputStream(file);
            if (in.read(header) != 13) {
                myLog.I("Unknown map file format");
                throw new IOException("Unknown map file format");
            }
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            myLog.I(e.getMessage());
            e.printStackTrace();
            return new int[] { 0,0 };
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        MapFile mapFile     = new MapFile(filePath);
        SQLiteTileSource tileSource = new SQLiteTileSource(false);
        // When this fails, mapFile.tileSource stays null and the later null check returns {0, 0}.
        boolean ok          = tileSource.setMapFile(filePath);

        if (ok) {
            // Open the map and read the header information.
            TileSource.OpenResult openResult = tileSource.open();
            if (!openResult.isSuccess()) {
                myLog.I(openResult.getErrorMessage());
                return new int[] { 0,0 };
            }
            SQLiteMapInfo mapInfo = tileSource.getMapInfo();
            mapFile.name        = mapInfo.name;
            mapFile.boundingBox = mapInfo.boundingBox;
            mapFile.tileSource  = tileSource;
            // These assignments overwrite the range directly, so the raise-only rule of
            // setBitmapLayerMinZoom does not apply here.
            mBitmapLayerMinZoom = tileSource.getZoomLevelMin();
            mBitmapLayerMaxZoom = tileSource.getZoomLevelMax();
            myLog.i("tileSource zoom " + tileSource.getZoomLevelMin() + " - " + tileSource.getZoomLevelMax());

            // The source is closed after its metadata is read and is then handed to setBaseMap and
            // the bitmap layer.
            tileSource.close();
        }
        myLog.i("tileSource.setMapFile " + ok);

        if (mapFile.tileSource == null) {
            myLog.I("tileSource " + mapFile.name + " invalid");
            return new int[] { 0,0 };
        }

        // The SQLite source becomes the base map, replacing any vector base set earlier, and the
        // bitmap layer draws it at full opacity.
        mapView.map().setBaseMap(tileSource);
        mBitmapTileLayer = new BitmapTileLayer(mapView.map(), mapFile.tileSource, 1.0f);
        ok = mapView.map().layers().add(mBitmapTileLayer);
        myLog.i("add mBitmapTileLayer " + ok);

        // For a file covering zoom 10 to 16, this returns {10, 16}.
        return new int[] { tileSource.getZoomLevelMin(), tileSource.getZoomLevelMax() };
    }

    /**
     * The zoom range is cleared even when no layer exists; the layer reference itself is kept.
     */
    void removeBitmapLayer() {
        if (mBitmapTileLayer != null) {
            boolean ok = mapView.map().layers().remove(mBitmapTileLayer);
            myLog.I("Remove bitmap layer " + ok);
            mapView.map().updateMap(true);
        }
        mBitmapLayerMinZoom = 0;
        mBitmapLayerMaxZoom = 0;
    }

    /**
     * Order matters: the event layer comes first, then the scale bar in group 3, the optional GPS
     * track, group 0 for route start and end markers, group 4 for the GPS marker, and finally the
     * POI layer. The start view uses scale 2^zoomLevel, so zoomLevel 8 gives scale 256.
     */
    void makeLayersComplete(Map3dActivity map3dActivity, byte zoomLevel, boolean bShowGpsPath) {
        // Map event layer
        createMapEventLayer(map3dActivity);

        // Map scale
        createScaleBar(map3dActivity);

        // Add the GpsPathLayer
        if (bShowGpsPath) {
            createGpsPathLayer(map3dActivity);
        }

        // Layergroup 0 (for RouteSartEnd Marker)
        mapView.map().layers().addGroup(0);
        // The null default symbol means every item added later must carry its own MarkerSymbol, as
        // createMarkerItem provides.
        mRouteStartEndLayer = new ItemizedLayer(mapView.map(), (MarkerSymbol) null);
        mapView.map().layers().add(mRouteStartEndLayer, 0);

        // Layergroup 4 map markers
        mapView.map().layers().addGroup(4);
        // Gps marker point
        createGpsMarkerLayer(map3dActivity);

        // make POI-List Layer
        createDataLayers(map3dActivity);

        mapView.map().setMapPosition(52.3, 10.3, 1 << zoomLevel);
    }

    /**
     * Without the blue-sea flag, the multi source stays empty. Theme index 4 is used here
     * regardless of mTheme.
     */
    void loadLandPolygons(final Map3dActivity map3dActivity) {

        MultiMapFileTileSource multiTileSource = new MultiMapFileTileSource();
        if (map3dActivity.mbBlueSea) {
            addLayerLandPolygons(multiTileSource, map3dActivity);
        }
        mapView.map().setBaseMap(multiTileSource);

        org.oscim.theme.ExternalRenderTheme externalRenderTheme;
        externalRenderTheme = getExternalTheme(map3dActivity, 4);
        mapView.map().setTheme(externalRenderTheme);
    }

    /**
     * Existence of world.map is only logged, not required. Theme index 4 is fixed here, and
     * buildings and labels attach to the returned vector tile layer.
     */
    void loadWorldVectorMap(final Map3dActivity map3dActivity) {
        myLog.i("");
        org.oscim.layers.tile.vector.VectorTileLayer tileLayer;
        BuildingLayer buildingLayer;
        org.oscim.layers.tile.vector.labeling.LabelLayer labelLayer;

        MultiMapFileTileSource multiTileSource = new MultiMapFileTileSource();
        MapFileTileSource tileSource;

        tileSource = new MapFileTileSource();
        File file = new File(mMapFolderPath, "world.map");
        myLog.i(file.getAbsolutePath() + " exist=" + file.exists());
        tileSource.setMapFile(file.getAbsolutePath());
        // Limits the world map to zoom levels 7 through 24 within the combined source.
        multiTileSource.add(tileSource, 7, 24);

        if (map3dActivity.mbBlueSea) {
            addLayerLandPolygons(multiTileSource, map3dActivity);
        }

        tileLayer = mapView.map().setBaseMap(multiTileSource);

        org.oscim.theme.ExternalRenderTheme externalRenderTheme;
        externalRenderTheme = getExternalTheme(map3dActivity, 4);
        mapView.map().setTheme(externalRenderTheme);
        buildingLayer = new org.oscim.layers.tile.buildings.BuildingLayer(mapView.map(), tileLayer);
        mapView.map().layers().add(buildingLayer);

        labelLayer = new LabelLayer(mapView.map(), tileLayer);
        mapView.map().layers().add(labelLayer);
    }

    /**
     * The area's .map file and its coli overlay are used unless the variant is topotiles and a
     * matching .mbtiles file exists. In that case the base map holds only the land polygons, or
     * nothing at all without the blue-sea flag.
     */
    void loadVectorMap(final Map3dActivity map3dActivity) {
        org.oscim.layers.tile.vector.VectorTileLayer tileLayer;
        BuildingLayer buildingLayer;
        org.oscim.layers.tile.vector.labeling.LabelLayer labelLayer;

        File topotiles = new File(map3dActivity.getFilesDir(), "topotiles");
        MultiMapFileTileSource multiTileSource = new MultiMapFileTileSource();
        MapFileTileSource tileSource;

        // Example: variant topotiles and topotiles/<area>.mbtiles present makes the condition
        // false, so neither the .map nor the coli file is added.
        if (   !mMapVariant.equals(Variable.MapVariant.topotiles)
                || ! (new File(topotiles, mCurrentArea + ".mbtiles")).exists()) {
            tileSource = new MapFileTileSource();
            File file = new File(mMapFolderPath, mCurrentArea + ".map");
            myLog.i(file.getAbsolutePath() + " exist=" + file.exists());
            boolean ok = tileSource.setMapFile(file.getAbsolutePath());
            myLog.i("tileSource.setMapFile " + file.getName() + " " + ok);
            myLog.i("tileSource.getTileSize() " + tileSource.getTileSize());
            ok = multiTileSource.add(tileSource, 7, 24);
            myLog.i("multiTileSource.add " + file.getName() + " " + ok);

            // The coli overlay, when found, is added without a zoom limit, unlike the main file's
            // 7 to 24 range.
            addLayerColiMaps(multiTileSource, map3dActivity);
        }
        if (map3dActivity.mbBlueSea) {
            addLayerLandPolygons(multiTileSource, map3dActivity);
        }
        tileLayer = mapView.map().setBaseMap(multiTileSource);

        myLog.i("mTheme$ " + mTheme);
        org.oscim.theme.ExternalRenderTheme externalRenderTheme;
        externalRenderTheme = getExternalTheme(map3dActivity, mTheme);
        mapView.map().setTheme(externalRenderTheme);

        buildingLayer = new org.oscim.layers.tile.buildings.BuildingLayer(mapView.map(), tileLayer);
        mapView.map().layers().add(buildingLayer);

        labelLayer = new org.oscim.layers.tile.vector.labeling.LabelLayer(mapView.map(), tileLayer);
        mapView.map().layers().add(labelLayer);
    }

    //----------------------------------------------------------------------------------------------
    private void createDataLayers(final Map3dActivity map3dActivity) {
        // Results in PoiPath
        mPoiLayer = new ItemizedLayer(mapView.map(), (MarkerSymbol) null);
        mapView.map().layers().add(mPoiLayer);

        // Single tap casts the item to MyMarkerInterface, so every item in this layer must
        // implement it, as MarkerItemNamed from addPoi does. It opens the placemark menu and
        // returns true to consume the tap; long press is not handled.
        ItemizedLayer.OnItemGestureListener<MarkerInterface>  poiLayerGestureListener = new ItemizedLayer.OnItemGestureListener<MarkerInterface> () {

            @Override
            public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                MyMarkerInterface markerItem = (MyMarkerInterface) item;
                myLog.i("poiLayer " + markerItem.getTitle() + " " + markerItem.getCategory());

                map3dActivity.showPlacemarkBotMenu(markerItem);
                return true; // We handled the gesture, do not propagate.
            }

            public boolean onItemLongPress (int index, MarkerInterface item){
                return false;
            }
        };
        mPoiLayer.setOnItemGestureListener(poiLayerGestureListener);
    }


    /**
     * Stroke width is half the texture width times density and the stipple length is the full
     * width: a 32 px texture at density 2 gives stroke 32 and stipple 64. The layer is stored so
     * setGpsPoint can append to it; a second call adds another layer and overwrites the field.
     */
    PathLayer createGpsPathLayer(Map3dActivity map3dActivity) {
        int color = map3dActivity.getColor(R.color.my_primary);
        // Lines
        Style style = Style.builder()
                        .fixed(true)
                        .generalization(4)
                        .strokeWidth(mGpsPathTextureItem.width * 0.5f * mDensity)
                        .stipple((int) (mGpsPathTextureItem.width * mDensity))
                        .stippleColor(color)
                        .texture(mGpsPathTextureItem)
                        .build();

        mGpsPathLayer = new PathLayer(mapView.map(), style);

        mapView.map().layers().add(mGpsPathLayer);
        return mGpsPathLayer;
    }

    /**
     * Group 4 must already exist, which makeLayersComplete ensures before calling this. A tap
     * opens the context menu at the marker's point and returns false, so other layers still see
     * the gesture.
     */
    void createGpsMarkerLayer(final Map3dActivity map3dActivity) {
        mGpsMarkerLayer = new ItemizedLayer(mapView.map(), (MarkerSymbol) null);
        mGpsMarkerLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface> () {
            @Override
            public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                GeoPoint geoPoint = item.getPoint();
                map3dActivity.showMapContextBotMenu(geoPoint);
                return false;
            }

            public boolean onItemLongPress (int index, MarkerInterface item){
                return false;
            }
        });
        mapView.map().layers().add(mGpsMarkerLayer,4);
    }

    private void createScaleBar(Map3dActivity map3dActivity) {
        org.oscim.scalebar.DefaultMapScaleBar mapScaleBar = new org.oscim.scalebar.DefaultMapScaleBar(mapView.map());
        // Metric shows one metric scale; imperial shows both, with metric primary and imperial
        // secondary as set below.
        if (mbMetric) {
            mapScaleBar.setScaleBarMode(org.oscim.scalebar.DefaultMapScaleBar.ScaleBarMode.SINGLE);
        }
        else {
            mapScaleBar.setScaleBarMode(org.oscim.scalebar.DefaultMapScaleBar.ScaleBarMode.BOTH);
        }
        mapScaleBar.setDistanceUnitAdapter(org.oscim.scalebar.MetricUnitAdapter.INSTANCE);
        mapScaleBar.setSecondaryDistanceUnitAdapter(org.oscim.scalebar.ImperialUnitAdapter.INSTANCE);
        mapScaleBar.setScaleBarPosition(org.oscim.scalebar.MapScaleBar.ScaleBarPosition.BOTTOM_LEFT);

        org.oscim.scalebar.MapScaleBarLayer mapScaleBarLayer = new org.oscim.scalebar.MapScaleBarLayer(mapView.map(), mapScaleBar);
        org.oscim.renderer.BitmapRenderer renderer = mapScaleBarLayer.getRenderer();
        renderer.setPosition(org.oscim.renderer.GLViewport.Position.BOTTOM_LEFT);
        int bottomMargin = map3dActivity.getBottomMargin();
        // Horizontal offset is 5 density-scaled pixels and the vertical offset is the activity's
        // bottom margin. Group 3 is created here, and refreshScalebar depends on it.
        renderer.setOffset(5 * mDensity, bottomMargin);
        mapView.map().layers().addGroup(3);
        mapView.map().layers().add(mapScaleBarLayer, 3);
    }

    // Refresh the distance between scalebar and bottom
    void refreshScalebar(int bottomMargin) {
        Layers allLayers = mapView.map().layers();

        // Each scale bar layer is taken out, given the new bottom offset, and put back into group
        // 3, which createScaleBar must have created.
        for (Layer item : allLayers) {
            if (item instanceof MapScaleBarLayer) {
                mapView.map().layers().remove(item);
                org.oscim.renderer.BitmapRenderer renderer = ((MapScaleBarLayer) item).getRenderer();
                renderer.setOffset(5 * mDensity, bottomMargin);
                mapView.map().layers().add(item,3);
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    private void createMapEventLayer(final Map3dActivity map3dActivity) {
        org.oscim.layers.Layer mapEventLayer = new org.oscim.layers.MapEventLayer(mapView.map()) {
            // Starting at 8 means the first move at any other zoom level triggers switchLayers.
            int lastZoomLevel = 8;
            @Override
            public void onInputEvent(org.oscim.event.Event motionEvent, org.oscim.event.MotionEvent e) {
                // First call super and pass on event to MapView for panning and zooming.
                super.onInputEvent(motionEvent, e);

                myLog.i("motionEvent.getAction() " + e.getAction());
                // Down and move events refresh the center line and the bearing. A zoom change is
                // detected here: with lastZoomLevel 8 and the map now at 12, switchLayers runs
                // once and later moves at 12 skip it.
                if (e.getAction() == MotionEvent.ACTION_MOVE || e.getAction() == MotionEvent.ACTION_DOWN) {
                    map3dActivity.refreshCenterLine();
                    MapPosition pos = mapView.map().getMapPosition();
                    float bearingNow = pos.getBearing();
                    if (lastZoomLevel != pos.zoomLevel) {
                        myLog.i("zoomLevel change " + lastZoomLevel + " --> " + pos.zoomLevel);
                        lastZoomLevel = pos.zoomLevel;
                        MapHandler.this.switchLayers();
                    }
                    map3dActivity.setBearing(bearingNow);
                }
            }

            // Long press uses the map center, not the touch coordinates, for the context menu. Tap
            // flattens any tilt with a 200 ms animation and returns false so marker layers can
            // still react.
            public boolean onGesture(org.oscim.event.Gesture g, org.oscim.event.MotionEvent e) {
                if (g == org.oscim.event.Gesture.LONG_PRESS) {
                    myLog.i(e.getAction() + " x:" + e.getX() + " y:" + e.getY());
                    MapPosition p = mapView.map().getMapPosition();
                    GeoPoint geoPoint = p.getGeoPoint();
                    map3dActivity.showMapContextBotMenu(geoPoint);
                    return true;
                }
                if (g == org.oscim.event.Gesture.TAP) {
                    myLog.i(String.valueOf(e.getAction()));
                    MapPosition p = mapView.map().getMapPosition();
                    if (p.getTilt() > 0) {
                        p.setTilt(0);
                        mapView.map().animator().animateTo(200, p);
                    }
                    map3dActivity.refreshCenterLine();
                }

                return false;
            }

        };

        // Enable rotation
        ((org.oscim.layers.MapEventLayer) mapEventLayer).enableRotation(true);
        mapView.map().layers().add(mapEventLayer);
    }

    /**
     * Alpha is 1 inside the inclusive range and 0 outside: with range 10..16, zoom 16 shows the
     * bitmap and zoom 17 hides it.
     */
    void switchLayers() {
        MapPosition pos = mapView.map().getMapPosition();
        myLog.i("zoomLevel " + pos.zoomLevel);
        if (mBitmapTileLayer != null) {
            boolean ok = (pos.zoomLevel >= mBitmapLayerMinZoom) && (pos.zoomLevel <= mBitmapLayerMaxZoom);
            myLog.i("mBitmapTileLayer zoom:" + pos.zoomLevel + " " + ok);
            mBitmapTileLayer.setBitmapAlpha(ok ? 1.0f: 0, true);
        } else {
            myLog.i("mBitmapTileLayer = null");
        }
    }

    // Remove all layers which name contains "name"
    public void removePathLayers(String name) {
        myLog.i("name:" + name);
        // Save PathLayerNamed layers in a list
        ArrayList<PathLayerNamed> layersToRemove = new ArrayList<>();

        // Matches are collected first and removed in a second loop so the layer list is not
        // changed while it is being iterated.
        for (Layer item : mapView.map().layers()) {
            if (item instanceof PathLayerNamed) {
                myLog.i(((PathLayerNamed)item).getName());
                String layerName = ((PathLayerNamed)item).getName();
                if (layerName.contains(name)) {
                    layersToRemove.add((PathLayerNamed)item);
                }
            }
        }
        myLog.i("layers to remove " + layersToRemove.size());

        // Remove all PathLayerNamed layers
        for (PathLayerNamed layer : layersToRemove) {
            boolean ok = mapView.map().layers().remove((org.oscim.layers.vector.PathLayer)layer);
            myLog.i(layer.getName() + " remove " + ok);
            // Start and end markers linked to this layer by name lose the link but stay on the
            // map.
            resetStartEndMarkers((PathLayerNamed)layer);
        }

        // Update the map
        mapView.map().updateMap();
    }

    // Remove all PathLayerNamed layers
    void removePathLayers() {
        // Save PathLayerNamed layers in a list
        ArrayList<PathLayerNamed> layersToRemove = new ArrayList<>();

        // Same two-pass removal as above, without a name filter.
        for (Layer item : mapView.map().layers()) {
            if (item instanceof PathLayerNamed) {
                    layersToRemove.add((PathLayerNamed) item);
            }
        }

        // Remove all PathLayerNamed layers
        for (PathLayerNamed layer : layersToRemove) {
            mapView.map().layers().remove((org.oscim.layers.vector.PathLayer)layer);
            resetStartEndMarkers((PathLayerNamed)layer);
        }

        // Update the map
        mapView.map().updateMap();
    }

    /**
     * Unlike removePathLayers, this neither clears start or end marker links nor calls updateMap;
     * removeLayer keeps the current view.
     */
    void removePathLayerNamed(PathLayerNamed pln) {
        if (pln == null)
            return;

        removeLayer(pln);
    }

    private void addLayerColiMaps(MultiMapFileTileSource multiTileSource, Map3dActivity map3dActivity) {
        myLog.i("mTheme$ " + mTheme);

        // The world map gets no coli overlay, compared without regard to case.
        if (mCurrentArea.equalsIgnoreCase("world")) {
            return;
        }
        String coliFileFolder = mMapFolderPath + File.separator + "coli";

        org.oscim.tiling.source.mapfile.MapFileTileSource tileSource;
        // Expected at coli/<area>_coli.map under the map folder, and added only if that file
        // exists.
        File file = new File(coliFileFolder, mCurrentArea + "_coli.map");
        myLog.i(file.getPath() + " " + file.exists());
        if (file.exists()) {
            tileSource = new MapFileTileSource();
            tileSource.setMapFile(file.getPath());
            multiTileSource.add(tileSource);
        }
    }

    private void addLayerLandPolygons(MultiMapFileTileSource multiTileSource, Map3dActivity map3dActivity) {
        File dirFiles = new File(map3dActivity.getFilesDir(), "land_polygons");
        // Every entry in land_polygons is added as a map file with no filter on name or zoom
        // range, in the order listFiles returns them.
        if (dirFiles.exists() && dirFiles.canRead() && dirFiles.isDirectory()) {
            for (File file : dirFiles.listFiles()) {
                org.oscim.tiling.source.mapfile.MapFileTileSource tileSource;
                tileSource = new MapFileTileSource();
                tileSource.setMapFile(file.getPath());
                multiTileSource.add(tileSource);
            }
        }
    }

    // Goto GeoPoint in "geoPoint"
    // Set zoom to "zoomLevel"
    // Rotate map from current position "bearing" degrees within "time" milliseconds
    void centerPointOnMap(GeoPoint geoPoint, int zoomLevel, float bearing, float tilt, long time) {
        // Silently does nothing before init has set a map view.
        if (mapView == null || mapView.map() == null) {
            return;
        }

        // zoomLevel 0 keeps the current zoom; otherwise scale is 2^zoomLevel, so 14 gives 16384.
        // Values of 31 or more wrap in the int shift.
        double scale = 1 << (zoomLevel == 0 ? (mapView.map().getMapPosition()).zoomLevel : zoomLevel);
        tmpPos.setPosition(geoPoint);
        tmpPos.setScale(scale);
        tmpPos.setBearing(bearing);
        tmpPos.setTilt(tilt);

        // A duration of 0 jumps at once; any other value animates over that many milliseconds.
        if (time == 0) {
            mapView.map().setMapPosition(tmpPos);
        }
        else {
            mapView.map().animator().animateTo(time, tmpPos);
        }
    }

    /**
     * geoPoint must be non-null, since a null point clears the marker and the following setPln
     * call would then have no marker to act on.
     */
    void setStartEndPoint(Activity activity, GeoPoint geoPoint, boolean start, PathLayerNamed pln) {
        setStartEndPoint(activity, geoPoint, start);
        if (start) {
            getStartMarker().setPln(pln);
        }
        else {
            getEndMarker().setPln(pln);
        }
    }

    /**
     * Coordinates are swapped by building two new markers, so any path-layer links on the old
     * markers are not carried over.
     */
    void exchangeStartStop(Activity activity) {
        if (mRouteStartEndLayer == null || startMarker == null || endMarker == null) {
            myLog.I("Some items are not initialized");
            return;
        }
        double tempLat = startMarker.getLatitude();
        double tempLong = startMarker.getLongitude();

        startMarker = new StartMarker(endMarker.getLatitude(), endMarker.getLongitude());
        endMarker   = new EndMarker(tempLat, tempLong);

        // Repair the startPoint marker
        mRouteStartEndLayer.removeAllItems();

        mRouteStartEndLayer.addItem(createMarkerItem(activity, startMarker,
                R.drawable.ic_location_start_24dp, 0.5f, 1.0f));

        mRouteStartEndLayer.addItem(createMarkerItem(activity, endMarker,
                R.drawable.ic_pin_drop_dark_24dp, 0.5f, 1.0f));
    }
    // Sets startpoint or endpoint
    public void setStartEndPoint(Activity activity, GeoPoint geoPoint, boolean start) {
        myLog.i(String.valueOf(start));
        // A null point clears only that marker; the other one is kept.
        if (start) {
            if (geoPoint != null)
                startMarker = new StartMarker(geoPoint.getLatitude(), geoPoint.getLongitude());
            else
                startMarker = null;
        }
        else {
            if (geoPoint != null)
                endMarker = new EndMarker(geoPoint.getLatitude(), geoPoint.getLongitude());
            else
                endMarker = null;
        }

        // The layer is rebuilt from both fields each time. The 0.5/1.0 anchor puts the icon's
        // bottom center on the point.
        if (mRouteStartEndLayer != null) {
            mRouteStartEndLayer.removeAllItems();

            if (startMarker != null) {
                mRouteStartEndLayer.addItem(createMarkerItem(activity, startMarker,
                        R.drawable.ic_location_start_24dp, 0.5f, 1.0f));
            }

            if (endMarker != null) {
                mRouteStartEndLayer.addItem(createMarkerItem(activity, endMarker,
                        R.drawable.ic_pin_drop_dark_24dp, 0.5f, 1.0f));
            }
        }
        // Runs even when the marker layer is missing, so mapView must already be set.
        mapView.map().updateMap(true);
    }

    void clearPoiLayer() {
        if (mPoiLayer == null)
            return;


        mPoiLayer.removeAllItems();
    }

    /**
     * Before createDataLayers has run, the POI is only logged and dropped.
     */
    void addPoi(MarkerItemNamed pOI) {
        if (mPoiLayer == null) {
            myLog.I("mPoiLayer == null");
            return;
        }
        mPoiLayer.addItem(pOI);
        mapView.map().updateMap(true);
    }

    /**
     * Items whose category equals "ROUTE_" exactly, case-sensitive, are collected first and then
     * removed, so indexes do not shift during the scan. The layer is detached while it is edited
     * and then re-added without a group.
     */
    public void hideRoutePlaceMarks() {
        myLog.i("mPoiLayer " + mPoiLayer.size());
        mapView.map().layers().remove(mPoiLayer);

        ArrayList<MyMarkerInterface> removePositions = new ArrayList<>();
        for (int i = 0; i < mPoiLayer.getItemList().size(); i++) {
            if (((MyMarkerInterface) mPoiLayer.getItemList().get(i)).getCategory().equals("ROUTE_")) {
                removePositions.add((MyMarkerInterface) mPoiLayer.getItemList().get(i));
            }
        }
        myLog.i("removePositions " + removePositions.size());

        for (MyMarkerInterface marker: removePositions){
            mPoiLayer.removeItem(marker);
        }

        myLog.i("mPoiLayer " + mPoiLayer.size());
        mapView.map().layers().add(mPoiLayer);
    }

    void setGpsPoint(Activity activity, GeoPoint geoPoint) {
        if (mGpsMarkerLayer == null) {
            return;
        }
        mGpsMarkerLayer.removeAllItems();

        // A null point clears the marker without redrawing or touching the track.
        if (geoPoint != null) {
            if (mGpsPathLayer != null) {
                if (mGpsPathLayer.getPoints() == null || mGpsPathLayer.getPoints().isEmpty()) {
                    mGpsPathLayer.addPoint(geoPoint);
                } else {
                    GeoPoint lastPoint = (GeoPoint) mGpsPathLayer.getPoints().get(mGpsPathLayer.getPoints().size() - 1);
                    // The track gets a new point only when it lies more than 20 m from the last
                    // one: 15 m away moves just the marker, 25 m appends it.
                    if (lastPoint.sphericalDistance(geoPoint) > 20) {
                        mGpsPathLayer.addPoint(geoPoint);
                    }
                }
            }
            // A 0.5/0.5 anchor centers the icon on the position; this uses mGpsIcon without any
            // rotation.
            mGpsMarkerLayer.addItem(createMarkerItem(activity, geoPoint,
                    mGpsIcon, 0.5f, 0.5f));
            mapView.map().updateMap(true);
        }
    }

    /**
     * The field is kept, so setGpsPoint still fills the detached layer until refreshGpsLayer adds
     * it back.
     */
    void hideGpsMarker() {
        if (mGpsMarkerLayer != null) {
            mGpsMarkerLayer.removeAllItems();
            mapView.map().layers().remove(mGpsMarkerLayer);
        }
    }

    /**
     * The layer is created lazily, without a group and with a listener that ignores taps. Only the
     * first item's symbol is replaced, and icon 0 keeps both the old symbol and the stored
     * mGpsIcon.
     */
    void setGpsPointIcon(Activity activity, int icon, float bearing, int tilt) {
        if (mapView == null || mapView.map() == null) {
            return;
        }
        if (icon != 0) {
            mGpsIcon = icon;
        }
        if (mGpsMarkerLayer == null) {
            mGpsMarkerLayer = new ItemizedLayer(mapView.map(), (MarkerSymbol) null);
            mapView.map().layers().add(mGpsMarkerLayer);
            mGpsMarkerLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface> (){

                @Override
                public boolean onItemLongPress (int i, MarkerInterface item){
                    return false;
                }

                @Override
                public boolean onItemSingleTapUp (int i, MarkerInterface item){
                    return false;
                }
            });
        }
        // The symbol is rebuilt with the given bearing and tilt; the next setGpsPoint replaces it
        // with an unrotated icon.
        if (mGpsMarkerLayer.getItemList().size() > 0) {
            MarkerItem item = (MarkerItem) mGpsMarkerLayer.getItemList().get(0);
            if (icon != 0) {
                item.setMarker(createMarkerSymbol(activity, icon, 0.5f, 0.5f, bearing, tilt));
            }
        }
    }

    /**
     * Rasterizes the vector icon at its intrinsic size, rotates it with a Camera matrix and then
     * scales it by density. Rotation grows the bitmap to fit: a 40×40 result at density 2 becomes
     * an 80×80 marker.
     */
    private MarkerSymbol createMarkerSymbol(Activity activity, int icon, float offsetX, float offsetY,
                                            float bearing, int tilt) {
        myLog.i("tilt:" + tilt + " bearing:" + bearing + " customIcon:" + icon);
        VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(activity.getResources(), icon, null);
        // create a bitmap for our marker which is an image
        // Convert the Drawable to Bitmap
        android.graphics.Bitmap vectorBitmap = android.graphics.Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), android.graphics.Bitmap.Config.ARGB_8888);


        android.graphics.Canvas canvas = new android.graphics.Canvas(vectorBitmap);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        vectorDrawable.draw(canvas);

        android.graphics.Camera camera = new android.graphics.Camera();
        camera.save();
        camera.rotateX(tilt);
        // Tilt rotates about X and the negated bearing about Z; the matrix is read before restore,
        // so the camera is left unchanged.
        camera.rotateZ(-bearing);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        camera.getMatrix(matrix);
        camera.restore();
        vectorBitmap = android.graphics.Bitmap.createBitmap(vectorBitmap, 0, 0, vectorBitmap.getWidth(), vectorBitmap.getHeight(), matrix, true);

        Bitmap bitmap = new AndroidBitmap(vectorBitmap);
        bitmap.scaleTo((int) (mDensity * bitmap.getWidth()), (int) (mDensity * bitmap.getHeight()));

        return new MarkerSymbol(bitmap, offsetX, offsetY);
    }

    /**
     * The bitmap is icon size plus text size. A 100×20 title with a 48×48 icon gives 148×68: the
     * label covers 0..100 by 0..20 and the icon sits at x 50..98, y 20..68. title and category
     * must be non-null.
     */
    MarkerItemNamed createMarkerItemNamed(Activity activity,
                                          GeoPointH geoPoint, int icon, float offsetX, float offsetY,
                                          String title, String category, String description, String type, String Id) {
        Drawable drawable = ContextCompat.getDrawable(activity, icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(activity.getResources().getDimension(R.dimen._16ssp));
        paint.setColor(Color.parseColor("#000000"));
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        Rect text_bound = new Rect();
        paint.getTextBounds(title, 0, title.length(), text_bound);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(drawable.getIntrinsicWidth() + text_bound.width(),
                drawable.getIntrinsicHeight() + text_bound.height(), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        // "ROUTE_" items, in any case, skip the label but keep the reserved text space, so their
        // icon keeps the same offset.
        if (!category.equalsIgnoreCase("ROUTE_")) {
            Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBackgroundPaint.setStyle(Paint.Style.FILL);
            mBackgroundPaint.setTextAlign(Paint.Align.CENTER);
            mBackgroundPaint.setColor(Color.parseColor("#80009688"));
            canvas.drawRect(0, 0, text_bound.width(), text_bound.height(), mBackgroundPaint);
            canvas.drawText(title, text_bound.width() * 0.5f, text_bound.height(), paint);
        }
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The translate moves the icon's top-left to the horizontal middle of the label, just
        // below it.
        canvas.translate(text_bound.width() * 0.5f, text_bound.height());
        drawable.draw(canvas);
        Bitmap androidBitmap = new AndroidBitmap(bitmap);
        MarkerSymbol markerSymbol = new MarkerSymbol(androidBitmap, offsetX, offsetY);
        MarkerItemNamed markerItemNamed = new MarkerItemNamed(title, category, description, geoPoint, type, Id, icon);
        markerItemNamed.setMarker(markerSymbol);
        return markerItemNamed;
    }

    /**
     * The icon is scaled by density, and the item has empty title and description strings.
     */
    private MarkerItem createMarkerItem(Activity activity, GeoPoint geoPoint, int icon, float offsetX, float offsetY) {
        Drawable drawable = ContextCompat.getDrawable(activity, icon);
        Bitmap bitmap = AndroidGraphics.drawableToBitmap(drawable);
        bitmap.scaleTo((int) (mDensity * bitmap.getWidth()), (int) (mDensity * bitmap.getHeight()));
        MarkerSymbol markerSymbol = new MarkerSymbol(bitmap, offsetX, offsetY);
        MarkerItem markerItem = new MarkerItem("", "", geoPoint);
        markerItem.setMarker(markerSymbol);
        return markerItem;
    }

    private MarkerItem createRouteMarkerItem(Activity activity, GeoPoint geoPoint, int icon, float offsetX, float offsetY, String text, String subText) {
        Drawable drawable = ContextCompat.getDrawable(activity, icon);
        Bitmap bitmap = AndroidGraphics.drawableToBitmap(drawable);
        // Shrinks to 70 percent of the density-scaled size: a 24 px icon at density 2 becomes 33
        // px after int truncation.
        bitmap.scaleTo((int) (0.7 * mDensity * bitmap.getWidth()), (int) (0.7 * mDensity * bitmap.getHeight()));
        MarkerSymbol markerSymbol = new MarkerSymbol(bitmap, offsetX, offsetY);
        MarkerItem markerItem = new MarkerItem(text, subText, geoPoint);
        markerItem.setMarker(markerSymbol);
        return markerItem;
    }

    /**
     * Links are compared by layer name, not identity; the markers stay and only lose their link.
     * The argument must be non-null.
     */
    void resetStartEndMarkers(PathLayerNamed pathLayerNamed) {
        if (getStartMarker() != null
                && getStartMarker().getPln() != null
                && getStartMarker().getPln().getName().equals(pathLayerNamed.getName())) {
            getStartMarker().setPln(null);
        }

        if (getEndMarker() != null
                && getEndMarker().getPln() != null
                && getEndMarker().getPln().getName().equals(pathLayerNamed.getName())) {
            getEndMarker().setPln(null);
        }
    }

    /**
     * Each call rebuilds the start and end layer, so after the second call it is empty and both
     * fields are null.
     */
    void removeStartEndMarkers(Activity activity) {
        setStartEndPoint(activity, null, true);
        setStartEndPoint(activity, null,false);
    }

    /**
     * Position is captured before removal and restored afterwards so the view does not jump;
     * absent or null layers are ignored.
     */
    void removeLayer(Layer layer) {
        Layers layers = mapView.map().layers();
        MapPosition mapPosition = mapView.map().getMapPosition();
        if (layers != null && layer != null) {
            if (layers.contains(layer)) {
                boolean ok = layers.remove(layer);
                log("removeLayer " + ok);
                mapView.map().setMapPosition(mapPosition);
            }
        }
    }

    /**
     * Each call adds another layer named "active.gps.log"; earlier ones stay until removed, for
     * example by removePathLayers with that name. Width 3 at density 2 gives a 6 px line.
     */
    PathLayerNamed updateActiveLogPathLayer(Activity activity, List<RouteGeoPointH> pointList, int color, int width) {
        Style pathStyle;
        pathStyle = Style.builder()
                .fixed(true)
                .generalization(8)
                .strokeColor(color)
                .strokeWidth((float) (width * mDensity))
                .build();
        PathLayerNamed pathLayerNamed = new PathLayerNamed(mapView.map(), pathStyle,
                "active.gps.log", color, null, mbMetric);
        mapView.map().layers().add(pathLayerNamed);
        pathLayerNamed.setRoutePoints(pointList);

        return pathLayerNamed;
    }

    /**
     * The new route is added and the GPS marker and track layers are then moved to the end of the
     * list, after it. refreshGpsLayer clears the GPS marker items until the next setGpsPoint.
     */
    PathLayerNamed updatePathLayer(Activity activity, List<RouteGeoPointH> pointList, String name, int color, MapActions.OnTapRouteListener tapRoute) {
        PathLayerNamed pathLayerNamed = createPathLayer(activity, name, color, tapRoute);
        mapView.map().layers().add(pathLayerNamed);
        pathLayerNamed.setRoutePoints(pointList);
        myLog.i(pathLayerNamed.getName());

        refreshGpsLayer();
        return pathLayerNamed;
    }

    /**
     * Re-added without group 4, so the layer leaves its original group.
     */
    void refreshGpsLayer() {
        myLog.i("");
        if (mGpsMarkerLayer != null) {
            mGpsMarkerLayer.removeAllItems();
            mapView.map().layers().remove(mGpsMarkerLayer);
            mapView.map().layers().add(mGpsMarkerLayer);
        }

        refreshGpsPathLayer();
    }

    void refreshGpsPathLayer() {
        myLog.i("");
        if (mGpsPathLayer != null) {
            mapView.map().layers().remove(mGpsPathLayer);
            mapView.map().layers().add(mGpsPathLayer);
        }
    }

    /**
     * Preference value "2", the default, gives a plain 4 dp line in the given color; any other
     * value gives the textured stipple. The layer is returned without being added to the map.
     */
    PathLayerNamed createPathLayer(Activity activity, String name, int color, MapActions.OnTapRouteListener tapRoute) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        String vtm_routeline = sharedPref.getString(activity.getString(R.string.key_vtm_routeline), "2");
        Style style;
        myLog.i(name);
        TextureItem texture = mPathTextureItem;
        // Line
        if (vtm_routeline.equalsIgnoreCase("2")) {
            // Line-Style
            style = Style.builder()
                    .fixed(true)
                    .generalization(4)
                    .strokeWidth(4 * mDensity)
                    .strokeColor(color)
                    .build();
        }
        // Dashed line
        else {  // Trekline
            style = Style.builder()
                    .fixed(true)
                    .generalization(4)
                    .strokeWidth(texture.width * 0.5f * mDensity)
                    .stipple((int) (texture.width * mDensity))
                    .stippleColor(color)
                    .texture(texture)
                    .build();
        }

        return new PathLayerNamed(mapView.map(), style, name, color, tapRoute, mbMetric);
    }

    // Set a pathLayerNamed to global style
    void setPathLayerGlobalStyle(PathLayerNamed pathLayerNamed) {
        myLog.i(pathLayerNamed.getName());
        int color = pathLayerNamed.getLineColor();
        Style style = Style.builder()
                .fixed(true)
                .generalization(4)
                .strokeColor(color)
                .strokeWidth(6 * mDensity)
                .build();

        pathLayerNamed.setStyle(style);
        List<RouteGeoPointH> points = pathLayerNamed.getRoutePoints();
        pathLayerNamed.setRoutePoints(points);
        // Stipple
        Style stippleStyle = Style.builder()
                .fixed(true)
                .generalization(4)
                .strokeWidth(getInstance().getFollowPathTextureItem().width * 0.5f * mDensity)
                .stipple((int) (getInstance().getFollowPathTextureItem().width * mDensity))
                .stippleColor(Color.WHITE)
                .texture(getInstance().getFollowPathTextureItem())
                .build();
        PathLayerNamed pln2 = new PathLayerNamed(mapView.map(), stippleStyle);
        pln2.setName("stipple_" + pathLayerNamed.getName());
        pln2.setPoints(points);
        int index = 0;
        // The int argument is a layer group, so the overlay joins group 0 with the start and end
        // markers; makeLayersComplete must have created that group.
        mapView.map().layers().add(pln2, index);
    }

    // Set a pathLayerNamed to normal style
    private void setPathLayerNormalStyle(PathLayerNamed pathLayerNamed, MapActions.OnTapRouteListener tapRoute) {
        int color = pathLayerNamed.getLineColor();
        Style plStyle;
        plStyle = Style.builder()
                .fixed(true)
                .generalization(4)
                .strokeWidth(getPathTextureItem().width * 0.5f * mDensity)
                .stipple((int) (getPathTextureItem().width * mDensity))
                .stippleColor(color)
                .texture(getPathTextureItem())
                .build();

        pathLayerNamed.setStyle(plStyle);
        List<RouteGeoPointH> points = pathLayerNamed.getRoutePoints();
        pathLayerNamed.setRoutePoints(points);
        pathLayerNamed.setOnTapRouteListener(tapRoute);
        myLog.i(pathLayerNamed.getName() + " style changed");
    }

    private void log(String string) {
        myLog.i(string);
    }

    /**
     * Walks the render_themes array, checks the THEMENAME_, RELPATH_ and icon_ resources for each
     * entry and only logs the missing ones. The entry at prefThemeId, for example the fifth for 4,
     * must have a RELPATH_ string of the form folder/file, which resolves under renderthemes.
     */
    private ExternalRenderTheme getExternalTheme(Map3dActivity map3dActivity, int prefThemeId) {
        myLog.i("prefThemeId " + prefThemeId);
        File themeFolder = new File(map3dActivity.getFilesDir(), "renderthemes");
        String[] renderthemes = map3dActivity.getResources().getStringArray(R.array.render_themes);
        int i = 0;
        for (String renderTheme: renderthemes) {
            myLog.i(renderTheme);
            String resId = "THEMENAME_" + renderTheme;
            String resRelpath = "RELPATH_" + renderTheme;
            String icon = "icon_" + renderTheme.toLowerCase();
            int stringId = map3dActivity.getResources().getIdentifier(resId, "string", map3dActivity.getPackageName());
            if (stringId == 0)
                myLog.I("String resource not found: " + resId);
            int themefileRelpathId = map3dActivity.getResources().getIdentifier(resRelpath, "string", map3dActivity.getPackageName());
            if (themefileRelpathId == 0)
                myLog.I("String resource not found: " + resRelpath);
            int iconId = map3dActivity.getResources().getIdentifier(icon, "drawable", map3dActivity.getPackageName());
            if (iconId == 0)
                myLog.I("drawable resource not found: " + icon);

            if (prefThemeId == i) {
                String[] relPathNameParts = map3dActivity.getString(themefileRelpathId).split(File.separator);
                // A path that does not split into exactly two parts, or an index past the array,
                // makes the method return null.
                if (relPathNameParts.length == 2) {
                    File folderRelPath = new File(themeFolder, relPathNameParts[0]);
                    File themepath = new File(folderRelPath, relPathNameParts[1]);
                    return new ExternalRenderTheme(themepath.getPath());
                }
            }
            i += 1;
        }
        return null;
    }
}
