package com.nornerex.vtm;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nornerex.core.LocationUpdatesService;
import com.nornerex.core.data.HmapPoiCats;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.graphhopper.GhLoader;
import com.nornerex.core.graphhopper.GhWrapper;
import com.nornerex.core.utils.LocationUtils;
import com.nornerex.core.views.PopfGpsValues;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.core.views.PopfSpeedmeter;
import com.nornerex.vtm.data.GeoPointH;
import com.nornerex.vtm.data.MarkerItemNamed;
import com.graphhopper.GraphHopper;
import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import org.mapsforge.core.model.LatLong;
import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.event.MotionEvent;
import org.oscim.layers.GroupLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;

public class Map3dActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final MyLog myLog = new MyLog(false);
    private MapView mapView;
    private MapActions mapActions;
    private float mDensity;
    private float bearing;
    private Location mCurrentLocation;

    private static final String ZOOM_LEVEL = "zoomLevel";
    private static final String LAST_LAT = "last.lat";
    private static final String LAST_LON = "last.lon";
    private static final String MAPNAME = "mapname";
    private static final String POI_STRINGS = "poi.strings";
    private static final String START_TIME = "mStartTime";
    private static final String DIST_M = "gDistM";
    private static final String SPEEDMETERMODE = "speedmetermode";
    private static final String SPEEDMETER_VMAX = "mSpeedmeterVMax";
    private Button mButActionbarDistance;
    private ImageButton mButActionbarLocation;
    private ImageView mButActionbarMode;

    private long mStartTime;
    private String mMapName, mMapFolderPath;

    private GroupLayer mGeoGrid;
    private final int mBitmapLayerDefaultMinZoom = 10;

    private Drawable[] mBullets;

    private ItemizedLayer mNearestInstructionLayer;
    private MarkerItem mNearestInstructionMarker;
    private MarkerSymbol mNearestInstructionMarkerSymbol;
    private ItemizedLayer mNearestPlacemarkLayer;
    private MarkerItem mNearestPlacemarkMarker;
    private MarkerSymbol mNearestPlacemarkMarkerSymbol;

    int miZoomLevel;
    private boolean mbMetric = true;
    /**
     * Lowest zoom level at which the geo grid layer is kept on the map.
     */
    private final int miZoomGeoGrid = 7;
    private int mSpeedmeterMode = 0;
    private boolean mbRoutePlacemarksFound = false;
    private boolean mbNorthUpTemp = false;
    private boolean mbNorthUpPref = false;
    private boolean mbScreenOnPref = false;
    private boolean mbShowGpsPathPref = true;
    private boolean mbShowGpsLine = true;
    boolean mbBlueSea = true;
    private boolean mbGeoGridTopo = false;
    private boolean mbGeoGridOn = false;
    private ImageView mCrossHair;
    public int mTilt = 45;
    private ScreenStateReceiver mScreenStateReceiver;
    private boolean mbScreenOn = true;
    private int gDistM = 0;

    private PopfGpsValues mPopfGpsValues;
    private PopfSpeedmeter mPopfSpeed;
    private PopfRouteTracking mPopfRouteTracking;
    private int mSpeedmeterVMax;

    private GpsReceiver myReceiver;
    private LocationUpdatesService mService = null;
    private boolean mLocationServiceBound = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mLocationServiceBound = true;
            // The bound flag is set before updates are requested, so a failed request leaves the
            // service bound and only shows the failure dialog.
            if (!mService.requestLocationUpdates()) {
                new AlertDialog.Builder(Map3dActivity.this).setMessage(getString(R.string.location_service_failed)).show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not on a normal
            // unbind.
            mService = null;
            mLocationServiceBound = false;
        }
    };

    public Map3dActivity() {
    }

    public interface SelectRouteListener {
        boolean select(String name, MotionEvent e);
    }

    public boolean isMbNorthUpTemp() {
        return mbNorthUpTemp;
    }

    public void setMbNorthUpTemp(boolean bNorthUpTemp) {
        mbNorthUpTemp = bNorthUpTemp;
        // The choice is persisted through Variable. North-up drops the bottom margin of both map
        // and cross hair to 0; otherwise the stored percent applies.
        Variable.getInstance(this).setNorthUp(mbNorthUpTemp);     // save the value
        final int mapBottomMarginPercent = Variable.getInstance(this).getMapBottomMarginPercent();
        setBottomMarginPercentMapView(false, bNorthUpTemp ? 0 : mapBottomMarginPercent);
        setBottomMarginPercentCrossHair(bNorthUpTemp ? 0 : mapBottomMarginPercent);
        invalidateOptionsMenu();
        if (mCompassFragment != null) {
            mCompassFragment.setNorthUp(bNorthUpTemp);
        }
    }

    public void changeScrollMode(boolean b) {
        // Scroll mode and location requests are exclusive: entering scroll mode stores that
        // updates are not requested.
        LocationUtils.setRequestingLocationUpdates(this, !b);
        setScrollMode(b);
    }

    /**
     * Switches between scroll mode and gps location mode.
     * The gps marker is hidden during scroll mode and the cross hair is shown instead.
     *
     * @param bScrollMode true during scroll mode, false if gps used for location
     */
    public void setScrollMode(boolean bScrollMode) {
        myLog.i("bScrollMode " + bScrollMode);
        mCrossHair.setVisibility(bScrollMode ? View.VISIBLE : View.INVISIBLE);
        // The gps marker is always hidden first and a new marker layer is created only when
        // leaving scroll mode.
        MapHandler.getInstance().hideGpsMarker();
        if (!bScrollMode) {
            MapHandler.getInstance().createGpsMarkerLayer(this);
        }

        if (bScrollMode) {
            // In scroll mode the gps receiver is unregistered, so no location broadcasts move the
            // map while the user scrolls.
            stopGpsAnimation(bScrollMode);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        } else {
            startGpsAnimation();
            registerGpsReceiver();
        }

        refreshCenterLine();
    }

    public void refreshCenterLine() {
        // When location updates are requested and a centre line layer exists, the line is cleared
        // and the map updated instead of redrawn. In every other case the line is drawn.
        if (LocationUtils.requestingLocationUpdates(this)) {
            if (mPathCenterLine != null) {
                mPathCenterLine.clearPath();
                mapView.map().layers().updateLayers();
                return;
            }
        }
        drawCenterLine();
    }

    public void postZoomIn(int zoomLevel) {
        myLog.i("zoomLevel " + zoomLevel);
        // The geo grid is shown from zoom miZoomGeoGrid upwards. The contains check stops a second
        // add on repeated zoom-in steps.
        if ((mGeoGrid != null) && (zoomLevel >= miZoomGeoGrid)) {
            if (!mapView.map().layers().contains(mGeoGrid)) {
                mapView.map().layers().add(mGeoGrid);
            }
        }
    }

    public void postZoomOut(int zoomLevel) {
        myLog.i("zoomLevel " + zoomLevel);
        if (mGeoGrid != null) {
            // Below miZoomGeoGrid the grid layer is removed, mirroring postZoomIn.
            if (zoomLevel < miZoomGeoGrid) {
                mapView.map().layers().remove(mGeoGrid);
            }
        }
    }

    /**
     * mGeoGrid must be non-null here. It is set to null afterwards, so later zoom changes no
     * longer add or remove a grid.
     */
    private void clearGeoGrid() {
        myLog.i("mGeoGrid.layers.size " + mGeoGrid.layers.size());
        mGeoGrid.layers.clear();
        myLog.i("clear: mGeoGrid.layers.size " + mGeoGrid.layers.size());
        // The layer list is refreshed before the map redraw so the emptied grid is not drawn
        // again.
        mapView.map().layers().updateLayers();
        mapView.map().updateMap(true);
        mGeoGrid = null;
        mbGeoGridOn = false;
        invalidateOptionsMenu();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "setting.vehicle":
            case "setting.weighting":
                // A vehicle or weighting change is applied only once a graph wrapper exists.
                if (ghWrapper != null) {
                    ghWrapper.selectVehicle(this);
                }
                break;
            case "pref.show.route.placemarks":
                // Route placemarks are shown by default when the preference is absent.
                boolean bShowRoutePlacemarks = sharedPreferences.getBoolean(key, true);
                myLog.i(key + " " + bShowRoutePlacemarks);
                if (bShowRoutePlacemarks) {
                    // Re-reads the route index and records whether placemarks were found.
                    mbRoutePlacemarksFound = initRouteIndex();
                } else {
                    MapHandler.getInstance().hideRoutePlaceMarks();
                }

                break;
            // This key is only logged here; scroll mode changes it through changeScrollMode.
            case "requesting_location_updates":
                myLog.i(key + " " + sharedPreferences.getBoolean("requesting_location_updates", false));
                break;
        }
    }

    PopfGpsValues.InfaGpsValues mInfaGpsValues = new PopfGpsValues.InfaGpsValues() {
        @Override
        public void showGpsChartAlti() {
            showGpsCharts(false);
        }

        @Override
        public void showGpsChartSpeed() {
            showGpsCharts(true);
        }

        @Override
        public void addPlaceMark(PlaceMark placeMark) {
            double lat = placeMark.getLatlong().latitude;
            double lon = placeMark.getLatlong().longitude;
            // Add a poiMarker to the map.
            double height = com.nornerex.core.utils.Utils.getHgtElevation(new LatLong(lat, lon), mMapFolderPath);
            GeoPointH geoPointH = new GeoPointH(lat, lon, height);

            HmapPoiCats hmapPoiCats = new HmapPoiCats(Map3dActivity.this);
            MarkerItemNamed markerItemNamed = MapHandler.getInstance().createMarkerItemNamed(
                    Map3dActivity.this,
                    geoPointH,
                    placeMark.getDrawableResId(),
                    0.5f,
                    1.0f,
                    placeMark.getName(),
                    placeMark.getCategory(),
                    hmapPoiCats.get(placeMark.getCategory()),
                    "dbDummy",
                    "-1"
            );
            MapHandler.getInstance().addPoi(markerItemNamed);
            invalidateOptionsMenu();
        }
    };

    PopfRouteTracking.InfaRouteTracking mInfaRouteTracking = new PopfRouteTracking.InfaRouteTracking() {
        @Override
        public void setmHeight(int mHeight) {
            final int mapBottomMarginPercent = Variable.getInstance(Map3dActivity.this).getMapBottomMarginPercent();
            // Margin the map had before this popup: screen height times the stored percent,
            // divided by 10, and 0 in north-up mode. With a height of 2000 and a percent of 2 that
            // is 400, so a popup 1000 tall (half 500) raises both margins to 500. The margins only
            // ever grow here; a smaller popup leaves them unchanged.
            int mapBottomMarginPrev = (getScreenWH()[1] * (isMbNorthUpTemp() ? 0 : mapBottomMarginPercent) / 10);
            myLog.i("h/2 " + (mHeight / 2));
            myLog.i("mapBottomMarginPrev " + mapBottomMarginPrev);
            if (mHeight / 2 > mapBottomMarginPrev) {
                setBottomMarginMapView(mHeight / 2);
                setBottomMarginCrossHair(mHeight / 2);
            }
        }

        @Override
        public void recalc(ArrayList<LatLongH> list, String name) {
            myLog.i("");
            GeoPoint point1 = mapView.map().getMapPosition().getGeoPoint();
            // The last point of the list is taken as the destination, so the list must not be
            // empty. The new route starts at the current map centre.
            LatLongH lll = list.get(list.size() - 1);
            GeoPoint point2 = new GeoPoint(lll.latitude, lll.longitude);
            // Old path layers for this route name are removed before the start and end markers are
            // reset and the new route is computed in the background.
            MapHandler.getInstance().removePathLayers(name);
            MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, point1, true);
            MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, point2, false);
            backgroundGHRouter(MapHandler.getInstance().getStartMarker(), MapHandler.getInstance().getEndMarker(), name);
        }

        @Override
        public void setMapPosition(int routePoint, ArrayList<LatLongH> mRouteArrayList) {
            myLog.i("index " + routePoint);
            int mMapZoom = mapView.map().getMapPosition().zoomLevel;
            // routePoint must be a valid index into the route list. Zoom is kept, bearing is reset
            // to 0, and tilt is 0 in north-up mode, otherwise mTilt.
            LatLongH lll = mRouteArrayList.get(routePoint);
            GeoPoint point2 = new GeoPoint(lll.latitude, lll.longitude);
            MapHandler.getInstance().centerPointOnMap(point2, mMapZoom, 0f, isMbNorthUpTemp() ? 0f : mTilt, 0L);
        }

        @Override
        public void setMapPosition(LatLong latLong) {
            int mMapZoom = mapView.map().getMapPosition().zoomLevel;
            GeoPoint point2 = new GeoPoint(latLong.latitude, latLong.longitude);
            MapHandler.getInstance().centerPointOnMap(point2, mMapZoom, 0f, isMbNorthUpTemp() ? 0f : mTilt, 0L);
        }

        @Override
        public void routeDeviation(ArrayList<LatLongH> mRouteArrayList, int routePoint) {
            myLog.i("routePoint$ " + routePoint);
            // routePoint must be a valid index into the route list.
            GeoPoint geoPoint = new GeoPoint(mRouteArrayList.get(routePoint).latitude, mRouteArrayList.get(routePoint).longitude);
            drawRouteDeviationLine(geoPoint);
        }
    };

    PopfSpeedmeter.InfaSpeedMeter mInfaSpeedMeter = new PopfSpeedmeter.InfaSpeedMeter() {
        @Override
        public void setMaxSpeed(int speed) {
            // The maximum speed is saved at once and also kept for this activity.
            Variable.getInstance(Map3dActivity.this).setMaxSpeed(speed);
            Variable.getInstance(Map3dActivity.this).saveVariables(Map3dActivity.this);
            mSpeedmeterVMax = speed;
        }

        @Override
        public void setmHeight(int mHeight) {
            final int mapBottomMarginPercent = Variable.getInstance(Map3dActivity.this).getMapBottomMarginPercent();
            // Same rule as the route-tracking popup: the margin is raised to half the speedmeter
            // height only when that exceeds the current margin, using integer division.
            int mapBottomMarginPrev = (getScreenWH()[1] * (isMbNorthUpTemp() ? 0 : mapBottomMarginPercent) / 10);
            myLog.i("h/2 " + (mHeight / 2));
            myLog.i("mapBottomMarginPrev " + mapBottomMarginPrev);
            if (mHeight / 2 > mapBottomMarginPrev) {
                setBottomMarginMapView(mHeight / 2);
                setBottomMarginCrossHair(mHeight / 2);
            }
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

    SelectRouteListener selectRouteListener = new SelectRouteListener() {
        @Override
        public boolean select(String name, MotionEvent tapEvent) {
            return handleRouteTap(name, tapEvent);
        }
    };

    /**
     * Tracks screen on and off through mbScreenOn; these two broadcasts reach only receivers
     * registered at run time.
     */
    class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                myLog.I("ACTION_SCREEN_ON");
                mbScreenOn = true;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                myLog.I("ACTION_SCREEN_OFF");
                mbScreenOn = false;
            }
        }
    }
    /**
     * Stays 0 when onLoadFinished runs without onCreateLoader on this instance, as with a loader
     * kept across a configuration change; the log then omits node count and run time.
     */
    long mHopperLoaderTimeStart = 0;
    private final LoaderManager.LoaderCallbacks<GraphHopper> mHopperLoaderCallbacks = new LoaderManager.LoaderCallbacks<GraphHopper>() {
        @NonNull
        @Override
        public Loader<GraphHopper> onCreateLoader(int j, Bundle bundle) {
            // The bundle passed to initLoader must hold "gh.path"; it is read without a null check
            // and opened as a File.
            String ghPath = bundle.getString("gh.path");
            File ghFile = new File(ghPath);
            toggleBotSheetWorks("Load Graph (" + ghPath + ")", false, 2000, true);
            mHopperLoaderTimeStart = System.currentTimeMillis();
            return new GhLoader(Map3dActivity.this, ghFile);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<GraphHopper> loader, GraphHopper graphHopper) {
            // The node count is read before openGraph so the log reports the graph as loaded.
            int nodes = graphHopper.getGraph().getNodes();
            ghWrapper.openGraph(graphHopper, Map3dActivity.this);
            long runTime = System.currentTimeMillis() - mHopperLoaderTimeStart;
            // Run time is in milliseconds, so 2350 ms is logged as "2.35" seconds.
            String s = mHopperLoaderTimeStart == 0 ? "Graph loaded" : (String.format("Graph loaded (%s nodes) runTime: %.2f", nodes, (double) runTime / (double) 1000));
            myLog.I(s);
            String string = getString(R.string.navigation_initialized, mMapName);
            toggleBotSheetWorks(string, true, 3000, true);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<GraphHopper> loader) {
        }
    };

    private class GpsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are checked on their own; any other action is ignored.
            if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.broadcast")) {
                processNewLocation(intent);
            }
            if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.location.failed")) {
                new AlertDialog.Builder(Map3dActivity.this).setMessage(getString(R.string.location_service_failed)).show();
            }
        }
    }

    private CompassFragment mCompassFragment;
    private View mCoordinator, mGpswaitProgressBar;

    PathLayer mPathCenterLine;
    Style mPathCenterLineStyle;
    private PathLayer mPathRouteDeviationLine;
    private Style mPathRouteDeviationLineStyle;
    GeoPoint mLastGeoPoint;
    private GhWrapper ghWrapper;

    /**
     * Launchers are registered while fields are initialised, which is before the activity starts,
     * as registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> mRoutesActivity =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            Map3dActivity.this.handleRoutesActivityResult(result);
                        }
                    });

    ActivityResultLauncher<Intent> mPlacesActivity =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            Map3dActivity.this.handlePlacesActivityResult(result);
                        }
                    });

    float mLastGpsIconBearing = 0.0F;

    private void processNewLocation(Intent intent) {
        // The first location after the wait hides the progress indicator. The argument is true
        // when updates are no longer requested.
        if (mGpswaitProgressBar.getVisibility() != View.GONE) {
            stopGpsAnimation(!LocationUtils.requestingLocationUpdates(this));
        }
        // Tilt is 0 in north-up mode, otherwise mTilt.
        updateCurrentLocation(intent, 0, 500, isMbNorthUpTemp() ? 0 : mTilt);
    }
}
