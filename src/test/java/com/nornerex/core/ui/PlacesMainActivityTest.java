/*
 * PlacesMainActivity is started with the extras the map screens pass: a centre near Potsdam, two
 * placemark strings, a map name and a city cursor type. The test then switches among its tabs:
 * placemarks, cities, and, for a tile map, POIs. Before each test the cities database is copied
 * from the asset. POI tests write small KML files and either build the per-tile POI database
 * directly with PoisDbInitialization, or import a graph and let the screen build it. Results are
 * read from the activity's result intent, and most actions that return a result also finish the
 * activity.
 */
package com.nornerex.core.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.nornerex.core.R;
import com.nornerex.core.data.CITY_CURSOR;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.graphhopper.TestGraphs;
import com.nornerex.core.utils.PoisDbInitialization;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.CheckableLinearLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Places screen started as the maps start it: placemark, city and POI tabs and their results. */
@RunWith(RobolectricTestRunner.class)
public class PlacesMainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The '#'-separated fields 3 and 4 (database and id) form the removal key "DBCities.sqlite.2",
     * and fields 5 and 6 are latitude and longitude.
     */
    private static final String POTSDAM_PLACEMARK = "Potsdam#LOCATION_#city#DBCities.sqlite#2#52.3906#13.0645#35.0";
    /**
     * This placemark names pois_n52e013 with id 1, which marks Cafe Mitte in the POI list.
     */
    private static final String CAFE_PLACEMARK = "Cafe Mitte#FOOD_#poi#pois_n52e013#1#52.501#13.401#0.0";

    /** The cities database is copied from the app's asset, as the app start does. */
    @Before
    public void copyCitiesDb() {
        File db = context.getDatabasePath("DBCities.sqlite");
        db.getParentFile().mkdirs();
        Utils.copyAssetFile(context, "DBCities.sqlite", db.getPath());
    }

    /** Starts the screen with the extras Map2dFragment/Map3dActivity pass (centre by Potsdam). */
    private Activity start(String mapName) {
        Intent intent = new Intent(context, PlacesMainActivity.class);
        // The distance sorts below measure from this centre.
        intent.putExtra("map.center", new double[]{52.40, 13.07});
        intent.putStringArrayListExtra("placemark.strings", new ArrayList<>(Arrays.asList(POTSDAM_PLACEMARK, CAFE_PLACEMARK)));
        intent.putExtra("arg.mapname", mapName);
        // Only the map name "world" selects the all-records cursor; any other name uses the tile
        // cursor.
        intent.putExtra("arg.cursortype", mapName.equalsIgnoreCase("world")
                ? CITY_CURSOR.selectRecordsAll.name() : CITY_CURSOR.selectRecordsTile.name());
        intent.putExtra("route.placemarks.found", false);
        Activity activity = Robolectric.buildActivity(PlacesMainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity selectTab(Activity activity, int position) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(position).select();
        idle();
        return activity;
    }

    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // Fragments are looked up by the tag equal to their simple class name.
        return type.cast(((PlacesMainActivity) activity).getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /** The rows the list shows, each as "name|distance|✓" with a leading "*" when it is checked. */
    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // City rows and placemark rows use different check views, so the row's layout decides
            // which one is read.
            String check = ((TextView) row.findViewById(row.findViewById(R.id.city_check) != null
                    ? R.id.city_check : R.id.placemark_check)).getText().toString();
            rows.add((((CheckableLinearLayout) row).isChecked() ? "*" : "")
                    + ((TextView) row.findViewById(android.R.id.text1)).getText() + check);
        }
        return rows;
    }

    private static void click(ListView list, int position) {
        // The click goes through the ListView with the adapter's id for that position, so the
        // list's choice handling checks the row.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    private static void type(Activity activity, int containerId, String text) {
        View container = activity.findViewById(containerId);
        // The search field is opened first; the text change then filters the list once the looper
        // is idled.
        container.findViewById(R.id.but_search).performClick();
        ((EditText) container.findViewById(R.id.inputsearch)).setText(text);
        idle();
    }

    // ---- placemark tab ------------------------------------------------------------------------

    @Test
    public void placemarkTabGetsThePlacemarksAndReturnsDestinationAndRemoval() {
        Activity activity = start("n52e013");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_placemarks_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_cities_container).getVisibility());
        // A tile map gets three tabs: placemarks, cities and POIs.
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        FragmentListPlacemarks placemarks = fragment(activity, FragmentListPlacemarks.class);
        assertEquals(Arrays.asList(POTSDAM_PLACEMARK, CAFE_PLACEMARK),
                placemarks.requireArguments().getStringArrayList("placemark.strings"));

        // removal sets its result and keeps the screen open
        String[] p = POTSDAM_PLACEMARK.split("#");
        // The placemark is rebuilt from the fields of the same string that was passed in.
        placemarks.infaDlgFragmentListPlacemarks.removePlacemark(new PlaceMark(p[0], p[1], p[2], p[3], p[4],
                Double.parseDouble(p[5]), Double.parseDouble(p[6]), Double.parseDouble(p[7]), activity));
        Intent removed = shadowOf(activity).getResultIntent();
        // The removal key joins the database and the id with a dot.
        assertEquals("DBCities.sqlite.2", removed.getStringExtra("placemark.remove.key"));
        assertEquals("Potsdam", removed.getStringExtra("placemark.remove.name"));
        assertFalse(activity.isFinishing());

        // A destination ends the screen with RESULT_OK and the coordinates, unlike the removal
        // above.
        placemarks.infaDlgFragmentListPlacemarks.setDestination(new LatLong(52.501, 13.401));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(new double[]{52.501, 13.401},
                shadowOf(activity).getResultIntent().getDoubleArrayExtra("placemark.destination"), 1e-9);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void placemarkAltitudesFollowTheUnitsSwitch() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setting.imperial.units", true).commit();
        FragmentListPlacemarks placemarks = fragment(start("n52e013"), FragmentListPlacemarks.class);
        // 1000 m × 3.2808 ≈ 3281 ft, with the ▲ prefix.
        assertEquals("\u25B23281ft", placemarks.formatAlti(1000));
    }

    // ---- cities tab ---------------------------------------------------------------------------

    @Test
    public void citiesTabFiltersByNamePopulationAndSortsByDistance() {
        Activity activity = selectTab(start("n52e013"), 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_cities_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_placemarks_container).getVisibility());
        ListView list = activity.findViewById(R.id.cities);
        // the tile's towns above 10,000 by name; Potsdam is a placemark already
        assertEquals(Arrays.asList("Berlin", "Bernau bei Berlin", "Eberswalde", "Falkensee",
                "Königs Wusterhausen", "Oranienburg", "Potsdam\u2713"), rows(list));

        // Measured from the centre 52.40, 13.07, Potsdam is closest, then Falkensee, then Berlin.
        activity.findViewById(R.id.cities_sortdistance).performClick();
        assertEquals(Arrays.asList("Potsdam\u2713", "Falkensee", "Berlin"), rows(list).subList(0, 3));

        ((Spinner) activity.findViewById(R.id.population_spinner)).setSelection(2); // > 100,000
        idle();
        // Only these two pass the population filter, still in distance order.
        assertEquals(Arrays.asList("Potsdam\u2713", "Berlin"), rows(list));

        type(activity, R.id.fragment_cities_container, "ber");
        // "ber" also matches inside "Eberswalde", but only Berlin is above 100,000.
        assertEquals(Arrays.asList("Berlin"), rows(list));
        ((Spinner) activity.findViewById(R.id.population_spinner)).setSelection(0);
        idle();
        // With the population filter reset, all three names containing "ber" return.
        assertEquals(Arrays.asList("Berlin", "Bernau bei Berlin", "Eberswalde"), rows(list));
    }

    @Test
    public void citiesTabWithoutTheCitiesDatabaseSaysSo() {
        // The database is deleted after @Before copied it, so opening the cities tab fails.
        context.getDatabasePath("DBCities.sqlite").delete();
        selectTab(start("n52e013"), 1);
        assertEquals(context.getString(R.string.database_open_error, "DBCities.sqlite"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void citiesCountryChooserListsACountryAndResetsToTheMap() {
        Activity activity = selectTab(start("n52e013"), 1);
        Button country = activity.findViewById(R.id.tvmapname);
        assertEquals("n52e013", country.getText().toString());
        country.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 11, 11); // czech_republic (CZ)
        idle();
        ListView list = activity.findViewById(R.id.cities);
        assertEquals("czech_republic", country.getText().toString());
        // a country's towns come in the table's order
        assertEquals(Arrays.asList("Praha", "Ústí nad Labem", "Kladno", "Mladá Boleslav", "Mělník",
                "Kralupy nad Vltavou"), rows(list));

        country.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(context.getString(R.string.all), country.getText().toString());
        assertEquals(42, list.getAdapter().getCount());

        country.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("n52e013", country.getText().toString());
        assertEquals(7, list.getAdapter().getCount());
    }

    @Test
    public void citiesOfWorldAndCountryMapsComeFromTheirCursor() {
        Activity world = selectTab(start("world"), 1);
        assertEquals(context.getString(R.string.all), ((Button) world.findViewById(R.id.tvmapname)).getText().toString());
        // A world map starts with the all-records cursor, showing the same 42 rows as choosing
        // "all".
        assertEquals(42, ((ListView) world.findViewById(R.id.cities)).getAdapter().getCount());

        Activity germany = selectTab(start("germany"), 1);
        // no POI tab: no small tile of the centre is installed
        assertEquals(2, ((TabLayout) germany.findViewById(R.id.tab_layout)).getTabCount());
        ((Spinner) germany.findViewById(R.id.population_spinner)).setSelection(2);
        idle();
        // the country's towns above 100,000 in the table's order
        assertEquals(Arrays.asList("Berlin", "Potsdam\u2713", "München", "Ingolstadt"),
                rows((ListView) germany.findViewById(R.id.cities)));
    }

    @Test
    public void citiesAddToMapReturnsTheCheckedCitiesAsJson() throws Exception {
        Activity activity = selectTab(start("n52e013"), 1);
        ListView list = activity.findViewById(R.id.cities);
        click(list, 0);
        // Rows 0 and 6 are Berlin and Potsdam in the name order; any checked row shows the action
        // buttons.
        click(list, 6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_cities_container)
                .findViewById(R.id.ll_action_buttons).getVisibility());
        assertEquals("*Berlin", rows(list).get(0));
        activity.findViewById(R.id.fragment_cities_container).findViewById(R.id.but_map).performClick();

        // One JSON string per checked city, in list order.
        String[] cities = shadowOf(activity).getResultIntent().getStringArrayExtra("cities.add");
        assertEquals(2, cities.length);
        JSONObject berlin = new JSONObject(cities[0]);
        assertEquals("Berlin", berlin.getString("json.name"));
        assertEquals("DE", berlin.getString("json.countycode"));
        assertEquals(52.52, berlin.getDouble("json.latitude"), 1e-6);
        assertEquals("n52e013", berlin.getString("json.tile"));
        // The database id comes back as a string.
        assertEquals("1", berlin.getString("json.dbid"));
        assertEquals("Potsdam", new JSONObject(cities[1]).getString("json.name"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void citiesNavigateToReturnsTheOneCheckedCity() {
        Activity activity = selectTab(start("n52e013"), 1);
        ListView list = activity.findViewById(R.id.cities);
        click(list, 3); // Falkensee
        activity.findViewById(R.id.fragment_cities_container).findViewById(R.id.but_navto).performClick();
        assertArrayEquals(new double[]{52.56, 13.0928},
                shadowOf(activity).getResultIntent().getDoubleArrayExtra("placemark.destination"), 1e-6);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void citiesFilterChangeDropsTheCheckedRows() throws Exception {
        Activity activity = selectTab(start("n52e013"), 1);
        View cities = activity.findViewById(R.id.fragment_cities_container);
        ListView list = activity.findViewById(R.id.cities);
        click(list, 0); // Berlin
        // Retyping the filter rebuilds the list and clears every check.
        type(activity, R.id.fragment_cities_container, "pots");
        // Potsdam now sits where Berlin was: it must not show up checked
        assertEquals(Arrays.asList("Potsdam\u2713"), rows(list));
        // With no row checked, the action buttons hide again.
        assertEquals(View.GONE, cities.findViewById(R.id.ll_action_buttons).getVisibility());

        click(list, 0);
        // The only checked row is now Potsdam, the city that sits at row 0 after the filter.
        cities.findViewById(R.id.but_map).performClick();
        String[] added = shadowOf(activity).getResultIntent().getStringArrayExtra("cities.add");
        assertEquals(1, added.length);
        assertEquals("Potsdam", new JSONObject(added[0]).getString("json.name"));
    }

    // ---- POI tab ------------------------------------------------------------------------------

    private void writePoiFiles() throws Exception {
        // Writes the POI and city KML files for tile n52e013 into the pois folder under the files
        // dir.
        File pois = new File(context.getFilesDir(), "pois");
        pois.mkdirs();
        try (FileWriter w = new FileWriter(new File(pois, "pois_n52e013.kml"))) {
            // Names use '+' for spaces and show as "Cafe Mitte". The description's category prefix
            // (FOOD_, SHOP_) decides the POI category, and coordinates are written longitude
            // first.
            w.write("<kml><Document>"
                    + "<Placemark><name>Cafe+Mitte</name><description>FOOD_cafe</description>"
                    + "<Point><coordinates>13.401,52.501</coordinates></Point></Placemark>"
                    + "<Placemark><name>Bakery+Nord</name><description>SHOP_bakery</description>"
                    + "<Point><coordinates>13.415,52.510</coordinates></Point></Placemark>"
                    + "<Placemark><name>Biergarten+Ost</name><description>FOOD_biergarten</description>"
                    + "<Point><coordinates>13.42,52.505</coordinates></Point></Placemark>"
                    + "</Document></kml>");
        }
        // These two cities become the LOCATION_ rows of the POI database.
        try (FileWriter w = new FileWriter(new File(pois, "cities_n52e013.kml"))) {
            w.write("<kml><Document>"
                    + "<Placemark><name>Berlin</name><Point><coordinates>13.405,52.52</coordinates></Point></Placemark>"
                    + "<Placemark><name>Potsdam</name><Point><coordinates>13.0645,52.3906</coordinates></Point></Placemark>"
                    + "</Document></kml>");
        }
    }

    private long count(SQLiteDatabase db, String category) {
        // Counts the rows of table pois that have the given category.
        return android.database.DatabaseUtils.queryNumEntries(db, "pois", "category = ?", new String[]{category});
    }

    @Test
    public void poiTabInitialisesTheDatabaseFromTheKmlFilesAndTheGraph() throws Exception {
        writePoiFiles();
        // The graph goes where the screen expects it: the tile name followed by "3d-gh".
        TestGraphs.importTile("n52e013", new File(context.getFilesDir(), "almimaps_smalltiles/n52e0133d-gh"));
        Activity activity = selectTab(start("n52e013"), 2);
        Button init = activity.findViewById(R.id.init_poi_database);
        // Before the POI database exists, the tab offers the init button.
        assertEquals(View.VISIBLE, init.getVisibility());
        init.performClick();
        // Polls for at most 600 × 50 ms (30 s) because the init runs off the main thread and
        // finishes the activity when it is done.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("init.poi.database", false));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("pois_n52e013").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Two FOOD_ entries and one SHOP_ entry come from the POI file, and two LOCATION_ entries
        // from the cities file.
        assertEquals(2, count(db, "FOOD_"));
        assertEquals(1, count(db, "SHOP_"));
        assertEquals(2, count(db, "LOCATION_"));
        // the four named streets of the graph
        assertEquals(4, android.database.DatabaseUtils.longForQuery(db,
                "SELECT COUNT(DISTINCT name) FROM pois WHERE category = 'STREET_'", null));
        db.close();
    }

    @Test
    public void poiTabWithoutGraphFolderSaysSo() {
        Activity activity = selectTab(start("n52e013"), 2);
        activity.findViewById(R.id.init_poi_database).performClick();
        idle();
        assertFalse(activity.isFinishing());
        // Without the graph folder the database file is never created, and the screen stays open
        // with an alert.
        assertFalse(context.getDatabasePath("pois_n52e013").exists());
        assertEquals(context.getString(R.string.ghfolder_failure, "n52e013"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private Activity startPoiTab() throws Exception {
        writePoiFiles();
        // Builds the POI database straight from the KML files, so the tab has data without
        // importing a graph.
        PoisDbInitialization init = new PoisDbInitialization(context, "n52e013", "pois", 3);
        assertTrue(init.initPoisFromKml());
        assertTrue(init.initCitiesFromKml());
        return selectTab(start("n52e013"), 2);
    }

    @Test
    public void poiTabFiltersByNameAndCategoryAndSortsByDistance() throws Exception {
        Activity activity = startPoiTab();
        ListView list = activity.findViewById(R.id.pois);
        // by distance from the centre by Potsdam; the placemark string marks the cafe (pois_n52e013 id 1)
        assertEquals(Arrays.asList("Potsdam", "Cafe Mitte\u2713", "Berlin", "Bakery Nord", "Biergarten Ost"), rows(list));
        // The same button now switches to name order.
        activity.findViewById(R.id.poissortdistance).performClick();
        assertEquals(Arrays.asList("Bakery Nord", "Berlin", "Biergarten Ost", "Cafe Mitte\u2713", "Potsdam"), rows(list));

        activity.findViewById(R.id.but_category).performClick();
        idle();
        // The category sheet is a child of PoiListFragment, found by its class name tag.
        DlgFragmentListPoiCats sheet = (DlgFragmentListPoiCats) fragment(activity, PoiListFragment.class)
                .getChildFragmentManager().findFragmentByTag(DlgFragmentListPoiCats.class.getSimpleName());
        ListView cats = sheet.requireView().findViewById(R.id.list_poicats);
        // The FOOD_ row is looked up by name rather than by a fixed position.
        int food = -1;
        for (int i = 0; i < cats.getAdapter().getCount(); i++) {
            if (((DlgFragmentListPoiCats.CategoryItems) cats.getAdapter().getItem(i)).name.equals("FOOD_")) food = i;
        }
        click(cats, food);
        idle();
        assertEquals(context.getString(R.string.FOOD_), ((Button) activity.findViewById(R.id.but_category)).getText().toString());
        // Only the two FOOD_ entries remain, in name order.
        assertEquals(Arrays.asList("Biergarten Ost", "Cafe Mitte\u2713"), rows(list));

        type(activity, R.id.fragment_pois_container, "mitte");
        // The name filter narrows within the chosen category.
        assertEquals(Arrays.asList("Cafe Mitte\u2713"), rows(list));

        // "All" lifts the category filter again
        activity.findViewById(R.id.but_category).performClick();
        idle();
        sheet = (DlgFragmentListPoiCats) fragment(activity, PoiListFragment.class)
                .getChildFragmentManager().findFragmentByTag(DlgFragmentListPoiCats.class.getSimpleName());
        // Row 0 of the category sheet is "All".
        click((ListView) sheet.requireView().findViewById(R.id.list_poicats), 0);
        idle();
        ((EditText) activity.findViewById(R.id.fragment_pois_container).findViewById(R.id.inputsearch)).setText("er");
        // "er" matches Bakery (bak-er-y), Berlin and Biergarten, with no category limit.
        assertEquals(Arrays.asList("Bakery Nord", "Berlin", "Biergarten Ost"), rows(list));
    }

    @Test
    public void poiTabAddToMapAndNavigateReturnTheCheckedPois() throws Exception {
        Activity activity = startPoiTab();
        ListView list = activity.findViewById(R.id.pois);
        View pois = activity.findViewById(R.id.fragment_pois_container);
        // In distance order, rows 1 and 3 are Cafe Mitte and Bakery Nord; with two rows checked,
        // navigate is hidden.
        click(list, 1);
        click(list, 3);
        assertEquals(View.GONE, pois.findViewById(R.id.but_navto).getVisibility());
        pois.findViewById(R.id.but_map).performClick();
        // Each POI is returned as name#category#lat#lon#id.
        assertArrayEquals(new String[]{"Cafe Mitte#FOOD_#52.501#13.401#1", "Bakery Nord#SHOP_#52.51#13.415#2"},
                shadowOf(activity).getResultIntent().getStringArrayExtra("pois.add"));
        assertTrue(activity.isFinishing());

        // A second screen reuses the database left by the first; row 0 is Potsdam, the nearest
        // entry.
        Activity second = selectTab(start("n52e013"), 2);
        click((ListView) second.findViewById(R.id.pois), 0);
        second.findViewById(R.id.fragment_pois_container).findViewById(R.id.but_navto).performClick();
        assertArrayEquals(new double[]{52.3906, 13.0645},
                shadowOf(second).getResultIntent().getDoubleArrayExtra("placemark.destination"), 1e-6);
    }

    @Test
    public void poiDatabaseDeleteRemovesTheFile() throws Exception {
        Activity activity = startPoiTab();
        activity.findViewById(R.id.but_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's delete item opens a confirmation, and only its positive button removes the
        // file.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete_poidb));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(context.getDatabasePath("pois_n52e013").exists());
        // The result tells the caller the database is gone, and the screen closes.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("poi.database.removed", false));
        assertTrue(activity.isFinishing());
    }
}
