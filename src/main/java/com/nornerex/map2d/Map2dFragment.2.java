package com.nornerex.map2d;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.CityQuery;
import com.nornerex.core.utils.RouteIndex;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.BopfAlert;
import com.nornerex.map2d.data.PolylineNamed;
import com.nornerex.map2d.utils.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;

/**
 * Fragment that shows a mapsforge map with routes, trips and placemarks. It restores its state
 * either from the saved bundle or from preferences and arguments.
 */
public class Map2dFragment extends Fragment implements
        SharedPreferences.OnSharedPreferenceChangeListener{

    private boolean gbMetric = true;
    float mDensity;
    final MyLog myLog = new MyLog(false);

    CoordinatorLayout mRootView;
    MapView mapView;

    private double mStart_y = 0;
    private double mStart_x = 0;
    private double mStop_y = 0;
    private double mStop_x = 0;

    File mMapFolder;
    String mMapName = "world";

    int mPrefRender = 4;
    private TileCache mapRendererTileCache = null;
    private Drawable mDrawableGpsArrow, mDrawableGpsHaircoss;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preference stores imperial units, so metric is its negation. When the key is unset,
        // metric is used.
        gbMetric = !PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("setting.imperial.units", false);
        myLog.i("gbMetric " + gbMetric);

        mRootView = (CoordinatorLayout)inflater.inflate(getLayoutResId(), container, false);
        mDensity = getResources().getDisplayMetrics().density;
        mDrawableGpsArrow = ContextCompat.getDrawable(getContext(), R.drawable.ic_gps_red_arrow_30dp);
        mDrawableGpsHaircoss = ContextCompat.getDrawable(getContext(), R.drawable.ic_cross_shaped_target);

        initSideBar();

        // map renderer component
        mapView = new MapView(mRootView.getContext());
        ((FrameLayout) mRootView.findViewById(R.id.mapview_container)).addView(mapView, 0);

        // With a saved state, everything is restored from the bundle. Otherwise values come from
        // preferences and fragment arguments, and placemarks come from internal storage.
        if(savedInstanceState != null){

            mMapFolder = new File(savedInstanceState.getString("arg.mapfolder"));
            mMapName = savedInstanceState.getString("arg.mapname");
            mPrefRender = savedInstanceState.getInt("arg.theme.id");
            mStart_x = savedInstanceState.getDouble("graph.start.x");
            mStart_y = savedInstanceState.getDouble("graph.start.y");
            mStop_x = savedInstanceState.getDouble("graph.stop.x");
            mStop_y = savedInstanceState.getDouble("graph.stop.y");
            byte zoom = savedInstanceState.getByte("last.zoom");
            double lat = savedInstanceState.getDouble("last.lat");
            double lon = savedInstanceState.getDouble("last.lon");
            float translationY = savedInstanceState.getFloat("translation.y");
            setBottomMargin((int)translationY);

            MapPosition mapPosition = new MapPosition(new LatLong(lat, lon), zoom);
            myLog.i(mapPosition.toString());
            mapView.getModel().mapViewPosition.setMapPosition(mapPosition);

            String kmlString = savedInstanceState.getString("route.kml.strings");
            // The route is restored only if a KML string was saved.
            if(kmlString != null) {
                try {
                    PolylineNamed polylineNamed = com.nornerex.map2d.utils.Utils.kmlString2PolyLine(kmlString, getContext());
                    if(polylineNamed != null){
                        ArrayList<AlminavInstruction> instructions = polylineNamed.getAlminavInstructionList();
                        loadRouteLll(polylineNamed.getLatLongsH(), false, false, instructions);
                    }else{
                        myLog.I("Utils.kmlString2PolyLine returns null");
                    }
                } catch (IOException e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
            }
            ArrayList<String> placemarkStrings = savedInstanceState.getStringArrayList("placemark.strings");
            // When the saved list is absent or empty, restorePlacemarks is not called, so
            // initRouteIndex is not called either.
            if(placemarkStrings != null && !placemarkStrings.isEmpty()){
                restorePlacemarks(placemarkStrings, savedInstanceState);
            }
        }else {

            initVariables();

            Bundle args = getArguments();
            if (args != null) {
                String[] trips = args.getStringArray("bundle.trips.lllh");
                String tripname = args.getString("bundle.trips.tripname");
                // Trips are loaded only when the array is non-empty and a trip name is given.
                if (trips != null && trips.length > 0 && tripname != null) {
                    try {
                        loadExtraTrips(trips, tripname);
                    } catch (IOException e) {
                        myLog.I("loadExtraTrips IOException\n" + e.getMessage());
                        e.printStackTrace();
                    }
                }
                String routeKmlString = args.getString("bundle.route.kmlstring");
                String routename = args.getString("bundle.route.name");
                String instructionsJson = args.getString("bundle.route.instructions");
                ArrayList<AlminavInstruction> jsonInstructions = null;
                // Instructions parsed from JSON take precedence over those embedded in the KML. If
                // parsing fails, jsonInstructions stays null and the KML instructions are used.
                if(instructionsJson != null) {
                    try {
                        jsonInstructions = Utils.createInstructionsFromJsonArray(getContext(), instructionsJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (routeKmlString != null && routename != null) {
                    // The route name is set before the KML is parsed, so it stays set even if
                    // parsing fails.
                    mLastRouteName = routename;
                    myLog.i("mLastRouteName " + mLastRouteName);
                    try {
                        PolylineNamed polylineNamed = com.nornerex.map2d.utils.Utils.kmlString2PolyLine(routeKmlString, getContext());
                        if(polylineNamed != null){
                            loadRouteLll(polylineNamed.getLatLongsH(),
                                    true,
                                    false,
                                    jsonInstructions == null ? polylineNamed.getAlminavInstructionList() : jsonInstructions);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        myLog.I(e.getMessage());
                    }
                }
            }

            try {
                // Passing a null bundle makes restorePlacemarks rebuild the route index in the
                // background.
                ArrayList<String> placemarkStrings = readInternalPlacemarks();
                restorePlacemarks(placemarkStrings, savedInstanceState);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                myLog.I(e.getMessage());
            }
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    void initHairCross(){

        ((ImageView)mRootView.findViewById(R.id.ivhaircross))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the cross opens the context menu for the map centre.
                        showMapContextBotMenu(getCenter());
                    }
                });
    }

    /**
     * Loads the map folder, map name, theme and unit setting from preferences, then returns the
     * saved start position.
     */
    MapPosition initVariables() {

        String preferenceMapFolder = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("pref.mapfolder", new File(getContext().getFilesDir(), "almimaps_smalltiles").getPath());
        mMapFolder = new File(preferenceMapFolder);
        mMapName = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("setting.mapname", "world");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        mPrefRender = prefs.getInt("setting.theme", 4);
        gbMetric = !prefs.getBoolean("setting.imperial.units", false);

        return getStartPos();
    }

    MapPosition getStartPos() {

        // Latitude and longitude are stored as raw double bits in long preferences, which keeps
        // full precision. saveStartPos must write the same encoding.
        long latLonLong = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getLong("pref.lat", com.nornerex.map2d.data.Const.PEINE_PREF[0]);
        long mapCenterLongitude = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getLong("pref.lon", com.nornerex.map2d.data.Const.PEINE_PREF[1]);
        // Zoom is stored as an int and narrowed to a byte, the type MapPosition takes.
        byte mapCenterZoom = (byte)PreferenceManager.getDefaultSharedPreferences(getContext())
                .getInt("pref.zoom", 12);

        LatLong latLong =
                new LatLong(Double.longBitsToDouble(latLonLong),
                        Double.longBitsToDouble(mapCenterLongitude));
        myLog.i(mMapName);

        return new MapPosition(latLong, mapCenterZoom);
    }

    private void saveStartPos(MapPosition mapPosition) {

        SharedPreferences mapPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The keys and encodings here must match those read in getStartPos.
        mapPrefs.edit().putInt("pref.zoom", mapPosition.zoomLevel).apply();
        mapPrefs.edit().putLong("pref.lat", Double.doubleToLongBits(mapPosition.latLong.latitude)).apply();
        mapPrefs.edit().putLong("pref.lon", Double.doubleToLongBits(mapPosition.latLong.longitude)).apply();
    }

    /**
     * Names of tile maps already added to the data store, used to avoid adding the same tile
     * twice. World and country maps are excluded.
     */
    private final ArrayList<String> mLoadedTile_Names = new ArrayList<>();

    private void restorePlacemarks(ArrayList<String> placemarkStrings, Bundle savedInstanceState){

        myLog.i("placemarkStrings.size() " + placemarkStrings.size());

        int id = 0;
        for (String poiString : placemarkStrings) {
            // String.split drops trailing empty strings, so a line whose last fields are empty
            // yields fewer than 8 parts and is rejected as invalid.
            String[] poiArray = poiString.split("#");
            if(poiArray.length == 8){
                PlaceMark placeMark = new PlaceMark(
                        poiArray[0], poiArray[1],
                        poiArray[2], poiArray[3],
                        poiArray[4],
                        Double.parseDouble(poiArray[5]),
                        Double.parseDouble(poiArray[6]),
                        Double.parseDouble(poiArray[7]), getContext());
                // Placemark keys have the form dbName.dbId; mPlaceMarks relies on this form, and
                // initRouteIndex builds keys the same way.
                String sKey = String.format("%s%s%s", placeMark.dbName, ".", placeMark.dbId);
                // The search for a free id starts from field 4, which must parse as an integer.
                id = Integer.parseInt(poiArray[4]);
                // count the id down until the key is unique
                while (mPlaceMarks.containsKey(sKey)){
                    myLog.i("duplicate sKey " + sKey + " " + placeMark.getName() + " " + mPlaceMarks.get(sKey).getName());
                    id--;
                    sKey = String.format("%s%s%d", placeMark.dbName, ".", id);
                }
                placeMark.dbId = String.valueOf(id);
                createPlaceMark(placeMark, (byte)12);
                mPlaceMarks.put(sKey, placeMark);
            }else{
                myLog.I("Invalid poi string: " + poiString);
            }
        }

        // On a fresh start the route index is built in the background, and the index file is read
        // only in onPostExecute, after that work has finished. When restoring from a bundle, the
        // existing file is read at once.
        if(savedInstanceState == null) {
            BackgroundTask backgroundTask = new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask() {
                @Override
                public void onPostExecute() {
                    myLog.i("");
                    mbRoutePlacemarksFound = initRouteIndex();
                }
            }) {
                @Override
                public void doInBackground() {
                    super.doInBackground();
                    new RouteIndex(Map2dFragment.this.getContext());
                }
            };
            backgroundTask.execute();
        }else{
            mbRoutePlacemarksFound = initRouteIndex();
        }
    }

    /**
     * Reads route placemarks from route_index.txt in the cache dir, one per line as four
     * '#'-separated fields. Field 0 serves as both the name and the dbId, field 1 fills two
     * constructor arguments, and fields 2 and 3 are parsed as doubles. Returns true only if at
     * least one valid line was loaded, so a missing file gives false.
     */
    private boolean initRouteIndex(){

        int count = 0;
        File routeIndexFile = new File(getContext().getCacheDir(), "route_index.txt");
        if(routeIndexFile.exists()) {
            try {
                FileInputStream indexFileInputStream = new FileInputStream(routeIndexFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(indexFileInputStream));
                String poiString = reader.readLine();
                while (poiString != null) {
                    String[] poiArray = poiString.split("#");
                    if(poiArray.length == 4){
                        PlaceMark placeMark = new PlaceMark(
                                poiArray[0], poiArray[1],
                                poiArray[1], "dbDummy",
                                poiArray[0],
                                Double.parseDouble(poiArray[2]),
                                Double.parseDouble(poiArray[3]),
                                0d, getContext());
                        String sKey = String.format("%s%s%s", placeMark.dbName, ".", placeMark.dbId);
                        createPlaceMark(placeMark, (byte)12);
                        // Unlike restorePlacemarks, there is no duplicate search here: a line
                        // whose key already exists replaces the earlier placemark.
                        mPlaceMarks.put(sKey, placeMark);
                        count++;
                    }else{
                        myLog.I("Invalid route/placemark string: " + poiString);
                    }
                    poiString = reader.readLine();
                }
                reader.close();
                indexFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Visibility is applied even when the index file is missing or empty.
        boolean bShow = PreferenceManager.getDefaultSharedPreferences(getContext())
                            .getBoolean("pref.show.route.placemarks", true);
        showRoutePlaceMarks(bShow);

        return count > 0;
    }

    void setMapViewOptions() {

        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        // The 16 dp margin is converted to pixels. For example, a density of 2.0 gives 32 px.
        mapView.getMapScaleBar().setMarginVertical((int)(16 * mDensity));
        setMapScaleBar();
        mapView.setBuiltInZoomControls(false);

        mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if(preferences.getBoolean("setting.geogrid.on", false)) {
            createGeographicalGrid();
        }
        if(preferences.getBoolean("setting.keep.screen.on", false)) {
            mRootView.setKeepScreenOn(true);
        }
    }

    void setMapScaleBar(){

        if(gbMetric) {
            AndroidUtil.setMapScaleBar(mapView, MetricUnitAdapter.INSTANCE, null);
        }else {
            AndroidUtil.setMapScaleBar(mapView, ImperialUnitAdapter.INSTANCE, null);
        }
    }

    protected void createMapLayers(MapPosition mapCenter) {
        byte maxZoomLevel = 5;
        createMapRendererLayer(maxZoomLevel);
        mapView.getModel().mapViewPosition.setMapPosition(mapCenter);

        boolean bShow = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("pref.show.route.placemarks", true);
        showRoutePlaceMarks(bShow);

        getAvailableTiles();
    }

    void createMapRendererLayer(byte maxZoomLevel) {

        myLog.i("maxZoom " + maxZoomLevel);

        // The tile cache is created once per fragment instance. Its directory name comes from
        // render_themes indexed by mPrefRender, so each theme keeps separate tiles, and
        // mPrefRender must be a valid index into that array.
        if (this.mapRendererTileCache == null) {
            String[] renderTheme = requireContext().getResources().getStringArray(R.array.render_themes);
            String cacheDirectoryName = renderTheme[mPrefRender];
            this.mapRendererTileCache =
                    AndroidUtil.createTileCache(requireContext(), cacheDirectoryName,
                            mapView.getModel().displayModel.getTileSize(), 1.0F,
                            mapView.getModel().frameBufferModel.getOverdrawFactor());
            myLog.i("getOverdrawFactor " + mapView.getModel().frameBufferModel.getOverdrawFactor());
        }

        //if the map folder changes remove all cached tiles
        SharedPreferences mapPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String path = mapPrefs.getString("map.cached.path", "");
        // Cached tiles were rendered from the maps of the previous folder. They are purged so
        // those tiles are not shown, and the current folder is then remembered.
        if(!path.equals(mMapFolder.getPath())){
            mapRendererTileCache.purge();
            SharedPreferences.Editor editor = mapPrefs.edit();
            editor.putString("map.cached.path", mMapFolder.getPath());
            editor.apply();
        }

        // RETURN_ALL combines data from every map file added to this store, so more tile maps can
        // be added to it later.
        MultiMapDataStore mapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);

        int iRet = addLayerMaps(mapDataStore);
        // Only an unreadable file (0) raises the alert. A missing file (-1) has already been
        // reported by a toast in addLayerMaps.
        if(iRet == 0){

            myLog.i(getString(R.string.map_corrupt, mMapName));
            BopfAlert bopfAlert = new BopfAlert();
            Bundle bundle = new Bundle();
            bundle.putString("arg.alert.title", getString(R.string.map_corrupt, mMapName));
            bundle.putInt("arg.alert.icon", R.drawable.ic_baseline_error_24);
            bopfAlert.setArguments(bundle);
            bopfAlert.show(getChildFragmentManager(), BopfAlert.class.getSimpleName());
        }else{
            // Only tile maps are recorded. World and country maps are never added, so askForAddMap
            // and addMap never treat them as already loaded.
            if(!mLoadedTile_Names.contains(mMapName)) {
                if(!mMapName.equalsIgnoreCase("world") &&
                    !Const.COUNTRY_MAPS.contains(mMapName))
                        mLoadedTile_Names.add(mMapName);
            }
        }
        TileRendererLayer tileRendererLayer = new TileRendererLayer(this.mapRendererTileCache, mapDataStore,
                mapView.getModel().mapViewPosition, true, true, false,
                AndroidGraphicFactory.INSTANCE){

            @Override
            public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {

                // A long press opens the menu for the map centre, not for the pressed point.
                LatLong latLong = mapView.getModel().mapViewPosition.getMapPosition().latLong;
                showMapContextBotMenu(latLong);

                return super.onLongPress(tapLatLong, layerXY, tapXY);
            }

            @Override
            public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {

                // A tap passes the tapped point on to toggle the controls.
                setControlsVisible(tapLatLong);

                return super.onTap(tapLatLong, layerXY, tapXY);
            }
        };

        addLayerColiMaps(mapDataStore);
        // If no external theme is found for mPrefRender, render_contrast/render.xml under the
        // files dir is used as the fallback.
        ExternalRenderTheme externalRenderTheme = getExternalTheme(mPrefRender);
        if(externalRenderTheme == null) {
            File renderThemeFolder = new File(getContext().getFilesDir(), "renderthemes");
            File dayRenderTheme = new File(renderThemeFolder, "render_contrast");
            File defaultRenderTheme = new File(dayRenderTheme, "render.xml");
            try {
                externalRenderTheme = new ExternalRenderTheme(defaultRenderTheme);
            } catch (FileNotFoundException e) {
                myLog.I(e.getMessage());
                e.printStackTrace();
            }
        }
        tileRendererLayer.setXmlRenderTheme(externalRenderTheme);
        addLayerLandPolygons(mapDataStore);
        // Inserted at index 0 so that it is drawn beneath all other layers. addMap looks it up by
        // this index.
        this.mapView.getLayerManager().getLayers().add(0, tileRendererLayer);
    }

    private void askForAddMap(LatLong latLong){

        String mapName = Utils.getTileName(latLong.latitude, latLong.longitude);
        if(mLoadedTile_Names.contains(mapName)){
            myLog.i(mapName + " is already loaded");
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.add_map_title, mapName));
        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.add_map_msg, mMapName));
        // On pressing the checkmark button
        alertDialog.setPositiveButton(getString(R.string.uc_checkmark), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                addMap(mapName);
            }
        });
        alertDialog.setNegativeButton(getString(R.string.uc_close), null);
        alertDialog.show();
    }

    private void addMap(final String mapName){

        // Checked again here because the list may change while the dialog is open.
        if(mLoadedTile_Names.contains(mapName)){
            myLog.i(mapName + " is already loaded");
            return;
        }
        // Assumes layer 0 is the TileRendererLayer that createMapRendererLayer inserted at index
        // 0. Any other layer placed first makes this cast fail.
        TileRendererLayer mapRendererLayer0 = (TileRendererLayer) mapView.getLayerManager().getLayers().get(0);
        MultiMapDataStore mapDataStore = (MultiMapDataStore) mapRendererLayer0.getMapDataStore();

        File mapFile1 = new File(mMapFolder, mapName + ".map");
        if(mapFile1.exists()) {
            try {
                MapFile mapFile = new MapFile(mapFile1);
                logMapInfo(mapFile.getMapFileInfo());
                mapDataStore.addMapDataStore(mapFile, false, false);
                BackgroundTask backgroundTask = new BackgroundTask(getActivity(),
                        new BackgroundTask.InfaBackgroundTask() {
                            @Override
                            public void onPostExecute() {

                                myLog.i("mapName " + mapName + " added");
                                mapView.getLayerManager().redrawLayers();
                                // The name is recorded only after the purge finishes. Until then
                                // the checks above still treat the tile as not loaded.
                                mLoadedTile_Names.add(mapName);
                            }
                        }) {
                    @Override
                    public void doInBackground() {

                        super.doInBackground();
                        // The cache is purged so that tiles already rendered without the new map
                        // are drawn again with its data.
                        mapRendererLayer0.getTileCache().purge();
                    }
                };
                backgroundTask.execute();
            } catch (MapFileException e) {
                    myLog.I(e.getLocalizedMessage());
            }
        }else{
            myLog.I(mapFile1.getPath() + " not found ");
        }
    }

    /**
     * @return -1 mapfile not found
     *         0 mapfile could not be read
     *         1 file found
     */
    private int addLayerMaps(MultiMapDataStore mapDataStore) {

        // The file is assumed readable until it proves missing or corrupt.
        int res = 1;
        File mapFile = new File(mMapFolder, mMapName + ".map");
        if (mapFile.exists()) {
            try {
                MapFile mapFile2 = new MapFile(mapFile);
                logMapInfo(mapFile2.getMapFileInfo());
                mapDataStore.addMapDataStore(mapFile2, false, false);
            } catch (MapFileException e) {
                myLog.I(e.getLocalizedMessage());
                res = 0;
            }
        } else {

            String sMsg = getString(R.string.mapfile_not_found, mapFile.getPath());
            Toast.makeText(getContext(), sMsg, Toast.LENGTH_LONG).show();
            myLog.I(sMsg);
            res = -1;
        }
        return res;
    }

    private void logMapInfo(MapFileInfo mInfo) {

        StringBuilder sb = new StringBuilder();
        sb.append(mMapName).append("\n");
        sb.append(getString(R.string.file_size)).append(": ")
                .append((mInfo.fileSize / (1024 * 1024))).append(" MB \n");
        sb.append(getString(R.string.map_date)).append(": ")
                .append(DateUtils.formatDateTime(getContext(), mInfo.mapDate, DateUtils.FORMAT_ABBREV_MONTH)).append("\n");
        if (mInfo.boundingBox != null) {
            sb.append(getString(R.string.bounding_box)).append(": ")
                    .append(mInfo.boundingBox.toString())
                    .append("\n");
        }
        if (mInfo.startPosition != null) {
            sb.append(getString(R.string.start_position)).append(": ")
                    .append(mInfo.startPosition.toString())
                    .append("\n");
        }
        // Only for tile maps: the three biggest towns in the map's bounding box are added to the
        // log text.
        if(!mMapName.equalsIgnoreCase("world") &&
                !Const.COUNTRY_MAPS.contains(mMapName)) {

            CityQuery cityQuery = new CityQuery(getContext());
            ArrayList<String> cityArray = cityQuery.getBiggestTownsArrayBbox(mInfo.boundingBox, 3);
            cityQuery.close();
            if (cityArray != null && !cityArray.isEmpty()) {
                for (String s : cityArray) {
                    sb.append(s);
                    sb.append("\n");
                    myLog.i(s);
                }
            }
        }
        myLog.i(sb.toString());
    }

    /**
     * Keyed as dbName.dbId. Both restorePlacemarks and initRouteIndex fill this map.
     */
    private final HashMap<String, PlaceMark> mPlaceMarks = new HashMap<>();
    private boolean mbRoutePlacemarksFound = false;
    private String mLastRouteName;
}
