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

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.CITY_CURSOR;
import com.nornerex.core.data.City;
import com.nornerex.core.ui.BotDlgCreateRoundcourse;
import com.nornerex.core.ui.BotDlgGpsUpdateInterval;
import com.nornerex.core.ui.BotDlgPlacemarkMenu;
import com.nornerex.core.ui.BotDlgRecalcRoute;
import com.nornerex.core.ui.BotDlgRouteGradient;
import com.nornerex.core.ui.BotDlgRouteMenu;
import com.nornerex.core.ui.ChartRouteAltitudeDlgFragment;
import com.nornerex.core.ui.DlgFragmentAddPlaceMark;
import com.nornerex.core.ui.DlgFragmentSaveRoute;
import com.nornerex.core.ui.DlgRoutesPdf;
import com.nornerex.core.ui.GpsChartDlgFragment;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.CityQuery;
import com.nornerex.core.utils.Compass;
import com.nornerex.core.utils.FileUtils;
import com.nornerex.core.utils.PdfUtil;
import com.nornerex.core.utils.PoiQuery;
import com.nornerex.core.utils.RouteIndex;
import com.nornerex.core.views.BopfAlert;
import com.nornerex.core.views.BopfRoutePreview;
import com.nornerex.core.views.BopfWork;
import com.nornerex.core.views.History_AutoCompleteTextView;
import com.nornerex.vtm.data.EndMarker;
import com.nornerex.vtm.data.GeoGridLayer;
import com.nornerex.vtm.data.MyMarkerInterface;
import com.nornerex.vtm.data.PathLayerNamed;
import com.nornerex.vtm.data.RouteGeoPointH;
import com.nornerex.vtm.data.StartMarker;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.util.LatLongUtils;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.map.Layers;

/**
 * The activity is its own shared-preference listener. onCreate registers it and onDestroy
 * unregisters it, so onSharedPreferenceChanged only runs while an instance is alive. Most of its
 * state sits in fields that onSaveInstanceState writes to the bundle under literal keys and
 * onCreate reads back, so a field added here must be handled in both places to survive a rotation.
 */
