package com.nornerex.map2d;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.animation.ObjectAnimator;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.text.TextUtils;
import android.graphics.Rect;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.net.Uri;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.exifinterface.media.ExifInterface;
import androidx.core.content.FileProvider;

import com.nornerex.core.Const;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.graphhopper.GhLoader;
import com.nornerex.core.graphhopper.GhWrapper;
import com.nornerex.core.ui.BotDlgPlacemarkMenu;
import com.nornerex.core.ui.BotDlgRouteMenu;
import com.nornerex.core.utils.LocationUtils;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.BopfAlert;
import com.nornerex.core.views.BopfRoutePreview;
import com.nornerex.core.views.PopfGpsValues;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.core.views.PopfSpeedmeter;
import com.nornerex.map2d.data.PolylineNamed;
import com.nornerex.map2d.utils.MyLog;
import com.nornerex.map2d.views.GeographicalGrid;
import com.graphhopper.GraphHopper;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.CityQuery;
import com.nornerex.core.utils.RouteIndex;
import com.nornerex.core.data.MapAttributes;
import com.nornerex.core.utils.MapQuery;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nornerex.core.data.TapRouteResult;
import com.nornerex.core.views.BopfWork;
import com.nornerex.core.data.HgtReader;
import com.nornerex.core.ui.BotDlgRecalcRoute;
import com.nornerex.core.ui.BotDlgRouteGradient;
import com.nornerex.core.ui.ChartRouteAltitudeDlgFragment;
import com.nornerex.core.ui.DlgFragmentSaveRoute;
import com.nornerex.core.utils.PoiQuery;
import com.nornerex.core.data.City;
import com.nornerex.core.data.HmapPoiCats;
import com.nornerex.core.ui.BotDlgCreateRoundcourse;
import com.nornerex.core.ui.BotDlgVehicles;
import com.nornerex.core.ui.BotDlgVehiclesCountries;
import com.nornerex.core.ui.BotDlgVehiclesWorld;
import com.nornerex.core.ui.DlgFragmentAddPlaceMark;
import com.nornerex.core.data.CITY_CURSOR;
import com.nornerex.core.ui.GpsChartDlgFragment;
import com.nornerex.core.ui.RoutesMainActivity;
import com.nornerex.core.ui.BotDlgGpsUpdateInterval;
import com.nornerex.core.ui.DlgRoutesPdf;
import com.nornerex.core.utils.FileUtils;
import com.nornerex.core.utils.PdfUtil;
import com.nornerex.core.views.History_AutoCompleteTextView;
import com.google.android.material.snackbar.Snackbar;
import com.graphhopper.GHResponse;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.PointList;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.io.FilenameFilter;
import java.util.Objects;

import org.json.JSONException;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.FixedPixelCircle;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.util.MercatorProjection;
import org.json.JSONObject;
import org.mapsforge.map.layer.LayerManager;

/**
 * The class listens for preference changes only between onStart and onStop. A setting changed
 * while the fragment is stopped never reaches onSharedPreferenceChanged. Its effect is picked up
 * only where onResume reads the preferences again.
 */
