package com.nornerex.map2d;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.MapAttributes;
import com.nornerex.core.graphhopper.GhWrapper;
import com.nornerex.core.utils.MapQuery;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.PopfGpsValues;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.core.views.PopfSpeedmeter;
import com.nornerex.map2d.data.PolylineNamed;
import com.nornerex.map2d.utils.MyLog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;

public class Map2dFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final ArrayList<Layer> routeLayerGroup = new ArrayList<>();

    MapView mapView;
    File mMapFolder;
    GhWrapper ghWrapper;
    CoordinatorLayout mRootView;
    private LinearLayout mLlSideBar;
    private boolean gbMetric = true;
    String mMapName = "world";
    float mDensity;
    private String mLastRouteName;
    final MyLog myLog = new MyLog(false);

    private double mStart_y = 0.0;
    private double mStart_x = 0.0;
    private double mStop_y = 0.0;
    private double mStop_x = 0.0;

    private final ArrayList<String> mAvailableTile_Names = new ArrayList<>();
    private final ArrayList<String> mLoadedTile_Names = new ArrayList<>();

    private PopfGpsValues mPopfGpsValues;
    private PopfRouteTracking mPopfRouteTracking;
    private PopfSpeedmeter mPopfSpeed;

    private Polyline mRouteDeviationPoli;
    InfaSpeedmeterMode mInfaSpeedmeterMode;

    interface InfaSpeedmeterMode {
        void setMode(int iMode);
    }

    private void addLayerColiMaps(MultiMapDataStore dataStore) {
        // The world map and the country maps never get a separate contour map.
        if (mMapName.equalsIgnoreCase("world")) return;
        if (Const.COUNTRY_MAPS.contains(mMapName)) return;
        MapQuery mapQuery = new MapQuery(getContext());
        ArrayList<MapAttributes> mapAttributes = mapQuery.getSmallTile(mMapName);
        if (mapAttributes != null) {
            mapQuery.close();
        }
        // Exactly one matching tile entry is required. With none or several, no contour map is
        // added.
        if ((mapAttributes == null) || (mapAttributes.size() != 1)) {
            myLog.I(mMapName + " not found in map database");
            return;
        }
        if (mapAttributes.get(0).hasContourlines) { // If map has internal countour lines, coli map is not needed
            myLog.i(mMapName + " has internal countourlines");
            return;
        }
        String sColiFolder = mMapFolder.getPath() + File.separator + "coli";
        File coliMap = new File(sColiFolder, mMapName + "_coli.map");
        myLog.i(coliMap.getPath() + " " + coliMap.exists());
        if (coliMap.exists()) {
            // In MultiMapDataStore the two false flags keep the contour map from supplying the
            // start zoom level or start position.
            dataStore.addMapDataStore(new MapFile(coliMap), false, false);
            myLog.i(coliMap.getPath() + " found");
        } else {
            myLog.I(coliMap.getPath() + " not found");
        }
    }

    /**
     * The add-map button is shown only on a tile-based map when the centre lies on another tile
     * that is available but not yet loaded. The sidebar slides in and, after 6 s, slides out by
     * its own width.
     */
    void setControlsVisible(LatLong center) {
        // Make mapAddMap Fab visible, when the center lies on an available tile that is not loaded yet
        if ((mMapName.equalsIgnoreCase("world"))
                || (Const.COUNTRY_MAPS.contains(mMapName))) {
            mLlSideBar.findViewById(R.id.map_addmap_fab).setVisibility(View.GONE);
        } else {
            String sTileName = Utils.getTileName(center.latitude, center.longitude);
            if (((!sTileName.equalsIgnoreCase(mMapName))
                    && (mAvailableTile_Names.contains(sTileName))
                    && (!(mLoadedTile_Names.contains(sTileName))))) {
                mLlSideBar.findViewById(R.id.map_addmap_fab).setVisibility(View.VISIBLE);
            } else {
                mLlSideBar.findViewById(R.id.map_addmap_fab).setVisibility(View.GONE);
            }
        }
        mLlSideBar.setVisibility(View.VISIBLE);
        mLlSideBar.animate().translationX(0);
        mLlSideBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLlSideBar.animate().translationX(mLlSideBar.getWidth());
            }
        }, 6000L);
    }

    void initSideBar() {
        mLlSideBar = mRootView.findViewById(R.id.ll_map_sidebar);
        // FAB sidebar
        FloatingActionButton zoomInFab = mLlSideBar.findViewById(R.id.map_zoom_in_fab);
        zoomInFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapView.getModel().mapViewPosition.zoomIn();
            }
        });
        FloatingActionButton zoomOutFab = mLlSideBar.findViewById(R.id.map_zoom_out_fab);
        zoomOutFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapView.getModel().mapViewPosition.zoomOut();
            }
        });
        FloatingActionButton navFab = mLlSideBar.findViewById(R.id.map_nav_fab);
        navFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askForStartStop(getCenter());
            }
        });
        FloatingActionButton routeFab = mLlSideBar.findViewById(R.id.map_routes_fab);
        routeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PolylineNamed polyLine = getVisiblePolyline();
                if (polyLine != null) {
                    zoomToRoute(polyLine.getLatLongsH());
                    showRouteBotMenu(polyLine);
                } else {
                    Toast.makeText(getContext(), getString(R.string.no_route_in_map), Toast.LENGTH_LONG).show();
                }
            }
        });
        FloatingActionButton addMapFab = mLlSideBar.findViewById(R.id.map_addmap_fab);
        addMapFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askForAddMap(getCenter());
            }
        });
    }

    /**
     * All parsable trips are joined into one point list and drawn as a single polyline, so the end
     * of one trip is connected to the start of the next. Trips that give null are skipped.
     */
    private void loadExtraTrips(String[] extraTrips, String sLoadedTripName) throws IOException {
        ArrayList<LatLongH> lll = new ArrayList<>();
        for (String sExtraTrip : extraTrips) {
            PolylineNamed polyLine = com.nornerex.map2d.utils.Utils.kmlString2PolyLine(sExtraTrip, getContext());
            if (polyLine != null) {
                lll.addAll(polyLine.getLatLongsH());
            }
        }
        // The name is set before loadRouteLll so that it does not generate a name of its own.
        mLastRouteName = sLoadedTripName;
        loadRouteLll(lll, false, false, null);
    }

    private void loadRouteLll(ArrayList<LatLongH> lll, boolean bShowRouteTracking, boolean bZoom, ArrayList<AlminavInstruction> instructionList) {
        // Any previous route layers are removed first, so only the new route is shown.
        removeGraphLayers();
        // Create routeName, when no sentName is given
        if ((mLastRouteName == null) || (mLastRouteName.isEmpty())) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMdd_HHmmss", Locale.ENGLISH);
            String stringDate = simpleDateFormat.format(System.currentTimeMillis());
            mLastRouteName = "_route_" + stringDate;
        }
        myLog.i("mLastRouteName " + mLastRouteName);

        PolylineNamed polyline = createPolyLine(mLastRouteName, lll, instructionList);
        routeLayerGroup.add(polyline);
        mapView.getLayerManager().getLayers().add(polyline, true);

        if (bShowRouteTracking) {
            initRouteTracking(polyline);
        }
        if (bZoom) {
            zoomToRoute(lll);
        } else {
            // lll must not be empty, because its first point becomes the map centre.
            mapView.getModel().mapViewPosition.setCenter(lll.get(0));
        }
    }

    private void createRoutePreview(List<LatLongH> lll, String sRouteName, String sInstructions) {
        myLog.i("routeName " + sRouteName);
        Context context = getContext();
        String appCacheDir = context.getCacheDir().getPath();
        File picFile = new File(appCacheDir, sRouteName + ".jpg");
        myLog.i("picFile " + picFile.getPath());
        Bitmap bmp = getBitmapFromMapView();
        saveRoutePreview(bmp, lll, sRouteName, picFile, sInstructions);
    }

    /**
     * This toggles the GPS popup: a second call dismisses it instead of creating a new one. An
     * open speedmeter popup is always dismissed first.
     */
    private void initGpsValues() {
        if (mPopfSpeed != null) dismissPopfSpeed();

        if (mPopfGpsValues != null) {
            dismissPopfGpsValues();
        } else {
            mPopfGpsValues = new PopfGpsValues();
            mPopfGpsValues.setCallBacks(mInfaGpsValues);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.gpsvalues_container, mPopfGpsValues, PopfGpsValues.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

    /**
     * The dashed red line is created once and reused. Each call redraws it as a single segment
     * from the deviation point to the map centre.
     */
    private void drawRouteDeviationLine(LatLongH latLongDeviation) {
        if (mRouteDeviationPoli == null) {
            Paint polyLine2DPaint = com.nornerex.map2d.utils.Utils.createPaint(Color.RED, 1, Style.STROKE);
            // Dashes are 10 px drawn, then 20 px gap.
            polyLine2DPaint.setDashPathEffect(new float[]{10, 20});
            polyLine2DPaint.setStrokeWidth(6);
            mRouteDeviationPoli = new Polyline(polyLine2DPaint, AndroidGraphicFactory.INSTANCE);
            mapView.getLayerManager().getLayers().add(mRouteDeviationPoli);
        }
        mRouteDeviationPoli.clear();
        mRouteDeviationPoli.addPoint(latLongDeviation);
        mRouteDeviationPoli.addPoint(getCenter());
        mRouteDeviationPoli.requestRedraw();
    }

    /**
     * This toggles route tracking the same way. Closing the speedmeter also sets its mode back to
     * 0 through the callback, if one is set.
     */
    void initRouteTracking(PolylineNamed polyLine) {
        ArrayList<LatLongH> lll = polyLine.getLatLongsH();
        myLog.i("lll " + lll.size());
        if (mPopfSpeed != null) {
            dismissPopfSpeed();
            if (mInfaSpeedmeterMode != null)
                mInfaSpeedmeterMode.setMode(0);
        }

        if (mPopfRouteTracking != null) {
            dismissPopfRouteTracking();
        } else {
            mPopfRouteTracking = new PopfRouteTracking();
            Bundle bundle2Popf = new Bundle();
            String sLatLonTrips = Utils.llhToKmlString(lll, mLastRouteName, null);
            bundle2Popf.putString("extra.kmlString", sLatLonTrips);
            bundle2Popf.putString("extra.routeName", mLastRouteName);
            int iHeight = mRootView.getHeight();
            bundle2Popf.putInt("extra.parentview.height", iHeight);
            bundle2Popf.putFloat("extra.density", mDensity);
            if (polyLine.hasInstructions()) {
                ArrayList<String> instructionStringList = new ArrayList<>();
                ArrayList<AlminavInstruction> navInstructions = polyLine.getAlminavInstructionList();
                for (AlminavInstruction apInstruction : navInstructions) {
                    try {
                        // An instruction that cannot be converted to JSON is logged and left out,
                        // so the list can be shorter than the route's instructions.
                        instructionStringList.add(apInstruction.toJson());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        myLog.I(e.getMessage());
                    }
                }
                bundle2Popf.putStringArrayList("arg.instruction.strings.list", instructionStringList);
            }
            mPopfRouteTracking.setCallBacks(mInfaRouteTracking);
            mPopfRouteTracking.setArguments(bundle2Popf);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.routetracking_container, mPopfRouteTracking, PopfRouteTracking.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

    LatLong getCenter() {
        MapViewPosition mapViewPosition = mapView.getModel().mapViewPosition;
        LatLong center = mapViewPosition.getCenter();
        return center;
    }

    private void askForStartStop(final LatLong latLongEntered) {
        PolylineNamed polylineNamed = getVisiblePolyline();
        // The current start and stop coordinates go into the dialog, along with whether routing is
        // possible and whether a route is visible.
        final BotDlgStartStop botDlgStartStop = new BotDlgStartStop(getContext(), mMapName, ghWrapper != null, polylineNamed != null, mStart_x, mStart_y, mStop_x, mStop_y);

        BotDlgStartStop.InfaStartStop infaStartStop = new BotDlgStartStop.InfaStartStop() {
            @Override
            public void recalc() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The vehicle is stored as a string preference and defaults to "1".
                String sVehicle = prefs.getString("setting.vehicle", String.valueOf(1));
                myLog.i("sVehicle " + sVehicle);
                // Vehicle 3 and the world map get a beeline instead of a routed graph
                if ((ghWrapper != null)
                        && (!(mMapName.equalsIgnoreCase("world")))
                        && (!(sVehicle.equalsIgnoreCase(String.valueOf(3))))) {
                    PolylineNamed polyline = getVisiblePolyline();
                    // Old instructions are cleared from the polyline and the tracking popup before
                    // a new graph is calculated, so none from the previous route are left.
                    if (polyline != null)
                        polyline.setInstructions(null);
                    if (mPopfRouteTracking != null)
                        mPopfRouteTracking.setAlminavInstructionList(null);
                    calcGraph(null, true).execute();
                } else {
                    calcBeeline(null);
                }
            }

            @Override
            public void stopEntered() {
                setStopLatLon(latLongEntered, true);
            }

            @Override
            public void startEntered() {
                setStartLatLon(latLongEntered, true);
            }

            @Override
            public void addStop() {
                // The dialog stays open with a toast when there is no route to add a stop to.
                if (getVisiblePolyline() != null) {
                    addRouteStop(latLongEntered);
                    botDlgStartStop.dismiss();
                } else {
                    Toast.makeText(getContext(), getString(R.string.no_valid_route), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void reset() {
                // The route layers and the tracking popup are removed before start and stop are
                // reset.
                removeGraphLayers();
                dismissPopfRouteTracking();
                resetStartStop();
            }

            @Override
            public void roundCourse() {
                botDlgStartStop.dismiss();
                ArrayList<LatLongH> lll = Utils.createPolygon(mStart_y, mStart_x, latLongEntered.latitude, latLongEntered.longitude);
                // Without a router, or for vehicle 3, the round course is drawn as beelines
                // between its polygon points instead of being routed.
                if ((ghWrapper == null) || (ghWrapper.getVehicle() == 3)) {
                    recalcRoute(lll);
                } else {
                    toggleBotSheetWorks(getString(R.string.routcalcstarted), false, 0, true);
                    // This is read before the chain locks the orientation, so the user's setting
                    // can be restored at the end.
                    int prevOrientation = requireActivity().getRequestedOrientation();
                    calcRoundCourse(lll, new ArrayList<LatLongH>(), new ArrayList<AlminavInstruction>(), 0, 8, prevOrientation);
                }
            }
        };

        botDlgStartStop.setInfaStartStop(infaStartStop);
        botDlgStartStop.show();
    }

    private void recalcRoute(ArrayList<LatLongH> original_lllh) {
        ArrayList<LatLongH> lll = new ArrayList<>();
        // Take roughly 8 support points of the original route
        int step = (original_lllh.size() / 8);
        int ix = 0;
        do {
            lll.add(original_lllh.get(ix));
            ix += step;
            myLog.i(ix + "/" + original_lllh.size());
        } while (ix < original_lllh.size() - step * 0.5);
        lll.add(original_lllh.get(original_lllh.size() - 1));

        ix = 0;
        ArrayList<LatLongH> lll2 = new ArrayList<>();
        // The pre-increment pairs each support point with the next one. The first and last points
        // are always present, so there is at least one pair.
        while (ix < lll.size() - 1) {
            lll2.addAll(Utils.createBeeline(lll.get(ix), lll.get(++ix)));
        }
        loadRouteLll(lll2, false, true, null);
    }

    // recalcRoute() supports tiled route calculation
    private void recalcRoute(final ArrayList<LatLongH> original_lllh, ArrayList<LatLongH> lll_hopper,
                             ArrayList<AlminavInstruction> instructionList_hopper, final int ix, final int route_delta, final int prevOrientation) {
        // Each segment covers delta$ consecutive points. For 100 points and route_delta 8, delta$
        // is 12: segment 0 runs from index 0 to 11 and segment 7 from 84 to 95.
        int delta$ = (original_lllh.size()) / route_delta;
        myLog.i("original_lllh.size() " + original_lllh.size() + " segments " + ix + " delta$ " + delta$);
        int start = delta$ * ix;
        myLog.i("start " + start);
        int stop = delta$ * (ix + 1) - 1;
        myLog.i("stop " + stop);
        mStart_y = original_lllh.get(start).latitude;
        mStart_x = original_lllh.get(start).longitude;
        mStop_y = original_lllh.get(stop).latitude;
        mStop_x = original_lllh.get(stop).longitude;

        // Locking the orientation keeps a rotation from recreating the activity while the chain of
        // background calculations runs. Only the last segment restores the orientation that was
        // captured before the first lock.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        BackgroundGraphHopper backgroundGraphHopper = new BackgroundGraphHopper(getActivity(),
                mStart_y, mStart_x, mStop_y, mStop_x, lll_hopper, false, ix == route_delta, instructionList_hopper) {
            @Override
            public void onPostExecute() {
                myLog.i("onPostExecute");
                PolylineNamed polyline = getVisiblePolyline();
                // Once the fragment is detached, getContext() and requireActivity() can no longer
                // be used, so the chain stops here without starting the next segment.
                if (isAdded() && (polyline != null)) {
                    ArrayList<AlminavInstruction> newInstructionList = polyline.getAlminavInstructionList();
                    ArrayList<LatLongH> latLonsHeights = polyline.getLatLongsH();
                    myLog.i("segments " + ix + " newInstructionList " + newInstructionList.size());
                    if (ix < route_delta - 1) {
                        if (newInstructionList.size() > 0) {
                            // Sign 5 marks the end of a segment as a via point
                            newInstructionList.get(newInstructionList.size() - 1).setSign(5, getContext());
                        }
                        // The visible polyline's points and instructions so far are handed to the
                        // next segment's calculation.
                        recalcRoute(original_lllh, latLonsHeights, newInstructionList, ix + 1, route_delta, prevOrientation);
                        // Integer progress. With route_delta 8, segment 3 reports 37.
                        setBotSheetWorksProgress(ix * 100 / route_delta);
                    } else {
                        if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                            requireActivity().setRequestedOrientation(prevOrientation);
                        }
                        String sDistance = Utils.formatDist(Utils.calcDistMeter(latLonsHeights), gbMetric);
                        toggleBotSheetWorks(sDistance, true, 3000, true);
                    }
                } else {
                    if (!isAdded()) myLog.I(getString(R.string.fragment_not_added));
                    myLog.I("getVisiblePolyline() == null " + (getVisiblePolyline() == null));
                }
            }
        };
        backgroundGraphHopper.execute();
    }

    /**
     * Segment ix runs from polygon point ix to point ix + 1, so original_lllh needs at least
     * route_delta + 1 points; with route_delta 8 the last segment, ix 7, reads point 8.
     */
    private void calcRoundCourse(final ArrayList<LatLongH> original_lllh, ArrayList<LatLongH> lll_hopper,
                                 ArrayList<AlminavInstruction> instructionList_hopper, final int ix, final int route_delta, final int prevOrientation) {
        mStart_y = original_lllh.get(ix).latitude;
        mStart_x = original_lllh.get(ix).longitude;
        mStop_y = original_lllh.get(ix + 1).latitude;
        mStop_x = original_lllh.get(ix + 1).longitude;

        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        BackgroundGraphHopper backgroundGraphHopper = new BackgroundGraphHopper(getActivity(),
                mStart_y, mStart_x, mStop_y, mStop_x, lll_hopper, false, ix == route_delta, instructionList_hopper) {
            @Override
            public void onPostExecute() {
                myLog.i("onPostExecute");
                PolylineNamed polyline = getVisiblePolyline();
                if (isAdded() && (polyline != null)) {
                    ArrayList<AlminavInstruction> newInstructionList = polyline.getAlminavInstructionList();
                    ArrayList<LatLongH> latLonsHeights = polyline.getLatLongsH();
                    myLog.i("segment " + ix + " newInstructionList " + newInstructionList.size());
                    if (ix < route_delta - 1) {
                        if (newInstructionList.size() > 0) {
                            // Sign 5 marks the end of a segment as a via point
                            newInstructionList.get(newInstructionList.size() - 1).setSign(5, getContext());
                        }
                        calcRoundCourse(original_lllh, latLonsHeights, newInstructionList, ix + 1, route_delta, prevOrientation);
                        setBotSheetWorksProgress(ix * 100 / route_delta);
                        // The recursive call just above has already set mStart_y and mStart_x to
                        // the next segment's start, so the map centres on the segment now being
                        // calculated, not the finished one.
                        mapView.getModel().mapViewPosition.setCenter(new LatLong(mStart_y, mStart_x));
                    } else {
                        if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                            requireActivity().setRequestedOrientation(prevOrientation);
                        }
                        String sDistance = Utils.formatDist(Utils.calcDistMeter(latLonsHeights), gbMetric);
                        toggleBotSheetWorks(sDistance, true, 3000, true);
                    }
                } else {
                    if (!isAdded())
                        myLog.I(getString(R.string.fragment_not_added));
                    myLog.I("getVisiblePolyline() == null " + (getVisiblePolyline() == null));
                }
            }
        };
        backgroundGraphHopper.execute();
    }
}
