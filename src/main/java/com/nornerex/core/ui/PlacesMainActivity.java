/*
 * Hosts a three-way picker for placemarks, cities and points of interest, and hands the user's
 * choice back to the calling screen as a result Intent. The launching Intent supplies the map
 * center, map name, cursor type, placemark strings and a route flag; each tab fragment is created
 * once, receives its share of these as arguments, and gets callbacks that fill the result and
 * usually finish the activity. From the POI tab the user can also build the POI database: the
 * screen orientation is locked, a GraphHopper graph is loaded through a Loader, then pois, cities
 * and streets are imported one after another on background tasks before the activity finishes.
 */
package com.nornerex.core.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.graphhopper.GhLoader;
import com.nornerex.core.graphhopper.GhWrapper;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.PoisDbInitialization;
import com.nornerex.core.utils.Utils;
import com.google.android.material.tabs.TabLayout;
import com.graphhopper.GraphHopper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.mapsforge.core.model.LatLong;
import org.xml.sax.SAXException;

/**
 * Holds no state beyond its fields; map data is re-read from the launching Intent on every
 * creation, and only the selected tab index goes into the saved state.
 */
public class PlacesMainActivity extends AppCompatActivity {
    MyLog myLog = new MyLog(false);

    /**
     * Progress panel, its text and its bar; toggleBotSheetWorks shows or hides the panel, and the
     * POI import reports its progress to the bar.
     */
    View mLlProgress;
    TextView mProgressText;
    ProgressBar mProgressBar;

    /**
     * Created in openGraph just before the graph loader starts; the streets import step reads it,
     * so it is null until a graph is opened.
     */
    GhWrapper ghWrapper;
    /**
     * Written back in onSaveInstanceState and read in onCreate to reselect the same tab after
     * recreation.
     */
    private int mSelectedTabPosition = 0; // SAVE

    /**
     * Index 0 is latitude and index 1 longitude, as passed on to the fragments as arg.poslat and
     * arg.poslon.
     */
    double[] mMapCenter;
    String mMapName;
    String mCursorType;
    /**
     * Set only when a world or country map has a small tile file at the map center; when non-null
     * it replaces mMapName as the map name for the POI tab, the POI import and the graph folder.
     */
    private String mTileName;
    private boolean mbRoutePlacemarksFound = false;
    ArrayList<String> mPlaceMarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras must hold map.center with at least two values and a non-null arg.mapname,
        // because both are dereferenced below without checks.
        Intent intent = getIntent();
        Bundle args = intent.getExtras();

        mMapCenter = args.getDoubleArray("map.center");
        mPlaceMarks = args.getStringArrayList("placemark.strings");
        mMapName = args.getString("arg.mapname");
        mCursorType = args.getString("arg.cursortype");
        mbRoutePlacemarksFound = args.getBoolean("route.placemarks.found", false);

        setContentView(R.layout.activity_places_main);

        mLlProgress = findViewById(R.id.ll_progress);
        mProgressText = findViewById(R.id.text_work);
        mProgressBar = findViewById(R.id.progress_work);

