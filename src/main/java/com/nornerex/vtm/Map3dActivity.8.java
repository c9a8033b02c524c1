package com.nornerex.vtm;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.nornerex.core.ui.ChartRouteAltitudeDlgFragment;
import com.nornerex.core.utils.CityQuery;
import com.nornerex.core.views.BopfAlert;
import com.nornerex.core.views.BopfWork;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.vtm.data.GeoGridLayer;
import com.nornerex.vtm.data.PathLayerNamed;
import com.nornerex.vtm.data.RouteGeoPointH;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import org.oscim.android.MapView;
import org.oscim.layers.GroupLayer;
import org.oscim.layers.Layer;
import org.oscim.map.Layers;

/**
 * Hosts the 3D map: route layers, map grids for downloading tiles, GPS state and the bottom
 * sheets. It also listens for shared-preference changes.
 */
public class Map3dActivity extends AppCompatActivity  implements SharedPreferences.OnSharedPreferenceChangeListener {

    private MapView mapView;
    private final MyLog myLog = new MyLog(false);
    private String mMapFolderPath;
    private float mDensity;

    // map grids
    private GroupLayer mGeoGrid;
    private MapActions mapActions;
    private PopfRouteTracking mPopfRouteTracking;
    public int mTilt = 0;

    private View mGpswaitProgressBar;
    private ImageButton mButActionbarLocation;

    /**
     * Collects the route layers from the shared map's layer list, keyed by name. Names starting
     * with "stipple_" are left out. When two layers share a name, the later one in the list wins.
     */
    private HashMap<String, PathLayerNamed> getVisibleRoutes() {
        Layers layers =MapHandler.getInstance().getMapView().map().layers();
        myLog.i("layers " + layers.size());
        HashMap<String, PathLayerNamed> result = new HashMap<>();
        for (Layer layer : layers ) {
            if(layer instanceof PathLayerNamed) {
                myLog.i(((PathLayerNamed) layer).getName());
                if(! ((PathLayerNamed) layer).getName().startsWith("stipple_"))
                    result.put(((PathLayerNamed)layer).getName(), (PathLayerNamed)layer);

            }
        }
        return result;
    }

    void showBottomVisibleRoutes() {
        // launch BottomDialog
        HashMap<String, PathLayerNamed> pathLayerNameds = getVisibleRoutes();
        // With no routes on the map, the route colour is reset and the route picker opens instead
        // of an empty dialog.
        if( pathLayerNameds.isEmpty() ){
            mapActions.resetRouteColor();
            launchRoutesActivity();
            return;
        }

        BotDlgVisibleRoutes bdvr = new BotDlgVisibleRoutes(this, pathLayerNameds);
        bdvr.setInfaVisibleRoutes(new BotDlgVisibleRoutes.InfaVisibleRoutes() {
            @Override
            public void showMore(PathLayerNamed pathLayerNamed, int v) {
                showRoutePopupMenu(pathLayerNamed, 0);
            }

            @Override
            public void zoomToPln(PathLayerNamed pathLayerNamed) {
                // Tracking is set up before zooming, and scroll mode is switched on before
                // zooming, so the map is not pulled back to the location afterwards.
                initRouteTracking(pathLayerNamed);
                changeScrollMode(true);
                zoomToRoute(pathLayerNamed.getLatLongH());
            }

            @Override
            public void routeRemoved(String name, boolean bShowAgain) {
                // The dialog is rebuilt from the layers still on the map. After that, the tracking
                // popup is closed if it followed the removed route.
                if(bShowAgain)
                    showBottomVisibleRoutes();

                if (mPopfRouteTracking != null && mPopfRouteTracking.getRouteName().equalsIgnoreCase(name)) {
                    dismissPopfRouteTracking();
                }
            }

            @Override
            public void removeAllRoutes() {
                // Layers, markers, colour and tracking popup are cleared together, so nothing
                // refers to a route that is gone.
                MapHandler.getInstance().removePathLayers();
                MapHandler.getInstance().removeStartEndMarkers(Map3dActivity.this);
                mapActions.resetRouteColor();
                dismissPopfRouteTracking();
            }

            @Override
            public void loadRoute() {
                launchRoutesActivity();
            }
        });
        bdvr.show();

    }

