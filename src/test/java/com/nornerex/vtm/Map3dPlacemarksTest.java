/*
 * Robolectric tests that drive the 3D map activity and its Places screen, then check the
 * placemarks held in the POI layer of the MapHandler singleton and in files/placemarks.txt. Each
 * test starts the map through helpers of Map3dTestBase. It builds the Places screen from the
 * intent the map starts for a result, and it feeds the Places result intent back to the map by
 * hand with receiveResult. The placemarks file has to be written before the map starts, because
 * the map loads placemarks from that file at start and writes them back when it is left.
 */
package com.nornerex.vtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.nornerex.core.data.City;
import com.nornerex.core.data.HmapPoiCats;
import com.nornerex.core.ui.BotDlgPlacemarkMenu;
import com.nornerex.core.ui.DlgFragmentAddPlaceMark;
import com.nornerex.core.ui.FragmentListPlacemarks;
import com.nornerex.vtm.data.MyMarkerInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.oscim.layers.marker.MarkerInterface;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Placemarks on the 3D map (POI layer, files/placemarks.txt) and the Places screen working on them. */
public class Map3dPlacemarksTest extends Map3dTestBase {
    /**
     * Lines in the file's format, split by '#' with the title first and the category second; the
     * sixth and seventh fields are latitude and longitude. Seen from the centre 52.50/13.40, the
     * cafe is about 0.001° away, the bakery about 0.005°/0.010° and the pharmacy about
     * 0.009°/0.019°, which gives the default order of the list.
     */
    private static final String CAFE = "Cafe Mitte#FOOD_#poi#pois_n52e013#1#52.501#13.401#35.0";
    private static final String BAKERY = "Bäckerei#SHOP_#poi#pois_n52e013#2#52.505#13.41#36.0";
    private static final String PHARMACY = "Apotheke#AMENITY_#poi#pois_n52e013#3#52.509#13.419#37.0";

    /**
     * Titles in the POI layer's own order; the cast needs every item of the layer to be a
     * MyMarkerInterface.
     */
    private static List<String> placemarks() {
        List<String> titles = new ArrayList<>();
        for (MarkerInterface item : MapHandler.getInstance().getPoiLayer().getItemList()) {
            titles.add(((MyMarkerInterface) item).getTitle());
        }
        return titles;
    }

