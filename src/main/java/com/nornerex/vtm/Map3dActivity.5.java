package com.nornerex.vtm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.nornerex.core.LocationUpdatesService;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.graphhopper.GhWrapper;
import com.nornerex.core.utils.LocationUtils;
import com.nornerex.core.utils.PoiQuery;
import com.nornerex.core.views.PopfGpsValues;
import com.nornerex.vtm.data.EndMarker;
import com.nornerex.vtm.data.PathLayerNamed;
import com.nornerex.vtm.data.RouteGeoPointH;
import com.nornerex.vtm.data.StartMarker;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Map3d
 */
public class Map3dActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
    private final MyLog myLog = new MyLog(false);
    private String mMapName;
    public int mTilt;
    private MapView mapView;
    private MapActions mapActions;
    private GhWrapper ghWrapper;

    private ImageView mCrossHair;

    private int gDistM;
    private boolean mbMetric;

    private long mStartTime;

    private ScreenStateReceiver mScreenStateReceiver;

    private MarkerItem mNearestPlacemarkMarker;
    private ItemizedLayer mNearestPlacemarkLayer;
    private MarkerSymbol mNearestPlacemarkMarkerSymbol;
    private PopfGpsValues mPopfGpsValues;

    private LocationUpdatesService mService;
    private boolean mLocationServiceBound;
    /**
     * Monitors the state of the connection to the service.
     */
//-----------------------------------------------------------------------------------------------------
// S E R V I C E
//-----------------------------------------------------------------------------------------------------
    private final ServiceConnection mServiceConnection;

    //-----------------------------------------------------------------------------------------------------
// G P S R E C E I V E R
//-----------------------------------------------------------------------------------------------------
    private GpsReceiver myReceiver;
    //-----------------------------------------------------------------------------------------------------