    // Douglas-Peucker simplification of a shape; returns the shape itself if it can't be reduced
    public List<RouteGeoPointH> reduceWithTolerance(final List<RouteGeoPointH> shape, final double tolerance)
    {
        int size = shape.size();

        if (tolerance <= 0.0 || size < 3)
        {
            // can't or don't want to reduce
            return shape;
        }

        final boolean[] marker = new boolean[size]; // all elements are false

        // first and last are automatic
        marker[0] = marker[size - 1] = true;

        // do whole array
        douglasPeuckerReduction (shape, marker, tolerance, 0, size - 1);

        final List<RouteGeoPointH> newShape = new ArrayList<>(size);

        for (int ii = 0; ii < size; ++ii)
        {
            if (marker[ii])
            {
                newShape.add(shape.get(ii));
            }
        }

        myLog.i("shape.size() " + shape.size());
        myLog.i("newShape.size() " + newShape.size());

        return newShape;
    }

    /**
     * Does one part of the reduction phase recursively.
     */
    private void douglasPeuckerReduction(final List<RouteGeoPointH> points,
                                         final boolean[] marker,
                                         final double tolerance,
                                         final int firstIdx,
                                         int lastIdx)
    {
        // Two neighbouring indices have no point between them, so there is nothing left to drop.
        if (lastIdx <= firstIdx + 1)
        {
            return;
        }

        final RouteGeoPointH firstPoint = points.get(firstIdx);
        final RouteGeoPointH lastPoint = points.get(lastIdx);

        double maxDistance = 0.0;
        // Only read when maxDistance exceeds a tolerance above zero, so by then it always points
        // strictly between firstIdx and lastIdx.
        int indexFarthest = 0;

        for (int idx = firstIdx + 1; idx < lastIdx; ++idx)
        {
            final RouteGeoPointH point = points.get(idx);

            final double distance = orthogonalDistance(point, firstPoint, lastPoint);

            if (distance > maxDistance)
            {
                // found a new farthest point, remember it
                maxDistance = distance;
                indexFarthest = idx;
            }
        }

        if (maxDistance > tolerance)
        {
            // the farthest point is outside the threshold, this segment cannot be reduced
            marker[indexFarthest] = true;
            // The farthest point closes the left half and opens the right half, so it is checked
            // as an endpoint on both sides.
            douglasPeuckerReduction(points, marker, tolerance, firstIdx, indexFarthest);
            douglasPeuckerReduction(points, marker, tolerance, indexFarthest, lastIdx);
        }
    }

    /**
     * Returns how far p0 lies from the straight line through p1 and p2, in degrees times
     * 1_000_000. The shoelace sum gives twice the triangle's area; dividing by the base p1-p2 and
     * using |sum| / 2 / base * 2 gives the triangle's height. Example: p1 = (0, 0), p2 = (0, 1),
     * p0 = (0.5, 0.5) gives 500_000, i.e. 0.5 degree.
     */
    private double orthogonalDistance (final RouteGeoPointH p0,
                                       final RouteGeoPointH p1,
                                       final RouteGeoPointH p2)
    {
        double test = 1.0 * 1_000_000;

        // segment line is 1_000_000 times magnified
        return Math.abs( ((p1.getLatitude() * test * p2.getLongitude() * test)
                                + (p2.getLatitude() * test * p0.getLongitude() * test)
                                + (p0.getLatitude() * test * p1.getLongitude() * test)
                                - (p2.getLatitude() * test * p1.getLongitude() * test)
                                - (p0.getLatitude() * test * p2.getLongitude() * test)
                                - (p1.getLatitude() * test * p0.getLongitude() * test) ) / 2.0)
                / Math.hypot(p1.getLatitude() * test - p2.getLatitude() * test,
                                p1.getLongitude() * test - p2.getLongitude() * test)
                * 2.0;
    }

    private void askForMapMargin(){
        BotDlgMapMargin mapMargin= new BotDlgMapMargin(this);
        mapMargin.setInfaMapMargin(new BotDlgMapMargin.InfaMapMargin() {
            @Override
            public void newValue(int newBottomMarginPercent) {
                setBottomMarginPercentMapView(false, newBottomMarginPercent);
                setBottomMarginPercentCrossHair(newBottomMarginPercent);
            }
        });
        mapMargin.show();
    }

