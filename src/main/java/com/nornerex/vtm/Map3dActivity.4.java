package com.nornerex.vtm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.HmapPoiCats;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.ui.GpsChartDlgFragment;
import com.nornerex.core.utils.LocationUtils;
import com.nornerex.core.views.PopfGpsValues;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.core.views.PopfSpeedmeter;
import com.nornerex.vtm.data.PathLayerNamed;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import org.mapsforge.core.model.LatLong;
import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;

public class Map3dActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final MyLog myLog = new MyLog(false);

    private View mCoordinator;

    private ImageView mButActionbarMode;
    private Button mButActionbarDistance;
    private ImageButton mButActionbarLocation;
    private View mGpswaitProgressBar;

    private PopfSpeedmeter mPopfSpeed;
    private MapView mapView;
    private MapActions mapActions;
    private float mDensity;
    private float bearing;
    private ImageView mCrossHair;
    private Location mCurrentLocation;
    private String mMapName;
    private String mMapFolderPath;
    private boolean mbScreenOn;
    private boolean mbMetric;
    private boolean mbShowGpsPathPref;
    private boolean mbShowGpsLine;
    public int mTilt;
    private PopfGpsValues mPopfGpsValues;
    private PathLayer mPathRouteDeviationLine;
    Style mPathCenterLineStyle;
    PathLayer mPathCenterLine;

    private ItemizedLayer mNearestInstructionLayer;
    private MarkerItem mNearestInstructionMarker;
    private MarkerSymbol mNearestInstructionMarkerSymbol;
    private PopfRouteTracking mPopfRouteTracking;

    SelectRouteListener selectRouteListener;

    private CompassFragment mCompassFragment;
    private int gDistM;
    private Style mPathRouteDeviationLineStyle;

    private void setLocationMode() {

        changeScrollMode(false);
        mCrossHair.setVisibility(View.INVISIBLE);
        if (mCurrentLocation != null) {
            // North-up mode draws the icon without tilt.
            MapHandler.getInstance().setGpsPointIcon(this, R.drawable.ic_my_location_dark_30dp, 0, isMbNorthUpTemp() ? 0 : mTilt);

            GeoPoint geoPoint = new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            // Centering in location mode also resets zoom, bearing and tilt to 0.
            MapHandler.getInstance().centerPointOnMap(geoPoint, 0, 0, 0, 300);
            MapHandler.getInstance().setGpsPoint(this, geoPoint);
        } else {
            MapHandler.getInstance().setGpsPointIcon(this, R.drawable.ic_location_searching_dark_32dp, 0, isMbNorthUpTemp() ? 0 : mTilt);
            Toast.makeText(this, getString(R.string.no_location), Toast.LENGTH_SHORT).show();
        }
        // The center line is refreshed after the mode change so it matches the new view.
        refreshCenterLine();
    }

    private boolean showCyclewayOverlay() {
        String sTile;
        // Country maps and "world" cover many tiles, so the tile under the map center is looked
        // up; any other map name is itself the tile name.
        if ((com.nornerex.core.Const.COUNTRY_MAPS.contains(mMapName)) || (mMapName.equalsIgnoreCase("world"))) {
            LatLong latLong = getCenter();
            sTile = com.nornerex.core.utils.Utils.getTileName(latLong.latitude, latLong.longitude);
        } else {
            sTile = mMapName;
        }
        File cyclwayFolder = new File(getFilesDir(), "cycleway");
        File mbtile = new File(cyclwayFolder, sTile + ".mbtiles");
        if (mbtile.exists()) {
            int[] mbiminfo = MapHandler.getInstance().loadBitmapLayer(mbtile.getPath());
            // A max zoom of 0 means the file holds no usable levels, so the overlay is not
            // enabled.
            if (mbiminfo[1] != 0) {   //max zoom != 0
                // The cycleway bitmaps are drawn only from zoom 10 upward.
                MapHandler.getInstance().setBitmapLayerMinZoom(10);
                return true;
            } else {
                myLog.I("(maxzoom = 0)");
            }
        } else {
            Toast.makeText(this, getString(R.string.no_cycleway_available, sTile), Toast.LENGTH_LONG).show();
        }
        // Returns true only when the overlay file exists and reports a non-zero max zoom.
        return false;
    }

    /**
     * @param sPois  POI strings Format id#category#lat#lon#name
     */
    private void addPoisArray(String[] sPois, String dbName) {

        myLog.i("pois " + sPois.length + " dbName " + dbName);
        LatLong latLongFirstPoi = null;
        HmapPoiCats hmapPoiCats = new HmapPoiCats(this);

        int i;
        for (i = 0; i < sPois.length; i++) {
            myLog.i(sPois[i]);
            String[] values = sPois[i].split("#");
            // Lines with fewer than five '#' fields are skipped. Non-numeric coordinates make
            // parseDouble throw and end the whole import.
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
        // After the loop i equals sPois.length, so the toast reports the input count and an empty
        // array shows no toast.
        if (i > 0) {
            Toast.makeText(this, getString(R.string.included_pois, i), Toast.LENGTH_LONG).show();
            // The map is centered on the first POI that was actually created.
            if (latLongFirstPoi != null) setCenter(latLongFirstPoi);
        }
    }


    /**
     * Set the GpsPath depending on settings show/no show
     */
    private void setGpsPathVisibility(String gpsKml) {

        // clear previous Path and refresh map
        if ((!mbShowGpsPathPref) && (MapHandler.getInstance().getGpsPathLayer() != null)) {
            MapHandler.getInstance().getGpsPathLayer().clearPath();
            MapHandler.getInstance().resetGpsPathLayer();
        }

        // create new Path if pref is set and trk points exist
        if (mbShowGpsPathPref) {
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

    public void setBearing(float b) {
        this.bearing = b;
        if (mCompassFragment != null)
            mCompassFragment.setBearing(b);
    }

    public void setGps_icon_bearing(float bi) {
        MapHandler.getInstance().setGpsPointIcon(this, R.drawable.ic_gps_red_arrow_30dp, bi, 0);
    }


    public float getBearing() {
        return bearing;
    }

    private void updateMap(int tilt) {
        MapPosition pos = mapView.map().getMapPosition();
        // North-up mode forces bearing 0 whatever the map's current rotation is.
        MapHandler.getInstance().centerPointOnMap(pos.getGeoPoint(), pos.zoomLevel, isMbNorthUpTemp() ? 0.0f : pos.bearing, tilt, 100);
        mapView.map().updateMap(true);
    }

    private void updateMap() {
        MapPosition pos = mapView.map().getMapPosition();
        MapHandler.getInstance().centerPointOnMap(pos.getGeoPoint(), pos.zoomLevel, isMbNorthUpTemp() ? 0.0f : pos.bearing, isMbNorthUpTemp() ? 0.0f : mTilt, 100);
        mapView.map().updateMap(true);
    }


    private void customMapView() {
        initActionbarCustomview();
        // The coordinator overlay is raised above the map view so its controls receive touches.
        mCoordinator.getParent().bringChildToFront(mCoordinator);

        mapActions = new MapActions(this, mapView, mCoordinator, selectRouteListener);
        mapView.setKeepScreenOn(mbScreenOn);

    }

    private void initActionbarCustomview() {
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflator.inflate(R.layout.custom_actionbar_3d, null);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customView);
        mButActionbarMode = customView.findViewById(R.id.but_actionbar_mode);
        mButActionbarDistance = customView.findViewById(R.id.but_actionbar_distance);

        mButActionbarDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initSpeedmeter();

            }
        });
        View.OnClickListener loclistener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean toggleVal = !LocationUtils.toggleRequestingLocationUpdates(Map3dActivity.this);
                setScrollMode(toggleVal);


            }
        };

        mGpswaitProgressBar = customView.findViewById(R.id.ll_gpswait_progressBar);
        mGpswaitProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the waiting spinner cancels the wait: the location button is shown again
                // and updates are toggled, as the location button itself does.
                mGpswaitProgressBar.setVisibility(View.GONE);
                mButActionbarLocation.setVisibility(View.VISIBLE);
                boolean toggleVal = !LocationUtils.toggleRequestingLocationUpdates(Map3dActivity.this);
                setScrollMode(toggleVal);
            }
        });
        mButActionbarLocation = customView.findViewById(R.id.but_actionbar_location);
        mButActionbarLocation.setOnClickListener(loclistener);


    }


    private String formatAlti(double value) {

        // A missing altitude (NaN) is shown as 0 rather than "NaN".
        if (Double.isNaN(value)) value = 0;
        String sValUnit;
        if (mbMetric) {
            sValUnit = String.format("%s%.0f", "\u25b2", value) + "m";
        } else {
            // 3.28084 ft per metre; e.g. 100 m is shown as "▲328ft".
            sValUnit = String.format("%s%.0f", "\u25b2", value * 3.28084) + "ft";
        }
        return sValUnit;
    }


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
        Location location = intent.getParcelableExtra("com.nornerex.core.LocationUpdatesService.location");
        if (location == null) {
            myLog.I("location = null");
            return;
        }

        // The distance extra is read only once a previous fix exists, so the first fix after start
        // leaves gDistM and the button text unchanged.
        if (mCurrentLocation != null) {
            gDistM = intent.getIntExtra("extra.gDistM", 0);
            mButActionbarDistance.setText(com.nornerex.core.utils.Utils.formatDist(gDistM, mbMetric));
        }

        mCurrentLocation = location;
        // location and mCurrentLocation are the same object here, so both coordinates come from
        // the new fix.
        GeoPoint geoPoint = new GeoPoint(location.getLatitude(), mCurrentLocation.getLongitude());
        MapHandler.getInstance().setGpsPoint(this, geoPoint);
        if (isMbNorthUpTemp())
            animateGpsIconBearing(mCurrentLocation.getBearing());
        else
            MapHandler.getInstance().setGpsPointIcon(this, R.drawable.ic_my_location_dark_30dp, 0, tiltDegree);

        if (LocationUtils.requestingLocationUpdates(this)) {
            // While following the user, the map is rotated by the negated heading so the direction
            // of travel points up; north-up mode pins bearing and tilt to 0.
            if (isMbNorthUpTemp())
                setBearing(0);
            else
                animateBearing(-mCurrentLocation.getBearing());
            MapHandler.getInstance().centerPointOnMap(geoPoint, zoom, isMbNorthUpTemp() ? 0 : -mCurrentLocation.getBearing(), isMbNorthUpTemp() ? 0.0f : mTilt, duration);

        } else {
            // When not following, the map may have been moved away from the user, so a line from
            // the map center to the fix is drawn instead.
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
                    // Location speed is in m/s: ×3.6 gives km/h, ×2.2369 gives mph. Example: 10
                    // m/s shows 36 km/h or 22.4 mph.
                    speed = mps * 3.6F;
                } else {
                    speed = (float) (mps * 2.236936231941425);
                }

                mPopfSpeed.setSpeed(speed, formatAlti(location.getAltitude()), getTravelTime(), com.nornerex.core.utils.Utils.formatDist(gDistM, mbMetric));
            }
            // The average is refreshed even when the fix carries no speed.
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

            // The style is built once. The stroke is 0.4 of the texture width and the stipple the
            // full width, both scaled by screen density.
            mPathCenterLineStyle = Style.builder()
                    .fixed(true)
                    .generalization(4)
                    .strokeWidth(MapHandler.getInstance().getPathTextureItem().width * 0.4f * mDensity)
                    .stipple((int) (MapHandler.getInstance().getPathTextureItem().width * mDensity))
                    .stippleColor(getColor(R.color.my_primary))
                    .texture(MapHandler.getInstance().getPathTextureItem())
                    .build();
        }

        // The layer is added to the map only the first time the line is enabled.
        if ((mPathCenterLine == null) && (mbShowGpsLine)) {
            mPathCenterLine = new PathLayer(mapView.map(), mPathCenterLineStyle);
            mapView.map().layers().add(mPathCenterLine);

        }
        // The path is cleared even when the line is switched off, so a line from an earlier fix
        // does not stay on the map.
        if (mPathCenterLine != null) {
            mPathCenterLine.clearPath();
        }

        if (mbShowGpsLine) {
            GeoPoint l1 = new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            GeoPoint l2 = new GeoPoint(getCenter().latitude, getCenter().longitude);
            // The line runs from the map center to the current location.
            mPathCenterLine.addPoint(l2);
            mPathCenterLine.addPoint(l1);

            mapView.map().layers().updateLayers();
        }
    }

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
        // Only the latest deviation segment is kept: the old points are cleared before the two new
        // ones are added.
        mPathRouteDeviationLine.clearPath();

        GeoPoint l1 = new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        mPathRouteDeviationLine.addPoint(geoRouteDeviation);
        mPathRouteDeviationLine.addPoint(l1);
        mapView.map().layers().updateLayers();

    }

    private void updateRouteTracking(Location location) {
        // The layer and marker symbol are created once and reused on every fix.
        if (mNearestInstructionLayer == null) {
            mNearestInstructionLayer = new ItemizedLayer(mapView.map(), (MarkerSymbol) null);
            mapView.map().layers().add(mNearestInstructionLayer);
        }
        if (mNearestInstructionMarkerSymbol == null) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.black_circle_32);
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            AndroidBitmap symbol = new AndroidBitmap(bitmap);
            // Anchor 0.5/0.5 centers the circle on the instruction point.
            mNearestInstructionMarkerSymbol = new MarkerSymbol(symbol, 0.5f, 0.5f);
        }
        String routeFileName = mPopfRouteTracking.getRouteName();
        PathLayerNamed pln = (PathLayerNamed) mapActions.getPathLayerHashMap().get(routeFileName);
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
        // A found instruction replaces the deviation line and moves the single marker; the old
        // marker is removed first so at most one is ever shown.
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
            // With no instruction in range the marker is removed, and processNewLocation receives
            // a null instruction and index -1.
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
        double dNearestTurpoint = Double.MAX_VALUE;
        int nearestInstruction = 0;
        double dinstruction;
        boolean bBehind;
        ArrayList<AlminavInstruction> ghInstructionList = pln.getAlminavInstructionList();
        for (int i = 0; i < ghInstructionList.size(); i++) {
            AlminavInstruction instruction = ghInstructionList.get(i);
            dinstruction = com.nornerex.core.utils.Utils.getDistanceKm(instruction.getLatLong().latitude,
                    instruction.getLatLong().longitude,
                    currentLocation.getLatitude(), currentLocation.getLongitude()) * 1000;

            double bearingDestination = com.nornerex.core.utils.Utils.getBearing(currentLocation.getLatitude(), currentLocation.getLongitude(), instruction.getLatLong().latitude, instruction.getLatLong().longitude);
            // getBearing can return negative angles; adding 360 puts the value on the same 0–360
            // scale as Location.getBearing() before they are compared.
            if (bearingDestination < 0) {
                bearingDestination += 360;
            }
            // This test keeps an instruction only if the bearing to it lies within 45° either side
            // of the current heading, i.e. ahead of the user. Example: heading 90°, instruction at
            // 120° passes, at 150° it does not.
            bBehind = ((bearingDestination > (currentLocation.getBearing() - 45)) && (bearingDestination < (currentLocation.getBearing() + 45)));
            if (dinstruction < dNearestTurpoint && bBehind) {
                dNearestTurpoint = dinstruction;
                nearestInstruction = i;
            }
        }
        // Only an instruction closer than 400 m counts. With an empty list or nothing ahead,
        // dNearestTurpoint stays Double.MAX_VALUE and -1 is returned, never index 0.
        if (dNearestTurpoint < 400)
            return nearestInstruction;
        else
            return -1;
    }


}
