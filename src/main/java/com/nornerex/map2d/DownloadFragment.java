/*
 * Shows a world map with a tile grid, on which the user picks small map tiles or whole countries
 * to download, and then sends the request to DownloadUtil. The grid callback sets the crosshair
 * icon based on the tile under the map centre. Tapping the crosshair checks that tile against the
 * database, the stored-map lists and checkUpgrade, then opens either a confirm alert whose button
 * calls downloadMap or an upgrade alert. getExistingMaps reads the map folder into mExistingMaps
 * and mMissingCycleways, which both the grid callback and the tap handler consult. A local
 * broadcast receiver, registered only between onResume and onPause, rescans the folder and
 * outlines a tile when an import reports its last entry. Two menu entries walk a storage folder
 * tree recursively and share one text file per folder.
 */
package com.nornerex.map2d;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.DownloadUtilService;
import com.nornerex.core.data.CITY_CURSOR;
import com.nornerex.core.data.City;
import com.nornerex.core.data.MapAttributes;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.ui.CityListFragment;
import com.nornerex.core.ui.DlgFragmentListCountries;
import com.nornerex.core.ui.DownloadUtil;
import com.nornerex.core.utils.CityQuery;
import com.nornerex.core.utils.LocationUtils;
import com.nornerex.core.utils.MapQuery;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.BopfAlert;
import com.nornerex.map2d.data.PolylineNamed;
import com.nornerex.map2d.utils.MapGridLoader;
import com.nornerex.map2d.utils.MyLog;
import com.nornerex.map2d.views.TileGrid;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.GroupLayer;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.model.Model;

public class DownloadFragment extends Map2dFragment {

    private final MyLog myLog = new MyLog(false);

    /**
     * Grid overlay currently on the map; createTileGrid removes the previous instance from the
     * layer list before adding a new one, so repeated calls do not stack grids.
     */
    TileGrid mLayerTileGrid;

    /**
     * Tile names of .map files found in the map folder with the extension stripped; rebuilt by
     * getExistingMaps at start-up and after each import that reports its last entry.
     */
    ArrayList<String> mExistingMaps = new ArrayList<>();
    /**
     * Maps a tile name to an integer, taken from firebase_tiles_cycleway entries of the form
     * "name,number"; only the keys are read here, to decide which stored tiles could still get a
     * cycleway file.
     */
    HashMap<String, Integer> mAvailableCyclewayTiles = new HashMap<>();
    /**
     * Stored tiles that have an entry in mAvailableCyclewayTiles but no cycleway/<tile>.mbtiles
     * file next to the map folder; such a tile is still offered for download even though its .map
     * file exists.
     */
    private final ArrayList<String> mMissingCycleways = new ArrayList<>();

    /**
     * Tile attribute query object, replaced on each createTileGrid call and closed in onDestroy;
     * the crosshair handler and grid callback use it once createTileGrid has set it.
     */
    MapQuery mMapQuery;

    /**
     * Group layer delivered by MapGridLoader; while it is null, setMapViewOptions starts the
     * loader, and onLoadFinished sets it and adds it to the map.
     */
    private GroupLayer mMapGridLayer;

    /**
     * Orientation request that was active before this fragment locked the screen, so onDestroy can
     * put it back.
     */
    private int mPrevOrientation;

    /**
     * Crosshair icon for tiles that are already complete on disk or absent from the database;
     * loaded in createTileGrid.
     */
    Drawable mHaircrossDrawableUnavailable;

    /**
     * Crosshair view looked up in createTileGrid; changeHairCrossIcon posts icon changes to it.
     */
    ImageView mIvHairCross;


    @Override
    int getMenuResId() {
        return R.menu.frag_download_menu;
    }

    @Override
    int getLayoutResId() {
        return R.layout.map2d_download_fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saves the current orientation request and then locks rotation while this map is shown;
        // the saved value is restored in onDestroy.
        mPrevOrientation = requireActivity().getRequestedOrientation();
        //noinspection ConstantConditions
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    public void onResume() {
        super.onResume();

        myLog.i("");

        // The filter action is the simple class name of DownloadUtilService, so only local
        // broadcasts sent with that action reach mDownloadReceiver. Because it is unregistered in
        // onPause, progress sent while the fragment is paused is not received.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDownloadReceiver,
                new IntentFilter(DownloadUtilService.class.getSimpleName()));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDownloadReceiver);