    private void askForMapTilt(){
        BotDlgMapTilt mapTilt = new BotDlgMapTilt(this, mTilt);
        mapTilt.setInfaMapTilt(new BotDlgMapTilt.InfaMapTilt() {
            @Override
            public void newValue(int newTiltValue) {
                // mTilt is stored only after updateMap, so during that call it still holds the
                // previous tilt.
                updateMap(newTiltValue);
                mTilt = newTiltValue;
            }
        });
        mapTilt.show();
    }

    private void showRouteAltiListDialogFragment(final PathLayerNamed pln){
        File demFolder = new File(mMapFolderPath, "dem");
        myLog.i(demFolder.getPath());
        Bundle myBundle = new Bundle();
        myBundle.putString("extra.kmlString", com.nornerex.core.utils.Utils.llhToKmlString(pln.getLatLongH(), pln.getName(), null));
        myBundle.putString("extra.routeName", pln.getName());
        myBundle.putString("extra.demFolder", demFolder.getPath());

        ChartRouteAltitudeDlgFragment rAltCore = new ChartRouteAltitudeDlgFragment();
        rAltCore.setArguments(myBundle);
        rAltCore.setInfaRouteAltitude(new ChartRouteAltitudeDlgFragment.InfaRouteAltitude() {
            @Override
            public void refresh(int[] elevs) {
                myLog.i("");
                // Points and elevations are paired by index. Extra entries on either side are
                // ignored.
                for (int i = 0; i < Math.min(pln.getRoutePoints().size(), elevs.length); i++) {
                    RouteGeoPointH llh = (RouteGeoPointH) pln.getRoutePoints().get(i);
                    llh.setAltitude(elevs[i]);
                }
                // Distance markers are rebuilt after the altitudes change.
                pln.createDistMarker();
            }
        });
        rAltCore.show(getSupportFragmentManager(), ChartRouteAltitudeDlgFragment.class.getSimpleName());
    }

    /**
     * Does nothing when the work sheet is not shown. The first progress value switches it from
     * indeterminate to determinate.
     */
    private void setBotSheetWorksProgress(int progress){
        BopfWork bopfWork = (BopfWork) getSupportFragmentManager().findFragmentByTag(BopfWork.class.getSimpleName());
        if(bopfWork != null){
            bopfWork.setIndeterminate(false);
            bopfWork.setProgress(progress);
        }
    }

    /**
     * Only one work sheet exists, found by its class-name tag. Hiding fills it to 100 and
     * dismisses it after ms milliseconds. Hiding does nothing if no sheet is shown. Showing
     * creates the sheet only if none exists; otherwise it just replaces the message, so
     * bCancelable counts only at creation.
     */
    private void toggleBotSheetWorks(String msg, boolean bHide, int ms, boolean bCancelable){
        BopfWork bopfWork = (BopfWork) getSupportFragmentManager().findFragmentByTag(BopfWork.class.getSimpleName());
        myLog.i(msg + " bHide " + bHide + " active " + (bopfWork != null));
        if(bHide){
            if(bopfWork != null) {
                bopfWork.setMsgWork(msg);
                bopfWork.setIndeterminate(false);
                bopfWork.setProgress(100);
                bopfWork.dismissDelayed(ms);
            }
        }
        else {
            if(bopfWork == null){
                bopfWork = new BopfWork();
                Bundle bundle = new Bundle();
                bundle.putString("msg.work", msg);
                bundle.putBoolean("is.cancelable", bCancelable);
                bopfWork.setArguments(bundle);
                bopfWork.show(getSupportFragmentManager(), BopfWork.class.getSimpleName());
            }
            else
                bopfWork.setMsgWork(msg);
        }
    }