    @Test
    public void placemarkAddedFromTheMapMenuIsShownAndKeptInTheFile() throws Exception {
        ActivityController<Map3dActivity> controller;
        copyTestMap("n52e013");
        // The centre is stored as the long bits of doubles; the cross hair sits at this centre, so
        // the new placemark gets latitude 52.50, as asserted below.
        prefs.edit().putString("setting.mapname", "n52e013")
                .putLong("pref.lat", Double.doubleToLongBits(52.50)).putLong("pref.lon", Double.doubleToLongBits(13.41)).apply();
        controller = launch(Variable.MapVariant.smalltiles).setup();
        Map3dActivity activity = controller.get();
        idle();

        // map menu at the cross hair, "add placemark", name and category
        activity.findViewById(R.id.ivhaircross).performClick();
        idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BotDlgPlacemarkMenu.class.getSimpleName()))
                .requireView().findViewById(R.id.placemark_add).performClick();
        idle();
        // Dialog fragments are looked up by the simple name of their class, which they use as
        // their tag.
        View add = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DlgFragmentAddPlaceMark.class.getSimpleName())).requireView();
        ((EditText) add.findViewById(R.id.poi_name)).setText("Hütte");
        ListView categories = add.findViewById(R.id.cat_list);
        // Position 2 picks the third category; the expected value is taken from the third key of
        // HmapPoiCats, so the list is assumed to follow that key order.
        shadowOf(categories).performItemClick(2);
        add.findViewById(R.id.but_done).performClick();
        idle();
        // With no placemarks before this test, the new one is item 0.
        MyMarkerInterface hut = (MyMarkerInterface) MapHandler.getInstance().getPoiLayer().getItemList().get(0);
        assertEquals("Hütte", hut.getTitle());
        String category = new ArrayList<>(new HmapPoiCats(activity).keySet()).get(2);
        assertEquals(category, hut.getCategory());
        assertEquals(52.50, hut.getPoint().getLatitude(), 1e-6);

        // leaving the map writes the placemarks file, read again on the next start
        activity.onBackPressed();
        // The activity is torn down before the file is read, since the file is written when the
        // map is left.
        controller.pause().stop().destroy();
        String saved = Files.readString(new File(context.getFilesDir(), "placemarks.txt").toPath());
        assertTrue(saved, saved.startsWith("Hütte#" + category + "#"));
        // A fresh start reads the file back into the POI layer.
        launch(Variable.MapVariant.smalltiles).setup();
        idle();
        assertEquals(Arrays.asList("Hütte"), placemarks());
    }

    /** The rows of the placemark list, by title. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // The adapter holds the rows as shown now, after any sort or filter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((MyMarkerInterface) list.getAdapter().getItem(i)).getTitle());
        }
        return rows;
    }

    /** A tap on a row as the list shows it: the list checks the row, then tells the screen. */
    private static void select(ListView list, int position) {
        // A new row view is built for the position and checked first, as the list would check it,
        // so the screen sees a selection when the click arrives.
        View row = list.getAdapter().getView(position, null, list);
        ((Checkable) row).setChecked(true);
        list.performItemClick(row, position, position);
        idle();
    }

    /** The Places screen started from the map's menu. */
    private static PlacesMainActivityVtm places(Map3dActivity map) {
        // Robolectric records the started intent but does not launch it, so the Places activity is
        // built from that intent here.
        shadowOf(map).clickMenuItem(R.id.main_data_places);
        Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
        PlacesMainActivityVtm places = Robolectric.buildActivity(PlacesMainActivityVtm.class, intent).setup().get();
        idle();
        return places;
    }

    private static View placemarkTab(PlacesMainActivityVtm places) {
        return places.getSupportFragmentManager().findFragmentByTag(FragmentListPlacemarks.class.getSimpleName()).requireView();
    }

    @Test
    public void placesScreenListsSortsFiltersRemovesExportsImportsAndItsResultsActOnTheMap() throws Exception {
        File file = new File(context.getFilesDir(), "placemarks.txt");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), CAFE + "\n" + BAKERY + "\n" + PHARMACY + "\n");
        Map3dActivity map = start("n52e013", 52.50, 13.40);
        PlacesMainActivityVtm places = places(map);
        View tab = placemarkTab(places);
        ListView list = tab.findViewById(R.id.pois_list);

        // by distance from the map centre, by name, filtered by name
        assertEquals(Arrays.asList("Cafe Mitte", "Bäckerei", "Apotheke"), rows(list));
        // After this click the rows come out in name order.
        tab.findViewById(R.id.pois_sortdistance).performClick();
        assertEquals(Arrays.asList("Apotheke", "Bäckerei", "Cafe Mitte"), rows(list));
        // The first click opens the search field; "ck" matches only Bäckerei. The second click
        // below closes it, and all rows come back.
        tab.findViewById(R.id.but_search).performClick();
        ((EditText) tab.findViewById(R.id.inputsearch)).setText("ck");
        assertEquals(Arrays.asList("Bäckerei"), rows(list));
        tab.findViewById(R.id.but_search).performClick();
        // remove a selected placemark: gone from the map
        select(list, 0);
        tab.findViewById(R.id.but_remove).performClick();
        idle();
        assertEquals(Arrays.asList("Bäckerei", "Cafe Mitte"), rows(list));
        assertEquals(2, placemarks().size());

        // export: a file of the placemarks shared
        tab.findViewById(R.id.but_pois_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the menu item, as a tap on that item would
        // do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_send_pois));
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) name.findViewById(R.id.tv)).setText("meine");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<String> exported = Files.readAllLines(new File(context.getCacheDir(), "meine.txt").toPath());
        // Two lines, because the pharmacy was removed; lines are written unchanged, so CAFE
        // appears verbatim.
        assertEquals(2, exported.size());
        assertTrue(exported.contains(CAFE));
        Intent send = shadowOf(places).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // import: a picked file replaces the placemarks
        File picked = new File(context.getCacheDir(), "picked.txt");
        // One valid line and one malformed line. Only Kiosk ends up in the list and on the map, so
        // the malformed line is dropped and the old placemarks are replaced.
        Files.writeString(picked.toPath(), "Kiosk#FOOD_#poi#dbDummy#-1#52.502#13.402#30.0\nbroken line\n");
        tab.findViewById(R.id.but_pois_menu).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_external_pois));
        Intent picker = shadowOf(places).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(places).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        assertEquals(Arrays.asList("Kiosk"), rows(list));
        assertEquals(Arrays.asList("Kiosk"), placemarks());

        // "show on map": the map centres on the placemark
        select(list, 0);
        tab.findViewById(R.id.but_map).performClick();
        // The Places screen's result is handed to the map together with the intent that started
        // it.
        shadowOf(map).receiveResult(places.getIntent(), Activity.RESULT_OK, shadowOf(places).getResultIntent());
        // Frames are run so the map's move to the placemark completes before the position is read.
        frames(300);
        assertEquals(52.502, map().getMapPosition().getLatitude(), 1e-6);
        assertEquals(13.402, map().getMapPosition().getLongitude(), 1e-6);

        // "navigate to": the placemark becomes the destination, the start is asked for
        places = places(map);
        list = placemarkTab(places).findViewById(R.id.pois_list);
        select(list, 0);
        placemarkTab(places).findViewById(R.id.but_navto).performClick();
        shadowOf(map).receiveResult(places.getIntent(), Activity.RESULT_OK, shadowOf(places).getResultIntent());
        idle();
        assertEquals(52.502, MapHandler.getInstance().getEndMarker().getLatitude(), 1e-9);
        assertEquals(13.402, MapHandler.getInstance().getEndMarker().getLongitude(), 1e-9);
        // Setting the destination also opens the start/stop sheet to ask for a start.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BotDlgStartStop);
    }

    /** A row selected, then another long-pressed: that one is deleted and no remove button is left for the selection. */
    @Test
    public void longPressDeletesARowAndClearsTheSelection() throws Exception {
        File file = new File(context.getFilesDir(), "placemarks.txt");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), CAFE + "\n" + BAKERY + "\n");
        View tab = placemarkTab(places(start("n52e013", 52.50, 13.40)));
        ListView list = tab.findViewById(R.id.pois_list);
        select(list, 0);
        // Row 1 in distance order is Bäckerei; the listener is called directly while row 0 is
        // still selected.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        assertEquals(Arrays.asList("Cafe Mitte"), rows(list));
        // The selection was cleared together with the deleted row, so the remove button is hidden.
        assertFalse(tab.findViewById(R.id.but_remove).isShown());
    }

    /** POIs and cities chosen on the Places screen's tabs become placemarks, and the map centres on the first. */
    @Test
    public void poisAndCitiesChosenOnThePlacesScreenArePlacedOnTheMap() throws Exception {
        Map3dActivity map = start("n52e013", 52.50, 13.40);
        PlacesMainActivityVtm places = places(map);
        // Each entry of "pois.add" is title#category#lat#lon followed by one more field. Entries
        // are appended in order, and the map centres on the first, 52.52.
        shadowOf(map).receiveResult(places.getIntent(), Activity.RESULT_OK,
                new Intent().putExtra("pois.add", new String[]{"Kiosk#FOOD_#52.52#13.43#7", "Bad#LEISURE_#52.53#13.44#8"}));
        frames(300);
        assertEquals(Arrays.asList("Kiosk", "Bad"), placemarks());
        assertEquals(52.52, map().getMapPosition().getLatitude(), 1e-6);

        places = places(map);
        // A City is passed as JSON under "cities.add". It is appended after the existing
        // placemarks, and the map centres on it, at longitude 13.06.
        String potsdam = new City("Potsdam", new LatLong(52.40, 13.06), "276", 180000, "n52e013", "n52e012", "12").toJson();
        shadowOf(map).receiveResult(places.getIntent(), Activity.RESULT_OK,
                new Intent().putExtra("cities.add", new String[]{potsdam}));
        frames(300);
        assertEquals(Arrays.asList("Kiosk", "Bad", "Potsdam"), placemarks());
        assertEquals(13.06, map().getMapPosition().getLongitude(), 1e-6);
    }
}
