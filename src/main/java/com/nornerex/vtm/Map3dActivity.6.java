package com.nornerex.vtm;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.preference.PreferenceManager;
import com.nornerex.core.data.HmapPoiCats;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.graphhopper.GhWrapper;
import com.nornerex.core.ui.BotDlgPlacemarkMenu;
import com.nornerex.core.ui.DlgFragmentAddPlaceMark;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.vtm.data.EndMarker;
import com.nornerex.vtm.data.GeoPointH;
import com.nornerex.vtm.data.MarkerItemNamed;
import com.nornerex.vtm.data.MyMarkerInterface;
import com.nornerex.vtm.data.PathLayerNamed;
import com.nornerex.vtm.data.RouteGeoPointH;
import com.nornerex.vtm.data.StartMarker;
import com.graphhopper.GraphHopper;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.mapsforge.core.model.LatLong;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;

/**
 * Map screen that keeps the GraphHopper routing graph, the start/end markers and the POI layer in
 * step with the dialogs shown to the user. It listens for shared preference changes.
 */
public class Map3dActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final MyLog myLog = new MyLog(false);

    private String mMapName;
    private String mMapFolderPath;

    private GhWrapper ghWrapper;

    private MapActions mapActions;

    private PopfRouteTracking mPopfRouteTracking;

    private final LoaderManager.LoaderCallbacks<GraphHopper> mHopperLoaderCallbacks;

    private void openGraph() {
        // The "world" map has no routing graph, so ghWrapper stays null and no loader is started.
        if (mMapName.equalsIgnoreCase("world")) {
            return;
        }
        // The path is filesDir/almimaps_smalltiles/<mMapName>3d-gh. The suffix is appended with no
        // separator, so map "alps" resolves to .../almimaps_smalltiles/alps3d-gh.
        String mapFolderPath = String.format("%s%s%s%s%s%s", this.getFilesDir().getPath(), File.separator, "almimaps_smalltiles", File.separator, mMapName, "3d-gh");

        if (!mMapName.equalsIgnoreCase("world") && !(new File(mapFolderPath).exists())) {
            myLog.I(getString(R.string.ghfolder_not_found, mapFolderPath));
            new android.app.AlertDialog.Builder(this).setMessage(getString(com.nornerex.core.R.string.ghfolder_failure, mMapName)).show();
            return;
        }

        // ghWrapper is set before the loader starts, so askForStartStop reports a router as soon
        // as the folder exists, even while the graph is still loading.
        ghWrapper = new GhWrapper(this, mapFolderPath, mMapName);
        Bundle args = new Bundle();
        args.putString("gh.path", mapFolderPath);
        // Loader id 12 identifies the graph loader. If a loader with this id already exists,
        // initLoader reuses it and these args are ignored.
        LoaderManager.getInstance(this).initLoader(12, args, mHopperLoaderCallbacks);
    }

    private void callDlgAddPlacemark(final GeoPoint mapLatLong) {
        DlgFragmentAddPlaceMark dlgFragmentAddPlaceMark = new DlgFragmentAddPlaceMark();
        dlgFragmentAddPlaceMark.setCallBacks(new DlgFragmentAddPlaceMark.IFDlgFragmentAddPoi() {
            @Override
            public void addPoi(String poiname, String category) {
                myLog.i(poiname + " " + category);
                double lat = mapLatLong.getLatitude();
                double lng = mapLatLong.getLongitude();
                // Elevation is looked up from hgt data in mMapFolderPath at the moment the POI is
                // saved.
                double altitude = com.nornerex.core.utils.Utils.getHgtElevation(new LatLong(lat, lng), mMapFolderPath);
                GeoPointH geoPoint = new GeoPointH(lat, lng, altitude);

                HmapPoiCats hmapPoiCats = new HmapPoiCats(Map3dActivity.this);
                int drawableIdSmall = hmapPoiCats.getIconSmall(category);

                // User-added POIs get the fixed dbName "dbDummy" and dbId "-1", with anchor 0.5/1
                // and the small category icon.
                MarkerItemNamed markerItemNamed = MapHandler.getInstance().createMarkerItemNamed(
                        Map3dActivity.this,
                        geoPoint, drawableIdSmall, 0.5f, 1, poiname,
                        category, hmapPoiCats.get(category), "dbDummy", "-1");

                MapHandler.getInstance().addPoi(markerItemNamed);

                // Refresh the options menu so entries that depend on the POI layer see the new
                // POI.
                invalidateOptionsMenu();
            }
        });
        dlgFragmentAddPlaceMark.show(getSupportFragmentManager(), DlgFragmentAddPlaceMark.class.getSimpleName());
    }

    private void createBeeline(EndMarker endMarker, PathLayerNamed pathLayerNamed) {
        myLog.i("pln " + pathLayerNamed.getName());
        String stylePref = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_vtm_routeline), "2");

        // Copy the route's current points, then append a straight line from the route's end to the
        // end marker. The earlier route is kept and only extended.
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

        // Style preference "1" applies the global route style. The default "2" leaves the layer's
        // own style.
        if (stylePref.equalsIgnoreCase("1")) {
            // apply the global route style
            MapHandler.getInstance().setPathLayerGlobalStyle(pathLayerNamed);
        }
    }

    private void createBeeline(RouteGeoPointH startPoint, RouteGeoPointH endPoint, String routename) {
        myLog.i("routename " + routename);
        String stylePref = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_vtm_routeline), "2");
        // Array of LatLongH
        List<LatLongH> beelineList = new ArrayList<>();

        // Only latitude and longitude are copied, so the points of the new layer carry no
        // elevation from the beeline.
        for (GeoPoint p : Utils.createBeeline(startPoint, endPoint)) {
            beelineList.add(new LatLongH(p.getLatitude(), p.getLongitude()));
        }
        PathLayerNamed pathLayerNamed = createPathlayerFromRoute(beelineList, routename);
        pathLayerNamed.createSimpleInstructions(getString(R.string.to_destination), getString(R.string.navigation_end));
        MapHandler.getInstance().getStartMarker().setPln(pathLayerNamed);
        // Both markers now refer to the new layer. This assumes both markers exist.
        MapHandler.getInstance().getEndMarker().setPln(pathLayerNamed);

        if (stylePref.equalsIgnoreCase("1")) {
            // apply the global route style
            MapHandler.getInstance().setPathLayerGlobalStyle(pathLayerNamed);
        }
    }

    void showMapContextBotMenu(final GeoPoint geoPoint) {
        // A stop can be added only when both markers exist and the route held by either marker is
        // still visible on the map.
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

        // The name is fixed when the menu opens, not when an item is picked. "_route_0314_091502"
        // is an example. Two routes created in the same second get the same name.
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
                } else if (markerId == R.id.placemark_add) {
                    callDlgAddPlacemark(geoPoint);
                } else if (markerId == R.id.placemark_route_add_stop) {
                    // This branch relies on the start marker being non-null. The menu gets
                    // addstop=true only when both markers exist and one of their routes is
                    // visible.
                    PathLayerNamed pathLayerNamed;
                    if (MapHandler.getInstance().getStartMarker().getPln() != null) {
                        pathLayerNamed = MapHandler.getInstance().getStartMarker().getPln();
                    } else {
                        pathLayerNamed = MapHandler.getInstance().getEndMarker().getPln();
                    }
                    MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, geoPoint, false);
                    // Routing continues from the existing route layer to the moved end marker.
                    // This keeps the earlier legs.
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
        // Altitude comes from the hgt data under mMapFolderPath and is truncated to whole metres.
        args.putInt("arg.poi.altitude", (int) com.nornerex.core.utils.Utils.getHgtElevation(new LatLong(geoPoint.getLatitude(), geoPoint.getLongitude()), mMapFolderPath));
        args.putBoolean("arg.poi.addstop", addStopPossible);
        args.putBoolean("arg.poi.add.placemark", true);
        args.putBoolean("arg.poi.start.set", MapHandler.getInstance().getStartMarker() != null);
        args.putBoolean("arg.poi.stop.set", MapHandler.getInstance().getEndMarker() != null);
        args.putInt("arg.poi.drawable.id", -1);

        // List of existing Pois for overlay
        ItemizedLayer itemizedLayer = MapHandler.getInstance().getPoiLayer();
        // The list flag is set only when POIs exist. When the layer is empty or null, the key is
        // absent from the bundle.
        if (itemizedLayer != null && itemizedLayer.getItemList().size() > 0) {
            args.putBoolean("arg.poi.placemark.list", true);
        }

        botDlgPlacemarkMenu.setArguments(args);
        botDlgPlacemarkMenu.setInfaPlaceMark(infaPlaceMark);
        botDlgPlacemarkMenu.show(getSupportFragmentManager(), BotDlgPlacemarkMenu.class.getSimpleName());
    }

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
        // Altitude is read from the stored GeoPointH, not from hgt data, and truncated to int.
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

        boolean ghRouterExist = ghWrapper != null;
        BotDlgStartStop botDlgStartStop = new BotDlgStartStop(this, mMapName,
                ghRouterExist,
                addStopPossible);
        botDlgStartStop.setInfaStartStop(new BotDlgStartStop.InfaStartStop() {
            @Override
            public void recalc() {
                // Remove the existing route layer first, and close the tracking popup if it
                // follows that route. Then routing runs again under a fresh name. The start marker
                // must be set here.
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
                    // Once no route is visible, the route colour sequence is reset.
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
                // Move the end marker to mapCenter first. Routing then continues from the existing
                // route layer to the new end.
                MapHandler.getInstance().setStartEndPoint(Map3dActivity.this, mapCenter, false);
                backgroundGHRouter(MapHandler.getInstance().getEndMarker(), pathLayerNamed);
            }

            @Override
            public void reset() {
                MapHandler.getInstance().removeStartEndMarkers(Map3dActivity.this);
            }

            @Override
            public void roundCourse() {
                // This shadows the outer name, so the round course is named at the time of the
                // tap, not when the dialog opened.
                final String routename = "_route_" + new SimpleDateFormat("MMdd_HHmmss").format(System.currentTimeMillis());
                // The polygon spans from the start marker to the map centre, so a start marker
                // must already exist.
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
        ItemizedLayer poiLayer = MapHandler.getInstance().getPoiLayer();
        if (poiLayer != null) {
            myLog.i("poiLayer items " + poiLayer.getItemList().size());
            for (MarkerInterface mi : poiLayer.getItemList()) {
                MyMarkerInterface mim = (MyMarkerInterface) mi;
                // A null configCat saves nothing at all. Otherwise every POI except those of
                // configCat is written. Every item must be a MyMarkerInterface whose point is a
                // GeoPointH, or the casts throw ClassCastException.
                if (configCat != null && !mim.getCategory().equalsIgnoreCase(configCat)) {
                    StringBuilder sb = new StringBuilder();
                    // Eight '#'-separated fields, in the order restorePoisLayer reads them back. A
                    // '#' inside a title or description changes the field count, and restore then
                    // skips that entry.
                    sb.append(mim.getTitle()).append("#").
                            append(mim.getCategory()).append("#").
                            append(mim.getDescription()).append("#").
                            append(mim.getDbName()).append("#").
                            append(mim.getDbId()).append("#").
                            append(mim.getPoint().getLatitude()).append("#").
                            append(mim.getPoint().getLongitude()).append("#").
                            append(((GeoPointH) mim.getPoint()).getAltitude());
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
            // Only the field count is checked. "a#b#c#d#e#47.1#11.4#560" is accepted. Fields 5 to
            // 7 must parse as doubles, or NumberFormatException ends the whole restore. An empty
            // description in the middle still counts as a field, because split drops only trailing
            // empties and altitude is never empty.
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
        // Refresh the options menu once, after all POIs are added, so entries that depend on the
        // POI layer match its new content.
        invalidateOptionsMenu();

    }


}
