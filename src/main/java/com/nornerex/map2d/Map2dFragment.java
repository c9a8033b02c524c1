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
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;

/**
 * Map screen built on a mapsforge MapView with GraphHopper routing. It reacts to preference
 * changes while started and to GPS broadcasts while resumed.
 */
public class Map2dFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys under which the last map position is kept in the saved state.
     */
    public static final String LASTZOOM = "last.zoom";
    public static final String LASTLAT = "last.lat";
    public static final String LASTLON = "last.lon";
    /**
     * Keys for the route start and stop coordinates in the saved state.
     */
    private static final String GRAPH_START_X = "graph.start.x";
    private static final String GRAPH_START_Y = "graph.start.y";
    private static final String GRAPH_STOP_X = "graph.stop.x";
    private static final String GRAPH_STOP_Y = "graph.stop.y";
    private static final String TRANSLATION_Y = "translation.y";
    private TileCache mapRendererTileCache = null;
    // -----------------------------------------------------------
    // Working variables
    CoordinatorLayout mRootView;
    MapView mapView;
    float mDensity;
    File mMapFolder;
    private boolean gbMetric = true;
    private Drawable mDrawableGpsArrow;
    private Drawable mDrawableGpsHaircoss;
    private LinearLayout mLlSideBar;
    final MyLog myLog = new MyLog(false);
    GpsReceiver myReceiver;
    private final ArrayList<Layer> routeLayerGroup = new ArrayList<>();
    private double mStart_y = 0;
    private double mStart_x = 0;
    private double mStop_y = 0;
    private double mStop_x = 0;
    GhWrapper ghWrapper;

    private Marker mNearestInstructionMarker;
    private Marker mNearestPlacemarkMarker;
    private PopfRouteTracking mPopfRouteTracking;
    private PopfSpeedmeter mPopfSpeed;
    private PopfGpsValues mPopfGpsValues;
    String mMapName = "world";
    int mPrefRender = 4;
    boolean mbBike = true;
    private final HashMap<String, PlaceMark> mPlaceMarks = new HashMap<>();
    private String mLastRouteName;
    PopfGpsValues.InfaGpsValues mInfaGpsValues = new PopfGpsValues.InfaGpsValues() {

        @Override
        public void addPlaceMark(PlaceMark placeMark) {
            // key: dummy route id, delimiter, extra id
            String route_and_Extra_id = String.format("%s%s%s", "dbDummy", ".", "-1");
            mPlaceMarks.put(route_and_Extra_id, placeMark);
            createPlaceMark(placeMark, (byte) 12);
            // Triggers onPrepareOptionsMenu again. getActivity() returns null if the fragment is
            // detached.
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

    private Polyline mRouteDeviationPoli;
    PopfRouteTracking.InfaRouteTracking mInfaRouteTracking = new PopfRouteTracking.InfaRouteTracking() {
        @Override
        public void setmHeight(int h) {
            myLog.i("h " + h);
            // Integer division halves the height, e.g. h = 101 gives a margin of 50.
            setBottomMargin(h / 2);
        }

        @Override
        public void recalc(ArrayList<LatLongH> latLongsH, String name) {
            myLog.i("");
            // Stop coordinates are reset first. The new start is the map centre and the new stop
            // is the last route point. An empty list throws IndexOutOfBoundsException.
            mStop_x = 0.0;
            mStop_y = 0.0;

            setStartLatLon(getCenter(), false);
            setStopLatLon(latLongsH.get(latLongsH.size() - 1), false);
        }

        @Override
        public void setMapPosition(int index, ArrayList<LatLongH> latLongsH) {
            myLog.i("index " + index);
            // index must lie within latLongsH, or get() throws.
            mapView.setCenter(latLongsH.get(index));
        }

        @Override
        public void setMapPosition(LatLong currLatLong) {
            mapView.setCenter(currLatLong);
        }

        @Override
        public void routeDeviation(ArrayList<LatLongH> routePoints, int pointIndex) {
            myLog.i("routePoint$ " + pointIndex);
            // pointIndex must lie within routePoints.
            drawRouteDeviationLine(routePoints.get(pointIndex));
        }

    };
    long mHopperLoaderTimeStart = 0;
    private final LoaderManager.LoaderCallbacks<GraphHopper> mHopperLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<GraphHopper>() {
        @Override
        public Loader<GraphHopper> onCreateLoader(int id, Bundle bundle) {
            // The bundle must carry "gh.path". Without it getString returns null and new
            // File(null) throws NullPointerException.
            String hopperFolder = bundle.getString("gh.path");

            toggleBotSheetWorks("Load Graph (" + hopperFolder + ")", false, 0, false);

            mHopperLoaderTimeStart = System.currentTimeMillis();
            return new GhLoader(getContext(), new File(hopperFolder));
        }

        @Override
        public void onLoadFinished(Loader<GraphHopper> loader, GraphHopper hopper) {

            // Node count is read before the graph is handed to ghWrapper, so the message reports
            // the loaded graph as is.
            int nodes = hopper.getGraph().getNodes();
            ghWrapper.openGraph(hopper, getContext());
            long time = System.currentTimeMillis() - mHopperLoaderTimeStart;
            // mHopperLoaderTimeStart is set only in onCreateLoader. If the result arrives without
            // that call in this instance, it is still 0 and the timing is left out. Example: 2500
            // ms prints "2.50".
            String msg = mHopperLoaderTimeStart == 0 ? "Graph loaded" : String.format("Graph loaded (%s nodes) runTime: %.2f", nodes, time / 1000.0);
            myLog.I(msg);

            String navigationInitialized = getString(R.string.navigation_initialized, mMapName);
            toggleBotSheetWorks(navigationInitialized, true, 3000, true);
        }

        @Override
        public void onLoaderReset(Loader<GraphHopper> loader) {
        }
    };
    private final ArrayList<String> mAvailableTile_Names = new ArrayList<>();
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
            // apply() writes asynchronously, and the value is stored under "speedmeter.max".
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().
                    putInt("speedmeter.max", maxSpeed).apply();
        }

    };
    private boolean mbRoutePlacemarksFound = false;
    private GeographicalGrid mLayerGeoGrid;
    InfaUpgrade mInfaUpgrade;
    /**
     * registerForActivityResult must run before the fragment is created, which is why both
     * launchers are field initializers.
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
    InfaSpeedmeterMode mInfaSpeedmeterMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myLog.i("savedInstanceState != null " + (savedInstanceState != null));
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);

        myReceiver = new GpsReceiver();
        // After a restore the child fragments come back, but the anonymous callbacks do not, so
        // they are attached again here. The tags are the simple class names, so they must match
        // the tags used when the children were added. Open dialogs are dismissed rather than
        // restored.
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

        // Layers are rebuilt on every resume from the stored start position.
        createMapLayers(getStartPos());
        setMapViewOptions();
        initGraphHopper();
        initHairCross();
        boolean bKEY_REQUESTING_LOCATION_UPDATES = LocationUtils.requestingLocationUpdates(getContext());
        myLog.i("[1] bKEY_REQUESTING_LOCATION_UPDATES " + bKEY_REQUESTING_LOCATION_UPDATES);
        // The receiver is registered only while location updates are requested. onPause
        // unregisters it unconditionally, and LocalBroadcastManager ignores a receiver that was
        // never registered.
        if (bKEY_REQUESTING_LOCATION_UPDATES) {
            registerGpsReceiver();
        }
    }


    void unRegisterMyReceiver() {
        myLog.i("");
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(myReceiver);
    }

    void registerGpsReceiver() {
        myLog.i("");
        // One receiver handles both regular location broadcasts and the failure broadcast.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(myReceiver,
                new IntentFilter("com.nornerex.core.LocationUpdatesService.broadcast"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(myReceiver,
                new IntentFilter("com.nornerex.core.LocationUpdatesService.location.failed"));

    }

    @Override
    public void onStop() {
        myLog.i("");
        // The position is saved before super.onStop(). mapView must be non-null by now.
        saveStartPos(mapView.getModel().mapViewPosition.getMapPosition());

        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Placemarks are persisted when the fragment is destroyed.
        savePlacemarks();
    }

    // OPTIONS MENU
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that inflating again does not duplicate items.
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

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean bKeepScreenOn = sp.getBoolean("setting.keep.screen.on", false);
        menu.findItem(R.id.frag_menu_keepscreenon).setChecked(bKeepScreenOn);


        boolean bSettingGeogridOn = sp.getBoolean("setting.geogrid.on", false);
        menu.findItem(R.id.frag_menu_geogrid).setChecked(bSettingGeogridOn);

        // The world map, or a missing ghWrapper, always shows the airplane icon.
        if (!mMapName.equalsIgnoreCase(getString(R.string.world)) && ghWrapper != null) {
            MenuItem item = menu.findItem(R.id.frag_menu_vehicle);
            Integer locomotionIcon = getLocomotionIcon(false);
            item.setIcon(locomotionIcon);
        } else {
            MenuItem item = menu.findItem(R.id.frag_menu_vehicle);
            item.setIcon(R.drawable.ic_directions_airplane_24_black);
        }

    }

    private Integer getLocomotionIcon(boolean bIsContextMenu) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Both settings default to "1", which gives key "1.1", the bike icon.
        String keySettingVehicle = sp.getString("setting.vehicle", String.valueOf(1));
        String keySettingWeighting = sp.getString("setting.weighting", String.valueOf(1));
        // overall maps
        if (Const.COUNTRY_MAPS.contains(mMapName)) {
            if (keySettingVehicle.equalsIgnoreCase(String.valueOf(3)))
                return R.drawable.ic_directions_airplane_24_black;
            else
                return R.drawable.ic_directions_car_fast_black_24dp;
        } else {
            // The lookup key is "vehicle.weighting", e.g. vehicle "1" and weighting "0" give
            // "1.0", the fast bike icon. Any combination not listed falls back to the airplane
            // icon.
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
            // Checkable options items do not toggle themselves. The new state is flipped here,
            // persisted, and then applied.
            item.setChecked(!item.isChecked());
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("setting.keep.screen.on", item.isChecked()).apply();
            mRootView.setKeepScreenOn(item.isChecked());
            return true;
        } else if (itemId == R.id.frag_menu_geogrid) {
            item.setChecked(!item.isChecked());
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("setting.geogrid.on", item.isChecked()).apply();
            if (item.isChecked()) {
                createGeographicalGrid();
            } else {
                // The grid layer is removed only if it was created earlier.
                if (mLayerGeoGrid != null) mapView.getLayerManager().getLayers().remove(mLayerGeoGrid);
            }
            return true;
        } else if (itemId == R.id.frag_menu_vehicle) {
            showPopupVehiclesMenu();
        }
        // Every item, including unknown ones, is reported as handled.
        return true;
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("requesting_location_updates")) {
            boolean bKEY_REQUESTING_LOCATION_UPDATES = LocationUtils.requestingLocationUpdates(getContext());
            myLog.i("bKEY_REQUESTING_LOCATION_UPDATES " + bKEY_REQUESTING_LOCATION_UPDATES);
            // setButtonsState only acts when updates stop: it stops GPS and resets the hair-cross
            // image and rotation.
            setButtonsState(bKEY_REQUESTING_LOCATION_UPDATES);
            if (bKEY_REQUESTING_LOCATION_UPDATES) {
                registerGpsReceiver();
            } else {
                unRegisterMyReceiver();
            }

        } else if (key.equals("setting.vehicle") || key.equals("setting.weighting")) {
            // The menu is redrawn so that the vehicle icon matches the new setting. The graph
            // vehicle is switched only once ghWrapper exists.
            getActivity().invalidateOptionsMenu();
            if (ghWrapper != null)
                ghWrapper.selectVehicle(getContext());
        }
    }


    private void setButtonsState(boolean running) {
        myLog.i(String.valueOf(running));

        if (!running) {
            stopGps();
            ImageView iv = mRootView.findViewById(R.id.ivhaircross);
            iv.setImageDrawable(mDrawableGpsHaircoss);
            iv.setRotation(0);


        }

    }


    public void zoomIn() {
        mapView.getModel().mapViewPosition.zoomIn();
    }

    public void zoomOut() {
        mapView.getModel().mapViewPosition.zoomOut();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mMapFolder must be non-null here, because getPath() is called on it directly.
        outState.putString("arg.mapfolder", mMapFolder.getPath());
        outState.putBoolean("arg.metric", gbMetric);
        outState.putString("arg.mapname", mMapName);
        outState.putInt("arg.theme.id", mPrefRender);

        outState.putDouble(GRAPH_START_X, mStart_x);
        outState.putDouble(GRAPH_START_Y, mStart_y);
        outState.putDouble(GRAPH_STOP_X, mStop_x);
        outState.putDouble(GRAPH_STOP_Y, mStop_y);

        myLog.i(mapView.getModel().mapViewPosition.getMapPosition().toString());
        // Zoom is stored as a byte, matching MapPosition.zoomLevel.
        outState.putByte(LASTZOOM, mapView.getModel().mapViewPosition.getMapPosition().zoomLevel);
        outState.putDouble(LASTLAT, mapView.getModel().mapViewPosition.getMapPosition().latLong.latitude);
        outState.putDouble(LASTLON, mapView.getModel().mapViewPosition.getMapPosition().latLong.longitude);

        outState.putFloat(TRANSLATION_Y, mapView.getTranslationY());

        // route kml
        final PolylineNamed visiblePolyline = getVisiblePolyline();
        if (visiblePolyline != null) {
            String instructions = null;
            try {
                // If the instructions fail to serialise, the route is still saved, with null
                // instructions.
                instructions = visiblePolyline.getInstructionsJsonArrayString();
            } catch (JSONException e) {
                myLog.I(e.getMessage());
                e.printStackTrace();
            }
            outState.putString("route.kml.strings", Utils.llhToKmlString(visiblePolyline.getLatLongsH(), visiblePolyline.getName(), instructions));
        }
        // Placemarks are always written, even when the map is empty.
        outState.putStringArrayList("placemark.strings", com.nornerex.map2d.utils.Utils.writePlacemarks2StringArray(mPlaceMarks.values(), "#", "ROUTE_"));

    }


    @Override
    public void onPause() {
        super.onPause();
        unRegisterMyReceiver();
    }

    /**
     * Callbacks for the map upgrade and download actions.
     */
    public interface InfaUpgrade {
        void upgrade();

        void startDownload();
    }


    /**
     * Callback that passes the selected speedmeter mode index.
     */
    interface InfaSpeedmeterMode {
        void setMode(int idx);
    }
}
