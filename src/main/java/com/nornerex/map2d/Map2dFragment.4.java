package com.nornerex.map2d;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.preference.PreferenceManager;

import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.data.TapRouteResult;
import com.nornerex.core.graphhopper.GhWrapper;
import com.nornerex.core.ui.BotDlgPlacemarkMenu;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.BopfWork;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.map2d.data.PolylineNamed;
import com.nornerex.map2d.utils.MyLog;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.FixedPixelCircle;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;

public class Map2dFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener{

    private final ArrayList<Layer> routeLayerGroup = new ArrayList<>();
    /**
     * Coordinates use x for longitude and y for latitude. A value of 0 means "not set": an end
     * counts as set only when both of its values are nonzero.
     */
    private double mStart_y = 0;
    private double mStart_x = 0;
    private double mStop_y = 0;
    private double mStop_x = 0;
    float mDensity;
    File mMapFolder;
    String mMapName = "world";
    private final HashMap<String, PlaceMark> mPlaceMarks = new HashMap<>();

    private void addRouteStop(LatLong latLong){
        PolylineNamed pln = getVisiblePolyline();
        ArrayList<LatLongH> lll = new ArrayList<>();
        if (pln != null)
            lll = pln.getLatLongsH();

        String vehicle = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("setting.vehicle", String.valueOf(1));
        // A straight beeline is used instead of graph routing when there is no graph, the "world"
        // map is loaded, or setting.vehicle is "3". The setting defaults to "1".
        if (ghWrapper == null || mMapName.equalsIgnoreCase("world")|| vehicle.equalsIgnoreCase(String.valueOf(3))){
            // The previous stop becomes the new start, so the added leg runs from the old stop to
            // the tapped point.
            mStart_x = mStop_x;
            mStart_y = mStop_y;
            mStop_x = latLong.longitude;
            mStop_y = latLong.latitude;
            // The current route's points are passed in, so the beeline leg is appended to them
            // rather than replacing the route.
            calcBeeline(lll);
        }
        else{
            mStart_x = mStop_x;
            mStart_y = mStop_y;
            myLog.i("mStart " + mStart_x + " " + mStart_y);
            // The point is snapped to the nearest graph edge so that routing begins on the
            // network.
            LatLongH snappedLL =  ghWrapper.getClosestEdge(latLong.latitude, latLong.longitude);
            mStop_x = snappedLL.longitude;
            mStop_y = snappedLL.latitude;
            myLog.i("mStop " + mStop_x + " " + mStop_y);
            calcGraph(lll, true).execute();
        }
    }

    private void setStartLatLon(LatLong latLong, boolean bZoom) {
        myLog.i(latLong.toString());
        // The marker radius is 8 px per density unit, so at density 2.0 it is 16 px on screen.
        float radius_px = 8*mDensity;

        String vehicle = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("setting.vehicle", String.valueOf(1));
        if (ghWrapper == null || mMapName.equalsIgnoreCase("world") || vehicle.equalsIgnoreCase(String.valueOf(3))){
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

                // A tap inside the marker opens the start/stop question. Taps outside it fall
                // through to the default handling.
                if (this.contains(layerXY, tapXY)) {
                    askForStartStop(tapLatLong);
                    return true;
                }
                else
                    return super.onTap(tapLatLong, layerXY, tapXY);
            }};
        mapView.getLayerManager().getLayers().add(circle, true);
        // The marker is tracked so the next removeGraphLayers call takes it off the map.
        routeLayerGroup.add(circle);

