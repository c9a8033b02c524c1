/*
 * Wires the map screen's side-bar buttons, zoom buttons and route loading to the hosting
 * Map3dActivity and the MapHandler singleton, and adds route path layers to the VTM map. A route
 * is loaded in a few steps. loadRoute turns file names into Files, and loadRouteBackground parses
 * them on a BackgroundTask. On completion, createPathLayer builds the layer, adds it at the bottom
 * of the map's layer list and hands it to the activity's listener. Route colours rotate through
 * Const.ROUTE_COLORS using mLastRouteColor, which resetRouteColor rewinds. getTapDistance and
 * TapRouteResult relate a tapped position to a route's points for the activity's tap handling.
 */
package com.nornerex.vtm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;

import com.nornerex.core.charts.ValueLineChart;
import com.nornerex.core.charts.ValueLinePoint;
import com.nornerex.core.charts.ValueLineSeries;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.vtm.data.MyMarkerInterface;
import com.nornerex.vtm.data.PathLayerNamed;
import com.nornerex.vtm.data.RouteGeoPointH;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;

/**
 * Holds the activity, map view, looked-up buttons and unit setting, all fixed at construction;
 * only mLastRouteColor and mMapVariant are mutable.
 */
public class MapActions {

    /**
     * Callback given to MapHandler.createPathLayer so that a gesture on a route layer can be
     * forwarded with that route's name.
     */
    public interface OnTapRouteListener {
        public boolean onGesture(Gesture g, MotionEvent e);
    }

    private final Map3dActivity mapActivity;
    private final MapView mapView;
    private final View coordinator;
    private final FloatingActionButton navigationBtn;
    private final FloatingActionButton routesBtn;
    private final FloatingActionButton controlBtnUp;
    private final FloatingActionButton controlBtnDown;
    private final FloatingActionButton zoomInBtn;
    private final FloatingActionButton zoomOutBtn;
    private final ViewGroup sideBarMenuVP;
    private final String mMapFolderPath;
    private final Map3dActivity.SelectRouteListener selectRouteListener;
    private final boolean mbMetric;
    /**
     * Read once in the constructor; the zoom handlers compare it against topotiles to decide
     * whether the bitmap zoom ceiling applies.
     */
    Variable.MapVariant mMapVariant;
    private final MyLog myLog = new MyLog(false);

    private final int firstRouteColorNumber = 0;
    /**
     * Index of the next colour getRouteColor will hand out, starting at firstRouteColorNumber.
     */
    private int mLastRouteColor = firstRouteColorNumber;

    /**
     * The context must be a Map3dActivity, or the cast below throws ClassCastException; it must
     * also already contain the referenced views.
     */
    MapActions(final Activity context, final MapView mapView, View coordinator,
               final Map3dActivity.SelectRouteListener selectRouteListener) {
        mapActivity = (Map3dActivity) context;
        this.mapView = mapView;
        this.coordinator = coordinator;
        navigationBtn = context.findViewById(R.id.map_nav_fab);
        routesBtn = context.findViewById(R.id.map_routes_fab);
        controlBtnUp = context.findViewById(R.id.map_sidebar_control_up_fab);
        controlBtnDown = context.findViewById(R.id.map_sidebar_control_down_fab);
        zoomInBtn = context.findViewById(R.id.map_zoom_in_fab);
        zoomOutBtn = context.findViewById(R.id.map_zoom_out_fab);
        sideBarMenuVP = context.findViewById(R.id.map_sidebar_menu_layout);
        // Folder under the app's private files directory that refreshEle_from_hgt passes to the
        // hgt elevation lookup.
        mMapFolderPath = context.getFilesDir().getPath() + File.separator + "almimaps_smalltiles";
        // Both init methods set listeners on the button fields, so they must run after every
        // findViewById above.
        initControlBtnHandler();
        initZoomControlHandler();
        // Turns off rotation gestures, so the map stays north-up.
        mapView.map().getEventLayer().enableRotation(false);
        this.selectRouteListener = selectRouteListener;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Metric is the default; only a stored true for the imperial key switches the chart unit
        // to feet.
        mbMetric = !pref.getBoolean("setting.imperial.units", false);
        mMapVariant = Variable.getInstance(mapActivity).getMapVariant();
    }

