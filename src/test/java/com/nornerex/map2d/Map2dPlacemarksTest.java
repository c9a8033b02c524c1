/*
 * Robolectric tests of placemarks and of results coming back from the Places and Routes screens.
 * Placemarks are added through the crosshair, the point menu and the add dialog. The Places screen
 * is built from the intent the map started for a result, driven through its list and popup menu,
 * and its result intent is handed back to the map through receiveResult. Each test then checks
 * Marker layers, the drawn route or the lines in placemarks.txt.
 */
package com.nornerex.map2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.nornerex.core.data.City;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.ui.RoutesMainActivity;
import com.nornerex.core.utils.Utils;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Placemarks added from the point menu, removed on the Places screen, kept in placemarks.txt. */
public class Map2dPlacemarksTest extends Map2dTestBase {

    /**
     * Centres the map, taps the cross and chooses add in the point menu, then enters the name,
     * picks the first category and confirms. The idle calls between steps let each dialog fragment
     * attach before it is looked up by tag.
     */
    private static void add(Map2dFragment fragment, LatLong centre, String name) {
        fragment.mapView.setCenter(centre);
        fragment.requireActivity().findViewById(R.id.ivhaircross).performClick();
        idle();
        DialogFragment menu = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("BotDlgPlacemarkMenu");
        menu.requireDialog().findViewById(R.id.placemark_add).performClick();
        idle();
        DialogFragment dlg = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("DlgFragmentAddPlaceMark");
        ((EditText) dlg.requireView().findViewById(R.id.poi_name)).setText(name);
        ((ListView) dlg.requireView().findViewById(R.id.cat_list)).performItemClick(null, 0, 0);
        dlg.requireView().findViewById(R.id.but_done).performClick();
        idle();
    }