// S C R E E N S T A T E R E C E I  V E R
//-----------------------------------------------------------------------------------------------------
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
     * Creates the marker layer and symbol lazily, once. The nearest POI is searched around the map
     * centre, not the reported location, and only when that tile's POI database file exists.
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
            // Anchors the symbol at its centre, so the circle sits on the POI.
            mNearestPlacemarkMarkerSymbol = new MarkerSymbol(androidBitmap, 0.5f, 0.5f);
        }

        String dbName = com.nornerex.core.utils.Utils.getTileName(getCenter().latitude, getCenter().longitude);
        if (getDatabasePath(String.format("%s_%s", "pois", dbName)).exists()) {
            PoiQuery query = new PoiQuery(this, dbName);
            poi = query.getNearestPlacemark(this, getCenter());
            query.close();
        }
        if (poi != null) {
            // A false result means no POI is close enough, so the marker is removed.
            if (mPopfGpsValues.setValues(location.getAltitude(),
                    (System.currentTimeMillis() - mStartTime),
                    location.getSpeed(),
                    poi,
                    getCenter())) {
                // At most one nearest-POI marker is shown. The old marker is removed before a new
                // one is added.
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
            mPopfGpsValues.setValues(location.getAltitude(),
                    (System.currentTimeMillis() - mStartTime),
                    location.getSpeed());
            if (mNearestPlacemarkMarker != null) {
                mNearestPlacemarkLayer.removeItem(mNearestPlacemarkMarker);
            }
        }
    }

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
        // 12-hour clock with AM/PM and zone. The results are only logged.
        DateFormat formatter = new SimpleDateFormat("hh:mm a zzz");
        if ((doesSunRise == true) && (doesSunSet == true) )
        {
            myLog.I(formatter.format(sunriseSunsetCalculation.getOfficialSunrise()));
            myLog.I(formatter.format(sunriseSunsetCalculation.getOfficialSunset()));
        }
    }


    @Override
    public void onBackPressed() {
        // The map position is only saved when the location service is connected.
        if (mService != null) {
            mService.removeLocationUpdates();
            final MapPosition pos = mapView.map().getMapPosition();
            // SharedPreferences has no double type, so latitude and longitude are stored as raw
            // long bits. Readers must convert them back with Double.longBitsToDouble.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("pref.zoom",pos.zoomLevel).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("pref.lat",Double.doubleToLongBits(pos.getLatitude())).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("pref.lon",Double.doubleToLongBits(pos.getLongitude())).apply();
        }
        finish();
    }
    @Override
    protected void onStart() {
        super.onStart();

        boolean bRequestingLocationUpdates = LocationUtils.requestingLocationUpdates(this);
        myLog.i("bRequestingLocationUpdates " + bRequestingLocationUpdates);

        if (bRequestingLocationUpdates) {
            // Bind to the service. If the service is in foreground mode, this signals to the service
            // that since this activity is in the foreground, the service can exit foreground mode.
            bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Free scrolling is allowed only while no location updates are requested.
        this.setScrollMode(!bRequestingLocationUpdates);
        mCrossHair.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        myLog.i("");
        mapView.onResume();
    }

    private void registerGpsReceiver() {
        myLog.i("");
        // One receiver for both service actions, so the single unregister in onPause removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter("com.nornerex.core.LocationUpdatesService.broadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter("com.nornerex.core.LocationUpdatesService.location.failed"));
    }


    @Override
    protected void onPause() {
        myLog.i("");
        mapView.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        super.onPause();
    }


    @Override
    protected void onStop()
    {
        myLog.i("isFinishing() " + isFinishing());

        // Only on a real finish, not on a configuration change or backgrounding. Variables are
        // saved on every stop.
        if(isFinishing()) {
            // The activity is finishing, so rewrite the POIs without the route entries to file
            savePoisToFile(writePois2StringArray("ROUTE_"));
            Variable.getInstance(this).setLastTiltValue(mTilt);
        }

        Variable.getInstance(this).saveVariables(this);

        // unbind from service
        myLog.i("mLocationServiceBound " + mLocationServiceBound);
        // The flag guards unbindService, which throws for a connection that is not bound.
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

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        mapView.onDestroy();
        MapHandler.reset();
        // unregisterReceiver throws for a receiver that was never registered, hence the null
        // check.
        if (mScreenStateReceiver != null) {
            unregisterReceiver(mScreenStateReceiver);
        }
    }

    private String getStartTime() {
        // 24-hour format, unlike the sunrise output.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return formater.format(mStartTime);
    }

    /**
     * Elapsed whole minutes split into hours and minutes. Example: 125 minutes gives "2:05".
     */
    private String getTravelTime() {
        long trvlTimeMinutes = (System.currentTimeMillis() - mStartTime) / 60000;
        long l1 = (int)trvlTimeMinutes / 60;
        double d = ((double)trvlTimeMinutes / 60.0) - l1;
        int i2 = (int)(d * 60.0);
        return String.format("%d:%02d", l1, i2);
    }

    private double getAvgSpeed() {
        double result;
        long trvlTimeMillis = System.currentTimeMillis() - mStartTime;
        // mTrip->dist is in m, trvlTimeMillis in ms
        // to get km/h we have to * 3,6
        // mTrip->dist * 3600 / trvlTimeMillis = km/h
        if (trvlTimeMillis > 0) {
            // Example: 10,000 m in 3,600,000 ms gives 10 km/h, or about 6.21 mph when not metric.
            result = (gDistM * 3600.0) / trvlTimeMillis;
            if (!mbMetric) {
                result = result * 0.621371192;
            }
        } else {
            // A zero or negative elapsed time returns 0 instead of dividing by it.
            result = 0;
        }
        return result;
    }

    /**
     * Extends an existing route pln from its current end to endMarker. Only those two points are
     * sent to the router.
     */
    private void backgroundGHRouter( final EndMarker endMarker, final PathLayerNamed pln) {
        final boolean bNavigate=true;

        dismissPopfRouteTracking();

        if (mMapName.equalsIgnoreCase("world") || (ghWrapper.getVehicle() == 3) ) {
            // World map or sign mode can't be calculated by GH
            createBeeline(endMarker, pln);
            return;
        }

        toggleBotSheetWorks( getString(R.string.routcalcstarted), false, 0, true);

        // Start a separate thread to calculate GH-Router
        final int prevOrientation = getRequestedOrientation();
        // Locks orientation so a rotation does not recreate the activity while the background
        // calculation runs. Both result branches restore the previous value unless it was already
        // locked.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // are routelines with individual colors or one color for all?
        String sLineStyle = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_vtm_routeline), "2");
        myLog.i("sLineStyle " + sLineStyle);

        // Taken before the background calculation starts, so it measures the route without the new
        // leg.
        final double distOld = pln.calcDistMeter();
        myLog.i("distOld " + distOld);

        // make a route with only two points
        List<LatLongH> routePoints = new ArrayList<LatLongH>();
        routePoints.add(new LatLongH(pln.getEnd().getLatitude(), pln.getEnd().getLongitude()));
        routePoints.add(new LatLongH(endMarker.getLatitude(), endMarker.getLongitude()));

        final ScheduledExecutorService scheduler =
                Executors.newSingleThreadScheduledExecutor();

        final RunnableMultiPointGh runnableOnlyAdd = new RunnableMultiPointGh(this,
                ghWrapper,
                mMapName,
                routePoints,
                bNavigate);
        runnableOnlyAdd.setInfaRunnableGh( new RunnableMultiPointGh.InfaRunnableGh() {

            @Override
            public void result(ArrayList<LatLongH> latLongH, InstructionList mInstructionList, boolean success, String response) {
                // Only a non-empty point list counts as a result. The success flag is logged but
                // not checked.
                if(latLongH != null && latLongH.size() > 0) {
                    myLog.i("[3] success " + success + " LatLongs " + latLongH.size() +" distM: " + calcDistMeter(latLongH));
                    double distAdd = 0;

                    // distAdd is the sum of GraphHopper's instruction distances, not the
                    // point-to-point sum. It must be the same value passed as the ratio
                    // denominator below.
                    for (Instruction instruction : mInstructionList)
                    {
                        distAdd += instruction.getDistance();
                    }
                    myLog.i("distAdd " + distAdd);

                    List<RouteGeoPointH> mRoutePoints = new ArrayList<>();
                    // Keeps the existing route points first and appends the new leg, so the route
                    // is extended from its old end.
                    mRoutePoints.addAll(pln.getRoutePoints());

                    List<RouteGeoPointH> routepointsAdd = createRoutePointsFromInstructions( mInstructionList, distAdd);

                    mRoutePoints.addAll(routepointsAdd);

                    pln.setRoutePoints(mRoutePoints);
                    pln.addGhInstructions( Map3dActivity.this, mInstructionList);
                    // New points carry ratios relative to distAdd alone, so the layer is given the
                    // combined length of old route plus new leg.
                    pln.addjustDistanceRatios((distOld+distAdd));

                    myLog.i(pln.getName());

                    endMarker.setPln(pln);

                    // "1" means one style for all route lines; the default "2" keeps each line's
                    // own color.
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
                if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                    setRequestedOrientation(prevOrientation);
                }
            }

            @Override
            public void progress(int percent) {
            }
        });

        scheduler.execute(runnableOnlyAdd);
    }

    /**
     * Converts GraphHopper instructions into route points, one per instruction point. Each point's
     * label is the remaining distance to the end of its maneuver plus the next instruction's
     * description. Each point's ratio is the distance covered so far divided by distAdd. Example:
     * an instruction with segments of 100 m and 50 m labels its three points "150 m", "50 m" and
     * "0 m".
     */
    private List<RouteGeoPointH> createRoutePointsFromInstructions( final InstructionList mInstructionList, final double distAdd) {
        List<RouteGeoPointH> mRoutePoints = new ArrayList<>();
        double distAddAkt = 0.0;
        for (int i=0; i < mInstructionList.size(); i++){
            int numberOfPoints = mInstructionList.get(i).getPoints().getSize();
            PointList points = mInstructionList.get(i).getPoints();

            // get the sign and nextstreetname for translation of next description
            int instructionSign = 0;
            // The last instruction has no successor, so it gets the end text and sign 0. Every
            // other instruction announces the following one.
            String instructionNextStreet = getString(R.string.navigation_end);// on last instruction, there will be no next instruction
            if (i < mInstructionList.size()-1) {
                instructionNextStreet = com.nornerex.core.utils.Utils.getDirectionDescription(mInstructionList.get(i+1), this);
                instructionSign = mInstructionList.get(i+1).getSign();
            }
            double distFromEndOfManeuver = 0;
            // Pre-sums this instruction's segment lengths so the first point shows the full
            // maneuver length. The loop below subtracts it down to about 0 at the last point.
            for (int o=1; o<numberOfPoints; ++o) {
                distFromEndOfManeuver += com.nornerex.core.utils.Utils.getDistanceKm(
                        points.getLatitude(o),
                        points.getLongitude(o),
                        points.getLatitude(o-1),
                        points.getLongitude(o-1)) * 1000.0f;
            }
            // The gap between the previous instruction's last point and this instruction's first
            // point is counted toward the covered distance. The first point of the whole list
            // starts at 0.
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

    private PathLayerNamed createPathLayerFromInstructions(final InstructionList mInstructionList, final String routname, double distM) {

        // distM becomes the denominator of the points' distance ratios.
        List<RouteGeoPointH> mRoutePoints = createRoutePointsFromInstructions( mInstructionList, distM);

        return mapActions.createPathLayer(mRoutePoints, routname);
    }

    /**
     * Calculates a new route between the two markers and attaches the resulting layer to both.
     * When routing is impossible or fails, a beeline is drawn instead.
     */
    private void backgroundGHRouter(final StartMarker startMarker, final EndMarker endMarker, final String mroutname) {
        final boolean bNavigate = true;

        dismissPopfRouteTracking();
        if (mMapName.equalsIgnoreCase("world") ||  (ghWrapper.getVehicle()==3) ) {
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
                    // This path uses the sum of distances between the returned points as the route
                    // length and ratio denominator. The extension path uses instruction distances
                    // instead.
                    double mDistM = calcDistMeter(latLongH);
                    myLog.i("[2] success " + success + " LatLongs " + latLongH.size() +" distM: " +mDistM);

                    PathLayerNamed pln = createPathLayerFromInstructions( mInstructionList, mroutname, mDistM);
                    if (pln != null ) {

                        pln.setGhInstructions( Map3dActivity.this, mInstructionList);  // because we have pln now

                        startMarker.setPln(pln);
                        endMarker.setPln(pln);

                        if(sLineStyle.equalsIgnoreCase("1") ) {
                            // routenames are unique and only created when route is created
                            MapHandler.getInstance().setPathLayerGlobalStyle(pln);
                        }

                        initRouteTracking(pln);

                        toggleBotSheetWorks(com.nornerex.core.utils.Utils.formatDist(mDistM, mbMetric),
                                true, 4000, true);
                    } else {
                        toggleBotSheetWorks( getString(R.string.routcalcfailed), true, 4000, true);
                        // A missing layer is handled like a routing failure.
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

    }

    /**
     * Sums great-circle segment lengths in metres. A list with fewer than two points gives 0.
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


}