    private void startGpsAnimation(){

        if (mGpswaitProgressBar != null)
            mGpswaitProgressBar.setVisibility(View.VISIBLE);
        else
            myLog.I( "mLLGpswaitProgressBar = null");

        if (mButActionbarLocation != null) {
            // The location button stays hidden while waiting for a fix, and the progress bar takes
            // its place.
            mButActionbarLocation.setVisibility(View.GONE);
            mButActionbarLocation.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_my_location_white_24dp));
        } else
            myLog.I( "mButActionbarLocation = null");
    }

    private void stopGpsAnimation(Boolean bScrollmode){

        // The icon is only changed when the wait bar is still visible or scroll mode is requested.
        // Red marks following the location; white marks scroll mode.
        if (mGpswaitProgressBar.getVisibility() != View.GONE || bScrollmode) {

            if (mGpswaitProgressBar != null)
                mGpswaitProgressBar.setVisibility(View.GONE);
            else
                myLog.I( "mLLGpswaitProgressBar = null");

            if (mButActionbarLocation != null) {
                mButActionbarLocation.setVisibility(View.VISIBLE);
                mButActionbarLocation.setImageDrawable(
                        bScrollmode ?
                                ContextCompat.getDrawable(this, R.drawable.ic_my_location_white_24dp)
                                : ContextCompat.getDrawable(this, R.drawable.ic_my_location_red_24dp)
                );


            } else
                myLog.I("mButActionbarLocation = null");
        }
    }

    // returns screen width and height in dp
    private int[] getScreenWH(){
        // Pixels are divided by density and truncated. For example, 1080 px at density 2.625 gives
        // 411 dp. getRealMetrics covers the whole display, while getMetrics on older versions can
        // report a smaller area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = getDisplay();

            DisplayMetrics metrics = new DisplayMetrics();

            display.getRealMetrics(metrics);
            float densityDpi = getResources().getDisplayMetrics().density;

            float heightDp = metrics.heightPixels / densityDpi;
            float widthDp = metrics.widthPixels / densityDpi;

            return new int[]{(int) widthDp, (int) heightDp};
        }
        else{
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float density = getResources().getDisplayMetrics().density;
            float heightDp = metrics.heightPixels / density;
            float widthDp = metrics.widthPixels / density;
            return new int[]{(int) widthDp, (int) heightDp};
        }
    }

    private void createTopoTilesBorder(){
        myLog.i("zoomLevel " + mapView.map().getMapPosition().getZoomLevel());
        // Below zoom 7, no grid is built.
        if(mapView.map().getMapPosition().getZoomLevel() < 7)
            return;

        ScheduledExecutorService singleExecutor = Executors.newSingleThreadScheduledExecutor();
        // The sheet is shown non-cancelable while the grid is built off the UI thread.
        toggleBotSheetWorks(getString(R.string.init_mapgrid), false, 0, false);
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                new GeoGridLayer(mapView.map(), Map3dActivity.this, mDensity, true, 0){

                    @Override
                    protected void mapFound(String name) {
                        myLog.i(name);
                        Toast.makeText(Map3dActivity.this, getString(R.string.map_found, name), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected void sendResult(GroupLayer geogrid) {
                        myLog.i("");
                        // The result arrives on the executor thread, and layers, menu and sheet
                        // must be changed on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mGeoGrid = geogrid;
                                mapView.map().layers().add(mGeoGrid);
                                invalidateOptionsMenu();
                                // Dismissal is delayed 4000 ms so the download tip can be read.
                                toggleBotSheetWorks(getString(R.string.tip_for_download), true, 4000, true);
                            }
                        });
                    }

                    @Override
                    protected void downloadMap(String tileName, int bytes) {
                        askForDownload(tileName, bytes, "download.topo");
                    }

                    @Override
                    protected void sendProgress(final int progress) {
                        myLog.i("progress " + progress);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setBotSheetWorksProgress(progress);
                            }
                        });
                    }
                };
            }
        });
    }

    private void askForDownload(final String tileName, int bytes, final String sType){
        String actionString = sType.equalsIgnoreCase("download.topo") ?
                getString(R.string.download_topo,tileName)
                : getString(R.string.download_vector, tileName);
        // Integer division truncates, so 5,500,000 bytes shows as "5MB" and anything under 1 MiB
        // shows as "0MB".
        String megaBytes = String.format(Locale.ENGLISH, "%sMB", bytes / (1024*1024));
        String sADDownload = String.format(Locale.ENGLISH, "%s %s", actionString, megaBytes);
        StringBuilder sbMsg = new StringBuilder();
        // Country maps skip the town lookup. Other tiles list up to three of the biggest towns
        // inside the tile's bounding box, one per line. A single space is used when there are
        // none.
        if(! com.nornerex.core.Const.COUNTRY_MAPS.contains(tileName)) {
            CityQuery cq = new CityQuery(this);
            ArrayList<String> towns = cq.getBiggestTownsArrayBbox(com.nornerex.core.utils.Utils.getTileBbox(tileName), 3);
            cq.close();
            if(towns != null && towns.size() > 0)
                for (String town : towns) {
                    sbMsg.append(town).append("\n");
                    myLog.i(town);
                }
            else
                sbMsg.append(" ");
        }
        else
            sbMsg.append(" ");

        myLog.i(sADDownload);

        BopfAlert bopfAlert = new BopfAlert();
        Bundle bundle = new Bundle();
        bundle.putString("arg.alert.title", sADDownload);
        bundle.putString("arg.alert.msg", sbMsg.toString());
        bundle.putInt("arg.alert.icon", R.drawable.ic_baseline_cloud_download_24);
        bundle.putString("arg.alert.button1", getString(R.string.uc_checkmark));
        bopfAlert.setArguments(bundle);
        bopfAlert.setCallback(new BopfAlert.InfaBopfAlert() {
            @Override
            public void clickButton1() {
                myLog.i(tileName);
                // The chosen tile goes back to the caller under the sType key, and this activity
                // is closed.
                Intent returnIntent = new Intent();
                returnIntent.putExtra(sType, tileName);
                setResult(Activity.RESULT_OK, returnIntent);
                onBackPressed();
                bopfAlert.dismiss();
            }
            @Override
            public void clickButton2() {
            }
            @Override
            public void dismiss() {
            }
        });
        bopfAlert.show(getSupportFragmentManager(), BopfAlert.class.getSimpleName());
    }

    private void createVectorTilesBorder() {

        myLog.i("zoomLevel " + mapView.map().getMapPosition().getZoomLevel());
        if(mapView.map().getMapPosition().getZoomLevel() < 7)
            return;

        // Read on the UI thread before the work starts. Passes 1 when the topo tile variant is
        // active, otherwise 0.
        Variable.MapVariant mapVariant = Variable.getInstance(Map3dActivity.this).getMapVariant();
        ScheduledExecutorService singleExecutor = Executors.newSingleThreadScheduledExecutor();
        toggleBotSheetWorks(getString(R.string.init_mapgrid), false, 0, false);
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                new GeoGridLayer(mapView.map(), Map3dActivity.this, mDensity, false,
                        mapVariant.equals(Variable.MapVariant.topotiles) ? 1 : 0) {

                    @Override
                    protected void mapFound(String name) {
                        myLog.i(name);
                        Toast.makeText(Map3dActivity.this, getString(R.string.map_found, name), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected void sendResult(GroupLayer geogrid) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mGeoGrid = geogrid;
                                mapView.map().layers().add(mGeoGrid);
                                invalidateOptionsMenu();
                                toggleBotSheetWorks(getString(R.string.tip_for_download), true, 4000, true);
                            }
                        });
                    }

                    @Override
                    protected void downloadMap(final String tileName, final int bytes) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // checkUpgrade() shows the upgrade alert itself when it fails
                                if(checkUpgrade())
                                    askForDownload(tileName, bytes, "download.vector");
                            }
                        });
                    }

                    @Override
                    protected void sendProgress(final int progress) {
                        myLog.i("progress " + progress);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setBotSheetWorksProgress(progress);
                            }
                        });
                    }
                };
            }
        });
    }

    /**
     * A count of 0 from Utils.checkUpgrade shows the upgrade alert and returns false. Any other
     * value allows the download.
     */
    boolean checkUpgrade(){
        int nrMaps = com.nornerex.core.utils.Utils.checkUpgrade(this);
        if(nrMaps == 0){
            baldiUpgrade();
            return false;
        }
        return true;
    }

    private void baldiUpgrade() {
        BopfAlert bopfAlert = new BopfAlert();
        Bundle bundle = new Bundle();
        bundle.putString("arg.alert.title", getString(R.string.upgrade__) );
        bundle.putString("arg.alert.msg", getString(R.string.maximportreached) );
        bundle.putString("arg.alert.button1", getString(R.string.uc_checkmark));
        bundle.putInt("arg.alert.icon", R.drawable.ic_crown_36dp);
        bopfAlert.setArguments(bundle);
        bopfAlert.setCallback(new BopfAlert.InfaBopfAlert() {
            @Override
            public void clickButton1() {
                // The caller receives the "download.upgrade" extra instead of a tile name.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("download.upgrade", "download.upgrade");
                setResult(Activity.RESULT_OK, returnIntent);
                onBackPressed();
                bopfAlert.dismiss();
            }
            @Override
            public void clickButton2() {
            }
            @Override
            public void dismiss() {
            }
        });
        bopfAlert.show(getSupportFragmentManager(), BopfAlert.class.getSimpleName());
    }

}
