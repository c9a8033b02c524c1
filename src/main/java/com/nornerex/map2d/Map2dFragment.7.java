package com.nornerex.map2d;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.CITY_CURSOR;
import com.nornerex.core.data.City;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.ui.GpsChartDlgFragment;
import com.nornerex.core.ui.RoutesMainActivity;
import com.nornerex.core.utils.LocationUtils;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.PopfGpsValues;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.core.views.PopfSpeedmeter;
import com.nornerex.map2d.data.PolylineNamed;
import com.nornerex.map2d.utils.MyLog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;

public class Map2dFragment extends Fragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    // Views
    MapView mapView;
    private PopfSpeedmeter mPopfSpeed;
    private PopfRouteTracking mPopfRouteTracking;
    private PopfGpsValues mPopfGpsValues;
    private Polyline mRouteDeviationPoli;

    // Logging
    final MyLog myLog = new MyLog(false);

    // Units
    private boolean gbMetric = true;
    private String mLastRouteName;

    // Graphics
    private final ArrayList<Layer> routeLayerGroup = new ArrayList<>();
    private Marker mNearestInstructionMarker;
    private Marker mNearestPlacemarkMarker;

    /**
     * A start of (0, 0) is treated as "no start set", as in handlePlacesActivityResult.
     */
    private double mStart_y = 0, mStart_x = 0, mStop_y = 0, mStop_x = 0;

    /**
     * The name "world" chooses the all-records cursor in launchPlacesActivity.
     */
    String mMapName = "world";  // default

    // Placemarks
    private final HashMap<String, PlaceMark> mPlaceMarks = new HashMap<>();
    private boolean mbRoutePlacemarksFound = false;

    /**
     * Registration happens in a field initializer so that it runs before the fragment is created,
     * as registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> mRoutesActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            // Add an ActivityResultCallback to handle the result
            new ActivityResultCallback<ActivityResult>() {

                @Override
                public void onActivityResult(ActivityResult result) {
                    handleRoutesActivityResult(result);
                }
            }
    );

    ActivityResultLauncher<Intent> mPlacesActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            // Add an ActivityResultCallback to handle the result
            new ActivityResultCallback<ActivityResult>() {

                @Override
                public void onActivityResult(ActivityResult result) {
                    handlePlacesActivityResult(result);
                }
            }
    );

    /**
     * Each call moves the panel through a cycle: nothing → speedmeter (returns 1) → GPS values
     * (returns 2) → nothing (returns 0). The route-tracking panel is closed before the speedmeter
     * is shown, because both use the bottom area.
     */
    public int initSpeedmeter() {
        if (mPopfGpsValues != null) {
            // close mPopfGpsValues first
            dismissPopfGpsValues();
            // The GPS values panel is checked first, so closing it ends the cycle without showing
            // the speedmeter again.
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
        GpsChartDlgFragment fra = new GpsChartDlgFragment();
        Bundle args = new Bundle();
        args.putBoolean("arg.show.velo", bShowSpeedFirst);
        args.putBoolean("arg.finish.me", false);
        fra.setArguments(args);
        fra.show(getChildFragmentManager(), GpsChartDlgFragment.class.getSimpleName());

    }

    private double getAvgSpeed(long traveltime, int distM) {
        double dres = 0;

        if (traveltime > 0) {
            // With the distance in meters and the time in milliseconds, m/ms times 3600 gives
            // km/h. For example, 10,000 m over 3,600,000 ms gives 10 km/h. A time of zero or less
            // returns 0 instead of dividing.
            dres = distM * 3600. / traveltime;
            if (!gbMetric) {
                // Converts km/h to mph when imperial units are selected.
                dres *= 0.621371192;  // mph
            }
        }

        return dres;
    }

    /**
     * returns Traveltime as h:mm
     *
     * @param traveltime Millisec.
     */
    private String getTravelTime(long traveltime) {
        // Minutes are split into hours and leftover minutes, so "minutes" holds whole hours and
        // "seconds" holds the remaining minutes. For example, 5,400,000 ms is 90 min, which gives
        // 1 and 30 and prints "1:30".
        traveltime = traveltime / 60000L; // min
        long minutes = (int) traveltime / 60;
        int seconds = (int) ((traveltime / 60. - minutes) * 60.);

        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Dismisses the speedmeter-fragment.
     */
    private void dismissPopfSpeed() {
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
        // The nearest-placemark marker belongs to the GPS values panel, so it is removed from the
        // map together with that panel.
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
        // The nearest-instruction marker and the deviation line only make sense while tracking, so
        // both are cleared when the panel closes.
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
        android.graphics.Bitmap returnedBitmap = android.graphics.Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(returnedBitmap);
        // Any foreground is drawn first and the map is drawn over it. White is used as the
        // background when there is no foreground.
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
        String mArg1ImageDescription = "";
        String mArg1UserComment = "";
        try {
            FileOutputStream out = new FileOutputStream(picFile);
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            // The JPEG must be fully written and closed before ExifInterface reopens the same path
            // to add attributes.
            ExifInterface ei = new ExifInterface(picFile.getPath());
            // The image description holds the total route length in whole meters.
            mArg1ImageDescription = String.valueOf((int) Utils.calcDistMeter((ArrayList<LatLongH>) lllh));
            ei.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, mArg1ImageDescription);

            // reduce points. Max. 1000 points for kml-string
            double tolerance = 30.;
            List<LatLongH> redLllh = Utils.reduceWithTolerance(lllh, tolerance);
            // Doubles the tolerance until at most 1000 points remain, trying 60, 120, 240, 480,
            // 960, 1920 and finally 3840. After 3840 the loop stops even if more than 1000 points
            // are left.
            while (redLllh.size() > 1000 && tolerance < 2000.) {
                tolerance *= 2.;
                redLllh = Utils.reduceWithTolerance(lllh, tolerance);
            }
            mArg1UserComment = Utils.llhToKmlString(redLllh, routeName, sInstructions);
            // The KML comment is only stored when it is shorter than 65536 characters. Otherwise
            // the JPEG keeps only the distance description.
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
        // A reversed copy is built, and the caller's list is left in its original order.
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
        for (int n = 0; n < routeLayerGroup.size(); n++) {
            routeLayerGroup.get(n).requestRedraw();
        }
    }

    /**
     * Returns the index of the nearest instruction ahead within 400 m, or -1
     */
    private int getNearestInstruction(PolylineNamed poly, Location loc) {
        LatLong latlong = new LatLong(loc.getLatitude(), loc.getLongitude());
        myLog.i(poly.getName());
        ArrayList<AlminavInstruction> alminavInstructions = poly.getAlminavInstructionList();
        if (alminavInstructions == null) {
            return -1;
        }
        int nres = 0;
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
            // Only instructions within ±45° of the device heading count as ahead. The bearing is
            // first brought into 0..360 to match Location.getBearing().
            bOk = (bearing > loc.getBearing() - 45F && bearing < loc.getBearing() + 45F);

            if (d < d_min && bOk) {
                d_min = d;
                nres = n;
            }

        }
        // If no instruction qualifies, d_min stays at Double.MAX_VALUE and -1 is returned. The
        // nres of 0 is only logged in that case.
        boolean gbInstructionFound = d_min < 400.; // meters
        if (alminavInstructions.size() > 0) {
            myLog.i(alminavInstructions.get(nres).getName() + " " + gbInstructionFound);

        }

        return gbInstructionFound ? nres : -1;
    }


    /**
     * create polyline
     */
    private PolylineNamed createPolyLine(String routeName, ArrayList<LatLongH> llh, ArrayList<AlminavInstruction> alminavInstructionList) {
        String sPrefColor;

        final int ROUTE_LINESTYLE_solid = 0;
        final int ROUTE_LINESTYLE_dash = 1;
        final int ROUTE_LINESTYLE_trans = 2;
        final int ROUTE_LINESTYLE_heading = 3;
        final int ROUTE_LINESTYLE_kmzdash = 4;


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Preferences are stored as strings and parsed to indices. The defaults are style 0
        // (solid) and color index 2.
        int selLine = Integer.parseInt(sharedPref.getString(getString(R.string.key_routeline), "0"));
        sPrefColor = sharedPref.getString(getString(R.string.key_routecolor), "2"); // next param is default color

        int selColor = Integer.parseInt(sPrefColor);
        String sColor = getResources().getStringArray(R.array.routecolors)[selColor];

        // The transparent style takes its color from routecolors_trans at the same index, so both
        // arrays must have the same length and order.
        Paint paint = com.nornerex.map2d.utils.Utils.createPaint(android.graphics.Color.parseColor(selLine == ROUTE_LINESTYLE_trans ? getResources().getStringArray(R.array.routecolors_trans)[selColor] : sColor), 1, Style.STROKE);

        // An unknown style value leaves a plain 1-pixel stroke.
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

            // The heading and KMZ styles keep the width of 1 from createPaint. They set the path
            // effect directly on the underlying Android paint.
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
        // Tapping the line is forwarded to handleRouteTap, and its return value tells mapsforge
        // whether the tap was consumed.
        polylineNamed.setInstructions(alminavInstructionList);
        return polylineNamed;
    }

    /**
     * Retrieve the route to display
     */
    private void handleRoutesActivityResult(ActivityResult result) {
        myLog.i(result.toString());
        if (result.getData() != null && result.getData().hasExtra("route.kmlstring")) {
            String kmlRoute = result.getData().getStringExtra("route.kmlstring");
            String routeName = result.getData().getStringExtra("route.name");
            String sInstructions = result.getData().getStringExtra("route.instructions");
            ArrayList<AlminavInstruction> alminavInstructionList = null;
            // Instructions passed as JSON take priority. If they are missing or fail to parse, the
            // instructions embedded in the KML are used.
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
                    // The start position comes from the first route point at the current zoom, so
                    // the route must contain at least one point.
                    saveStartPos(new MapPosition(lllh.get(0), mapView.getModel().mapViewPosition.getZoomLevel()));
                    loadRouteLll(lllh, true, false, alminavInstructionList);
                }

            } catch (IOException e) {
                e.printStackTrace();
                myLog.I(e.getMessage());
            }
        }

    }

    private void launchRoutesActivity() {
        // Location updates are turned off before leaving for another activity.
        LocationUtils.setRequestingLocationUpdates(getContext(), false);
        Intent intent = new Intent(getContext(), RoutesMainActivity.class);
        mRoutesActivity.launch(intent);
    }

    /**
     * Handles the result of the places activity
     */
    private void handlePlacesActivityResult(ActivityResult result) {
        myLog.i(result.toString());
        // Only the first matching extra is handled, in this order: destination, placemark name,
        // remove, restore, pois, cities, init, reset.
        if (result.getData() == null) {
            return;
        }

        if (result.getData().hasExtra("placemark.destination")) {
            // The center is read before setStopLatLon runs, so askForStartStop gets the view the
            // user had before the stop was set.
            LatLong llCenter = getCenter(); // remember center before start
            double[] dllStopPos = result.getData().getDoubleArrayExtra("placemark.destination");
            double latitude = dllStopPos[0];
            double longitude = dllStopPos[1];
            // A NaN coordinate means there is no usable destination, and the stop is left
            // unchanged.
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                setStopLatLon(new LatLong(latitude, longitude), false);
            }
            if (mStart_y == 0 && mStart_x == 0) {
                askForStartStop(llCenter);
            }
        } else if (result.getData().hasExtra("placemark.name")) {
            String kmlRoute = result.getData().getStringExtra("placemark.kmlstring");
            String routeName = result.getData().getStringExtra("placemark.name");
            // selected bookmark
            double[] dLatLong = result.getData().getDoubleArrayExtra("placemark.position");
            LatLong latlong2Set = new LatLong(dLatLong[0], dLatLong[1]);
            // Without a KML string the result is a plain placemark, so the map only moves to it.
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
                        loadRouteLll(poliRoute.getLatLongsH(), true, false, poliRoute.getAlminavInstructionList());
                        mLastRouteName = routeName;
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
            ArrayList<String> placemarkStrings = result.getData().getStringArrayListExtra("placemark.restore");
            Marker marker;
            boolean b;
            // Every existing marker is destroyed and removed from the map layers before the map is
            // cleared. This keeps restored placemarks from appearing twice.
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
            mPlaceMarks.clear();
            restorePlacemarks(placemarkStrings, null);
        } else if (result.getData().hasExtra("pois.add")) {
            String[] pois = result.getData().getStringArrayExtra("pois.add");
            myLog.i("pois " + pois.length);
            LatLong latlong2Set = null;
            int i;
            for (i = 0; i < pois.length; i++) {
                myLog.i(pois[i]);
                LatLong ll = createPlaceMark(pois[i]);
                if (latlong2Set == null) {
                    latlong2Set = ll;
                }
            }
            // After the loop, i equals pois.length. The toast therefore counts every entry passed
            // in, and the map centers on the first one that returned a position.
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
            String[] citiesArray = result.getData().getStringArrayExtra("cities.add");
            if (citiesArray != null) {
                // A malformed city entry is logged and skipped, and the other entries are still
                // added.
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
            // This is called even when no city could be parsed, in which case it receives an empty
            // list.
            addCitiesArray(cities);
        } else if (result.getData().hasExtra("init.poi.database")) {
            boolean bInit = result.getData().getBooleanExtra("init.poi.database", false);
            if (bInit) {
                // When the POI database has been initialized, the places activity is opened again.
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

    private void launchPlacesActivity() {
        LocationUtils.setRequestingLocationUpdates(getContext(), false);
        Intent intent = new Intent(getContext(), PlacesMainActivity2D.class);
        intent.putExtra("map.center", new double[]{getCenter().getLatitude(), getCenter().getLongitude()});
        // Placemarks are passed to the places activity as strings joined with "#".
        intent.putStringArrayListExtra("placemark.strings", com.nornerex.map2d.utils.Utils.writePlacemarks2StringArray(mPlaceMarks.values(), "#", null));
        intent.putExtra("arg.mapname", mMapName);
        // The world map queries all city records, and any other map queries only its tile.
        intent.putExtra("arg.cursortype", mMapName.equalsIgnoreCase("world") ? CITY_CURSOR.selectRecordsAll.name() : CITY_CURSOR.selectRecordsTile.name());
        intent.putExtra("route.placemarks.found", mbRoutePlacemarksFound);
        mPlacesActivity.launch(intent);
    }

}