        myLog.i("mStop " + mStop_x + " " + mStop_y);
        // A route is calculated only once the other end is also set. Otherwise only the marker is
        // placed.
        if (mStop_y != 0 && mStop_x != 0){
            if (ghWrapper == null || mMapName.equalsIgnoreCase("world") || vehicle.equalsIgnoreCase(String.valueOf(3)))
                calcBeeline(null);
            else
                calcGraph(null, bZoom).execute();
        }
    }

    private void setStopLatLon(LatLong latLong, boolean bZoom) {
        myLog.i(latLong.toString());
        float radius_px = 8*mDensity;

        String vehicle = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("setting.vehicle", String.valueOf(1));
        if (ghWrapper == null || mMapName.equalsIgnoreCase("world") || vehicle.equalsIgnoreCase(String.valueOf(3))){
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
            if (ghWrapper == null || mMapName.equalsIgnoreCase("world") || vehicle.equalsIgnoreCase(String.valueOf(3)))
                calcBeeline(null);
            else
                calcGraph(null, bZoom).execute();
        }
    }

    void initGraphHopper(){
        if (mMapName.equalsIgnoreCase("world"))
            return;

        // The graph folder name is the map name with "3d-gh" appended, with no separator. For
        // example, folder "/maps" and map "alps" give "/maps/alps3d-gh".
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
        // initLoader reuses an existing loader with the same id instead of starting a new one.
        LoaderManager.getInstance(this).initLoader(12, args, mHopperLoaderCallbacks);
    }

    /**
     * The preference value is the zero-based index into R.array.render_themes. Resource names are
     * built from each entry: entry "X" looks up THEMENAME_X, RELPATH_X and icon_x. Returns null if
     * no entry has that index, the relative path does not split into exactly two parts, or the
     * file is missing under files/renderthemes.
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

            // Only the entry at the chosen index resolves a file. The other entries are only
            // checked and logged.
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
     * If one layer fails to be removed, the error is logged and the rest are still removed. The
     * list is always cleared afterwards.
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

    private void resetStartStop(){
        mStop_x = 0;
        mStop_y = 0;
        mStart_x = 0;
        mStart_y = 0;
    }

    /**
     * When lllh is non-null it is modified in place: the beeline points are appended to it.
     */
    private void calcBeeline(ArrayList<LatLongH> lllh){
        removeGraphLayers();
        mLastRouteName = "";

        float radius_px = 6*mDensity;
        FixedPixelCircle circleStart = new FixedPixelCircle(new LatLong(mStart_y, mStart_x), radius_px,
                com.nornerex.map2d.data.Const.FILL_GREEN, com.nornerex.map2d.data.Const.STROKE_BLACK);
        FixedPixelCircle circleStop = new FixedPixelCircle(new LatLongH(mStop_y, mStop_x), radius_px,
                com.nornerex.map2d.data.Const.FILL_BLUE, com.nornerex.map2d.data.Const.STROKE_BLACK);

        // The endpoint markers are tracked so the next route change removes them.
        routeLayerGroup.add(circleStart);
        routeLayerGroup.add(circleStop);

        ArrayList<LatLongH> lll = Utils.createBeeline(new LatLongH(mStart_y, mStart_x), new LatLongH(mStop_y, mStop_x));
        if (lllh != null) {
            // append the beeline to the existing route
            lllh.addAll(lll);
            loadRouteLll(lllh, true, false, null);
        }
        else
            loadRouteLll(lll, true, false, null);
    }

    /**
     * Returns null when there is no graph. The shown callers only reach this with ghWrapper set.
     */
    private BackgroundGraphHopper calcGraph(ArrayList<LatLongH> lllh, boolean routeZoom){
        if (ghWrapper == null){
            Toast.makeText(getContext(), getString(R.string.graph_not_complete), Toast.LENGTH_LONG).show();
            return null;
        }

        mLastRouteName = "";
        PolylineNamed polyline = getVisiblePolyline();
        // The instruction list is read before removeGraphLayers clears the route layers.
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

        // The progress sheet is cancelable and is shown before the background calculation is
        // returned to the caller to execute.
        toggleBotSheetWorks(getString(R.string.routcalcstarted), false, 0, true);
        return new BackgroundGraphHopper(getActivity(), mStart_y, mStart_x, mStop_y, mStop_x, lllh, routeZoom, true, progRoute);
    }

    private boolean handleRouteTap(LatLong latLong){
        PolylineNamed pln = getVisiblePolyline();
        byte zoom = mapView.getModel().mapViewPosition.getZoomLevel();

        if (pln != null){
            List<LatLongH> latLongList = pln.getLatLongsH();
            TapRouteResult trr = getTapDistance(latLong, latLongList);
            if (trr != null){
                // tolerance doubles with every zoom level out
                double meters_pixel = 20 - zoom;
                double meters_tolerance = Math.pow(2, meters_pixel);
                if (trr.deviation_meters < meters_tolerance){
                    if (mPopfRouteTracking != null){
                        mapView.setCenter(latLong);
                        mPopfRouteTracking.setRoutePoint(trr.route_point$);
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
     * Scans every segment for the point closest to the tap. An empty list gives null. A single
     * point gives Integer.MAX_VALUE as the distance, the first point as the result, and index 0.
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
            // The distance is truncated to whole meters.
            int distance = (int)(Utils.getDistanceKm(lll.latitude, lll.longitude, tap.latitude, tap.longitude) * 1000);

            // This running sum covers every segment scanned so far, so after the loop it is the
            // total route length in meters.
            distance_from_start_lastsegment += (Utils.getDistanceKm(listLatLong.get(i).latitude,
                    listLatLong.get(i).longitude, listLatLong.get(i-1).latitude, listLatLong.get(i-1).longitude)) * 1000;
            // With a strict less-than, a tie keeps the earlier segment. The index saved is the end
            // point of the nearest segment. The snapshot is the route length through the end of
            // that segment.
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
     * Switches an open work sheet to determinate progress. If no sheet is shown, nothing happens.
     */
    private void setBotSheetWorksProgress(int progress){
        BopfWork bopfWork = (BopfWork)getChildFragmentManager().findFragmentByTag(BopfWork.class.getSimpleName());
        if (bopfWork != null){
            bopfWork.setIndeterminate(false);
            bopfWork.setProgress(progress);
        }
    }

    /**
     * hide=true fills the bar to 100 and dismisses after the given delay, and does nothing if no
     * sheet is shown. hide=false creates the sheet only once, identified by its tag, so
     * bCancelable applies only when it is created. Later calls only replace the message.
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
        // Elevation is read from height data in the map folder and truncated to an int.
        args.putInt("arg.poi.altitude", (int)Utils.getHgtElevation(new LatLong(tapLatLong.getLatitude(), tapLatLong.getLongitude()), mMapFolder.getPath()));
        // "Add stop" is offered only when both start and stop are set.
        args.putBoolean("arg.poi.addstop", mStart_y != 0 && mStart_x != 0 && mStop_y != 0 && mStop_x != 0);
        args.putInt("arg.poi.drawable.id", -1);
        args.putBoolean("arg.poi.add.placemark", true);
        args.putBoolean("arg.poi.start.set", mStart_y != 0 && mStart_x != 0);
        args.putBoolean("arg.poi.stop.set", mStop_y != 0 && mStop_x != 0);
        // The list flag is put only when placemarks exist; otherwise the key is absent.
        if (mPlaceMarks.values().size() > 0)
            args.putBoolean("arg.poi.placemark.list", true);
        botDlgPlacemarkMenu.setArguments(args);
        botDlgPlacemarkMenu.setInfaPlaceMark(infaPlaceMark);
        botDlgPlacemarkMenu.show(getChildFragmentManager(), BotDlgPlacemarkMenu.class.getSimpleName());
    }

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
                // Placemarks are keyed as "dbName.dbId". put replaces the existing entry, and a
                // non-null return means one was already stored.
                String key = String.format("%s%s%s", placeMark.dbName, ".", placeMark.dbId);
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

    final MyLog myLog = new MyLog(false);
    MapView mapView;
    private PopfRouteTracking mPopfRouteTracking;

    private String mLastRouteName;
    GhWrapper ghWrapper;
}