public class Map3dActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final MyLog myLog = new MyLog(false);
    private MapView mapView;
    private MapActions mapActions;
    /**
     * Screen density factor, read once in onCreate. It scales the stroke width and stipple of the
     * centre and deviation lines, the tile size handed to zoomForBounds in zoomToRoute, and the
     * density passed to the geo grid and the route tracking panel.
     */
    private float mDensity;
    /**
     * Current map bearing in degrees. It only changes through setBearing, which also turns the
     * compass fragment, and animateBearing animates it through that setter by property name.
     */
    private float bearing;
    /**
     * Last location received from the service. It stays null until the first broadcast, and while
     * it is null drawCenterLine and drawRouteDeviationLine return at once and
     * updateCurrentLocation does not take the travelled distance from the intent.
     */
    private Location mCurrentLocation;

    /**
     * These key constants hold the same text that onSaveInstanceState and onCreate write as string
     * literals. Renaming a constant alone therefore does not change the bundle keys that are
     * actually used.
     */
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

    /**
     * Trip start in epoch milliseconds. It is set to now on a fresh start and restored from the
     * bundle after recreation, and it is the base for the travel time, the average speed and the
     * elapsed time shown in the GPS values panel.
     */
    private long mStartTime;
    /**
     * mMapFolderPath is the almimaps_smalltiles folder under the app files dir. Elevation lookups
     * through getHgtElevation read from it, and the altitude chart takes its dem subfolder.
     */
    private String mMapName, mMapFolderPath;

    /**
     * Grid layer group delivered by a GeoGridLayer worker. It is non-null only while the grid is
     * on. While it is non-null, a click on the cross hair opens no context menu, and
     * postZoomIn/postZoomOut add it to or remove it from the map around zoom 7.
     */
    private GroupLayer mGeoGrid;
    private final int mBitmapLayerDefaultMinZoom = 10;

    /**
     * Three action bar icons indexed by mSpeedmeterMode: 0 with no panel, 1 with the speed meter,
     * 2 with the GPS values panel. Any mode value outside 0 to 2 would throw when used as an
     * index.
     */
    private Drawable[] mBullets;

    /**
     * Layer, marker and symbol for the route instruction nearest ahead of the user.
     * updateRouteTracking creates the layer and the symbol lazily on first use and replaces the
     * marker on each update.
     */
    private ItemizedLayer mNearestInstructionLayer;
    private MarkerItem mNearestInstructionMarker;
    private MarkerSymbol mNearestInstructionMarkerSymbol;
    /**
     * Same lazy layer, marker and symbol, used by updateGpsValues to mark the nearest placemark
     * from the local POI database.
     */
    private ItemizedLayer mNearestPlacemarkLayer;
    private MarkerItem mNearestPlacemarkMarker;
    private MarkerSymbol mNearestPlacemarkMarkerSymbol;

    /**
     * Start zoom level. It comes from the bundle or from the "pref.zoom" preference; a world map
     * or a topo grid request forces 7, and loadBitmapLayers lowers it to the mbtiles maximum zoom
     * in topotiles mode.
     */
    int miZoomLevel;
    private boolean mbMetric = true;
    /**
     * Zoom threshold for the geo grid. postZoomIn adds the grid at this level or above,
     * postZoomOut removes it below.
     */
    private final int miZoomGeoGrid = 7;
    private int mSpeedmeterMode = 0;
    private boolean mbRoutePlacemarksFound = false;
    /**
     * mbNorthUpTemp is the orientation currently in effect and mbNorthUpPref is the menu choice.
     * Both are saved in the bundle, and showing the map grid forces both to true.
     */
    private boolean mbNorthUpTemp = false;
    private boolean mbNorthUpPref = false;
    private boolean mbScreenOnPref = false;
    private boolean mbShowGpsPathPref = true;
    private boolean mbShowGpsLine = true;
    boolean mbBlueSea = true;
    private boolean mbGeoGridTopo = false;
    private boolean mbGeoGridOn = false;
    private ImageView mCrossHair;
    /**
     * Tilt in degrees used whenever the map is not north up; north up always uses tilt 0. It
     * starts from Variable's last tilt value and is written back in onStop when the activity
     * finishes.
     */
    public int mTilt = 45;
    private ScreenStateReceiver mScreenStateReceiver;
    /**
     * Set by ScreenStateReceiver from screen on/off broadcasts and kept across recreation in the
     * bundle.
     */
    private boolean mbScreenOn = true;
    /**
     * Metres travelled. It is copied from the "extra.gDistM" extra of each location broadcast
     * after the first one and feeds the distance button, the speed meter and the average speed.
     */
    private int gDistM = 0;

    private PopfGpsValues mPopfGpsValues;
    private PopfSpeedmeter mPopfSpeed;
    private PopfRouteTracking mPopfRouteTracking;
    /**
     * Speed meter maximum. It is set when the speed meter opens and when the panel reports a new
     * maximum, and it is kept in the bundle.
     */
    private int mSpeedmeterVMax;

    private GpsReceiver myReceiver;
    private LocationUpdatesService mService = null;
    /**
     * True between onServiceConnected and the unbind in onStop. The location button reads it to
     * decide between re-requesting updates on the bound service and binding first.
     */
    private boolean mLocationServiceBound = false;

    /**
     * Binding callback for LocationUpdatesService. Binding is started from onStart, from the
     * location button and from nothing else.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mLocationServiceBound = true;
            // As soon as the binder arrives, location updates are requested. If the request
            // reports failure, a dialog shows the location_service_failed message and nothing is
            // retried.
            if (!mService.requestLocationUpdates()) {
                new AlertDialog.Builder(Map3dActivity.this).setMessage(getString(R.string.location_service_failed)).show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this only when the service goes away unexpectedly, not after
            // unbindService. That is why onStop clears mLocationServiceBound itself after
            // unbinding.
            mService = null;
            mLocationServiceBound = false;
        }
    };

    public Map3dActivity() {
    }

    /**
     * Route tap callback. An instance goes to MapActions in customMapView and forwards to
     * handleRouteTap, which returns false when the tap is too far from the route.
     */
    public interface SelectRouteListener {
        boolean select(String name, MotionEvent e);
    }

    public boolean isMbNorthUpTemp() {
        return mbNorthUpTemp;
    }

    /**
     * Applies an orientation change everywhere: it stores the flag in Variable (saved in onStop),
     * resets the bottom margins of the map and the cross hair, refreshes the menu and turns the
     * compass fragment. The cross hair must already be assigned, which is why onCreate calls this
     * only after findViewById.
     */
    public void setMbNorthUpTemp(boolean bNorthUpTemp) {
        mbNorthUpTemp = bNorthUpTemp;
        Variable.getInstance(this).setNorthUp(mbNorthUpTemp);     // save the value
        final int mapBottomMarginPercent = Variable.getInstance(this).getMapBottomMarginPercent();
        // North up always uses margin 0, which keeps the position in the middle of the view.
        // Otherwise the stored margin setting shifts it, for example a setting of 3 on a 2000 px
        // tall screen gives 2000 * 3 / 10 = 600 px.
        setBottomMarginPercentMapView(false, bNorthUpTemp ? 0 : mapBottomMarginPercent);
        setBottomMarginPercentCrossHair(bNorthUpTemp ? 0 : mapBottomMarginPercent);
        // Makes onPrepareOptionsMenu run again, which hides the tilt and shift-down items in
        // north-up mode and updates the check mark.
        invalidateOptionsMenu();
        if (mCompassFragment != null) {
            mCompassFragment.setNorthUp(bNorthUpTemp);
        }
    }

    public void changeScrollMode(boolean b) {
        // The requesting flag is stored before setScrollMode runs because setScrollMode ends in
        // refreshCenterLine, which reads that flag. Scroll mode true means updates are not
        // requested.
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
        // The GPS marker is hidden in both modes. Only GPS mode creates the marker layer again, so
        // the next location update draws into a fresh layer.
        myLog.i("bScrollMode " + bScrollMode);
        mCrossHair.setVisibility(bScrollMode ? View.VISIBLE : View.INVISIBLE);
        MapHandler.getInstance().hideGpsMarker();
        if (!bScrollMode) {
            MapHandler.getInstance().createGpsMarkerLayer(this);
        }

        // In scroll mode the receiver is unregistered, so broadcasts stop moving the map. GPS mode
        // shows the waiting spinner until processNewLocation sees the first location, and
        // registers the receiver for both service actions.
        if (bScrollMode) {
            stopGpsAnimation(bScrollMode);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        } else {
            startGpsAnimation();
            registerGpsReceiver();
        }

        refreshCenterLine();
    }

    /**
     * While updates are requested, an existing centre line is only cleared; in scroll mode, or
     * when no line exists yet, drawCenterLine draws from the map centre to the last location.
     * drawCenterLine returns without drawing while no location is known.
     */
    public void refreshCenterLine() {
        if (LocationUtils.requestingLocationUpdates(this)) {
            if (mPathCenterLine != null) {
                mPathCenterLine.clearPath();
                mapView.map().layers().updateLayers();
                return;
            }
        }
        drawCenterLine();
    }

    /**
     * Adds the grid once the zoom reaches 7 or more. The contains check stops the same group from
     * being added twice when zooming in several steps.
     */
    public void postZoomIn(int zoomLevel) {
        myLog.i("zoomLevel " + zoomLevel);
        if ((mGeoGrid != null) && (zoomLevel >= miZoomGeoGrid)) {
            if (!mapView.map().layers().contains(mGeoGrid)) {
                mapView.map().layers().add(mGeoGrid);
            }
        }
    }

    /**
     * Below zoom 7 the grid group is taken off the map but the field keeps it, so a later zoom in
     * can add the same group again.
     */
    public void postZoomOut(int zoomLevel) {
        myLog.i("zoomLevel " + zoomLevel);
        if (mGeoGrid != null) {
            if (zoomLevel < miZoomGeoGrid) {
                mapView.map().layers().remove(mGeoGrid);
            }
        }
    }

    /**
     * Callers must check that mGeoGrid is non-null, since the first step reads its layers. The
     * group's sublayers are cleared and the map is redrawn before the field and the flag are
     * reset, and the menu is rebuilt so the grid item loses its check mark.
     */
    private void clearGeoGrid() {
        myLog.i("mGeoGrid.layers.size " + mGeoGrid.layers.size());
        mGeoGrid.layers.clear();
        myLog.i("clear: mGeoGrid.layers.size " + mGeoGrid.layers.size());
        mapView.map().layers().updateLayers();
        mapView.map().updateMap(true);
        mGeoGrid = null;
        mbGeoGridOn = false;
        invalidateOptionsMenu();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only three keys are handled; every other preference change is ignored here. Vehicle and
        // weighting changes go to ghWrapper only when a graph wrapper exists, which is not the
        // case on the world map or when the graph folder is absent.
        switch (key) {
            case "setting.vehicle":
            case "setting.weighting":
                if (ghWrapper != null) {
                    ghWrapper.selectVehicle(this);
                }
                break;
            case "pref.show.route.placemarks":
                boolean bShowRoutePlacemarks = sharedPreferences.getBoolean(key, true);
                myLog.i(key + " " + bShowRoutePlacemarks);
                // Turning route placemarks on re-reads route_index.txt and adds a marker per line;
                // turning them off asks MapHandler to hide them. The found flag is only updated on
                // the way on.
                if (bShowRoutePlacemarks) {
                    mbRoutePlacemarksFound = initRouteIndex();
                } else {
                    MapHandler.getInstance().hideRoutePlaceMarks();
                }

                break;
            case "requesting_location_updates":
                myLog.i(key + " " + sharedPreferences.getBoolean("requesting_location_updates", false));
                break;
        }
    }

    /**
     * Callbacks of the GPS values panel. Both chart actions open GpsChartDlgFragment, with speed
     * or with altitude.
     */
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
            // Adds the panel's placemark as a marker. Its altitude comes from the elevation data
            // in the map folder, not from the PlaceMark, and the marker gets the fixed database
            // name "dbDummy" and id "-1", as placemarks added from the map menu do.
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
            // Rebuilding the menu lets items that depend on the POI layer reflect the new marker.
            invalidateOptionsMenu();
        }
    };

    /**
     * Callbacks of the route tracking panel: resizing, recalculation, centring on route points and
     * drawing the deviation line.
     */
    PopfRouteTracking.InfaRouteTracking mInfaRouteTracking = new PopfRouteTracking.InfaRouteTracking() {
        @Override
        public void setmHeight(int mHeight) {
            // The map and the cross hair are only pushed up when half the panel height is larger
            // than the current margin. Example: screen height 2000, margin setting 3, not north
            // up: the margin is 600; a 1400 px panel gives 700 > 600, so both get a 700 px margin,
            // while a 1000 px panel (500) leaves them unchanged.
            final int mapBottomMarginPercent = Variable.getInstance(Map3dActivity.this).getMapBottomMarginPercent();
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
            // Reroutes from the current map centre to the last point of the given list, so the
            // list must not be empty. The old layers with this name are removed first and the new
            // route is calculated under the same name, so the panel still finds it.
            GeoPoint point1 = mapView.map().getMapPosition().getGeoPoint();
            LatLongH lll = list.get(list.size() - 1);
            GeoPoint point2 = new GeoPoint(lll.latitude, lll.longitude);
            MapHandler.getInstance().removePathLayers(name);
            MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, point1, true);
            MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, point2, false);
            backgroundGHRouter(MapHandler.getInstance().getStartMarker(), MapHandler.getInstance().getEndMarker(), name);
        }

        @Override
        public void setMapPosition(int routePoint, ArrayList<LatLongH> mRouteArrayList) {
            myLog.i("index " + routePoint);
            int mMapZoom = mapView.map().getMapPosition().zoomLevel;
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
            GeoPoint geoPoint = new GeoPoint(mRouteArrayList.get(routePoint).latitude, mRouteArrayList.get(routePoint).longitude);
            drawRouteDeviationLine(geoPoint);
        }
    };

    PopfSpeedmeter.InfaSpeedMeter mInfaSpeedMeter = new PopfSpeedmeter.InfaSpeedMeter() {
        @Override
        public void setMaxSpeed(int speed) {
            Variable.getInstance(Map3dActivity.this).setMaxSpeed(speed);
            Variable.getInstance(Map3dActivity.this).saveVariables(Map3dActivity.this);
            mSpeedmeterVMax = speed;
        }

        @Override
        public void setmHeight(int mHeight) {
            final int mapBottomMarginPercent = Variable.getInstance(Map3dActivity.this).getMapBottomMarginPercent();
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

    /**
     * Passed to MapActions in customMapView so taps on route lines reach handleRouteTap.
     */
    SelectRouteListener selectRouteListener = new SelectRouteListener() {
        @Override
        public boolean select(String name, MotionEvent tapEvent) {
            return handleRouteTap(name, tapEvent);
        }
    };

    /**
     * Screen on/off broadcasts can only be received by a receiver registered at runtime. It is
     * registered in onCreate and unregistered in onDestroy, and it only records the state in
     * mbScreenOn.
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
     * Start time of the graph load in milliseconds, used only for the load time log. It stays 0
     * when the loader result arrives without onCreateLoader having run in this instance.
     */
    long mHopperLoaderTimeStart = 0;
    /**
     * Loader callbacks for the GraphHopper graph, started by openGraph with HOPPER_LOADER_ID.
     */
    private final LoaderManager.LoaderCallbacks<GraphHopper> mHopperLoaderCallbacks = new LoaderManager.LoaderCallbacks<GraphHopper>() {
        @NonNull
        @Override
        public Loader<GraphHopper> onCreateLoader(int j, Bundle bundle) {
            // The graph folder comes from the "gh.path" argument that openGraph puts into the
            // bundle.
            String ghPath = bundle.getString("gh.path");
            File ghFile = new File(ghPath);
            // Shows the cancelable working sheet while the graph loads; onLoadFinished replaces
            // its text and dismisses it after three seconds.
            toggleBotSheetWorks("Load Graph (" + ghPath + ")", false, 2000, true);
            mHopperLoaderTimeStart = System.currentTimeMillis();
            return new GhLoader(Map3dActivity.this, ghFile);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<GraphHopper> loader, GraphHopper graphHopper) {
            int nodes = graphHopper.getGraph().getNodes();
            // ghWrapper was created in openGraph just before initLoader, so it exists when the
            // loaded graph is handed over. Until then route requests see no usable graph inside
            // the wrapper.
            ghWrapper.openGraph(graphHopper, Map3dActivity.this);
            long runTime = System.currentTimeMillis() - mHopperLoaderTimeStart;
            // Example: a start time 2345 ms earlier logs "runTime: 2.35". When initLoader reuses a
            // loader that survived recreation, the data is delivered without onCreateLoader, the
            // start time stays 0 and only "Graph loaded" is logged.
            String s = mHopperLoaderTimeStart == 0 ? "Graph loaded" : (String.format("Graph loaded (%s nodes) runTime: %.2f", nodes, (double) runTime / (double) 1000));
            myLog.I(s);
            String string = getString(R.string.navigation_initialized, mMapName);
            toggleBotSheetWorks(string, true, 3000, true);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<GraphHopper> loader) {
        }
    };

    /**
     * Receives the two local broadcasts registered in registerGpsReceiver: a new location, or a
     * report that the location service failed.
     */
    private class GpsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new location moves the map and refreshes the panels; a failure report only shows a
            // dialog and leaves the requesting state as it is.
            if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.broadcast")) {
                processNewLocation(intent);
            }
            if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.location.failed")) {
                new AlertDialog.Builder(Map3dActivity.this).setMessage(getString(R.string.location_service_failed)).show();
            }
        }
    }

    private CompassFragment mCompassFragment;
    /**
     * mCoordinator holds the overlay views above the map and is the anchor for snackbars.
     * mGpswaitProgressBar is the action bar spinner shown while waiting for the first location.
     */
    private View mCoordinator, mGpswaitProgressBar;

    /**
     * Stippled line from the map centre to the current location, created on demand by
     * drawCenterLine and only when the GPS line setting is on.
     */
    PathLayer mPathCenterLine;
    Style mPathCenterLineStyle;
    /**
     * Red stippled line from a route point to the current location, created lazily by
     * drawRouteDeviationLine and cleared when tracking ends or an instruction is near.
     */
    private PathLayer mPathRouteDeviationLine;
    private Style mPathRouteDeviationLineStyle;
    /**
     * Position the map opens at, restored from the bundle or from the stored preferences in
     * onCreate.
     */
    GeoPoint mLastGeoPoint;
    /**
     * Stays null on the world map and when the graph folder does not exist. Every routing path
     * checks it and falls back to beelines or passes that state to the dialogs.
     */
    private GhWrapper ghWrapper;

    /**
     * AndroidX only allows registerForActivityResult before the activity is started, which is why
     * the two launchers are created as field initializers.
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

    /**
     * Bearing the GPS icon ended at after the last completed animation; animateGpsIconBearing
     * starts from it.
     */
    float mLastGpsIconBearing = 0.0F;

    /**
     * The first location after waiting hides the spinner; the scroll-mode flag given is the
     * inverse of the requesting state. Every location then moves the map over 500 ms with tilt 0
     * when north up and mTilt otherwise.
     */
    private void processNewLocation(Intent intent) {
        if (mGpswaitProgressBar.getVisibility() != View.GONE) {
            stopGpsAnimation(!LocationUtils.requestingLocationUpdates(this));
        }
        updateCurrentLocation(intent, 0, 500, isMbNorthUpTemp() ? 0 : mTilt);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Firebase is initialized before any other setup in this method.
        FirebaseApp.initializeApp(this);

        String tripName = "Trip";

        // Created here but only registered when GPS mode starts or the activity resumes while
        // updates are requested.
        myReceiver = new GpsReceiver();

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // Loads the Variable values (tilt, north up, map variant, margins, maximum speed) before
        // any of them is read below.
        Variable.getInstance(this).loadVariables(this);

        String[] tripStrings = null;
        String routeKmlString = null;
        String routeInstructions = null;
        ArrayList<String> routeKmlStrings = new ArrayList<>();
        String routeName = null;
        String gpsKmlString;
        ArrayList<String> poiStrings;

        Bundle extras = getIntent().getExtras();
        SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        // The map name starts from the "setting.mapname" preference, with "world" as the default.
        // An "arg.mapname" extra and, after recreation, the saved bundle value override it in that
        // order.
        mMapName = appSharedPrefs.getString("setting.mapname", "world");
        mbMetric = !appSharedPrefs.getBoolean("setting.imperial.units", false);

        myLog.i("setting.mapname " + mMapName);

        // The map folder path is fixed under the app files dir and feeds every elevation lookup.
        mMapFolderPath = getFilesDir().getPath() + File.separator + "almimaps_smalltiles";


        // Intent extras can deliver trips, a route with instructions, a map name and a topo-grid
        // request. Each is used further down only when present.
        if (extras != null) {
            myLog.i("bundle != null");
            if (extras.containsKey("bluesea")) {
                mbBlueSea = extras.getBoolean("bluesea");

            }
            myLog.i("mbBlueSea " + mbBlueSea);

            tripStrings = extras.getStringArray("bundle.trips.lllh");
            tripName = extras.getString("bundle.trips.tripname");
            routeKmlString = extras.getString("bundle.route.kmlstring");
            routeInstructions = extras.getString("bundle.route.instructions");
            routeName = extras.getString("bundle.route.name");

            if (extras.containsKey("arg.mapname")) {
                mMapName = extras.getString("arg.mapname");
                myLog.i("arg.mapname " + mMapName);
            }

            // Topo map values
            if (extras.containsKey("arg.topogrid")) {
                // A topo grid request starts at zoom 7, which is also the lowest zoom at which a
                // grid is built.
                mbGeoGridTopo = extras.getBoolean("arg.topogrid");
                miZoomLevel = 7;
            }

        }


        mDensity = getResources().getDisplayMetrics().density;

        // The layout must be set before the coordinator, cross hair and compass fragment can be
        // looked up.
        setContentView(R.layout.map3d_activity);

        mCoordinator = findViewById(R.id.coordinator_map3d);

        mTilt = Variable.getInstance(this).getLastTiltValue();

        // After recreation, FragmentManager brings the panel fragments back by tag, but their
        // callbacks are set through setters, so each one found is reconnected to this instance.
        if (savedInstanceState != null) {

            mPopfRouteTracking = (PopfRouteTracking) getSupportFragmentManager()
                    .findFragmentByTag(PopfRouteTracking.class.getSimpleName());
            if (mPopfRouteTracking != null) {
                mPopfRouteTracking.setCallBacks(mInfaRouteTracking);
            }

            mPopfSpeed = (PopfSpeedmeter) getSupportFragmentManager()
                    .findFragmentByTag(PopfSpeedmeter.class.getSimpleName());
            if (mPopfSpeed != null) {
                mPopfSpeed.setCallBacks(mInfaSpeedMeter);
            }
            mPopfGpsValues = (PopfGpsValues) getSupportFragmentManager()
                    .findFragmentByTag(PopfGpsValues.class.getSimpleName());
            if (mPopfGpsValues != null) {
                mPopfGpsValues.setCallBacks(mInfaGpsValues);
            }

            myLog.i("mPopfGpsValues " + (mPopfGpsValues != null));
            myLog.i("mPopfSpeed " + (mPopfSpeed != null));
            myLog.i("mPopfRouteTracking " + (mPopfRouteTracking != null));

            // The alert and the two bottom menus are dismissed instead of reconnected, because
            // their listeners were set by the previous instance and nothing here sets new ones.
            BopfAlert popfAlert = (BopfAlert) getSupportFragmentManager()
                    .findFragmentByTag(BopfAlert.class.getSimpleName());
            if (popfAlert != null) {
                popfAlert.dismiss();
            }

            BotDlgRouteMenu botDlgRouteMenu = (BotDlgRouteMenu) getSupportFragmentManager()
                    .findFragmentByTag(BotDlgRouteMenu.class.getSimpleName());
            if (botDlgRouteMenu != null) {
                botDlgRouteMenu.dismiss();
            }

            BotDlgPlacemarkMenu botDlgPlacemarkMenu = (BotDlgPlacemarkMenu) getSupportFragmentManager()
                    .findFragmentByTag(BotDlgPlacemarkMenu.class.getSimpleName());
            if (botDlgPlacemarkMenu != null) {
                botDlgPlacemarkMenu.dismiss();
            }


            // Counters and modes come back from the bundle; a missing start time falls back to now
            // and a missing distance to 0.
            mSpeedmeterMode = savedInstanceState.getInt("speedmetermode");
            mSpeedmeterVMax = savedInstanceState.getInt("mSpeedmeterVMax");
            gDistM = savedInstanceState.getInt("gDistM", 0);

            mStartTime = savedInstanceState.getLong("mStartTime", System.currentTimeMillis());

            miZoomLevel = savedInstanceState.getInt("zoomLevel", 0);
            double lat = savedInstanceState.getDouble("last.lat");
            double lon = savedInstanceState.getDouble("last.lon");
            mLastGeoPoint = new GeoPoint(lat, lon);

            // Route, GPS track and POI strings saved by onSaveInstanceState are applied further
            // down, once the map and mapActions exist.
            routeKmlStrings = savedInstanceState.getStringArrayList("route.kml.strings");
            gpsKmlString = savedInstanceState.getString("gps.kml.string");
            poiStrings = savedInstanceState.getStringArrayList("poi.strings");

            // The saved map name wins over the preference and the intent extra, so a recreated
            // activity keeps showing the same map.
            mMapName = savedInstanceState.getString("mapname");
            mbNorthUpPref = savedInstanceState.getBoolean("mbNorthUpPref");
            mbNorthUpTemp = savedInstanceState.getBoolean("mbNorthUpTemp");

            mbScreenOn = savedInstanceState.getBoolean("mbScreenOn");
            mbScreenOnPref = savedInstanceState.getBoolean("mbScreenOnPref");
            mbGeoGridOn = savedInstanceState.getBoolean("mbGeoGridOn");

            myLog.i("mbScreenOn " + mbScreenOn);
            mbShowGpsPathPref = savedInstanceState.getBoolean("mbShowGpsPathPref");

            myLog.i("savedInstanceState " + mMapName);

        } else {
            myLog.i("savedInstanceState = null");
            myLog.i("mbScreenOn " + mbScreenOn);

            // A fresh start begins a new trip: time now and distance 0.
            mStartTime = System.currentTimeMillis();
            gDistM = 0;

            // Placemarks written to placemarks.txt when the last instance finished are loaded
            // again.
            poiStrings = readPoisFromFile();

            mbNorthUpTemp = mbNorthUpPref = Variable.getInstance(this).isNorthUp();
            mbScreenOnPref = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting.keep.screen.on", false);
            mbShowGpsLine = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting.show.gps.line", true);

            mbShowGpsPathPref = Variable.getInstance(this).isShowGpsPath();

            // The last position is stored as the raw bits of a double in a long preference (see
            // onBackPressed), so it is decoded with longBitsToDouble. The defaults come from
            // Const.BERLIN_PREF.
            long lat = PreferenceManager.getDefaultSharedPreferences(this).getLong("pref.lat", Const.BERLIN_PREF[0]);
            long lon = PreferenceManager.getDefaultSharedPreferences(this).getLong("pref.lon", Const.BERLIN_PREF[1]);
            // The stored zoom defaults to 12 and is narrowed through byte. On the world map the
            // start zoom is always 7.
            miZoomLevel = (byte) PreferenceManager.getDefaultSharedPreferences(this).getInt("pref.zoom", 12);
            if (mMapName.equalsIgnoreCase("world")) {
                miZoomLevel = 7;
            }


            LatLong latlonZoom = new LatLong(
                    Double.longBitsToDouble(lat),
                    Double.longBitsToDouble(lon));

            mLastGeoPoint = new GeoPoint(latlonZoom.latitude, latlonZoom.longitude);

            gpsKmlString = null;

        }

        // The MapView is built in code, not from the layout; setBottomMarginPercentMapView(true,
        // 0) adds it to the content view once the layers are ready.
        mapView = new MapView(this);
        mapView.setClickable(true);

        File aMapFolder = new File(mMapFolderPath);
        myLog.i(aMapFolder.getPath());

        Variable.MapVariant mapVariant = Variable.getInstance(this).getMapVariant();

        // MapHandler must be initialised with this map view and map name before any load call
        // below uses it.
        MapHandler.getInstance().init(mapView, mMapName, this);

        try {

            // Vector maps are loaded unless the variant is topotiles; topotiles use land polygons
            // plus an mbtiles bitmap layer.
            if (!mapVariant.equals(Variable.MapVariant.topotiles)) {

                MapHandler.getInstance().loadVectorMap(this);

            } else {
                MapHandler.getInstance().loadLandPolygons(this);


                // Add TopoTiles bitmap layer
                loadBitmapLayers();

            }

            // Completes the layer stack with zoom 12 and the GPS path setting, then adds the map
            // view with margin 0.
            MapHandler.getInstance().makeLayersComplete(this, (byte) 12, mbShowGpsPathPref);
            setBottomMarginPercentMapView(true, 0);
        } catch (Exception e) {
            myLog.I(e.getMessage());
            e.printStackTrace();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("map.corrupted", mMapName);

            setResult(Activity.RESULT_OK, returnIntent);
            onBackPressed();
            return;
        }


        // Creates the action bar views and mapActions. Restoring routes below needs mapActions for
        // route colours, and the bullet icon below needs mButActionbarMode.
        customMapView();

        // Shows the cycleway overlay at start when a matching mbtiles file exists and the map
        // variant allows it.
        boolean initCyleWays = initCyleWays();
        myLog.i("initCyleWays " + initCyleWays);

        mCrossHair = findViewById(R.id.ivhaircross);
        mCrossHair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context menu opens at the map centre, but only while no geo grid is shown.
                if (mGeoGrid == null) {
                    MapPosition mapPosition = mapView.map().getMapPosition();
                    GeoPoint geoPoint = mapPosition.getGeoPoint();
                    showMapContextBotMenu(geoPoint);
                }
            }
        });


        // move to mLastGeoPoint, zoom to miZoomLevel and tilt
        MapHandler.getInstance().centerPointOnMap(mLastGeoPoint, miZoomLevel, 0f,
                (isMbNorthUpTemp()) ? 0 : mTilt, 0);

        // Runs once the start position is set, so MapHandler can choose layers for that zoom.
        MapHandler.getInstance().switchLayers();


        // The title is emptied because the action bar shows the custom view from
        // initActionbarCustomview.
        setTitle("");

        // On a fresh start routeKmlStrings is the empty list created above, so only saved routes
        // are restored.
        if (routeKmlStrings != null) {
            try {
                restorePathLayer(routeKmlStrings);
            } catch (IOException e) {
                e.printStackTrace();
                myLog.I("restorePathLayer failed");
            }
        }

        // All trip strings are merged into one path layer named after the trip; read errors are
        // logged and the map stays usable.
        if (tripStrings != null && tripStrings.length > 0) {
            myLog.i("bundle bundle.trips.lllh size " + tripStrings.length);
            try {
                loadTripsFromKmlStrings(tripStrings, tripName);
            } catch (IOException e) {
                myLog.I("loadTripsFromKmlStrings");
                myLog.I(e.getMessage());
                e.printStackTrace();
            }
        }

        // A route passed by intent is shown only when both KML and name are present. Bad
        // instruction JSON leaves the list null, and loadRoute then takes the instructions from
        // the KML.
        if (routeKmlString != null && routeName != null) {

            ArrayList<AlminavInstruction> instList = null;

            if (routeInstructions != null) {
                try {
                    instList = com.nornerex.core.utils.Utils.createInstructionsFromJsonArray(this, routeInstructions);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            loadRoute(routeName, routeKmlString, instList);
        }

        if (poiStrings != null && !poiStrings.isEmpty()) {
            restorePoisLayer(poiStrings);
        }

        // open graphhopper instance for routing calculations
        if (ghWrapper == null) {
            openGraph();
        }


        // Connects the compass fragment's click handler; needs the layout set earlier.
        initFragments();

        // Register screen on and off receiver
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenStateReceiver = new ScreenStateReceiver();
        this.registerReceiver(mScreenStateReceiver, intentFilter);

        // Applies the restored or stored orientation now that the cross hair and compass fragment
        // exist.
        setMbNorthUpTemp(mbNorthUpTemp);

        // The preference overrides the keep-screen-on state set from mbScreenOn in customMapView,
        // since this call comes later.
        mapView.setKeepScreenOn(mbScreenOnPref);


        // On a fresh start gpsKmlString is null, so only an empty GPS path layer is created when
        // the path setting is on.
        setGpsPathVisibility(gpsKmlString);

        // After recreation the grid is rebuilt when it was on; both builders return early below
        // zoom 7.
        if (mbGeoGridOn) {
            if (mbGeoGridTopo) {
                createTopoTilesBorder();
            } else {
                createVectorTilesBorder();
            }
        }

        mBullets = new Drawable[]{
                ContextCompat.getDrawable(this, R.drawable.ic_baseline_v1circles_filled_24),
                ContextCompat.getDrawable(this, R.drawable.ic_baseline_v2circles_filled_24),
                ContextCompat.getDrawable(this, R.drawable.ic_baseline_v3circles_filled_24)

        };


        // Restores the action bar icon for the saved panel mode (0 on a fresh start).
        mButActionbarMode.setImageDrawable(mBullets[mSpeedmeterMode]);


       // Read once here; the background task's callback uses this captured value, not the setting
       // at completion time.
       boolean pref_show_route_placemarks = appSharedPrefs.getBoolean("pref.show.route.placemarks", true);


        // On a fresh start a RouteIndex is built on a background task and the route placemarks are
        // read afterwards; after recreation they are read at once.
        if (savedInstanceState == null) {

            // While user is looking at the map create routeIndex object in an extra thread.
            BackgroundTask backgroundTask = new BackgroundTask(Map3dActivity.this, new BackgroundTask.InfaBackgroundTask() {

                @Override
                public void onPostExecute() {
                    if (pref_show_route_placemarks) {
                        mbRoutePlacemarksFound = initRouteIndex();
                    }
                }
            }) {

                @Override
                public void doInBackground() {
                    new RouteIndex(Map3dActivity.this);
                }
            };

            backgroundTask.execute();

        } else {
            if (pref_show_route_placemarks) {
                mbRoutePlacemarksFound = initRouteIndex();
            }
        }

    }

    /**
     * Reads route_index.txt from the cache dir and adds one route marker per line. It returns true
     * only when at least one marker was added, so a missing or empty file gives false.
     */
    private boolean initRouteIndex() {
        int counter = 0;
        File routeIndex = new File(getCacheDir(), "route_index.txt");
        if (routeIndex.exists()) {

            try {
                FileInputStream inputStream = new FileInputStream(routeIndex);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String readString = reader.readLine();
                int drawableId = getResources().getIdentifier("ic_route_black_24dp", "drawable", getPackageName());
                while (readString != null) {
                    // Line format as used here: name#category#latitude#longitude. The second field
                    // serves as both category and description, and the name is also the database
                    // id. A line with fewer than four fields throws, which is not caught here.
                    String[] parts = readString.split("#");
                    GeoPointH geoPointH = new GeoPointH(Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), 0);
                    MarkerItemNamed markerItemNamed = MapHandler.getInstance().createMarkerItemNamed(this, geoPointH, drawableId, 0.5f, 1f,parts[0], parts[1], parts[1], "dbDummy", parts[0]);

                    MapHandler.getInstance().addPoi(markerItemNamed);
                    counter++;

                    readString = reader.readLine();
                }

                reader.close();
                inputStream.close();

            } catch (IOException e) {


                e.printStackTrace();
            }


        }

        return (counter > 0);
    }

    /**
     * Chooses the mbtiles file for the current map: in topotiles mode the topotiles folder when it
     * has <map>.mbtiles, otherwise the cycleway folder.
     */
    private void loadBitmapLayers() {

        // Add TopoTiles bitmap layer
        String mbtilesName = mMapName +  ".mbtiles";


        File ctFolder = new File(getFilesDir(), "cycleway");
        File tpFolder = new File(getFilesDir(), "topotiles");

        Variable.MapVariant mapVariant = Variable.getInstance(this).getMapVariant();

        String mbtilesPath;
        if (mapVariant.equals(Variable.MapVariant.topotiles) && new File(tpFolder, mbtilesName).exists()) {
            mbtilesPath = tpFolder.getPath() + File.separator + mbtilesName;
        } else {
            mbtilesPath = ctFolder.getPath() + File.separator + mbtilesName;
        }


        if (new File(mbtilesPath).exists()) {
            myLog.i(mbtilesPath + " will be used");
            // load the mbtiles file and get its min and max zoom values
            int[] zoomMinMax = MapHandler.getInstance().loadBitmapLayer(mbtilesPath);

            // A maximum zoom of 0 is only logged; the layer zoom range and the start zoom stay
            // unchanged.
            if (zoomMinMax[1] == 0) {
                myLog.I("maxzoom = 0");
            } else {
                // Topotiles use the file's own minimum zoom; cycleway overlays start at 10. In
                // topotiles mode the start zoom is capped at the file's maximum, for example 14
                // with a file maximum of 12 becomes 12.
                MapHandler.getInstance().setBitmapLayerMinZoom((mapVariant.equals(Variable.MapVariant.topotiles)) ? zoomMinMax[0] : 10);
                if (mapVariant.equals(Variable.MapVariant.topotiles)) {
                    miZoomLevel = Math.min(miZoomLevel, zoomMinMax[1]);
                }
            }


        } else {
            myLog.I(mbtilesPath + " not found");
        }
    }

    /**
     * Margin in pixels from the stored setting: screen height times the setting divided by 10, for
     * example 2000 * 2 / 10 = 400.
     */
    int getBottomMargin() {
        return getScreenWH()[1] * Variable.getInstance(this).getMapBottomMarginPercent() / 10;
    }


    /**
     * Takes a margin in pixels, as the panels report it, instead of a setting value.
     */
    private void setBottomMarginMapView(int mapBottomMargin) {

        myLog.i("offset " + mapBottomMargin);

        MapPosition mapPosition = mapView.map().getMapPosition();
        int currentZoom = mapPosition.zoomLevel;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mapView.getLayoutParams();
        // A negative bottom margin lets the map view reach below the screen edge. That moves the
        // view's centre, where the map position is drawn, down by half the margin and leaves more
        // map in front of the position.
        lp.setMargins(0, 0, 0, -mapBottomMargin);
        mapView.requestLayout();

        // Center map view on the current point
        MapHandler.getInstance().centerPointOnMap(mapPosition.getGeoPoint(), currentZoom,
                (isMbNorthUpTemp()) ? 0 : mapPosition.bearing,
                (isMbNorthUpTemp()) ? 0 : mTilt, 300);

        // Update the location of the scalebar on the screen
        MapHandler.getInstance().refreshScalebar(mapBottomMargin);


        // Redraw the map
        mapView.map().updateMap(true);

    }

    /**
     * bAddView is true only once, from onCreate, to put the map view into the content view; later
     * calls only move the scale bar and change the margin.
     */
    private void setBottomMarginPercentMapView(boolean bAddView, int mapBottomMarginPercent) {

        MapPosition mapPosition = mapView.map().getMapPosition();

        int[] wh = getScreenWH();
        // North up always uses margin 0. Example: a 2340 px tall screen with setting 4 gives 2340
        // * 4 / 10 = 936 px.
        int mapBottomMargin = (isMbNorthUpTemp()) ? 0 :  wh[1] * mapBottomMarginPercent / 10;

        myLog.i("mapBottomMargin " + mapBottomMargin + " bAddView " + bAddView);

        if (bAddView) {

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // addContentView places the view in the activity's content frame, which turns the
            // given parameters into FrameLayout.LayoutParams; that is why the cast below succeeds.
            addContentView(mapView, layoutParams);

        } else {
            // Update the location of the scalebar on the screen
            MapHandler.getInstance().refreshScalebar(mapBottomMargin);
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mapView.getLayoutParams();
        lp.setMargins(0, 0, 0, -mapBottomMargin);

        mapView.requestLayout();

        // Center map view on the current point
        MapHandler.getInstance().centerPointOnMap(mapPosition.getGeoPoint(), mapPosition.zoomLevel,
                (isMbNorthUpTemp()) ? 0 : mapPosition.bearing,
                (isMbNorthUpTemp()) ? 0 : mTilt, 100);


        // Redraw the map
        mapView.map().updateMap(true);


    }

    /**
     * The cross hair lives in the CoordinatorLayout and gets the same negative margin as the map,
     * so it stays over the map centre. It is also made visible.
     */
    private void setBottomMarginCrossHair(int mapBottomMargin) {
        ((CoordinatorLayout.LayoutParams) mCrossHair.getLayoutParams()).setMargins(0, 0, 0, -mapBottomMargin);
        mCrossHair.requestLayout();
        mCrossHair.setVisibility(View.VISIBLE);
    }

    /**
     * Same formula as for the map view, so the cross hair and the map centre keep matching after
     * each margin change.
     */
    private void setBottomMarginPercentCrossHair(int mapBottomMarginPercent) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mCrossHair.getLayoutParams();
        int mapBottomMargin = 0;
        if (!mbNorthUpTemp) {
            mapBottomMargin = getScreenWH()[1] * mapBottomMarginPercent / 10;
        }
        myLog.i("mapBottomMargin " + mapBottomMargin);
        params.setMargins(0, 0, 0, -mapBottomMargin);
        mCrossHair.requestLayout();
        mCrossHair.setVisibility(View.VISIBLE);
    }

    private void initFragments() {
        // The compass fragment is found by its tag string. When it is absent only a log line is
        // written and compass clicks do nothing.
        mCompassFragment = (CompassFragment) getSupportFragmentManager()
                .findFragmentByTag(getString(R.string.tag_compass_Fragment));
        if (mCompassFragment != null) {
            mCompassFragment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myLog.i("requestingLocationUpdates " + LocationUtils.requestingLocationUpdates(Map3dActivity.this));
                    // A click toggles north up while updates are requested or when no magnetic
                    // compass is available. Otherwise setupMagneticCompass starts the compass and
                    // the click changes nothing else.
                    if (LocationUtils.requestingLocationUpdates(Map3dActivity.this) || !setupMagneticCompass()) {
                        setMbNorthUpTemp(!isMbNorthUpTemp());
                        if (isMbNorthUpTemp()) {
                            // center new position only bearing changes
                            GeoPoint gp = new GeoPoint(mapView.map().getMapPosition().getLatitude(),
                                    mapView.map().getMapPosition().getLongitude());

                            // Switching to north up re-centres on the current point with bearing
                            // and tilt 0 over 300 ms.
                            MapHandler.getInstance().centerPointOnMap(gp, 0, 0f, 0f, 300);
                        }
                    }
                }
            });
        } else {
            myLog.I("mCompassFragment = null, tag: " + getString(R.string.tag_compass_Fragment));
        }

    }

    /**
     * Returns false when the device has no compass. Otherwise it starts one, rotates the map with
     * every azimuth and shows a bottom sheet while it runs; dismissing the sheet stops the compass
     * and brings the map back to north.
     */
    private boolean setupMagneticCompass() {

        Compass compass = new Compass(this);

        if (compass.isCompassAvailable()) {
            // The centre is captured once when the compass starts, so every azimuth rotates the
            // map around that same point even if the user pans meanwhile.
            final GeoPoint currentGeoPoint = new GeoPoint(getCenter().latitude, getCenter().longitude);
            compass.setListener(new Compass.CompassListener() {
                @Override
                public void onNewAzimuth(float azimuth) {
                    myLog.i("azimuth " + azimuth);
                    // The map and the compass fragment get the negated azimuth, so the map turns
                    // against the device heading.
                    mCompassFragment.setBearing(-azimuth);
                    MapHandler.getInstance().centerPointOnMap(currentGeoPoint, 0, -azimuth, mTilt, (long) 0);
                }
            });

            compass.start();

            BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
            TextView view = new TextView(this);
            view.setText(getString(R.string.magnetic_compass_active));
            view.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            view.setTextSize(getResources().getDisplayMetrics().density * 10f);
            view.setGravity(Gravity.CENTER);

            mBottomSheetDialog.setContentView(view);
            // The sheet does not dim the map behind it.
            mBottomSheetDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            mBottomSheetDialog.show();
            mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // On dismiss the location button comes back, the compass stops, the bearing
                    // animates to 0 and the map turns back to bearing and tilt 0 over 250 ms.
                    mButActionbarLocation.setVisibility(View.VISIBLE);
                    compass.stop();
                    animateBearing(0f);
                    MapHandler.getInstance().centerPointOnMap(currentGeoPoint, 0, 0f, 0f, 250);
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Joins the points of all trip KML strings into a single path layer under one name. Strings
     * that cannot be parsed are skipped, and the layer gets simple to-destination instructions.
     */
    private void loadTripsFromKmlStrings(String[] strings, final String mName) throws IOException {
        myLog.i("tripStrings.length " + strings.length);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String mVtmLineDisplay = prefs.getString(getString(R.string.key_vtm_routeline), "2");
        PathLayerNamed pathLayer;
        List<RouteGeoPointH> routePoints = new ArrayList<>();
        if (strings.length > 0) {
            for (String aTripString : strings) {
                pathLayer = Utils.kmlString2PathLayer(aTripString, this);

                if (pathLayer != null) {
                    routePoints.addAll(pathLayer.getRoutePoints());
                    myLog.i("routePoints.size() " + routePoints.size());
                } else {
                    myLog.I("Utils.kmlString2PathLayer returns null");
                }

            }
        }

        // The colour comes from mapActions, so this must run after customMapView.
        int mHlsColor = mapActions.getRouteColor();

        pathLayer = MapHandler.getInstance().createPathLayer(this, mName,
                mHlsColor, new MapActions.OnTapRouteListener() {
                    @Override
                    public boolean onGesture(Gesture g, MotionEvent e) {
                        return handleRouteTap(mName, e);
                    }
                });
        pathLayer.setRoutePoints(routePoints);
        pathLayer.createSimpleInstructions(getString(R.string.to_destination), getString(R.string.navigation_end));
        pathLayer.setSimpleInstructions(true);

        pathLayer.setName(mName);
        // Index 0 puts the route below the other layers, so markers stay on top. A route line
        // setting of "1" gives all routes the same global style.
        mapView.map().layers().add(pathLayer, 0);
        if (mVtmLineDisplay.equalsIgnoreCase("1"))
            MapHandler.getInstance().setPathLayerGlobalStyle(pathLayer);
    }

    /**
     * Restores routes saved as "name#kml[#instructions]". Strings with fewer than two parts are
     * skipped.
     */
    private void restorePathLayer(ArrayList<String> arrayList) throws IOException {
        PathLayerNamed pathLayer;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String mVtmLineDisplay = prefs.getString(getString(R.string.key_vtm_routeline), "2");

        if (!arrayList.isEmpty()) {
            for (String aKmlString : arrayList) {
                String[] split = aKmlString.split("#");
                if (split.length >= 2) {
                    final String routeName = split[0];

                    myLog.i(routeName);
                    // The KML gives the points and any instructions stored in it; a third part is
                    // then read as instruction JSON. Without a third part the layer gets simple
                    // instructions.
                    pathLayer = Utils.kmlString2PathLayer(split[1], this);
                    int mHlsColor = mapActions.getRouteColor();

                    PathLayerNamed mPathLayerNamed = MapHandler.getInstance().createPathLayer(this, routeName,
                            mHlsColor, new MapActions.OnTapRouteListener() {
                                @Override
                                public boolean onGesture(Gesture g, MotionEvent e) {
                                    return handleRouteTap(routeName, e);
                                }
                            });
                    if (pathLayer != null) {
                        mPathLayerNamed.setRoutePoints(pathLayer.getRoutePoints());
                        try {
                            mPathLayerNamed.createInstructionsFromJsonArray(this, pathLayer.getInstructionsJsonArrayString());

                        } catch (JSONException e) {
                            myLog.I(e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        myLog.I("Utils.kmlString2PathLayer returns null");
                    }

                    mPathLayerNamed.setName(routeName);

                    if (split.length == 3) {
                        try {
                            mPathLayerNamed.createInstructionsFromJsonArray(this, split[2]);
                        } catch (JSONException e) {
                            myLog.I("JSONException for " + split[2]);
                            myLog.I(e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        mPathLayerNamed.createSimpleInstructions(getString(R.string.to_destination), getString(R.string.navigation_end));
                        mPathLayerNamed.setSimpleInstructions(true);
                    }

                    mapView.map().layers().add(mPathLayerNamed, 0);
                    if (mVtmLineDisplay.equalsIgnoreCase("1"))
                        MapHandler.getInstance().setPathLayerGlobalStyle(mPathLayerNamed);
                }
            }
        }
    }

    /**
     * Builds a route layer from plain points, giving each point its share of the total length.
     * Needs at least one point, since the first one is read without a check.
     */
    private PathLayerNamed createPathlayerFromRoute(List<LatLongH> geoPoints, final String name) {
        myLog.i(name);


        double mLon;
        double mLat;
        PathLayerNamed pathLayer;
        int mHlsColor = mapActions.getRouteColor();

        List<RouteGeoPointH> mRouteInstructions = new ArrayList<>();

        // Example: three points with legs of 100 m and 300 m give a total of 400 m and ratios 0,
        // 0.25 and 1.0. Points that all coincide give a total of 0, and the later ratios become
        // NaN instead of an exception.
        double totalDistM = calcDistMeter(geoPoints);
        double dist = 0;
        RouteGeoPointH geoPoint0 = new RouteGeoPointH(geoPoints.get(0).latitude, geoPoints.get(0).longitude, geoPoints.get(0).h, geoPoints.get(0).getInstruction(), geoPoints.get(0).getInstructionSign(), 0);
        mRouteInstructions.add(geoPoint0);

        for (int i = 1; i < geoPoints.size(); i++) {
            // waypoints
            mLat = (geoPoints.get(i).latitude);
            mLon = (geoPoints.get(i).longitude);
            // calculate GeoPoint dist
            dist = dist + (com.nornerex.core.utils.Utils.getDistanceKm(mLat, mLon, geoPoints.get(i - 1).latitude, geoPoints.get(i - 1).longitude) * 1000);
            // route point with its share of the total distance

            RouteGeoPointH geoPoint = new RouteGeoPointH(geoPoints.get(i).latitude, geoPoints.get(i).longitude, geoPoints.get(i).h, geoPoints.get(i).getInstruction(), geoPoints.get(i).getInstructionSign(), dist / totalDistM);
            // add route point to list
            mRouteInstructions.add(geoPoint);
        }

        pathLayer = MapHandler.getInstance().createPathLayer(this, name,
                mHlsColor, new MapActions.OnTapRouteListener() {
                    @Override
                    public boolean onGesture(Gesture g, MotionEvent e) {
                        return handleRouteTap(name, e);
                    }
                });

        pathLayer.setRoutePoints(mRouteInstructions);
        pathLayer.setName(name);
        // add pathLayer to map
        mapView.map().layers().add(pathLayer, 0);
        // The GPS layer is refreshed after the new route is added.
        MapHandler.getInstance().refreshGpsLayer();
        return pathLayer;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs. getIntent() still returns the intent that started the activity, so extras of
        // a new intent are not applied.
        super.onNewIntent(intent);
        myLog.i("");
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        myLog.i("");
        // store some data
        outState.putInt("gDistM", gDistM);
        outState.putLong("mStartTime", mStartTime);

        MapPosition mapPosition = mapView.map().getMapPosition();
        outState.putInt("zoomLevel", mapPosition.getZoomLevel());
        outState.putDouble("last.lat", mapPosition.getLatitude());
        outState.putDouble("last.lon", mapPosition.getLongitude());

        // store the kml Strings of all routes
        ArrayList<String> mKmlStrings = new ArrayList<>();

        // Layers whose name starts with "stipple_" are companion layers of a route and are not
        // saved; each route is stored as name, '#' and its KML.
        for (PathLayerNamed aPathLayer : mapActions.getPathLayerHashMap().values()) {
            String key = aPathLayer.getName();
            if (!key.startsWith("stipple_")) {
                mKmlStrings.add(String.format("%s%s%s", key, "#", Utils.pathLayerToKmlString(aPathLayer)));
            }
        }
        outState.putStringArrayList("route.kml.strings", mKmlStrings);

        // The GPS track is saved as KML with altitude 0 for every point and restored by
        // setGpsPathVisibility.
        if (MapHandler.getInstance().getGpsPathLayer() != null) {
            List<RouteGeoPointH> geoPointList = new ArrayList<>();
            for (GeoPoint geoPoint : MapHandler.getInstance().getGpsPathLayer().getPoints()) {
                geoPointList.add(new RouteGeoPointH(geoPoint.getLatitude(), geoPoint.getLongitude(), 0));
            }
            // save as kml string
            outState.putString("gps.kml.string", Utils.gpsPointsToKmlString(geoPointList));
        }

        // store POIs in Kml String
        ArrayList<String> mPoisKmlString = writePois2StringArray("ROUTE_");
        outState.putStringArrayList("poi.strings", mPoisKmlString);
        outState.putString("mapname", mMapName);
        outState.putBoolean("mbScreenOnPref", mbScreenOnPref);
        outState.putBoolean("mbShowGpsLine", mbShowGpsLine);
        outState.putBoolean("mbNorthUpPref", mbNorthUpPref);
        outState.putBoolean("mbNorthUpTemp", mbNorthUpTemp);
        outState.putBoolean("mbShowGpsPathPref", mbShowGpsPathPref);
        outState.putBoolean("mbScreenOn", mbScreenOn);
        outState.putBoolean("mbGeoGridOn", mbGeoGridOn);
        outState.putInt("speedmetermode", mSpeedmeterMode);
        outState.putInt("mSpeedmeterVMax", mSpeedmeterVMax);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after every invalidateOptionsMenu. It reloads the screen-on, GPS line, path and
        // north-up settings from preferences and Variable, so the fields follow changes made
        // elsewhere.
        menu.findItem(R.id.map_menu_northup).setChecked(isMbNorthUpTemp());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mbShowGpsLine = preferences.getBoolean("setting.show.gps.line", true);
        menu.findItem(R.id.menu_map_gpsline).setChecked(mbShowGpsLine);

        mbScreenOnPref = preferences.getBoolean("setting.keep.screen.on", false);
        menu.findItem(R.id.map_menu_keepscreenon).setChecked(mbScreenOnPref);
        mbShowGpsPathPref = Variable.getInstance(this).isShowGpsPath();
        mbNorthUpPref = Variable.getInstance(this).isNorthUp();

        // Shift-down and tilt only make sense for the tilted, rotating map, so north up hides
        // them.
        MenuItem item = menu.findItem(R.id.menu_map_shiftdown);
        item.setVisible(!isMbNorthUpTemp());

        item = menu.findItem(R.id.map_menu_tilt);
        item.setVisible(!isMbNorthUpTemp());

        Variable.MapVariant mapVariant;
        mapVariant = Variable.getInstance(this).getMapVariant();

        String missingTileFn;

        // Country maps and the world map always offer the cycleway item unchecked. Other maps hide
        // it in topotiles mode when a topo file exists, and otherwise show it only when a cycleway
        // tile exists for the map centre.
        if (com.nornerex.core.Const.COUNTRY_MAPS.contains(mMapName) || mMapName.equalsIgnoreCase("world")) {
            menu.findItem(R.id.menu_show_cycleways).setVisible(true);
            menu.findItem(R.id.menu_show_cycleways).setChecked(false);
        } else {
            File map = new File(this.getFilesDir(), "topotiles");
            missingTileFn = mMapName + ".mbtiles";

            if (mapVariant.equals(Variable.MapVariant.topotiles) && (new File(map, missingTileFn)).exists()) {
                // don't show cycleways in topo mode
                menu.findItem(R.id.menu_show_cycleways).setVisible(false);
            } else {
                LatLong c = getCenter();
                String tileName = com.nornerex.core.utils.Utils.getTileName(c.latitude, c.longitude);
                File map4CyclewayDir = new File(this.getFilesDir(), "cycleway");
                File map4CyclewayFn = new File(map4CyclewayDir, tileName + ".mbtiles");
                if (map4CyclewayFn.exists()) {
                    menu.findItem(R.id.menu_show_cycleways).setVisible(true);
                    // checked while the overlay is on the map (removeBitmapLayer resets its zoom range)
                    menu.findItem(R.id.menu_show_cycleways).setChecked(MapHandler.getInstance().getBitmapLayerMaxZoom() > 0);
                } else {
                    // no cycleway tiles for this area
                    menu.findItem(R.id.menu_show_cycleways).setVisible(false);
                    menu.findItem(R.id.menu_show_cycleways).setChecked(false);
                }
            }
        }
        MenuItem geoGridMenu = menu.findItem(R.id.menu_show_mapgrid);
        // The grid item is only offered on the world map.
        if (mMapName.equalsIgnoreCase("world")) {
            geoGridMenu.setVisible(true);
            geoGridMenu.setChecked(mbGeoGridOn);
        } else
            geoGridMenu.setVisible(false);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        myLog.i("mbGeoGridOn " + mbGeoGridOn);
        myLog.i("mGeoGrid == null " + (mGeoGrid == null));
        Variable.MapVariant mapVariant = Variable.getInstance(this).getMapVariant();
        myLog.i("mapVariant " + mapVariant);
        // Only inflates; the item states are set in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.map3d_menu, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Variable.MapVariant mapVariant = Variable.getInstance(this).getMapVariant();
        myLog.i("mapVariant " + mapVariant);

        // Several branches return false, which lets the system go on handling the item.
        int mId = item.getItemId();
        if (mId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (mId == R.id.map_menu_gps_update_interval) {
            askForGpsUpdateInterval();
        } else if (mId == R.id.map_menu_keepscreenon) {
            // The checked state is flipped by hand because checkable menu items do not toggle
            // themselves. It is stored as a preference and applied to the map view.
            item.setChecked(!item.isChecked());
            mbScreenOnPref = item.isChecked();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putBoolean("setting.keep.screen.on", mbScreenOnPref).apply();
            mapView.setKeepScreenOn(mbScreenOnPref);
            return true;
        } else if (mId == R.id.map_menu_northup) {
            item.setChecked(!item.isChecked());
            // The menu choice is applied as the current orientation as well, and the map
            // re-centres with the new bearing and tilt.
            mbNorthUpPref = item.isChecked();
            // Northup
            this.setMbNorthUpTemp(item.isChecked());

            updateMap();
            return true;
        } else if (mId == R.id.menu_map_gpsline) {
            item.setChecked(!item.isChecked());
            // Only the setting changes; drawCenterLine reads it at the next draw.
            mbShowGpsLine = item.isChecked();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putBoolean("setting.show.gps.line", mbShowGpsLine).apply();
        } else if (mId == R.id.map_menu_tilt) {
            askForMapTilt();
            return true;
        } else if (mId == R.id.menu_map_shiftdown) {
            askForMapMargin();
            return true;
        } else if (mId == R.id.main_data_places) {
            launchPlacesActivity();
        } else if (mId == R.id.main_data_loadroute) {
            launchRoutesActivity();
        } else if (mId == R.id.menu_show_cycleways) {
            // Turning the overlay on sets zoom 10, the minimum zoom that showCyclewayOverlay sets
            // for the bitmap layer, so the overlay is visible at once.
            if (!item.isChecked()) {
                boolean chk = showCyclewayOverlay();

                item.setChecked(chk);
                if (chk) {
                    // set zoomlevel to 10
                    MapPosition mapPosition = mapView.map().getMapPosition();
                    mapPosition.setZoomLevel(10);
                    mapView.map().setMapPosition(mapPosition);
                }
            } else {
                MapHandler.getInstance().removeBitmapLayer();
                item.setChecked(false);
            }
        } else if (mId == R.id.menu_show_mapgrid) {
            // Showing the grid forces north up and zoom 8, which is above the zoom-7 threshold
            // below which the grid builders return without doing anything.
            if (!item.isChecked()) {
                // Show
                mbNorthUpPref = true;
                this.setMbNorthUpTemp(true);
                item.setChecked(true);
                item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_baseline_grid_red_24));
                // Change zoomlevel
                MapPosition mapPosition = mapView.map().getMapPosition();
                mapPosition.setZoomLevel(8);
                mapView.map().setMapPosition(mapPosition);

                if (mbGeoGridTopo) {
                    createTopoTilesBorder();
                } else {
                    createVectorTilesBorder();
                }

            } else {
                item.setChecked(false);
                item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_baseline_grid_white_24));
                if (mGeoGrid != null) {
                    clearGeoGrid();
                }
            }

            // The flag follows the item so onSaveInstanceState can rebuild the grid after
            // recreation.
            mbGeoGridOn = item.isChecked();

        } else if (mId == R.id.menu_show_magnetic_compass) {
            // Without a compass the item is hidden for the rest of this menu's life and a toast
            // explains why; with one, the map switches to scroll mode.
            if (!setupMagneticCompass()) {
                item.setVisible(false);
                Toast.makeText(this, getString(R.string.magnetic_compass_not_available), Toast.LENGTH_LONG).show();
            } else {
                changeScrollMode(true);
            }

        }
        return false;
    }

    /**
     * Switches to GPS mode and shows the last known location with the location icon; without a
     * location it shows the searching icon and a toast.
     */
    private void setLocationMode() {

        changeScrollMode(false);
        mCrossHair.setVisibility(View.INVISIBLE);
        if (mCurrentLocation != null) {
            MapHandler.getInstance().setGpsPointIcon(this, R.drawable.ic_my_location_dark_30dp, 0, isMbNorthUpTemp() ? 0 : mTilt);

            GeoPoint geoPoint = new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            // Centres on the last location with bearing and tilt 0 over 300 ms.
            MapHandler.getInstance().centerPointOnMap(geoPoint, 0, 0, 0, 300);
            MapHandler.getInstance().setGpsPoint(this, geoPoint);
        } else {
            MapHandler.getInstance().setGpsPointIcon(this, R.drawable.ic_location_searching_dark_32dp, 0, isMbNorthUpTemp() ? 0 : mTilt);
            Toast.makeText(this, getString(R.string.no_location), Toast.LENGTH_SHORT).show();
        }
        refreshCenterLine();
    }

    /**
     * Country maps and the world map take the cycleway tile under the map centre; any other map
     * uses its own name as tile name. It returns true only when the file exists and reports a
     * non-zero maximum zoom.
     */
    private boolean showCyclewayOverlay() {
        String sTile;
        if ((com.nornerex.core.Const.COUNTRY_MAPS.contains(mMapName)) || (mMapName.equalsIgnoreCase("world"))) {
            LatLong latLong = getCenter();
            sTile = com.nornerex.core.utils.Utils.getTileName(latLong.latitude, latLong.longitude);
        } else {
            sTile = mMapName;
        }
        File cyclwayFolder = new File(getFilesDir(), "cycleway");
        File mbtile = new File(cyclwayFolder, sTile + ".mbtiles");
        if (mbtile.exists()) {
            int[] zoomRange = MapHandler.getInstance().loadBitmapLayer(mbtile.getPath());
            // A maximum zoom of 0 counts as failure, and the method returns false.
            if (zoomRange[1] != 0) {   //max zoom != 0
                MapHandler.getInstance().setBitmapLayerMinZoom(10);
                return true;
            } else {
                myLog.I("(maxzoom = 0)");
            }
        } else {
            Toast.makeText(this, getString(R.string.no_cycleway_available, sTile), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * @param sPois  POI strings Format id#category#lat#lon#name
     */
    private void addPoisArray(String[] sPois, String dbName) {

        // Each string must have at least five '#' fields (id, category, latitude, longitude,
        // name); shorter ones are skipped. Altitudes come from the elevation data, not from the
        // strings.
        myLog.i("pois " + sPois.length + " dbName " + dbName);
        LatLong latLongFirstPoi = null;
        HmapPoiCats hmapPoiCats = new HmapPoiCats(this);

        int i;
        for (i = 0; i < sPois.length; i++) {
            myLog.i(sPois[i]);
            String[] values = sPois[i].split("#");
            if (values.length >= 5) {
                String id = values[0];
                String category = values[1];

                String sLat = values[2];
                String sLon = values[3];
                double dLat = Double.parseDouble(sLat);
                double dLon = Double.parseDouble(sLon);
                String name = values[4];
                LatLong latLong = new LatLong(dLat, dLon);
                double altitude = com.nornerex.core.utils.Utils.getHgtElevation(latLong, mMapFolderPath);
                PlaceMark placeMark = new PlaceMark(id, category, hmapPoiCats.get(category), dbName, name, dLat, dLon, altitude, this);
                createPlaceMark(placeMark);
                if (latLongFirstPoi == null)
                    latLongFirstPoi = new LatLong(dLat, dLon);
            }
        }
        // After the loop i equals the array length, so the toast reports every string given and
        // only shows when the array is non-empty. The map then centres on the first valid POI.
        if (i > 0) {
            Toast.makeText(this, getString(R.string.included_pois, i), Toast.LENGTH_LONG).show();
            if (latLongFirstPoi != null) setCenter(latLongFirstPoi);
        }
    }


    /**
     * Set the GpsPath depending on settings show/no show
     */
    private void setGpsPathVisibility(String gpsKml) {

        // clear previous Path and refresh map
        if ((!mbShowGpsPathPref) && (MapHandler.getInstance().getGpsPathLayer() != null)) {
            // With the path setting off, any existing GPS path is cleared and dropped.
            MapHandler.getInstance().getGpsPathLayer().clearPath();
            MapHandler.getInstance().resetGpsPathLayer();
        }

        // create new Path if pref is set and trk points exist
        if (mbShowGpsPathPref) {
            // With the setting on, a new GPS path layer is created and filled from the saved KML
            // when there is one.
            PathLayer pl = MapHandler.getInstance().createGpsPathLayer(this);
            if (gpsKml != null) {
                try {
                    PathLayerNamed pn = Utils.kmlString2PathLayer(gpsKml, this);
                    if (pn != null) {
                        pl.setPoints(pn.getRoutePoints());
                    } else {
                        myLog.I("Utils.kmlString2PathLayer returns null");
                    }
                } catch (IOException e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Public because animateBearing drives the "bearing" property through ObjectAnimator, which
     * finds this setter by name; renaming it stops the animation. It only stores the value and
     * turns the compass fragment, it does not move the map.
     */
    public void setBearing(float b) {
        this.bearing = b;
        if (mCompassFragment != null)
            mCompassFragment.setBearing(b);
    }

    /**
     * Target of the "gps_icon_bearing" property in animateGpsIconBearing, found by name through
     * reflection, so its name must stay exactly as it is. Each frame sets the red arrow icon at
     * the animated bearing.
     */
    public void setGps_icon_bearing(float iconBearing) {
        MapHandler.getInstance().setGpsPointIcon(this, R.drawable.ic_gps_red_arrow_30dp, iconBearing, 0);
    }


    /**
     * Getter for the "bearing" property; animateBearing also reads it as the start value.
     */
    public float getBearing() {
        return bearing;
    }

    /**
     * Re-centres on the current position with the given tilt, keeping the bearing unless north up.
     */
    private void updateMap(int tilt) {
        MapPosition pos = mapView.map().getMapPosition();
        MapHandler.getInstance().centerPointOnMap(pos.getGeoPoint(), pos.zoomLevel, isMbNorthUpTemp() ? 0.0f : pos.bearing, tilt, 100);
        mapView.map().updateMap(true);
    }

    /**
     * Same, with tilt and bearing taken from the current orientation setting.
     */
    private void updateMap() {
        MapPosition pos = mapView.map().getMapPosition();
        MapHandler.getInstance().centerPointOnMap(pos.getGeoPoint(), pos.zoomLevel, isMbNorthUpTemp() ? 0.0f : pos.bearing, isMbNorthUpTemp() ? 0.0f : mTilt, 100);
        mapView.map().updateMap(true);
    }


    private void customMapView() {
        initActionbarCustomview();
        // The map view was added to the content view after the layout, so the coordinator is
        // brought to the front again to keep the panels, the cross hair and the snackbars above
        // the map.
        mCoordinator.getParent().bringChildToFront(mCoordinator);

        // MapActions gets the map, the coordinator and the route tap listener. Route colours, the
        // route map and tap distances all come from it.
        mapActions = new MapActions(this, mapView, mCoordinator, selectRouteListener);
        // A later call in onCreate replaces this value with the keep-screen-on preference.
        mapView.setKeepScreenOn(mbScreenOn);

    }

    /**
     * Puts the custom view into the action bar and connects its three buttons: distance, location
     * and the waiting spinner.
     */
    private void initActionbarCustomview() {
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflator.inflate(R.layout.custom_actionbar_3d, null);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customView);
        mButActionbarMode = customView.findViewById(R.id.but_actionbar_mode);
        mButActionbarDistance = customView.findViewById(R.id.but_actionbar_distance);

        // The distance button cycles through the panels: none, speed meter, GPS values, none.
        mButActionbarDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initSpeedmeter();

            }
        });
        View.OnClickListener loclistener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggleVal is the negation of what the toggle returns and is used as the
                // scroll-mode flag. When it is false, updates are requested on the already bound
                // service, or the service is bound first and onServiceConnected requests them.
                boolean toggleVal = !LocationUtils.toggleRequestingLocationUpdates(Map3dActivity.this);
                // The service ends its updates on the first fix after they were switched off here.
                if (!toggleVal && mLocationServiceBound) mService.requestLocationUpdates();
                else if (!toggleVal) bindService(new Intent(Map3dActivity.this, LocationUpdatesService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
                setScrollMode(toggleVal);


            }
        };

        mGpswaitProgressBar = customView.findViewById(R.id.ll_gpswait_progressBar);
        // Tapping the spinner stops waiting: it hides itself, shows the location button and
        // toggles the requesting state once more.
        mGpswaitProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGpswaitProgressBar.setVisibility(View.GONE);
                mButActionbarLocation.setVisibility(View.VISIBLE);
                boolean toggleVal = !LocationUtils.toggleRequestingLocationUpdates(Map3dActivity.this);
                setScrollMode(toggleVal);
            }
        });
        mButActionbarLocation = customView.findViewById(R.id.but_actionbar_location);
        mButActionbarLocation.setOnClickListener(loclistener);


    }


    /**
     * Formats an altitude with a marker character and m or ft; NaN shows as 0. Example: 1234.6 m
     * shows as 1235 with the marker and "m".
     */
    private String formatAlti(double value) {

        if (Double.isNaN(value)) value = 0;
        String sValUnit;
        if (mbMetric) {
            sValUnit = String.format("%s%.0f", "\u25b2", value) + "m";
        } else {
            sValUnit = String.format("%s%.0f", "\u25b2", value * com.nornerex.core.Const.M_TO_FT) + "ft";
        }
        return sValUnit;
    }


    /**
     * Opens the GPS chart dialog with speed or altitude; "arg.finish.me" false keeps the activity
     * open when the dialog closes.
     */
    private void showGpsCharts(boolean bVelo) {
        myLog.i("");
        GpsChartDlgFragment gpsChartDlgFragment = new GpsChartDlgFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("arg.show.velo", bVelo);
        bundle.putBoolean("arg.finish.me", false);
        gpsChartDlgFragment.setArguments(bundle);
        gpsChartDlgFragment.show(getSupportFragmentManager(), GpsChartDlgFragment.class.getSimpleName());
    }

    private void updateCurrentLocation(Intent intent, int zoom, int duration, int tiltDegree) {
        // Broadcasts without a location are ignored.
        Location location = intent.getParcelableExtra("com.nornerex.core.LocationUpdatesService.location");
        if (location == null) {
            myLog.I("location = null");
            return;
        }

        // The distance comes from the service and is only taken from the second location on, so
        // the first one after start keeps the restored or zero value.
        if (mCurrentLocation != null) {
            gDistM = intent.getIntExtra("extra.gDistM", 0);
            mButActionbarDistance.setText(com.nornerex.core.utils.Utils.formatDist(gDistM, mbMetric));
        }

        mCurrentLocation = location;
        GeoPoint geoPoint = new GeoPoint(location.getLatitude(), mCurrentLocation.getLongitude());
        MapHandler.getInstance().setGpsPoint(this, geoPoint);
        // In north-up mode the map stays north and the arrow icon turns to the heading. Otherwise
        // the icon stays upright and the map turns by the negative heading.
        if (isMbNorthUpTemp())
            animateGpsIconBearing(mCurrentLocation.getBearing());
        else
            MapHandler.getInstance().setGpsPointIcon(this, R.drawable.ic_my_location_dark_30dp, 0, tiltDegree);

        // While updates are requested the map follows the location. In scroll mode only the centre
        // line to the location is redrawn and the map stays where the user panned it.
        if (LocationUtils.requestingLocationUpdates(this)) {
            if (isMbNorthUpTemp())
                setBearing(0);
            else
                animateBearing(-mCurrentLocation.getBearing());
            MapHandler.getInstance().centerPointOnMap(geoPoint, zoom, isMbNorthUpTemp() ? 0 : -mCurrentLocation.getBearing(), isMbNorthUpTemp() ? 0.0f : mTilt, duration);

        } else {
            drawCenterLine();
        }
        if (mPopfRouteTracking != null) {
            updateRouteTracking(location);
        }
        if (mPopfSpeed != null) {
            if (mCurrentLocation.hasSpeed()) {
                float mps = mCurrentLocation.getSpeed();
                float speed;
                if (mbMetric) {
                    // The service reports speed in m/s: metric multiplies by 3.6 for km/h,
                    // imperial converts to miles per hour. Example: 10 m/s shows 36 km/h or about
                    // 22.4 mph.
                    speed = mps * 3.6F;
                } else {
                    speed = (float) (mps * 2.236936231941425);
                }

                // Speed, altitude, travel time and distance are only updated when the location
                // carries a speed; the average speed is updated every time.
                mPopfSpeed.setSpeed(speed, formatAlti(location.getAltitude()), getTravelTime(), com.nornerex.core.utils.Utils.formatDist(gDistM, mbMetric));
            }
            double avg = getAvgSpeed();
            mPopfSpeed.setAvgSpeed(avg);

        }
        if (mPopfGpsValues != null)
            updateGpsValues(location);
    }

    private void drawCenterLine() {
        if (mCurrentLocation == null)
            return;
        if (mPathCenterLineStyle == null) {

            // The style is built once and reused; its widths scale with the path texture width and
            // the screen density.
            mPathCenterLineStyle = Style.builder()
                    .fixed(true)
                    .generalization(4)
                    .strokeWidth(MapHandler.getInstance().getPathTextureItem().width * 0.4f * mDensity)
                    .stipple((int) (MapHandler.getInstance().getPathTextureItem().width * mDensity))
                    .stippleColor(getColor(R.color.my_primary))
                    .texture(MapHandler.getInstance().getPathTextureItem())
                    .build();
        }

        // The layer is only created while the GPS line setting is on; with the setting off an
        // existing layer is cleared and stays empty.
        if ((mPathCenterLine == null) && (mbShowGpsLine)) {
            mPathCenterLine = new PathLayer(mapView.map(), mPathCenterLineStyle);
            mapView.map().layers().add(mPathCenterLine);

        }
        if (mPathCenterLine != null) {
            mPathCenterLine.clearPath();
        }

        // The line runs from the map centre to the current location, so while scrolling it points
        // back to the user.
        if (mbShowGpsLine) {
            GeoPoint currentPoint = new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            GeoPoint centerPoint = new GeoPoint(getCenter().latitude, getCenter().longitude);
            mPathCenterLine.addPoint(centerPoint);
            mPathCenterLine.addPoint(currentPoint);

            mapView.map().layers().updateLayers();
        }
    }

    /**
     * Needs a known location; the style is built once, the layer is created once and the line is
     * replaced at each call.
     */
    private void drawRouteDeviationLine(GeoPoint geoRouteDeviation) {
        if (mCurrentLocation == null)
            return;
        if (mPathRouteDeviationLineStyle == null) {

            mPathRouteDeviationLineStyle = Style.builder()
                    .fixed(true)
                    .generalization(4)
                    .strokeWidth(MapHandler.getInstance().getPathTextureItem().width * 0.4f * mDensity)
                    .stipple((int) (MapHandler.getInstance().getPathTextureItem().width * mDensity))
                    .stippleColor(Color.parseColor("red"))
                    .texture(MapHandler.getInstance().getPathTextureItem())
                    .build();
        }

        if ((mPathRouteDeviationLine == null)) {
            mPathRouteDeviationLine = new PathLayer(mapView.map(), mPathRouteDeviationLineStyle);
            mapView.map().layers().add(mPathRouteDeviationLine);

        }
        mPathRouteDeviationLine.clearPath();

        GeoPoint currentPoint = new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        mPathRouteDeviationLine.addPoint(geoRouteDeviation);
        mPathRouteDeviationLine.addPoint(currentPoint);
        mapView.map().layers().updateLayers();

    }

    /**
     * Marks the route instruction nearest ahead and passes the position, that instruction and its
     * index to the tracking panel. Must only run while mPopfRouteTracking is non-null.
     */
    private void updateRouteTracking(Location location) {
        if (mNearestInstructionLayer == null) {
            mNearestInstructionLayer = new ItemizedLayer(mapView.map(), (MarkerSymbol) null);
            mapView.map().layers().add(mNearestInstructionLayer);
        }
        if (mNearestInstructionMarkerSymbol == null) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.black_circle_32);
            // The drawable is painted into an ARGB bitmap of its own size and anchored at its
            // centre, so the circle sits on the instruction point.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            AndroidBitmap symbol = new AndroidBitmap(bitmap);
            mNearestInstructionMarkerSymbol = new MarkerSymbol(symbol, 0.5f, 0.5f);
        }
        // The panel keeps the route name in lower case without .gpx/.kml.
        String routeFileName = mPopfRouteTracking.getRouteName();
        PathLayerNamed pln = null;
        // Route names are compared in lower case without .gpx and .kml. If several layers match,
        // the last one in the map wins.
        for (PathLayerNamed p : mapActions.getPathLayerHashMap().values())
            if (p.getName().toLowerCase().replace(".gpx", "").replace(".kml", "").equals(routeFileName)) pln = p;
        int nearestInstructionIndex;
        if (pln != null) {
            if (pln.hasInstructions()) {
                nearestInstructionIndex = getNearestInstruction(pln, location);
            } else {
                nearestInstructionIndex = -1;
                myLog.i("pln.hasGhInstructions() " + pln.hasInstructions());
            }
        } else {
            nearestInstructionIndex = -1;
            myLog.I(routeFileName + " pln = null");

        }
        AlminavInstruction ghInstruction = null;
        // With an instruction in range, the deviation line is cleared and the old marker is
        // swapped for one at the instruction; without one, only the old marker is removed.
        if ((pln != null) && (nearestInstructionIndex > -1)) {
            if (mPathRouteDeviationLine != null) mPathRouteDeviationLine.clearPath();
            ghInstruction = pln.getAlminavInstructionList().get(nearestInstructionIndex);
            if (mNearestInstructionMarker != null)
                mNearestInstructionLayer.removeItem(mNearestInstructionMarker);
            LatLong latLongInstruction = new LatLong(ghInstruction.getLatLong().latitude,
                    ghInstruction.getLatLong().longitude);
            mNearestInstructionMarker = new MarkerItem(ghInstruction.getName(), "",
                    new GeoPoint(latLongInstruction.latitude, latLongInstruction.longitude));
            mNearestInstructionMarker.setMarker(mNearestInstructionMarkerSymbol);
            mNearestInstructionLayer.addItem(mNearestInstructionMarker);

        } else {
            if (mNearestInstructionMarker != null)
                mNearestInstructionLayer.removeItem(mNearestInstructionMarker);
        }
        mPopfRouteTracking.processNewLocation(new LatLong(mCurrentLocation.getLatitude(),
                        mCurrentLocation.getLongitude()),
                ghInstruction, nearestInstructionIndex);
    }

    /**
     * Get nearest instruction index that is in front of you
     *
     * @return index of the nearest instruction within 400 m, or -1
     */
    private int getNearestInstruction(PathLayerNamed pln, Location currentLocation) {

        myLog.i(pln.getName());
        // Starts at the largest double, so when no instruction lies ahead the test below fails and
        // -1 is returned.
        double dNearestTurpoint = Double.MAX_VALUE;
        int nearestInstruction = 0;
        double dinstruction;
        boolean bBehind;
        ArrayList<AlminavInstruction> ghInstructionList = pln.getAlminavInstructionList();
        for (int i = 0; i < ghInstructionList.size(); i++) {
            AlminavInstruction instruction = ghInstructionList.get(i);
            // Distance to each instruction in metres and the bearing from the user to it.
            dinstruction = com.nornerex.core.utils.Utils.getDistanceKm(instruction.getLatLong().latitude,
                    instruction.getLatLong().longitude,
                    currentLocation.getLatitude(), currentLocation.getLongitude()) * 1000;

            double bearingDestination = com.nornerex.core.utils.Utils.getBearing(currentLocation.getLatitude(), currentLocation.getLongitude(), instruction.getLatLong().latitude, instruction.getLatLong().longitude);
            // The bearing is brought into 0 to 360 before it is compared with the heading.
            if (bearingDestination < 0) {
                bearingDestination += 360;
            }
            // This test keeps an instruction only if the bearing to it lies within 45° either side
            // of the current heading, i.e. ahead of the user, across north as well. Example:
            // heading 90°, instruction at 120° passes, at 150° it does not; heading 350°, 10° passes.
            bBehind = Math.abs(((bearingDestination - currentLocation.getBearing()) % 360 + 540) % 360 - 180) < 45;
            if (dinstruction < dNearestTurpoint && bBehind) {
                dNearestTurpoint = dinstruction;
                nearestInstruction = i;
            }
        }
        // Example: the nearest instruction ahead at 250 m returns its index, at 450 m it returns
        // -1.
        if (dNearestTurpoint < 400)
            return nearestInstruction;
        else
            return -1;
    }

    /**
     * Updates the GPS values panel and marks the nearest placemark when the panel accepts it;
     * needs mPopfGpsValues non-null.
     */
    private void updateGpsValues(Location location) {
        PlaceMark poi = null;
        if (mNearestPlacemarkLayer == null) {
            mNearestPlacemarkLayer = new ItemizedLayer(mapView.map(), (MarkerSymbol) null);
            mapView.map().layers().add(mNearestPlacemarkLayer);
        }
        if (mNearestPlacemarkMarkerSymbol == null) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.blue_circle_32);
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            AndroidBitmap androidBitmap = new AndroidBitmap(bitmap);
            mNearestPlacemarkMarkerSymbol = new MarkerSymbol(androidBitmap, 0.5f, 0.5f);
        }

        // The POI database is named "pois_" plus the tile name of the map centre, so the lookup
        // uses the centre, not the location, and is skipped when that database does not exist.
        String dbName = com.nornerex.core.utils.Utils.getTileName(getCenter().latitude, getCenter().longitude);
        if (getDatabasePath(String.format("%s_%s", "pois", dbName)).exists()) {
            PoiQuery query = new PoiQuery(this, dbName);
            poi = query.getNearestPlacemark(this, getCenter());
            query.close();
        }
        if (poi != null) {
            // setValues returns whether the placemark counts as near; only then is the marker
            // shown, otherwise any old marker is removed.
            if (mPopfGpsValues.setValues(location.getAltitude(),
                    (System.currentTimeMillis() - mStartTime),
                    location.getSpeed(),
                    poi,
                    getCenter())) {
                if (mNearestPlacemarkMarker != null) {
                    mNearestPlacemarkLayer.removeItem(mNearestPlacemarkMarker);
                }
                mNearestPlacemarkMarker = new MarkerItem(poi.getName(), poi.getCategory(), new GeoPoint(poi.getLatlong().latitude, poi.getLatlong().longitude));
                mNearestPlacemarkMarker.setMarker(mNearestPlacemarkMarkerSymbol);
                mNearestPlacemarkLayer.addItem(mNearestPlacemarkMarker);
            } else {
                // no geofence near
                if (mNearestPlacemarkMarker != null) {
                    mNearestPlacemarkLayer.removeItem(mNearestPlacemarkMarker);
                }
            }
        } else {
            // Without a placemark only altitude, elapsed time and speed are shown, and the old
            // marker is removed.
            mPopfGpsValues.setValues(location.getAltitude(),
                    (System.currentTimeMillis() - mStartTime),
                    location.getSpeed());
            if (mNearestPlacemarkMarker != null) {
                mNearestPlacemarkLayer.removeItem(mNearestPlacemarkMarker);
            }
        }
    }

    /**
     * Computes the official sunrise and sunset for today at the given location and logs both when
     * the sun both rises and sets that day.
     */
    private void sunCalculations(Location mLocation) {
        int year, month, day;
        double longitude, latitude;
        // Create a Calendar Object with the current date and time
        Calendar calendar = Calendar.getInstance();
        // Get the Date Parameter for our instance
        year = calendar.get(Calendar.YEAR);
        // Month are zero based
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        longitude  = mLocation.getLongitude();
        latitude = mLocation.getLatitude();

        SunriseSunsetCalculation sunriseSunsetCalculation = new SunriseSunsetCalculation(day, month, year, longitude, latitude);

        sunriseSunsetCalculation.calculateOfficialSunriseSunset();

        boolean doesSunRise = sunriseSunsetCalculation.doesSunRise();

        boolean doesSunSet = sunriseSunsetCalculation.doesSunSet();
        // The pattern prints a 12-hour time with AM/PM and a time zone name.
        DateFormat formatter = new SimpleDateFormat("hh:mm a zzz");
        if ((doesSunRise == true) && (doesSunSet == true) )
        {
            myLog.I(formatter.format(sunriseSunsetCalculation.getOfficialSunrise()));
            myLog.I(formatter.format(sunriseSunsetCalculation.getOfficialSunset()));
        }
    }


    @Override
    public void onBackPressed() {
        // Only while the service is bound: updates are stopped and zoom and position are stored
        // for the next start. The doubles are written as raw bits in long preferences, which
        // onCreate decodes.
        if (mService != null) {
            mService.removeLocationUpdates();
            final MapPosition pos = mapView.map().getMapPosition();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("pref.zoom",pos.zoomLevel).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("pref.lat",Double.doubleToLongBits(pos.getLatitude())).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("pref.lon",Double.doubleToLongBits(pos.getLongitude())).apply();
        }
        // Always finishes, so onStop sees isFinishing() true and writes the placemarks file.
        finish();
    }
    @Override
    protected void onStart() {
        super.onStart();

        // The stored requesting flag decides whether the service is bound and whether the map
        // starts in GPS or scroll mode.
        boolean bRequestingLocationUpdates = LocationUtils.requestingLocationUpdates(this);
        myLog.i("bRequestingLocationUpdates " + bRequestingLocationUpdates);

        if (bRequestingLocationUpdates) {
            // Bind to the service. If the service is in foreground mode, this signals to the service
            // that since this activity is in the foreground, the service can exit foreground mode.
            bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        this.setScrollMode(!bRequestingLocationUpdates);
        // Set after setScrollMode, so the cross hair is visible in both modes after a start.
        mCrossHair.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        myLog.i("");
        // The map view needs the activity's resume and pause calls.
        mapView.onResume();
        if (LocationUtils.requestingLocationUpdates(this)) {
            // The receiver is unregistered before registering again, so it is not registered twice
            // on top of an earlier registration.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
            registerGpsReceiver();
        }
    }

    /**
     * One receiver for two actions: new locations and location failures.
     */
    private void registerGpsReceiver() {
        myLog.i("");
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter("com.nornerex.core.LocationUpdatesService.broadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter("com.nornerex.core.LocationUpdatesService.location.failed"));
    }


    @Override
    protected void onPause() {
        myLog.i("");
        mapView.onPause();
        // No broadcasts reach the map while paused; onResume registers again when updates are
        // requested.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        super.onPause();
    }


    @Override
    protected void onStop()
    {
        myLog.i("isFinishing() " + isFinishing());

        // Only when finishing are the placemarks (minus route markers) written to placemarks.txt
        // and the tilt stored; a rotation keeps them in the bundle.
        if(isFinishing()) {
            // The activity is finishing, so rewrite the POIs without the route entries to file
            savePoisToFile(writePois2StringArray("ROUTE_"));
            Variable.getInstance(this).setLastTiltValue(mTilt);
        }

        // Variable values are saved on every stop.
        Variable.getInstance(this).saveVariables(this);

        // unbind from service
        myLog.i("mLocationServiceBound " + mLocationServiceBound);
        // The flag is cleared here because onServiceDisconnected does not run after an explicit
        // unbind.
        if (mLocationServiceBound) {
            unbindService(mServiceConnection);
            mLocationServiceBound = false;
        }
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        myLog.i("");

        // Cleanup in reverse of onCreate: the preference listener, the map view, the MapHandler
        // singleton and the screen receiver. The receiver is null when onCreate returned early.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        mapView.onDestroy();
        MapHandler.reset();
        if (mScreenStateReceiver != null) {
            unregisterReceiver(mScreenStateReceiver);
        }
    }

    /**
     * Formats mStartTime as year/month/day hour:minute.
     */
    private String getStartTime() {
        SimpleDateFormat formater = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return formater.format(mStartTime);
    }

    /**
     * Whole minutes since the trip start as hours:minutes, for example 125 minutes gives "2:05".
     */
    private String getTravelTime() {
        long trvlTimeMinutes = (System.currentTimeMillis() - mStartTime) / 60000;
        long hours = (int)trvlTimeMinutes / 60;
        int minutes = (int)(trvlTimeMinutes % 60);
        return String.format("%d:%02d", hours, minutes);
    }

    /**
     * Example: 10,000 m in 3,600,000 ms gives 10000 * 3600 / 3600000 = 10 km/h, then converted to
     * miles per hour in imperial mode. At zero or negative elapsed time the result is 0.
     */
    private double getAvgSpeed() {
        double result;
        long trvlTimeMillis = System.currentTimeMillis() - mStartTime;
        // mTrip->dist is in m, trvlTimeMillis in ms
        // to get km/h we have to * 3,6
        // mTrip->dist * 3600 / trvlTimeMillis = km/h
        if (trvlTimeMillis > 0) {
            result = (gDistM * 3600.0) / trvlTimeMillis;
            if (!mbMetric) {
                result = result * com.nornerex.core.Const.KM_TO_MILES;
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Appends a stop to an existing route: it routes from the route's current end to the new end
     * marker and adds the result to the same path layer. Any tracking panel is closed first.
     */
    private void backgroundGHRouter( final EndMarker endMarker, final PathLayerNamed pln) {
        final boolean bNavigate=true;

        dismissPopfRouteTracking();

        // The world map, a missing graph wrapper and the airplane vehicle all add a straight line
        // instead of a routed leg.
        if (mMapName.equalsIgnoreCase("world") || ghWrapper == null || (ghWrapper.getVehicle() == com.nornerex.core.Const.Vehicle.AIRPLANE) ) {
            // World map or sign mode can't be calculated by GH
            createBeeline(endMarker, pln);
            return;
        }

        toggleBotSheetWorks( getString(R.string.routcalcstarted), false, 0, true);

        // Start a separate thread to calculate GH-Router
        final int prevOrientation = getRequestedOrientation();
        // The orientation is locked while the worker runs, so a rotation cannot recreate the
        // activity before the callback arrives.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // are routelines with individual colors or one color for all?
        String sLineStyle = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_vtm_routeline), "2");
        myLog.i("sLineStyle " + sLineStyle);

        // The length before the new leg, needed to rescale the distance ratios afterwards.
        final double distOld = pln.calcDistMeter();
        myLog.i("distOld " + distOld);

        // make a route with only two points
        List<LatLongH> routePoints = new ArrayList<LatLongH>();
        routePoints.add(new LatLongH(pln.getEnd().getLatitude(), pln.getEnd().getLongitude()));
        routePoints.add(new LatLongH(endMarker.getLatitude(), endMarker.getLongitude()));

        final ScheduledExecutorService scheduler =
                Executors.newSingleThreadScheduledExecutor();

        // The worker is given the graph wrapper, the map name and the two points; "bNavigate" true
        // is passed along with them.
        final RunnableMultiPointGh runnableOnlyAdd = new RunnableMultiPointGh(this,
                ghWrapper,
                mMapName,
                routePoints,
                bNavigate);
        runnableOnlyAdd.setInfaRunnableGh( new RunnableMultiPointGh.InfaRunnableGh() {

            @Override
            public void result(ArrayList<LatLongH> latLongH, InstructionList mInstructionList, boolean success, String response) {
                // An empty or null point list counts as failure and falls back to a beeline,
                // whatever the success flag says.
                if(latLongH != null && latLongH.size() > 0) {
                    myLog.i("[3] success " + success + " LatLongs " + latLongH.size() +" distM: " + calcDistMeter(latLongH));
                    double distAdd = 0;

                    // The added length is the sum of the instruction distances from GraphHopper.
                    for (Instruction instruction : mInstructionList)
                    {
                        distAdd += instruction.getDistance();
                    }
                    myLog.i("distAdd " + distAdd);

                    List<RouteGeoPointH> mRoutePoints = new ArrayList<>();
                    mRoutePoints.addAll(pln.getRoutePoints());

                    // The new points carry ratios within the new leg only; addjustDistanceRatios
                    // then rescales the whole route to the combined length.
                    List<RouteGeoPointH> routepointsAdd = createRoutePointsFromInstructions( mInstructionList, distAdd);

                    mRoutePoints.addAll(routepointsAdd);

                    pln.setRoutePoints(mRoutePoints);
                    pln.addGhInstructions( Map3dActivity.this, mInstructionList);
                    pln.addjustDistanceRatios((distOld+distAdd));

                    myLog.i(pln.getName());

                    // Both markers get the updated layer, so taps on either marker refer to the
                    // same route.
                    endMarker.setPln(pln);

                    if(sLineStyle.equalsIgnoreCase("1") ) {
                        // routenames are unique and only created when route is created
                        MapHandler.getInstance().setPathLayerGlobalStyle(pln);
                    }

                    // the start marker also needs the routname because it also is responsible for visualization of the route
                    MapHandler.getInstance().getStartMarker().setPln(pln);

                    // check with the panel
                    initRouteTracking(pln);

                    toggleBotSheetWorks(com.nornerex.core.utils.Utils.formatDist((distOld+distAdd), mbMetric),
                            true, 4000, true);

                }
                else {
                    // error
                    toggleBotSheetWorks( getString(R.string.routcalcfailed), true, 4000, true);
                    createBeeline(endMarker, pln);
                }
                // The previous orientation is restored unless it was already locked.
                if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                    setRequestedOrientation(prevOrientation);
                }
            }

            @Override
            public void progress(int percent) {
            }
        });

        scheduler.execute(runnableOnlyAdd);
        // shutdown lets the queued task finish and then ends the executor thread.
        scheduler.shutdown();
    }

    /**
     * Turns GraphHopper instructions into route points. Each point carries a label with the
     * distance left to the end of its instruction plus the next maneuver, and the share of distAdd
     * covered so far. If distAdd is 0 the shares become NaN or Infinity instead of throwing.
     */
    private List<RouteGeoPointH> createRoutePointsFromInstructions( final InstructionList mInstructionList, final double distAdd) {
        List<RouteGeoPointH> mRoutePoints = new ArrayList<>();
        double distAddAkt = 0.0;
        for (int i=0; i < mInstructionList.size(); i++){
            int numberOfPoints = mInstructionList.get(i).getPoints().getSize();
            PointList points = mInstructionList.get(i).getPoints();

            // get the sign and nextstreetname for translation of next description
            int instructionSign = 0;
            // The last instruction has no next one, so it gets the navigation_end text and sign 0.
            String instructionNextStreet = getString(R.string.navigation_end);// on last instruction, there will be no next instruction
            if (i < mInstructionList.size()-1) {
                instructionNextStreet = com.nornerex.core.utils.Utils.getDirectionDescription(mInstructionList.get(i+1), this);
                instructionSign = mInstructionList.get(i+1).getSign();
            }
            double distFromEndOfManeuver = 0;
            // Length of this instruction's polyline. Example: legs of 100 m and 50 m give 150, so
            // its points are labelled with 150 m, 50 m and 0 m.
            for (int o=1; o<numberOfPoints; ++o) {
                distFromEndOfManeuver += com.nornerex.core.utils.Utils.getDistanceKm(
                        points.getLatitude(o),
                        points.getLongitude(o),
                        points.getLatitude(o-1),
                        points.getLongitude(o-1)) * 1000.0f;
            }
            // The gap between the last point added and this instruction's first point also counts
            // towards the distance covered.
            if (!mRoutePoints.isEmpty()) {
                distAddAkt += com.nornerex.core.utils.Utils.getDistanceKm(
                        points.getLatitude(0),
                        points.getLongitude(0),
                        mRoutePoints.get(mRoutePoints.size()-1).getLatitude(),
                        mRoutePoints.get(mRoutePoints.size()-1).getLongitude()) * 1000.0f;
            }

            RouteGeoPointH rp;

            rp = new RouteGeoPointH(
                    points.getLatitude(0),
                    points.getLongitude(0),
                    points.getElevation(0),
                    com.nornerex.core.utils.Utils.formatDist(distFromEndOfManeuver, mbMetric) + " " + instructionNextStreet,
                    instructionSign,
                    distAddAkt / distAdd);

            mRoutePoints.add(rp);

            for (int o=1; o<numberOfPoints; ++o) {
                // just approximate the rest of the route
                double dist = com.nornerex.core.utils.Utils.getDistanceKm(
                        points.getLatitude(o),
                        points.getLongitude(o),
                        points.getLatitude(o-1),
                        points.getLongitude(o-1)) * 1000.0f;
                distFromEndOfManeuver -=dist;
                distAddAkt +=dist;
                rp = new RouteGeoPointH(
                        points.getLatitude(o),
                        points.getLongitude(o),
                        points.getElevation(o),
                        com.nornerex.core.utils.Utils.formatDist(distFromEndOfManeuver, mbMetric) + " " + instructionNextStreet,
                        instructionSign,
                        distAddAkt / distAdd);
                mRoutePoints.add(rp);
            }
            // mark end of maneuver
            mRoutePoints.get(mRoutePoints.size()-1).setTurn(true);
        } //FOR
        myLog.i(String.valueOf(mRoutePoints.size()));
        return mRoutePoints;
    }

    /**
     * Builds the points and lets mapActions create the named layer from them; distM is the whole
     * route length used for the ratios.
     */
    private PathLayerNamed createPathLayerFromInstructions(final InstructionList mInstructionList, final String routname, double distM) {

        List<RouteGeoPointH> mRoutePoints = createRoutePointsFromInstructions( mInstructionList, distM);

        return mapActions.createPathLayer(mRoutePoints, routname);
    }

    /**
     * Routes from the start marker to the end marker under the given name. Any tracking panel is
     * closed first, and the same cases as for an added stop fall back to a beeline.
     */
    private void backgroundGHRouter(final StartMarker startMarker, final EndMarker endMarker, final String mroutname) {
        final boolean bNavigate = true;

        dismissPopfRouteTracking();
        if (mMapName.equalsIgnoreCase("world") || ghWrapper == null || (ghWrapper.getVehicle()==com.nornerex.core.Const.Vehicle.AIRPLANE) ) {
            // World map or sign mode can't be calculated by GH
            createBeeline(startMarker, endMarker, mroutname);
            return;
        }

        // are routelines with individual colors or one color for all?
        String sLineStyle = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_vtm_routeline), "2");
        myLog.i("sLineStyle " + sLineStyle);

        toggleBotSheetWorks( getString(R.string.routcalcstarted), false,0, true);

        // Start a separate thread to calculate GH-Router
        final int prevOrientation = getRequestedOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        List<LatLongH> routePoints = new ArrayList<LatLongH>();
        routePoints.add(new LatLongH(startMarker.getLatitude(),startMarker.getLongitude()));
        routePoints.add(new LatLongH(endMarker.getLatitude(),endMarker.getLongitude()));

        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        final RunnableMultiPointGh runnableOnlyAdd = new RunnableMultiPointGh(
                this,
                ghWrapper,
                mMapName,
                routePoints,
                bNavigate);
        runnableOnlyAdd.setInfaRunnableGh( new RunnableMultiPointGh.InfaRunnableGh() {

            @Override
            public void result(ArrayList<LatLongH> latLongH, InstructionList mInstructionList, boolean success, String response) {
                if(latLongH != null && latLongH.size() > 0 ) {
                    // The route length is summed from the returned points and used for the ratios
                    // and the shown distance.
                    double mDistM = calcDistMeter(latLongH);
                    myLog.i("[2] success " + success + " LatLongs " + latLongH.size() +" distM: " +mDistM);

                    PathLayerNamed pln = createPathLayerFromInstructions( mInstructionList, mroutname, mDistM);
                    if (pln != null ) {

                        // The instructions are attached once the layer exists; a null layer falls
                        // back to a beeline.
                        pln.setGhInstructions( Map3dActivity.this, mInstructionList);  // because we have pln now

                        startMarker.setPln(pln);
                        endMarker.setPln(pln);

                        // Route line setting "1" applies one global style to every route.
                        if(sLineStyle.equalsIgnoreCase("1") ) {
                            // routenames are unique and only created when route is created
                            MapHandler.getInstance().setPathLayerGlobalStyle(pln);
                        }

                        initRouteTracking(pln);

                        toggleBotSheetWorks(com.nornerex.core.utils.Utils.formatDist(mDistM, mbMetric),
                                true, 4000, true);
                    } else {
                        toggleBotSheetWorks( getString(R.string.routcalcfailed), true, 4000, true);
                        createBeeline(startMarker, endMarker, mroutname);
                    }

                }
                else {
                    // error no route element found
                    toggleBotSheetWorks( getString(R.string.routcalcfailed), true, 4000, true);
                    createBeeline(startMarker, endMarker, mroutname);
                }
                if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                    setRequestedOrientation(prevOrientation);
                }
            }


            @Override
            public void progress(int percent) {
                myLog.I("progress " + percent);
                setBotSheetWorksProgress(percent);
            }
        });

        scheduler.execute(runnableOnlyAdd);
        scheduler.shutdown();

    }

    /**
     * Sums the great-circle distances of consecutive points in metres; fewer than two points give
     * 0.
     */
    private double calcDistMeter(List<LatLongH> listLatLongH) {
        double mibDistM = 0;
        for (int i=1; i < listLatLongH.size(); i++) {
            mibDistM += com.nornerex.core.utils.Utils.getDistanceKm(
                    listLatLongH.get(i).latitude,
                    listLatLongH.get(i).longitude,
                    listLatLongH.get(i - 1).latitude,
                    listLatLongH.get(i - 1).longitude) * 1000.0f;
        }
        return mibDistM;
    }

    private void openGraph() {
        // The world map has no routing graph, so ghWrapper stays null.
        if (mMapName.equalsIgnoreCase("world")) {
            return;
        }
        // The folder name is the map name with "3d-gh" appended without a separator, for example
        // map "x" gives ".../almimaps_smalltiles/x3d-gh".
        String mapFolderPath = String.format("%s%s%s%s%s%s", this.getFilesDir().getPath(), File.separator, "almimaps_smalltiles", File.separator, mMapName, "3d-gh");

        // A missing folder only logs and shows a dialog; ghWrapper stays null and routing falls
        // back to beelines.
        if (!mMapName.equalsIgnoreCase("world") && !(new File(mapFolderPath).exists())) {
            myLog.I(getString(R.string.ghfolder_not_found, mapFolderPath));
            new android.app.AlertDialog.Builder(this).setMessage(getString(com.nornerex.core.R.string.ghfolder_failure, mMapName)).show();
            return;
        }

        ghWrapper = new GhWrapper(this, mapFolderPath, mMapName);
        Bundle args = new Bundle();
        args.putString("gh.path", mapFolderPath);
        // The loader keeps the graph across recreation; a new instance gets it through
        // onLoadFinished.
        LoaderManager.getInstance(this).initLoader(com.nornerex.core.Const.HOPPER_LOADER_ID, args, mHopperLoaderCallbacks);
    }

    /**
     * Asks for a name and category and adds a placemark at the given point, with altitude from the
     * elevation data and the small category icon.
     */
    private void callDlgAddPlacemark(final GeoPoint mapLatLong) {
        DlgFragmentAddPlaceMark dlgFragmentAddPlaceMark = new DlgFragmentAddPlaceMark();
        dlgFragmentAddPlaceMark.setCallBacks(new DlgFragmentAddPlaceMark.IFDlgFragmentAddPoi() {
            @Override
            public void addPoi(String poiname, String category) {
                myLog.i(poiname + " " + category);
                double lat = mapLatLong.getLatitude();
                double lng = mapLatLong.getLongitude();
                double altitude = com.nornerex.core.utils.Utils.getHgtElevation(new LatLong(lat, lng), mMapFolderPath);
                GeoPointH geoPoint = new GeoPointH(lat, lng, altitude);

                HmapPoiCats hmapPoiCats = new HmapPoiCats(Map3dActivity.this);
                int drawableIdSmall = hmapPoiCats.getIconSmall(category);

                MarkerItemNamed markerItemNamed = MapHandler.getInstance().createMarkerItemNamed(
                        Map3dActivity.this,
                        geoPoint, drawableIdSmall, 0.5f, 1, poiname,
                        category, hmapPoiCats.get(category), "dbDummy", "-1");

                MapHandler.getInstance().addPoi(markerItemNamed);

                invalidateOptionsMenu();
            }
        });
        dlgFragmentAddPlaceMark.show(getSupportFragmentManager(), DlgFragmentAddPlaceMark.class.getSimpleName());
    }

    /**
     * Extends a route with a straight line from its end to the new end marker and gives it simple
     * instructions again; both markers then point at the route.
     */
    private void createBeeline(EndMarker endMarker, PathLayerNamed pathLayerNamed) {
        myLog.i("pln " + pathLayerNamed.getName());
        String stylePref = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_vtm_routeline), "2");

        List<RouteGeoPointH> beelinePoints = new ArrayList<>();
        beelinePoints.addAll(pathLayerNamed.getRoutePoints());
        myLog.i(String.valueOf(beelinePoints.size()));

        beelinePoints.addAll(Utils.createBeeline(pathLayerNamed.getEnd(), endMarker));

        myLog.i(String.valueOf(beelinePoints.size()));

        // Set new RoutePoints
        pathLayerNamed.setRoutePoints(beelinePoints);
        // Update End-Marker
        endMarker.setPln(pathLayerNamed);
        // Instructions
        pathLayerNamed.createSimpleInstructions(getString(R.string.to_destination), getString(R.string.navigation_end));
        // Update Start-Marker
        MapHandler.getInstance().getStartMarker().setPln(pathLayerNamed);

        if (stylePref.equalsIgnoreCase("1")) {
            // apply the global route style
            MapHandler.getInstance().setPathLayerGlobalStyle(pathLayerNamed);
        }
    }

    /**
     * Creates a new straight route between two points. StartMarker and EndMarker are passed in as
     * RouteGeoPointH, so they must stay assignable to it.
     */
    private void createBeeline(RouteGeoPointH startPoint, RouteGeoPointH endPoint, String routename) {
        myLog.i("routename " + routename);
        String stylePref = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_vtm_routeline), "2");
        // Array of LatLongH
        List<LatLongH> beelineList = new ArrayList<>();

        for (GeoPoint p : Utils.createBeeline(startPoint, endPoint)) {
            beelineList.add(new LatLongH(p.getLatitude(), p.getLongitude()));
        }
        PathLayerNamed pathLayerNamed = createPathlayerFromRoute(beelineList, routename);
        pathLayerNamed.createSimpleInstructions(getString(R.string.to_destination), getString(R.string.navigation_end));
        MapHandler.getInstance().getStartMarker().setPln(pathLayerNamed);
        MapHandler.getInstance().getEndMarker().setPln(pathLayerNamed);

        if (stylePref.equalsIgnoreCase("1")) {
            // apply the global route style
            MapHandler.getInstance().setPathLayerGlobalStyle(pathLayerNamed);
        }
    }

    /**
     * Context menu for a map point. Adding a stop is only offered when both markers exist and
     * their route is still visible on the map.
     */
    void showMapContextBotMenu(final GeoPoint geoPoint) {
        boolean addStopPossible = false;
        // Route editierbar
        StartMarker startMarker = MapHandler.getInstance().getStartMarker();
        if (startMarker != null && MapHandler.getInstance().getEndMarker() != null) {
            String routename = null;
            if (MapHandler.getInstance().getStartMarker().getPln() != null)
                routename = MapHandler.getInstance().getStartMarker().getPln().getName();
            else if (MapHandler.getInstance().getEndMarker().getPln() != null)
                routename = MapHandler.getInstance().getEndMarker().getPln().getName();
            if (routename != null) {
                // Route ist sichtbar
                if (mapActions.checkVisibleRoutes(routename) != null) {
                    addStopPossible = true;
                }
            }
        }

        // Each menu gets a fresh name of the form "_route_" plus month, day and time to the
        // second; prepareSaveRoute treats this prefix as a generated name.
        final String routename = "_route_" + new SimpleDateFormat("MMdd_HHmmss").format(System.currentTimeMillis());

        BotDlgPlacemarkMenu.InfaPlaceMark infaPlaceMark = new BotDlgPlacemarkMenu.InfaPlaceMark() {
            @Override
            public void selected(int markerId, String name, double lat, double lon, int altitude) {
                // Setting one end routes only when the other end already exists; otherwise the
                // marker just waits for its partner.
                if (markerId == R.id.placemark_route_start) {
                    MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, geoPoint, true);
                    if (MapHandler.getInstance().getEndMarker() != null) {
                        backgroundGHRouter(MapHandler.getInstance().getStartMarker(), MapHandler.getInstance().getEndMarker(), routename);
                    }
                } else if (markerId == R.id.placemark_route_stop) {
                    MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, geoPoint, false);
                    if (MapHandler.getInstance().getStartMarker() != null) {
                        backgroundGHRouter(MapHandler.getInstance().getStartMarker(), MapHandler.getInstance().getEndMarker(), routename);
                    }
                } else if (markerId == R.id.placemark_add) {
                    callDlgAddPlacemark(geoPoint);
                } else if (markerId == R.id.placemark_route_add_stop) {
                    PathLayerNamed pathLayerNamed;
                    if (MapHandler.getInstance().getStartMarker().getPln() != null) {
                        pathLayerNamed = MapHandler.getInstance().getStartMarker().getPln();
                    } else {
                        pathLayerNamed = MapHandler.getInstance().getEndMarker().getPln();
                    }
                    MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, geoPoint, false);
                    backgroundGHRouter(MapHandler.getInstance().getEndMarker(), pathLayerNamed);
                } else if (markerId == R.id.create_roundcourse) {
                    askForRoundCourse(new LatLong(geoPoint.getLatitude(), geoPoint.getLongitude()));
                }
            }

            @Override
            public void dismiss() {
            }

            @Override
            public void elevationCorrected(int altitude) {
            }
        };

        BotDlgPlacemarkMenu botDlgPlacemarkMenu = new BotDlgPlacemarkMenu();

        // arguments
        Bundle args = new Bundle();
        args.putString("arg.poi.name", "");
        args.putDouble("arg.poi.latitude", geoPoint.getLatitude());
        args.putDouble("arg.poi.longitude", geoPoint.getLongitude());
        // The menu gets the point's altitude from the elevation data, truncated to whole metres.
        args.putInt("arg.poi.altitude", (int) com.nornerex.core.utils.Utils.getHgtElevation(new LatLong(geoPoint.getLatitude(), geoPoint.getLongitude()), mMapFolderPath));
        args.putBoolean("arg.poi.addstop", addStopPossible);
        args.putBoolean("arg.poi.add.placemark", true);
        args.putBoolean("arg.poi.start.set", MapHandler.getInstance().getStartMarker() != null);
        args.putBoolean("arg.poi.stop.set", MapHandler.getInstance().getEndMarker() != null);
        args.putInt("arg.poi.drawable.id", -1);

        // List of existing Pois for overlay
        ItemizedLayer itemizedLayer = MapHandler.getInstance().getPoiLayer();
        // The placemark list option is offered only when the POI layer holds at least one item.
        if (itemizedLayer != null && itemizedLayer.getItemList().size() > 0) {
            args.putBoolean("arg.poi.placemark.list", true);
        }

        botDlgPlacemarkMenu.setArguments(args);
        botDlgPlacemarkMenu.setInfaPlaceMark(infaPlaceMark);
        botDlgPlacemarkMenu.show(getSupportFragmentManager(), BotDlgPlacemarkMenu.class.getSimpleName());
    }

    /**
     * Route markers (category "ROUTE_") open the saved route preview instead of the menu.
     */
    void showPlacemarkBotMenu(final MyMarkerInterface mi) {
        // Menu und/oder Static popups wenn ROUTE_

        if (mi.getCategory().equalsIgnoreCase("ROUTE_")) {
            showRoutePreview(mi.getTitle());
            return;
        }

        final GeoPoint geoPoint = mi.getPoint();
        String title = mi.getTitle();
        int drawableId = mi.getDrawableResId();

        boolean addStopPossible = false;
        // Route editierbar
        StartMarker startMarker = MapHandler.getInstance().getStartMarker();
        if (startMarker != null && MapHandler.getInstance().getEndMarker() != null) {
            String routename = null;
            if (MapHandler.getInstance().getStartMarker().getPln() != null)
                routename = MapHandler.getInstance().getStartMarker().getPln().getName();
            else if (MapHandler.getInstance().getEndMarker().getPln() != null)
                routename = MapHandler.getInstance().getEndMarker().getPln().getName();
            if (routename != null) {
                // Route ist sichtbar
                if (mapActions.checkVisibleRoutes(routename) != null) {
                    addStopPossible = true;
                }
            }
        }

        final String routename = "_route_" + new SimpleDateFormat("MMdd_HHmmss").format(System.currentTimeMillis());

        BotDlgPlacemarkMenu.InfaPlaceMark infaPlaceMark = new BotDlgPlacemarkMenu.InfaPlaceMark() {
            @Override
            public void selected(int markerId, String name, double lat, double lon, int altitude) {
                if (markerId == R.id.placemark_route_start) {
                    MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, geoPoint, true);
                    if (MapHandler.getInstance().getEndMarker() != null) {
                        backgroundGHRouter(MapHandler.getInstance().getStartMarker(), MapHandler.getInstance().getEndMarker(), routename);
                    }

                } else if (markerId == R.id.placemark_route_stop) {
                    MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, geoPoint, false);
                    if (MapHandler.getInstance().getStartMarker() != null) {
                        backgroundGHRouter(MapHandler.getInstance().getStartMarker(), MapHandler.getInstance().getEndMarker(), routename);
                    }

                } else if (markerId == R.id.placemark_remove) {
                    // cluster/pois
                    MapHandler.getInstance().getPoiLayer().removeItem(mi);

                } else if (markerId == R.id.placemark_route_add_stop) {
                    PathLayerNamed pathLayerNamed;
                    if (MapHandler.getInstance().getStartMarker().getPln() != null) {
                        pathLayerNamed = MapHandler.getInstance().getStartMarker().getPln();
                    } else {
                        pathLayerNamed = MapHandler.getInstance().getEndMarker().getPln();
                    }
                    MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, geoPoint, false);
                    backgroundGHRouter(MapHandler.getInstance().getEndMarker(), pathLayerNamed);

                } else if (markerId == R.id.create_roundcourse) {
                    askForRoundCourse(new LatLong(geoPoint.getLatitude(), geoPoint.getLongitude()));
                }
            }

            // A corrected elevation is written into the marker's point, which must be a GeoPointH.
            @Override
            public void elevationCorrected(int altitude) {
                ((GeoPointH) mi.getPoint()).setAltitude(altitude);
                myLog.i("update elevation for " + mi.getTitle() + " " + altitude);
            }

            @Override
            public void dismiss() {

            }
        };

        BotDlgPlacemarkMenu botDlgPlacemarkMenu = new BotDlgPlacemarkMenu();

        // arguments
        Bundle args = new Bundle();
        args.putString("arg.poi.name", title);
        args.putDouble("arg.poi.latitude", geoPoint.getLatitude());
        args.putDouble("arg.poi.longitude", geoPoint.getLongitude());
        args.putInt("arg.poi.altitude", (int) ((GeoPointH) mi.getPoint()).getAltitude());
        args.putBoolean("arg.poi.addstop", addStopPossible);
        args.putInt("arg.poi.drawable.id", drawableId);
        args.putBoolean("arg.poi.start.set", MapHandler.getInstance().getStartMarker() != null);
        args.putBoolean("arg.poi.stop.set", MapHandler.getInstance().getEndMarker() != null);

        // List of existing Pois for overlay
        ItemizedLayer itemizedLayer = MapHandler.getInstance().getPoiLayer();
        if (itemizedLayer != null && itemizedLayer.getItemList().size() > 0) {
            args.putBoolean("arg.poi.placemark.list", true);
        }

        botDlgPlacemarkMenu.setArguments(args);
        botDlgPlacemarkMenu.setInfaPlaceMark(infaPlaceMark);
        botDlgPlacemarkMenu.show(getSupportFragmentManager(), BotDlgPlacemarkMenu.class.getSimpleName());
    }

    /**
     * Ask for routing options at the given map position.
     *
     * @param mapCenter position used as start, stop or round course target
     */
    void askForStartStop(final GeoPoint mapCenter) {
        // route exist -> with addStop-> yes/no
        boolean addStopPossible = false;
        // Route editierbar
        StartMarker startMarker = MapHandler.getInstance().getStartMarker();
        // Same rule as the context menu: adding a stop needs both markers and a visible route.
        if (startMarker != null && MapHandler.getInstance().getEndMarker() != null) {
            String routename = null;
            if (MapHandler.getInstance().getStartMarker().getPln() != null)
                routename = MapHandler.getInstance().getStartMarker().getPln().getName();
            else if (MapHandler.getInstance().getEndMarker().getPln() != null)
                routename = MapHandler.getInstance().getEndMarker().getPln().getName();
            if (routename != null) {
                // Route ist sichtbar
                if (mapActions.checkVisibleRoutes(routename) != null) {
                    addStopPossible = true;
                }
            }
        }
        final String routename = "_route_" + new SimpleDateFormat("MMdd_HHmmss").format(System.currentTimeMillis());

        // The dialog is told whether routing is possible at all.
        boolean ghRouterExist = ghWrapper != null;
        BotDlgStartStop botDlgStartStop = new BotDlgStartStop(this, mMapName,
                ghRouterExist,
                addStopPossible);
        botDlgStartStop.setInfaStartStop(new BotDlgStartStop.InfaStartStop() {
            @Override
            public void recalc() {
                // Recalculating removes the existing route layers first. It closes the panel if it
                // tracked that route and resets the colour sequence when no route remains, then
                // routes again under a new name.
                PathLayerNamed pathLayerNamed = MapHandler.getInstance().getStartMarker().getPln();
                if (pathLayerNamed == null) {
                    pathLayerNamed = MapHandler.getInstance().getEndMarker().getPln();
                }
                if (pathLayerNamed != null) {
                    // Original Route entfernen
                    MapHandler.getInstance().removePathLayers(pathLayerNamed.getName());
                    if (mPopfRouteTracking != null) {
                        if (mPopfRouteTracking.getRouteName().equalsIgnoreCase(pathLayerNamed.getName())) {
                            dismissPopfRouteTracking();
                        }
                    }
                    if (getVisibleRoutes().isEmpty()) {
                        // Reset routecolor
                        mapActions.resetRouteColor();
                    }
                }
                backgroundGHRouter(MapHandler.getInstance().getStartMarker(), MapHandler.getInstance().getEndMarker(), routename);
            }

            @Override
            public void stopEntered() {
                MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, mapCenter, false);
                if (MapHandler.getInstance().getStartMarker() != null) {
                    backgroundGHRouter(MapHandler.getInstance().getStartMarker(), MapHandler.getInstance().getEndMarker(), routename);
                }
            }

            @Override
            public void startEntered() {
                MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, mapCenter, true);
                if (MapHandler.getInstance().getEndMarker() != null) {
                    backgroundGHRouter(MapHandler.getInstance().getStartMarker(), MapHandler.getInstance().getEndMarker(), routename);
                }
            }

            @Override
            public void addStop() {
                PathLayerNamed pathLayerNamed;
                if (MapHandler.getInstance().getStartMarker().getPln() != null) {
                    pathLayerNamed = MapHandler.getInstance().getStartMarker().getPln();
                } else {
                    pathLayerNamed = MapHandler.getInstance().getEndMarker().getPln();
                }
                MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, mapCenter, false);
                backgroundGHRouter(MapHandler.getInstance().getEndMarker(), pathLayerNamed);
            }

            @Override
            public void reset() {
                MapHandler.getInstance().removeStartEndMarkers(Map3dActivity.this);
            }

            @Override
            public void roundCourse() {
                // A round course is built from the start marker and the map centre, then routed
                // through all its points.
                final String routename = "_route_" + new SimpleDateFormat("MMdd_HHmmss").format(System.currentTimeMillis());
                ArrayList<LatLongH> roundCoursePoints = com.nornerex.core.utils.Utils.createPolygon(
                        MapHandler.getInstance().getStartMarker().getLatitude(),
                        MapHandler.getInstance().getStartMarker().getLongitude(),
                        mapCenter.getLatitude(),
                        mapCenter.getLongitude());
                recalcRoute(roundCoursePoints, routename);
            }
        });
        botDlgStartStop.show();
    }

    /**
     * Store all Poi Objects as formated String in ArrayList.
     *
     * @param configCat category of pois that are not saved
     * @return list of poi representations
     */
    private ArrayList<String> writePois2StringArray(String configCat) {
        // title#category#description#dbname#dbid#lat#lon#alti
        ArrayList<String> fromList = new ArrayList<>();
        // Only markers whose category differs from configCat are written, and a null configCat
        // writes nothing. Each string holds eight '#' fields in the order shown above, which
        // restorePoisLayer expects.
        ItemizedLayer poiLayer = MapHandler.getInstance().getPoiLayer();
        if (poiLayer != null) {
            myLog.i("poiLayer items " + poiLayer.getItemList().size());
            for (MarkerInterface mi : poiLayer.getItemList()) {
                MyMarkerInterface marker = (MyMarkerInterface) mi;
                if (configCat != null && !marker.getCategory().equalsIgnoreCase(configCat)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(marker.getTitle()).append("#").
                            append(marker.getCategory()).append("#").
                            append(marker.getDescription()).append("#").
                            append(marker.getDbName()).append("#").
                            append(marker.getDbId()).append("#").
                            append(marker.getPoint().getLatitude()).append("#").
                            append(marker.getPoint().getLongitude()).append("#").
                            append(((GeoPointH) marker.getPoint()).getAltitude());
                    fromList.add(sb.toString());
                }
            }
        } else {
            myLog.i("getPoiLayer = null");
        }
        return fromList;
    }

    /**
     * Restore Pois from ArrayList of strings (reverse process from 'writePois2StringArray').
     *
     * @param poiStrings as ArrayList<String>
     */
    void restorePoisLayer(ArrayList<String> poiStrings) {
        myLog.i("poiStrings.size() " + poiStrings.size());
        for (String s : poiStrings) {
            myLog.i(s);
            String[] pois = s.split("#");
            // Only strings with exactly eight fields are restored; a name or description
            // containing '#' makes the string invalid.
            if (pois.length == 8) {
                PlaceMark pm = new PlaceMark(pois[0], pois[1], pois[2], pois[3], pois[4],
                        Double.parseDouble(pois[5]), Double.parseDouble(pois[6]), Double.parseDouble(pois[7]), this);
                GeoPointH gph = new GeoPointH(pm.getLatlong().latitude, pm.getLatlong().longitude, pm.getAltitude());
                MarkerItemNamed markerItemNamed = MapHandler.getInstance().createMarkerItemNamed(this, gph, pm.getDrawableResId(),
                        0.5f, 1, pm.getName(), pm.getCategory(), pm.getDescription(), pm.dbName, pm.dbId);

                MapHandler.getInstance().addPoi(markerItemNamed);
            } else {
                myLog.I("Invalid poi string: " + s);
            }
        }
        invalidateOptionsMenu();

    }

	/**
	 * Overwrites placemarks.txt in private storage with one string per line. Errors are only
	 * logged.
	 */
	private void savePoisToFile(ArrayList<String> placemarkStrings) {
		try {
			FileOutputStream fos = (this.openFileOutput("placemarks.txt", Context.MODE_PRIVATE));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
			for (String s : placemarkStrings) {
				writer.write(s);
				writer.newLine();
			}
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
			myLog.i(e.getMessage());
		}
	}

	/**
	 * Returns the non-empty lines of placemarks.txt; when the file does not exist the exception is
	 * caught and the list is empty.
	 */
	private ArrayList<String> readPoisFromFile() {
		myLog.i("placemarks.txt");
		ArrayList<String> placemarkStrings = new ArrayList<>();
		try {
			FileInputStream inputStream = this.openFileInput("placemarks.txt");
			InputStreamReader reader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(reader);
			int number = 0;
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				if (!line.isEmpty()) {
					placemarkStrings.add(line);
					myLog.i(line);
					number += 1;
				}
			}
			bufferedReader.close();
			myLog.i("placemarks.txt " + number);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return placemarkStrings;
	}

	/**
	 * The map centre as a mapsforge LatLong.
	 */
	private LatLong getCenter() {
		MapPosition mapPosition = mapView.map().getMapPosition();
		return new LatLong(mapPosition.getLatitude(), mapPosition.getLongitude());
	}

	/**
	 * Adds cities as "LOCATION_" placemarks from the city database, skipping those already on the
	 * map. The map then switches to scroll mode and centres on the first city, even when that one
	 * was already present.
	 */
	private void addCitiesArray(ArrayList<City> cities) {
		if (cities.size() == 0)
			return;

		HmapPoiCats poiCats = new HmapPoiCats(this);
		String poiName, dbName, dbId, category;
		double latitude, longitude;
		int index = 0;
		LatLong point1 = null;
		for (City city : cities) {
			poiName = city.name;
			latitude = city.latlong.latitude;
			longitude = city.latlong.longitude;
			category = "LOCATION_";
			dbName = "DBCities.sqlite";
			dbId = city.dbId;
			if (point1 == null)
				point1 = new LatLong(latitude, longitude);

			if (mapActions.checkPoiMarker(dbName, dbId))
				continue;

			PlaceMark placeMark = new PlaceMark(poiName, category, poiCats.get(category), dbName, dbId, latitude, longitude,
					0.0, this);
			createPlaceMark(placeMark);
			index += 1;
		}
		myLog.i("Cities added " + index);
		if (index > 0)
			Toast.makeText(this, getString(R.string.included_cities, index), Toast.LENGTH_LONG).show();
		if (point1 != null) {
			changeScrollMode(true);
			setCenter(point1);
		}
	}

	/**
	 * Centres with bearing and tilt 0 over 300 ms; the zoom argument is 0.
	 */
	private void setCenter(LatLong latlong) {
		MapHandler.getInstance().centerPointOnMap(new GeoPoint(latlong.latitude, latlong.longitude), 0, 0.0f, 0.0f, 300L);
	}

	/**
	 * Adds a marker with the small category icon and altitude from the elevation data, unless a
	 * marker with the same database name and id exists already.
	 */
	private void createPlaceMark(PlaceMark placeMark) {
		HmapPoiCats poiCats = new HmapPoiCats(this);
		String poiName = placeMark.getName();
		myLog.i("poiname " + poiName);
		String category = placeMark.getCategory();
		double latitude = placeMark.getLatlong().latitude;
		double longitude = placeMark.getLatlong().longitude;
		GeoPointH geoPointH = new GeoPointH(latitude, longitude,
				com.nornerex.core.utils.Utils.getHgtElevation(new LatLong(latitude, longitude), mMapFolderPath));
		int icon = poiCats.getIconSmall(category);
		MarkerItemNamed markerItemNamed = MapHandler.getInstance().createMarkerItemNamed(this, geoPointH, icon, 0.5f, 1.0f,
				poiName, category, poiCats.get(category), placeMark.dbName, placeMark.dbId);
		if (!mapActions.checkPoiMarker(placeMark.dbName, placeMark.dbId))
			MapHandler.getInstance().addPoi(markerItemNamed);
		invalidateOptionsMenu();
	}

	/**
	 * Opens the route menu and switches to scroll mode so the map stays on the route.
	 * Recalculation is offered only for routes with more than 50 points.
	 */
	private void showRoutePopupMenu(final PathLayerNamed route, int routePoint$) {
		if (route == null) {
			myLog.I("route = null");
			return;
		}
		myLog.i("routePoint$ " + routePoint$);
		changeScrollMode(true);

		final BotDlgRouteMenu.InfaRoute iRouteMenu = new BotDlgRouteMenu.InfaRoute() {

			@Override
			public void selected(int itemId) {
				onRouteItemSelected(itemId, route);
			}

			@Override
			public void setFollow(boolean bFollow) {
				if (bFollow)
					initRouteTracking(route);
				else
					dismissPopfRouteTracking();
			}

			@Override
			public void dismiss() {

			}
		};

		BotDlgRouteMenu botDlgRouteMenu = new BotDlgRouteMenu();
		Bundle args = new Bundle();
		args.putString("arg.route.name", route.getName());
		args.putString("arg.route.distance", com.nornerex.core.utils.Utils.formatDist(route.calcDistMeter(), mbMetric));
		args.putBoolean("arg.route.enable.recalc", route.getLatLongH().size() > 50);
		String routeName = (mPopfRouteTracking != null) ? mPopfRouteTracking.getRouteName() : "";
		// The follow option is checked when the tracking panel shows this route.
		args.putBoolean("arg.route.follow", routeName.equalsIgnoreCase(route.getName()));
		args.putInt("arg.route.color", route.getLineColor());
		botDlgRouteMenu.setArguments(args);
		botDlgRouteMenu.setInfaRoute(iRouteMenu);
		botDlgRouteMenu.show(getSupportFragmentManager(), BotDlgRouteMenu.class.getSimpleName());
	}

	private void onRouteItemSelected(int itemId, PathLayerNamed route) {
		myLog.i("route.getName() " + route.getName());
		// Dispatches the route menu actions: save, gradient, reverse, elevation chart, remove and
		// recalculate.
		if (itemId == R.id.menu_save) {
			prepareSaveRoute(route);
		} else if (itemId == R.id.menu_gradient) {
			BotDlgRouteGradient routeGradient = new BotDlgRouteGradient(this, route.getLatLongH(), mbMetric);
			routeGradient.show();
		} else if (itemId == R.id.menu_reverse) {
			reverseRoute(route);
		} else if (itemId == R.id.menu_elevation_chart) {
			showRouteAltiListDialogFragment(route);
		} else if (itemId == R.id.menu_remove) {
			// Removing drops the layers and marker links, closes the tracking panel for that route
			// and resets the colour sequence when no route is left.
			MapHandler.getInstance().removePathLayers(route.getName());
			MapHandler.getInstance().resetStartEndMarkers(route);
			if (mPopfRouteTracking != null) {
				String routeName = mPopfRouteTracking.getRouteName();
				if (routeName.equalsIgnoreCase(route.getName()))
					dismissPopfRouteTracking();
			}
			if (getVisibleRoutes().isEmpty())
				mapActions.resetRouteColor();

		} else if (itemId == R.id.menu_recalc) {
			dismissPopfRouteTracking();
			askForRecalcRoute(route);
		}
	}

	/**
	 * Maps the tap linearly into the visible bounding box to get a coordinate. It opens the route
	 * menu only when the tap lies within a zoom-dependent distance of the route, and returns false
	 * otherwise so the tap goes on to other handlers.
	 */
	private boolean handleRouteTap(String routeName, MotionEvent e) {
		myLog.i(routeName + " " + mapActions.getPathLayerHashMap().containsKey(routeName));
		final PathLayerNamed route = (PathLayerNamed) mapActions.getPathLayerHashMap().get(routeName);
		BoundingBox bb = mapView.map().getBoundingBox(0);
		double hLat = bb.getMaxLatitude() - bb.getMinLatitude();
		double hLon = bb.getMaxLongitude() - bb.getMinLongitude();
		// Example: a box from latitude 50.0 to 50.2, a 1000 px tall view and a tap at y = 250 give
		// 50.2 - 0.2 * 0.25 = 50.15.
		double latMotion = bb.getMaxLatitude() - hLat * (e.getY() / mapView.getHeight());
		double lonMotion = bb.getMinLongitude() + hLon * (e.getX() / mapView.getWidth());
		myLog.i("latMotion " + latMotion);
		myLog.i("lonMotion " + lonMotion);
		changeScrollMode(true);
		final LatLong tappedLatLong = new LatLong(latMotion, lonMotion);
		MapActions.TapRouteResult result = mapActions.getTapDistance(tappedLatLong, route.getRoutePoints());
		// tap tolerance in meters, halved with each zoom level
		double maxDistance = Math.pow(2, 20 - mapView.map().getMapPosition().zoomLevel);
		// The tolerance is 2^(20 - zoom) metres: 16 m at zoom 16 and 256 m at zoom 12.
		if (result.deviation_meters > maxDistance)
			return false;
		// A tapped route closes the speed meter and resets the mode icon.
		if (mPopfSpeed != null) {
			dismissPopfSpeed();
			mSpeedmeterMode = 0;
			mButActionbarMode.setImageDrawable(mBullets[mSpeedmeterMode]);
		}
		// A tracking panel for another route is closed; for this route it jumps to the tapped
		// point.
		if (mPopfRouteTracking != null) {
			String tag = mPopfRouteTracking.getRouteName();
			if (!tag.equalsIgnoreCase(route.getName())) {
				dismissPopfRouteTracking();
			} else {
				setCenter(tappedLatLong);
				mPopfRouteTracking.setRoutePoint(result.route_point$);
			}
		}
		showRoutePopupMenu(route, result.route_point$);
		return true;
	}

	private void initRouteTracking(final PathLayerNamed route) {
		myLog.i(route.getName());
		// GPS mode is entered and scroll mode right after; the panel then starts from the route as
		// KML.
		setLocationMode();
		changeScrollMode(true);
		Bundle args = new Bundle();
		String kmlString = com.nornerex.core.utils.Utils.llhToKmlString(route.getLatLongH(), route.getName(), null);
		args.putString("extra.kmlString", kmlString);
		args.putString("extra.routeName", route.getName());
		args.putInt("extra.parentview.height", mCoordinator.getHeight());
		args.putFloat("extra.density", mDensity);
		mPopfRouteTracking = new PopfRouteTracking();
		mPopfRouteTracking.setCallBacks(mInfaRouteTracking);
		// Instructions are passed as JSON strings; ones that fail to serialize are left out.
		if (route.hasInstructions()) {
			List<AlminavInstruction> instructions = route.getAlminavInstructionList();
			ArrayList<String> instructionStrings = new ArrayList<>();
			for (AlminavInstruction instruction : instructions) {
				try {
					String string = instruction.toJson();
					instructionStrings.add(string);
				} catch (JSONException e) {
					e.printStackTrace();
					myLog.I(e.getMessage());
				}
			}
			args.putStringArrayList("arg.instruction.strings.list", instructionStrings);
		}
		mPopfRouteTracking.setArguments(args);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The tag lets onCreate find the panel again after recreation.
		fragmentTransaction.replace(R.id.routetracking_container, mPopfRouteTracking, PopfRouteTracking.class.getSimpleName());
		fragmentTransaction.commit();
	}

	/**
	 * Removes the instruction marker and the deviation line, restores the stored margins and
	 * removes the fragment. Safe to call when no panel is open, it returns at once.
	 */
	private void dismissPopfRouteTracking() {
		if (mPopfRouteTracking == null)
			return;
		if (mNearestInstructionMarker != null)
			mNearestInstructionLayer.removeItem(mNearestInstructionMarker);
		if (mPathRouteDeviationLine != null)
			mPathRouteDeviationLine.clearPath();
		int bottomMargin = Variable.getInstance(this).getMapBottomMarginPercent();
		setBottomMarginPercentMapView(false, bottomMargin);
		setBottomMarginPercentCrossHair(bottomMargin);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(mPopfRouteTracking);
		fragmentTransaction.commit();
		mPopfRouteTracking = null;
	}

	/**
	 * Restores the stored margins and removes the speed meter; returns at once when none is open.
	 */
	private void dismissPopfSpeed() {
		if (mPopfSpeed == null)
			return;
		int bottomMargin = Variable.getInstance(this).getMapBottomMarginPercent();
		setBottomMarginPercentMapView(false, bottomMargin);
		setBottomMarginPercentCrossHair(bottomMargin);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(mPopfSpeed);
		fragmentTransaction.commit();
		mPopfSpeed = null;
	}

	/**
	 * Removes the GPS values panel and the nearest placemark marker; margins stay unchanged.
	 */
	private void dismissPopfGpsValues() {
		if (mPopfGpsValues == null)
			return;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(mPopfGpsValues);
		fragmentTransaction.commit();
		mPopfGpsValues = null;
		if (mNearestPlacemarkMarker != null)
			mNearestPlacemarkLayer.removeItem(mNearestPlacemarkMarker);
	}

	/**
	 * Zooms one level in or out around the current position and lets MapHandler switch layers;
	 * returns the new level.
	 */
	private int doZoom(boolean bUp) {
		MapPosition mapPosition = mapView.map().getMapPosition();
		int zoom = mapPosition.getZoomLevel();
		myLog.i("Zoom from " + mapPosition.getZoomLevel() + " scale=" + mapPosition.getScale());
		if (bUp) {
			zoom += 1;
			mapPosition.setZoomLevel(zoom);
		} else {
			zoom -= 1;
			mapPosition.setZoomLevel(zoom);
		}
		myLog.i("Zoom to " + mapPosition.getZoomLevel());
		mapView.map().setMapPosition(mapPosition);
		MapHandler.getInstance().switchLayers();
		return mapPosition.getZoomLevel();
	}

	/**
	 * Uses the POI database of the centre tile to name a route when it exists; otherwise a
	 * "_route_" timestamp in English locale.
	 */
	private String createRouteName(final List<LatLongH> longHList, boolean timestamp) {
		String routeName;
		MapPosition mapPosition = mapView.map().getMapPosition();
		String tileNameCenter = com.nornerex.core.utils.Utils.getTileName(mapPosition.getGeoPoint().getLatitude(), mapPosition.getLongitude());
		if (getDatabasePath(String.format("%s_%s", "pois", tileNameCenter)).exists()) {
			PoiQuery poiQuery = new PoiQuery(this, tileNameCenter);
			routeName = poiQuery.createRouteName(longHList, timestamp, this);
			poiQuery.close();
		}
		else {
			String timeStamp = "_route_" + new SimpleDateFormat("MMdd_HHmmss", Locale.ENGLISH).format(System.currentTimeMillis());
			routeName = timeStamp;
		}
		myLog.i("routeName " + routeName);
		return routeName;
	}

	/**
	 * Works out a name on a background task, then zooms to the route and opens the save dialog.
	 * Names starting with "trk_" or "_route_" count as generated and are replaced.
	 */
	private void prepareSaveRoute(final PathLayerNamed pathLayerNamed) {
		final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyyMMdd");
		// A one-element array lets both anonymous parts share the name; doInBackground writes it
		// and onPostExecute reads it.
		final String[] routeName = new String[1];

		toggleBotSheetWorks(getString(R.string.save_routes), false, 0, false);
		new BackgroundTask(this, new BackgroundTask.InfaBackgroundTask() {
			@Override
			public void onPostExecute() {
				toggleBotSheetWorks(getString(R.string.save_routes), true, 0, false);
				// When no name could be made, "trip_" plus the date in yyyyMMdd is used.
				if (TextUtils.isEmpty(routeName[0]))
					routeName[0] = "trip_" + TIME_FORMAT.format(System.currentTimeMillis());
				zoomToRoute(pathLayerNamed.getLatLong());
				callDlgSaveRoute(pathLayerNamed, routeName[0]);
			}
		}) {
			@Override
			public void doInBackground() {
				if (pathLayerNamed.getName() != null &&
						!pathLayerNamed.getName().startsWith("trk_") &&
						!pathLayerNamed.getName().startsWith("_route_"))
					routeName[0] = pathLayerNamed.getName();
				else {
					routeName[0] = createRouteName(pathLayerNamed.getLatLongH(), !pathLayerNamed.getName().startsWith("_route_"));
				}
			}
		}.execute();
	}

	private void callDlgSaveRoute(final PathLayerNamed pathLayerNamed, String routeName) {

		final String routeFolder = getFilesDir().getPath() + File.separator + "routes";
		// Creates the routes folder if needed; the dialog saves into it.
		new File(routeFolder).mkdir();
		String sInstructions = null;
		try {
			sInstructions = pathLayerNamed.getInstructionsJsonArrayString();
		} catch (JSONException e) {
			myLog.I(e.getMessage());
		}
		String kmlString = com.nornerex.core.utils.Utils.llhToKmlString(pathLayerNamed.getLatLongH(), pathLayerNamed.getName(), null);
		DlgFragmentSaveRoute dlgFragmentSaveRoute = new DlgFragmentSaveRoute();
		Bundle args = new Bundle();
		args.putString("extra.kmlString", kmlString);
		args.putString("extra.routeName", routeName);
		args.putString("extra.routeFolder", routeFolder);
		args.putBoolean("extra.saveTracking", false);
		if (sInstructions != null)
			args.putString("extra.instructions", sInstructions);
		dlgFragmentSaveRoute.setArguments(args);
		final String finalSInstructions = sInstructions;
		dlgFragmentSaveRoute.setInfaSaveRoute(new DlgFragmentSaveRoute.InfaSaveRoute() {

			@Override
			public void save(final String fileName) {
				Toast.makeText(Map3dActivity.this, getString(R.string.route_saved, fileName, routeFolder), Toast.LENGTH_LONG).show();
				final String routeName = pathLayerNamed.getName();
				final String newRouteName = fileName.replace(".kml", "").replace(".KML",
						"").replace(".GPX", "").replace(".gpx", "");
				// A changed name has to be updated in the route map key, the tap listener and the
				// companion "stipple_" layer, or later taps and lookups would use the old name.
				if (!newRouteName.equals(pathLayerNamed.getName())) {
					mapActions.getPathLayerHashMap().remove(routeName);
					pathLayerNamed.setName(newRouteName);
					mapActions.getPathLayerHashMap().put(newRouteName, pathLayerNamed);
					pathLayerNamed.setOnTapRouteListener(new MapActions.OnTapRouteListener() {
						@Override
						public boolean onGesture(Gesture g, MotionEvent e) {
							return handleRouteTap(newRouteName, e);
						}
					});
					for (Layer layer : mapView.map().layers())
						if (layer instanceof PathLayerNamed) {
							PathLayerNamed route = (PathLayerNamed) layer;
							if (route.getName().equals("stipple_" + routeName)) {
								route.setName("stipple_" + newRouteName);
								myLog.i("Stipple layer renamed " + newRouteName);
							}
						}
				}
				// After saving, a preview image of the route is captured with the new name.
				captureMapview(newRouteName, pathLayerNamed.getLatLongH(), finalSInstructions);
			}

			@Override
			public void createPreview(final String fileName) {
				captureMapview(fileName, pathLayerNamed.getLatLongH(), finalSInstructions);
			}
		});
		dlgFragmentSaveRoute.show(getSupportFragmentManager(), "SaveRoute");
	}

    /**
     * Collects the path layers currently on the map, keyed by name, leaving out "stipple_" layers.
     */
    private HashMap<String, PathLayerNamed> getVisibleRoutes() {
        Layers layers =MapHandler.getInstance().getMapView().map().layers();
        myLog.i("layers " + layers.size());
        HashMap<String, PathLayerNamed> result = new HashMap<>();
        for (Layer layer : layers ) {
            if(layer instanceof PathLayerNamed) {
                myLog.i(((PathLayerNamed) layer).getName());
                if(! ((PathLayerNamed) layer).getName().startsWith("stipple_"))
                    result.put(((PathLayerNamed)layer).getName(), (PathLayerNamed)layer);

            }
        }
        return result;
    }

    void showBottomVisibleRoutes() {
        // launch BottomDialog
        HashMap<String, PathLayerNamed> pathLayerNameds = getVisibleRoutes();
        // With no route shown, the colour sequence is reset and the routes list opens instead.
        if( pathLayerNameds.isEmpty() ){
            mapActions.resetRouteColor();
            launchRoutesActivity();
            return;
        }

        BotDlgVisibleRoutes bdvr = new BotDlgVisibleRoutes(this, pathLayerNameds);
        bdvr.setInfaVisibleRoutes(new BotDlgVisibleRoutes.InfaVisibleRoutes() {
            @Override
            public void showMore(PathLayerNamed pathLayerNamed, int v) {
                showRoutePopupMenu(pathLayerNamed, 0);
            }

            @Override
            public void zoomToPln(PathLayerNamed pathLayerNamed) {
                initRouteTracking(pathLayerNamed);
                changeScrollMode(true);
                zoomToRoute(pathLayerNamed.getLatLongH());
            }

            @Override
            public void routeRemoved(String name, boolean bShowAgain) {
                if(bShowAgain)
                    showBottomVisibleRoutes();

                if (mPopfRouteTracking != null && mPopfRouteTracking.getRouteName().equalsIgnoreCase(name)) {
                    dismissPopfRouteTracking();
                }
            }

            @Override
            public void removeAllRoutes() {
                MapHandler.getInstance().removePathLayers();
                MapHandler.getInstance().removeStartEndMarkers(Map3dActivity.this);
                mapActions.resetRouteColor();
                dismissPopfRouteTracking();
            }

            @Override
            public void loadRoute() {
                launchRoutesActivity();
            }
        });
        bdvr.show();

    }

    // Douglas-Peucker simplification of a shape; returns the shape itself if it can't be reduced
    public List<RouteGeoPointH> reduceWithTolerance(final List<RouteGeoPointH> shape, final double tolerance)
    {
        // Needs a positive tolerance and at least three points; otherwise the same list is
        // returned. The first and last points are always kept.
        int size = shape.size();

        if (tolerance <= 0.0 || size < 3)
        {
            // can't or don't want to reduce
            return shape;
        }

        final boolean[] marker = new boolean[size]; // all elements are false

        // first and last are automatic
        marker[0] = marker[size - 1] = true;

        // do whole array
        douglasPeuckerReduction (shape, marker, tolerance, 0, size - 1);

        final List<RouteGeoPointH> newShape = new ArrayList<>(size);

        for (int ii = 0; ii < size; ++ii)
        {
            if (marker[ii])
            {
                newShape.add(shape.get(ii));
            }
        }

        myLog.i("shape.size() " + shape.size());
        myLog.i("newShape.size() " + newShape.size());

        return newShape;
    }

    /**
     * Does one part of the reduction phase recursively.
     */
    private void douglasPeuckerReduction(final List<RouteGeoPointH> points,
                                         final boolean[] marker,
                                         final double tolerance,
                                         final int firstIdx,
                                         int lastIdx)
    {
        // A segment without inner points needs no work.
        if (lastIdx <= firstIdx + 1)
        {
            return;
        }

        final RouteGeoPointH firstPoint = points.get(firstIdx);
        final RouteGeoPointH lastPoint = points.get(lastIdx);

        double maxDistance = 0.0;
        int indexFarthest = 0;

        for (int idx = firstIdx + 1; idx < lastIdx; ++idx)
        {
            final RouteGeoPointH point = points.get(idx);

            final double distance = orthogonalDistance(point, firstPoint, lastPoint);

            if (distance > maxDistance)
            {
                // found a new farthest point, remember it
                maxDistance = distance;
                indexFarthest = idx;
            }
        }

        // When the farthest point lies beyond the tolerance it is kept, and both halves are
        // reduced the same way; otherwise all inner points of the segment are dropped.
        if (maxDistance > tolerance)
        {
            // the farthest point is outside the threshold, this segment cannot be reduced
            marker[indexFarthest] = true;
            douglasPeuckerReduction(points, marker, tolerance, firstIdx, indexFarthest);
            douglasPeuckerReduction(points, marker, tolerance, indexFarthest, lastIdx);
        }
    }

    private double orthogonalDistance (final RouteGeoPointH p0,
                                       final RouteGeoPointH p1,
                                       final RouteGeoPointH p2)
    {
        // Coordinates are scaled by 1,000,000, so distances and the tolerance are in millionths of
        // a degree. Twice the triangle area divided by the base length gives the distance of p0
        // from the line through p1 and p2.
        double test = 1.0 * 1_000_000;

        // segment line is 1_000_000 times magnified
        return Math.abs( ((p1.getLatitude() * test * p2.getLongitude() * test)
                                + (p2.getLatitude() * test * p0.getLongitude() * test)
                                + (p0.getLatitude() * test * p1.getLongitude() * test)
                                - (p2.getLatitude() * test * p1.getLongitude() * test)
                                - (p0.getLatitude() * test * p2.getLongitude() * test)
                                - (p1.getLatitude() * test * p0.getLongitude() * test) ) / 2.0)
                / Math.hypot(p1.getLatitude() * test - p2.getLatitude() * test,
                                p1.getLongitude() * test - p2.getLongitude() * test)
                * 2.0;
    }

    /**
     * The chosen margin setting is applied to the map view and the cross hair at once.
     */
    private void askForMapMargin(){
        BotDlgMapMargin mapMargin= new BotDlgMapMargin(this);
        mapMargin.setInfaMapMargin(new BotDlgMapMargin.InfaMapMargin() {
            @Override
            public void newValue(int newBottomMarginPercent) {
                setBottomMarginPercentMapView(false, newBottomMarginPercent);
                setBottomMarginPercentCrossHair(newBottomMarginPercent);
            }
        });
        mapMargin.show();
    }

    /**
     * updateMap gets the new tilt directly, so the map tilts before mTilt is stored.
     */
    private void askForMapTilt(){
        BotDlgMapTilt mapTilt = new BotDlgMapTilt(this, mTilt);
        mapTilt.setInfaMapTilt(new BotDlgMapTilt.InfaMapTilt() {
            @Override
            public void newValue(int newTiltValue) {
                updateMap(newTiltValue);
                mTilt = newTiltValue;
            }
        });
        mapTilt.show();
    }

    /**
     * Opens the altitude chart for a route with the dem folder; corrected elevations are written
     * into the route points.
     */
    private void showRouteAltiListDialogFragment(final PathLayerNamed pln){
        File demFolder = new File(mMapFolderPath, "dem");
        myLog.i(demFolder.getPath());
        Bundle myBundle = new Bundle();
        myBundle.putString("extra.kmlString", com.nornerex.core.utils.Utils.llhToKmlString(pln.getLatLongH(), pln.getName(), null));
        myBundle.putString("extra.routeName", pln.getName());
        myBundle.putString("extra.demFolder", demFolder.getPath());

        ChartRouteAltitudeDlgFragment rAltCore = new ChartRouteAltitudeDlgFragment();
        rAltCore.setArguments(myBundle);
        rAltCore.setInfaRouteAltitude(new ChartRouteAltitudeDlgFragment.InfaRouteAltitude() {
            @Override
            public void refresh(int[] elevs) {
                myLog.i("");
                // Only as many points as both arrays hold are updated; distance markers are then
                // rebuilt.
                for (int i = 0; i < Math.min(pln.getRoutePoints().size(), elevs.length); i++) {
                    RouteGeoPointH llh = (RouteGeoPointH) pln.getRoutePoints().get(i);
                    llh.setAltitude(elevs[i]);
                }
                pln.createDistMarker();
            }
        });
        rAltCore.show(getSupportFragmentManager(), ChartRouteAltitudeDlgFragment.class.getSimpleName());
    }

    /**
     * Progress only reaches an open working sheet, which switches to determinate mode.
     */
    private void setBotSheetWorksProgress(int progress){
        BopfWork bopfWork = (BopfWork) getSupportFragmentManager().findFragmentByTag(BopfWork.class.getSimpleName());
        if(bopfWork != null){
            bopfWork.setIndeterminate(false);
            bopfWork.setProgress(progress);
        }
    }

    /**
     * Hiding shows the message at 100 % and dismisses after ms milliseconds. Showing creates the
     * sheet once by tag and afterwards only changes its text.
     */
    private void toggleBotSheetWorks(String msg, boolean bHide, int ms, boolean bCancelable){
        BopfWork bopfWork = (BopfWork) getSupportFragmentManager().findFragmentByTag(BopfWork.class.getSimpleName());
        myLog.i(msg + " bHide " + bHide + " active " + (bopfWork != null));
        if(bHide){
            if(bopfWork != null) {
                bopfWork.setMsgWork(msg);
                bopfWork.setIndeterminate(false);
                bopfWork.setProgress(100);
                bopfWork.dismissDelayed(ms);
            }
        }
        else {
            if(bopfWork == null){
                bopfWork = new BopfWork();
                Bundle bundle = new Bundle();
                bundle.putString("msg.work", msg);
                bundle.putBoolean("is.cancelable", bCancelable);
                bopfWork.setArguments(bundle);
                bopfWork.show(getSupportFragmentManager(), BopfWork.class.getSimpleName());
            }
            else
                bopfWork.setMsgWork(msg);
        }
    }

    /**
     * Shows the spinner in place of the location button while waiting for the first location.
     */
    private void startGpsAnimation(){

        if (mGpswaitProgressBar != null)
            mGpswaitProgressBar.setVisibility(View.VISIBLE);
        else
            myLog.I( "mLLGpswaitProgressBar = null");

        if (mButActionbarLocation != null) {
            mButActionbarLocation.setVisibility(View.GONE);
            mButActionbarLocation.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_my_location_white_24dp));
        } else
            myLog.I( "mButActionbarLocation = null");
    }

    /**
     * Acts when the spinner is still visible or scroll mode is requested: the location button
     * comes back, white in scroll mode and red while following GPS.
     */
    private void stopGpsAnimation(Boolean bScrollmode){

        if (mGpswaitProgressBar.getVisibility() != View.GONE || bScrollmode) {

            if (mGpswaitProgressBar != null)
                mGpswaitProgressBar.setVisibility(View.GONE);
            else
                myLog.I( "mLLGpswaitProgressBar = null");

            if (mButActionbarLocation != null) {
                mButActionbarLocation.setVisibility(View.VISIBLE);
                mButActionbarLocation.setImageDrawable(
                        bScrollmode ?
                                ContextCompat.getDrawable(this, R.drawable.ic_my_location_white_24dp)
                                : ContextCompat.getDrawable(this, R.drawable.ic_my_location_red_24dp)
                );


            } else
                myLog.I("mButActionbarLocation = null");
        }
    }

    // returns screen width and height in pixels
    private int[] getScreenWH(){
        // The values are returned in pixels, as used for layout margins. getRealMetrics covers the
        // whole display, while getMetrics on older versions can report a smaller area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = getDisplay();

            DisplayMetrics metrics = new DisplayMetrics();

            display.getRealMetrics(metrics);

            return new int[]{metrics.widthPixels, metrics.heightPixels};
        }
        else{
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return new int[]{metrics.widthPixels, metrics.heightPixels};
        }
    }

    /**
     * Builds the topo grid on a worker thread, but only at zoom 7 or more. Results and progress
     * are posted back to the UI thread.
     */
    private void createTopoTilesBorder(){
        myLog.i("zoomLevel " + mapView.map().getMapPosition().getZoomLevel());
        if(mapView.map().getMapPosition().getZoomLevel() < 7)
            return;

        ScheduledExecutorService singleExecutor = Executors.newSingleThreadScheduledExecutor();
        toggleBotSheetWorks(getString(R.string.init_mapgrid), false, 0, false);
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The GeoGridLayer does its work on construction and reports through the
                // overridden methods.
                new GeoGridLayer(mapView.map(), Map3dActivity.this, mDensity, true, 0){

                    @Override
                    protected void mapFound(String name) {
                        myLog.i(name);
                        Toast.makeText(Map3dActivity.this, getString(R.string.map_found, name), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected void sendResult(GroupLayer geogrid) {
                        myLog.i("");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Once the grid arrives it is stored, added to the map and the
                                // menu refreshed.
                                mGeoGrid = geogrid;
                                mapView.map().layers().add(mGeoGrid);
                                invalidateOptionsMenu();
                                toggleBotSheetWorks(getString(R.string.tip_for_download), true, 4000, true);
                            }
                        });
                    }

                    @Override
                    protected void downloadMap(String tileName, int bytes) {
                        askForDownload(tileName, bytes, "download.topo");
                    }

                    @Override
                    protected void sendProgress(final int progress) {
                        myLog.i("progress " + progress);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setBotSheetWorksProgress(progress);
                            }
                        });
                    }
                };
            }
        });
        singleExecutor.shutdown();
    }

    /**
     * Asks whether to download a tile. Confirming returns the tile name under "download.topo" or
     * "download.vector" and finishes the activity.
     */
    private void askForDownload(final String tileName, int bytes, final String sType){
        String actionString = sType.equalsIgnoreCase("download.topo") ?
                getString(R.string.download_topo,tileName)
                : getString(R.string.download_vector, tileName);
        // Integer division rounds down to whole megabytes, for example 52,428,800 bytes gives
        // "50MB" and 1,000,000 bytes gives "0MB".
        String megaBytes = String.format(Locale.ENGLISH, "%sMB", bytes / (1024*1024));
        String sADDownload = String.format(Locale.ENGLISH, "%s %s", actionString, megaBytes);
        StringBuilder sbMsg = new StringBuilder();
        // For ordinary tiles, up to three of the biggest towns in the tile's bounding box are
        // listed as the message; country maps get a blank message.
        if(! com.nornerex.core.Const.COUNTRY_MAPS.contains(tileName)) {
            CityQuery cq = new CityQuery(this);
            ArrayList<String> towns = cq.getBiggestTownsArrayBbox(com.nornerex.core.utils.Utils.getTileBbox(tileName), 3);
            cq.close();
            if(towns != null && towns.size() > 0)
                for (String town : towns) {
                    sbMsg.append(town).append("\n");
                    myLog.i(town);
                }
            else
                sbMsg.append(" ");
        }
        else
            sbMsg.append(" ");

        myLog.i(sADDownload);

        BopfAlert bopfAlert = new BopfAlert();
        Bundle bundle = new Bundle();
        bundle.putString("arg.alert.title", sADDownload);
        bundle.putString("arg.alert.msg", sbMsg.toString());
        bundle.putInt("arg.alert.icon", R.drawable.ic_baseline_cloud_download_24);
        bundle.putString("arg.alert.button1", getString(R.string.uc_checkmark));
        bopfAlert.setArguments(bundle);
        bopfAlert.setCallback(new BopfAlert.InfaBopfAlert() {
            @Override
            public void clickButton1() {
                myLog.i(tileName);
                Intent returnIntent = new Intent();
                returnIntent.putExtra(sType, tileName);
                setResult(Activity.RESULT_OK, returnIntent);
                onBackPressed();
                bopfAlert.dismiss();
            }
            @Override
            public void clickButton2() {
            }
            @Override
            public void dismiss() {
            }
        });
        bopfAlert.show(getSupportFragmentManager(), BopfAlert.class.getSimpleName());
    }

    /**
     * Same as the topo grid, for vector tiles; the last argument is 1 in topotiles mode and 0
     * otherwise.
     */
    private void createVectorTilesBorder() {

        myLog.i("zoomLevel " + mapView.map().getMapPosition().getZoomLevel());
        if(mapView.map().getMapPosition().getZoomLevel() < 7)
            return;

        Variable.MapVariant mapVariant = Variable.getInstance(Map3dActivity.this).getMapVariant();
        ScheduledExecutorService singleExecutor = Executors.newSingleThreadScheduledExecutor();
        toggleBotSheetWorks(getString(R.string.init_mapgrid), false, 0, false);
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                new GeoGridLayer(mapView.map(), Map3dActivity.this, mDensity, false,
                        mapVariant.equals(Variable.MapVariant.topotiles) ? 1 : 0) {

                    @Override
                    protected void mapFound(String name) {
                        myLog.i(name);
                        Toast.makeText(Map3dActivity.this, getString(R.string.map_found, name), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected void sendResult(GroupLayer geogrid) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mGeoGrid = geogrid;
                                mapView.map().layers().add(mGeoGrid);
                                invalidateOptionsMenu();
                                toggleBotSheetWorks(getString(R.string.tip_for_download), true, 4000, true);
                            }
                        });
                    }

                    @Override
                    protected void downloadMap(final String tileName, final int bytes) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // checkUpgrade() shows the upgrade alert itself when it fails
                                if(checkUpgrade())
                                    askForDownload(tileName, bytes, "download.vector");
                            }
                        });
                    }

                    @Override
                    protected void sendProgress(final int progress) {
                        myLog.i("progress " + progress);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setBotSheetWorksProgress(progress);
                            }
                        });
                    }
                };
            }
        });
        singleExecutor.shutdown();
    }

    /**
     * Returns false and shows the upgrade alert when the map check returns 0.
     */
    boolean checkUpgrade(){
        int nrMaps = com.nornerex.core.utils.Utils.checkUpgrade(this);
        if(nrMaps == 0){
            baldiUpgrade();
            return false;
        }
        return true;
    }

    /**
     * Confirming returns "download.upgrade" and finishes the activity.
     */
    private void baldiUpgrade() {
        BopfAlert bopfAlert = new BopfAlert();
        Bundle bundle = new Bundle();
        bundle.putString("arg.alert.title", getString(R.string.upgrade__) );
        bundle.putString("arg.alert.msg", getString(R.string.maximportreached) );
        bundle.putString("arg.alert.button1", getString(R.string.uc_checkmark));
        bundle.putInt("arg.alert.icon", R.drawable.ic_crown_36dp);
        bopfAlert.setArguments(bundle);
        bopfAlert.setCallback(new BopfAlert.InfaBopfAlert() {
            @Override
            public void clickButton1() {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("download.upgrade", "download.upgrade");
                setResult(Activity.RESULT_OK, returnIntent);
                onBackPressed();
                bopfAlert.dismiss();
            }
            @Override
            public void clickButton2() {
            }
            @Override
            public void dismiss() {
            }
        });
        bopfAlert.show(getSupportFragmentManager(), BopfAlert.class.getSimpleName());
    }

  /**
   * At start, the cycleway overlay is only loaded for a map with its own cycleway file; topotiles,
   * country maps and the world map get none.
   */
  private boolean initCyleWays() {
    if (Variable.getInstance(this).getMapVariant().equals(Variable.MapVariant.topotiles)) {
      return false;
    }

    if (com.nornerex.core.Const.COUNTRY_MAPS.contains(mMapName) || mMapName.equalsIgnoreCase("world")) {
      return false;
    }

    File fCycleWay = new File(getFilesDir(), "cycleway");
    File vFile = new File(fCycleWay, mMapName + ".mbtiles");

    if (vFile.exists()) {
      return showCyclewayOverlay();
    }

    return false;
  }

  /**
   * Switches to the GPS values panel, or closes it when it is open, and closes the speed meter
   * first.
   */
  private void initGpsValues() {
    myLog.i("");

    if (mPopfSpeed != null) {
      dismissPopfSpeed();
    }

    if (mPopfGpsValues != null) {
      dismissPopfGpsValues();
      mButActionbarMode.setImageDrawable(mBullets[0]);
      mSpeedmeterMode = 0;
    } else {
      mPopfGpsValues = new PopfGpsValues();

      mPopfGpsValues.setCallBacks(mInfaGpsValues);

      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
      ft.replace(R.id.gpsvalues_container, mPopfGpsValues, PopfGpsValues.class.getSimpleName());
      ft.commit();

      mButActionbarMode.setImageDrawable(mBullets[2]);
      mSpeedmeterMode = 2;
    }
  }

  /**
   * Called by the distance button. Trace: with no panel open it opens the speed meter (mode 1);
   * with the speed meter open it closes it and initGpsValues opens the GPS values panel (mode 2);
   * with that panel open it closes it (mode 0).
   */
  private void initSpeedmeter() {
    myLog.i("");

    if (mPopfGpsValues != null) {
      dismissPopfGpsValues();
      mButActionbarMode.setImageDrawable(mBullets[0]);
      mSpeedmeterMode = 0;
      return;
    }

    if (mPopfSpeed != null) {
      dismissPopfSpeed();

      initGpsValues();
      return;
    }

    // The speed meter and the tracking panel are not shown together.
    if (mPopfRouteTracking != null) {
      dismissPopfRouteTracking();
    }

    mPopfSpeed = new PopfSpeedmeter();

    Bundle args = new Bundle();

    int vMax = Variable.getInstance(this).getMaxSpeed();
    args.putInt("speedmeter.max", vMax);
    myLog.i("vMax " + vMax);

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    boolean setting_imperial_units = sharedPref.getBoolean("setting.imperial.units", false);
    args.putBoolean("setting.imperial.units", setting_imperial_units);

    mPopfSpeed.setArguments(args);

    mPopfSpeed.setCallBacks(mInfaSpeedMeter);

    mSpeedmeterVMax = vMax;

    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    ft.replace(R.id.speedmeter_container, mPopfSpeed, PopfSpeedmeter.class.getSimpleName());
    ft.commit();

    mButActionbarMode.setImageDrawable(mBullets[1]);
    mSpeedmeterMode = 1;

  }

  /**
   * Rebuilds the route with its points in reverse order under the same name, with simple
   * instructions, and swaps the start and end markers.
   */
  private void reverseRoute(PathLayerNamed pathLayerNamed) {
    String sRouteName = pathLayerNamed.getName();
    ArrayList<LatLongH> llhs;
    llhs = pathLayerNamed.getLatLongH();

    ArrayList<LatLongH> route_geoPoints_reverted = new ArrayList<>();

    for (int i = llhs.size() - 1; i >= 0; i--) {
      route_geoPoints_reverted.add(llhs.get(i));
    }

    MapHandler.getInstance().removePathLayers(pathLayerNamed.getName());
    MapHandler.getInstance().resetStartEndMarkers(pathLayerNamed);


    if (mPopfRouteTracking != null) {
      if (mPopfRouteTracking.getRouteName().equalsIgnoreCase(pathLayerNamed.getName())) {
        dismissPopfRouteTracking();
      }
    }

    pathLayerNamed = createPathlayerFromRoute(route_geoPoints_reverted, sRouteName);

    pathLayerNamed.createSimpleInstructions(getString(R.string.to_destination), getString(R.string.navigation_end));

    SharedPreferences sharedPref =
        PreferenceManager.getDefaultSharedPreferences(this);

    String routeline_style = sharedPref.getString(getString(R.string.key_vtm_routeline), "2");

    if (routeline_style.equalsIgnoreCase("1")) {
      MapHandler.getInstance().setPathLayerGlobalStyle(pathLayerNamed);
    }

    MapHandler.getInstance().exchangeStartStop(this);
  }

  /**
   * Shows the routes PDF with an indeterminate progress dialog. Tapping a page loads that page's
   * route onto the map; the other buttons open the name filter, rebuild the PDF or send it.
   */
  private void showPdf(String sFilter) {
    String tmpPath = getCacheDir().getPath();
    DlgRoutesPdf dialog = new DlgRoutesPdf(tmpPath, mbMetric);

    final ArrayList<String> kmlStrings = dialog.getKmlStrings();
    final File pdfFile = dialog.getLastPdfFile();

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);

    LayoutInflater inflater = LayoutInflater.from(this);
    View dialogView = inflater.inflate(com.nornerex.core.R.layout.progressbar_dlg_indeterminate, null, false);
    builder.setView(dialogView);
    final AlertDialog dlg = builder.create();

    TextView progressText = dialogView.findViewById(com.nornerex.core.R.id.progress_title);
    progressText.setText(getString(com.nornerex.core.R.string.routes_overview));

    final ProgressBar progressBar = dialogView.findViewById(com.nornerex.core.R.id.progress_bar);
    progressBar.setIndeterminate(false);

    dlg.show();

    dialog.showPdf(this, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            myLog.i("page " + which);

            // The page index selects the KML string, so an empty list loads nothing.
            if (kmlStrings == null || kmlStrings.isEmpty()) {
              return;
            }

            try {
              PathLayerNamed pathLayerNamed = Utils.kmlString2PathLayer(kmlStrings.get(which), Map3dActivity.this);

              if (pathLayerNamed == null) {
                return;
              }

              final String routeName = pathLayerNamed.getName();

              int randomColor = mapActions.getRouteColor();
              PathLayerNamed pl = MapHandler.getInstance().createPathLayer(Map3dActivity.this, routeName, randomColor,
                  new MapActions.OnTapRouteListener() {
                    @Override
                    public boolean onGesture(Gesture g, MotionEvent e) {
                      return handleRouteTap(routeName, e);
                    }
                  });
              pl.setRoutePoints(pathLayerNamed.getRoutePoints());

              ArrayList<AlminavInstruction> instructions = pathLayerNamed.getAlminavInstructionList();

              if (instructions != null) {
                if (!instructions.isEmpty()) {
                  pl.setInstructions(instructions);
                }
              }

              pl.createSimpleInstructions(getString(R.string.to_destination), getString(R.string.navigation_end));
              pl.setSimpleInstructions(true);
              pl.setName(routeName);

              mapView.map().layers().add(pl, 0);

              SharedPreferences sharedPref =
                  PreferenceManager.getDefaultSharedPreferences(Map3dActivity.this);

              String routeline_style = sharedPref.getString(getString(R.string.key_vtm_routeline), "2");

              if (routeline_style.equalsIgnoreCase("1")) {
                MapHandler.getInstance().setPathLayerGlobalStyle(pl);
              }
            } catch (IOException ie) {
              myLog.I(ie.getMessage());
              ie.printStackTrace();
            }
          }
        }, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            showRouteNameFilterDlg();
          }
        }, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            createRoutesOverviewPdf(true);
          }
        }, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            sendPdf(pdfFile);
          }
        }, new DlgRoutesPdf.InfaShowPdf() {

          @Override
          public void showProgress(int pages) {
            progressBar.setProgress(pages);
          }

          @Override
          public void finished() {
            dlg.dismiss();
          }
        },
        sFilter
    );
  }

  /**
   * Asks for a route name filter, stores it in the search history and reopens the PDF with it; a
   * long press clears the history.
   */
  private void showRouteNameFilterDlg() {
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(com.nornerex.core.R.layout.dlg_routename_filter);

    final History_AutoCompleteTextView tvFilter = dialog.findViewById(com.nornerex.core.R.id.routename_filter);
    tvFilter.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        tvFilter.clearSearch_history(Map3dActivity.this);
        tvFilter.dismissDropDown();
        return false;
      }
    });

    Button butConfirm = dialog.findViewById(com.nornerex.core.R.id.confirm_routefilter);
    butConfirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String sFilter = tvFilter.getText().toString();
        dialog.dismiss();

        tvFilter.saveSearch(Map3dActivity.this);

        showPdf(sFilter);
      }
    });

    dialog.show();
  }

  /**
   * Shares the PDF through a FileProvider; the authority string must match the provider declared
   * in the manifest.
   */
  private void sendPdf(File pdfFile) {
    Uri contentUri = FileProvider.getUriForFile(this, "map2d.file.provider", pdfFile);

    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
    emailIntent.setType("application/pdf");

    emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    emailIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    startActivity(emailIntent);
  }


  /**
   * Builds an overview PDF when the routes folder holds preview images but no PDF yet.
   */
  private void checkRoutesOverviewPdf() {
    String sRoutesPath = getFilesDir().getPath() + File.separator + "routes";
    File fRoutesPath = new File(sRoutesPath);

    FilenameFilter fileNameFilterPdf = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.toLowerCase().endsWith(".pdf");
      }
    };

    File[] files = fRoutesPath.listFiles(fileNameFilterPdf);

    FilenameFilter fileNameFilterJpg = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.toLowerCase().endsWith(".jpg");
      }
    };

    File[] filesJpg = fRoutesPath.listFiles(fileNameFilterJpg);

    if (files != null) {
      if (files.length == 0 &&
          filesJpg != null && filesJpg.length > 0) {
        createRoutesOverviewPdf(false);
      }
    } else {
      if (filesJpg != null && filesJpg.length > 0) {
        createRoutesOverviewPdf(false);
      }
    }
  }

  /**
   * Builds the PDF from the routes folder; bShowSnack decides whether a snackbar offers to open
   * it.
   */
  private void createRoutesOverviewPdf(final boolean bShowSnack) {
    String sRoutesPath = getFilesDir().getPath() + File.separator + "routes";

    PdfUtil pdfUtil = new PdfUtil(sRoutesPath, mbMetric, new PdfUtil.InfaPdfUtil() {
      @Override
      public void finished(String sPath) {
        myLog.I(getString(R.string.route_pdf_ready) + " " + bShowSnack);

        if (bShowSnack) {
          Snackbar snackbar = Snackbar
              .make(mCoordinator, getString(R.string.route_pdf_ready), Snackbar.LENGTH_LONG)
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

    pdfUtil.createPdf(this);
  }

  /**
   * Captures the map into a cache JPEG named after the route and shows it half size. Save copies
   * it to the routes folder; zoom in and zoom out delete it and capture again at the new level.
   */
  private void captureMapview(final String sRouteName, final ArrayList<LatLongH> llhsRoute, final String sRouteInstructions) {
    CaptureMapview mapCapture = new CaptureMapview(mapView, sRouteName, llhsRoute, sRouteInstructions);

    // Only the bearing field and the compass are reset before capturing.
    setBearing(0);

    mapCapture.captureBitmap(new CaptureMapview.BitmapReadyCallbacks() {
      @Override
      public void onBitmapReady() {
        myLog.I("capture ready");

        String previewName = String.format("%s%s", sRouteName, ".jpg");
        final File fToSave = new File(getCacheDir(), previewName);

        if (fToSave.exists()) {
          BitmapFactory.Options opt = new BitmapFactory.Options();
          opt.inJustDecodeBounds = false;
          opt.inPreferredConfig = Bitmap.Config.RGB_565;
          opt.inDither = true;
          // Sample size 2 halves width and height, so the preview uses a quarter of the memory;
          // RGB_565 halves it again.
          opt.inSampleSize = 2;
          final Bitmap bmReduced = BitmapFactory.decodeFile(fToSave.getAbsolutePath(), opt);

          ImageView view = new ImageView(Map3dActivity.this);
          if (bmReduced != null) {
            view.setImageBitmap(bmReduced);

            AlertDialog.Builder builder = new AlertDialog.Builder(Map3dActivity.this);
            builder.setTitle(getString(R.string.route_preview));
            builder.setView(view);
            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                copyPreviewImage(sRouteName, new GeoPointH(llhsRoute.get(0).latitude, llhsRoute.get(0).longitude));
              }
            });
            builder.setNegativeButton(getString(R.string.zoom_in), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                MapPosition mapPosition = mapView.map().getMapPosition();
                mapPosition.setZoomLevel(mapPosition.getZoomLevel() + 1);
                mapView.map().setMapPosition(mapPosition);

                boolean bDeleted = fToSave.delete();
                myLog.i(fToSave.getPath() + " delete " + bDeleted);
                myLog.i("zoomLevel " + mapView.map().getMapPosition().getZoomLevel());
                captureMapview(sRouteName, llhsRoute, sRouteInstructions);
              }
            });
            builder.setNeutralButton(getString(R.string.zoom_out), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                MapPosition mapPosition = mapView.map().getMapPosition();
                mapPosition.setZoomLevel(mapPosition.getZoomLevel() - 1);
                mapView.map().setMapPosition(mapPosition);

                boolean bDeleted = fToSave.delete();
                myLog.i(fToSave.getPath() + " delete " + bDeleted);
                myLog.i("zoomLevel " + mapView.map().getMapPosition().getZoomLevel());
                captureMapview(sRouteName, llhsRoute, sRouteInstructions);
              }
            });

            builder.show();
          }

        }
      }
    }, this);
  }

  /**
   * Copies the cached preview to the routes folder under the lower-case name without .kml or .gpx,
   * then adds a "ROUTE_" marker at the route start unless one with that id exists.
   */
  private void copyPreviewImage(final String sRouteName, final GeoPointH geoPoint) {
    String sFileName = sRouteName.toLowerCase().replace(".kml", "").replace(".gpx", "");
    final String previewName = String.format("%s%s", sFileName, ".jpg");

    String tmpPath = getCacheDir().getPath();
    File fToCopy = new File(tmpPath, sRouteName + ".jpg");

    String sRoutesPath = getFilesDir().getPath() + File.separator + "routes";
    File fDest = new File(sRoutesPath, previewName);

    if (fToCopy.exists()) {
      try {
        FileUtils.copyFile(fToCopy, fDest);

        myLog.I(fDest.getPath() + " copied");
      } catch (IOException ex) {
        ex.printStackTrace();
        myLog.I(fDest.getPath() + " not copied");
        myLog.I(ex.getMessage());
      }

      fToCopy.delete();

      String dbCategory = "dbDummy";

      sFileName = previewName.replace(".jpg", "");
      if (!mapActions.checkPoiMarker(dbCategory, sFileName)) {
        int resId = getResources().getIdentifier("ic_route_black_24dp", "drawable", getPackageName());
        MarkerItemNamed markerItemNamed = MapHandler.getInstance().createMarkerItemNamed(this, geoPoint, resId, 0.5f, 1.0f, sFileName, "ROUTE_", "ROUTE_", dbCategory, sFileName);

        MapHandler.getInstance().addPoi(markerItemNamed);
      }
    } else {
      myLog.I(fToCopy.getPath() + " not found");
    }
  }

  /**
   * Fits the bounding box of the points into the view and centres on it, capping the zoom at 20.
   * Needs at least one point.
   */
  private void zoomToRoute(List<LatLongH> llhs) {
    if (mapView == null) {
      myLog.I("mapView = null");
      return;
    }

    int zoomLevel = 20;
    double minLat = llhs.get(0).latitude;
    double maxLat = llhs.get(0).latitude;
    double minLong = llhs.get(0).longitude;
    double maxLong = llhs.get(0).longitude;
    for (LatLongH llh : llhs) {
      if (minLat > llh.latitude) {
        minLat = llh.latitude;
      }
      if (minLong > llh.longitude) {
        minLong = llh.longitude;
      }
      if (maxLat < llh.latitude) {
        maxLat = llh.latitude;
      }
      if (maxLong < llh.longitude) {
        maxLong = llh.longitude;
      }
    }
    org.mapsforge.core.model.BoundingBox bb =
        new org.mapsforge.core.model.BoundingBox(minLat, minLong, maxLat, maxLong);

    // The tile size is scaled by density so the fitted zoom matches what is drawn.
    zoomLevel = LatLongUtils.zoomForBounds(new Dimension(mapView.getWidth(), mapView.getHeight()), bb, (int) (mDensity * 256));

    myLog.i("zl " + zoomLevel + " " + bb.getCenterPoint().toString());

    if (zoomLevel > 20) {
      zoomLevel = 20;
    }
    if (zoomLevel > 0) {
      // The scale is 2^zoomLevel; for example, zoomLevel 14 gives 16384.
      MapPosition pos = new MapPosition((bb.getCenterPoint()).getLatitude(), bb.getCenterPoint().getLongitude(), 1 << zoomLevel);
      mapView.map().setMapPosition(pos);
    } else {
      myLog.I("invalid zoomLevel " + zoomLevel);
    }
  }

	public interface LoadRouteListener {
		void onRouteReady(PathLayerNamed pathLayer, String routeName);
	}


	/**
	 * Only with route placemarks enabled, and only when a preview image exists in the routes
	 * folder; choosing the route loads it.
	 */
	private void showRoutePreview(final String routename) {

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showIt = sp.getBoolean("pref.show.route.placemarks", true);

		if (! showIt) return;
		String output = String.format("%s%s", routename.toLowerCase().replace(".gpx", "")
				.replace(".kml", ""), ".jpg");
		// The preview image is saved in the "routes" folder with the name of the route (but with the ".jpg" file extension).
		String sAppPath = this.getFilesDir().getPath() + File.separator + "routes";
		File imgFile = new File(sAppPath, output);

		if (imgFile.exists()) {
			BopfRoutePreview previewFragment = new BopfRoutePreview();
			Bundle args = new Bundle();
			args.putString("arg.route.name", routename);
			previewFragment.setArguments(args);

			previewFragment.setInfaRoutePreview(new BopfRoutePreview.InfaRoutePreview() {
				@Override
				public void selected(String routeName, String sKmlString) {
					myLog.i(routeName);
					changeScrollMode(true);
					loadRoute(routeName, sKmlString, null);
				}
			});
			previewFragment.show(getSupportFragmentManager(), BopfRoutePreview.class.getSimpleName());
		} else {
			myLog.I(imgFile.getPath() + " not found");
		}
	}

	/**
	 * Loads a route from a KML string.<br>
	 * The KML route is returned from RoutesMainActivityVtm.<br>
	 *
	 * @param routeName    (Routed) name of the track.
	 * @param kmlString    A route as a KML string.
	 * @param instructions A list of turn-by-turn instructions for the route in AlminavInstruction objects.
	 */
	public void loadRoute(final String routeName, String kmlString, ArrayList<AlminavInstruction> instructions) {

		// The layer gets the KML points; given instructions win, otherwise those in the KML are
		// used. A KML that fails to parse leaves an empty layer.
		myLog.i(routeName);
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String sLineStyle = sp.getString(getString(R.string.key_vtm_routeline), "2");

		// Regenerate the PathLayerNamed from KML
		try {
			PathLayerNamed pln_kml = Utils.kmlString2PathLayer(kmlString, this);
			int routeColor = mapActions.getRouteColor();

			PathLayerNamed pathLayer = MapHandler.getInstance().createPathLayer(this, routeName, routeColor, new MapActions.OnTapRouteListener() {
				@Override
				public boolean onGesture(Gesture gesture, org.oscim.event.MotionEvent motionEvent) {

					return handleRouteTap(routeName, motionEvent);
				}
			});
			// Take the route points from the KML, and its instructions if none were given.
			if (pln_kml != null) {
				pathLayer.setRoutePoints(pln_kml.getRoutePoints());
				if (instructions == null) instructions = pln_kml.getAlminavInstructionList();
				if ((instructions != null) && (!instructions.isEmpty()))
					pathLayer.setInstructions(instructions);

			}

			pathLayer.createSimpleInstructions(getString(R.string.to_destination), getString(R.string.navigation_end));
			pathLayer.setSimpleInstructions(true);

			pathLayer.setName(routeName);
			mapView.map().layers().add(pathLayer, 0);
			// The map centres on the route start.
			setCenter(pathLayer.getStartLatLong());
			if (sLineStyle.equalsIgnoreCase("1"))
				MapHandler.getInstance().setPathLayerGlobalStyle(pathLayer);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void recalcRoute(final PathLayerNamed pln, final int recalcfactor) {

		myLog.i("pln " + pln.getName());
		ArrayList<LatLongH> original_lllh = pln.getLatLongH();
		// The old path is cleared before the sampled points are routed again under the same name.
		pln.clearPath();
		List<LatLongH> lllh = new ArrayList<>();

		// At least one step, else the loop would never advance.
		int delta$ = Math.max(1, original_lllh.size() / recalcfactor);
		// 4 means that only each fourth routepoint is used.
		myLog.i("original_lllh.size() " + original_lllh.size() + " delta$ " + delta$);
		int cnt;
		// Example: 100 points with factor 4 give a step of 25, so indexes 0, 25, 50 and 75 are
		// taken (75 is below 87.5), and then the last point, 99.
		for (cnt = 0; cnt < original_lllh.size() - delta$ * .5; cnt = cnt + delta$) {
			lllh.add(original_lllh.get(cnt));
			myLog.i((cnt + delta$) + "/" + original_lllh.size());
		}
		// Last routepoint must set.
		lllh.add(original_lllh.get(original_lllh.size() - 1));
		recalcRoute(lllh, pln.getName());
	}

	/**
	 * Routes through all given points and replaces or creates the named route; the orientation is
	 * locked while it runs.
	 */
	private void recalcRoute(final List<LatLongH> polygonPoints, final String routename) {
		myLog.i("routename " + routename);
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		final String sLineStyle = sp.getString(getString(R.string.key_vtm_routeline), "2");
		myLog.i("sLineStyle " + sLineStyle);

		toggleBotSheetWorks(getString(R.string.routcalcstarted), false, 0, true);
		final int currentOrientation = getRequestedOrientation();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		RunnableMultiPointGh runnableMultiPointGh = new RunnableMultiPointGh(this, ghWrapper,
				mMapName, polygonPoints, true);
		runnableMultiPointGh.setInfaRunnableGh(new RunnableMultiPointGh.InfaRunnableGh() {
			@Override
			public void progress(int percent) {
				myLog.I("progress " + percent);
				setBotSheetWorksProgress(percent);
			}

			@Override
			public void result(ArrayList<LatLongH> lllh, InstructionList instructions, boolean bSuccess, String error) {
				if (lllh != null && lllh.size() > 0) {
					final double distM = calcDistMeter(lllh);
					myLog.i("[1] success " + bSuccess + " LatLongs " + lllh.size() + " distM: " + distM);
					myLog.i(distM + " m, " + lllh.size() + " points");
					PathLayerNamed pathLayerNamed;
					myLog.i("instructions valid " + (instructions != null && !instructions.isEmpty()));

					// With instructions the layer is built from them; without, from the plain
					// points.
					if ((instructions != null) && (!instructions.isEmpty())) {

						// Build the named pathlayer from the calculated instructions.
						pathLayerNamed = createPathLayerFromInstructions(instructions, routename, distM);
					} else {
						List<RouteGeoPointH> geoPoints = Utils.createGeoPoints(lllh);
						pathLayerNamed = mapActions.createPathLayer(geoPoints, routename);
					}

					if (instructions != null && (!instructions.isEmpty())) {
						myLog.i("instructionList " + instructions.size());
						pathLayerNamed.setGhInstructions(Map3dActivity.this, instructions);
					}
					if (sLineStyle.equalsIgnoreCase("1"))
						MapHandler.getInstance().setPathLayerGlobalStyle(pathLayerNamed);

					initRouteTracking(pathLayerNamed);
					toggleBotSheetWorks(com.nornerex.core.utils.Utils.formatDist(distM, mbMetric),
							true, 4000, true);
				}



				// A failed calculation shows a toast and closes the working sheet.
				if (!bSuccess) {
					myLog.i(error);
					Toast.makeText(Map3dActivity.this, R.string.routcalc_with_error, Toast.LENGTH_LONG).show();
					toggleBotSheetWorks("", true, 0, true);
				}
				// release orientation lock
				if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED)
					setRequestedOrientation(currentOrientation);
			}
		});
		scheduledExecutorService.execute(runnableMultiPointGh);
		scheduledExecutorService.shutdown();
	}

	private void askForRecalcRoute(final PathLayerNamed pln) {
		BotDlgRecalcRoute recalcRoute = new BotDlgRecalcRoute(Map3dActivity.this,
				mMapName, ghWrapper != null, pln.calcDistMeter());

		recalcRoute.setInfaRecalcRoute(new BotDlgRecalcRoute.InfaRecalcRoute() {
			@Override
			public void recalc(int recalcfactor) {
				recalcRoute(pln, recalcfactor);
			}
		});
		recalcRoute.show();
	}

	private void askForRoundCourse(LatLong mapPos) {
		final LatLong finalMapPos = mapPos;
		BotDlgCreateRoundcourse botDlgCreateRoundcourse = new BotDlgCreateRoundcourse(
				this, mMapName, ghWrapper != null);
		botDlgCreateRoundcourse.setInfaRoundCourse(new BotDlgCreateRoundcourse.InfaRoundCourse() {
			@Override
			public void create(double periMeter, String direction) {
				// The radius is an eighth of the perimeter, for example 16,000 m gives 2,000 m.
				final double radius = periMeter / 8.0;
				myLog.i("radiusM " + radius);
				createRoundCourse(finalMapPos, radius, direction);
			}
		});
		botDlgCreateRoundcourse.show();
	}

	private void createRoundCourse(LatLong startPoint, double radiusM, String eightDirection) {
		String routename = "_route_" + new SimpleDateFormat("MMdd_HHmmss")
				.format(System.currentTimeMillis());
		myLog.i(radiusM + " " + eightDirection);

		String[] cardinalDirections = getResources().getStringArray(R.array.cardinal_directions);
		int directionIndex = 0;
		// A direction not found in the resource array falls back to index 0.
		for (int i = 0; i < cardinalDirections.length; i++) {
			if (eightDirection.equals(cardinalDirections[i])) {
				directionIndex = i;
				break;
			}
		}

		LatLongH pt = new LatLongH(startPoint);
		ArrayList<LatLongH> polygonPoints = com.nornerex.core.utils.Utils.
				createPolygon(pt, radiusM, directionIndex, 8);
		myLog.i("polygonPoints " + polygonPoints.size());

		recalcRoute(polygonPoints, routename);
	}

	private void handleRoutesActivityResult(ActivityResult result) {
		myLog.i(result.toString());

		// Only results carrying a route KML load a route; instruction JSON that fails to parse
		// leaves the instructions to the KML.
		if (result.getData() != null) {
			if (result.getData().hasExtra("route.kmlstring")) {
				changeScrollMode(true);
				String kmlString = result.getData().getStringExtra("route.kmlstring");
				String routeName = result.getData().getStringExtra("route.name");
				String sInstructions = result.getData().getStringExtra("route.instructions");
				ArrayList<AlminavInstruction> instructions = null;
				if (sInstructions != null) {
					try {
						instructions = com.nornerex.core.utils.Utils.createInstructionsFromJsonArray(this, sInstructions);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				myLog.i(routeName);
				loadRoute(routeName, kmlString, instructions);
			}
		}
	}

	private void launchRoutesActivity() {
		Intent routesIntent = new Intent(this, RoutesMainActivityVtm.class);
		mRoutesActivity.launch(routesIntent);
	}

	private void handlePlacesActivityResult(ActivityResult result) {
		myLog.i(result.toString());

		if (result.getData() != null) {
			if (result.getData().hasExtra("placemark.destination")) {
				// NaN coordinates are ignored. Otherwise the point becomes the end marker, routed
				// when a start exists, or the start/stop dialog opens.
				double[] dLatLon = result.getData().getDoubleArrayExtra("placemark.destination");
				double dLat = dLatLon[0];
				double dLon = dLatLon[1];
				if ((!Double.isNaN(dLat)) && (!Double.isNaN(dLon))) {
					changeScrollMode(true);

					final String routename = "_route_" +
							new SimpleDateFormat("MMdd_HHmmss").format(System.currentTimeMillis());

					/**
					 * Sets a new Start/Stop marker.
					 */
					MapHandler.getInstance().setStartEndPoint(this, new GeoPoint(dLat, dLon), false);

					if (MapHandler.getInstance().getStartMarker() != null) {

						backgroundGHRouter(MapHandler.getInstance().getStartMarker(),
								MapHandler.getInstance().getEndMarker(), routename);

					} else {
						askForStartStop(mapView.map().getMapPosition().getGeoPoint());
					}
				}
			} else if (result.getData().hasExtra("placemark.name")) {
				// A placemark with KML loads as a route; without KML the map only centres on it.
				String kmlString = result.getData().getStringExtra("placemark.kmlstring");
				String placemarkname = result.getData().getStringExtra("placemark.name");
				double[] dPlacemarkPositon = result.getData().getDoubleArrayExtra("placemark.position");
				LatLong latLong = new LatLong(dPlacemarkPositon[0], dPlacemarkPositon[1]);
				changeScrollMode(true);
				if (kmlString != null) {
					loadRoute(placemarkname, kmlString, null);
				} else
					// No KML string returned: just center the map on the placemark.
					MapHandler.getInstance().centerPointOnMap(new GeoPoint(latLong.latitude, latLong.longitude),
							0, 0, 0, 300);
			} else if (result.getData().hasExtra("placemark.remove.key")) {
			} else if (result.getData().hasExtra("placemark.restore")) {
			} else if (result.getData().hasExtra("pois.add")) {
				changeScrollMode(true);
				// POIs added from the places screen are tied to the "pois_" table of the current
				// map.
				String poisTable = String.format("%s_%s", "pois", mMapName);
				addPoisArray(result.getData().getStringArrayExtra("pois.add"), poisTable);
			} else if (result.getData().hasExtra("cities.add")) {
				changeScrollMode(true);
				ArrayList<City> cities = new ArrayList<>();
				// Each city arrives as JSON; entries that fail to parse are skipped.
				final String[] sCities = result.getData().getStringArrayExtra("cities.add");
				if (sCities != null) {
					for (String jsonS : sCities) {
						JSONObject jso;
						try {
							jso = new JSONObject(jsonS);
							String cname = jso.getString("json.name");
							String ccountrycode = jso.getString("json.countycode");
							double dCLat = jso.getDouble("json.latitude");
							double dCLon = jso.getDouble("json.longitude");
							int cpop = jso.getInt("json.population");
							String cbigtile = jso.getString("json.bigtile");
							String ctile = jso.getString("json.tile");
							String cdb_id = jso.getString("json.dbid");
							City mycity = new City(cname, new LatLong(dCLat, dCLon), ccountrycode, cpop,
									ctile, cbigtile, cdb_id);
							cities.add(mycity);
						} catch (JSONException e) {
							e.printStackTrace();
							myLog.I("JSONException " + e.getMessage());
						}
					}
				}
				addCitiesArray(cities);
			} else if (result.getData().hasExtra("init.poi.database")) {
				boolean bshowPlacemarks = result.getData().getBooleanExtra("init.poi.database", false);
				if (bshowPlacemarks) launchPlacesActivity();
			} else if (result.getData().hasExtra("placemark.reset")) {
				boolean b = result.getData().getBooleanExtra("placemark.reset", false);
				if (b)
					myLog.I("PLACEMARKS_RESET");
			}
		}
	}

	/**
	 * Passes the map centre, the map name, a cursor type (all records for the world map, the tile
	 * otherwise), the current placemarks and the route flag.
	 */
	private void launchPlacesActivity() {
		Intent placesIntent = new Intent(this, PlacesMainActivityVtm.class);
		double[] dLatLng = new double[]{getCenter().getLatitude(), getCenter().getLongitude()};
		placesIntent.putExtra("map.center", dLatLng);
		placesIntent.putExtra("arg.mapname", mMapName);

		String cursortype;
		if (mMapName.equalsIgnoreCase("world"))
			cursortype = CITY_CURSOR.selectRecordsAll.name();
		else
			cursortype = CITY_CURSOR.selectRecordsTile.name();
		placesIntent.putExtra("arg.cursortype", cursortype);

		ArrayList<String> pois = writePois2StringArray("ROUTE_");

		placesIntent.putStringArrayListExtra("placemark.strings", pois);
		placesIntent.putExtra("route.placemarks.found", mbRoutePlacemarksFound);
		mPlacesActivity.launch(placesIntent);
	}


	/**
	 * Animates the bearing over 250 ms through setBearing.
	 */
	private void animateBearing(float newToBearing) {
		ObjectAnimator bearingAnimation = ObjectAnimator.ofFloat(this, "bearing", getBearing(), newToBearing);
		bearingAnimation.setInterpolator(new LinearInterpolator());
		bearingAnimation.setDuration(250);
		bearingAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		bearingAnimation.start();
	}

	/**
	 * Animates the GPS icon over 400 ms; the end value is stored only when the animation ends.
	 */
	private void animateGpsIconBearing(float bearing) {
		ObjectAnimator gpsIconAnimation = ObjectAnimator.ofFloat(this,
				"gps_icon_bearing", mLastGpsIconBearing, bearing);
		gpsIconAnimation.setInterpolator(new LinearInterpolator());
		gpsIconAnimation.setDuration(400);
		gpsIconAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				mLastGpsIconBearing = bearing;
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		gpsIconAnimation.start();
	}

	/**
	 * After a new interval is chosen, updates are requested again on the bound service so the
	 * running request uses it.
	 */
	private void askForGpsUpdateInterval() {
		BotDlgGpsUpdateInterval dlg = new BotDlgGpsUpdateInterval(this);
		dlg.setInfaGpsUpdateInterval(new BotDlgGpsUpdateInterval.InfaGpsUpdateInterval() {
			@Override
			public void newValue(int newMapBottomMarginPercent) {
				Toast.makeText(Map3dActivity.this, getString(R.string.gps_update_interval_changed),
						Toast.LENGTH_LONG).show();
				// the running request takes the new interval
				if (LocationUtils.requestingLocationUpdates(Map3dActivity.this) && mService != null) mService.requestLocationUpdates();
			}
		});
		dlg.show();
	}
}