public class Map2dFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These Bundle keys hold the last map position. onCreateView reads them back by the literal
     * strings "last.zoom", "last.lat" and "last.lon", so the values here must stay equal to those
     * literals.
     */
    public static final String LASTZOOM = "last.zoom";
    public static final String LASTLAT = "last.lat";
    public static final String LASTLON = "last.lon";
    /**
     * These Bundle keys hold the route start and stop coordinates across recreation. onCreateView
     * reads them back with the same literal strings, so renaming a key here also means changing
     * the read side.
     */
    private static final String GRAPH_START_X = "graph.start.x";
    private static final String GRAPH_START_Y = "graph.start.y";
    private static final String GRAPH_STOP_X = "graph.stop.x";
    private static final String GRAPH_STOP_Y = "graph.stop.y";
    /**
     * This key holds the vertical offset that setBottomMargin applied to the map view. After
     * recreation it is passed to setBottomMargin again, so the map stays clear of a restored
     * bottom panel.
     */
    private static final String TRANSLATION_Y = "translation.y";
    /**
     * createMapRendererLayer creates this cache once per view, in a directory named after the
     * selected render theme. onDestroyView destroys it and sets it back to null, so the next view
     * builds a fresh cache instead of reusing a destroyed one.
     */
    private TileCache mapRendererTileCache = null;
    // -----------------------------------------------------------
    // Working variables
    CoordinatorLayout mRootView;
    /**
     * The map view is created in onCreateView and inserted as the first child of the map
     * container. From the first onResume on, index 0 of its layer list holds the
     * TileRendererLayer, because createMapRendererLayer always inserts the tile layer there.
     * addMap relies on that index.
     */
    MapView mapView;
    // Where the first resume opens the map, unless a start position is stored after it.
    private MapPosition mOpenPosition;
    /**
     * This is the display density, used to turn dp sizes into pixels. Examples are the start and
     * stop circle radius of 8*mDensity, the 6 dp beeline circles and the 16 dp base margin of the
     * scale bar.
     */
    float mDensity;
    /**
     * This folder holds <mapname>.map, the "<mapname>3d-gh" graph folder, the "coli" contour-line
     * maps and the "dem" elevation files. A fresh start reads it from the "pref.mapfolder"
     * preference. A recreation reads it from the saved Bundle.
     */
    File mMapFolder;
    /**
     * This is true unless the "setting.imperial.units" preference is set. It selects km/h or mph,
     * the scale bar units and the metric or imperial formatting of distances and altitudes.
     */
    private boolean gbMetric = true;
    private Drawable mDrawableGpsArrow;
    private Drawable mDrawableGpsHaircoss;
    private LinearLayout mLlSideBar;
    final MyLog myLog = new MyLog(false);
    /**
     * The receiver is created in onCreate, so it already exists when onResume or a preference
     * change registers it. onPause unregisters it.
     */
    GpsReceiver myReceiver;
    /**
     * This group holds the layers of the current route: the route polyline plus start and stop
     * circles. removeGraphLayers takes all of them off the map at once. Only loadRouteLll adds a
     * PolylineNamed here, and only right after clearing the group, so the group holds at most one
     * route polyline. getVisiblePolyline returns that polyline.
     */
    private final ArrayList<Layer> routeLayerGroup = new ArrayList<>();
    /**
     * These fields hold the route start and stop: _y is the latitude and _x the longitude. A 0 in
     * either coordinate means that end is unset. setStartLatLon and setStopLatLon use this to
     * decide whether both ends exist and a route can be calculated.
     */
    private double mStart_y = 0;
    private double mStart_x = 0;
    private double mStop_y = 0;
    private double mStop_x = 0;
    /**
     * This stays null while no graph folder exists for the map, for example on the world map.
     * Every routing path then falls back to beelines. initGraphHopper replaces it on each
     * onResume, and the loader callback then opens the graph in the new wrapper.
     */
    GhWrapper ghWrapper;

    /**
     * Both markers are created lazily, hidden at first, by updateRouteTracking and
     * updateGpsValues. The matching dismiss method removes its marker from the layers and sets the
     * field back to null, so the next panel creates a new one.
     */
    private Marker mNearestInstructionMarker;
    private Marker mNearestPlacemarkMarker;
    /**
     * These are the child fragments of the three bottom panels, and each is null while its panel
     * is closed. The dismiss methods remove the fragment and set the field back to null. The
     * toggles and processNewLocation test these fields to know which panel is open.
     */
    private PopfRouteTracking mPopfRouteTracking;
    private PopfSpeedmeter mPopfSpeed;
    private PopfGpsValues mPopfGpsValues;
    /**
     * This is the loaded map file name without ".map". "world" and the names in Const.COUNTRY_MAPS
     * are overview maps: they get no tile bookkeeping, no contour-line map, no city lookup and a
     * different vehicle dialog.
     */
    String mMapName = "world";
    /**
     * This is an index into R.array.render_themes. It names the tile cache directory and selects
     * the external render theme in getExternalTheme.
     */
    int mPrefRender = 4;
    boolean mbBike = true;
    /**
     * This holds every placemark on the map, keyed "<dbName>.<dbId>". Each value keeps its map
     * Marker, so removing an entry must also destroy that marker and take it off the layers, as
     * the removal methods do.
     */
    private final HashMap<String, PlaceMark> mPlaceMarks = new HashMap<>();
    /**
     * This is the name of the route on the map. When it is null or empty, loadRouteLll generates a
     * "_route_" name. calcBeeline and calcGraph clear it, and BackgroundGraphHopper then sets a
     * name made by createRouteName.
     */
    private String mLastRouteName;
    /**
     * These are the callbacks of the GPS values panel. onCreate reattaches them to a restored
     * panel, because the panel only gets them through setCallBacks.
     */
    PopfGpsValues.InfaGpsValues mInfaGpsValues = new PopfGpsValues.InfaGpsValues() {

        @Override
        public void addPlaceMark(PlaceMark placeMark) {
            // key: the POI's database and id, as removePlaceMark looks it up
            mPlaceMarks.put(placeMark.getKey(), placeMark);
            createPlaceMark(placeMark, (byte) 12);
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void showGpsChartAlti() {
            showGpsCharts(false);
        }

        @Override
        public void showGpsChartSpeed() {
            showGpsCharts(true);
        }


    };

    /**
     * This dashed red line runs from the route point the tracking panel reports as deviated to the
     * map centre. It is created once and afterwards only cleared and refilled. updateRouteTracking
     * clears it when an instruction is near, and dismissPopfRouteTracking clears it when tracking
     * closes.
     */
    private Polyline mRouteDeviationPoli;
    /**
     * These are the callbacks of the route tracking panel. onCreate reattaches them after
     * recreation, and initRouteTracking sets them on a new panel.
     */
    PopfRouteTracking.InfaRouteTracking mInfaRouteTracking = new PopfRouteTracking.InfaRouteTracking() {
        @Override
        public void setmHeight(int h) {
            myLog.i("h " + h);
            // Half the panel height is passed on, so setBottomMargin moves the map and crosshair
            // by h/2 and the sidebar by h. For example, a 400 px panel gives an offset of 200 and
            // a sidebar shift of 400.
            setBottomMargin(h / 2);
        }

        @Override
        public void recalc(ArrayList<LatLongH> latLongsH, String name) {
            myLog.i("");
            // Zeroing the stop first stops setStartLatLon from calculating a route to the old
            // stop. setStartLatLon then puts the start at the map centre. setStopLatLon puts the
            // stop on the route's last point and, since the start is now set, calculates the new
            // route from here. Neither call zooms.
            mStop_x = 0.0;
            mStop_y = 0.0;

            setStartLatLon(getCenter(), false);
            setStopLatLon(latLongsH.get(latLongsH.size() - 1), false);
        }

        @Override
        public void setMapPosition(int index, ArrayList<LatLongH> latLongsH) {
            myLog.i("index " + index);
            // The index comes from the tracking panel and must be a valid position in latLongsH.
            mapView.setCenter(latLongsH.get(index));
        }

        @Override
        public void setMapPosition(LatLong currLatLong) {
            mapView.setCenter(currLatLong);
        }

        @Override
        public void routeDeviation(ArrayList<LatLongH> routePoints, int pointIndex) {
            myLog.i("routePoint$ " + pointIndex);
            // The deviated route point is one end of the dashed line and the current map centre is
            // the other.
            drawRouteDeviationLine(routePoints.get(pointIndex));
        }

    };
    /**
     * onCreateLoader sets this. It stays 0 in a new fragment instance whose loader the
     * LoaderManager kept across recreation, since onCreateLoader does not run again. In that case
     * onLoadFinished reports "Graph loaded" without a run time.
     */
    long mHopperLoaderTimeStart = 0;
    /**
     * These callbacks load the GraphHopper graph off the main thread through GhLoader, and
     * initGraphHopper passes the graph folder as "gh.path". LoaderManager.initLoader reuses an
     * existing loader with the same id and delivers data it already has. Later onResume calls
     * therefore get the loaded graph in onLoadFinished without loading it again.
     */
    private final LoaderManager.LoaderCallbacks<GraphHopper> mHopperLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<GraphHopper>() {
        @Override
        public Loader<GraphHopper> onCreateLoader(int id, Bundle bundle) {
            String hopperFolder = bundle.getString("gh.path");

            // A non-cancelable work sheet stays up while the graph loads. onLoadFinished hides it
            // again.
            toggleBotSheetWorks("Load Graph (" + hopperFolder + ")", false, 0, false);

            mHopperLoaderTimeStart = System.currentTimeMillis();
            return new GhLoader(getContext(), new File(hopperFolder));
        }

        @Override
        public void onLoadFinished(Loader<GraphHopper> loader, GraphHopper hopper) {

            int nodes = hopper.getGraph().getNodes();
            // The graph goes to the GhWrapper that the latest initGraphHopper call created. That
            // call also started or reattached this loader.
            ghWrapper.openGraph(hopper, getContext());
            long time = System.currentTimeMillis() - mHopperLoaderTimeStart;
            // The run time is shown in seconds with two decimals. For example, 2350 ms gives
            // "runTime: 2.35".
            String msg = mHopperLoaderTimeStart == 0 ? "Graph loaded" : String.format("Graph loaded (%s nodes) runTime: %.2f", nodes, time / 1000.0);
            myLog.I(msg);

            String navigationInitialized = getString(R.string.navigation_initialized, mMapName);
            // The work sheet shows the "navigation initialized" text at 100 % and closes after
            // 3000 ms.
            toggleBotSheetWorks(navigationInitialized, true, 3000, true);
        }

        @Override
        public void onLoaderReset(Loader<GraphHopper> loader) {
        }
    };
    /**
     * These are the tile map names found as .map files in the app's small-tiles folder, lowercased
     * and without the extension. getAvailableTiles fills this list, and setControlsVisible reads
     * it to decide whether a tile can be added.
     */
    private final ArrayList<String> mAvailableTile_Names = new ArrayList<>();
    /**
     * These are the tile maps already in the current data store: the main map, unless it is world
     * or a country map, plus tiles added by addMap. askForAddMap, addMap and setControlsVisible
     * use it so a tile is never added twice.
     */
    private final ArrayList<String> mLoadedTile_Names = new ArrayList<>();
    // -----------------------------------------------------------
    // Listeners
    PopfSpeedmeter.InfaSpeedMeter mInfaSpeedMeter = new PopfSpeedmeter.InfaSpeedMeter() {
        @Override
        public void setmHeight(int h) {
            myLog.i("h " + h);
            setBottomMargin(h / 2);
        }

        @Override
        public void showGpsChartSpeed() {
            showGpsCharts(true);
        }

        @Override
        public void showGpsChartAlti() {
            showGpsCharts(false);
        }


        @Override
        public void setMaxSpeed(int maxSpeed) {
            // The chosen maximum speed is stored under "speedmeter.max".
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().
                    putInt("speedmeter.max", maxSpeed).apply();
        }

    };
    /**
     * This is true when initRouteIndex loaded at least one line from route_index.txt.
     * launchPlacesActivity passes it on as "route.placemarks.found".
     */
    private boolean mbRoutePlacemarksFound = false;
    /**
     * This is the grid layer currently on the map, or null. createGeographicalGrid removes the old
     * grid before adding a new one, so resumes never stack grids.
     */
    private GeographicalGrid mLayerGeoGrid;
    InfaUpgrade mInfaUpgrade;
    /**
     * Both launchers are registered while the fragment object is constructed. The Activity Result
     * API requires registration before the fragment is created. The callbacks pass the results to
     * handleRoutesActivityResult and handlePlacesActivityResult.
     */
    ActivityResultLauncher<Intent> mRoutesActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handleRoutesActivityResult(result);
                }
            });
    ActivityResultLauncher<Intent> mPlacesActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handlePlacesActivityResult(result);
                }
            });
    /**
     * The host sets this through setInfaSpeedmeterMode, and it may be null. The shown code only
     * calls it, with mode 0, when route tracking replaces the speedmeter.
     */
    InfaSpeedmeterMode mInfaSpeedmeterMode;

    /**
     * This runs before onCreateView. On recreation the FragmentManager restores the child panels
     * but not their callback objects, which are set only through setters, so the open panels get
     * their mInfa* callbacks reattached here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myLog.i("savedInstanceState != null " + (savedInstanceState != null));
        // Options menu callbacks only reach this fragment after this call.
        setHasOptionsMenu(true);

        myReceiver = new GpsReceiver();
        if (savedInstanceState != null) {
            // Reconnect restored child fragments to their callbacks
            mPopfRouteTracking = (PopfRouteTracking) getChildFragmentManager().findFragmentByTag(PopfRouteTracking.class.getSimpleName());
            if (mPopfRouteTracking != null) {
                mPopfRouteTracking.setCallBacks(mInfaRouteTracking);
            }

            mPopfSpeed = (PopfSpeedmeter) getChildFragmentManager().findFragmentByTag(PopfSpeedmeter.class.getSimpleName());
            if (mPopfSpeed != null) {
                mPopfSpeed.setCallBacks(mInfaSpeedMeter);
            }
            mPopfGpsValues = (PopfGpsValues) getChildFragmentManager().findFragmentByTag(PopfGpsValues.class.getSimpleName());
            if (mPopfGpsValues != null) {
                mPopfGpsValues.setCallBacks(mInfaGpsValues);
            }

            myLog.i("mPopfGpsValues " + (mPopfGpsValues != null));
            myLog.i("mPopfSpeed " + (mPopfSpeed != null));
            myLog.i("mPopfRouteTracking " + (mPopfRouteTracking != null));

            // These sheets get their listeners through setters when they are shown, so restored
            // copies would come back without them. They are closed instead of reconnected.
            BopfAlert BopfAlert = (BopfAlert) getChildFragmentManager().findFragmentByTag(BopfAlert.class.getSimpleName());
            if (BopfAlert != null) {
                BopfAlert.dismiss();
            }

            BopfRoutePreview mBopfRoutePreview = (BopfRoutePreview) getChildFragmentManager().findFragmentByTag(BopfRoutePreview.class.getSimpleName());
            if (mBopfRoutePreview != null) {
                mBopfRoutePreview.dismiss();
            }

            BotDlgRouteMenu botDlgRouteMenu = (BotDlgRouteMenu) getChildFragmentManager().findFragmentByTag(BotDlgRouteMenu.class.getSimpleName());
            if (botDlgRouteMenu != null) {
                botDlgRouteMenu.dismiss();
            }
            BotDlgPlacemarkMenu botDlgPlacemarkMenu = (BotDlgPlacemarkMenu) getChildFragmentManager().findFragmentByTag(BotDlgPlacemarkMenu.class.getSimpleName());
            if (botDlgPlacemarkMenu != null) {
                botDlgPlacemarkMenu.dismiss();
            }

        }
    }

    /**
     * Registering here pairs with the unregistration in onStop, so the fragment only reacts to
     * preference changes while started.
     */
    @Override
    public void onStart() {
        super.onStart();
        myLog.i("");

        // Get the SharedPreferences.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        myLog.I("");

        // Layers are rebuilt on every resume from the stored start position; the first resume
        // opens at the position initVariables() returned.
        createMapLayers(mOpenPosition != null ? mOpenPosition : getStartPos());
        mOpenPosition = null;
        // The scale bar, grid and keep-screen-on flag follow the current preferences on each
        // resume. createGeographicalGrid replaces an existing grid layer rather than adding a
        // second one.
        setMapViewOptions();
        // This runs on every resume: a new GhWrapper is made, and the loader delivers the graph to
        // it again.
        initGraphHopper();
        initHairCross();
        // Location broadcasts are received only while updates are requested. Later switches arrive
        // through onSharedPreferenceChanged, which registers or unregisters the receiver.
        boolean bRequestingUpdates = LocationUtils.requestingLocationUpdates(getContext());
        myLog.i("[1] bKEY_REQUESTING_LOCATION_UPDATES " + bRequestingUpdates);
        if (bRequestingUpdates) {
            registerGpsReceiver();
        }
    }


    /**
     * LocalBroadcastManager removes every filter registered for this receiver, so both actions
     * from registerGpsReceiver stop together. onPause calls this, and so does the preference
     * listener when updates are switched off.
     */
    void unRegisterMyReceiver() {
        myLog.i("");
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(myReceiver);
    }

    /**
     * The same receiver is registered for location fixes and for location service failures.
     * GpsReceiver tells the two apart by the intent action.
     */
    void registerGpsReceiver() {
        myLog.i("");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(myReceiver,
                new IntentFilter("com.nornerex.core.LocationUpdatesService.broadcast"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(myReceiver,
                new IntentFilter("com.nornerex.core.LocationUpdatesService.location.failed"));

    }

    /**
     * The visible map position is saved so the next onResume, which rebuilds the layers from
     * getStartPos, opens where the user left. This must run before the view is destroyed, because
     * it reads mapView.
     */
    @Override
    public void onStop() {
        myLog.i("");
        saveStartPos(mapView.getModel().mapViewPosition.getMapPosition());

        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    /**
     * The map view's layers and resources are released first, then the tile cache. Setting the
     * cache to null makes createMapRendererLayer build a new one for the next view.
     */
    @Override
    public void onDestroyView() {
        mapView.destroyAll();
        if (mapRendererTileCache != null) {
            mapRendererTileCache.destroy();
            mapRendererTileCache = null;
        }
        super.onDestroyView();
    }


    /**
     * The placemarks are written to placemarks.txt, and the map position is stored again. The next
     * fresh onCreateView reads that file back through readInternalPlacemarks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        savePlacemarks();
    }

    // OPTIONS MENU
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means items from an earlier inflation or from the host do not appear
        // twice when the menu is rebuilt.
        menu.clear();
        inflater.inflate(getMenuResId(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    int getMenuResId() {
        return R.menu.frag_menu;
    }

    int getLayoutResId() {
        return R.layout.map2d_fragment;
    }

    /**
     * This runs each time the menu is shown or invalidated, for example after a vehicle change, so
     * the check states and the vehicle icon follow the preferences. On the world map or without a
     * routing graph the icon is always the airplane, matching the beeline-only routing there.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean bKeepScreenOn = sp.getBoolean("setting.keep.screen.on", false);
        menu.findItem(R.id.frag_menu_keepscreenon).setChecked(bKeepScreenOn);


        boolean bSettingGeogridOn = sp.getBoolean("setting.geogrid.on", false);
        menu.findItem(R.id.frag_menu_geogrid).setChecked(bSettingGeogridOn);

        if (!mMapName.equalsIgnoreCase(getString(R.string.world)) && ghWrapper != null) {
            MenuItem item = menu.findItem(R.id.frag_menu_vehicle);
            Integer locomotionIcon = getLocomotionIcon(false);
            item.setIcon(locomotionIcon);
        } else {
            MenuItem item = menu.findItem(R.id.frag_menu_vehicle);
            item.setIcon(R.drawable.ic_directions_airplane_24_black);
        }

    }

    /**
     * Picks the icon variant for the stored vehicle and weighting, white when bIsContextMenu and
     * black otherwise. Country overview maps only tell the airplane vehicle apart from all others.
     * For tile maps the key is "<vehicle>.<weighting>", and for example the table maps "1.0" to
     * the fourth icon. A key missing from the table falls back to the last, airplane icon.
     */
    private Integer getLocomotionIcon(boolean bIsContextMenu) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String keySettingVehicle = sp.getString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE));
        String keySettingWeighting = sp.getString("setting.weighting", String.valueOf(Const.Weighting.SHORT));
        // overall maps
        if (Const.COUNTRY_MAPS.contains(mMapName)) {
            if (keySettingVehicle.equalsIgnoreCase(String.valueOf(Const.Vehicle.AIRPLANE)))
                return R.drawable.ic_directions_airplane_24_black;
            else
                return R.drawable.ic_directions_car_fast_black_24dp;
        } else {
            // The key joins the two preference strings with a dot. It must match the literal keys
            // of the table below.
            String tmpKey = String.format("%s%s%s", keySettingVehicle, ".", keySettingWeighting);
            int[] iconIds = {
                    bIsContextMenu ? R.drawable.ic_directions_walk_white_24dp : R.drawable.ic_directions_walk_black_24dp,
                    bIsContextMenu ? R.drawable.ic_directions_bike_white_24dp : R.drawable.ic_directions_bike_black_24dp,
                    bIsContextMenu ? R.drawable.ic_directions_bike_fast_white_24dp : R.drawable.ic_directions_bike_fast_black_24dp,
                    bIsContextMenu ? R.drawable.ic_directions_car_white_24dp : R.drawable.ic_directions_car_black_24dp,
                    bIsContextMenu ? R.drawable.ic_directions_car_fast_white_24dp : R.drawable.ic_directions_car_fast_black_24dp,
                    bIsContextMenu ? R.drawable.ic_directions_airplane_24_white : R.drawable.ic_directions_airplane_24_black};
            var mToolBarVehicleImages = new HashMap<String, Integer>();
            mToolBarVehicleImages.put("0.0", iconIds[0]);
            mToolBarVehicleImages.put("0.1", iconIds[0]);
            mToolBarVehicleImages.put("1.1", iconIds[1]);
            mToolBarVehicleImages.put("1.0", iconIds[2]);
            mToolBarVehicleImages.put("2.1", iconIds[3]);
            mToolBarVehicleImages.put("2.0", iconIds[4]);
            mToolBarVehicleImages.put("3.0", iconIds[5]);
            mToolBarVehicleImages.put("3.1", iconIds[5]);
            if (mToolBarVehicleImages.containsKey(tmpKey)) {
                return mToolBarVehicleImages.get(tmpKey);
            } else
                return iconIds[5];
        }
    }

    /**
     * Every path returns true, so even an unknown item id counts as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();


        if (itemId == R.id.frag_menu_places) {
            launchPlacesActivity();
        } else if (itemId == R.id.frag_menu_loadroute) {
            launchRoutesActivity();
        } else if (itemId == R.id.frag_menu_gps_update_interval) {
            askForGpsUpdateInterval();
        } else if (itemId == R.id.frag_menu_keepscreenon) {
            // The framework does not toggle checkable options items by itself. The state is
            // therefore flipped here, stored in the preference and applied to the root view at
            // once.
            item.setChecked(!item.isChecked());
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("setting.keep.screen.on", item.isChecked()).apply();
            mRootView.setKeepScreenOn(item.isChecked());
            return true;
        } else if (itemId == R.id.frag_menu_geogrid) {
            // Turning the grid off only removes the layer. mLayerGeoGrid keeps the old object, and
            // createGeographicalGrid replaces it the next time the grid is turned on.
            item.setChecked(!item.isChecked());
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("setting.geogrid.on", item.isChecked()).apply();
            if (item.isChecked()) {
                createGeographicalGrid();
            } else {
                if (mLayerGeoGrid != null) mapView.getLayerManager().getLayers().remove(mLayerGeoGrid);
            }
            return true;
        } else if (itemId == R.id.frag_menu_vehicle) {
            showPopupVehiclesMenu();
        }
        return true;
    }


    /**
     * This listener only runs between onStart and onStop. Switching location updates off closes
     * the GPS panels and resets the crosshair, and switching them on registers the receiver. A
     * vehicle or weighting change refreshes the menu icon and tells ghWrapper to select the
     * vehicle again.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("requesting_location_updates")) {
            boolean bRequestingUpdates = LocationUtils.requestingLocationUpdates(getContext());
            myLog.i("bKEY_REQUESTING_LOCATION_UPDATES " + bRequestingUpdates);
            setButtonsState(bRequestingUpdates);
            if (bRequestingUpdates) {
                registerGpsReceiver();
            } else {
                unRegisterMyReceiver();
            }

        } else if (key.equals("setting.vehicle") || key.equals("setting.weighting")) {
            // selectVehicle writes the vehicle and the weighting separately, so one menu choice
            // lands in this branch twice.
            getActivity().invalidateOptionsMenu();
            if (ghWrapper != null)
                ghWrapper.selectVehicle(getContext());
        }
    }


    /**
     * Only the stopping case does anything. It closes route tracking and the speedmeter and puts
     * the upright crosshair image back in place of the rotated GPS arrow.
     */
    private void setButtonsState(boolean running) {
        myLog.i(String.valueOf(running));

        if (!running) {
            stopGps();
            ImageView iv = mRootView.findViewById(R.id.ivhaircross);
            iv.setImageDrawable(mDrawableGpsHaircoss);
            iv.setRotation(0);


        }

    }


    /**
     * These are public for the host and do the same as the sidebar zoom buttons.
     */
    public void zoomIn() {
        mapView.getModel().mapViewPosition.zoomIn();
    }

    public void zoomOut() {
        mapView.getModel().mapViewPosition.zoomOut();
    }


    /**
     * Saves everything that onCreateView's restore branch reads: map folder, map name, theme,
     * start and stop, map position and panel offset. It also saves the visible route as a KML
     * string with its instructions JSON, and the placemarks. The keys written here as literals
     * must match the literals read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("arg.mapfolder", mMapFolder.getPath());
        outState.putBoolean("arg.metric", gbMetric);
        outState.putString("arg.mapname", mMapName);
        outState.putInt("arg.theme.id", mPrefRender);

        outState.putDouble(GRAPH_START_X, mStart_x);
        outState.putDouble(GRAPH_START_Y, mStart_y);
        outState.putDouble(GRAPH_STOP_X, mStop_x);
        outState.putDouble(GRAPH_STOP_Y, mStop_y);

        myLog.i(mapView.getModel().mapViewPosition.getMapPosition().toString());
        outState.putByte(LASTZOOM, mapView.getModel().mapViewPosition.getMapPosition().zoomLevel);
        outState.putDouble(LASTLAT, mapView.getModel().mapViewPosition.getMapPosition().latLong.latitude);
        outState.putDouble(LASTLON, mapView.getModel().mapViewPosition.getMapPosition().latLong.longitude);

        // This is the offset currently applied by setBottomMargin. onCreateView passes it back to
        // setBottomMargin on recreation.
        outState.putFloat(TRANSLATION_Y, mapView.getTranslationY());

        // route kml
        final PolylineNamed visiblePolyline = getVisiblePolyline();
        // If reading the instructions fails, the route is still saved, but with instructions left
        // null, so it comes back without instructions.
        if (visiblePolyline != null) {
            String instructions = null;
            try {
                instructions = visiblePolyline.getInstructionsJsonArrayString();
            } catch (JSONException e) {
                myLog.I(e.getMessage());
                e.printStackTrace();
            }
            outState.putString("route.kml.strings", Utils.llhToKmlString(visiblePolyline.getLatLongsH(), visiblePolyline.getName(), instructions));
        }
        outState.putStringArrayList("placemark.strings", com.nornerex.map2d.utils.Utils.writePlacemarks2StringArray(mPlaceMarks.values(), "#", "ROUTE_"));

    }


    /**
     * Location broadcasts stop while the fragment is paused. onResume registers the receiver again
     * if updates are still requested.
     */
    @Override
    public void onPause() {
        super.onPause();
        unRegisterMyReceiver();
    }

    public interface InfaUpgrade {
        void upgrade();

        void startDownload();
    }


    /**
     * This interface lets the host learn the speedmeter mode. initRouteTracking reports mode 0
     * through it when tracking closes the speedmeter.
     */
    interface InfaSpeedmeterMode {
        void setMode(int idx);
    }


    /**
     * Builds the root layout, the sidebar and the MapView, then fills the state from the saved
     * Bundle on recreation, or from preferences and arguments on a fresh start. Map layers are
     * created later, in onResume. Routes and placemarks added here therefore end up above the tile
     * layer that onResume inserts at index 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gbMetric = !PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("setting.imperial.units", false);
        myLog.i("gbMetric " + gbMetric);

        // The root must be a CoordinatorLayout, because the cast is unchecked and the snackbar in
        // createRoutesOverviewPdf uses it.
        mRootView = (CoordinatorLayout)inflater.inflate(getLayoutResId(), container, false);
        mDensity = getResources().getDisplayMetrics().density;
        mDrawableGpsArrow = ContextCompat.getDrawable(getContext(), R.drawable.ic_gps_red_arrow_30dp);
        mDrawableGpsHaircoss = ContextCompat.getDrawable(getContext(), R.drawable.ic_cross_shaped_target);

        initSideBar();

        // map renderer component
        mapView = new MapView(mRootView.getContext());
        ((FrameLayout) mRootView.findViewById(R.id.mapview_container)).addView(mapView, 0);

        // mOpenPosition stays null in this branch. onResume therefore rebuilds the layers at
        // getStartPos, the position onStop stored, and the saved position set here is overwritten.
        if(savedInstanceState != null){

            mMapFolder = new File(savedInstanceState.getString("arg.mapfolder"));
            mMapName = savedInstanceState.getString("arg.mapname");
            mPrefRender = savedInstanceState.getInt("arg.theme.id");
            mStart_x = savedInstanceState.getDouble("graph.start.x");
            mStart_y = savedInstanceState.getDouble("graph.start.y");
            mStop_x = savedInstanceState.getDouble("graph.stop.x");
            mStop_y = savedInstanceState.getDouble("graph.stop.y");
            byte zoom = savedInstanceState.getByte("last.zoom");
            double lat = savedInstanceState.getDouble("last.lat");
            double lon = savedInstanceState.getDouble("last.lon");
            float translationY = savedInstanceState.getFloat("translation.y");
            // This restores the offset of a panel that was open before recreation. The
            // FragmentManager restores the panel itself.
            setBottomMargin((int)translationY);

            MapPosition mapPosition = new MapPosition(new LatLong(lat, lon), zoom);
            myLog.i(mapPosition.toString());
            mapView.getModel().mapViewPosition.setMapPosition(mapPosition);

            String kmlString = savedInstanceState.getString("route.kml.strings");
            if(kmlString != null) {
                try {
                    PolylineNamed polylineNamed = com.nornerex.map2d.utils.Utils.kmlString2PolyLine(kmlString, getContext());
                    if(polylineNamed != null){
                        ArrayList<AlminavInstruction> instructions = polylineNamed.getAlminavInstructionList();
                        // The route is drawn without opening tracking, because a tracking panel
                        // that was open comes back through the FragmentManager. The map is centred
                        // on the route's first point.
                        loadRouteLll(polylineNamed.getLatLongsH(), false, false, instructions);
                    }else{
                        myLog.I("Utils.kmlString2PolyLine returns null");
                    }
                } catch (IOException e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
            }
            // Because the Bundle is non-null, restorePlacemarks reads the existing route index
            // file right away instead of rebuilding it in the background.
            ArrayList<String> placemarkStrings = savedInstanceState.getStringArrayList("placemark.strings");
            if(placemarkStrings != null && !placemarkStrings.isEmpty()){
                restorePlacemarks(placemarkStrings, savedInstanceState);
            }
        }else {

            // On a fresh start the preferences are read and the stored start position is
            // remembered for the first onResume.
            mOpenPosition = initVariables();

            Bundle args = getArguments();
            if (args != null) {
                // All trip strings are merged into one route. A route given in the arguments as
                // well replaces it, because loadRouteLll removes the previous route layers.
                String[] trips = args.getStringArray("bundle.trips.lllh");
                String tripname = args.getString("bundle.trips.tripname");
                if (trips != null && trips.length > 0 && tripname != null) {
                    try {
                        loadExtraTrips(trips, tripname);
                    } catch (IOException e) {
                        myLog.I("loadExtraTrips IOException\n" + e.getMessage());
                        e.printStackTrace();
                    }
                }
                String routeKmlString = args.getString("bundle.route.kmlstring");
                String routename = args.getString("bundle.route.name");
                String instructionsJson = args.getString("bundle.route.instructions");
                ArrayList<AlminavInstruction> jsonInstructions = null;
                // Instructions passed as JSON take precedence over the instructions stored inside
                // the KML string.
                if(instructionsJson != null) {
                    try {
                        jsonInstructions = Utils.createInstructionsFromJsonArray(getContext(), instructionsJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (routeKmlString != null && routename != null) {
                    mLastRouteName = routename;
                    myLog.i("mLastRouteName " + mLastRouteName);
                    try {
                        PolylineNamed polylineNamed = com.nornerex.map2d.utils.Utils.kmlString2PolyLine(routeKmlString, getContext());
                        if(polylineNamed != null){
                            loadRouteLll(polylineNamed.getLatLongsH(),
                                    true,
                                    false,
                                    jsonInstructions == null ? polylineNamed.getAlminavInstructionList() : jsonInstructions);
                            // onResume centres the map on the stored start position.
                            saveStartPos(new MapPosition(polylineNamed.getLatLongsH().get(0), getStartPos().zoomLevel));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        myLog.I(e.getMessage());
                    }
                }
            }

            // A missing placemarks.txt throws FileNotFoundException, which is only logged. In that
            // case restorePlacemarks does not run, and neither does the route index build it
            // starts.
            try {
                ArrayList<String> placemarkStrings = readInternalPlacemarks();
                restorePlacemarks(placemarkStrings, savedInstanceState);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                myLog.I(e.getMessage());
            }
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Tapping the crosshair opens the context menu for the map centre, the point the crosshair
     * marks.
     */
    void initHairCross(){

        ((ImageView)mRootView.findViewById(R.id.ivhaircross))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMapContextBotMenu(getCenter());
                    }
                });
    }

    /**
     * Reads the map folder, map name, render theme and unit system from the preferences for a
     * fresh start. It returns the stored start position, which onCreateView keeps in mOpenPosition
     * for the first onResume.
     */
    MapPosition initVariables() {

        String preferenceMapFolder = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("pref.mapfolder", new File(getContext().getFilesDir(), "almimaps_smalltiles").getPath());
        mMapFolder = new File(preferenceMapFolder);
        mMapName = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("setting.mapname", "world");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        mPrefRender = prefs.getInt("setting.theme", 4);
        gbMetric = !prefs.getBoolean("setting.imperial.units", false);

        return getStartPos();
    }

    /**
     * Latitude and longitude are stored as the raw bits of a double in a long preference, because
     * SharedPreferences has no double type, and Double.longBitsToDouble restores them without
     * loss. Missing keys fall back to the bit patterns in PEINE_PREF and zoom 12.
     */
    MapPosition getStartPos() {

        long latLonLong = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getLong("pref.lat", com.nornerex.map2d.data.Const.PEINE_PREF[0]);
        long mapCenterLongitude = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getLong("pref.lon", com.nornerex.map2d.data.Const.PEINE_PREF[1]);
        byte mapCenterZoom = (byte)PreferenceManager.getDefaultSharedPreferences(getContext())
                .getInt("pref.zoom", 12);

        LatLong latLong =
                new LatLong(Double.longBitsToDouble(latLonLong),
                        Double.longBitsToDouble(mapCenterLongitude));
        myLog.i(mMapName);

        return new MapPosition(latLong, mapCenterZoom);
    }

    /**
     * Writes the position in the same long-bits encoding that getStartPos reads. onStop calls it,
     * and so do the route loaders, so the next onResume centres there.
     */
    private void saveStartPos(MapPosition mapPosition) {

        // Once cleared, the next onResume takes its position from this stored value instead of an
        // older mOpenPosition.
        mOpenPosition = null;
        SharedPreferences mapPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        mapPrefs.edit().putInt("pref.zoom", mapPosition.zoomLevel).apply();
        mapPrefs.edit().putLong("pref.lat", Double.doubleToLongBits(mapPosition.latLong.latitude)).apply();
        mapPrefs.edit().putLong("pref.lon", Double.doubleToLongBits(mapPosition.latLong.longitude)).apply();
    }

    /**
     * Parses "#"-separated placemark lines of exactly eight fields, where fields 5 to 7 must parse
     * as doubles. Other lines are logged and skipped. Each placemark gets a key not yet used in
     * mPlaceMarks and a marker. Then the route placemarks are loaded: without a Bundle a
     * RouteIndex is built in the background first, otherwise route_index.txt is read directly.
     */
    private void restorePlacemarks(ArrayList<String> placemarkStrings, Bundle savedInstanceState){

        myLog.i("placemarkStrings.size() " + placemarkStrings.size());

        int id = 0;
        for (String poiString : placemarkStrings) {
            String[] poiArray = poiString.split("#");
            if(poiArray.length == 8){
                PlaceMark placeMark;
                try {
                    placeMark = new PlaceMark(
                            poiArray[0], poiArray[1],
                            poiArray[2], poiArray[3],
                            poiArray[4],
                            Double.parseDouble(poiArray[5]),
                            Double.parseDouble(poiArray[6]),
                            Double.parseDouble(poiArray[7]), getContext());
                } catch (NumberFormatException e) {
                    myLog.I("Invalid poi string: " + poiString);
                    continue;
                }
                String sKey = String.format("%s%s%s", placeMark.dbName, ".", placeMark.dbId);
                // The int in field 4 seeds the search for a free key. For example, if "db.7" is
                // taken the loop tries "db.6", then "db.5", and so on.
                id = Integer.parseInt(poiArray[4]);
                // count the id down until the key is unique
                while (mPlaceMarks.containsKey(sKey)){
                    myLog.i("duplicate sKey " + sKey + " " + placeMark.getName() + " " + mPlaceMarks.get(sKey).getName());
                    id--;
                    sKey = String.format("%s%s%d", placeMark.dbName, ".", id);
                }
                // The placemark's dbId is set to match the key it is stored under, so later
                // lookups by dbName and dbId find this entry.
                placeMark.dbId = String.valueOf(id);
                createPlaceMark(placeMark, (byte)12);
                mPlaceMarks.put(sKey, placeMark);
            }else{
                myLog.I("Invalid poi string: " + poiString);
            }
        }

        // A RouteIndex is constructed in doInBackground, off the main thread. onPostExecute then
        // reads route_index.txt on the main thread, where markers can be added to the map.
        if(savedInstanceState == null) {
            BackgroundTask backgroundTask = new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask() {
                @Override
                public void onPostExecute() {
                    myLog.i("");
                    mbRoutePlacemarksFound = initRouteIndex();
                }
            }) {
                @Override
                public void doInBackground() {
                    super.doInBackground();
                    new RouteIndex(Map2dFragment.this.getContext());
                }
            };
            backgroundTask.execute();
        }else{
            mbRoutePlacemarksFound = initRouteIndex();
        }
    }

    /**
     * Reads route_index.txt from the cache directory, one route placemark per line. Each line has
     * four "#"-separated fields, with latitude and longitude in fields 2 and 3, and each gets a
     * marker. All route placemarks are then shown or hidden according to
     * "pref.show.route.placemarks". Returns true if at least one line was loaded, and false if the
     * file is missing.
     */
    private boolean initRouteIndex(){

        int count = 0;
        File routeIndexFile = new File(getContext().getCacheDir(), "route_index.txt");
        if(routeIndexFile.exists()) {
            try {
                FileInputStream indexFileInputStream = new FileInputStream(routeIndexFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(indexFileInputStream));
                String poiString = reader.readLine();
                while (poiString != null) {
                    String[] poiArray = poiString.split("#");
                    // Lines with any other field count are logged and skipped, so they do not
                    // count toward the result.
                    if(poiArray.length == 4){
                        PlaceMark placeMark = new PlaceMark(
                                poiArray[0], poiArray[1],
                                poiArray[1], "dbDummy",
                                poiArray[0],
                                Double.parseDouble(poiArray[2]),
                                Double.parseDouble(poiArray[3]),
                                0d, getContext());
                        String sKey = String.format("%s%s%s", placeMark.dbName, ".", placeMark.dbId);
                        createPlaceMark(placeMark, (byte)12);
                        mPlaceMarks.put(sKey, placeMark);
                        count++;
                    }else{
                        myLog.I("Invalid route/placemark string: " + poiString);
                    }
                    poiString = reader.readLine();
                }
                reader.close();
                indexFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The visibility setting applies to every placemark with category "ROUTE_", not only to
        // the ones just read.
        boolean bShow = PreferenceManager.getDefaultSharedPreferences(getContext())
                            .getBoolean("pref.show.route.placemarks", true);
        showRoutePlaceMarks(bShow);

        return count > 0;
    }

    /**
     * This is called on every onResume. The scale bar first gets its 16 dp margin, and
     * setBottomMargin later adds a panel offset to it. The keep-screen-on flag is only switched on
     * here; the options menu switches it off.
     */
    void setMapViewOptions() {

        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        mapView.getMapScaleBar().setMarginVertical((int)(16 * mDensity));
        setMapScaleBar();
        mapView.setBuiltInZoomControls(false);

        mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if(preferences.getBoolean("setting.geogrid.on", false)) {
            createGeographicalGrid();
        }
        if(preferences.getBoolean("setting.keep.screen.on", false)) {
            mRootView.setKeepScreenOn(true);
        }
    }

    void setMapScaleBar(){

        if(gbMetric) {
            AndroidUtil.setMapScaleBar(mapView, MetricUnitAdapter.INSTANCE, null);
        }else {
            AndroidUtil.setMapScaleBar(mapView, ImperialUnitAdapter.INSTANCE, null);
        }
    }

    /**
     * Builds the tile renderer layer, moves the map to mapCenter, applies the route placemark
     * visibility and refreshes the list of available tiles. onResume calls it with mOpenPosition
     * or with the stored start position.
     */
    protected void createMapLayers(MapPosition mapCenter) {
        byte maxZoomLevel = 5;
        createMapRendererLayer(maxZoomLevel);
        mapView.getModel().mapViewPosition.setMapPosition(mapCenter);

        boolean bShow = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("pref.show.route.placemarks", true);
        showRoutePlaceMarks(bShow);

        getAvailableTiles();
    }

    /**
     * Rebuilds the tile layer for the current map: it reuses or creates the tile cache, collects
     * the data stores and sets the render theme. It then swaps the layer in at index 0.
     */
    void createMapRendererLayer(byte maxZoomLevel) {

        myLog.i("maxZoom " + maxZoomLevel);

        // The cache directory is named after the theme, so cached tiles of one theme are never
        // shown with another.
        if (this.mapRendererTileCache == null) {
            String[] renderTheme = requireContext().getResources().getStringArray(R.array.render_themes);
            String cacheDirectoryName = renderTheme[mPrefRender];
            this.mapRendererTileCache =
                    AndroidUtil.createTileCache(requireContext(), cacheDirectoryName,
                            mapView.getModel().displayModel.getTileSize(), 1.0F,
                            mapView.getModel().frameBufferModel.getOverdrawFactor());
            myLog.i("getOverdrawFactor " + mapView.getModel().frameBufferModel.getOverdrawFactor());
        }

        //if the map folder changes remove all cached tiles
        SharedPreferences mapPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The stored path is compared with the current folder. On the first run the default ""
        // always differs, so the cache is purged once and the path recorded.
        String path = mapPrefs.getString("map.cached.path", "");
        if(!path.equals(mMapFolder.getPath())){
            mapRendererTileCache.purge();
            SharedPreferences.Editor editor = mapPrefs.edit();
            editor.putString("map.cached.path", mMapFolder.getPath());
            editor.apply();
        }

        // RETURN_ALL makes the data store merge the data of every store added to it. These are the
        // main map, tiles added later by addMap, a contour-line map and the land polygon maps.
        MultiMapDataStore mapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);

        // A result of 0 (an unreadable file) shows an alert. A result of -1 (a missing file) was
        // already reported by a toast inside addLayerMaps. In both cases the layer is still
        // created with whatever stores could be added.
        int iRet = addLayerMaps(mapDataStore);
        if(iRet == 0){

            myLog.i(getString(R.string.map_corrupt, mMapName));
            BopfAlert bopfAlert = new BopfAlert();
            Bundle bundle = new Bundle();
            bundle.putString("arg.alert.title", getString(R.string.map_corrupt, mMapName));
            bundle.putInt("arg.alert.icon", R.drawable.ic_baseline_error_24);
            bopfAlert.setArguments(bundle);
            bopfAlert.show(getChildFragmentManager(), BopfAlert.class.getSimpleName());
        }else{
            // Only a tile map that loaded is recorded, so askForAddMap and the add-map button
            // never offer the current map again.
            if(!mLoadedTile_Names.contains(mMapName)) {
                if(!mMapName.equalsIgnoreCase("world") &&
                    !Const.COUNTRY_MAPS.contains(mMapName))
                        mLoadedTile_Names.add(mMapName);
            }
        }
        TileRendererLayer tileRendererLayer = new TileRendererLayer(this.mapRendererTileCache, mapDataStore,
                mapView.getModel().mapViewPosition, true, true, false,
                AndroidGraphicFactory.INSTANCE){

            @Override
            public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {

                // The context menu opens for the map centre, not for tapLatLong.
                LatLong latLong = mapView.getModel().mapViewPosition.getMapPosition().latLong;
                showMapContextBotMenu(latLong);

                return super.onLongPress(tapLatLong, layerXY, tapXY);
            }

            @Override
            public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {

                // Taps that no overlay above this bottom layer consumed arrive here and bring the
                // sidebar back for the tapped point.
                setControlsVisible(tapLatLong);

                return super.onTap(tapLatLong, layerXY, tapXY);
            }
        };

        // These stores are added after the layer object exists but before it goes on the map. The
        // layer holds the same MultiMapDataStore, so its first render already includes them.
        addLayerColiMaps(mapDataStore);
        ExternalRenderTheme externalRenderTheme = getExternalTheme(mPrefRender);
        // With no theme for mPrefRender, the built-in render_contrast/render.xml under
        // files/renderthemes is used. If that file is missing too, externalRenderTheme stays null.
        if(externalRenderTheme == null) {
            File renderThemeFolder = new File(getContext().getFilesDir(), "renderthemes");
            File dayRenderTheme = new File(renderThemeFolder, "render_contrast");
            File defaultRenderTheme = new File(dayRenderTheme, "render.xml");
            try {
                externalRenderTheme = new ExternalRenderTheme(defaultRenderTheme);
            } catch (FileNotFoundException e) {
                myLog.I(e.getMessage());
                e.printStackTrace();
            }
        }
        tileRendererLayer.setXmlRenderTheme(externalRenderTheme);
        addLayerLandPolygons(mapDataStore);
        // Every resume builds the layer again: the one of the previous resume is replaced.
        Layers layers = this.mapView.getLayerManager().getLayers();
        if (layers.size() > 0 && layers.get(0) instanceof TileRendererLayer) {
            Layer oldLayer = layers.get(0);
            layers.remove(oldLayer);
            oldLayer.onDestroy();
        }
        // Index 0 keeps the tiles below every overlay that was added earlier, such as routes and
        // placemarks restored in onCreateView.
        this.mapView.getLayerManager().getLayers().add(0, tileRendererLayer);
    }

    /**
     * Offers to merge the tile under latLong into the current map, with the tile name from
     * Utils.getTileName. A tile that is already loaded is skipped without a dialog. The positive
     * button calls addMap, which checks again.
     */
    private void askForAddMap(LatLong latLong){

        String mapName = Utils.getTileName(latLong.latitude, latLong.longitude);
        if(mLoadedTile_Names.contains(mapName)){
            myLog.i(mapName + " is already loaded");
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.add_map_title, mapName));
        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.add_map_msg, mMapName));
        // On pressing the checkmark button
        alertDialog.setPositiveButton(getString(R.string.uc_checkmark), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                addMap(mapName);
            }
        });
        alertDialog.setNegativeButton(getString(R.string.uc_close), null);
        alertDialog.show();
    }

    /**
     * Adds <mapName>.map from mMapFolder to the data store of the layer at index 0, which must be
     * the TileRendererLayer. A missing or unreadable file is only logged.
     */
    private void addMap(final String mapName){

        if(mLoadedTile_Names.contains(mapName)){
            myLog.i(mapName + " is already loaded");
            return;
        }
        // The cast relies on createMapRendererLayer having put the tile layer at index 0 during
        // onResume.
        TileRendererLayer mapRendererLayer0 = (TileRendererLayer) mapView.getLayerManager().getLayers().get(0);
        MultiMapDataStore mapDataStore = (MultiMapDataStore) mapRendererLayer0.getMapDataStore();

        File mapPath = new File(mMapFolder, mapName + ".map");
        if(mapPath.exists()) {
            try {
                MapFile mapFile = new MapFile(mapPath);
                logMapInfo(mapFile.getMapFileInfo());
                mapDataStore.addMapDataStore(mapFile, false, false);
                BackgroundTask backgroundTask = new BackgroundTask(getActivity(),
                        new BackgroundTask.InfaBackgroundTask() {
                            @Override
                            public void onPostExecute() {

                                myLog.i("mapName " + mapName + " added");
                                mapView.getLayerManager().redrawLayers();
                                mLoadedTile_Names.add(mapName);
                            }
                        }) {
                    @Override
                    public void doInBackground() {

                        super.doInBackground();
                        // Cached tiles were rendered without the new data, so the cache is purged
                        // in the background. Only afterwards does onPostExecute redraw the layers
                        // and mark the tile as loaded.
                        mapRendererLayer0.getTileCache().purge();
                    }
                };
                backgroundTask.execute();
            } catch (MapFileException e) {
                    myLog.I(e.getLocalizedMessage());
            }
        }else{
            myLog.I(mapPath.getPath() + " not found ");
        }
    }

    /**
     * @return -1 mapfile not found
     *         0 mapfile could not be read
     *         1 file found
     */
    private int addLayerMaps(MultiMapDataStore mapDataStore) {

        int res = 1;
        File mapPath = new File(mMapFolder, mMapName + ".map");
        if (mapPath.exists()) {
            try {
                MapFile mapFile = new MapFile(mapPath);
                logMapInfo(mapFile.getMapFileInfo());
                mapDataStore.addMapDataStore(mapFile, false, false);
            } catch (MapFileException e) {
                myLog.I(e.getLocalizedMessage());
                res = 0;
            }
        } else {

            // The missing file is reported by a toast here, so createMapRendererLayer only shows
            // its alert for a result of 0.
            String sMsg = getString(R.string.mapfile_not_found, mapPath.getPath());
            Toast.makeText(getContext(), sMsg, Toast.LENGTH_LONG).show();
            myLog.I(sMsg);
            res = -1;
        }
        return res;
    }

    /**
     * This only builds a log text. The file size is in whole MB by integer division, so 5,500,000
     * bytes gives 5 MB. The text adds the map date, bounding box, start position and, for tile
     * maps, the towns CityQuery returns for the bounding box.
     */
    private void logMapInfo(MapFileInfo mInfo) {

        StringBuilder sb = new StringBuilder();
        sb.append(mMapName).append("\n");
        sb.append(getString(R.string.file_size)).append(": ")
                .append((mInfo.fileSize / (1024 * 1024))).append(" MB \n");
        sb.append(getString(R.string.map_date)).append(": ")
                .append(DateUtils.formatDateTime(getContext(), mInfo.mapDate, DateUtils.FORMAT_ABBREV_MONTH)).append("\n");
        if (mInfo.boundingBox != null) {
            sb.append(getString(R.string.bounding_box)).append(": ")
                    .append(mInfo.boundingBox.toString())
                    .append("\n");
        }
        if (mInfo.startPosition != null) {
            sb.append(getString(R.string.start_position)).append(": ")
                    .append(mInfo.startPosition.toString())
                    .append("\n");
        }
        if(!mMapName.equalsIgnoreCase("world") &&
                !Const.COUNTRY_MAPS.contains(mMapName)) {

            CityQuery cityQuery = new CityQuery(getContext());
            ArrayList<String> cityArray = cityQuery.getBiggestTownsArrayBbox(mInfo.boundingBox, 3);
            cityQuery.close();
            if (cityArray != null && !cityArray.isEmpty()) {
                for (String s : cityArray) {
                    sb.append(s);
                    sb.append("\n");
                    myLog.i(s);
                }
            }
        }
        myLog.i(sb.toString());
    }

    /**
     * Adds the separate contour-line map coli/<name>_coli.map to the data store for a tile map.
     * This only happens when the map database has exactly one entry for the tile and that entry
     * has no built-in contour lines. World and country maps never get one.
     */
    private void addLayerColiMaps(MultiMapDataStore dataStore) {
        if (mMapName.equalsIgnoreCase("world")) return;
        if (Const.COUNTRY_MAPS.contains(mMapName)) return;
        MapQuery mapQuery = new MapQuery(getContext());
        ArrayList<MapAttributes> mapAttributes = mapQuery.getSmallTile(mMapName);
        mapQuery.close();
        // Zero entries or several entries both mean the tile cannot be decided, so no contour-line
        // map is added.
        if ((mapAttributes == null) || (mapAttributes.size() != 1)) {
            myLog.I(mMapName + " not found in map database");
            return;
        }
        if (mapAttributes.get(0).hasContourlines) { // If map has internal countour lines, coli map is not needed
            myLog.i(mMapName + " has internal countourlines");
            return;
        }
        String sColiFolder = mMapFolder.getPath() + File.separator + "coli";
        File coliMap = new File(sColiFolder, mMapName + "_coli.map");
        myLog.i(coliMap.getPath() + " " + coliMap.exists());
        if (coliMap.exists()) {
            dataStore.addMapDataStore(new MapFile(coliMap), false, false);
            myLog.i(coliMap.getPath() + " found");
        } else {
            myLog.I(coliMap.getPath() + " not found");
        }
    }

    /**
     * Slides the sidebar in and posts a slide-out by its own width 6 s later. Every call posts its
     * own slide-out, so after several quick taps the sidebar leaves 6 s after the earliest one.
     */
    void setControlsVisible(LatLong center) {
        // Make mapAddMap Fab visible, when the center lies on an available tile that is not loaded yet
        if ((mMapName.equalsIgnoreCase("world"))
                || (Const.COUNTRY_MAPS.contains(mMapName))) {
            mLlSideBar.findViewById(R.id.map_addmap_fab).setVisibility(View.GONE);
        } else {
            String sTileName = Utils.getTileName(center.latitude, center.longitude);
            // Example: on tile map "a", with tile "b" available and not loaded, tapping inside "b"
            // shows the add-map button. Tapping inside "a" hides it.
            if (((!sTileName.equalsIgnoreCase(mMapName))
                    && (mAvailableTile_Names.contains(sTileName))
                    && (!(mLoadedTile_Names.contains(sTileName))))) {
                mLlSideBar.findViewById(R.id.map_addmap_fab).setVisibility(View.VISIBLE);
            } else {
                mLlSideBar.findViewById(R.id.map_addmap_fab).setVisibility(View.GONE);
            }
        }
        mLlSideBar.setVisibility(View.VISIBLE);
        mLlSideBar.animate().translationX(0);
        // Sliding by getWidth moves the sidebar fully out of view to the right edge, where a later
        // call brings it back with translationX(0).
        mLlSideBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLlSideBar.animate().translationX(mLlSideBar.getWidth());
            }
        }, 6000L);
    }

    /**
     * Wires the sidebar buttons. The navigation button opens the start/stop dialog for the map
     * centre. The route button frames the current route and opens its menu. The add-map button
     * asks to merge the tile under the centre.
     */
    void initSideBar() {
        mLlSideBar = mRootView.findViewById(R.id.ll_map_sidebar);
        // FAB sidebar
        FloatingActionButton zoomInFab = mLlSideBar.findViewById(R.id.map_zoom_in_fab);
        zoomInFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapView.getModel().mapViewPosition.zoomIn();
            }
        });
        FloatingActionButton zoomOutFab = mLlSideBar.findViewById(R.id.map_zoom_out_fab);
        zoomOutFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapView.getModel().mapViewPosition.zoomOut();
            }
        });
        FloatingActionButton navFab = mLlSideBar.findViewById(R.id.map_nav_fab);
        navFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askForStartStop(getCenter());
            }
        });
        FloatingActionButton routeFab = mLlSideBar.findViewById(R.id.map_routes_fab);
        routeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a visible route the route button only shows a toast.
                PolylineNamed polyLine = getVisiblePolyline();
                if (polyLine != null) {
                    zoomToRoute(polyLine.getLatLongsH());
                    showRouteBotMenu(polyLine);
                } else {
                    Toast.makeText(getContext(), getString(R.string.no_route_in_map), Toast.LENGTH_LONG).show();
                }
            }
        });
        FloatingActionButton addMapFab = mLlSideBar.findViewById(R.id.map_addmap_fab);
        addMapFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askForAddMap(getCenter());
            }
        });
    }

    /**
     * Parses every KML trip and joins their points in order into one route without instructions,
     * named sLoadedTripName. At least one trip must yield a point, because loadRouteLll and the
     * stored start position both read lll.get(0).
     */
    private void loadExtraTrips(String[] extraTrips, String sLoadedTripName) throws IOException {
        ArrayList<LatLongH> lll = new ArrayList<>();
        for (String sExtraTrip : extraTrips) {
            PolylineNamed polyLine = com.nornerex.map2d.utils.Utils.kmlString2PolyLine(sExtraTrip, getContext());
            if (polyLine != null) {
                lll.addAll(polyLine.getLatLongsH());
            }
        }
        mLastRouteName = sLoadedTripName;
        loadRouteLll(lll, false, false, null);
        // onResume centres the map on the stored start position.
        saveStartPos(new MapPosition(lll.get(0), getStartPos().zoomLevel));
    }

    /**
     * This is the central way to draw a route. It removes the previous route layers, makes sure a
     * name exists, builds the styled polyline with its instructions and adds it to the map and to
     * routeLayerGroup. bShowRouteTracking calls initRouteTracking, which closes an open tracking
     * panel instead of opening one. When bZoom is false the list must not be empty, because the
     * map is centred on its first point.
     */
    private void loadRouteLll(ArrayList<LatLongH> lll, boolean bShowRouteTracking, boolean bZoom, ArrayList<AlminavInstruction> instructionList) {
        removeGraphLayers();
        // Create routeName, when no sentName is given
        if ((mLastRouteName == null) || (mLastRouteName.isEmpty())) {
            // The MMdd_HHmmss pattern makes the generated name "_route_" followed by month, day,
            // hours, minutes and seconds as digits.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMdd_HHmmss", Locale.ENGLISH);
            String stringDate = simpleDateFormat.format(System.currentTimeMillis());
            mLastRouteName = "_route_" + stringDate;
        }
        myLog.i("mLastRouteName " + mLastRouteName);

        // The polyline style comes from the preferences in createPolyLine, and taps on the line go
        // to handleRouteTap.
        PolylineNamed polyline = createPolyLine(mLastRouteName, lll, instructionList);
        routeLayerGroup.add(polyline);
        mapView.getLayerManager().getLayers().add(polyline, true);

        if (bShowRouteTracking) {
            initRouteTracking(polyline);
        }
        if (bZoom) {
            zoomToRoute(lll);
        } else {
            // Without zooming, the map only recentres on the first point and keeps its zoom level.
            mapView.getModel().mapViewPosition.setCenter(lll.get(0));
        }
    }

    /**
     * Saves a snapshot of the map view as <cache>/<route>.jpg, with the route data in its EXIF
     * fields. baldiRoutePreview and copyPreviewImage look for this same file name later.
     */
    private void createRoutePreview(List<LatLongH> lll, String sRouteName, String sInstructions) {
        myLog.i("routeName " + sRouteName);
        Context context = getContext();
        String appCacheDir = context.getCacheDir().getPath();
        File picFile = new File(appCacheDir, sRouteName + ".jpg");
        myLog.i("picFile " + picFile.getPath());
        android.graphics.Bitmap bmp = getBitmapFromMapView();
        saveRoutePreview(bmp, lll, sRouteName, picFile, sInstructions);
    }

    /**
     * Toggles the GPS values panel. The speedmeter is closed first. Then an open values panel is
     * closed, or a new one is added to gpsvalues_container with slide animations.
     */
    private void initGpsValues() {
        if (mPopfSpeed != null) dismissPopfSpeed();

        if (mPopfGpsValues != null) {
            dismissPopfGpsValues();
        } else {
            mPopfGpsValues = new PopfGpsValues();
            mPopfGpsValues.setCallBacks(mInfaGpsValues);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.gpsvalues_container, mPopfGpsValues, PopfGpsValues.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

    /**
     * Draws the line from the deviated route point to the map centre. The polyline is created and
     * added once, then reused by clearing and refilling its two points.
     */
    private void drawRouteDeviationLine(LatLongH latLongDeviation) {
        if (mRouteDeviationPoli == null) {
            Paint polyLine2DPaint = com.nornerex.map2d.utils.Utils.createPaint(android.graphics.Color.RED, 1, Style.STROKE);
            polyLine2DPaint.setDashPathEffect(new float[]{10, 20});
            polyLine2DPaint.setStrokeWidth(6);
            mRouteDeviationPoli = new Polyline(polyLine2DPaint, AndroidGraphicFactory.INSTANCE);
            mapView.getLayerManager().getLayers().add(mRouteDeviationPoli);
        }
        mRouteDeviationPoli.clear();
        mRouteDeviationPoli.addPoint(latLongDeviation);
        mRouteDeviationPoli.addPoint(getCenter());
        mRouteDeviationPoli.requestRedraw();
    }

    /**
     * Works as a toggle: an open tracking panel is closed and no new one is created. Otherwise the
     * speedmeter is closed and the host is told mode 0. The new panel gets the route as KML, its
     * name, the root view height, the density and, if present, the instructions as JSON strings.
     */
    void initRouteTracking(PolylineNamed polyLine) {
        ArrayList<LatLongH> lll = polyLine.getLatLongsH();
        myLog.i("lll " + lll.size());
        if (mPopfSpeed != null) {
            dismissPopfSpeed();
            if (mInfaSpeedmeterMode != null)
                mInfaSpeedmeterMode.setMode(0);
        }

        if (mPopfRouteTracking != null) {
            dismissPopfRouteTracking();
        } else {
            mPopfRouteTracking = new PopfRouteTracking();
            Bundle bundle2Popf = new Bundle();
            String sLatLonTrips = Utils.llhToKmlString(lll, mLastRouteName, null);
            bundle2Popf.putString("extra.kmlString", sLatLonTrips);
            bundle2Popf.putString("extra.routeName", mLastRouteName);
            // The root height is taken at call time; before layout it is 0.
            int iHeight = mRootView.getHeight();
            bundle2Popf.putInt("extra.parentview.height", iHeight);
            bundle2Popf.putFloat("extra.density", mDensity);
            if (polyLine.hasInstructions()) {
                ArrayList<String> instructionStringList = new ArrayList<>();
                ArrayList<AlminavInstruction> navInstructions = polyLine.getAlminavInstructionList();
                // An instruction that fails to convert is logged and left out, so the list can be
                // shorter than the route's instructions.
                for (AlminavInstruction apInstruction : navInstructions) {
                    try {
                        instructionStringList.add(apInstruction.toJson());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        myLog.I(e.getMessage());
                    }
                }
                bundle2Popf.putStringArrayList("arg.instruction.strings.list", instructionStringList);
            }
            mPopfRouteTracking.setCallBacks(mInfaRouteTracking);
            mPopfRouteTracking.setArguments(bundle2Popf);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.routetracking_container, mPopfRouteTracking, PopfRouteTracking.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

    LatLong getCenter() {
        return mapView.getModel().mapViewPosition.getCenter();
    }

    /**
     * Opens the start/stop dialog for latLongEntered, showing the current start and stop and
     * whether routing and a route exist. Its callbacks set an end, recalculate, add a stop, reset,
     * or build a round course from the start to latLongEntered.
     */
    private void askForStartStop(final LatLong latLongEntered) {
        PolylineNamed polylineNamed = getVisiblePolyline();
        final BotDlgStartStop botDlgStartStop = new BotDlgStartStop(getContext(), mMapName, ghWrapper != null, polylineNamed != null, mStart_x, mStart_y, mStop_x, mStop_y);

        BotDlgStartStop.InfaStartStop infaStartStop = new BotDlgStartStop.InfaStartStop() {
            @Override
            public void recalc() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                String sVehicle = prefs.getString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE));
                myLog.i("sVehicle " + sVehicle);
                // Vehicle 3 and the world map get a beeline instead of a routed graph
                if ((ghWrapper != null)
                        && (!(mMapName.equalsIgnoreCase("world")))
                        && (!(sVehicle.equalsIgnoreCase(String.valueOf(Const.Vehicle.AIRPLANE))))) {
                    // calcGraph passes the visible route's instruction list on to the new
                    // calculation, so clearing it here keeps the old instructions out of the
                    // recalculated route.
                    PolylineNamed polyline = getVisiblePolyline();
                    if (polyline != null)
                        polyline.setInstructions(null);
                    if (mPopfRouteTracking != null)
                        mPopfRouteTracking.setAlminavInstructionList(null);
                    calcGraph(null, true).execute();
                } else {
                    calcBeeline(null);
                }
            }

            @Override
            public void stopEntered() {
                setStopLatLon(latLongEntered, true);
            }

            @Override
            public void startEntered() {
                setStartLatLon(latLongEntered, true);
            }

            @Override
            public void addStop() {
                if (getVisiblePolyline() != null) {
                    addRouteStop(latLongEntered);
                    botDlgStartStop.dismiss();
                } else {
                    Toast.makeText(getContext(), getString(R.string.no_valid_route), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void reset() {
                removeGraphLayers();
                dismissPopfRouteTracking();
                resetStartStop();
            }

            @Override
            public void roundCourse() {
                botDlgStartStop.dismiss();
                ArrayList<LatLongH> lll = Utils.createPolygon(mStart_y, mStart_x, latLongEntered.latitude, latLongEntered.longitude);
                if ((ghWrapper == null) || (ghWrapper.getVehicle() == Const.Vehicle.AIRPLANE)) {
                    recalcRoute(lll);
                } else {
                    toggleBotSheetWorks(getString(R.string.routcalcstarted), false, 0, true);
                    // The current orientation is read before calcRoundCourse locks it, so the last
                    // leg can restore it.
                    int prevOrientation = requireActivity().getRequestedOrientation();
                    calcRoundCourse(lll, new ArrayList<LatLongH>(), new ArrayList<AlminavInstruction>(), 0, 8, prevOrientation);
                }
            }
        };

        botDlgStartStop.setInfaStartStop(infaStartStop);
        botDlgStartStop.show();
    }

    private void recalcRoute(ArrayList<LatLongH> original_lllh) {
        ArrayList<LatLongH> lll = new ArrayList<>();
        // Take roughly 8 support points of the original route (every point of a shorter one)
        int step = Math.max(1, original_lllh.size() / 8);
        int ix = 0;
        // Trace for 100 points, where step is 12. Points 0, 12, …, 84 are taken, and the loop
        // stops at 96, which is not below 100 - 6 = 94. The last point, 99, is added after the
        // loop. The do-while needs a list with at least one point.
        do {
            lll.add(original_lllh.get(ix));
            ix += step;
            myLog.i(ix + "/" + original_lllh.size());
        } while (ix < original_lllh.size() - step * 0.5);
        lll.add(original_lllh.get(original_lllh.size() - 1));

        ix = 0;
        ArrayList<LatLongH> lll2 = new ArrayList<>();
        // The ++ix inside the call joins point ix with ix+1 and advances the loop in the same
        // step.
        while (ix < lll.size() - 1) {
            lll2.addAll(Utils.createBeeline(lll.get(ix), lll.get(++ix)));
        }
        loadRouteLll(lll2, false, true, null);
    }

    // recalcRoute() supports tiled route calculation
    private void recalcRoute(final ArrayList<LatLongH> original_lllh, ArrayList<LatLongH> lll_hopper,
                             ArrayList<AlminavInstruction> instructionList_hopper, final int ix, final int route_delta, final int prevOrientation) {
        // Each segment runs from where the previous one ended. For 100 points and route_delta 8,
        // delta$ is 12: segment 0 runs from index 0 to 12 and the last one, 7, from 84 to 99.
        int delta$ = (original_lllh.size()) / route_delta;
        // Calculates leg ix of a route split into route_delta graph legs. It sets start and stop
        // to the leg's ends, runs BackgroundGraphHopper with the route built so far, and its
        // onPostExecute starts leg ix+1 from the newly drawn route until the last leg. Tracking
        // opens only with the last leg.
        myLog.i("original_lllh.size() " + original_lllh.size() + " segments " + ix + " delta$ " + delta$);
        int start = delta$ * ix;
        myLog.i("start " + start);
        // The last leg ends on the final point, so the points left over by the integer division
        // are still covered.
        int stop = (ix == route_delta - 1) ? original_lllh.size() - 1 : delta$ * (ix + 1);
        myLog.i("stop " + stop);
        mStart_y = original_lllh.get(start).latitude;
        mStart_x = original_lllh.get(start).longitude;
        mStop_y = original_lllh.get(stop).latitude;
        mStop_x = original_lllh.get(stop).longitude;

        // The orientation stays locked across the whole chain of background legs. The last leg
        // restores it, unless it was already locked before the chain started.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // lll_hopper and instructionList_hopper carry the points and instructions built so far,
        // and the task appends the new leg to them.
        BackgroundGraphHopper backgroundGraphHopper = new BackgroundGraphHopper(getActivity(),
                mStart_y, mStart_x, mStop_y, mStop_x, lll_hopper, false, ix == route_delta - 1, instructionList_hopper) {
            // The combined route is read back from the map, which the task's posted loadRouteLll
            // replaced. Progress counts finished legs: after leg 3 of 8 it is 3*100/8 = 37.
            @Override
            public void onPostExecute() {
                myLog.i("onPostExecute");
                PolylineNamed polyline = getVisiblePolyline();
                if (isAdded() && (polyline != null)) {
                    ArrayList<AlminavInstruction> newInstructionList = polyline.getAlminavInstructionList();
                    ArrayList<LatLongH> latLonsHeights = polyline.getLatLongsH();
                    myLog.i("segments " + ix + " newInstructionList " + newInstructionList.size());
                    if (ix < route_delta - 1) {
                        if (newInstructionList.size() > 0) {
                            // Sign 5 marks the end of a segment as a via point
                            newInstructionList.get(newInstructionList.size() - 1).setSign(5, getContext());
                        }
                        recalcRoute(original_lllh, latLonsHeights, newInstructionList, ix + 1, route_delta, prevOrientation);
                        setBotSheetWorksProgress(ix * 100 / route_delta);
                    } else {
                        if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                            requireActivity().setRequestedOrientation(prevOrientation);
                        }
                        String sDistance = Utils.formatDist(Utils.calcDistMeter(latLonsHeights), gbMetric);
                        toggleBotSheetWorks(sDistance, true, 3000, true);
                    }
                } else {
                    if (!isAdded()) myLog.I(getString(R.string.fragment_not_added));
                    myLog.I("getVisiblePolyline() == null " + (getVisiblePolyline() == null));
                }
            }
        };
        backgroundGraphHopper.execute();
    }

    /**
     * Chains graph legs like the tiled recalcRoute, but leg ix runs from polygon point ix to point
     * ix+1. The legs therefore read indices 0 to route_delta, so with 8 sides the polygon needs at
     * least 9 points. The map recentres on the start of each new leg.
     */
    private void calcRoundCourse(final ArrayList<LatLongH> original_lllh, ArrayList<LatLongH> lll_hopper,
                                 ArrayList<AlminavInstruction> instructionList_hopper, final int ix, final int route_delta, final int prevOrientation) {
        mStart_y = original_lllh.get(ix).latitude;
        mStart_x = original_lllh.get(ix).longitude;
        mStop_y = original_lllh.get(ix + 1).latitude;
        mStop_x = original_lllh.get(ix + 1).longitude;

        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        BackgroundGraphHopper backgroundGraphHopper = new BackgroundGraphHopper(getActivity(),
                mStart_y, mStart_x, mStop_y, mStop_x, lll_hopper, false, ix == route_delta - 1, instructionList_hopper) {
            @Override
            public void onPostExecute() {
                myLog.i("onPostExecute");
                PolylineNamed polyline = getVisiblePolyline();
                if (isAdded() && (polyline != null)) {
                    ArrayList<AlminavInstruction> newInstructionList = polyline.getAlminavInstructionList();
                    ArrayList<LatLongH> latLonsHeights = polyline.getLatLongsH();
                    myLog.i("segment " + ix + " newInstructionList " + newInstructionList.size());
                    if (ix < route_delta - 1) {
                        if (newInstructionList.size() > 0) {
                            // Sign 5 marks the end of a segment as a via point
                            newInstructionList.get(newInstructionList.size() - 1).setSign(5, getContext());
                        }
                        calcRoundCourse(original_lllh, latLonsHeights, newInstructionList, ix + 1, route_delta, prevOrientation);
                        setBotSheetWorksProgress(ix * 100 / route_delta);
                        mapView.getModel().mapViewPosition.setCenter(new LatLong(mStart_y, mStart_x));
                    } else {
                        if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                            requireActivity().setRequestedOrientation(prevOrientation);
                        }
                        String sDistance = Utils.formatDist(Utils.calcDistMeter(latLonsHeights), gbMetric);
                        toggleBotSheetWorks(sDistance, true, 3000, true);
                    }
                } else {
                    if (!isAdded())
                        myLog.I(getString(R.string.fragment_not_added));
                    myLog.I("getVisiblePolyline() == null " + (getVisiblePolyline() == null));
                }
            }
        };
        backgroundGraphHopper.execute();
    }

    /**
     * Extends the current route: the old stop becomes the start, latLong becomes the new stop, and
     * the new leg is appended to the visible route's points. In routing mode the new stop is first
     * snapped to the nearest graph edge. Without a route the leg starts from an empty list.
     */
    private void addRouteStop(LatLong latLong){
        PolylineNamed pln = getVisiblePolyline();
        ArrayList<LatLongH> lll = new ArrayList<>();
        if (pln != null)
            lll = pln.getLatLongsH();

        String vehicle = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE));
        if (ghWrapper == null || mMapName.equalsIgnoreCase("world")|| vehicle.equalsIgnoreCase(String.valueOf(Const.Vehicle.AIRPLANE))){
            mStart_x = mStop_x;
            mStart_y = mStop_y;
            mStop_x = latLong.longitude;
            mStop_y = latLong.latitude;
            calcBeeline(lll);
        }
        else{
            mStart_x = mStop_x;
            mStart_y = mStop_y;
            myLog.i("mStart " + mStart_x + " " + mStart_y);
            LatLongH snappedLL =  ghWrapper.getClosestEdge(latLong.latitude, latLong.longitude);
            mStop_x = snappedLL.longitude;
            mStop_y = snappedLL.latitude;
            myLog.i("mStop " + mStop_x + " " + mStop_y);
            calcGraph(lll, true).execute();
        }
    }

    /**
     * Sets the start. When routing is possible it is snapped to the nearest graph edge and the map
     * centres on it; otherwise latLong is used as given. A tappable green circle marks the start
     * and reopens the start/stop dialog. If the stop is already set, a beeline or graph route is
     * calculated at once.
     */
    private void setStartLatLon(LatLong latLong, boolean bZoom) {
        myLog.i(latLong.toString());
        // The radius is 8 dp in pixels, so density 2 gives 16 px.
        float radius_px = 8*mDensity;

        String vehicle = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE));
        if (ghWrapper == null || mMapName.equalsIgnoreCase("world") || vehicle.equalsIgnoreCase(String.valueOf(Const.Vehicle.AIRPLANE))){
            mStart_x = latLong.longitude;
            mStart_y = latLong.latitude;
        }
        else{
            LatLongH snappedLL =  ghWrapper.getClosestEdge(latLong.latitude, latLong.longitude);
            mStart_x = snappedLL.longitude;
            mStart_y = snappedLL.latitude;
            myLog.i("mStart " + mStart_x + " " + mStart_y);
            mapView.setCenter(snappedLL);
        }

        FixedPixelCircle circle = new FixedPixelCircle(new LatLong(mStart_y, mStart_x), radius_px,
                com.nornerex.map2d.data.Const.FILL_GREEN, com.nornerex.map2d.data.Const.STROKE_BLACK) {
            @Override
            public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {

                if (this.contains(layerXY, tapXY)) {
                    askForStartStop(tapLatLong);
                    return true;
                }
                else
                    return super.onTap(tapLatLong, layerXY, tapXY);
            }};
        mapView.getLayerManager().getLayers().add(circle, true);
        routeLayerGroup.add(circle);

        myLog.i("mStop " + mStop_x + " " + mStop_y);
        // The stop counts as set only when both of its coordinates are non-zero.
        if (mStop_y != 0 && mStop_x != 0){
            if (ghWrapper == null || mMapName.equalsIgnoreCase("world") || vehicle.equalsIgnoreCase(String.valueOf(Const.Vehicle.AIRPLANE)))
                calcBeeline(null);
            else
                calcGraph(null, bZoom).execute();
        }
    }

    /**
     * This mirrors setStartLatLon for the stop: the same snapping and the same immediate
     * calculation once the start exists, with a blue circle.
     */
    private void setStopLatLon(LatLong latLong, boolean bZoom) {
        myLog.i(latLong.toString());
        float radius_px = 8*mDensity;

        String vehicle = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE));
        if (ghWrapper == null || mMapName.equalsIgnoreCase("world") || vehicle.equalsIgnoreCase(String.valueOf(Const.Vehicle.AIRPLANE))){
            mStop_x = latLong.longitude;
            mStop_y = latLong.latitude;
        }
        else{
            LatLongH snappedLL =  ghWrapper.getClosestEdge(latLong.latitude, latLong.longitude);
            mStop_x = snappedLL.longitude;
            mStop_y = snappedLL.latitude;
            myLog.i("mStop " + mStop_x + " " + mStop_y);
            mapView.setCenter(snappedLL);
        }

        FixedPixelCircle circle = new FixedPixelCircle(new LatLong(mStop_y, mStop_x), radius_px,
                com.nornerex.map2d.data.Const.FILL_BLUE, com.nornerex.map2d.data.Const.STROKE_BLACK) {
            @Override
            public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                if (this.contains(layerXY, tapXY)) {
                    askForStartStop(tapLatLong);
                    return true;
                }
                else
                    return super.onTap(tapLatLong, layerXY, tapXY);
            }};
        mapView.getLayerManager().getLayers().add(circle, true);
        routeLayerGroup.add(circle);

        myLog.i("mStart " + mStart_x + " " + mStart_y);
        if (mStart_y != 0 && mStart_x != 0){
            if (ghWrapper == null || mMapName.equalsIgnoreCase("world") || vehicle.equalsIgnoreCase(String.valueOf(Const.Vehicle.AIRPLANE)))
                calcBeeline(null);
            else
                calcGraph(null, bZoom).execute();
        }
    }

    void initGraphHopper(){
        if (mMapName.equalsIgnoreCase("world"))
            return;

        // For folder "/maps" and map "abc" the graph folder is "/maps/abc3d-gh", with the suffix
        // attached directly to the name.
        String path = String.format("%s%s%s%s", mMapFolder.getPath(), File.separator, mMapName, "3d-gh");
        if (!mMapName.equalsIgnoreCase("world") && !new File(path).exists()) {
            myLog.I(getString(R.string.ghfolder_not_found, path));
            new android.app.AlertDialog.Builder(getContext())
                    .setMessage(getString(com.nornerex.core.R.string.ghfolder_failure, mMapName))
                    .show();
            return;
        }

        ghWrapper = new GhWrapper(getContext(), path, mMapName);
        Bundle args = new Bundle();
        args.putString("gh.path", path);
        // initLoader reuses a loader that already has this id. A graph loaded earlier is therefore
        // delivered to the new ghWrapper without loading it again.
        LoaderManager.getInstance(this).initLoader(Const.HOPPER_LOADER_ID, args, mHopperLoaderCallbacks);
    }

    /**
     * Walks R.array.render_themes and, at the entry for prefThemeId, reads the string resource
     * "RELPATH_<theme>". That path must split on the file separator into exactly two parts, a
     * folder and a file below files/renderthemes. The name and icon resources are only looked up
     * and logged. Returns null when the index is out of range, the path does not have two parts or
     * the file is missing.
     */
    private ExternalRenderTheme getExternalTheme(int prefThemeId){
        myLog.i("prefThemeId " + prefThemeId);
        File baseDir = new File(getContext().getFilesDir(), "renderthemes");
        int cnt = 0;

        String[] render_themes = getContext().getResources().getStringArray(R.array.render_themes);
        for (String theme: render_themes){
            myLog.i(theme);
            String strThemeName = "THEMENAME_" + theme;
            String strRelPath = "RELPATH_" + theme;
            String strDrawableName = "icon_" + theme.toLowerCase();

            int idString = getContext().getResources().getIdentifier(strThemeName, "string", getContext().getPackageName());
            if (idString == 0)
                myLog.I("String resource not found: " + strThemeName);
            int idRelPath = getContext().getResources().getIdentifier(strRelPath, "string", getContext().getPackageName());
            if (idRelPath == 0)
                myLog.I("String resource not found: " + strRelPath);
            int idDrawable = getContext().getResources().getIdentifier(strDrawableName, "drawable", getContext().getPackageName());
            if (idDrawable == 0)
                myLog.I("drawable resource not found: " + strDrawableName);

            if (prefThemeId == cnt){
                String[] path = getContext().getString(idRelPath).split(File.separator);
                if (path.length == 2){
                    File rt = new File(baseDir, path[0]);
                    rt = new File(rt, path[1]);
                    try {
                        return new ExternalRenderTheme(rt.getPath());
                    } catch (FileNotFoundException e) {
                        myLog.I(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            cnt++;
        }
        return null;
    }

    /**
     * Removes every route layer from the map and empties the group, so getVisiblePolyline returns
     * null afterwards. It does nothing before the map view exists.
     */
    private void removeGraphLayers(){
        if (mapView == null)
            return;

        Layers layers = mapView.getLayerManager().getLayers();
        for (Layer layer: routeLayerGroup)
            try {
                layers.remove(layer);
            }
        catch (IllegalStateException ex){
            myLog.I(ex.getMessage());
        }
        routeLayerGroup.clear();
    }

    /**
     * Zero marks both ends as unset, which turns off the automatic route calculation and the "add
     * stop" menu entry.
     */
    private void resetStartStop(){
        mStop_x = 0;
        mStop_y = 0;
        mStart_x = 0;
        mStart_y = 0;
    }

    /**
     * Draws a straight route from start to stop. When lllh is given, as when a stop is added, the
     * line is appended to it. The circles are added after loadRouteLll, which clears
     * routeLayerGroup, so they stay in the group and go with the next removeGraphLayers.
     */
    private void calcBeeline(ArrayList<LatLongH> lllh){
        removeGraphLayers();
        mLastRouteName = "";

        float radius_px = 6*mDensity;
        FixedPixelCircle circleStart = new FixedPixelCircle(new LatLong(mStart_y, mStart_x), radius_px,
                com.nornerex.map2d.data.Const.FILL_GREEN, com.nornerex.map2d.data.Const.STROKE_BLACK);
        FixedPixelCircle circleStop = new FixedPixelCircle(new LatLongH(mStop_y, mStop_x), radius_px,
                com.nornerex.map2d.data.Const.FILL_BLUE, com.nornerex.map2d.data.Const.STROKE_BLACK);

        ArrayList<LatLongH> lll = Utils.createBeeline(new LatLongH(mStart_y, mStart_x), new LatLongH(mStop_y, mStop_x));
        if (lllh != null) {
            // append the beeline to the existing route
            lllh.addAll(lll);
            loadRouteLll(lllh, true, false, null);
        }
        else
            loadRouteLll(lll, true, false, null);

        mapView.getLayerManager().getLayers().add(circleStart, true);
        mapView.getLayerManager().getLayers().add(circleStop, true);
        routeLayerGroup.add(circleStart);
        routeLayerGroup.add(circleStop);
    }

    /**
     * Prepares a graph route from start to stop and returns the task without starting it, so
     * callers call execute. It returns null after a toast when no graph wrapper exists. The
     * visible route's instructions are read before its layers go and are passed on, so the task
     * appends the new instructions to them, as lllh does for the points.
     */
    private BackgroundGraphHopper calcGraph(ArrayList<LatLongH> lllh, boolean routeZoom){
        if (ghWrapper == null){
            Toast.makeText(getContext(), getString(R.string.graph_not_complete), Toast.LENGTH_LONG).show();
            return null;
        }

        mLastRouteName = "";
        PolylineNamed polyline = getVisiblePolyline();
        ArrayList progRoute = null;
        if(polyline != null)
            progRoute = polyline.getAlminavInstructionList();
        removeGraphLayers();

        float radius_px = 6*mDensity;
        FixedPixelCircle circleStart = new FixedPixelCircle(new LatLong(mStart_y, mStart_x), radius_px,
                com.nornerex.map2d.data.Const.FILL_GREEN, com.nornerex.map2d.data.Const.STROKE_BLACK);
        FixedPixelCircle circleStop = new FixedPixelCircle(new LatLong(mStop_y, mStop_x), radius_px,
                com.nornerex.map2d.data.Const.FILL_BLUE, com.nornerex.map2d.data.Const.STROKE_BLACK);

        routeLayerGroup.add(circleStart);
        routeLayerGroup.add(circleStop);

        dismissPopfRouteTracking();

        toggleBotSheetWorks(getString(R.string.routcalcstarted), false, 0, true);
        return new BackgroundGraphHopper(getActivity(), mStart_y, mStart_x, mStop_y, mStop_x, lllh, routeZoom, true, progRoute);
    }

    /**
     * A tap counts as a route tap when its distance to the nearest segment is below 2^(20 - zoom)
     * metres, for example 32 m at zoom 15 or 256 m at zoom 12. With tracking open, the map centres
     * on the tap and the panel jumps to that route point. The route menu then opens, and returning
     * true consumes the tap.
     */
    private boolean handleRouteTap(LatLong latLong){
        PolylineNamed pln = getVisiblePolyline();
        byte zoom = mapView.getModel().mapViewPosition.getZoomLevel();

        if (pln != null){
            List<LatLongH> latLongList = pln.getLatLongsH();
            TapRouteResult tapResult = getTapDistance(latLong, latLongList);
            if (tapResult != null){
                // tolerance doubles with every zoom level out
                double meters_pixel = 20 - zoom;
                double meters_tolerance = Math.pow(2, meters_pixel);
                if (tapResult.deviation_meters < meters_tolerance){
                    if (mPopfRouteTracking != null){
                        mapView.setCenter(latLong);
                        mPopfRouteTracking.setRoutePoint(tapResult.route_point$);
                    }
                    showRouteBotMenu(pln);
                    return true;
                }
            }
        }
        else
            myLog.I("pln = null");

        return false;
    }

    /**
     * Projects the tap onto each segment and keeps the closest result, in whole metres. The index
     * returned is the end point i of that segment, along with the distance from the route start to
     * it. The third value is the total route length, since the sum runs over every segment. A
     * single-point route runs no segment and returns Integer.MAX_VALUE, so handleRouteTap never
     * accepts it.
     */
    private TapRouteResult getTapDistance(LatLong tap, List<LatLongH> listLatLong){
        if (listLatLong.isEmpty()){
            myLog.I("listLatLong.isEmpty");
            return null;
        }
        int nearest_distance_meter = Integer.MAX_VALUE;
        LatLong outLL = null;
        int idx_nearest_lingstring = 0;
        double distance_from_start_lastsegment = 0;
        double distance_from_start_lastsegment_meters = 0;

        outLL = listLatLong.get(0);
        for(int i = 1; i < listLatLong.size(); i++) {
            LatLong lll = Utils.nearestPointOnLine(listLatLong.get(i - 1), listLatLong.get(i), tap);
            int distance = (int)(Utils.getDistanceKm(lll.latitude, lll.longitude, tap.latitude, tap.longitude) * 1000);

            distance_from_start_lastsegment += (Utils.getDistanceKm(listLatLong.get(i).latitude,
                    listLatLong.get(i).longitude, listLatLong.get(i-1).latitude, listLatLong.get(i-1).longitude)) * 1000;
            if (distance < nearest_distance_meter){
                nearest_distance_meter = distance;
                outLL = lll;
                idx_nearest_lingstring = i;
                distance_from_start_lastsegment_meters = distance_from_start_lastsegment;
            }
        }
        return new TapRouteResult(nearest_distance_meter, outLL, distance_from_start_lastsegment,
                distance_from_start_lastsegment_meters, idx_nearest_lingstring);
    }

    /**
     * Switches the open work sheet to determinate mode with the given percentage. Without an open
     * sheet nothing happens.
     */
    private void setBotSheetWorksProgress(int progress){
        BopfWork bopfWork = (BopfWork)getChildFragmentManager().findFragmentByTag(BopfWork.class.getSimpleName());
        if (bopfWork != null){
            bopfWork.setIndeterminate(false);
            bopfWork.setProgress(progress);
        }
    }

    /**
     * There is one BopfWork sheet, found by its tag. Hiding shows the final message at 100 % and
     * dismisses the sheet after delay ms; with no sheet open it does nothing. Showing creates the
     * sheet if it is absent, otherwise it only changes the message, so bCancelable only affects a
     * newly created sheet.
     */
    void toggleBotSheetWorks(String strMsg, boolean hide, final int delay, boolean bCancelable){
        BopfWork bopfWork = (BopfWork)getChildFragmentManager().findFragmentByTag(BopfWork.class.getSimpleName());

        myLog.i(strMsg + " bHide " + hide + " active " + (bopfWork != null));
        if (hide){
            if (bopfWork != null){
                bopfWork.setMsgWork(strMsg);
                bopfWork.setIndeterminate(false);
                bopfWork.setProgress(100);
                myLog.i("bopfWork.dismissDelayed " + delay);
                bopfWork.dismissDelayed(delay);
            }
        }
        else{
            if (bopfWork == null){
                myLog.i("bopfWork = null");
                bopfWork = new BopfWork();
                Bundle args = new Bundle();
                args.putString("msg.work", strMsg);
                args.putBoolean("is.cancelable", bCancelable);
                bopfWork.setArguments(args);
                bopfWork.show(getChildFragmentManager(), BopfWork.class.getSimpleName());
            }
            else{
                bopfWork.setMsgWork(strMsg);
            }
        }
    }

    /**
     * Opens the context menu for a map point, with the altitude taken from the hgt files in
     * mMapFolder. "Add stop" is offered only when both ends are set, and the placemark list entry
     * only when placemarks exist.
     */
    void showMapContextBotMenu(final LatLong tapLatLong){
        BotDlgPlacemarkMenu.InfaPlaceMark infaPlaceMark = new BotDlgPlacemarkMenu.InfaPlaceMark() {
            @Override
            public void dismiss() {}

            @Override
            public void selected(int resId, String dbName, double latitude, double longitude, int altitude) {
                if (resId == R.id.placemark_route_start) {
                    setStartLatLon(tapLatLong, false);
                } else if (resId == R.id.placemark_route_stop) {
                    setStopLatLon(tapLatLong, false);
                } else if (resId == R.id.placemark_add) {
                    callDlgAddPlaceMark(tapLatLong);
                } else if (resId == R.id.placemark_route_add_stop) {
                    addRouteStop(tapLatLong);
                } else if (resId == R.id.create_roundcourse) {
                    askForRoundCourse(tapLatLong);
                }
            }

            @Override
            public void elevationCorrected(int elevation) {}
        };

        BotDlgPlacemarkMenu botDlgPlacemarkMenu = new BotDlgPlacemarkMenu();
        Bundle args = new Bundle();
        args.putString("arg.poi.name", "");
        args.putDouble("arg.poi.latitude", tapLatLong.latitude);
        args.putDouble("arg.poi.longitude", tapLatLong.longitude);
        args.putInt("arg.poi.altitude", (int)Utils.getHgtElevation(new LatLong(tapLatLong.getLatitude(), tapLatLong.getLongitude()), mMapFolder.getPath()));
        args.putBoolean("arg.poi.addstop", mStart_y != 0 && mStart_x != 0 && mStop_y != 0 && mStop_x != 0);
        args.putInt("arg.poi.drawable.id", -1);
        args.putBoolean("arg.poi.add.placemark", true);
        args.putBoolean("arg.poi.start.set", mStart_y != 0 && mStart_x != 0);
        args.putBoolean("arg.poi.stop.set", mStop_y != 0 && mStop_x != 0);
        if (mPlaceMarks.values().size() > 0)
            args.putBoolean("arg.poi.placemark.list", true);
        botDlgPlacemarkMenu.setArguments(args);
        botDlgPlacemarkMenu.setInfaPlaceMark(infaPlaceMark);
        botDlgPlacemarkMenu.show(getChildFragmentManager(), BotDlgPlacemarkMenu.class.getSimpleName());
    }

    /**
     * Opens the menu for an existing placemark. Start, stop and add stop use the coordinates the
     * menu returns. An elevation correction is written back into the stored placemark.
     */
    void showPlacemarkBotMenu(final PlaceMark placeMark){
        BotDlgPlacemarkMenu.InfaPlaceMark infaPlaceMark = new BotDlgPlacemarkMenu.InfaPlaceMark() {
            @Override
            public void dismiss() {}

            @Override
            public void selected(int resId, String dbName, double latitude, double longitude, int altitude) {
                if (resId == R.id.placemark_route_start){
                    setStartLatLon(new LatLong(latitude, longitude), false);
                }
                else if (resId == R.id.placemark_route_stop){
                    setStopLatLon(new LatLong(latitude, longitude), false);
                }
                else if (resId == R.id.placemark_remove){
                    removePlaceMark(placeMark);
                }
                else if (resId == R.id.placemark_route_add_stop){
                    myLog.i("mStart " + mStart_x + " " + mStart_y);
                    myLog.i("mStop " + mStop_x + " " + mStop_y);
                    addRouteStop(new LatLong(latitude, longitude));
                }
                else if (resId == R.id.create_roundcourse){
                    askForRoundCourse(new LatLong(latitude, longitude));
                }
            }

            @Override
            public void elevationCorrected(int elevation) {
                placeMark.setAltitude(elevation);
                String key = String.format("%s%s%s", placeMark.dbName, ".", placeMark.dbId);
                // put stores the same object again under its key. The returned previous value only
                // tells whether the key already existed, which is what gets logged.
                PlaceMark update = mPlaceMarks.put(key, placeMark);
                if (update != null){
                    myLog.i("update elevation for " + placeMark.getName() + " " + elevation);
                }
            }
        };

        BotDlgPlacemarkMenu botDlgPlacemarkMenu = new BotDlgPlacemarkMenu();
        Bundle args = new Bundle();
        args.putString("arg.poi.name", placeMark.getName());
        args.putDouble("arg.poi.latitude", placeMark.getLatlong().latitude);
        args.putDouble("arg.poi.longitude", placeMark.getLatlong().longitude);
        args.putInt("arg.poi.altitude", (int)placeMark.getAltitude());
        args.putBoolean("arg.poi.addstop", mStart_y != 0 && mStart_x != 0 && mStop_y != 0 && mStop_x != 0);
        args.putInt("arg.poi.drawable.id", placeMark.getDrawableResId());
        args.putBoolean("arg.poi.start.set", mStart_y != 0 && mStart_x != 0);
        args.putBoolean("arg.poi.stop.set", mStop_y != 0 && mStop_x != 0);
        if (mPlaceMarks.values().size() > 0)
            args.putBoolean("arg.poi.placemark.list", true);
        botDlgPlacemarkMenu.setArguments(args);
        botDlgPlacemarkMenu.setInfaPlaceMark(infaPlaceMark);
        botDlgPlacemarkMenu.show(getChildFragmentManager(), BotDlgPlacemarkMenu.class.getSimpleName());
    }

    /**
     * @param pln a polyline
     * show a menu with the following options:
     * 1. Save route
     * 2. Remove route
     * 3. Follow route
     * 4. Reverse route
     * 5. Route gradient
     * 6. Elevation chart
     * 7. Recalc route
     */
    void showRouteBotMenu(final PolylineNamed pln) {
        // Opens the route menu for pln. Follow toggles the tracking panel, and the other items go
        // to onRouteItemSelected.
        ArrayList<LatLongH> latLongsH = pln.getLatLongsH();

        BotDlgRouteMenu.InfaRoute infaRoute = new BotDlgRouteMenu.InfaRoute() {
            @Override public void selected(int menuItemResId) {
                onRouteItemSelected(menuItemResId, pln);
            }
            @Override public void dismiss() {
            }
            @Override public void setFollow(boolean bFollow) {
                if (bFollow) {
                    initRouteTracking(pln);
                } else {
                    dismissPopfRouteTracking();
                }
            }
        };

        BotDlgRouteMenu botDlgRouteMenu = new BotDlgRouteMenu();
        Bundle args = new Bundle();
        args.putString("arg.route.name", mLastRouteName);
        // Recalculation is offered only for routes with more than 50 points.
        args.putBoolean("arg.route.enable.recalc", latLongsH.size() > 50);
        args.putString("arg.route.distance", Utils.formatDist(Utils.calcDistMeter(latLongsH), gbMetric));
        // Follow shows as on while the tracking panel is open.
        args.putBoolean("arg.route.follow", mPopfRouteTracking != null);
        botDlgRouteMenu.setArguments(args);
        botDlgRouteMenu.setInfaRoute(infaRoute);
        botDlgRouteMenu.show(getChildFragmentManager(), BotDlgRouteMenu.class.getSimpleName());
    }

    /**
     * create a name for a route to be saved
     *
     * @param latLongsH a List<LatLongH> of LatLongH coords
     * @return route name
     */
    private String createRouteName(List<LatLongH> latLongsH, boolean bWithDate) {
        // Uses the POI database of the tile under the map centre to name the route when that
        // database file exists; otherwise the name is "_route_" plus MMdd_HHmmss. It is also
        // called from background threads, in prepareSaveRoute and BackgroundGraphHopper.
        String routeName;

        LatLong latLong = getCenter();
        String poisTableName = Utils.getTileName(latLong.latitude, latLong.longitude);
        String poisDbName = String.format("%s_%s", "pois", poisTableName);
        if (getContext().getDatabasePath(poisDbName).exists()) {
            PoiQuery mPoiQuery = new PoiQuery(getContext(), poisTableName);
            routeName = mPoiQuery.createRouteName(latLongsH, bWithDate, getContext());
            mPoiQuery.close();
        } else {
            routeName = "_route_" + new SimpleDateFormat("MMdd_HHmmss", Locale.ENGLISH).format(System.currentTimeMillis());
        }
        myLog.i("routeName " + routeName);
        return routeName;
    }

    /**
     * Removing the route also closes tracking and clears start and stop, so no later tap
     * recalculates toward the old ends.
     */
    private void onRouteItemSelected(int itemId, PolylineNamed pln) {
        ArrayList<LatLongH> latLongsH = pln.getLatLongsH();
        if (itemId == R.id.menu_save) {
            prepareSaveRoute(pln);
        } else if (itemId == R.id.menu_remove) {
            removeGraphLayers();
            dismissPopfRouteTracking();
            resetStartStop();
        } else if (itemId == R.id.menu_reverse) {
            reverseRoute(latLongsH);
        } else if (itemId == R.id.menu_gradient) {
            showBottomRouteGradient(latLongsH);
        } else if (itemId == R.id.menu_elevation_chart) {
            showRouteAltiListDialogFragment(latLongsH);
        } else if (itemId == R.id.menu_recalc) {
            dismissPopfRouteTracking();
            askForRecalcRoute(latLongsH, pln.calcDistMeter());
        }
    }

    /**
     * Without a graph, or with the airplane vehicle, the route is redrawn as beelines. Otherwise
     * it is recalculated as "segments" graph legs, and the orientation is read before the chain
     * locks it.
     */
    private void askForRecalcRoute(final ArrayList<LatLongH> lllh, double routDistanceM) {

        final BotDlgRecalcRoute recalcDialog = new BotDlgRecalcRoute(getContext(), mMapName, ghWrapper != null, routDistanceM);
        BotDlgRecalcRoute.InfaRecalcRoute infaRecalcRoute = new BotDlgRecalcRoute.InfaRecalcRoute() {
            @Override public void recalc(int segments) {
                if (ghWrapper == null || ghWrapper.getVehicle() == Const.Vehicle.AIRPLANE) {
                    recalcRoute(lllh);
                } else {
                    toggleBotSheetWorks(getString(R.string.routcalcstarted), false, 0, true);
                    final int origOrientation = requireActivity().getRequestedOrientation();
                    recalcRoute(lllh, new ArrayList<LatLongH>(), new ArrayList<AlminavInstruction>(), 0, segments, origOrientation);
                }

            }
        };
        recalcDialog.setInfaRecalcRoute(infaRecalcRoute);
        recalcDialog.show();
    }

    /**
     * Replaces each point's height with the elevation from dem/<MAPNAME>.hgt, with the map name
     * uppercased, cut to whole metres. Points for which the file has no data keep their height.
     */
    private void refreshRouteElevation(ArrayList<LatLongH> test) {
        String demPath = mMapFolder.getPath() + File.separator + "dem";

        double maxElevation = test.get(0).h;
        HgtReader hgt = new HgtReader(new File(demPath, mMapName.toUpperCase() + ".hgt" ));
        for (int i = 0; i < test.size(); i++) {
            double elev = (int)hgt.getElevationFromHgt(test.get(i));
            if (elev != HgtReader.NO_ELEVATION) {
                test.get(i).h = elev;
                if (maxElevation < elev) {
                    maxElevation = elev;
                }
            }
        }
    }

    /**
     * Adds every file in files/land_polygons as a map data store. Files that cannot be read as
     * maps are logged and skipped.
     */
    private void addLayerLandPolygons(MultiMapDataStore multiMapDataStore) {
        File folder = new File(getContext().getFilesDir(), "land_polygons");
        if (folder.exists() && folder.canRead() && folder.isDirectory()) {
            File[] listFiles = folder.listFiles();
            for (File mapFile : listFiles) {
                try {
                    MapFile landMap = new MapFile(mapFile);
                    multiMapDataStore.addMapDataStore(landMap, false, false);
                } catch (MapFileException e) {
                    myLog.I(String.format("Could not add land polygon map file: %s", mapFile.getName()));
                }
            }
        }
    }

    /**
     * Callback when a new location is available
     */
    void processNewLocation(Location location, int distM, long travelTime) {
        // GpsReceiver calls this for each fix, with the distance and travel time from the location
        // service. The map moves to the fix. The crosshair becomes an arrow that rotates to the
        // bearing over 250 ms, or goes back to the crosshair when there is no bearing. The open
        // panels then get the new values.
        myLog.i(location.toString());

        LatLong gpsPos1 = new LatLong(location.getLatitude(), location.getLongitude());
        mapView.getModel().mapViewPosition.animateTo(gpsPos1);
        ImageView ivhaircross = mRootView.findViewById(R.id.ivhaircross);

        if (location.hasBearing()) {
            ivhaircross.setImageDrawable(mDrawableGpsArrow);
            ObjectAnimator animation =
                    ObjectAnimator.ofFloat(ivhaircross, "rotation", ivhaircross.getRotation(), location.getBearing());
            animation.setDuration(250);
            animation.start();
        } else {
            ivhaircross.setImageDrawable(mDrawableGpsHaircoss);
        }

        if (mPopfRouteTracking != null) {
            updateRouteTracking(location);
        }
        if (mPopfSpeed != null) {

            if (location.hasSpeed()) {
                double altitudeMeters = location.getAltitude();
                float speedMps = location.getSpeed();
                // The speed arrives in m/s: ×3.6 gives km/h and ×2.236936 gives mph. For example,
                // 10 m/s is 36 km/h or about 22.4 mph.
                float curSpeed = gbMetric ? speedMps * 3.6f : (float) (speedMps * 2.236936231941425);

                mPopfSpeed.setSpeed(curSpeed, Utils.formatDistM(altitudeMeters, gbMetric), getTravelTime(travelTime), Utils.formatDist(distM, gbMetric));
            }
            double avgSpeed = getAvgSpeed(travelTime, distM);
            mPopfSpeed.setAvgSpeed(avgSpeed);
        }

        if (mPopfGpsValues != null) {
            updateGpsValues(location, travelTime);
        }

    }

    /**
     * if user have followed a route and wait for an instruction
     *
     * @param location gps location
     */
    private void updateRouteTracking(Location location) {
        // Shows a black marker at the nearest instruction ahead, from getNearestInstruction, and
        // clears the deviation line when one is found. The panel gets the position, the
        // instruction or null, and its index or -1.
        if (mNearestInstructionMarker == null) {
            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(getContext(), R.drawable.black_circle_32));
            mNearestInstructionMarker = new Marker(getCenter(), bitmap, 0, 0);
            mapView.getLayerManager().getLayers().add(mNearestInstructionMarker);
            mNearestInstructionMarker.setVisible(false);
        }

        AlminavInstruction instruction = null;
        int nearestInst = -1;
        LatLong gpsPos1 = new LatLong(location.getLatitude(), location.getLongitude());
        PolylineNamed pln = getVisiblePolyline();
        if (pln != null) {
            nearestInst = getNearestInstruction(pln, location);
        }
        myLog.i("nearestInstruction$ " + nearestInst);
        if (nearestInst > -1) {
            if (mRouteDeviationPoli != null) {
                mRouteDeviationPoli.clear();
                mRouteDeviationPoli.requestRedraw();
            }
            instruction = pln.getAlminavInstructionList().get(nearestInst);
            LatLong nearestInstPos = new LatLong(instruction.getLatLong().latitude, instruction.getLatLong().longitude);
            mNearestInstructionMarker.setLatLong(nearestInstPos);
            mNearestInstructionMarker.setVisible(true, true);
        } else {
            mNearestInstructionMarker.setVisible(false);
        }
        mPopfRouteTracking.processNewLocation(gpsPos1, instruction, nearestInst);
    }

    /**
     * display gps values in a popup
     * altitude, travel time, speed, nearest place
     */
    private void updateGpsValues(Location location, long travelTime) {

        // Looks up the nearest placemark in the POI database "pois_<tile>" of the tile under the
        // map centre, if that database exists. The blue marker marks the placemark only while the
        // panel reports its name as shown.
        if (mNearestPlacemarkMarker == null) {
            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(getContext(), R.drawable.blue_circle_32));
            mNearestPlacemarkMarker = new Marker(getCenter(), bitmap, 0, 0);
            mapView.getLayerManager().getLayers().add(mNearestPlacemarkMarker);
            mNearestPlacemarkMarker.setVisible(false);
        }


        LatLong gpsPos1 = getCenter();
        String poisTableName = Utils.getTileName(gpsPos1.latitude, gpsPos1.longitude);
        String poisDbName = String.format("%s_%s", "pois", poisTableName);
        PlaceMark placeMark = null;
        if (getContext().getDatabasePath(poisDbName).exists()) {
            PoiQuery mPoiQuery = new PoiQuery(getContext(), poisTableName);
            placeMark = mPoiQuery.getNearestPlacemark(getContext(), gpsPos1);
            mPoiQuery.close();
        }

        if (placeMark != null) {
            boolean bShowName = mPopfGpsValues.setValues(location.getAltitude(), travelTime, location.getSpeed(), placeMark, gpsPos1);
            if (bShowName) {
                mNearestPlacemarkMarker.setLatLong(placeMark.getLatlong());
                mNearestPlacemarkMarker.setVisible(true, true);
            } else {
                mNearestPlacemarkMarker.setVisible(false);
            }
        } else {
            mPopfGpsValues.setValues(location.getAltitude(), travelTime, location.getSpeed());
            mNearestPlacemarkMarker.setVisible(false);
        }


    }

    /**
     * add metadata to route as name of the route, instructions (if exist)
     */
    private void prepareSaveRoute(PolylineNamed pln) {

        // Switching location updates off through the preference also closes the GPS panels through
        // onSharedPreferenceChanged. Zooming to the route frames it for the snapshot that
        // createRoutePreview takes in the background task below.
        final ArrayList lllh = pln.getLatLongsH();
        LocationUtils.setRequestingLocationUpdates(getContext(), false);
        zoomToRoute(lllh);
        mapView.invalidate();

        final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyyMMdd");

        final String[] routeName = new String[1];// ulozi to do primitivniho pole, ktere je finalni
        String sInstructions = null;
        try {
            if (pln.hasInstructions()) {
                sInstructions = pln.getInstructionsJsonArrayString();
            }
        } catch (JSONException e) {
            myLog.I("JSONException in pln.getInstructionsJsonArrayString()");
            e.printStackTrace();
        }
        final String finalSInstructions = sInstructions;

        toggleBotSheetWorks(getString(R.string.save_routes), false, 0, false);

        BackgroundTask.InfaBackgroundTask infaBackgroundTask = new BackgroundTask.InfaBackgroundTask() {
            @Override public void onPostExecute() {
                // A route that still has no name falls back to "trip_" plus the day as yyyyMMdd.
                if (TextUtils.isEmpty(routeName[0])) {
                    routeName[0] = "trip_"+ TIME_FORMAT.format(System.currentTimeMillis());
                }
                toggleBotSheetWorks(getString(R.string.save_routes), true, 0, false);
                callDlgSaveRoute(lllh, routeName[0], finalSInstructions);
            }

        };
        new BackgroundTask(getActivity(), infaBackgroundTask) {
            @Override public void doInBackground() {
                super.doInBackground();
                // Routes without a name, and names starting with "trk_", get a generated dated
                // name; any other route keeps its name.
                if (mLastRouteName == null || mLastRouteName.startsWith("trk_")) {
                    routeName[0] = createRouteName(lllh, true);
                } else {
                    routeName[0] = mLastRouteName;
                }
                createRoutePreview(lllh, routeName[0], finalSInstructions);
            }
        }.execute();


    }

    /**
     * show a dialog to allow user to modify the route name (if he want) and do that save
     */
    private void callDlgSaveRoute(final List<LatLongH> lllh, final String routeName, String sInstructions) {

        // Opens the save dialog with the route as KML, its instructions and the routes folder
        // under the files directory. After a save, mLastRouteName becomes the saved file name
        // without its extension, and the cached preview is offered for keeping.
        myLog.i("routeName " + routeName);
        myLog.i("sInstructions " + sInstructions);

        final String sDefaultRouteFolder = getContext().getFilesDir().getPath() + File.separator + "routes";
        // mkdir does nothing when the folder already exists.
        new File(sDefaultRouteFolder).mkdir();


        DlgFragmentSaveRoute dlgFragmentSaveRoute = new DlgFragmentSaveRoute();

        Bundle args = new Bundle();
        args.putString("extra.kmlString", Utils.llhToKmlString(lllh, routeName, sInstructions));
        if (sInstructions != null) {
            args.putString("extra.instructions", sInstructions);
        }
        args.putString("extra.routeName", routeName);
        args.putString("extra.routeFolder", sDefaultRouteFolder);
        args.putBoolean("extra.b.bike", mbBike);

        dlgFragmentSaveRoute.setArguments(args);

        DlgFragmentSaveRoute.InfaSaveRoute infaSaveRoute = new DlgFragmentSaveRoute.InfaSaveRoute() {
            @Override
            public void save(String savedFileName) {

                String longMessage = getString(R.string.route_saved, savedFileName, sDefaultRouteFolder);
                Toast.makeText(getContext(), longMessage, Toast.LENGTH_LONG).show();

                // Strips .kml and .gpx in lower and upper case, so "Tour.GPX" becomes "Tour".
                final String shorterFileName = savedFileName.replace(".kml", "").replace(".kml".toUpperCase(), "").replace(".gpx".toUpperCase(), "").replace(".gpx", "");
                myLog.i(shorterFileName);

                mLastRouteName = shorterFileName;
                // The cached jpg is looked up by routeName, the name it was written under in
                // prepareSaveRoute, not by the new file name.
                baldiRoutePreview(shorterFileName, routeName, lllh.get(0));

            }

            @Override
            public void createPreview(String shorterFileName) {
                baldiRoutePreview(shorterFileName, routeName, lllh.get(0));
            }
        };

        dlgFragmentSaveRoute.setInfaSaveRoute(infaSaveRoute);
        dlgFragmentSaveRoute.show(getChildFragmentManager(), "SaveRoute");

    }

    /**
     * show a route preview image. Route should be saved to cache dir before
     *
     * @param newRouteName the name of new route, which is now saved or renamed
     * @param oldRouteName the now old route name, used original for determine the route jpg file name
     * @param routePos     a LatLong position of the route
     */
    private void baldiRoutePreview(final String newRouteName, final String oldRouteName, final LatLong routePos) {

        // Shows the cached preview of oldRouteName in a dialog, and Save copies it for
        // newRouteName. A missing file is only logged, and an image that fails to decode shows no
        // dialog.
        String jpgFileName = String.format("%s%s", oldRouteName, ".jpg");
        File mImgFile = new File(getContext().getCacheDir(), jpgFileName);
        if (mImgFile.exists()) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
            options.inDither = true;
            // Halving each side and decoding to 2-byte RGB_565 pixels uses an eighth of the memory
            // of a full-size ARGB_8888 decode.
            options.inSampleSize = 2;

            android.graphics.Bitmap myBitmap = BitmapFactory.decodeFile(mImgFile.getAbsolutePath(), options);
            ImageView myImage = new ImageView(getContext());
            if (myBitmap != null) {
                myImage.setImageBitmap(myBitmap);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.route_preview));
                builder.setView(myImage);
                builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copyPreviewImage(newRouteName, oldRouteName, routePos);
                    }
                });

                builder.show();
            }
        } else {
            myLog.I(mImgFile.getPath() + " not found");
        }

    }

    /**
     * zoom a map to a route
     *
     * @param latLongs route points
     */
    private void zoomToRoute(List<LatLongH> latLongs) {
        // Fits the route's bounding box into the view. It returns early for an empty route or
        // while the view has no size yet.
        if (mapView == null) {
            myLog.I("mapView = null");
            return;
        }
        if (latLongs.isEmpty()) {
            myLog.I("Route has no points");
            return;
        }

        double minRouteLatitude = latLongs.get(0).latitude;
        double minRouteLongitude = latLongs.get(0).longitude;
        double maxRouteLatitude = minRouteLatitude;
        double maxRouteLongitude = minRouteLongitude;

        for (LatLong latLong : latLongs) {
            if (minRouteLatitude > latLong.latitude) {
                minRouteLatitude = latLong.latitude;
            }
            if (minRouteLongitude > latLong.longitude) {
                minRouteLongitude = latLong.longitude;
            }
            if (maxRouteLatitude < latLong.latitude) {
                maxRouteLatitude = latLong.latitude;
            }
            if (maxRouteLongitude < latLong.longitude) {
                maxRouteLongitude = latLong.longitude;
            }
        }

        BoundingBox boundingBox = new BoundingBox(minRouteLatitude, minRouteLongitude, maxRouteLatitude, maxRouteLongitude);

        Dimension dimension = mapView.getModel().mapViewDimension.getDimension();
        if (dimension == null) {
            myLog.I("mapView.getModel().mapViewDimension.getDimension() = null");
            return;
        }

        // The zoom is capped at 20. At 0 only the centre is set, keeping the current zoom.
        byte zoomLevel = LatLongUtils.zoomForBounds(dimension, boundingBox, mapView.getModel().displayModel.getTileSize());
        if (zoomLevel > 20) {
            zoomLevel = 20;
        }
        if (zoomLevel > 0) {
            mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(boundingBox.getCenterPoint(), zoomLevel));
        } else {
            mapView.getModel().mapViewPosition.setCenter(boundingBox.getCenterPoint());
        }
    }

    /**
     * Infa pro změnu režimu rychloměru
     *
     * @param infaSpeedmeterMode Infa interface
     */
    public void setInfaSpeedmeterMode(InfaSpeedmeterMode infaSpeedmeterMode) {
        myLog.i("");
        this.mInfaSpeedmeterMode = infaSpeedmeterMode;
    }

    /**
     * Infa nabízející upgrade interface
     *
     * @param infaUpgrade Infa interface
     */
    public void setInfaUpgrade(InfaUpgrade infaUpgrade) {
        this.mInfaUpgrade = infaUpgrade;
    }

    /**
     * Returns the route polyline or null. routeLayerGroup holds at most one.
     */
    private PolylineNamed getVisiblePolyline() {
        for (Layer layer : routeLayerGroup) {
            if (layer instanceof PolylineNamed) {
                return (PolylineNamed) layer;
            }
        }
        return null;
    }

    /**
     * sheet dialog for show a route gradient
     *
     * @param latLongsH a List<LatLongH> of LatLongH coords
     */
    private void showBottomRouteGradient(ArrayList<LatLongH> latLongsH) {
        BotDlgRouteGradient dfRouteGradient = new BotDlgRouteGradient(getContext(), latLongsH, gbMetric);
        dfRouteGradient.show();
    }

    /**
     * Show route elevations
     *
     * @param latLongsH a List<LatLongH> of LatLongH coords
     */
    private void showRouteAltiListDialogFragment(List<LatLongH> latLongsH) {

        // The chart dialog gets the route as KML and the dem folder. Corrected altitudes come back
        // through refresh and go to whichever route is visible at that moment.
        String kmlString = Utils.llhToKmlString(latLongsH, mLastRouteName, null);

        File demFolder = new File(mMapFolder, "dem");
        myLog.i(demFolder.getPath());

        Bundle args = new Bundle();
        args.putString("extra.kmlString", kmlString);
        args.putString("extra.routeName", mLastRouteName);
        args.putString("extra.demFolder", demFolder.getPath());
        args.putBoolean("extra.metric", gbMetric);

        ChartRouteAltitudeDlgFragment chartRouteAltitudeDlgFragment = new ChartRouteAltitudeDlgFragment();

        chartRouteAltitudeDlgFragment.setArguments(args);

        ChartRouteAltitudeDlgFragment.InfaRouteAltitude infaRouteAltitude = new ChartRouteAltitudeDlgFragment.InfaRouteAltitude() {
            @Override
            public void refresh(int[] newAltitudes) {
                myLog.i("routeAlti.length " + newAltitudes.length);

                PolylineNamed pln = getVisiblePolyline();
                if (pln != null) {
                    pln.refreshAltitude(newAltitudes);
                }
            }
        };

        chartRouteAltitudeDlgFragment.setInfaRouteAltitude(infaRouteAltitude);
        chartRouteAltitudeDlgFragment.show(getChildFragmentManager(), ChartRouteAltitudeDlgFragment.class.getSimpleName());

    }

    private void askForRoundCourse(final LatLong mapPos) {
        BotDlgCreateRoundcourse botDlgCreateRoundcourse =
                new BotDlgCreateRoundcourse(getContext(), mMapName, ghWrapper != null);
        botDlgCreateRoundcourse.setInfaRoundCourse(new BotDlgCreateRoundcourse.InfaRoundCourse() {

            @Override
            public void create(double distance, String sDirection) {
                // The radius is the chosen distance divided by 8; for example, 16000 gives 2000.
                double radiusM = distance / 8d;
                myLog.i("radiusM "+radiusM);
                createRoundCourse(mapPos, radiusM, sDirection);
            }
        });
        botDlgCreateRoundcourse.show();
    }

    /**
     * Builds an 8-sided polygon around latLong, with the index of sDirection in
     * R.array.cardinal_directions passed to createPolygon (0 if it is not found). Without a graph,
     * or for the airplane vehicle, the polygon is drawn as beelines; otherwise calcRoundCourse
     * routes it as 8 graph legs.
     */
    private void createRoundCourse(LatLong latLong, double radiusM, String sDirection) {
        myLog.i(radiusM+" "+sDirection);
        String[] sDirections = getResources().getStringArray(R.array.cardinal_directions);
        // index of the chosen direction, 0 if not found
        int cardinalIndex = 0;
        for (int i = 0; i < sDirections.length; i++) {
            if (sDirection.equals(sDirections[i])) {
                cardinalIndex = i;
                break;
            }
        }
        int sides = 8;
        ArrayList<LatLongH> polygonPoints = Utils.createPolygon(new LatLongH(latLong),
                radiusM, cardinalIndex, sides);
        myLog.i("polygonPoints "+polygonPoints.size());
        if (ghWrapper == null || ghWrapper.getVehicle() == Const.Vehicle.AIRPLANE) {
            recalcRoute(polygonPoints);
        } else {
            int requestedOrientation = requireActivity().getRequestedOrientation();
            toggleBotSheetWorks(
                    getString(R.string.routcalcstarted), false, 0, true);
            calcRoundCourse(
                    polygonPoints, new ArrayList<>(),
                    new ArrayList<>(),
                    0, sides, requestedOrientation);
        }
    }
    /**
     * Opens the add-placemark dialog for mapPos. The new placemark gets the dbName "dbDummy" and
     * the first free negative id.
     */
    private void callDlgAddPlaceMark(final LatLong mapPos) {
        DlgFragmentAddPlaceMark dlgFragmentAddPoi = new DlgFragmentAddPlaceMark();
        dlgFragmentAddPoi.setCallBacks(new DlgFragmentAddPlaceMark.IFDlgFragmentAddPoi() {

            @Override
            public void addPoi(String sName, String poiCategory) {
                myLog.i(sName+" "+poiCategory);
                double lat = mapPos.getLatitude();
                double lon = mapPos.getLongitude();
                PlaceMark placeMark = new PlaceMark(
                        sName, poiCategory, new LatLong(lat, lon), getContext());
                int dbIdInt = -1;
                // The search starts at -1 and counts down. For example, with "dbDummy.-1" and
                // "dbDummy.-2" taken, the new placemark gets -3.
                String sKey = String.format("%s%s%s", "dbDummy", ".", dbIdInt);
                // user placemarks get negative ids, search the first free one
                while (mPlaceMarks.containsKey(sKey)) {
                    myLog.i("duplicate sKey "+sKey+" "+sName+" "+mPlaceMarks.get(sKey).getName());
                    --dbIdInt;
                    sKey = String.format("%s%s%d", "dbDummy", ".", dbIdInt);
                }

                placeMark.dbId = String.valueOf(dbIdInt);
                mPlaceMarks.put(sKey, placeMark);
                createPlaceMark(placeMark, (byte) 12);
                getActivity().invalidateOptionsMenu();
            }
        });
        dlgFragmentAddPoi.show(getChildFragmentManager(), DlgFragmentAddPlaceMark.class.getSimpleName());
    }
    /**
     * Creates a marker with a tap handler and places it on the layer manager.
     */
    void createPlaceMark(final PlaceMark finalPlaceMark, final byte minTextZoomLevel) {
        // Every placemark gets its own Marker, whose draw adds a name label and whose onTap opens
        // a preview or menu. The marker is stored on the placemark, so the removal methods can
        // find it.
        Paint mPaintText =
                com.nornerex.map2d.utils.Utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLACK), 0, Style.FILL);
        mPaintText.setTextSize(20.0F);
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
                finalPlaceMark.getDrawable());
        Marker marker = new Marker(finalPlaceMark.getLatlong(), bitmap, 0, 0) {

            @Override
            public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas fkCanvas, Point position) {
                // Drawing stops once the fragment is detached, because the label code uses the
                // fragment's resources.
                if (!isAdded()) return;
                boolean contains = boundingBox != null && boundingBox.contains(finalPlaceMark.getLatlong());
                super.draw(boundingBox, zoomLevel, fkCanvas, position);
                // draw the name above the icon, except for route placemarks
                if (contains && zoomLevel > minTextZoomLevel
                        && !finalPlaceMark.getCategory().equalsIgnoreCase("ROUTE_")) {
                    final LatLong latLong = finalPlaceMark.getLatlong();
                    long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
                    mPaintText.setTextSize(mDensity*12.0F);
                    mPaintText.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
                    // This is the icon height in pixels. The label sits this far above the marker
                    // position.
                    int imgSize = (int) mDensity * 20;
                    int pixelX = (int) (MercatorProjection.longitudeToPixelX(
                            latLong.longitude, mapSize) - position.x);
                    int pixelY = (int) (MercatorProjection.latitudeToPixelY(
                            latLong.latitude, mapSize) - position.y)-imgSize;
                    android.graphics.Canvas canvas = AndroidGraphicFactory.getCanvas(fkCanvas);
                    final Rect rect = new Rect();
                    // The label box is twice the text height tall and 1.1 text widths wide. It is
                    // centred on pixelX, because its left edge is 0.55 widths to the left of it.
                    rect.top = pixelY-mPaintText.getTextHeight(finalPlaceMark.getName())*2;
                    rect.bottom = rect.top+mPaintText.getTextHeight(finalPlaceMark.getName())*2;
                    rect.left = (int) (pixelX - mPaintText.getTextWidth(
                            finalPlaceMark.getName()) * 0.55);
                    rect.right = (int) (rect.left+mPaintText.getTextWidth(
                            finalPlaceMark.getName())*1.1);
                    android.graphics.Paint mPaintRect = new android.graphics.Paint(
                            android.graphics.Paint.ANTI_ALIAS_FLAG);
                    mPaintRect.setStyle(android.graphics.Paint.Style.FILL);
                    mPaintRect.setTextAlign(android.graphics.Paint.Align.CENTER);
                    mPaintRect.setColor(ContextCompat.getColor(requireContext(),
                            R.color.my_primary_transparent));
                    // label background
                    canvas.drawRect(rect, mPaintRect);
                    fkCanvas.drawText(finalPlaceMark.getName(),
                            (int) (pixelX - mPaintText.getTextWidth(
                                    finalPlaceMark.getName()) / 2),
                            (int) (pixelY - mPaintText.getTextHeight(
                                    finalPlaceMark.getName()) * 0.6), mPaintText);
                    }
                }


            @Override
            public boolean onTap(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, Point tapXY) {
                // Returning false after handling lets the tap also reach the layers below, such as
                // the tile layer that shows the sidebar.
                if (contains(layerXY, tapXY)) {
                    // center on the tapped marker.
                    mapView.getModel().mapViewPosition.animateTo(finalPlaceMark.getLatlong());
                    if (finalPlaceMark.getCategory().equals("ROUTE_")) {
                        showRoutePreview(finalPlaceMark.getName());
                        return false;
                    }
                    showPlacemarkBotMenu(finalPlaceMark);
                    return false;
                } else {
                    return super.onTap(tapLatLong, layerXY, tapXY);
                }
            }
        };
        mapView.getLayerManager().getLayers().add(marker);
        finalPlaceMark.setMarker(marker);
    }

    /**
     * Also stores the current zoom and centre as the start position. The placemarks go to the
     * private file placemarks.txt, one line each, replacing the old file. Any failure is only
     * logged.
     */
    private void savePlacemarks() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putInt("pref.zoom", mapView.getModel().mapViewPosition.getZoomLevel()).apply();

        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putLong("pref.lat", Double.doubleToLongBits(getCenter().getLatitude())).apply();

        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putLong("pref.lon", Double.doubleToLongBits(getCenter().getLongitude())).apply();


        ArrayList<String> typeAndNameAndLatLonDbId =
                com.nornerex.map2d.utils.Utils.writePlacemarks2StringArray(mPlaceMarks.values(),
                        "#",
                        "ROUTE_");
        try {
            FileOutputStream fosX = requireContext().openFileOutput("placemarks.txt", Context.MODE_PRIVATE);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fosX));
            for (String sLocation: typeAndNameAndLatLonDbId) {
                bufferedWriter.write(sLocation);
                bufferedWriter.newLine();
            }
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
            myLog.i(e.getMessage());
        }
    }
    private ArrayList<String> readInternalPlacemarks() throws FileNotFoundException {
        // gives Exception, if no file there
        return readPlacemarks(requireContext().openFileInput("placemarks.txt"));
    }


    /**
     * Returns the non-empty lines. If reading fails partway, the lines read so far are returned.
     */
    private ArrayList<String> readPlacemarks(FileInputStream fis) {
        ArrayList<String> placemarks = new ArrayList<>();
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String next;
            while ((next = bufferedReader.readLine()) != null) {
                if (!next.isEmpty()) placemarks.add(next);
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return placemarks;
    }
    /**
     * Removes all placemarks and their markers from the map.
     */
    private void resetPlaceMarks() {
        myLog.I("PLACEMARKS_RESET "+mPlaceMarks.size());
        for (final PlaceMark pm: mPlaceMarks.values()) {
            if (pm == null) continue;
            Marker marker = pm.getMarker();
            if (marker != null) {
                marker.onDestroy();
                boolean bRemoved =
                        mapView.getLayerManager().getLayers().remove(marker);
                myLog.i("marker remove "+bRemoved);
            } else {
                myLog.I(pm.getName()+" marker = null");
            }
        }
        mPlaceMarks.clear();
    }

    /**
     * Removes a placemark by the key the places activity sends back. Its marker is destroyed and
     * taken off the map; an unknown key is only logged.
     */
    private void removePlaceMark(String sKey, String sName) {
        myLog.i(sName+" "+sKey);
        PlaceMark placeMark = mPlaceMarks.remove(sKey);
        if (placeMark != null) {
            Marker marker = placeMark.getMarker();
            if (marker != null) {
                marker.onDestroy();
                boolean bRemoved =
                        mapView.getLayerManager().getLayers().remove(marker);
                myLog.i("marker remove "+bRemoved);
            } else {
                myLog.I(sName+" marker = null");
            }
            myLog.I("mPlaceMarks remove key "+ sKey);
        } else {
            myLog.I("placeMark "+sKey+" not found");
        }
    }

    /**
     * Route placemarks are the ones with category "ROUTE_", in any case. Only their markers'
     * visibility changes, and they stay in mPlaceMarks.
     */
    private void showRoutePlaceMarks(boolean bVisible) {
        for (final PlaceMark pm: mPlaceMarks.values()) {
            if (pm == null) continue;
            if (pm.getCategory().equalsIgnoreCase("ROUTE_")) showPlaceMark(pm, bVisible);
        }
    }
    private void showPlaceMark(PlaceMark placeMark, boolean bToggle) {
        myLog.i(placeMark.getString());
        myLog.i(placeMark.getLatlong().toString());
        placeMark.getKey();
        Marker marker = placeMark.getMarker();
        if (marker != null) {
            marker.setVisible(bToggle);
        }
    }
    /**
     * The key from getKey must match the key the placemark was stored under; otherwise nothing is
     * removed and only a log line is written.
     */
    private void removePlaceMark(PlaceMark placeMark) {
        myLog.i(placeMark.getString());
        myLog.i(placeMark.getLatlong().toString());
        String sKey = placeMark.getKey();
        PlaceMark pm = mPlaceMarks.remove(sKey);
        if (pm != null) {
            Marker marker = pm.getMarker();
            if (marker != null) {
                marker.onDestroy();
                boolean bRemoved =
                        mapView.getLayerManager().getLayers().remove(marker);
                myLog.I("marker remove "+bRemoved);
            } else {
                myLog.I(placeMark.getName()+" marker = null");
            }
            myLog.I("mPlaceMarks remove key "+sKey);
        } else {
            myLog.I("placeMark "+sKey+" not found");
        }
    }

    /**
     * Parses "name#category#lat#lon#dbId" lines with at least five fields from the places
     * activity. The key is "pois_<tile>.<dbId>", with the tile computed from the coordinates cast
     * to float. An existing key is not added again, but its position is still returned. Lines with
     * fewer than five fields return null.
     */
    private LatLong createPlaceMark(String sPlaceMark) {
        HmapPoiCats hmapPoiCats = new HmapPoiCats(getContext());
        String[] fields = sPlaceMark.split("#");
        if (fields.length >= 5) {
            String name = fields[0];
            String category = fields[1];
            String latStr = fields[2];
            String lonStr = fields[3];
            double lat = Double.parseDouble(latStr);
            double lon = Double.parseDouble(lonStr);
            String dbId = fields[4];
            // key is tile + "." + dbId
            String tile = String.format("%s%s",
                    "pois_", Utils.getTileName((float) lat, (float) lon));

            // The tile string doubles as the placemark's dbName, so the key follows the usual
            // "<dbName>.<dbId>" form.
            String sKey = String.format("%s%s%s", tile, ".", dbId);
            if (!mPlaceMarks.containsKey(sKey)) {
                PlaceMark placeMark = new PlaceMark(name, category,
                        hmapPoiCats.get(category), tile, dbId, lat, lon,
                        0, getContext());
                mPlaceMarks.put(sKey, placeMark);
                createPlaceMark(placeMark, (byte) 12);
            }
            return new LatLong(lat, lon);
        }
        return null;
    }

    /**
     * Adds a placemark for each city not yet present, keyed "DBCities.sqlite.<dbId>", and toasts
     * how many were new. The map then moves to the first city in the list, whether it was new or
     * not.
     */
    void addCitiesArray(ArrayList<City> towns) {
        if (towns.size() == 0) {
            myLog.i("cities.size() = 0");
            return;
        }
        LatLong latLongFirst = null;
        int k = 0;
        HmapPoiCats hmapPoiCats = new HmapPoiCats(getContext());
        for (City city: towns) {
            String name = city.name;
            double lat = city.latlong.latitude;
            double lon = city.latlong.longitude;
            String sKey = String.format("%s%s%s", "DBCities.sqlite", ".", city.dbId);
            myLog.i(name+" "+sKey);
            if (latLongFirst == null) {
                latLongFirst = new LatLong(lat, lon);
            }
            if (!mPlaceMarks.containsKey(sKey)) {
                PlaceMark placeMark = new PlaceMark(name, "LOCATION_",
                        hmapPoiCats.get("LOCATION_"), "DBCities.sqlite", city.dbId,
                        lat, lon, 0, getContext());
                mPlaceMarks.put(sKey, placeMark);
                createPlaceMark(placeMark, (byte) 12);
                ++k;
            } else {
                myLog.i("Placemark "+name+" "+sKey+" exists");
            }
        }
        myLog.i("Cities added "+k);
        if (k > 0) {
            Toast.makeText(getContext(),
                    getString(R.string.included_cities, k), Toast.LENGTH_LONG).show();
        }
        if (latLongFirst != null) {
            mapView.getModel().mapViewPosition.animateTo(latLongFirst);
        }
    }

    /**
     * Builds a grid layer whose line spacing depends on the zoom level, replacing any earlier
     * grid.
     */
    void createGeographicalGrid() {
        // grid step in degrees for each zoom level
        Map<Byte, Double> zoomLevelStepLatLon = new HashMap<>(23);
        zoomLevelStepLatLon.put((byte) 0, 90d);
        zoomLevelStepLatLon.put((byte) 1, 45d);
        zoomLevelStepLatLon.put((byte) 2, 30d);
        zoomLevelStepLatLon.put((byte) 3, 15d);
        zoomLevelStepLatLon.put((byte) 4, 10d);
        zoomLevelStepLatLon.put((byte) 5, 5d);
        zoomLevelStepLatLon.put((byte) 6, 2d);
        zoomLevelStepLatLon.put((byte) 7, 1d);
        zoomLevelStepLatLon.put((byte) 8, .5d);
        // From zoom 9 on, the steps are fractions of a degree: 20d/60 is 20 minutes and 1d/60 is
        // one minute. Zooms 19 to 22 share the finest step.
        zoomLevelStepLatLon.put((byte) 9, 20d/60);
        zoomLevelStepLatLon.put((byte) 10, 10d/60);
        zoomLevelStepLatLon.put((byte) 11, 5d/60);
        zoomLevelStepLatLon.put((byte) 12, 2d/60);
        zoomLevelStepLatLon.put((byte) 13, 1d/60);
        zoomLevelStepLatLon.put((byte) 14, 0.008333333333333333);
        zoomLevelStepLatLon.put((byte) 15, 0.005555555555555555);
        zoomLevelStepLatLon.put((byte) 16, 0.0027777777777777775);
        zoomLevelStepLatLon.put((byte) 17, 0.0013888888888888887);
        zoomLevelStepLatLon.put((byte) 18, 0.0005555555555555556);
        zoomLevelStepLatLon.put((byte) 19, 0.0002777777777777778);
        zoomLevelStepLatLon.put((byte) 20, 0.0002777777777777778);
        zoomLevelStepLatLon.put((byte) 21, 0.0002777777777777778);
        zoomLevelStepLatLon.put((byte) 22, 0.0002777777777777778);
        // Every resume with the grid on creates it again: the previous one is replaced.
        if (mLayerGeoGrid != null) mapView.getLayerManager().getLayers().remove(mLayerGeoGrid);
        mLayerGeoGrid = new GeographicalGrid(
                AndroidGraphicFactory.INSTANCE, mapView.getModel().displayModel, zoomLevelStepLatLon);
        mapView.getLayerManager().getLayers().add(mLayerGeoGrid);
    }

    /**
     * Offers the vehicle set that fits the map: one for the world map or no graph, one for country
     * maps, and one for routable tile maps. After a choice, the preferences change, the start/stop
     * dialog opens for the map centre and the menu icon is refreshed.
     */
    private void showPopupVehiclesMenu() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        String sLocomotion = String.format(
                "%s%s%s",
                    sharedPreferences.getString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE)),
                    ".",
                    sharedPreferences.getString("setting.weighting", String.valueOf(Const.Weighting.SHORT)));
        myLog.i("sLocomotion "+sLocomotion);

        BotDlgVehicles.InfaVehicle infaVehicle = new BotDlgVehicles.InfaVehicle(){
            @Override
            public void selected(int menuId) {
                selectVehicle(menuId);
                askForStartStop(getCenter());
                getActivity().invalidateOptionsMenu();
            }
        };

        BotDlgVehicles bdlgVehi;
        if (mMapName.equalsIgnoreCase(getString(R.string.world)) || ghWrapper == null) {
            bdlgVehi = new BotDlgVehiclesWorld(getContext(), sLocomotion, infaVehicle);
        } else if (Const.COUNTRY_MAPS.contains(mMapName)) {
            bdlgVehi = new BotDlgVehiclesCountries(getContext(), sLocomotion, infaVehicle);
        } else {
            bdlgVehi = new BotDlgVehicles(getContext(), sLocomotion, infaVehicle);
        }

        bdlgVehi.show();
    }

    /**
     * Each choice writes the vehicle and the weighting with two separate apply calls, so
     * onSharedPreferenceChanged runs once for each key. An unknown menu id changes nothing.
     */
    private void selectVehicle(int menuId) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        if (menuId == R.id.menu_pedestrian) {
            myLog.i("menu_pedestrian");
            sharedPreferences.edit()
                    .putString("setting.vehicle", String.valueOf(Const.Vehicle.FOOT)).apply();
            sharedPreferences.edit()
                    .putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
        } else if (menuId == R.id.menu_bicycle_short) {
            myLog.i("menu_bicycle_short");
            sharedPreferences.edit()
                    .putString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE)).apply();
            sharedPreferences.edit()
                    .putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
        } else if (menuId == R.id.menu_bicycle_fast) {
            myLog.i("menu_bicycle_fast");
            sharedPreferences.edit()
                    .putString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE)).apply();
            sharedPreferences.edit()
                    .putString("setting.weighting", String.valueOf(Const.Weighting.FAST)).apply();
        } else if (menuId == R.id.menu_car_short) {
            myLog.i("menu_car_short");
            sharedPreferences.edit()
                    .putString("setting.vehicle", String.valueOf(Const.Vehicle.CAR)).apply();
            sharedPreferences.edit()
                    .putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
        } else if (menuId == R.id.menu_car_fast) {
            myLog.i("menu_car_fast");
            sharedPreferences.edit()
                    .putString("setting.vehicle", String.valueOf(Const.Vehicle.CAR)).apply();
            sharedPreferences.edit()
                    .putString("setting.weighting", String.valueOf(Const.Weighting.FAST)).apply();
        } else if (menuId == R.id.menu_airplane) {
            myLog.i("menu_airplane");
            sharedPreferences.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.AIRPLANE)).apply();
            sharedPreferences.edit().putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
        }
    }

    /**
     * Closes the panels that depend on live location: route tracking and the speedmeter.
     */
    void stopGps() {
        myLog.i("");

        if (mPopfRouteTracking != null) dismissPopfRouteTracking();
        if (mPopfSpeed != null) dismissPopfSpeed();
    }

    /**
     * The map and crosshair shift by offset and the sidebar by twice that. The scale bar margin
     * becomes offset plus 16 dp: an offset of 100 at density 2 gives 132 px. An offset of 0 undoes
     * the shift, as the dismiss methods do.
     */
    public void setBottomMargin(int offset) {
        myLog.i("offSet "+offset);
        mapView.setTranslationY(offset);
        mapView.invalidate();
        mRootView.findViewById(R.id.ivhaircross).setTranslationY(offset);
        mRootView.findViewById(R.id.ivhaircross).invalidate();
        mLlSideBar.setTranslationY(offset*2);
        mLlSideBar.invalidate();
        mapView.getMapScaleBar().setMarginVertical((int)(offset+16*mDensity));
    }

    /**
     * Cycles the bottom panel on each call and returns the new mode. With GPS values open it
     * closes them and returns 0. With the speedmeter open it switches to GPS values and returns 2.
     * With neither open it closes route tracking, shows the speedmeter and returns 1.
     */
    public int initSpeedmeter() {
        if (mPopfGpsValues != null) {
            // close mPopfGpsValues first
            dismissPopfGpsValues();
            return 0;
        } else if (mPopfSpeed != null) {
            dismissPopfSpeed();
            initGpsValues();
            return 2;
        }

        if (mPopfRouteTracking != null) {
            dismissPopfRouteTracking();
        }

        mPopfSpeed = new PopfSpeedmeter();
        mPopfSpeed.setCallBacks(mInfaSpeedMeter);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.speedmeter_container, mPopfSpeed, PopfSpeedmeter.class.getSimpleName());
        fragmentTransaction.commit();

        return 1;
    }

    /**
     * Shows the GPS charts dialog.
     */
    private void showGpsCharts(boolean bShowSpeedFirst) {
        myLog.i("bShowSpeedFirst " + bShowSpeedFirst);
        GpsChartDlgFragment gpsChart = new GpsChartDlgFragment();
        Bundle args = new Bundle();
        args.putBoolean("arg.show.velo", bShowSpeedFirst);
        args.putBoolean("arg.finish.me", false);
        gpsChart.setArguments(args);
        gpsChart.show(getChildFragmentManager(), GpsChartDlgFragment.class.getSimpleName());

    }

    /**
     * Metres over milliseconds times 3600 gives km/h, so 1000 m in 360000 ms is 10 km/h. For
     * imperial units the value is multiplied by Const.KM_TO_MILES. A travel time of zero or less
     * gives 0.
     */
    private double getAvgSpeed(long traveltime, int distM) {
        double avgSpeed = 0;

        if (traveltime > 0) {
            avgSpeed = distM * 3600. / traveltime;
            if (!gbMetric) {
                avgSpeed *= Const.KM_TO_MILES;  // mph
            }
        }

        return avgSpeed;
    }

    /**
     * returns Traveltime as h:mm
     *
     * @param traveltime Millisec.
     */
    private String getTravelTime(long traveltime) {
        // Milliseconds become whole minutes, then hours and remaining minutes: 5,400,000 ms is 90
        // minutes, shown as "1:30". The variable minutes holds the hours and seconds holds the
        // minutes.
        traveltime = traveltime / 60000L; // min
        long minutes = (int) traveltime / 60;
        int seconds = (int) (traveltime % 60);

        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Dismisses the speedmeter-fragment.
     */
    private void dismissPopfSpeed() {
        // Resets the offset that the panel's setmHeight applied. The removal is committed
        // asynchronously, but the field is null at once, so the toggles see the panel as closed.
        if (mPopfSpeed == null) {
            // not showing, just return
            return;
        }
        setBottomMargin(0);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(mPopfSpeed);
        fragmentTransaction.commit();
        mPopfSpeed = null;
    }

    /**
     * Also removes the nearest-placemark marker, which belongs to this panel, so the next panel
     * creates a new one.
     */
    private void dismissPopfGpsValues() {
        if (mPopfGpsValues == null) {
            // not showing, just return
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(mPopfGpsValues);
        fragmentTransaction.commit();
        mPopfGpsValues = null;
        if (mNearestPlacemarkMarker != null) {
            LayerManager layerManager = mapView.getLayerManager();
            Layers layers = layerManager.getLayers();
            layers.remove(mNearestPlacemarkMarker);
            mNearestPlacemarkMarker = null;
        }
    }

    /**
     * Dismisses the route-tracking-fragment.
     */
    private void dismissPopfRouteTracking() {
        // Also removes the nearest-instruction marker and empties the deviation line. The line
        // object stays on the map for reuse.
        myLog.i("");
        if (mPopfRouteTracking == null) {
            // not showing, just return
            return;
        }
        setBottomMargin(0);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(mPopfRouteTracking);
        fragmentTransaction.commit();
        mPopfRouteTracking = null;
        if (mNearestInstructionMarker != null) {
            LayerManager layerManager = mapView.getLayerManager();
            Layers layers = layerManager.getLayers();
            layers.remove(mNearestInstructionMarker);
            mNearestInstructionMarker = null;
        }
        if (mRouteDeviationPoli != null) {
            mRouteDeviationPoli.clear();
            mRouteDeviationPoli.requestRedraw();
        }
    }

    /***
     *  Renders the mapView into a bitmap (for saving the screen)
     */
    private android.graphics.Bitmap getBitmapFromMapView() {
        // Draws the foreground drawable, or white, and then the map view into a bitmap the size of
        // the view. The view must be laid out, because createBitmap rejects a width or height of
        // 0.
        android.graphics.Bitmap returnedBitmap = android.graphics.Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(returnedBitmap);
        Drawable bgDrawable = mapView.getForeground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else {
            canvas.drawColor(android.graphics.Color.WHITE);
        }
        mapView.draw(canvas);

        return returnedBitmap;
    }

    /**
     * Store the route preview image with the route as EXIF data
     */
    private void saveRoutePreview(android.graphics.Bitmap bmp, List<LatLongH> lllh, String routeName, File picFile, String sInstructions) {
        // Writes the bitmap as a JPEG at quality 100, then adds EXIF fields: the image description
        // holds the route length in whole metres, and the user comment holds the route as KML.
        // Write errors are only printed.
        String mArg1ImageDescription = "";
        String mArg1UserComment = "";
        try {
            FileOutputStream out = new FileOutputStream(picFile);
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            ExifInterface ei = new ExifInterface(picFile.getPath());
            mArg1ImageDescription = String.valueOf((int) Utils.calcDistMeter((ArrayList<LatLongH>) lllh));
            ei.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, mArg1ImageDescription);

            // reduce points. Max. 1000 points for kml-string
            double tolerance = 30.;
            // The tolerance doubles while the result has over 1000 points and the tolerance is
            // below 2000. The tried values are 30, 60, …, 1920 and finally 3840, at most eight
            // reductions.
            List<LatLongH> redLllh = Utils.reduceWithTolerance(lllh, tolerance);
            while (redLllh.size() > 1000 && tolerance < 2000.) {
                tolerance *= 2.;
                redLllh = Utils.reduceWithTolerance(lllh, tolerance);
            }
            mArg1UserComment = Utils.llhToKmlString(redLllh, routeName, sInstructions);
            // A KML string of 65536 characters or more is left out of the EXIF data; the distance
            // is still written.
            if (mArg1UserComment.length() < 65536) {
                ei.setAttribute(ExifInterface.TAG_USER_COMMENT, mArg1UserComment);
            }
            ei.saveAttributes();
            myLog.I("Capture screen " + picFile.getPath());

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * reverse the route
     *
     * @param lllh
     */
    private void reverseRoute(ArrayList<LatLongH> lllh) {
        // Redraws the route in reverse order without instructions, closes tracking and swaps start
        // and stop.
        ArrayList<LatLongH> lllInv = new ArrayList<>();
        for (int n = lllh.size() - 1; n >= 0; n--) {
            lllInv.add(lllh.get(n));
        }
        removeGraphLayers();
        dismissPopfRouteTracking();
        loadRouteLll(lllInv, false, false, null);
        // calc reversed start/stop
        double sx = mStart_x;
        double sy = mStart_y;
        mStart_x = mStop_x;
        mStart_y = mStop_y;
        mStop_x = sx;
        mStop_y = sy;
        // The redraw reaches the remaining route layers. After loadRouteLll these are only the new
        // polyline.
        for (int n = 0; n < routeLayerGroup.size(); n++) {
            routeLayerGroup.get(n).requestRedraw();
        }
    }

    /**
     * Returns the index of the nearest instruction ahead within 400 m, or -1
     */
    private int getNearestInstruction(PolylineNamed poly, Location loc) {
        // An instruction qualifies when its direction from the current position is within 45° of
        // the current bearing.
        LatLong latlong = new LatLong(loc.getLatitude(), loc.getLongitude());
        myLog.i(poly.getName());
        ArrayList<AlminavInstruction> alminavInstructions = poly.getAlminavInstructionList();
        if (alminavInstructions == null) {
            return -1;
        }
        int nearestIndex = 0;
        double d_min = Double.MAX_VALUE, bearing;
        boolean bOk;
        for (int n = 0; n < alminavInstructions.size(); n++) {
            AlminavInstruction alminavInstruction = alminavInstructions.get(n);
            double d = Utils.getDistanceKm(alminavInstruction.getLatLong().latitude,
                    alminavInstruction.getLatLong().longitude,
                    latlong.getLatitude(),
                    latlong.getLongitude()) * 1000;

            bearing = Utils.getBearing(loc.getLatitude(), loc.getLongitude(), alminavInstruction.getLatLong().latitude, alminavInstruction.getLatLong().longitude);
            if (bearing < 0.) {
                bearing += 360.;
            }
            // Example: a direction of 10° against a bearing of 350° gives
            // ((10-350)%360+540)%360-180 = 20. Since 20 is below 45, that instruction counts as
            // ahead.
            bOk = Math.abs(((bearing - loc.getBearing()) % 360. + 540.) % 360. - 180.) < 45.;

            if (d < d_min && bOk) {
                d_min = d;
                nearestIndex = n;
            }

        }
        // If no instruction qualifies, d_min stays at Double.MAX_VALUE and -1 is returned. The
        // nearestIndex of 0 is only logged in that case.
        boolean instructionFound = d_min < 400.; // meters
        if (alminavInstructions.size() > 0) {
            myLog.i(alminavInstructions.get(nearestIndex).getName() + " " + instructionFound);

        }

        return instructionFound ? nearestIndex : -1;
    }


    /**
     * create polyline
     */
    private PolylineNamed createPolyLine(String routeName, ArrayList<LatLongH> llh, ArrayList<AlminavInstruction> alminavInstructionList) {
        // Styles the route from the preferences: key_routeline selects one of five line styles,
        // and key_routecolor an index into R.array.routecolors. The transparent style uses
        // routecolors_trans instead. Taps on the line go to handleRouteTap.
        String sPrefColor;

        final int ROUTE_LINESTYLE_solid = 0;
        final int ROUTE_LINESTYLE_dash = 1;
        final int ROUTE_LINESTYLE_trans = 2;
        final int ROUTE_LINESTYLE_heading = 3;
        final int ROUTE_LINESTYLE_kmzdash = 4;


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Both preferences are stored as strings and parsed here. The defaults are style 0 and
        // color index 2.
        int selLine = Integer.parseInt(sharedPref.getString(getString(R.string.key_routeline), "0"));
        sPrefColor = sharedPref.getString(getString(R.string.key_routecolor), "2"); // next param is default color

        int selColor = Integer.parseInt(sPrefColor);
        String sColor = getResources().getStringArray(R.array.routecolors)[selColor];

        Paint paint = com.nornerex.map2d.utils.Utils.createPaint(android.graphics.Color.parseColor(selLine == ROUTE_LINESTYLE_trans ? getResources().getStringArray(R.array.routecolors_trans)[selColor] : sColor), 1, Style.STROKE);

        switch (selLine) {
            case ROUTE_LINESTYLE_solid:
                paint.setStrokeWidth(6);
                break;
            case ROUTE_LINESTYLE_dash:
                float[] intervals = new float[]{15f, 15f};
                paint.setDashPathEffect(intervals);
                paint.setStrokeWidth(8);
                break;

            case ROUTE_LINESTYLE_trans:
                paint.setStrokeWidth(20);
                break;

            case ROUTE_LINESTYLE_heading:
                AndroidGraphicFactory.getPaint(paint).setPathEffect(com.nornerex.map2d.utils.Utils.makeHeadingLineDash(1f));
                break;

            case ROUTE_LINESTYLE_kmzdash:
                AndroidGraphicFactory.getPaint(paint).setPathEffect(com.nornerex.map2d.utils.Utils.makeKmlDash(1f));
                break;

        }

        PolylineNamed polylineNamed = new PolylineNamed(paint,
                AndroidGraphicFactory.INSTANCE,
                routeName,
                llh) {
            @Override
            public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                return handleRouteTap(tapLatLong);
            }
        };
        polylineNamed.setInstructions(alminavInstructionList);
        return polylineNamed;
    }

    /**
     * Retrieve the route to display
     */
    private void handleRoutesActivityResult(ActivityResult result) {
        // Loads the route returned by the routes activity. Instructions passed as JSON take
        // precedence over those in the KML.
        myLog.i(result.toString());
        if (result.getData() != null && result.getData().hasExtra("route.kmlstring")) {
            String kmlRoute = result.getData().getStringExtra("route.kmlstring");
            String routeName = result.getData().getStringExtra("route.name");
            String sInstructions = result.getData().getStringExtra("route.instructions");
            ArrayList<AlminavInstruction> alminavInstructionList = null;
            if (sInstructions != null) {
                try {
                    alminavInstructionList = Utils.createInstructionsFromJsonArray(getContext(), sInstructions);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                PolylineNamed poliRoute = com.nornerex.map2d.utils.Utils.kmlString2PolyLine(kmlRoute, getContext());
                if (poliRoute != null) {
                    ArrayList<LatLongH> lllh = poliRoute.getLatLongsH();
                    if (alminavInstructionList == null) {
                        alminavInstructionList = poliRoute.getAlminavInstructionList();
                    }
                    mLastRouteName = routeName;
                    // The route's first point is stored as the start position, at the current
                    // zoom, so onResume's layer rebuild centres the map there.
                    saveStartPos(new MapPosition(lllh.get(0), mapView.getModel().mapViewPosition.getZoomLevel()));
                    loadRouteLll(lllh, true, false, alminavInstructionList);
                }

            } catch (IOException e) {
                e.printStackTrace();
                myLog.I(e.getMessage());
            }
        }

    }

    /**
     * Location updates are switched off through the preference before leaving. The result arrives
     * in handleRoutesActivityResult.
     */
    private void launchRoutesActivity() {
        LocationUtils.setRequestingLocationUpdates(getContext(), false);
        Intent intent = new Intent(getContext(), RoutesMainActivity.class);
        mRoutesActivity.launch(intent);
    }

    /**
     * Handles the result of the places activity
     */
    private void handlePlacesActivityResult(ActivityResult result) {
        // Each result carries one action, chosen by the first extra found in this order:
        // destination, selected placemark or route, removal, restore, POIs, cities, database init,
        // reset.
        myLog.i(result.toString());
        if (result.getData() == null) {
            return;
        }

        if (result.getData().hasExtra("placemark.destination")) {
            LatLong llCenter = getCenter(); // remember center before start
            double[] dllStopPos = result.getData().getDoubleArrayExtra("placemark.destination");
            double latitude = dllStopPos[0];
            double longitude = dllStopPos[1];
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                // setStopLatLon may move the map centre to the snapped stop, which is why the
                // centre was read before.
                setStopLatLon(new LatLong(latitude, longitude), false);
            }
            // With no start set, the start/stop dialog opens at the earlier centre, so that point
            // can become the start.
            if (mStart_y == 0 && mStart_x == 0) {
                askForStartStop(llCenter);
            }
        } else if (result.getData().hasExtra("placemark.name")) {
            String kmlRoute = result.getData().getStringExtra("placemark.kmlstring");
            String routeName = result.getData().getStringExtra("placemark.name");
            // selected bookmark
            double[] dLatLong = result.getData().getDoubleArrayExtra("placemark.position");
            LatLong latlong2Set = new LatLong(dLatLong[0], dLatLong[1]);
            if (kmlRoute == null) {
                // just a placemark
                mapView.getModel().mapViewPosition.animateTo(latlong2Set);
                setControlsVisible(latlong2Set);
            } else {
                // create polyline with kmlRoute
                myLog.i("routeName " + routeName);
                try {
                    PolylineNamed poliRoute = com.nornerex.map2d.utils.Utils.kmlString2PolyLine(kmlRoute, getContext());
                    if (poliRoute != null) {
                        mLastRouteName = routeName;
                        loadRouteLll(poliRoute.getLatLongsH(), true, false, poliRoute.getAlminavInstructionList());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    myLog.I(e.getMessage());
                }
            }
        } else if (result.getData().hasExtra("placemark.remove.key")) {
            // remove a placemark
            removePlaceMark(result.getData().getStringExtra("placemark.remove.key"), result.getData().getStringExtra("placemark.remove.name"));
        } else if (result.getData().hasExtra("placemark.restore")) {
            // Every current marker is destroyed and removed before the list is rebuilt from the
            // returned strings.
            ArrayList<String> placemarkStrings = result.getData().getStringArrayListExtra("placemark.restore");
            Marker marker;
            boolean b;
            for (PlaceMark pm : mPlaceMarks.values()) {
                if (pm == null) continue;
                marker = pm.getMarker();
                if (marker != null) {
                    marker.onDestroy();
                    b = mapView.getLayerManager().getLayers().remove(marker);
                    myLog.I("marker remove " + b);
                } else {
                    myLog.I(pm.getName() + " marker = null");
                }
                myLog.I("mPlaceMarks remove key " + pm.getName());
            }
            // A null Bundle makes restorePlacemarks rebuild the route index in the background.
            mPlaceMarks.clear();
            restorePlacemarks(placemarkStrings, null);
        } else if (result.getData().hasExtra("pois.add")) {
            String[] pois = result.getData().getStringArrayExtra("pois.add");
            myLog.i("pois " + pois.length);
            LatLong latlong2Set = null;
            int i;
            // i counts every entry, including malformed ones for which createPlaceMark returns
            // null, so the toast shows pois.length.
            for (i = 0; i < pois.length; i++) {
                myLog.i(pois[i]);
                LatLong ll = createPlaceMark(pois[i]);
                if (latlong2Set == null) {
                    latlong2Set = ll;
                }
            }
            if (i > 0) {
                Toast.makeText(getContext(), getString(R.string.included_pois, i), Toast.LENGTH_LONG).show();
                if (latlong2Set != null) {
                    mapView.getModel().mapViewPosition.animateTo(latlong2Set);
                }
            }
        } else if (result.getData().hasExtra("cities.add")) {
            JSONObject obj;
            String sName, sCountry, sBigTile, sTile, sDbId;
            double lat, lon;
            int pop;
            City city;
            ArrayList<City> cities = new ArrayList<>();
            // A city whose JSON lacks a field or fails to parse is logged and skipped; the others
            // are still added.
            String[] citiesArray = result.getData().getStringArrayExtra("cities.add");
            if (citiesArray != null) {
                for (String s : citiesArray) {
                    // unpack json object
                    try {
                        obj = new JSONObject(s);
                        sName = obj.getString("json.name");
                        sCountry = obj.getString("json.countycode");
                        lat = obj.getDouble("json.latitude");
                        lon = obj.getDouble("json.longitude");
                        pop = obj.getInt("json.population");
                        sBigTile = obj.getString("json.bigtile");
                        sTile = obj.getString("json.tile");
                        sDbId = obj.getString("json.dbid");
                        city = new City(sName,
                                new LatLong(lat, lon),
                                sCountry,
                                pop,
                                sTile,
                                sBigTile,
                                sDbId);
                        cities.add(city);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        myLog.I("JSONException " + e.getMessage());

                    }
                }
            }
            addCitiesArray(cities);
        } else if (result.getData().hasExtra("init.poi.database")) {
            boolean bInit = result.getData().getBooleanExtra("init.poi.database", false);
            if (bInit) {
                launchPlacesActivity();
            }
        } else if (result.getData().hasExtra("placemark.reset")) {
            // remove all placemarks
            boolean bReset = result.getData().getBooleanExtra("placemark.reset", false);
            if (bReset) {
                resetPlaceMarks();
            }
        }
    }

    /**
     * Passes the map centre, all placemarks as strings, the map name and a cursor type. The world
     * map gets all city records, any other map only the records of its tile.
     */
    private void launchPlacesActivity() {
        LocationUtils.setRequestingLocationUpdates(getContext(), false);
        Intent intent = new Intent(getContext(), PlacesMainActivity2D.class);
        intent.putExtra("map.center", new double[]{getCenter().getLatitude(), getCenter().getLongitude()});
        intent.putStringArrayListExtra("placemark.strings", com.nornerex.map2d.utils.Utils.writePlacemarks2StringArray(mPlaceMarks.values(), "#", null));
        intent.putExtra("arg.mapname", mMapName);
        // The cursor type is passed as the enum constant's name, so the receiving side must parse
        // it by name.
        intent.putExtra("arg.cursortype", mMapName.equalsIgnoreCase("world") ? CITY_CURSOR.selectRecordsAll.name() : CITY_CURSOR.selectRecordsTile.name());
        intent.putExtra("route.placemarks.found", mbRoutePlacemarksFound);
        mPlacesActivity.launch(intent);
    }

    /**
     * Opens the routes PDF viewer with a progress dialog that showProgress fills and finished
     * closes. A page click loads the route at that page index from the KML strings. The other
     * buttons filter by name, rebuild the PDF or share it. A null sFilter shows all routes.
     */
    private void showPdf(String sFilter) {
        String pdfFileName = getContext().getCacheDir().getPath();
        final DlgRoutesPdf mDlgRoutesPdf = new DlgRoutesPdf(pdfFileName, gbMetric);
        final ArrayList<String> kmlStrings = mDlgRoutesPdf.getKmlStrings();
        final File pdfFile = mDlgRoutesPdf.getLastPdfFile();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(com.nornerex.core.R.layout.progressbar_dlg_indeterminate, null, false);
        builder.setView(view);
        final AlertDialog dlg = builder.create();
        TextView tvTitle = view.findViewById(com.nornerex.core.R.id.progress_title);
        tvTitle.setText(getContext().getString(com.nornerex.core.R.string.routes_overview));
        final ProgressBar pbBar = view.findViewById(com.nornerex.core.R.id.progress_bar);
        // The progress bar is switched to determinate here, so it shows the number of pages
        // prepared so far.
        pbBar.setIndeterminate(false);
        dlg.show();

        mDlgRoutesPdf.showPdf(getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int pageNr) {
                myLog.i("page " + pageNr);
                if (kmlStrings != null && !kmlStrings.isEmpty()) {
                    try {
                        final PolylineNamed mPl = com.nornerex.map2d.utils.Utils.kmlString2PolyLine(kmlStrings.get(pageNr), getContext());
                        if (mPl != null) {
                            mLastRouteName = mPl.getName();
                            loadRouteLll(mPl.getLatLongsH(), false, false, null);
                        }
                    } catch (IOException e) {
                        myLog.I(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showRouteNameFilterDlg();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                createRoutesOverviewPdf(true);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendPdf(pdfFile);
            }
        }, new DlgRoutesPdf.InfaShowPdf() {
            @Override
            public void showProgress(int pagesPrepared) {
                pbBar.setProgress(pagesPrepared);
            }

            @Override
            public void finished() {
                dlg.dismiss();
            }
        }, sFilter);
    }

    /**
     * A long press on the filter field clears its search history. Confirming stores the entry and
     * reopens the PDF viewer filtered by the text.
     */
    private void showRouteNameFilterDlg() {
        final Dialog filterDlg = new Dialog(getContext());
        filterDlg.setContentView(com.nornerex.core.R.layout.dlg_routename_filter);
        final History_AutoCompleteTextView tvFilter = filterDlg.findViewById(com.nornerex.core.R.id.routename_filter);
        tvFilter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                tvFilter.clearSearch_history(getContext());
                tvFilter.dismissDropDown();
                return false;
            }
        });
        Button btnFilterConfirm = filterDlg.findViewById(com.nornerex.core.R.id.confirm_routefilter);
        btnFilterConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String filter = tvFilter.getText().toString();
                filterDlg.dismiss();
                tvFilter.saveSearch(getContext());

                showPdf(filter);

            }
        });
        filterDlg.show();
    }

    private void sendPdf(File pdfFile) {
        // The URI comes from the FileProvider with the "map2d.file.provider" authority, which has
        // to match the provider declared for the app. The read grant lets the receiving app open
        // the file.
        Uri uri = FileProvider.getUriForFile(getContext(), "map2d.file.provider", pdfFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * check for the existence of routes-pdf, but jpgs exists
     */
    private void checkRoutesOverviewPdf() {
        // Builds the overview PDF without a snackbar when the routes folder has preview jpgs but
        // no PDF yet. listFiles returns null for a missing folder, and that counts as no files.
        String mFolderPath = getContext().getFilesDir().getPath() + File.separator + "routes";
        File mFolder = new File(mFolderPath);
        final File[] mFiles_pdfs = mFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.toLowerCase().endsWith(".pdf");
            }
        });
        final File[] mFiles_jpgs = mFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.toLowerCase().endsWith(".jpg");
            }
        });

        if ((mFiles_pdfs == null || mFiles_pdfs.length == 0) && mFiles_jpgs != null && mFiles_jpgs.length > 0) {
            createRoutesOverviewPdf(false);
        }
    }

    /**
     * create overview PDF with all preview jpgs
     *
     * @param bShowSnack show a snackbar when the PDF is ready
     */
    private void createRoutesOverviewPdf(final boolean bShowSnack) {
        // Creates the overview PDF of all preview jpgs in the routes folder. When bShowSnack is
        // set, a snackbar with a button that opens the viewer reports the finished PDF.
        String mFolderPath = getContext().getFilesDir().getPath() + File.separator + "routes";

        PdfUtil mPdfUtil = new PdfUtil(mFolderPath, gbMetric, new PdfUtil.InfaPdfUtil() {
            @Override
            public void finished(String fileName) {
                myLog.i(getString(R.string.route_pdf_ready));
                if (bShowSnack) {
                    // A duration of 0 is Snackbar.LENGTH_LONG.
                    Snackbar snackbar = Snackbar.make(mRootView.findViewById(R.id.coordinator), getString(R.string.route_pdf_ready), 0)
                            .setAction(getString(R.string.show_), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showPdf(null);
                                }
                            });
                    snackbar.show();
                }
            }
        }, null);
        mPdfUtil.createPdf(getActivity());
    }

    /**
     * copy the cached preview image of the route to the routes folder
     * and create the route placemark, replacing a previous one
     *
     * @param newRouteName name of the route the image is stored for
     * @param oldRouteName name of the cached image
     */
    private void copyPreviewImage(String newRouteName, String oldRouteName, LatLong routePos) {
        // Copies the cached preview into the routes folder and creates or replaces the route
        // placemark at routePos. A missing cache file is only logged.
        String targetFolder = getContext().getFilesDir().getPath() + File.separator + "routes";
        // The name is lowercased and .kml or .gpx removed, so "Tour.kml" becomes "tour.jpg".
        // showRoutePreview finds the file by the same rule.
        String routeImgName = newRouteName.toLowerCase().replace(".kml", "").replace(".gpx", "") + ".jpg";
        String startFolder = getContext().getCacheDir().getPath();
        File oldImageFile = new File(startFolder, oldRouteName + ".jpg");
        File cpImageFile = new File(targetFolder, routeImgName);

        if (oldImageFile.exists()) {
            try { // copy
                FileUtils.copyFile(oldImageFile, cpImageFile);
                myLog.I(cpImageFile.getPath() + " copied");
            } catch (IOException e) {
                e.printStackTrace();
                myLog.I(cpImageFile.getPath() + " not copied");
                myLog.I(e.getMessage());
            }
            // The cache copy is deleted even when copying failed.
            oldImageFile.delete();

            String routeName = routeImgName.replace(".jpg", "");
            PlaceMark mPlaceMark = new PlaceMark(routeName,
                    "ROUTE_",
                    "ROUTE_",
                    "dbDummy",
                    routeName,
                    routePos.latitude,
                    routePos.longitude,
                    0.0, getContext());
            // The key is "dbDummy.<name>", so saving the same route again replaces the old
            // placemark, and its marker is removed below.
            String key = String.format("%s%s%s", mPlaceMark.dbName, ".", routeName);
            PlaceMark plPrevious = mPlaceMarks.put(key, mPlaceMark);
            if (plPrevious != null) {
                myLog.I("route placemark " + routeName + " replaced");
                mapView.getLayerManager().getLayers().remove(plPrevious.getMarker());
            }
            createPlaceMark(mPlaceMark, (byte) 12);
        } else {
            myLog.I(oldImageFile.getPath() + " not found");
        }
    }

    private void showRoutePreview(String routeName) {
        boolean bPrefShowRoutePlacemarks = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("pref.show.route.placemarks", true);
        if (!bPrefShowRoutePlacemarks) {
            return;
        }
        // Uses the same lowercase, extension-free naming as copyPreviewImage, so a route placemark
        // "Tour" finds "tour.jpg".
        String previewName = String.format("%s%s",
                routeName.toLowerCase().replace(".gpx", "").replace(".kml", ""),
                ".jpg");
        String mFolderPath = getContext().getFilesDir().getPath() + File.separator + "routes";
        File previewFile = new File(mFolderPath, previewName);

        if (previewFile.exists()) {
            final BopfRoutePreview bopfRoutePreview = new BopfRoutePreview();
            Bundle args = new Bundle();
            args.putString("arg.route.name", routeName);
            bopfRoutePreview.setArguments(args);
            bopfRoutePreview.setInfaRoutePreview(new BopfRoutePreview.InfaRoutePreview() {
                @Override
                public void selected(String gpxFileName, String kmlString) {
                    myLog.i(gpxFileName);
                    try {
                        final PolylineNamed mPl = com.nornerex.map2d.utils.Utils.kmlString2PolyLine(kmlString, getContext());
                        if (mPl != null) {
                            ArrayList<LatLongH> lllh = mPl.getLatLongsH();
                            ArrayList<AlminavInstruction> instructions = mPl.getAlminavInstructionList();
                            mLastRouteName = gpxFileName;

                            loadRouteLll(lllh, true, false, instructions);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        myLog.I(e.getMessage());
                    }
                }
            });
            bopfRoutePreview.show(getChildFragmentManager(), BopfRoutePreview.class.getSimpleName());
        } else {
            myLog.I(previewFile.getPath() + " not found");
        }
    }

    /**
     * Lists the .map files in files/almimaps_smalltiles, the default map folder, and adds their
     * lowercased names without the extension. For example, "Abc.map" is listed as "abc".
     */
    private void getAvailableTiles() {
        File mapsFolder = new File(getContext().getFilesDir(), "almimaps_smalltiles");
        myLog.i(mapsFolder.getPath());
        File[] mFiles = mapsFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".map") && !name.equalsIgnoreCase("world") &&
                        !Const.COUNTRY_MAPS.contains(name);
            }
        });
        if (mFiles != null && mFiles.length > 0) {
            for (File file : mFiles) {
                mAvailableTile_Names.add(file.getName().toLowerCase().replace(".map", ""));
            }
        }
        myLog.I("available tiles " + mAvailableTile_Names.size());
    }

    private void askForGpsUpdateInterval() {
        BotDlgGpsUpdateInterval intervalDialog = new BotDlgGpsUpdateInterval(getContext());
        intervalDialog.setInfaGpsUpdateInterval(new BotDlgGpsUpdateInterval.InfaGpsUpdateInterval() {
            @Override
            public void newValue(int value) {
                Toast.makeText(getContext(), getString(R.string.gps_update_interval_changed),
                        Toast.LENGTH_LONG).show();
            }
        });
        intervalDialog.show();
    }

    /**
     * Handles the two actions that registerGpsReceiver registers. A location fix comes with the
     * distance travelled in metres and the travel time in milliseconds, both 0 when missing, and
     * goes to processNewLocation. A location service failure is shown as a dialog.
     */
    private class GpsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            myLog.i(intent.getAction());
            if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.broadcast")) {

                Location location = intent.getParcelableExtra("com.nornerex.core.LocationUpdatesService.location");
                if (location != null) {
                    int distM = intent.getIntExtra("extra.gDistM", 0);
                    long travelTime = intent.getLongExtra("extra.TraveledTime", 0);

                    processNewLocation(location, distM, travelTime);
                }
            }
            if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.location.failed")) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.location_service_failed))
                        .show();
            }
        }
    }

    /**
     * Runs one GraphHopper request on a worker thread, appends its points and instructions to
     * those passed in, and draws the combined route on the UI thread. onPostExecute shows this
     * leg's distance, or a failure text, and hides the work sheet. The tiled route methods
     * override it to chain the next leg.
     */
    public class BackgroundGraphHopper extends BackgroundTask {
        MyLog myLog = new MyLog(false);
        /**
         * These are the points of this leg only, with heights from GraphHopper or the hgt file.
         */
        ArrayList<LatLongH> lll = new ArrayList<>();
        /**
         * This is the distance of this leg only, so the message shows the leg length, not the
         * combined route's.
         */
        private double dist = 0;
        /**
         * This turns false when no response arrives or the elevation refresh fails. In the second
         * case the route is still drawn.
         */
        private boolean bGhSuccess = true;

        private final double start_x;
        private final double start_y;
        private final double stop_x;
        private final double stop_y;

        private final boolean bZoom;
        private final boolean bShowRouteTracking;

        private ArrayList<LatLongH> lllh_prev = null;
        private ArrayList<AlminavInstruction> mPrevInstructionList = null;

        /**
         * The arguments take latitude (y) before longitude (x), in the same order as
         * ghWrapper.calc.
         */
        public BackgroundGraphHopper(Activity activity, double start_y, double start_x,
                                     double stop_y, double stop_x,
                                     ArrayList<LatLongH> p_lllh_prev, boolean bZoom, boolean bShowRouteTracking,
                                     ArrayList<AlminavInstruction> instructions) {
            super(activity);
            this.start_x = start_x;
            this.start_y = start_y;
            this.stop_x = stop_x;
            this.stop_y = stop_y;
            this.bZoom = bZoom;
            this.bShowRouteTracking = bShowRouteTracking;
            myLog.i("BackgroundGraphHopper stop  " + stop_x + " " + stop_y);
            myLog.i("BackgroundGraphHopper start " + start_x + " " + start_y);
            this.lllh_prev = p_lllh_prev;
            this.mPrevInstructionList = instructions;
        }

        @Override
        public void doInBackground() {
            // Callers must have a non-null ghWrapper: calcGraph checks it, and the tiled chains
            // only start when it exists.
            final GHResponse ghResponse = ghWrapper.calc(start_y, start_x, stop_y, stop_x);
            if (ghResponse != null) {
                this.dist = ghResponse.getDistance();

                PointList ghPoints = ghResponse.getPoints();
                myLog.i("ghPoints " + ghPoints.size());
                for (int i = 0; i < ghPoints.size(); i++) {
                    lll.add(new LatLongH(ghPoints.getLatitude(i), ghPoints.getLongitude(i),
                            ghPoints.getElevation(i)));
                }

                try {
                    // Heights from the hgt file replace GraphHopper's. If reading fails partway,
                    // the points updated so far keep their new heights.
                    refreshRouteElevation(lll);
                } catch (Exception e) {
                    myLog.I(e.getMessage());
                    bGhSuccess = false;
                }

                if (lllh_prev == null) {
                    lllh_prev = new ArrayList<>();
                }
                // The previous points grow in place, so a caller's list, for example from
                // addRouteStop, receives the new leg too.
                lllh_prev.addAll(lll);
                myLog.i("lllh_prev size " + lllh_prev.size());

                // The name is generated from the whole route so far, without a date.
                mLastRouteName = createRouteName(lllh_prev, false);

                if (mPrevInstructionList == null) {
                    mPrevInstructionList = new ArrayList<>();
                }
                // Each GraphHopper instruction of this leg is appended after the previous legs'
                // instructions.
                for (Instruction instruction : ghResponse.getInstructions()) {
                    mPrevInstructionList.add(new AlminavInstruction(getContext(), instruction));
                }

                // The map's layers and panels change on the UI thread, before onPostExecute runs.
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadRouteLll(lllh_prev, bShowRouteTracking, bZoom, mPrevInstructionList);
                    }
                });

            } else {
                bGhSuccess = false;
                myLog.I("ghResponse = null");
            }
        }

        /**
         * This runs for untiled calculations. The tiled chains replace it and do not check
         * bGhSuccess.
         */
        @Override
        public void onPostExecute() {
            myLog.i("bGhSuccess " + bGhSuccess);
            if (bGhSuccess) {
                String dist_str = Utils.formatDist(dist, gbMetric);
                toggleBotSheetWorks(dist_str, true, 3000, true);
            } else {
                toggleBotSheetWorks("Route calculation failed", true, 3000, true);
            }
        }
    }

    public interface OnTapRouteListener {
        /**
         * @param mapPos mapPosition geographic coordinates (WGS84) of the tapped point
         * @param tapXY  the point in pixel associated with the event
         * @return
         * true: the layer received the tap-event, normal further processing is skipped
         * false: the layer did not receive the tap-event, normal further processing is allowed
         */
        boolean onTap(LatLong mapPos, org.mapsforge.core.model.Point tapXY, Point gridLayerXY);
    }
}
