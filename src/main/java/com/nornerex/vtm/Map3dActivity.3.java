package com.nornerex.vtm;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.utils.Compass;
import com.nornerex.core.utils.LocationUtils;
import com.nornerex.vtm.data.PathLayerNamed;
import com.nornerex.vtm.data.RouteGeoPointH;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.mapsforge.core.model.LatLong;
import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.GroupLayer;

public class Map3dActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final MyLog myLog = new MyLog(false);
    private MapView mapView;
    private MapActions mapActions;
    private CompassFragment mCompassFragment;
    private ImageView mCrossHair;
    private GroupLayer mGeoGrid;
    private long mStartTime;
    private int gDistM;
    private int mSpeedmeterVMax;
    private int mSpeedmeterMode;
    private boolean mbNorthUpTemp;
    private boolean mbNorthUpPref;
    private boolean mbScreenOnPref;
    private boolean mbShowGpsPathPref;
    private boolean mbShowGpsLine;
    private boolean mbGeoGridOn;
    private boolean mbGeoGridTopo;
    public int mTilt;
    private boolean mbScreenOn;
    private String mMapName;
    private ImageButton mButActionbarLocation;

    private void setBottomMarginCrossHair(int mapBottomMargin) {
        ((CoordinatorLayout.LayoutParams) mCrossHair.getLayoutParams()).setMargins(0, 0, 0, -mapBottomMargin);
        mCrossHair.requestLayout();
        mCrossHair.setVisibility(View.VISIBLE);
    }

    private void setBottomMarginPercentCrossHair(int mapBottomMarginPercent) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mCrossHair.getLayoutParams();
        int mapBottomMargin = 0;
        if (!mbNorthUpTemp) {
            // The value counts in tenths of the screen height, not hundredths: a value of 3 on a
            // 2000 px high screen gives 600 px. In north-up mode the margin stays 0 whatever the
            // value.
            mapBottomMargin = getScreenWH()[1] * mapBottomMarginPercent / 10;
        }
        myLog.i("mapBottomMargin " + mapBottomMargin);
        params.setMargins(0, 0, 0, -mapBottomMargin);
        mCrossHair.requestLayout();
        mCrossHair.setVisibility(View.VISIBLE);
    }

    private void initFragments() {
        mCompassFragment = (CompassFragment) getSupportFragmentManager()
                .findFragmentByTag(getString(R.string.tag_compass_Fragment));
        if (mCompassFragment != null) {
            mCompassFragment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myLog.i("requestingLocationUpdates " + LocationUtils.requestingLocationUpdates(Map3dActivity.this));
                    // The click toggles north-up only while location updates run or no magnetic
                    // compass exists. Because of short-circuiting, setupMagneticCompass is never
                    // called while location updates are active. When the compass does start, the
                    // north-up state is left unchanged.
                    if (LocationUtils.requestingLocationUpdates(Map3dActivity.this) || !setupMagneticCompass()) {
                        setMbNorthUpTemp(!isMbNorthUpTemp());
                        if (isMbNorthUpTemp()) {
                            // center new position only bearing changes
                            GeoPoint gp = new GeoPoint(mapView.map().getMapPosition().getLatitude(),
                                    mapView.map().getMapPosition().getLongitude());

                            MapHandler.getInstance().centerPointOnMap(gp, 0, 0f, 0f, 300);
                        }
                    }
                }
            });
        } else {
            myLog.I("mCompassFragment = null, tag: " + getString(R.string.tag_compass_Fragment));
        }

    }

    private boolean setupMagneticCompass() {

        Compass compass = new Compass(this);

        if (compass.isCompassAvailable()) {
            // The center is captured once, when the compass starts. Every azimuth update
            // re-centers on this fixed point, so panning while the compass runs is undone on the
            // next sensor event.
            final GeoPoint currentGeoPoint = new GeoPoint(getCenter().latitude, getCenter().longitude);
            compass.setListener(new Compass.CompassListener() {
                @Override
                public void onNewAzimuth(float azimuth) {
                    myLog.i("azimuth " + azimuth);
                    // The azimuth is negated so the map turns against the device rotation. The
                    // compass view and the map get the same value.
                    mCompassFragment.setBearing(-azimuth);
                    // A duration of 0 applies each sensor reading at once. An animation would lag
                    // behind the next update.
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
            // The dim is cleared so the rotating map stays visible behind the sheet.
            mBottomSheetDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            mBottomSheetDialog.show();
            // The compass keeps running until the sheet is dismissed. Dismissing stops the sensor,
            // resets bearing and tilt to 0 over 250 ms and shows the location button again.
            mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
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
     * All trip strings are merged into one layer named mName. Strings that fail to parse are
     * logged and skipped. An empty array still adds a layer, with no points.
     */
    private void loadTripsFromKmlStrings(String[] strings, final String mName) throws IOException {
        myLog.i("tripStrings.length " + strings.length);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the value "1" switches the layers to the global style. The default is "2".
        String mVtmLineDisplay = prefs.getString(getString(R.string.key_vtm_routeline), "2");
        PathLayerNamed pathLayer;
        List<RouteGeoPointH> lrp = new ArrayList<>();
        if (strings.length > 0) {
            for (String aTripString : strings) {
                pathLayer = Utils.kmlString2PathLayer(aTripString, this);

                if (pathLayer != null) {
                    lrp.addAll(pathLayer.getRoutePoints());
                    myLog.i("lrp.size() " + lrp.size());
                } else {
                    myLog.I("Utils.kmlString2PathLayer returns null");
                }

            }
        }

        int mHlsColor = mapActions.getRouteColor();

        pathLayer = MapHandler.getInstance().createPathLayer(this, mName,
                mHlsColor, new MapActions.OnTapRouteListener() {
                    @Override
                    public boolean onGesture(Gesture g, MotionEvent e) {
                        return handleRouteTap(mName, e);
                    }
                });
        pathLayer.setRoutePoints(lrp);
        pathLayer.createSimpleInstructions(getString(R.string.to_destination), getString(R.string.navigation_end));
        pathLayer.setSimpleInstructions(true);

        pathLayer.setName(mName);
        // Index 0 places the route ahead of every layer already in the list.
        mapView.map().layers().add(pathLayer, 0);
        if (mVtmLineDisplay.equalsIgnoreCase("1"))
            MapHandler.getInstance().setPathLayerGlobalStyle(pathLayer);
    }

    private void restorePathLayer(ArrayList<String> arrayList) throws IOException {
        PathLayerNamed pathLayer;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String mVtmLineDisplay = prefs.getString(getString(R.string.key_vtm_routeline), "2");

        if (!arrayList.isEmpty()) {
            for (String aKmlString : arrayList) {
                // An entry has the form name#kml or name#kml#instructionsJson, the first form
                // being what onSaveInstanceState writes. A route name or KML containing '#' splits
                // into different parts. Entries with fewer than two parts are skipped.
                String[] split = aKmlString.split("#");
                if (split.length >= 2) {
                    final String routeName = split[0];

                    myLog.i(routeName);
                    pathLayer = Utils.kmlString2PathLayer(split[1], this);
                    int mHlsColor = mapActions.getRouteColor();

                    PathLayerNamed mPathLayerNamed = MapHandler.getInstance().createPathLayer(this, routeName,
                            mHlsColor, new MapActions.OnTapRouteListener() {
                                @Override
                                public boolean onGesture(Gesture g, MotionEvent e) {
                                    return handleRouteTap(routeName, e);
                                }
                            });
                    // If the KML cannot be parsed, the layer is still created, named and added,
                    // but without route points.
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

                    // A third part replaces any instructions taken from the KML. Without it,
                    // simple instructions overwrite those from the KML.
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
     * geoPoints must hold at least one point, because get(0) throws on an empty list. Each point
     * stores its cumulative distance as a fraction of totalDistM. For example, legs of 300 and 700
     * with a total of 1000 give 0, 0.3 and 1.0.
     */
    private PathLayerNamed createPathlayerFromRoute(List<LatLongH> geoPoints, final String name) {
        myLog.i(name);


        double mLon;
        double mLat;
        PathLayerNamed pathLayer;
        int mHlsColor = mapActions.getRouteColor();

        List<RouteGeoPointH> mRouteInstructions = new ArrayList<>();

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
        // Runs after the route is added so the GPS layer is refreshed with the new route in the
        // list.
        MapHandler.getInstance().refreshGpsLayer();
        return pathLayer;
    }

    @Override
    protected void onNewIntent(Intent intent) {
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

        for (PathLayerNamed aPathLayer : mapActions.getPathLayerHashMap().values()) {
            String key = aPathLayer.getName();
            // Layers named with the "stipple_" prefix are not saved and so do not survive
            // recreation.
            if (!key.startsWith("stipple_")) {
                // Only name and KML are written, so a restored route comes back with the two-part
                // form of the entry.
                mKmlStrings.add(String.format("%s%s%s", key, "#", Utils.pathLayerToKmlString(aPathLayer)));
            }
        }
        outState.putStringArrayList("route.kml.strings", mKmlStrings);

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
        // The preferences are re-read every time the menu is prepared, so these fields follow
        // changes made elsewhere.
        menu.findItem(R.id.map_menu_northup).setChecked(isMbNorthUpTemp());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mbShowGpsLine = preferences.getBoolean("setting.show.gps.line", true);
        menu.findItem(R.id.menu_map_gpsline).setChecked(mbShowGpsLine);

        mbScreenOnPref = preferences.getBoolean("setting.keep.screen.on", false);
        menu.findItem(R.id.map_menu_keepscreenon).setChecked(mbScreenOnPref);
        mbShowGpsPathPref = Variable.getInstance(this).isShowGpsPath();
        mbNorthUpPref = Variable.getInstance(this).isNorthUp();

        MenuItem item = menu.findItem(R.id.menu_map_shiftdown);
        item.setVisible(!isMbNorthUpTemp());

        item = menu.findItem(R.id.map_menu_tilt);
        item.setVisible(!isMbNorthUpTemp());

        Variable.MapVariant mapVariant;
        mapVariant = Variable.getInstance(this).getMapVariant();

        String missingTileFn;

        // Country maps and the world map always offer cycleways, unchecked. For other maps the
        // item is hidden when a topo file exists for the map. Otherwise it depends on a cycleway
        // tile for the current map center.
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
                    menu.findItem(R.id.menu_show_cycleways).setChecked(true);
                } else {
                    // no cycleway tiles for this area
                    menu.findItem(R.id.menu_show_cycleways).setVisible(false);
                    menu.findItem(R.id.menu_show_cycleways).setChecked(false);
                }
            }
        }
        MenuItem geoGridMenu = menu.findItem(R.id.menu_show_mapgrid);
        // The geo grid is offered only on the world map.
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
        getMenuInflater().inflate(R.menu.map3d_menu, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Variable.MapVariant mapVariant = Variable.getInstance(this).getMapVariant();
        myLog.i("mapVariant " + mapVariant);

        int mId = item.getItemId();
        if (mId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (mId == R.id.map_menu_gps_update_interval) {
            askForGpsUpdateInterval();
        } else if (mId == R.id.map_menu_keepscreenon) {
            // Checkable menu items do not toggle themselves, so the state is flipped here before
            // it is read.
            item.setChecked(!item.isChecked());
            mbScreenOnPref = item.isChecked();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putBoolean("setting.keep.screen.on", mbScreenOnPref).apply();
            mapView.setKeepScreenOn(mbScreenOnPref);
            return true;
        } else if (mId == R.id.map_menu_northup) {
            item.setChecked(!item.isChecked());
            mbNorthUpPref = item.isChecked();
            // Northup
            this.setMbNorthUpTemp(item.isChecked());

            updateMap();
            return true;
        } else if (mId == R.id.menu_map_gpsline) {
            item.setChecked(!item.isChecked());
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
            // The item is checked only if the overlay could be shown. Zoom 10 is set only in that
            // case.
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

            // The field follows the item's final check state in both branches.
            mbGeoGridOn = item.isChecked();

        } else if (mId == R.id.menu_show_magnetic_compass) {
            // Without a compass the menu item is hidden for the rest of this menu's life.
            if (!setupMagneticCompass()) {
                item.setVisible(false);
                Toast.makeText(this, getString(R.string.magnetic_compass_not_available), Toast.LENGTH_LONG).show();
            } else {
                changeScrollMode(true);
            }

        }
        // Items that do not return true above fall through to false, letting normal menu
        // processing continue.
        return false;
    }

}