    private void initControlBtnHandler() {
        myLog.i("");
        controlBtnUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Applies the slide-in layout animation to the side bar before its buttons become
                // visible.
                LayoutAnimationController anim = AnimationUtils.loadLayoutAnimation(mapActivity,R.anim.layout_slide_in_right);
                sideBarMenuVP.setLayoutAnimation(anim);
                sideBarMenuVP.findViewById(R.id.map_zoom_out_fab).setVisibility(View.VISIBLE);
                sideBarMenuVP.findViewById(R.id.map_zoom_in_fab).setVisibility(View.VISIBLE);
                sideBarMenuVP.findViewById(R.id.map_sidebar_control_down_fab).setVisibility(View.VISIBLE);
                sideBarMenuVP.findViewById(R.id.map_nav_fab).setVisibility(View.VISIBLE);
                sideBarMenuVP.findViewById(R.id.map_routes_fab).setVisibility(View.VISIBLE);
                // The up button is hidden while the expanded buttons show; the down handler
                // reverses this.
                controlBtnUp.setVisibility(View.INVISIBLE);
                sideBarMenuVP.requestLayout();
            }
        });
        controlBtnDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // GONE rather than INVISIBLE, so the collapsed buttons take no layout space.
                sideBarMenuVP.findViewById(R.id.map_zoom_out_fab).setVisibility(View.GONE);
                sideBarMenuVP.findViewById(R.id.map_zoom_in_fab).setVisibility(View.GONE);
                sideBarMenuVP.findViewById(R.id.map_sidebar_control_down_fab).setVisibility(View.GONE);
                sideBarMenuVP.findViewById(R.id.map_nav_fab).setVisibility(View.GONE);
                sideBarMenuVP.findViewById(R.id.map_routes_fab).setVisibility(View.GONE);
                controlBtnUp.setVisibility(View.VISIBLE);
            }
        });
        navigationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start or stop selection is offered for the current map centre, not the device
                // position.
                GeoPoint centerPos = mapView.map().getMapPosition().getGeoPoint();
                mapActivity.askForStartStop(centerPos);
            }
        });
        routesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapActivity.showBottomVisibleRoutes();
            }
        });
    }

    private void initZoomControlHandler() {
        zoomInBtn.setImageResource(R.drawable.ic_add_white_24dp);
        zoomOutBtn.setImageResource(R.drawable.ic_minus_white_24dp);

        zoomInBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Defaults to the current zoom, so when zooming is blocked the activity is told
                // the unchanged level.
                int newZoomLevel = mapView.map().getMapPosition().zoomLevel;
                int maxBitmapLayerZoom = MapHandler.getInstance().getBitmapLayerMaxZoom();
                // For the topotiles variant with a known bitmap ceiling, zoom-in stops at that
                // level. For example, with a ceiling of 16 at zoom 16, the button is disabled and
                // 16 is posted.
                if (maxBitmapLayerZoom > 0 && mMapVariant.equals(Variable.MapVariant.topotiles)
                        && mapView.map().getMapPosition().zoomLevel >= maxBitmapLayerZoom) {
                    zoomInBtn.setEnabled(false);
                } else {
                    newZoomLevel = doZoom(true);
                }
                mapActivity.postZoomIn(newZoomLevel);
            }
        });
        zoomOutBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int maxBitmapLayerZoom = MapHandler.getInstance().getBitmapLayerMaxZoom();
                if (maxBitmapLayerZoom > 0 && mMapVariant.equals(Variable.MapVariant.topotiles)
                        && mapView.map().getMapPosition().zoomLevel <= maxBitmapLayerZoom) {
                    // Dropping back to or below the bitmap ceiling re-enables the zoom-in button
                    // that the zoom-in handler may have disabled.
                    zoomInBtn.setEnabled(true);
                }

                int newZoomLevel = doZoom(false);
                mapActivity.postZoomOut(newZoomLevel);
            }
        });
    }

    /**
     * Moves the map one whole zoom level up or down by editing a copy of the current MapPosition
     * and setting it back. It then asks MapHandler to switch layers for the new level and returns
     * the resulting level.
     */
    private int doZoom(boolean zoomIn) {
        MapPosition newPos = mapView.map().getMapPosition();
        int newZoomLevel = newPos.getZoomLevel();
        myLog.i("Zoom from " + newPos.getZoomLevel() +  " scale=" + newPos.getScale());
        if (zoomIn) {
                newZoomLevel++;
                newPos.setZoomLevel(newZoomLevel);
        } else {
                newZoomLevel--;
                newPos.setZoomLevel(newZoomLevel);
        }
        myLog.i("Zoom to " + newPos.getZoomLevel());
        mapView.map().setMapPosition(newPos);
        MapHandler.getInstance().switchLayers();
        // Returns the level read back from the position, which is what both handlers post to the
        // activity.
        return newPos.getZoomLevel();
    }


    private void log(String s) {
        myLog.i(s);
    }

    /**
     * Logs the message and shows it as a short toast; a failure to show the toast is printed
     * rather than thrown.
     */
    private void logUser(String msg) {
        myLog.i(msg);
        try {
            Toast.makeText(mapActivity, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetRouteColor() {
        mLastRouteColor = firstRouteColorNumber;
    }

    /**
     * Hands out colours in round-robin order. With three colours the calls return indices 0, 1, 2,
     * then wrap to 0, because the index is reset once it reaches the array length.
     */
    int getRouteColor() {
        if (mLastRouteColor >= Const.ROUTE_COLORS.length) {
            mLastRouteColor = firstRouteColorNumber;
        }
        return Const.ROUTE_COLORS[mLastRouteColor++];
    }

    /**
     * Builds one File per name inside folderName and loads them together in the background. A
     * single name whose route is already on the map only triggers a notice.
     */
    void loadRoute(List<String> names, final String folderName,
                   final Map3dActivity.LoadRouteListener listener) {
        myLog.i("folderName " + folderName);
        HashMap<String, PathLayerNamed> pl_model = getPathLayerHashMap();
        // Strips upper- and lower-case .gpx and .kml extensions from the first name, so
        // "Trail.GPX" becomes "Trail".
        String name = names.get(0)
                .replace(".gpx".toUpperCase(), "")
                .replace(".gpx","")
                .replace(".kml".toUpperCase(), "")
                .replace(".kml","");
        // The duplicate check runs only for a single file. It matches either the stripped name or
        // its lower-case form against the layer names from getPathLayerHashMap, so "Trail" also
        // finds a layer named "trail".
        if (names.size() == 1) {
            //check if routeName is already applied
            boolean found = pl_model.containsKey(name) || pl_model.containsKey(name.toLowerCase());
            if (found) {
                Snackbar.make(coordinator, mapActivity.getString(R.string.route_on_map, names.get(0)),
                        Snackbar.LENGTH_LONG).show();
                return;
            }
        }

        List<File> files = new ArrayList<>();
        for (int i=0; i < names.size(); i++) {
            myLog.i(names.get(i));
            files.add(new File(folderName, names.get(i)));
        }
        // With an empty names list, names.get(0) above has already thrown, so this guard only
        // skips the load when the loop added nothing.
        if (files.isEmpty() == false) {
            loadRouteBackground(files, listener);
        }
    }
    /**
     * Replaces the chart's series with one point per route point, using the point's h value as the
     * y value, in list order.
     */
    void loadRouteChartData(final ValueLineChart lineChart, final List<RouteGeoPointH> geoPointHList) {
        lineChart.getDataSeries().clear();
        ValueLineSeries series = new ValueLineSeries();
        int maxHeight = Integer.MIN_VALUE;
        for (int i = 0, ilen = geoPointHList.size(); i < ilen; i++) {
            series.addPoint(new ValueLinePoint((float) geoPointHList.get(i).h));
            if (maxHeight < geoPointHList.get(i).h) {
                maxHeight = (int) geoPointHList.get(i).h;
            }
        }
        series.setColor(mapActivity.getColor(android.R.color.holo_green_light));
        lineChart.addSeries(series);
        lineChart.setLegendTitle(null);
        // Only the unit label depends on the setting; the plotted heights are not converted.
        String legendstr = (!mbMetric) ? "ft": "m";
        lineChart.setLegendText(null);
        lineChart.setIndicatorTextUnit(legendstr);
    }

    /**
     * Reports whether the POI layer already has a marker with exactly this database name and id.
     * It returns false when there is no POI layer or no match.
     */
    boolean checkPoiMarker(String dbName, String dbId) {
        myLog.i(dbName + " " + dbId);
        ItemizedLayer poiLayer = MapHandler.getInstance().getPoiLayer();
        if (poiLayer == null) {
            return false;
        }
        for (MarkerInterface markerInterface : poiLayer.getItemList()) {
            // Assumes every item in the POI layer is a MyMarkerInterface; any other marker type
            // would throw ClassCastException here.
            MyMarkerInterface poiMarker = (MyMarkerInterface) markerInterface;
            if (poiMarker.getDbName().equals(dbName) && poiMarker.getDbId().equals(dbId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Snapshot of the map's route layers keyed by name; if two layers share a name, the one later
     * in layer order replaces the earlier.
     */
    HashMap<String, PathLayerNamed> getPathLayerHashMap() {
        HashMap<String, PathLayerNamed> hashMap = new HashMap<>();
        for (Layer layer : mapView.map().layers()) {
            if (layer instanceof PathLayerNamed) {
                myLog.i(((PathLayerNamed) layer).getName() + " simple:" + ((PathLayerNamed) layer).hasSimpleInstructions());
                hashMap.put(((PathLayerNamed) layer).getName(), (PathLayerNamed) layer);
            }
        }
        return hashMap;
    }


    /**
     * Parses the files off the UI thread and, on completion, builds and publishes one path layer
     * named after the first file. The one-element errorFlag array and the two final lists let the
     * anonymous task write results that onPostExecute reads.
     */
    private void loadRouteBackground(final List<File> files,
                                     final Map3dActivity.LoadRouteListener listener) {
        myLog.i(String.valueOf(files.size()));
        // Indefinite progress snackbar showing the first file name; onPostExecute dismisses it
        // whether loading failed or not.
        final Snackbar snackProgress = Snackbar.make(coordinator,
                                            mapActivity.getString(R.string.routes),
                                            Snackbar.LENGTH_INDEFINITE);
        snackProgress.setText(files.get(0).getName());
        snackProgress.show();
        final boolean errorFlag[] = { false };
        final List<RouteGeoPointH> geoPointHList = new ArrayList<>();
        final ArrayList<AlminavInstruction> instructions = new ArrayList<>();
        new BackgroundTask(mapActivity, new BackgroundTask.InfaBackgroundTask() {
            @Override
            public void onPostExecute() {
                snackProgress.dismiss();
                if (errorFlag[0]) {
                    Toast.makeText(mapActivity,
                            mapActivity.getString(R.string.routeloadfailed, files.get(0).getPath()),
                            Toast.LENGTH_LONG).show();
                } else if (geoPointHList.isEmpty() == false) {
                    myLog.i("route size " + geoPointHList.size());
                    // The layer name is the first file's lower-cased name without extension, so
                    // "Trail.GPX" yields "trail".
                    String routeName = files.get(0).getName().toLowerCase()
                            .replace(".kml", "")
                            .replace(".gpx", "");
                    // geoPointHList is non-empty here, so createPathLayer returns a layer rather
                    // than null.
                    PathLayerNamed pathLayer = createPathLayer(geoPointHList, routeName);
                    if (instructions.isEmpty() == false) {
                        pathLayer.setInstructions(instructions);
                    }
                    pathLayer.createSimpleInstructions(
                            mapActivity.getString(R.string.to_destination),
                            mapActivity.getString(R.string.navigation_end));
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mapActivity);
                    // Style "1" applies MapHandler's global path style; the default "2" and any
                    // other value keep the layer's own style.
                    String sLineStyle = sharedPrefs.getString(mapActivity.getString(R.string.key_vtm_routeline), "2");
                    myLog.i("sLineStyle " + sLineStyle);
                    if (sLineStyle.equalsIgnoreCase("1")) {
                        MapHandler.getInstance().setPathLayerGlobalStyle(pathLayer);
                    }
                    listener.onRouteReady(pathLayer, files.get(0).getPath());
                }
            }
        }) {
            @Override
            public void doInBackground() {
                try {
                    List<RouteGeoPointH> geoPointHListFile = new ArrayList<>();
                    List<AlminavInstruction> instructionList = new ArrayList<>();

                    for (File file : files) {
                        // Any file whose lower-cased name does not end in ".gpx" is read as KML.
                        // Its route points and its instruction list both come from the returned
                        // layer.
                        if (!file.getName().toLowerCase().endsWith(".gpx")
                                && !file.getName().toLowerCase().endsWith(".gpx".toUpperCase())) {
                            PathLayerNamed pathLayerNamed = Utils.readKml(file.getPath(), geoPointHListFile, mapActivity);
                            geoPointHListFile = pathLayerNamed.getRoutePoints();
                            myLog.i("geoPointHList " + geoPointHList.size());
                            instructionList = pathLayerNamed.getAlminavInstructionList();
                        } else {
                            geoPointHListFile = Utils.readGpx(file.getPath(), geoPointHListFile);
                        }
                    }
                    // An empty result or an exception sets the failure flag, so onPostExecute
                    // shows the failure message.
                    if (geoPointHListFile.isEmpty() == false) {
                        myLog.i(files.get(0).getPath() + " " + String.valueOf(geoPointHListFile.size()));
                        geoPointHList.addAll(geoPointHListFile);
                        instructions.addAll(instructionList);
                    } else {
                        errorFlag[0] = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    myLog.I(e.getMessage());
                    errorFlag[0] = true;
                }
            }
        }.execute();

    }

    /**
     * Returns the first map layer that is a route with exactly this name (case-sensitive), or null
     * if none.
     */
    PathLayerNamed checkVisibleRoutes(String routeName) {
            for (Layer mapLayer : mapView.map().layers()) {
                if (mapLayer instanceof PathLayerNamed) {
                    if (((PathLayerNamed)mapLayer).getName().equals(routeName)) {
                        return ((PathLayerNamed)mapLayer);
                    }
                }
            }
        return null;
    }

    /**
     * Builds a coloured route layer whose tap gesture calls selectRouteListener with this route
     * name. It inserts the layer into the map and returns it, or returns null after a toast when
     * the list is null or empty.
     */
    PathLayerNamed createPathLayer(List<RouteGeoPointH> geoPointHList, final String routeName) {
        myLog.i(routeName);
        if (geoPointHList == null || geoPointHList.isEmpty()) {
            myLog.I(routeName + " is empty");
            Toast.makeText(mapActivity, mapActivity.getString(R.string.route_invalid, routeName), Toast.LENGTH_LONG).show();
            return null;
        }
        // Taken after the empty check, so a rejected route does not use up a colour.
        int color = getRouteColor();
        PathLayerNamed pathLayerNamed = MapHandler.getInstance().createPathLayer(mapActivity, routeName, color,
                new OnTapRouteListener() {
                    @Override
                    public boolean onGesture(Gesture g, MotionEvent e) {
                        return selectRouteListener.select(routeName, e);
                    }
                });

        pathLayerNamed.setRoutePoints(geoPointHList);
        pathLayerNamed.setName(routeName);
        // insert below all other layers
        mapView.map().layers().add(pathLayerNamed, 0);
        // Called after the new layer is inserted, so MapHandler's GPS path layer is refreshed with
        // the new layer already in place.
        MapHandler.getInstance().refreshGpsPathLayer();
        return pathLayerNamed;
    }

    private void routeLayerCreatedSnack(String routeLayerName) {
        Snackbar.make(coordinator, mapActivity.getString(R.string.imported_route_layer, routeLayerName),
                Snackbar.LENGTH_LONG).show();
    }

    /**
     * Overwrites each route point's height with the integer hgt elevation at the matching
     * position. This relies on getLatLongH and getRoutePoints having the same length and order;
     * lookup failures propagate to the caller.
     */
    private void refreshEle_from_hgt(PathLayerNamed pathLayerNamed) throws Exception {
        List<? extends LatLong> geoPointList = pathLayerNamed.getLatLongH();
        List<RouteGeoPointH> routeGeoPointHS = pathLayerNamed.getRoutePoints();
        myLog.i("points " + geoPointList.size());
        for (int i=0; i<geoPointList.size(); i++) {
            int ele = (int) com.nornerex.core.utils.Utils.getHgtElevation(geoPointList.get(i), mMapFolderPath);
            routeGeoPointHS.get(i).h = ele;
        }
    }

    /**
     * Lifts the side bar and its up button above a bottom offset. All other margins are set to 0,
     * and the up button sits 5 px higher, so an offset of 100 gives bottom margins of 100 and 105.
     */
    void setBottomMarginSideBar(int offset_y) {
        CoordinatorLayout.LayoutParams layout = (CoordinatorLayout.LayoutParams) sideBarMenuVP.getLayoutParams();
        layout.setMargins(0, 0, 0, offset_y);

        CoordinatorLayout.LayoutParams layout2 = (CoordinatorLayout.LayoutParams) controlBtnUp.getLayoutParams();
        layout2.setMargins(0, 0, 0, offset_y + 5);

        sideBarMenuVP.requestLayout();
        controlBtnUp.requestLayout();
    }

    /**
     * Result of getTapDistance: distance to the route in metres, nearest projected point, full
     * route length, cumulative length up to the nearest segment, and that segment's end index.
     */
    static class TapRouteResult {
        public TapRouteResult(double deviationM, RouteGeoPointH nearestPoint, double routeLengthM, double distPartM, int pointIndex) {
            deviation_meters = deviationM;
            route_point = nearestPoint;
            route_distance_meters = routeLengthM;
            route_distpart_meters = distPartM;
            route_point$ = pointIndex;
        }
        double deviation_meters;
        RouteGeoPointH route_point;
        double route_distance_meters;
        double route_distpart_meters;
        int route_point$;
    }

    // finds the route point nearest to the tapped position, with total and partial route length
    TapRouteResult getTapDistance(LatLong pos, List<RouteGeoPointH> listLatLong) {
        // Deviation is kept in whole metres, truncated. Starting at Integer.MAX_VALUE means the
        // first segment always wins the first comparison.
        int deviationM = Integer.MAX_VALUE;
        int pointIndex = 0;
        double distPartM = 0;
        double routeLengthM = 0;
        // An empty list throws IndexOutOfBoundsException here. A single-point list skips the loop
        // and returns that point with MAX_VALUE deviation and zero lengths.
        RouteGeoPointH routePoint = listLatLong.get(0);

        for (int i = 1; i < listLatLong.size(); i++) {
            LatLong coord = com.nornerex.core.utils.Utils.nearestPointOnLine(
                    new LatLong(listLatLong.get(i - 1).getLatitude(), listLatLong.get(i - 1).getLongitude()),
                    new LatLong(listLatLong.get(i).getLatitude(), listLatLong.get(i).getLongitude()),
                    pos);
            // The candidate is the tapped position projected onto segment i-1 to i, not one of the
            // stored route points.
            RouteGeoPointH coordH = new RouteGeoPointH(coord.latitude, coord.longitude);
            int segmentDeviationM = (int) (com.nornerex.core.utils.Utils.getDistanceKm(coord.latitude, coord.longitude,
                    pos.latitude, pos.longitude) * 1000);
            // routeLengthM adds every segment's length, so after the loop it is the full route length.
            // For example, segments of 120 m and 80 m give 200.
            routeLengthM +=  (com.nornerex.core.utils.Utils.getDistanceKm(listLatLong.get(i).getLatitude(),listLatLong.get(i).getLongitude(),
                    listLatLong.get(i - 1).getLatitude(), listLatLong.get(i - 1).getLongitude()) * 1000);
            // Strict comparison keeps the earlier segment on ties. distPartM includes all of
            // segment i, so with deviations of 30 m on segment 1 and 10 m on segment 2, the result
            // has pointIndex 2 and distPartM equal to both segments' lengths.
            if (segmentDeviationM < deviationM) {
                routePoint = coordH;
                deviationM = segmentDeviationM;
                pointIndex = i;
                distPartM = routeLengthM;
            }
        }
        return new TapRouteResult(deviationM, routePoint, routeLengthM, distPartM, pointIndex);
    }


}