        myLog.i("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requireActivity().setRequestedOrientation(mPrevOrientation);

        // Null when createTileGrid never ran, so the close is guarded.
        if (mMapQuery != null) {
            mMapQuery.close();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        myLog.i("");

        // Removes every layer from the map view, including the grid, the map grid group and tile
        // outlines, before state is saved; none of them is written to outState.
        mapView.getLayerManager().getLayers().clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int menuItemId = item.getItemId();

        if (menuItemId == R.id.frag_menu_cities) {
            callDlgCities();

            return true;

        } else if (menuItemId == R.id.frag_menu_countries) {
            callDlgCountries();

            return true;

        } else if (menuItemId == R.id.list_cycleway_tiles) {
            // Both listing entries pass true, so the shared file holds
            // "<item>folder/name,bytes</item>" lines instead of the semicolon form.
            listFirebaseStorage("cycleway_tiles", true);

            return true;

        } else if (menuItemId == R.id.list_topotiles) {
            listFirebaseStorage("topotiles", true);

            return true;

        } else {
            // Ids not handled above go to the parent fragment; each handled id returns true to
            // consume the event.
            return super.onOptionsItemSelected(item);
        }
    }

    private void callDlgCities() {
        LocationUtils.setRequestingLocationUpdates(getContext(), false);

        myLog.i("");

        CityListFragment dlgCitiesList = new CityListFragment();

        Bundle bundle = new Bundle();
        // The city list is seeded with the map centre, the unit choice and the current map name.
        bundle.putDouble("arg.poslat", getCenter().latitude);
        bundle.putDouble("arg.poslon", getCenter().longitude);
        // arg.metric is the negation of setting.imperial.units, which defaults to false, so metric
        // is used unless imperial was chosen.
        boolean bMetric = !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("setting.imperial.units", false);
        bundle.putBoolean("arg.metric", bMetric);
        bundle.putString("arg.mapname", mMapName);

        bundle.putString("arg.cursortype", CITY_CURSOR.selectRecordsAll.name());

        dlgCitiesList.setArguments(bundle);

        // Callbacks are attached before show so that the list can report the picked cities back to
        // this fragment.
        setCityCallbacks(dlgCitiesList);
        dlgCitiesList.show(getChildFragmentManager(), CityListFragment.class.getSimpleName());
    }

    private void setCityCallbacks(CityListFragment frag) {
        frag.setCallBack(new CityListFragment.InfaCityListFragment() {
            // Only addCities does work here; setDestination is empty, so picking a destination in
            // the list has no effect on this screen.
            @Override
            public void setDestination(LatLong pos) {
            }

            @Override
            public void addCities(String[] arrayJson) {
                // A null array gives an empty list, which addCitiesArray logs and ignores.
                ArrayList<City> cities = new ArrayList<>();

                if (arrayJson != null) {
                    for (String sJson : arrayJson) {
                        try {
                            // Each JSON string must carry all eight keys read below; a missing or
                            // mistyped key throws JSONException, and that entry is logged and
                            // skipped while the remaining entries are still parsed.
                            JSONObject cityJson = new JSONObject(sJson);

                            String name = cityJson.getString("json.name");
                            String counycode = cityJson.getString("json.countycode");
                            double lat = cityJson.getDouble("json.latitude");
                            double lon = cityJson.getDouble("json.longitude");
                            int population = cityJson.getInt("json.population");
                            String bigtile = cityJson.getString("json.bigtile");
                            String tile = cityJson.getString("json.tile");
                            String dbid = cityJson.getString("json.dbid");

                            // City takes tile before bigtile, the reverse of the order in which
                            // they are read above.
                            City city = new City(name, new org.mapsforge.core.model.LatLong(lat, lon),
                                    counycode, population, tile, bigtile, dbid);

                            cities.add(city);

                        } catch (JSONException e) {
                            e.printStackTrace();

                            myLog.I("JSONException " + e.getMessage());
                        }
                    }
                }

                // The list dialog is dismissed after the cities are handed over, even when none of
                // them parsed.
                addCitiesArray(cities);
                frag.dismiss();
            }

        });
    }

    private void callDlgCountries() {
        DlgFragmentListCountries dlgFragmentListCountries = new DlgFragmentListCountries();

        dlgFragmentListCountries.setCallBacks(new DlgFragmentListCountries.InfaDlgFragmentListCountries() {
            @Override
            public void selectCountry(String mapName, String mapNameTranslated, int mapSize) {
                // Integer division truncates to whole megabytes; for example, 5,500,000 bytes /
                // 1,048,576 gives 5.
                int mb = mapSize / (1024 * 1024);

                myLog.i("Map " + mapName + " MB:" + mb);

                SharedPreferences shPr = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Country maps need the proversion preference, which defaults to false; without it
                // the premium alert is shown and no confirm dialog appears.
                boolean bFullVersion = shPr.getBoolean("proversion", false);

                if (bFullVersion) {
                    askForCountryDownload(mapName, mapNameTranslated, mb);
                } else {
                    baldiPremium();
                }
            }
        }); // dlgFragmentListCountries.setCallBacks()

        dlgFragmentListCountries.show(getChildFragmentManager(), DlgFragmentListCountries.class.getSimpleName());
    }


    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem menuFirebase = menu.findItem(R.id.frag_menu_firebase_list);

        if (menuFirebase != null) {
            // The storage-listing menu entry is visible only when FLAG_DEBUGGABLE is set in the
            // application info, that is, in a debuggable build.
            boolean debug = (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            menuFirebase.setVisible(debug);
        }
    }

    @Override
    void initSideBar() {
        // Only the zoom-in and zoom-out buttons stay active in the sidebar; the navigation, routes
        // and add-map buttons are hidden on this screen.
        View vLeftMiddle = mRootView.findViewById(R.id.ll_map_sidebar);

        FloatingActionButton fabNav = vLeftMiddle.findViewById(R.id.map_zoom_in_fab);
        fabNav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Model model = mapView.getModel();
                model.mapViewPosition.zoomIn();
            }
        });

        FloatingActionButton fab = vLeftMiddle.findViewById(R.id.map_zoom_out_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Model model = mapView.getModel();
                model.mapViewPosition.zoomOut();
            }
        });

        vLeftMiddle.findViewById(R.id.map_nav_fab).setVisibility(View.GONE);

        vLeftMiddle.findViewById(R.id.map_routes_fab).setVisibility(View.GONE);

        vLeftMiddle.findViewById(R.id.map_addmap_fab).setVisibility(View.GONE);

    }

    // Dialog1 Ask for Countries download Y/N (DlgFragmentListCountries)
    private void askForCountryDownload(final String mapName, String mapNameTranslated, int mb) {
        // Confirm alert for a whole country map; the message shows the truncated megabyte figure
        // passed in from selectCountry.
        BopfAlert dialogSure = new BopfAlert();
        Bundle bundle = new Bundle();
        bundle.putString("arg.alert.title", getString(R.string.download_, mapNameTranslated));
        bundle.putString("arg.alert.msg", String.format("%s %sMB", getString(R.string.size_), mb));
        bundle.putString("arg.alert.button1", getString(R.string.uc_checkmark));

        dialogSure.setArguments(bundle);
        dialogSure.setCallback(new BopfAlert.InfaBopfAlert() {
            @Override
            public void clickButton1() {
                myLog.i(mapName);

                // mInfaUpgrade, when set, is told that a download begins before downloadMap runs;
                // downloadMap checks checkUpgrade again and does nothing if it fails.
                if (mInfaUpgrade != null) {
                    mInfaUpgrade.startDownload();
                }

                downloadMap(mapName);

                dialogSure.dismiss();

            }

            @Override
            public void clickButton2() {

            }

            @Override
            public void dismiss() {

            }
        });

        dialogSure.show(getChildFragmentManager(), BopfAlert.class.getSimpleName());
    }

    private void askForDownload(final String tileName) {
        myLog.i(tileName);

        // Goes on only when exactly one database row matches the tile name; zero or several rows
        // only produce a log entry.
        ArrayList<MapAttributes> smallTiles = mMapQuery.getSmallTile(tileName);

        if (smallTiles != null && smallTiles.size() == 1) {
            // The space estimate is the cycleway, graph and map sizes plus a fixed 2 MB; for
            // example, a 30 MB map, 10 MB graph and 4 MB cycleway give 46 MB.
            int mapsize = smallTiles.get(0).cyclewaysize + smallTiles.get(0).ghzsize + smallTiles.get(0).mapsize + 2 * 1024 * 1024;

            if (smallTiles.get(0).hasContourlines) {
                myLog.i(tileName + " has internal countourlines");
            } else {
                // A tile without built-in contour lines gets 5 MB more, so the example becomes 51
                // MB.
                mapsize += 5 * 1024 * 1024;
            }

            File mapfile = new File(mMapFolder, tileName + ".map");
            // Parts already on disk are taken off the estimate; with the .map file present, the 51
            // MB example drops by the 30 MB map to 21 MB.
            if (mapfile.exists()) {
                mapsize -= smallTiles.get(0).mapsize;
            }
            // The graph size is subtracted when an entry named tile name + "3d-gh" exists in the
            // map folder; that name has no dot before "3d-gh".
            mapfile = new File(mMapFolder, tileName + "3d-gh");
            if (mapfile.exists()) {
                mapsize -= smallTiles.get(0).ghzsize;
            }

            // Town names that CityQuery returns for the tile's bounding box open the alert
            // message, one per line; the query is closed right after use.
            CityQuery cityquery = new CityQuery(getContext());
            BoundingBox boundingBox = Utils.getTileBbox(tileName);
            ArrayList<String> cities = cityquery.getBiggestTownsArrayBbox(boundingBox, 3);
            cityquery.close();

            StringBuilder sb = new StringBuilder();

            if (cities != null && cities.size() > 0) {
                for (String city : cities) {
                    sb.append(city);
                    sb.append("\n");

                    myLog.i(city);
                }
            } else {
                // With no towns, a single space is used before the size line.
                sb.append(" ");
            }

            String sTitle;
            // A stored tile that lacks only its cycleway file gets the cycleway title; any other
            // tile gets the plain download title.
            if (mMissingCycleways.contains(tileName)) {
                sTitle = getString(R.string.download_cycleway, tileName);
            } else {
                sTitle = getString(R.string.download_, tileName);
            }

            // The size is shown in whole megabytes, truncated by integer division, two blank lines
            // below the town list.
            String sMsg = String.format(
                    "\n\n%s %sMB",
                    getString(R.string.size_), (mapsize / (1024 * 1024)));

            BopfAlert dialogSure = new BopfAlert();
            Bundle bundle = new Bundle();
            bundle.putString("arg.alert.title", sTitle);
            bundle.putInt("arg.alert.icon", R.drawable.ic_baseline_cloud_download_24);
            bundle.putString("arg.alert.msg", sb.toString() + sMsg);
            bundle.putString("arg.alert.button1", getString(R.string.uc_checkmark));

            dialogSure.setArguments(bundle);
            dialogSure.setCallback(new BopfAlert.InfaBopfAlert() {
                @Override
                public void clickButton1() {
                    myLog.i(tileName);

                    if (mInfaUpgrade != null) {
                        mInfaUpgrade.startDownload();
                    }

                    downloadMap(tileName);

                    dialogSure.dismiss();
                }

                @Override
                public void clickButton2() {

                }

                @Override
                public void dismiss() {

                }
            });

            dialogSure.show(getChildFragmentManager(), BopfAlert.class.getSimpleName());

        } else {
            myLog.I(tileName + " not found in map database");
        }
    }

    @Override
    void initHairCross() {
        ImageView iv = mRootView.findViewById(R.id.ivhaircross);
        // The crosshair starts with the download icon and opens the download flow when tapped;
        // later, the grid callback swaps the icon as the centre moves.
        iv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_cloud_download_24));
        iv.setOnClickListener(mHaircrossClick);
    }

    View.OnClickListener mHaircrossClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tile under the map centre is derived from the centre coordinates by
            // Utils.getTileName.
            String tileName = Utils.getTileName(getCenter().latitude, getCenter().longitude);
            ArrayList<MapAttributes> smallTiles = mMapQuery.getSmallTile(tileName);

            if (smallTiles != null && smallTiles.size() > 0) {
                myLog.i(smallTiles.get(0).toString());

                // A download is offered when the tile is not stored, or is stored but missing its
                // cycleway file. A tile that needs only its cycleway skips the entitlement check.
                // Any other tile goes on only if checkUpgrade passes; otherwise the upgrade alert
                // is shown.
                if (!mExistingMaps.contains(tileName) || mMissingCycleways.contains(tileName)) {
                    if (!checkUpgrade(tileName) && !mMissingCycleways.contains(tileName)) {
                        baldiUpgrade();
                    } else {
                        askForDownload(tileName);
                    }
                } else {
                    // A complete tile is not downloaded again; instead it is saved as the chosen
                    // map under setting.mapname.
                    Snackbar.make(v, getString(R.string.mapfile_exists, tileName), Snackbar.LENGTH_LONG)
                            .show();

                    // Save tileName as mapName
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("setting.mapname", tileName).apply();
                }
            } else {
                myLog.I(tileName + " not found in Map Database maps.db");
            }
        }
    };

    @Override
    void initGraphHopper() {
        // not needed in Download Fragment
    }

    @Override
    void initRouteTracking(PolylineNamed polyline) {

    }

    @Override
    void showPlacemarkBotMenu(PlaceMark placemark) {
        // Placemark and map context taps only show a toast here; the route menus are left empty.
        Toast.makeText(getContext(), placemark.getName(), Toast.LENGTH_LONG).show();
    }

    @Override
    void showRouteBotMenu(PolylineNamed polylineNamed) {

    }

    @Override
    void showMapContextBotMenu(LatLong tapLatLong) {
        Toast.makeText(getContext(), tapLatLong.toString(), Toast.LENGTH_LONG).show();
    }


    @Override
    MapPosition initVariables() {
        // Keeps the parent's start position but always uses the map name "world", render setting 4
        // and zoom level 7.
        MapPosition mapPosition = super.initVariables();

        mMapName = "world";

        mPrefRender = 4;

        // Each array entry is split at commas, and its second part is parsed with
        // Integer.parseInt, so an entry with no comma or with a non-numeric second part throws
        // here.
        String[] items = getContext().getResources().getStringArray(R.array.firebase_tiles_cycleway);
        for (String item : items) {
            String[] values = item.split(",");
            mAvailableCyclewayTiles.put(values[0], Integer.parseInt(values[1]));
        }

        // Must come after the cycleway table is filled, because getExistingMaps reads its keys to
        // build mMissingCycleways.
        getExistingMaps();

        return new MapPosition(mapPosition.latLong, (byte) 7);
    }

    @Override
    void setMapViewOptions() {
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        // A margin of 16 density-independent units, converted to pixels through mDensity.
        mapView.getMapScaleBar().setMarginVertical((int) (16 * mDensity));

        setMapScaleBar();

        mapView.setBuiltInZoomControls(false);

        // The grid loader is started only while no grid group layer exists; the tile grid is
        // rebuilt in both branches.
        if (mMapGridLayer == null) {
            LoaderManager.getInstance(this).initLoader(
                    MAPGRID_LOADER_ID, new Bundle(), mMapGridLoaderCallbacks
            );

            createTileGrid();

        } else {
            createTileGrid();
        }
    }

    void createTileGrid() {
        // Each call replaces the MapQuery and the grid layer of the previous one.
        if (mMapQuery != null) mMapQuery.close();
        if (mLayerTileGrid != null) mapView.getLayerManager().getLayers().remove(mLayerTileGrid);
        mMapQuery = new MapQuery(getContext());
        mIvHairCross = mRootView.findViewById(R.id.ivhaircross);
        mHaircrossDrawableUnavailable = ContextCompat.getDrawable(getContext(), R.drawable.ic_cross_shaped_target);

        // Spacing keyed by zoom level: 2.0 at zoom 5 and 1.0 at zooms 6 to 9; zoom 10, the highest
        // allowed, has no entry.
        Map<Byte, Double> mLevelGridSpacing = new HashMap<Byte, Double>(23);

        mLevelGridSpacing.put((byte) 5, 2.0);
        mLevelGridSpacing.put((byte) 6, 1.0);
        mLevelGridSpacing.put((byte) 7, 1.0);
        mLevelGridSpacing.put((byte) 8, 1.0);
        mLevelGridSpacing.put((byte) 9, 1.0);

        // mInfaTileGrid is handed to the grid so that tile names it reports drive the crosshair
        // icon.
        mLayerTileGrid = new TileGrid(AndroidGraphicFactory.INSTANCE, mapView.getModel().displayModel, mLevelGridSpacing, mInfaTileGrid, false);

        mapView.getLayerManager().getLayers().add(mLayerTileGrid);
    }

    @Override
    void processNewLocation(Location location, int routeLeft, long timeLeft) {
        // Each location fix only pans the map to it; the route distance and time values are not
        // used on this screen.
        myLog.i(location.toString());

        LatLong latlong = new LatLong(location.getLatitude(), location.getLongitude());
        mapView.getModel().mapViewPosition.animateTo(latlong);
    }

    /**
     * Callback given to TileGrid; sendTileName returns a boolean and also updates the crosshair
     * icon as a side effect.
     */
    public interface infaTileGrid {
        boolean sendTileName(String tileName);
    }

    infaTileGrid mInfaTileGrid = new infaTileGrid() {

        @Override
        public boolean sendTileName(String tileName) {
            // Not stored, or stored without cycleway: the blue download icon and true if the
            // database has the tile, else the unavailable icon and false. A complete stored tile
            // gets the unavailable icon but returns true.
            if (!mExistingMaps.contains(tileName) || mMissingCycleways.contains(tileName)) {
                ArrayList<MapAttributes> smallTiles = mMapQuery.getSmallTile(tileName);

                if (smallTiles != null && smallTiles.size() > 0) {
                    Drawable drCloudBlue = ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_cloud_download_24);
                    changeHairCrossIcon(mIvHairCross, drCloudBlue);
                    return true;

                } else {
                    changeHairCrossIcon(mIvHairCross, mHaircrossDrawableUnavailable);
                    return false;
                }

            } else {
                changeHairCrossIcon(mIvHairCross, mHaircrossDrawableUnavailable);
                return true;
            }
        }
    };

    private void changeHairCrossIcon(final ImageView imageView, final Drawable drHairCross) {
        // The icon change is posted to the main looper, so the view is touched only on the main
        // thread, whatever thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageDrawable(drHairCross);
            }
        });
    }


    // CHECKSTYLE:OFF
    /*
     **********************************************************
     Directory functions
     **********************************************************
     */
    // CHECKSTYLE:ON

    private void getExistingMaps() {
        // Both lists are cleared first, so each call gives a fresh picture; if the folder cannot
        // be listed, listFiles returns null and the lists stay empty.
        mExistingMaps.clear();
        mMissingCycleways.clear();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        File cacheDir = new File(getContext().getFilesDir(), "almimaps_smalltiles");
        String sDefaultDir = cacheDir.getPath();
        // The map folder comes from pref.mapfolder and defaults to almimaps_smalltiles under the
        // app's files directory.
        String sMapFolderPath = pref.getString("pref.mapfolder", sDefaultDir);

        File mapfolder = new File(sMapFolderPath);
        myLog.I(mapfolder.getPath());

        File[] mapfiles = mapfolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Accepts names ending in .map in any letter case.
                return name.toLowerCase().endsWith(".map");
            }
        });

        if (mapfiles == null) {
            return;
        }

        for (File mapfile : mapfiles) {
            // replace strips every lower-case ".map" occurrence, so "tile.map" gives the tile name
            // "tile".
            String tileName = mapfile.getName().replace(".map", "");
            mExistingMaps.add(tileName);

            // Check if a cycleway tile is available for download
            // and check that the mbtiles file does not yet exist

            if (mAvailableCyclewayTiles.containsKey(tileName)) {
                // Cycleway files sit in a "cycleway" folder under the map folder's parent and are
                // named tile name + ".mbtiles".
                File mapDir = mapfolder.getParentFile();
                File dirCycleway = new File(mapDir, "cycleway");
                File cyclewaytile = new File(dirCycleway, tileName + ".mbtiles");

                if (!cyclewaytile.exists()) {
                    mMissingCycleways.add(tileName);
                }
            }
        }
    }

    /**
     * Lists one storage folder. Each subfolder gets its own recursive call, and each item gets a
     * metadata request and then a download URL request, adding one line per item. Every call has
     * its own list and counter, so each folder with items leads to a separate shared file.
     */
    void listFirebaseStorage(final String sRefChild, final boolean bXML) {
        myLog.I(sRefChild);
        // Shared by all callbacks of this call to format each item's creation time as
        // year/month/day.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        final FirebaseStorage storage = FirebaseStorage.getInstance();
        final StorageReference folderRef = storage.getReference().child(sRefChild);
        final ArrayList<String> firebaseItems = new ArrayList<>();
        // One-element array so the anonymous callbacks can increment a counter that belongs to
        // this call.
        final int[] completedUrls = {0};

        folderRef.listAll()
                .addOnSuccessListener(new OnSuccessListener<ListResult>() {
                    @Override
                    public void onSuccess(ListResult listResult) {
                        myLog.I("listResult.getPrefixes() " + listResult.getPrefixes().size());

                        for (StorageReference prefix : listResult.getPrefixes()) {
                            myLog.I(prefix.getName() + " " + prefix.getDownloadUrl());

                            listFirebaseStorage(sRefChild + File.separator + prefix.getName(), bXML);
                        }

                        final int itemCount = listResult.getItems().size();
                        myLog.I("listResult.getItems() " + itemCount);

                        for (final StorageReference item : listResult.getItems()) {
                            // If a metadata request fails, no download URL request starts for that
                            // item, so the counter cannot reach itemCount and that folder's list
                            // is not sent.
                            item.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                                @Override
                                public void onSuccess(final StorageMetadata metadata) {

                                    // Truncated megabytes plus one; for example, 3,145,728 bytes
                                    // gives 3 + 1 = 4, and 1,000 bytes gives 0 + 1 = 1.
                                    final long size_mb = (metadata.getSizeBytes() / 1024 / 1024) + 1;
                                    final long size_bytes = metadata.getSizeBytes();
                                    final long timecreated = metadata.getCreationTimeMillis();

                                    item.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(Uri uri) {
                                            // Semicolon form with a leading separator:
                                            // ";name;MB;yyyy/MM/dd;url".
                                            String filedesc = String.format(";%s;%d;%s;%s",
                                                    item.getName(), size_mb, dateFormat.format(timecreated), uri.toString());

                                            // Item form "<item>folder/name,bytes</item>", which
                                            // uses the exact byte size rather than the megabyte
                                            // figure.
                                            String firebaseXml = String.format("<item>%s/%s,%d</item>", sRefChild, item.getName(), size_bytes);

                                            if (bXML) {
                                                myLog.i(firebaseXml);
                                                firebaseItems.add(firebaseXml);
                                            } else {
                                                myLog.i(filedesc);
                                                firebaseItems.add(filedesc);
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            myLog.I(item.getName() + "\n" + e.getMessage());
                                        }
                                    }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Uri> task) {
                                            // This runs after each download-URL task, whether it
                                            // succeeded or failed. The list is sent once as many
                                            // download-URL tasks have completed as this folder has
                                            // items. A folder with no items sends nothing.
                                            completedUrls[0]++;
                                            if (completedUrls[0] >= itemCount) {
                                                myLog.I("send firebaseItems " + itemCount);

                                                sendFileFirebaseList(firebaseItems, sRefChild);
                                            }
                                        }
                                    });
                                }
                            });

                        } // end for
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<ListResult>() {
                    @Override
                    public void onComplete(@NonNull Task<ListResult> task) {

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        myLog.I("onFailure\n" + e.getMessage());
                    }
                });
    }

    public void sendFileFirebaseList(ArrayList<String> firebaseItems, String sRefChild) {
        // Writes the lines to a cache file and shares it. The file name is the folder path with
        // separators turned into underscores, directly followed by today's date as yyyy_MM_dd and
        // ".txt"; for example, "topotiles/sub" gives "topotiles_sub" + date + ".txt".
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy_MM_dd");

        File sendFile = new File(getContext().getCacheDir(), sRefChild.replace(File.separator, "_") +
                sdf1.format(System.currentTimeMillis()) + ".txt");
        myLog.I(sendFile.getPath());

        FileWriter myFileWriter = null;

        try {
            myFileWriter = new FileWriter(sendFile);

            for (String fileName : firebaseItems) {
                myFileWriter.write(fileName);
                myFileWriter.write(System.lineSeparator());
            }

            myFileWriter.close();
        } catch (IOException e) {
            // A write error is only printed; the file is still shared with whatever was written up
            // to that point.
            e.printStackTrace();
        }

        // The share URI comes from the FileProvider with the authority "map2d.file.provider".
        Uri uri = FileProvider.getUriForFile(getContext(), "map2d.file.provider", sendFile);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.setType("text/plain");
        // setFlags replaces any flags on the intent, and addFlags then adds the write grant, so
        // both read and write grants are set.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivity(i);
    }

    /**
     * *********************************************************
     * Download functions
     * **********************************************************/

    private void downloadMap(String tileName) {
        // The download starts only if checkUpgrade passes at this moment; otherwise nothing
        // happens and no message is shown.
        if (checkUpgrade(tileName)) {
            Bundle bundle = new Bundle();
            bundle.putString("arg.download.cachedir.path", getContext().getCacheDir().getPath());
            bundle.putString("arg.download.mapfolder.path", mMapFolder.getPath());
            bundle.putString("arg.download.mapname", tileName);

            // Built with the cache directory, map folder and tile name; the object is not kept in
            // a field.
            new DownloadUtil(bundle, getContext());
        }
    }

    boolean checkUpgrade(String mapName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The proversion preference defaults to false.
        boolean bProVersion = prefs.getBoolean("proversion", false);

        // Country maps require the pro version

        if (Const.COUNTRY_MAPS.contains(mapName) && !bProVersion) {
            return false;
        }

        // All other maps only if a further import is allowed

        int maximport = Utils.checkUpgrade(getContext());
        // Every other map, and also a country map when proversion is set, passes only when
        // Utils.checkUpgrade returns a non-zero value.
        return maximport != 0;
    }

    private void baldiUpgrade() {
        // Alert with the maximum-import title; its button calls mInfaUpgrade.upgrade when a
        // listener is set.
        BopfAlert dialog = new BopfAlert();
        Bundle bundle = new Bundle();
        bundle.putString("arg.alert.title", getString(R.string.maximportreached));
        bundle.putString("arg.alert.button1", getString(R.string.uc_checkmark));
        bundle.putInt("arg.alert.icon", R.drawable.ic_crown_24dp);

        dialog.setArguments(bundle);

        dialog.setCallback(new BopfAlert.InfaBopfAlert() {
            @Override
            public void clickButton1() {
                if (mInfaUpgrade != null) {
                    mInfaUpgrade.upgrade();
                }
            }

            @Override
            public void clickButton2() {

            }

            @Override
            public void dismiss() {

            }
        });

        dialog.show(getChildFragmentManager(), BopfAlert.class.getSimpleName());
    }

    private void baldiPremium() {
        // Same layout as baldiUpgrade but with the premium-required title and the 36dp crown icon;
        // shown when a country is picked without proversion.
        BopfAlert dialog = new BopfAlert();
        Bundle bundle = new Bundle();
        bundle.putString("arg.alert.title", getString(R.string.premium_required));
        bundle.putString("arg.alert.button1", getString(R.string.uc_checkmark));
        bundle.putInt("arg.alert.icon", R.drawable.ic_crown_36dp);

        dialog.setArguments(bundle);

        dialog.setCallback(new BopfAlert.InfaBopfAlert() {
            @Override
            public void clickButton1() {
                if (mInfaUpgrade != null) {
                    mInfaUpgrade.upgrade();
                }
            }

            @Override
            public void clickButton2() {

            }

            @Override
            public void dismiss() {

            }
        });

        dialog.show(getChildFragmentManager(), BopfAlert.class.getSimpleName());
    }

    /**
     * *********************************************************
     * Misc methods
     * **********************************************************/

    @Override
    void setControlsVisible(LatLong latlong) {
        // Ignores the given position and always shows the sidebar.
        View llMapSidebar = mRootView.findViewById(R.id.ll_map_sidebar);
        llMapSidebar.setVisibility(View.VISIBLE);
    }

    /**
     * ********************************************************
     * Loaders
     * ********************************************************
     */

    private final static int MAPGRID_LOADER_ID = 4;

    @Override
    void createMapRendererLayer(byte requestedZoomLevel) {
        super.createMapRendererLayer(requestedZoomLevel);

        // Zoom is kept between 5 and 10 after the parent builds the renderer layer; the grid
        // spacing table covers levels 5 to 9.
        mapView.setZoomLevelMax((byte) 10);
        mapView.setZoomLevelMin((byte) 5);
    }

    // Loader callback interface
    private final LoaderManager.LoaderCallbacks<MapGridLoader.MapGridLoaderResult> mMapGridLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<MapGridLoader.MapGridLoaderResult>() {

                @SuppressWarnings("ConstantConditions")
                @Override
                public Loader<MapGridLoader.MapGridLoaderResult> onCreateLoader(
                        int id, Bundle args) {
                    // The Bundle passed from setMapViewOptions is empty, so mapPath is null and
                    // zoom is 0 here, which are the Bundle defaults for missing keys.
                    String mapPath = args.getString("prefMapPath");
                    byte zoom = args.getByte("startZoom");

                    myLog.i("+++ onCreateLoader() called! MAPGRID_LOADER +++" + " " + mapPath);
                    // Shows the work sheet with the grid message while loading; onLoadFinished
                    // toggles it again with 1000 and true.
                    toggleBotSheetWorks(getString(R.string.create_mapgrid), false, 0, false);

                    return new MapGridLoader(getContext(), mapPath, zoom);
                }

                @Override
                public void onLoadFinished(
                        Loader<MapGridLoader.MapGridLoaderResult> loader, MapGridLoader.MapGridLoaderResult mapResult) {
                    toggleBotSheetWorks(getString(R.string.create_mapgrid), true, 1000, true);

                    myLog.i("MapGridLoader MapGrid size " + mapResult.groupLayer.layers.size());

                    // Keeping the group layer makes setMapViewOptions skip initLoader next time;
                    // the layer is added on top of the current layers.
                    mMapGridLayer = mapResult.groupLayer;
                    mapView.getLayerManager().getLayers().add(mMapGridLayer);
                }

                @Override
                public void onLoaderReset(Loader<MapGridLoader.MapGridLoaderResult> loader) {
                    myLog.i("+++ onLoadReset() called! +++");
                }
            };

    /*
     ********************************************************
     BroadcastReceiver for download and import progress
     ********************************************************
    */

    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without extras are ignored; a cancel action finishes the host activity.
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                String sAction = bundle.getString("arg.download.action");

                if (sAction.equals("download.action.cancel")) {
                    myLog.i(sAction);

                    //noinspection ConstantConditions
                    getActivity().finish();

                } else {
                    String mapName = bundle.getString("download.mapname");
                    String dataType = bundle.getString("download.datatype");
                    int iDownloadResult = bundle.getInt("download.result");
                    int iDownloadProgress = bundle.getInt("download.progress");
                    boolean bLastEntry = bundle.getBoolean("download.last.entry");
                    int downloadSuccess = bundle.getInt("download.success");
                    int downloadFailure = bundle.getInt("download.failure");
                    myLog.i("progress " + iDownloadProgress + " [" + iDownloadResult + "] " + sAction);

                    // "service.download" events are only logged. Any other action counts as import
                    // progress: progress 0 logs the start, and a last-entry event with non-zero
                    // progress rescans the folder and outlines the tile.
                    if (sAction.equals("service.download")) {
                        // DownloadService
                        if (iDownloadResult != Activity.RESULT_OK /* download failed */) {
                            myLog.i(getString(R.string.download_failed));
                        } else /* download successful */ {
                            if (iDownloadProgress == 100) {
                                if (bLastEntry) {
                                    myLog.i(sAction + " bLastEntry " + bLastEntry);
                                }
                            } else if (iDownloadProgress == 0) {
                                myLog.i(getString(R.string.download_started, dataType));
                            }
                        }
                    } else {
                        // ImportService
                        if (iDownloadProgress == 0) {
                            myLog.i("dataType " + dataType + " bLastEntry:" + bLastEntry);

                            myLog.i(getString(R.string.import_started, dataType));

                        } else if (bLastEntry) {
                            // The rescan updates mExistingMaps and mMissingCycleways first, so the
                            // grid callback and crosshair treat the tile as stored once its .map
                            // file is in the folder.
                            getExistingMaps();

                            createNewTileMarker(mapName);
                        }
                    }

                }
            }
        }
    }; // mDownloadReceiver

    private void createNewTileMarker(final String mapName) {
        // A name that Utils.getTileBbox maps to no box returns null and is only logged.
        BoundingBox bbox = Utils.getTileBbox(mapName);

        if (bbox == null) {
            myLog.I("BoundingBox = null " + mapName);

            return;
        }

        // mapsforge's Polygon takes fill, stroke and factory in that order, so this outline has no
        // fill and uses Const.TRANS_YELLOW as the stroke paint.
        Polygon polygonMapMarker = new Polygon(null, com.nornerex.map2d.data.Const.TRANS_YELLOW, AndroidGraphicFactory.INSTANCE);
        List<LatLong> pl = polygonMapMarker.getLatLongs();
        // Corners go north-west, north-east, south-east and south-west, then back to north-west to
        // close the ring explicitly.
        pl.add(new LatLong(bbox.maxLatitude, bbox.minLongitude));
        pl.add(new LatLong(bbox.maxLatitude, bbox.maxLongitude));
        pl.add(new LatLong(bbox.minLatitude, bbox.maxLongitude));
        pl.add(new LatLong(bbox.minLatitude, bbox.minLongitude));
        pl.add(new LatLong(bbox.maxLatitude, bbox.minLongitude));

        mapView.addLayer(polygonMapMarker);

        // The crosshair switches to the unavailable icon, and all layers are redrawn so the new
        // outline appears.
        changeHairCrossIcon(mIvHairCross, mHaircrossDrawableUnavailable);
        mapView.getLayerManager().redrawLayers();
    }

    @Override
    void addCitiesArray(ArrayList<City> cities) {
        // An empty list is only logged; otherwise only the first city is used.
        if (cities.size() == 0) {
            myLog.I("cities.size() = 0");

            return;
        }

        String name = cities.get(0).name;
        double latitude = cities.get(0).latlong.latitude;
        double longitude = cities.get(0).latlong.longitude;

        LatLong latlong = new LatLong(latitude, longitude);

        PlaceMark placemark = new PlaceMark(name, "LOCATION_", cities.get(0).latlong, getContext());
        // The first city gets a placemark passed with zoom level 8, and the map then pans to it.
        createPlaceMark(placemark, (byte) 8);

        mapView.getModel().mapViewPosition.animateTo(latlong);
    }
}