    /**
     * Counts the map's Marker layers; each placemark, POI or city adds one.
     */
    private static int markers(Map2dFragment fragment) {
        int n = 0;
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) if (layer instanceof Marker) n++;
        return n;
    }

    @Test
    public void addedPlacemarksShowAndTheOneRemovedOnThePlacesScreenLeavesMapAndFile() throws Exception {
        ActivityController<Map2dActivity> controller = open("n52e013", 52.44, 13.64, new Intent());
        Map2dFragment fragment = fragment(controller);
        add(fragment, new LatLong(52.44, 13.64), "Bootshaus");
        add(fragment, new LatLong(52.45, 13.62), "Anleger");
        assertEquals(2, markers(fragment));

        // the Places screen lists both; Bootshaus is selected and removed
        ((androidx.appcompat.widget.Toolbar) controller.get().findViewById(androidx.appcompat.R.id.action_bar))
                .getMenu().performIdentifierAction(R.id.frag_menu_places, 0);
        ShadowActivity shadow = shadowOf(controller.get());
        // getNextStartedActivityForResult takes the intent the map used to open the Places screen,
        // which is then built as a real activity.
        Intent places = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PlacesMainActivity2D.class.getName(), places.getComponent().getClassName());
        Activity placesActivity = Robolectric.buildActivity(PlacesMainActivity2D.class, places).setup().get();
        idle();
        ListView list = placesActivity.findViewById(R.id.pois_list);
        assertEquals(2, list.getAdapter().getCount());
        int bootshaus = 0;
        while (!list.getAdapter().getItem(bootshaus).toString().contains("Bootshaus")) bootshaus++;
        View row = list.getAdapter().getView(bootshaus, null, list);
        ((Checkable) row).setChecked(true); // as the list checks the tapped row
        // The click comes after the row is checked, so the screen sees a selection and can offer
        // removal.
        list.performItemClick(row, bootshaus, bootshaus);
        placesActivity.findViewById(R.id.but_remove).performClick();
        idle();
        // The Places activity's result is delivered to the map as RESULT_OK against the original
        // request intent.
        Intent result = shadowOf(placesActivity).getResultIntent();
        shadow.receiveResult(places, Activity.RESULT_OK, result);
        idle();
        assertEquals(1, markers(fragment));

        controller.pause().stop().destroy();
        // Read after destroy, so the file holds what the map kept: only Anleger.
        List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "placemarks.txt").toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("Anleger#"));
    }

    @Test
    public void loadRouteOpensTheRoutesScreenAndDrawsTheRouteItReturns() throws Exception {
        ActivityController<Map2dActivity> controller = open("n52e013", 52.44, 13.64, new Intent());
        Map2dFragment fragment = fragment(controller);
        ((androidx.appcompat.widget.Toolbar) controller.get().findViewById(androidx.appcompat.R.id.action_bar))
                .getMenu().performIdentifierAction(R.id.frag_menu_loadroute, 0);
        ShadowActivity shadow = shadowOf(controller.get());
        // The load-route menu item must start RoutesMainActivity for a result.
        Intent routes = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RoutesMainActivity.class.getName(), routes.getComponent().getClassName());
        ArrayList<LatLongH> points = new ArrayList<>(Arrays.asList(new LatLongH(52.44, 13.63), new LatLongH(52.45, 13.66)));
        // A Routes result carries route.kmlstring and route.name; both points and the name must
        // reach the drawn route.
        shadow.receiveResult(routes, Activity.RESULT_OK, new Intent()
                .putExtra("route.kmlstring", Utils.llhToKmlString(points, "Seerunde", null)).putExtra("route.name", "Seerunde"));
        idle();
        assertEquals("Seerunde", route(fragment).getName());
        assertEquals(2, route(fragment).getLatLongsH().size());
        assertAt(points.get(1), route(fragment).getLatLongsH().get(1));
    }

    /** The Places screen as the map's menu opens it, its result handed back to the map. */
    private static Activity places(ActivityController<Map2dActivity> controller) {
        ((androidx.appcompat.widget.Toolbar) controller.get().findViewById(androidx.appcompat.R.id.action_bar))
                .getMenu().performIdentifierAction(R.id.frag_menu_places, 0);
        // The Places activity is built from the intent the map actually started, so it receives
        // whatever extras the map passed.
        Intent places = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Activity activity = Robolectric.buildActivity(PlacesMainActivity2D.class, places).setup().get();
        idle();
        return activity;
    }

    /**
     * Opens the popup through its button, then calls the popup's item listener directly with the
     * chosen item.
     */
    private static void popup(Activity places, int item) {
        places.findViewById(R.id.but_pois_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /**
     * Builds a new request intent for PlacesMainActivity2D and passes along whatever result the
     * Places activity has set so far.
     */
    private static void returnResult(ActivityController<Map2dActivity> controller, Activity places) {
        Intent request = new Intent(controller.get(), PlacesMainActivity2D.class);
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(places).getResultIntent());
        idle();
    }

    @Test
    public void thePlacesScreenSendsTheListImportsAFileAndResets() throws Exception {
        String tower = "Müggelturm#LOCATION_#tower#dbDummy#-1#52.4174#13.6356#115.0";
        Files.write(new File(app.getFilesDir(), "placemarks.txt").toPath(), Arrays.asList(tower));
        ActivityController<Map2dActivity> controller = open("n52e013", 52.44, 13.64, new Intent());
        Map2dFragment fragment = fragment(controller);

        // send: the list written to a file and shared
        Activity places = places(controller);
        popup(places, R.id.menu_send_pois);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.tv)).setText("meine");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(tower), Files.readAllLines(new File(app.getCacheDir(), "meine.txt").toPath()));
        // Sending ends with an ACTION_SEND share intent started from the Places screen.
        assertEquals(Intent.ACTION_SEND, shadowOf(places).getNextStartedActivity().getAction());

        // import: the picked file's placemarks go to the map
        File file = new File(app.getCacheDir(), "import.txt");
        // One placemark line, expected to become a marker at 52.45, 13.62 once imported.
        Files.write(file.toPath(), Arrays.asList("Bootshaus#LOCATION_#tower#dbDummy#-2#52.45#13.62#0.0"));
        popup(places, R.id.menu_external_pois);
        Intent pick = shadowOf(places).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Answers the ACTION_OPEN_DOCUMENT request with a file Uri, as a document picker would.
        shadowOf(places).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        returnResult(controller, places);
        boolean bootshaus = false;
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            bootshaus |= layer instanceof Marker && layer.getPosition().equals(new LatLong(52.45, 13.62));
        }
        assertTrue(bootshaus);

        // reset: no placemark left
        places = places(controller);
        popup(places, R.id.menu_reset_pois);
        returnResult(controller, places);
        assertEquals(0, markers(fragment));
    }

    @Test
    public void aLongPressedRowDeletedAfterARowWasSelectedLeavesNoRemoveButton() throws Exception {
        Files.write(new File(app.getFilesDir(), "placemarks.txt").toPath(), Arrays.asList(
                "Bootshaus#LOCATION_#tower#dbDummy#-1#52.44#13.64#0.0", "Anleger#LOCATION_#tower#dbDummy#-2#52.45#13.62#0.0"));
        // Two stored placemarks give two rows; the first is selected, then the second is
        // long-pressed and deleted.
        Activity places = places(open("n52e013", 52.44, 13.64, new Intent()));
        ListView list = places.findViewById(R.id.pois_list);
        View row = list.getAdapter().getView(0, null, list);
        ((Checkable) row).setChecked(true); // as the list checks the tapped row
        list.performItemClick(row, 0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        // One row remains, and the remove button must not be shown.
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(places.findViewById(R.id.but_remove).isShown());
    }

    @Test
    public void anImportedLineWithABadCoordinateIsSkippedAndTheOthersReachTheMap() throws Exception {
        ActivityController<Map2dActivity> controller = open("n52e013", 52.44, 13.64, new Intent());
        File file = new File(app.getCacheDir(), "import.txt");
        // The first line's latitude "52.4x" does not parse, so only the Bootshaus line yields a
        // marker.
        Files.write(file.toPath(), Arrays.asList("Steg#LOCATION_#tower#dbDummy#-3#52.4x#13.61#0.0",
                "Bootshaus#LOCATION_#tower#dbDummy#-2#52.45#13.62#0.0"));
        Activity places = places(controller);
        popup(places, R.id.menu_external_pois);
        Intent pick = shadowOf(places).getNextStartedActivityForResult().intent;
        shadowOf(places).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        returnResult(controller, places);
        assertEquals(1, markers(fragment(controller)));
    }

    @Test
    public void aRoutePlacemarkChosenOnThePlacesScreenIsDrawnUnderItsName() throws Exception {
        ActivityController<Map2dActivity> controller = open("n52e013", 52.44, 13.64, new Intent());
        ArrayList<LatLongH> points = new ArrayList<>(Arrays.asList(new LatLongH(52.44, 13.63), new LatLongH(52.45, 13.66)));
        // A result with placemark.kmlstring must draw a route named after placemark.name.
        shadowOf(controller.get()).receiveResult(places(controller).getIntent(), Activity.RESULT_OK, new Intent()
                .putExtra("placemark.name", "Seerunde").putExtra("placemark.position", new double[]{52.44, 13.63})
                .putExtra("placemark.kmlstring", Utils.llhToKmlString(points, "Seerunde", null)));
        idle();
        assertEquals("Seerunde", route(fragment(controller)).getName());
    }

    /** POIs and cities chosen on the Places screen's tabs are marked and centred; a built POI database reopens it. */
    @Test
    public void poisAndCitiesChosenOnThePlacesScreenAreMarkedAndTheNewPoiDatabaseReopensIt() throws Exception {
        ActivityController<Map2dActivity> controller = open("n52e013", 52.44, 13.64, new Intent());
        Map2dFragment fragment = fragment(controller);
        // Each pois.add entry is '#'-separated with latitude and longitude third and fourth; two
        // entries give two markers, and the map centres on the first.
        shadowOf(controller.get()).receiveResult(places(controller).getIntent(), Activity.RESULT_OK,
                new Intent().putExtra("pois.add", new String[]{"Kiosk#FOOD_#52.45#13.62#7", "Bad#LEISURE_#52.46#13.63#8"}));
        idle();
        assertEquals(2, markers(fragment));
        until(() -> fragment.getCenter().distance(new LatLong(52.45, 13.62)) < 1e-4);

        // A city sent back as JSON adds a third marker, and the map centres on it.
        String potsdam = new City("Potsdam", new LatLong(52.40, 13.06), "276", 180000, "n52e013", "n52e012", "12").toJson();
        shadowOf(controller.get()).receiveResult(places(controller).getIntent(), Activity.RESULT_OK, new Intent().putExtra("cities.add", new String[]{potsdam}));
        idle();
        assertEquals(3, markers(fragment));
        until(() -> fragment.getCenter().distance(new LatLong(52.40, 13.06)) < 1e-4);

        // With init.poi.database set, the map starts PlacesMainActivity2D again for a result.
        shadowOf(controller.get()).receiveResult(places(controller).getIntent(), Activity.RESULT_OK, new Intent().putExtra("init.poi.database", true));
        idle();
        assertEquals(PlacesMainActivity2D.class.getName(),
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
