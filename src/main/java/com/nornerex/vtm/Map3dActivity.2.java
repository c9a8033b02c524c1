package com.nornerex.vtm;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.graphhopper.GhWrapper;
import com.nornerex.core.ui.BotDlgPlacemarkMenu;
import com.nornerex.core.ui.BotDlgRouteMenu;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.RouteIndex;
import com.nornerex.core.views.BopfAlert;
import com.nornerex.core.views.PopfGpsValues;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.core.views.PopfSpeedmeter;
import com.nornerex.vtm.data.GeoPointH;
import com.nornerex.vtm.data.MarkerItemNamed;
import com.google.firebase.FirebaseApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.mapsforge.core.model.LatLong;
import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.GroupLayer;

public class Map3dActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private final MyLog myLog = new MyLog(false);

    private PopfGpsValues mPopfGpsValues;
    private PopfSpeedmeter mPopfSpeed;

    private GpsReceiver myReceiver;
    private ScreenStateReceiver mScreenStateReceiver;

    private MapView mapView;

    private GroupLayer mGeoGrid;

    private PopfRouteTracking mPopfRouteTracking;

    private long mStartTime;
    PopfGpsValues.InfaGpsValues mInfaGpsValues;

    PopfRouteTracking.InfaRouteTracking mInfaRouteTracking;

    PopfSpeedmeter.InfaSpeedMeter mInfaSpeedMeter;

    private int gDistM;

    GeoPoint mLastGeoPoint;
    int miZoomLevel;

    private float mDensity;

    private String mMapName;
    private String mMapFolderPath;

    private int mSpeedmeterVMax, mSpeedmeterMode;

    private View mCoordinator;
    private ImageView mCrossHair;

    private boolean mbMetric, mbScreenOnPref, mbNorthUpPref, mbShowGpsPathPref, mbShowGpsLine;
    private boolean mbNorthUpTemp;
    boolean mbBlueSea;
    private boolean mbGeoGridTopo;
    private boolean mbGeoGridOn;
    private boolean mbRoutePlacemarksFound;

    private Drawable[] mBullets;
    private ImageView mButActionbarMode;

    public int mTilt;
    private boolean mbScreenOn;
    private GhWrapper ghWrapper;

    class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only screen on and off actions change mbScreenOn; any other action leaves it
            // unchanged.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                myLog.I("ACTION_SCREEN_ON");
                mbScreenOn = true;

            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                myLog.I("ACTION_SCREEN_OFF");
                mbScreenOn = false;
            }
        }
    }

    private class GpsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Both actions are tested independently. A location update is processed, and a start
            // failure shows a dialog.
            if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.broadcast")) {
                processNewLocation(intent);
            }

            if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.location.failed")) {
                // location service could not be started
                AlertDialog alertDialog = new AlertDialog.Builder(Map3dActivity.this).
                        setMessage(getString(R.string.location_service_failed)).create();
                alertDialog.show();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);

        String tripName = "Trip";

        myReceiver = new GpsReceiver();

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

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

        // The map name defaults to "world". An "arg.mapname" extra overrides this preference.
        mMapName = appSharedPrefs.getString("setting.mapname", "world");
        mbMetric = appSharedPrefs.getBoolean("pref.metric", true);

        myLog.i("setting.mapname " + mMapName);

        mMapFolderPath = getFilesDir().getPath() + File.separator + "almimaps_smalltiles";


        if (extras != null) {
            myLog.i("bundle != null");
            // Without the "bluesea" key the flag keeps its default, false.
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
                mbGeoGridTopo = extras.getBoolean("arg.topogrid");
                miZoomLevel = 7;
            }

        }


        mDensity = getResources().getDisplayMetrics().density;

        setContentView(R.layout.map3d_activity);

        mCoordinator = findViewById(R.id.coordinator_map3d);

        mTilt = Variable.getInstance(this).getLastTiltValue();

        if (savedInstanceState != null) {

            // Fragments recreated by the system are looked up by class name and given this
            // activity's callback objects again.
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

            // Alert and bottom menus left over from before recreation are dismissed rather than
            // restored.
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


            mSpeedmeterMode = savedInstanceState.getInt("speedmetermode");
            mSpeedmeterVMax = savedInstanceState.getInt("mSpeedmeterVMax");
            gDistM = savedInstanceState.getInt("gDistM", 0);

            // If no start time was saved, the trip clock starts now.
            mStartTime = savedInstanceState.getLong("mStartTime", System.currentTimeMillis());

            miZoomLevel = savedInstanceState.getInt("zoomLevel", 0);
            // Missing coordinates default to 0.0.
            double lat = savedInstanceState.getDouble("last.lat");
            double lon = savedInstanceState.getDouble("last.lon");
            mLastGeoPoint = new GeoPoint(lat, lon);

            // Saved route strings replace the empty list and may be null. They are only restored
            // when non-null.
            routeKmlStrings = savedInstanceState.getStringArrayList("route.kml.strings");
            gpsKmlString = savedInstanceState.getString("gps.kml.string");
            poiStrings = savedInstanceState.getStringArrayList("poi.strings");

            // The saved map name overrides both the preference and the "arg.mapname" extra.
            mMapName = savedInstanceState.getString("mapname");
            mbNorthUpPref = savedInstanceState.getBoolean("mbNorthUpPref");
            mbNorthUpTemp = savedInstanceState.getBoolean("mbNorthUpTemp");

            mbScreenOn = savedInstanceState.getBoolean("mbScreenOn");
            mbGeoGridOn = savedInstanceState.getBoolean("mbGeoGridOn");

            myLog.i("mbScreenOn " + mbScreenOn);
            mbShowGpsPathPref = savedInstanceState.getBoolean("mbShowGpsPathPref");

            myLog.i("savedInstanceState " + mMapName);

        } else {
            myLog.i("savedInstanceState = null");
            myLog.i("mbScreenOn " + mbScreenOn);

            mStartTime = System.currentTimeMillis();
            gDistM = 0;

            poiStrings = readPoisFromFile();

            mbNorthUpTemp = mbNorthUpPref = Variable.getInstance(this).isNorthUp();
            mbScreenOnPref = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting.keep.screen.on", false);
            mbShowGpsLine = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting.show.gps.line", true);

            mbShowGpsPathPref = Variable.getInstance(this).isShowGpsPath();

            // Coordinates are stored as the raw long bit pattern of a double, and longBitsToDouble
            // turns them back into degrees.
            long lat = PreferenceManager.getDefaultSharedPreferences(this).getLong("pref.lat", Const.BERLIN_PREF[0]);
            long lon = PreferenceManager.getDefaultSharedPreferences(this).getLong("pref.lon", Const.BERLIN_PREF[1]);
            // The byte cast keeps only the low 8 bits. Zoom values from 0 to 127 pass through
            // unchanged.
            miZoomLevel = (byte) PreferenceManager.getDefaultSharedPreferences(this).getInt("pref.zoom", 12);
            // The "world" map always opens at zoom 7, whatever zoom was stored.
            if (mMapName.equalsIgnoreCase("world")) {
                miZoomLevel = 7;
            }


            LatLong latlonZoom = new LatLong(
                    Double.longBitsToDouble(lat),
                    Double.longBitsToDouble(lon));

            mLastGeoPoint = new GeoPoint(latlonZoom.latitude, latlonZoom.longitude);

            // A fresh start has no GPS path to restore.
            gpsKmlString = null;

        }

        mapView = new MapView(this);
        mapView.setClickable(true);

        File aMapFolder = new File(mMapFolderPath);
        myLog.i(aMapFolder.getPath());

        Variable.MapVariant mapVariant = Variable.getInstance(this).getMapVariant();

        MapHandler.getInstance().init(mapView, mMapName, this);

        // If any map or layer fails to load, the activity reports the map name as "map.corrupted"
        // and closes. The return skips the rest of onCreate, which would otherwise use a map
        // without layers.
        try {

            // Vector variants load the vector map. Topotiles load land polygons plus a bitmap
            // layer instead.
            if (!mapVariant.equals(Variable.MapVariant.topotiles)) {

                MapHandler.getInstance().loadVectorMap(this);

            } else {
                MapHandler.getInstance().loadLandPolygons(this);


                // Add TopoTiles bitmap layer
                loadBitmapLayers();

            }

            MapHandler.getInstance().makeLayersComplete(this, (byte) 12, mbShowGpsPathPref);
            // The map view is attached to the content frame here. This must happen before any call
            // that casts its layout params to FrameLayout.LayoutParams.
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


        customMapView();

        boolean initCyleWays = initCyleWays();
        myLog.i("initCyleWays " + initCyleWays);

        mCrossHair = findViewById(R.id.ivhaircross);
        mCrossHair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context menu at the map centre opens only while no geo grid is shown.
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

        MapHandler.getInstance().switchLayers();


        setTitle("");

        if (routeKmlStrings != null) {
            try {
                restorePathLayer(routeKmlStrings);
            } catch (IOException e) {
                e.printStackTrace();
                myLog.I("restorePathLayer failed");
            }
        }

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

        // A route is drawn only when both its KML and its name were passed. If the instructions
        // fail to parse, instList stays null.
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


        initFragments();

        // Register screen on and off receiver
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenStateReceiver = new ScreenStateReceiver();
        this.registerReceiver(mScreenStateReceiver, intentFilter);

        setMbNorthUpTemp(mbNorthUpTemp);

        mapView.setKeepScreenOn(mbScreenOnPref);


        setGpsPathVisibility(gpsKmlString);

        // The grid flag is set only from saved state, so a fresh start never draws a grid.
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


        // mSpeedmeterMode indexes three bullets, so it must stay between 0 and 2. On a fresh start
        // it is 0.
        mButActionbarMode.setImageDrawable(mBullets[mSpeedmeterMode]);


       boolean pref_show_route_placemarks = appSharedPrefs.getBoolean("pref.show.route.placemarks", true);


        // On a fresh start the route index file is rebuilt off the main thread, and markers are
        // read only after it finishes. After recreation the existing file is read directly. If
        // that file is absent, initRouteIndex simply returns false.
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
     * Each line of route_index.txt is split on "#". Fields 0 and 1 become the marker texts, and
     * fields 2 and 3 must be the numeric latitude and longitude. A missing file, or an IOException
     * partway through, keeps the markers added so far. The method returns true only if at least
     * one marker was added.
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
     * The topotiles folder is used only when the variant is topotiles and the file exists there.
     * Otherwise the cycleway folder is tried, and if that file is missing as well, no bitmap layer
     * is added.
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

            // A max zoom of 0 is treated as an unusable tile file, so neither the min zoom nor the
            // start zoom is changed.
            if (zoomMinMax[1] == 0) {
                myLog.I("maxzoom = 0");
            } else {
                // Topo tiles take their min zoom from the file, while cycleway tiles always start
                // at zoom 10.
                MapHandler.getInstance().setBitmapLayerMinZoom((mapVariant.equals(Variable.MapVariant.topotiles)) ? zoomMinMax[0] : 10);
                if (mapVariant.equals(Variable.MapVariant.topotiles)) {
                    // The start zoom is clamped to the file's max zoom. For example, a saved 16
                    // with a max of 14 gives 14. This runs before the first centerPointOnMap, so
                    // the clamp takes effect there.
                    miZoomLevel = Math.min(miZoomLevel, zoomMinMax[1]);
                }
            }


        } else {
            myLog.I(mbtilesPath + " not found");
        }
    }

    /**
     * The stored margin value is in tenths of the screen height, not percent, and integer math
     * truncates. For example, a height of 2000 and a value of 3 give 2000 * 3 / 10 = 600 px.
     */
    int getBottomMargin() {
        return getScreenWH()[1] * Variable.getInstance(this).getMapBottomMarginPercent() / 10;
    }


    /**
     * The negative bottom margin makes the map view taller than the screen by mapBottomMargin
     * pixels, so the map centre is drawn half the margin below the screen middle. For example,
     * with a 2000 px screen and a 600 px margin the view is 2600 px tall and its centre sits at
     * 1300 instead of 1000. The current point is then re-centred with the same bearing and tilt
     * rules as at startup.
     */
    private void setBottomMarginMapView(int mapBottomMargin) {

        myLog.i("offset " + mapBottomMargin);

        MapPosition mapPosition = mapView.map().getMapPosition();
        int currentZoom = mapPosition.zoomLevel;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mapView.getLayoutParams();
        // The cast requires the map view's parent to be a FrameLayout.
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

    private void setBottomMarginPercentMapView(boolean bAddView, int mapBottomMarginPercent) {

        MapPosition mapPosition = mapView.map().getMapPosition();

        int[] wh = getScreenWH();
        // In north-up mode the margin is always 0, whatever percent is passed.
        int mapBottomMargin = (isMbNorthUpTemp()) ? 0 :  wh[1] * mapBottomMarginPercent / 10;

        myLog.i("mapBottomMargin " + mapBottomMargin + " bAddView " + bAddView);

        // Pass true only once. The map view can have one parent, and adding it a second time
        // throws IllegalStateException. The later branch only moves the scalebar.
        if (bAddView) {

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            addContentView(mapView, layoutParams);

        } else {
            // Update the location of the scalebar on the screen
            MapHandler.getInstance().refreshScalebar(mapBottomMargin);
        }

        // This cast relies on the map view having been added to the content frame, so the first
        // call must use bAddView true.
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


}
