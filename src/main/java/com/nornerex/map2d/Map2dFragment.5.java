package com.nornerex.map2d;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.HgtReader;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.graphhopper.GhWrapper;
import com.nornerex.core.ui.BotDlgRecalcRoute;
import com.nornerex.core.ui.BotDlgRouteGradient;
import com.nornerex.core.ui.BotDlgRouteMenu;
import com.nornerex.core.ui.ChartRouteAltitudeDlgFragment;
import com.nornerex.core.ui.DlgFragmentSaveRoute;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.LocationUtils;
import com.nornerex.core.utils.PoiQuery;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.PopfGpsValues;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.core.views.PopfSpeedmeter;
import com.nornerex.map2d.data.PolylineNamed;
import com.nornerex.map2d.utils.MyLog;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;

/**
 * Map fragment that draws route layers over a mapsforge MapView, follows GPS fixes and opens the
 * route dialogs. It listens for shared preference changes.
 */
public class Map2dFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private boolean gbMetric = true;

    private PopfGpsValues mPopfGpsValues;
    private PopfSpeedmeter mPopfSpeed;
    private Drawable mDrawableGpsArrow;
    private Drawable mDrawableGpsHaircoss;

    GhWrapper ghWrapper;

    final MyLog myLog = new MyLog(false);

    private final ArrayList<Layer> routeLayerGroup = new ArrayList<>();
    String mMapName = "world";
    private String mLastRouteName;
    private Polyline mRouteDeviationPoli;
    private Marker mNearestInstructionMarker;
    private Marker mNearestPlacemarkMarker;
    private PopfRouteTracking mPopfRouteTracking;

    CoordinatorLayout mRootView;
    MapView mapView;
    File mMapFolder;
    boolean mbBike = true;

    public interface InfaUpgrade {
        void upgrade();
        void startDownload();
    }

    InfaUpgrade mInfaUpgrade;

    interface InfaSpeedmeterMode {
        void setMode(int mode);
    }

    InfaSpeedmeterMode mInfaSpeedmeterMode;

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
        // Follow is reported as on exactly while the tracking popup exists.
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
        String routeName;

        LatLong latLong = getCenter();
        String poisTableName = Utils.getTileName(latLong.latitude, latLong.longitude);
        String poisDbName = String.format("%s_%s", "pois", poisTableName);
        // If the tile's POI database exists, it builds the name. Otherwise the name is "_route_"
        // plus an English-locale MMdd_HHmmss stamp.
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

    private void onRouteItemSelected(int itemId, PolylineNamed pln) {
        ArrayList<LatLongH> latLongsH = pln.getLatLongsH();
        if (itemId == R.id.menu_save) {
            prepareSaveRoute(pln);
        } else if (itemId == R.id.menu_remove) {
            // Removing a route also ends tracking and clears the start and stop points.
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
            // Tracking is stopped before recalculation, so it does not follow the old route.
            dismissPopfRouteTracking();
            askForRecalcRoute(latLongsH, pln.calcDistMeter());
        }
    }

    private void askForRecalcRoute(final ArrayList<LatLongH> lllh, double routDistanceM) {

        final BotDlgRecalcRoute botDlgRecalcRoute123 = new BotDlgRecalcRoute(getContext(), mMapName, ghWrapper != null, routDistanceM);
        BotDlgRecalcRoute.InfaRecalcRoute infaRecalcRoute = new BotDlgRecalcRoute.InfaRecalcRoute() {
            @Override public void recalc(int segments) {
                // Without a GhWrapper, or with vehicle 3, the simple recalcRoute overload runs and
                // the segment count is ignored.
                if (ghWrapper == null || ghWrapper.getVehicle() == 3) {
                    recalcRoute(lllh);
                } else {
                    toggleBotSheetWorks(getString(R.string.routcalcstarted), false, 0, true);
                    // The requested orientation is read before the work starts and passed along to
                    // recalcRoute.
                    final int origOrientation = requireActivity().getRequestedOrientation();
                    // Starts with empty point and instruction accumulators at index 0, split into
                    // the chosen number of segments.
                    recalcRoute(lllh, new ArrayList<LatLongH>(), new ArrayList<AlminavInstruction>(), 0, segments, origOrientation);
                }

            }
        };
        botDlgRecalcRoute123.setInfaRecalcRoute(infaRecalcRoute);
        botDlgRecalcRoute123.show();
    }

    /**
     * Overwrites h only where the hgt file for mMapName has a reading. Points without data keep
     * their old height. The list must not be empty, because get(0) is read first.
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
     * Adds every file in files/land_polygons as an extra map data store. A file that fails to open
     * is logged and skipped, so the rest still load.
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
        myLog.i(location.toString());

        LatLong gpsPos1 = new LatLong(location.getLatitude(), location.getLongitude());
        mapView.getModel().mapViewPosition.animateTo(gpsPos1);
        ImageView ivhaircross = mRootView.findViewById(R.id.ivhaircross);

        // With a bearing, the arrow turns from its current angle to the bearing over 250 ms.
        // Without one, the crosshair is shown and the rotation is left unchanged.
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
                // Converts m/s to km/h (×3.6) or mph (×2.2369). For example, 10 m/s shows as 36
                // km/h or about 22.4 mph.
                float curSpeed = gbMetric ? speedMps * 3.6f : (float) (speedMps * 2.236936231941425);

                mPopfSpeed.setSpeed(curSpeed, Utils.formatDistM(altitudeMeters, gbMetric), getTravelTime(travelTime), Utils.formatDist(distM, gbMetric));
            }
            // The average speed is refreshed on every fix, even when the fix carries no current
            // speed.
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
        // The marker is created once, on the first tracked fix, and added hidden. Later fixes only
        // move it and toggle its visibility.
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
        // -1 means there is no visible route or no nearest instruction. The marker is then hidden,
        // and the popup still receives a null instruction and -1.
        if (nearestInst > -1) {
            // Once an instruction is found, the deviation line is emptied and redrawn.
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

        // Created once, like the instruction marker, and kept hidden until a placemark name is
        // shown.
        if (mNearestPlacemarkMarker == null) {
            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(getContext(), R.drawable.blue_circle_32));
            mNearestPlacemarkMarker = new Marker(getCenter(), bitmap, 0, 0);
            mapView.getLayerManager().getLayers().add(mNearestPlacemarkMarker);
            mNearestPlacemarkMarker.setVisible(false);
        }


        // The placemark is searched around the map center, not the raw fix.
        LatLong gpsPos1 = getCenter();
        String poisTableName = Utils.getTileName(gpsPos1.latitude, gpsPos1.longitude);
        String poisDbName = String.format("%s_%s", "pois", poisTableName);
        PlaceMark placeMark = null;
        // Each tile has its own "pois_<tile>" database. If it is missing, only the plain GPS
        // values are shown.
        if (getContext().getDatabasePath(poisDbName).exists()) {
            PoiQuery mPoiQuery = new PoiQuery(getContext(), poisTableName);
            placeMark = mPoiQuery.getNearestPlacemark(getContext(), gpsPos1);
            mPoiQuery.close();
        }

        if (placeMark != null) {
            // setValues reports whether the placemark name is shown, and the marker's visibility
            // follows that result.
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

        final ArrayList lllh = pln.getLatLongsH();
        // Location updates are switched off before the map is zoomed to the route for saving.
        LocationUtils.setRequestingLocationUpdates(getContext(), false);
        zoomToRoute(lllh);
        mapView.invalidate();

        final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyyMMdd");

        final String[] routeName = new String[1];// ulozi to do primitivniho pole, ktere je finalni
        String sInstructions = null;
        try {
            // If the JSON conversion fails, the route is still saved, just without instructions.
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
                // If the background step produced a null or empty name, it falls back to "trip_"
                // plus an eight-digit yyyyMMdd stamp.
                if (TextUtils.isEmpty(routeName[0])) {
                    routeName[0] = "trip_"+ TIME_FORMAT.format(System.currentTimeMillis());
                }
                toggleBotSheetWorks(getString(R.string.save_routes), true, 0, false);
                callDlgSaveRoute(lllh, routeName[0], finalSInstructions);
            }

        };
        // routeName[0] is written in doInBackground and read in onPostExecute. This order is why a
        // one-slot array is shared instead of a local variable.
        new BackgroundTask(getActivity(), infaBackgroundTask) {
            @Override public void doInBackground() {
                super.doInBackground();
                // A new dated name is generated when there is no last route name or it starts with
                // "trk_". Otherwise the last name is reused. createRoutePreview must use the same
                // name that callDlgSaveRoute later receives, because the cached jpg is looked up
                // by it.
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

        myLog.i("routeName " + routeName);
        myLog.i("sInstructions " + sInstructions);

        final String sDefaultRouteFolder = getContext().getFilesDir().getPath() + File.separator + "routes";
        // mkdir creates the routes folder on the first save. If the folder already exists, nothing
        // changes.
        new File(sDefaultRouteFolder).mkdir();


        DlgFragmentSaveRoute dlgFragmentSaveRoute = new DlgFragmentSaveRoute();

        Bundle args = new Bundle();
        args.putString("extra.kmlString", Utils.llhToKmlString(lllh, routeName, sInstructions));
        // The instructions extra is added only when the route has instructions.
        if (sInstructions != null) {
            args.putString("extra.instructions", sInstructions);
        }
        args.putString("extra.routeName", routeName);
        args.putString("extra.routeFolder", sDefaultRouteFolder);
        args.putBoolean("extra.b.bike", mbBike);

        dlgFragmentSaveRoute.setArguments(args);

        DlgFragmentSaveRoute.InfaSaveRoute infaSaveRoute = new DlgFragmentSaveRoute.InfaSaveRoute() {
            @Override
            public void save(String routeName2) {

                String longMessage = getString(R.string.route_saved, routeName2, sDefaultRouteFolder);
                Toast.makeText(getContext(), longMessage, Toast.LENGTH_LONG).show();

                // Removes ".kml", ".KML", ".gpx" and ".GPX" wherever they occur, not only at the
                // end. "route.kml" becomes "route". Mixed-case forms such as ".Kml" are left as
                // they are.
                final String shorterFileName = routeName2.replace(".kml", "").replace(".kml".toUpperCase(), "").replace(".gpx".toUpperCase(), "").replace(".gpx", "");
                myLog.i(shorterFileName);

                mLastRouteName = shorterFileName;
                // The preview is found by the old name, because the jpg in the cache dir was
                // written under it. The new name is only passed on to copyPreviewImage.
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

        // The cache file is "<oldRouteName>.jpg". If it is missing, no dialog appears and only a
        // log line is written.
        String jpgFileName = String.format("%s%s", oldRouteName, ".jpg");
        File mImgFile = new File(getContext().getCacheDir(), jpgFileName);
        if (mImgFile.exists()) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
            options.inDither = true;
            // Sample size 2 halves each side, so a 1000×800 jpg decodes to 500×400. RGB_565 uses 2
            // bytes per pixel.
            options.inSampleSize = 2;

            android.graphics.Bitmap myBitmap = BitmapFactory.decodeFile(mImgFile.getAbsolutePath(), options);
            ImageView myImage = new ImageView(getContext());
            // If decoding fails, no dialog is shown.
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
        if (mapView == null) {
            myLog.I("mapView = null");
            return;
        }
        // An empty list returns here, before get(0) is reached.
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
        // The dimension is null before the view has been measured. In that case the map is left
        // where it is.
        if (dimension == null) {
            myLog.I("mapView.getModel().mapViewDimension.getDimension() = null");
            return;
        }

        byte zoomLevel = LatLongUtils.zoomForBounds(dimension, boundingBox, mapView.getModel().displayModel.getTileSize());
        // Zoom is capped at 20, because a very short or single-point route gives a tiny bounding
        // box. At zoom 0 or below, only the center is moved and the current zoom is kept.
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
     * Returns the first PolylineNamed in routeLayerGroup, or null if the group holds none.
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
                // New altitudes are applied only if a route layer is still visible when the chart
                // dialog calls back.
                if (pln != null) {
                    pln.refreshAltitude(newAltitudes);
                }
            }
        };

        chartRouteAltitudeDlgFragment.setInfaRouteAltitude(infaRouteAltitude);
        chartRouteAltitudeDlgFragment.show(getChildFragmentManager(), ChartRouteAltitudeDlgFragment.class.getSimpleName());

    }

}