        // The tab order fixes the indices used by setCurrentTabFragment, replaceFragment and
        // addFragment: 0 placemarks, 1 cities, 2 POI database.
        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_placemark_24)));
        tabLayout.addTab(tabLayout.newTab().setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_city_white_24dp)));

        // For world and country maps the POI tab needs a local small tile at the map center
        if (!mMapName.equalsIgnoreCase("world") && !Const.COUNTRY_MAPS.contains(mMapName))
            tabLayout.addTab(tabLayout.newTab().setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_baseline_storage_24)));
        else {
            // Example: on the world map, if the tile name for the center has a matching .map file
            // in the small tiles folder, the third tab is added and that name is kept; without the
            // file only two tabs exist.
            String name = Utils.getTileName(mMapCenter[0], mMapCenter[1]);
            File baseFolder = new File(getFilesDir(), "almimaps_smalltiles");
            if (new File(baseFolder, name + ".map").exists()) {
                mTileName = name; // detected
                tabLayout.addTab(tabLayout.newTab().setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_baseline_storage_24)));
            }
        }

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Selecting a tab builds or reveals that tab's fragment through setCurrentTabFragment.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() { // <<<
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                myLog.i("tab.getPosition() " + tab.getPosition());
                setCurrentTabFragment(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        // After recreation the fragment manager restores the fragments by tag, but as new
        // instances, so the callbacks set on the old ones are gone and must be attached again
        // here.
        if (savedInstanceState != null) {
            FragmentListPlacemarks placemarksFragment = (FragmentListPlacemarks)
                    getSupportFragmentManager().findFragmentByTag(FragmentListPlacemarks.class.getSimpleName());
            if (placemarksFragment != null) setPlacemarkCallbacks(placemarksFragment);

            PoiListFragment poiFragment = (PoiListFragment)
                    getSupportFragmentManager().findFragmentByTag(PoiListFragment.class.getSimpleName());
            if (poiFragment != null) setPoiCallbacks(poiFragment);

            CityListFragment cityFragment = (CityListFragment)
                    getSupportFragmentManager().findFragmentByTag(CityListFragment.class.getSimpleName());
            if (cityFragment != null) setCityCallbacks(cityFragment);

            // Restores the index saved in onSaveInstanceState; the tab listener then shows the
            // matching content.
            mSelectedTabPosition = savedInstanceState.getInt("mSelectedTabPosition");
            tabLayout.selectTab(tabLayout.getTabAt(mSelectedTabPosition)); // auto show tab content
        } else
            setCurrentTabFragment(0);

        final ImageButton butExit = findViewById(R.id.but_exit);
        butExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(); // >>
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Reads the live selection rather than the field, since the field is only updated here and
        // in onCreate.
        mSelectedTabPosition = tabLayout.getSelectedTabPosition();
        outState.putInt("mSelectedTabPosition", mSelectedTabPosition);
        myLog.i("SelectedTabPosition ");

        // Map name and center position not saved
    }

    private void setCityCallbacks(CityListFragment cityFragment) {
        // Both city actions end the activity with RESULT_OK: either a list of cities to add or a
        // destination as a latitude and longitude pair.
        cityFragment.setCallBack(new CityListFragment.InfaCityListFragment() {

            @Override
            public void addCities(String[] sCities) { // >>>
                Intent intent = new Intent();
                intent.putExtra("cities.add", sCities);
                setResult(RESULT_OK, intent);
                finish(); // >>>
            }

            @Override
            public void setDestination(LatLong position) {  // >>>
                Intent intent = new Intent();
                intent.putExtra("placemark.destination", new double[]{position.latitude, position.longitude});
                setResult(RESULT_OK, intent);
                finish(); // >>>
            }
        });
    }

    private void setPoiCallbacks(PoiListFragment poiFragment) {
        // Each callback reports one outcome to the caller through its own extra key; only
        // initPoiDatabase keeps the activity open and starts the graph and import chain.
        poiFragment.setCallBack(new PoiListFragment.InfaPoiListFragment() {
            @Override
            public void showDbPois(String[] sPois) { // >>>
                myLog.i("pois " + sPois.length);
                Intent intent = new Intent();
                intent.putExtra("pois.add", sPois);
                setResult(RESULT_OK, intent);
                finish(); // >>>
            }

            @Override
            public void poiDbRemoved() { // >>>
                Intent intent = new Intent();
                intent.putExtra("poi.database.removed", true);
                setResult(RESULT_OK, intent);
                finish(); // >>>
            }

            @Override
            public void initPoiDatabase() { // Use Loader manager
                // Locks the current orientation so the activity is not recreated during the long
                // import; the previous value travels through openGraph, the loader and the import
                // chain, and is restored at the end or on an early exit.
                int prevOrientation = getRequestedOrientation();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                openGraph(prevOrientation);
            }

            @Override
            public void setDestination(LatLong position) { // >>>
                Intent intent = new Intent();
                intent.putExtra("placemark.destination", new double[]{position.latitude, position.longitude});
                setResult(RESULT_OK, intent);
                finish(); // >>>
            }
        });
    }

    private void setPlacemarkCallbacks(FragmentListPlacemarks placemarksFragment) {
        // Placemark actions return a destination, a selected placemark with its KML string, a
        // restore list or a reset flag, each finishing the activity.
        placemarksFragment.setCallBacks(new FragmentListPlacemarks.InfaDlgFragmentListPlacemarks() {
            @Override
            public void setDestination(LatLong ll) { // >>>
                Intent intent = new Intent();
                intent.putExtra("placemark.destination", new double[]{ll.latitude, ll.longitude});
                setResult(RESULT_OK, intent);
                finish(); // >>>
            }

            @Override
            public void selectPlacemark(String name, String kml, LatLong ll) { // >>>
                Intent intent = new Intent();
                intent.putExtra("placemark.position", new double[]{ll.latitude, ll.longitude});
                intent.putExtra("placemark.name", name);
                intent.putExtra("placemark.kmlstring", kml);
                setResult(RESULT_OK, intent);
                finish(); // >>>
            }

            @Override
            public void removePlacemark(PlaceMark placeMark) { // result is set without finishing
                Intent intent = new Intent();
                intent.putExtra("placemark.position", new double[]{placeMark.getLatlong().latitude, placeMark.getLatlong().longitude});
                intent.putExtra("placemark.remove.name", placeMark.getName());
                intent.putExtra("placemark.remove.key", placeMark.getKey());
                // This result stays pending while the activity remains open; a later callback that
                // calls setResult replaces it, since an activity keeps only the last result set.
                setResult(RESULT_OK, intent);
            }

            @Override
            public void finishCaller() {
            }

            @Override
            public void restore_Placemarks(ArrayList<String> sPlacemarks) { // >>> value received
                Intent intent = new Intent();
                intent.putStringArrayListExtra("placemark.restore", sPlacemarks);
                setResult(RESULT_OK, intent);
                finish(); // >>>
            }

            @Override
            public void resetPlacemarks() { // >>> value received
                Intent intent = new Intent();
                intent.putExtra("placemark.reset", true);
                setResult(RESULT_OK, intent);
                finish(); // >>>
            }
        });
    }

    /**
     * Looks up the tab's fragment by its class-name tag and creates, adds and wires it only when
     * it is missing, so switching tabs keeps each fragment's state; afterwards the matching
     * container is made visible.
     */
    private void setCurrentTabFragment(int index) { // <<< Tab content dialog
        switch (index) {
            case 0: {
                FragmentListPlacemarks placemarksFragment = (FragmentListPlacemarks)
                        getSupportFragmentManager().findFragmentByTag(FragmentListPlacemarks.class.getSimpleName());
                if (placemarksFragment == null) {
                    placemarksFragment = getPlacemarksFragment();
                    addFragment(index, placemarksFragment, FragmentListPlacemarks.class.getSimpleName());
                    setPlacemarkCallbacks(placemarksFragment);
                }
                replaceFragment(index);
            }
            break;
            case 1: {
                CityListFragment cityFragment = (CityListFragment)
                        getSupportFragmentManager().findFragmentByTag(CityListFragment.class.getSimpleName());
                if (cityFragment == null) {
                    cityFragment = new CityListFragment();
                    addFragment(index, cityFragment, CityListFragment.class.getSimpleName());
                    setCityCallbacks(cityFragment);
                }
                replaceFragment(index);
            }
            break;
            case 2: {
                PoiListFragment poiFragment = (PoiListFragment)
                        getSupportFragmentManager().findFragmentByTag(PoiListFragment.class.getSimpleName());
                if (poiFragment == null) {
                    poiFragment = new PoiListFragment();
                    addFragment(index, poiFragment, PoiListFragment.class.getSimpleName());
                    setPoiCallbacks(poiFragment);
                }
                replaceFragment(index);
            }
        }
    }

    /**
     * Public factory for the placemarks fragment; setCurrentTabFragment uses it instead of
     * constructing the fragment directly.
     */
    public FragmentListPlacemarks getPlacemarksFragment() {
        return new FragmentListPlacemarks();
    }

    /**
     * All three fragments can be added at once, each in its own container, so a tab is shown by
     * making its container visible and hiding the other two rather than by replacing fragments.
     */
    private void replaceFragment(int index) { // shows the container of the selected tab
        myLog.i("position " + index);
        switch (index) {
            case 0: {
                findViewById(R.id.fragment_placemarks_container).setVisibility(View.VISIBLE);
                findViewById(R.id.fragment_pois_container).setVisibility(View.GONE);
                findViewById(R.id.fragment_cities_container).setVisibility(View.GONE);
            }
            break;
            case 1: {
                findViewById(R.id.fragment_placemarks_container).setVisibility(View.GONE);
                findViewById(R.id.fragment_pois_container).setVisibility(View.GONE);
                findViewById(R.id.fragment_cities_container).setVisibility(View.VISIBLE);
            }
            break;
            case 2: {
                findViewById(R.id.fragment_placemarks_container).setVisibility(View.GONE);
                findViewById(R.id.fragment_pois_container).setVisibility(View.VISIBLE);
                findViewById(R.id.fragment_cities_container).setVisibility(View.GONE);
            }

        }
    }

    private void addFragment(int position, Fragment fragment, String tag) { // <<<
        myLog.i(tag);
        // The fragment is added to the container that belongs to its tab index, and the arguments
        // must be set before the transaction commits.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Bundle args;
        switch (position) {
            case 0:  // Getting some arguments before initialize fragment
                args = new Bundle();
                args.putDoubleArray("map.center", mMapCenter);
                args.putStringArrayList("placemark.strings", mPlaceMarks);
                args.putBoolean("route.placemarks.found", mbRoutePlacemarksFound);
                fragment.setArguments(args);
                transaction.add(R.id.fragment_placemarks_container, fragment, tag);
                break;

            case 2:
                args = new Bundle();
                args.putDouble("arg.poslat", mMapCenter[0]);
                args.putDouble("arg.poslon", mMapCenter[1]);
                // The stored preference means imperial units, so its negation is passed as the
                // metric flag: with imperial on, arg.metric is false.
                boolean metric = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting.imperial.units", false);
                args.putBoolean("arg.metric", !metric);
                // Uses the detected small tile when there is one, so that a world or country map
                // reads POIs for the tile at the map center.
                String name = mTileName != null ? mTileName : mMapName;
                args.putString("arg.mapname", name);
                args.putStringArrayList("placemark.strings", mPlaceMarks);
                fragment.setArguments(args);
                transaction.add(R.id.fragment_pois_container, fragment, tag);
                break;

            case 1:
                args = new Bundle();
                args.putDouble("arg.poslat", mMapCenter[0]);
                args.putDouble("arg.poslon", mMapCenter[1]);
                boolean _metric = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting.imperial.units", false);
                args.putBoolean("arg.metric", !_metric);
                args.putString("arg.mapname", mMapName);
                args.putString("arg.cursortype", mCursorType);
                args.putStringArrayList("placemark.strings", mPlaceMarks);
                fragment.setArguments(args);
                transaction.add(R.id.fragment_cities_container, fragment, tag);
                break;
        }
        // commit is asynchronous, so the fragment count logged next may not include the fragment
        // just added.
        transaction.commit();
        myLog.i("fragments " + getSupportFragmentManager().getFragments().size());
    }

    //region ghBackground InitPoiDatabase
    private enum InitData {pois, cities, streets}

    /**
     * Runs one import step, given by the enum ordinal: 0 pois, 1 cities, 2 streets; when a step
     * ends it calls itself with the next ordinal, so the steps run strictly in that order and
     * never at the same time.
     */
    private void backgroundInitPoiDatabase(int ordinal, boolean bOk, final int prevOrientation) { // <<<
        final int dataId = ordinal;
        final PlacesMainActivity.InitData initData = PlacesMainActivity.InitData.values()[dataId];
        // The tile name is preferred over the map name here as well, so the database and the graph
        // from openGraph refer to the same map.
        final PoisDbInitialization poisInit = new PoisDbInitialization(this, mTileName != null ? mTileName : mMapName, initData.name(), 3);

        // The import reports progress values that drive the bar, which is reset to 0 at the start
        // of each step.
        poisInit.setInfaPoisDbInitialization(new PoisDbInitialization.InfaPoisDbInitialization() {
            @Override
            public void publishProgress(int value) {
                mProgressBar.setProgress(value);
            }
        });

        poisInit.open();
        myLog.i(initData.name());

        toggleBotSheetWorks(getString(R.string.init_poi_database, initData.name()), false, false);
        mProgressBar.setProgress(0);

        // A one-element array lets the anonymous background code update the success flag; it
        // starts with the result of the previous steps, so a failure in any earlier step keeps the
        // final result false.
        final boolean[] aBoolean = {bOk};
        BackgroundTask backgroundTask = new BackgroundTask(this, new BackgroundTask.InfaBackgroundTask() {
            @Override
            public void onPostExecute() {
                myLog.i("dataId " + dataId);
                // With three steps, ordinals 0 and 1 start the next step and ordinal 2 closes the
                // chain.
                if (dataId < PlacesMainActivity.InitData.values().length - 1)
                    backgroundInitPoiDatabase(dataId + 1, aBoolean[0], prevOrientation);
                else {
                    // Closing the chain hides the panel after showing the overall success flag,
                    // restores the orientation locked in initPoiDatabase, and returns
                    // init.poi.database to the caller.
                    toggleBotSheetWorks(getString(R.string.process_feedback, String.valueOf(aBoolean[0])), true, false);
                    mProgressBar.setProgress(100);
                    setRequestedOrientation(prevOrientation);
                    Toast.makeText(PlacesMainActivity.this, getString(R.string.init_poi_database, getString(R.string.ready_)), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(); // <<< return value
                    intent.putExtra("init.poi.database", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }) {
            @Override
            public void doInBackground() {
                try {
                    switch (initData) {
                        case streets: {
                            // Only the streets step needs the routing graph, which is why the
                            // graph is loaded before the chain starts.
                            aBoolean[0] &= poisInit.initStreetsFromGh(ghWrapper);
                            break;
                        }
                        case pois: {
                            aBoolean[0] &= poisInit.initPoisFromKml();
                            break;
                        }
                        case cities: {
                            aBoolean[0] &= poisInit.initCitiesFromKml();
                            break;
                        }
                    }
                } catch (IOException | SAXException | ParserConfigurationException e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                    aBoolean[0] = false;
                }
                myLog.i("aBoolean " + aBoolean[0]);
            }
        };
        backgroundTask.execute();
    }

    /**
     * The text is set even when bHide is true, so the hidden panel keeps the last message.
     */
    private void toggleBotSheetWorks(String text, boolean bHide, boolean indeterminate) {
        mLlProgress.setVisibility(bHide ? View.GONE : View.VISIBLE);
        mProgressBar.setIndeterminate(indeterminate);
        mProgressText.setText(text);
    }
    //endregion GhBackground

    //region Loader Routing graph
    private void openGraph(int prevOrientation) { // <<< // Loader region --------- initiating graph
        // The world map has no graph folder, so the orientation is restored and nothing is loaded
        // or imported.
        String mapName = mTileName != null ? mTileName : mMapName;
        if (mapName.equalsIgnoreCase("world")) {
            setRequestedOrientation(prevOrientation);
            return;
        }

        // Example: for map name X the folder is the app files directory, then almimaps_smalltiles,
        // then X3d-gh, with no separator between the name and the 3d-gh suffix.
        String localFolder = String.format("%s%s%s%s%s%s",
                getFilesDir().getPath(), File.separator, "almimaps_smalltiles", File.separator, mapName, "3d-gh");

        // A missing graph folder ends the flow with a dialog and the orientation restored; no
        // loader and no import run.
        if (!mapName.equalsIgnoreCase("world") && !new File(localFolder).exists()) {
            myLog.I(getString(R.string.ghfolder_not_found, localFolder));
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.ghfolder_failure, mapName))
                    .show();
            setRequestedOrientation(prevOrientation);
        } else {
            ghWrapper = new GhWrapper(this, localFolder, mapName);
            Bundle args = new Bundle();
            args.putString("gh.path", localFolder);
            args.putInt("prevOrientation", prevOrientation);

            // initLoader creates the loader only when none exists for this id; otherwise the
            // existing loader is reused and onCreateLoader is skipped.
            LoaderManager.getInstance(this).initLoader(Const.HOPPER_LOADER_ID, args, mHopperLoaderCallbacks);
        }
    }

    /**
     * Set in onCreateLoader; it stays 0 when this activity instance never created the loader, and
     * then no run time is reported.
     */
    long mHopperLoaderTimeStart = 0;

    // Loader to avoid blocking the UI until the graph is imported
    private final LoaderManager.LoaderCallbacks<GraphHopper> mHopperLoaderCallbacks = new LoaderManager.LoaderCallbacks<GraphHopper>() {
        // Copied from the loader arguments in onCreateLoader, so it holds the orientation to
        // restore after the import.
        private int prevOrientation;

        @Override
        public Loader<GraphHopper> onCreateLoader(int id, Bundle args) {
            String localFolder = args.getString("gh.path");
            File file = new File(localFolder);
            toggleBotSheetWorks("Load Graph (" + localFolder + ")", false, true); // show loading
            // Shows an indeterminate progress bar while the graph loads, since no progress values
            // are reported during this phase.
            mHopperLoaderTimeStart = System.currentTimeMillis();
            prevOrientation = args.getInt("prevOrientation");
            return new GhLoader(PlacesMainActivity.this, file);
        }

        @Override
        public void onLoadFinished(Loader<GraphHopper> loader, GraphHopper data) {
            // The node count and the elapsed time in seconds are only used for the log message;
            // for example 2500 ms logs a run time of 2.50.
            int nodes = data.getGraph().getNodes();
            // Hands the loaded graph to the wrapper before the import chain starts, since the
            // streets step reads the graph through ghWrapper.
            ghWrapper.openGraph(data, PlacesMainActivity.this);
            long dif = System.currentTimeMillis() - mHopperLoaderTimeStart;
            String msg = mHopperLoaderTimeStart == 0 ? "Graph loaded" :
                    String.format("Graph loaded (%s nodes) runTime: %.2f", nodes, dif / 1000.0);
            myLog.I(msg);
            String text = getString(R.string.navigation_initialized, mMapName);
            toggleBotSheetWorks(text, true, false);
            mProgressBar.setProgress(0);
            // Starts the import chain at ordinal 0 with success true and passes the orientation to
            // restore.
            backgroundInitPoiDatabase(0, true, prevOrientation);
        }

        @Override
        public void onLoaderReset(Loader<GraphHopper> loader) {
        }
    };
    //endregion
}
