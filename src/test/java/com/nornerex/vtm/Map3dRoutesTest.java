package com.nornerex.vtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.ui.BotDlgRouteGradient;
import com.nornerex.core.ui.BotDlgRouteMenu;
import com.nornerex.core.ui.ChartRouteAltitudeDlgFragment;
import com.nornerex.core.ui.FragmentLoadRoutes;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.vtm.data.MyMarkerInterface;
import com.nornerex.vtm.data.PathLayerNamed;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Routes on the 3D map: visible-routes sheet, route menu, routes passed in or chosen, taps on a route. */
public class Map3dRoutesTest extends Map3dTestBase {

    /** n points east along lat from lon 13.40 to 13.42, at 0 m. */
    private static List<LatLongH> line(double lat, int n) {
        List<LatLongH> points = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            points.add(new LatLongH(lat, 13.40 + 0.02 * i / (n - 1), 0));
        }
        return points;
    }

    /** The map started as FirstFragment starts it for a route of the routes screen ("3D"). */
    private Map3dActivity startWithRoute(String name, List<LatLongH> points, Intent intent) throws Exception {
        intent.putExtra("bundle.route.kmlstring", Utils.llhToKmlString(points, name, null)).putExtra("bundle.route.name", name);
        return start("n52e013", 52.50, 13.41, intent);
    }

    private static <T extends Fragment> T fragment(Map3dActivity activity, Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /** The routes button, then the row of the named route in the visible-routes sheet. */
    private static View routeRow(Map3dActivity activity, String name) {
        activity.findViewById(R.id.map_routes_fab).performClick();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.routes_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.visible_route_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The route's menu opened from the sheet, then one of its items. */
    private static void routeMenu(Map3dActivity activity, String name, int item) {
        routeRow(activity, name).findViewById(R.id.visible_route_menu).performClick();
        idle();
        fragment(activity, BotDlgRouteMenu.class).requireView().findViewById(item).performClick();
        idle();
    }

    private static List<String> routeNames() {
        List<String> names = new ArrayList<>();
        for (PathLayerNamed route : routes()) {
            names.add(route.getName());
        }
        return names;
    }

    @Test
    public void visibleRoutesSheetZoomsOpensTheMenuRemovesAndLoads() throws Exception {
        Intent intent = new Intent(context, Map3dActivity.class)
                .putExtra("bundle.trips.lllh", new String[]{Utils.llhToKmlString(line(52.51, 3), "t", null)})
                .putExtra("bundle.trips.tripname", "Trip");
        Map3dActivity activity = startWithRoute("Tour", line(52.50, 3), intent);
        map().setMapPosition(52.0, 13.0, 1 << 10);

        // a tap on a name follows that route and shows all of it
        routeRow(activity, "Tour").findViewById(R.id.visible_route_name).performClick();
        idle();
        assertEquals("tour", fragment(activity, PopfRouteTracking.class).getRouteName());
        MapPosition pos = map().getMapPosition();
        assertEquals(52.50, pos.getLatitude(), 1e-4);
        assertEquals(13.41, pos.getLongitude(), 1e-4);
        assertTrue(pos.getZoomLevel() >= 12);
        // the menu icon opens the route menu
        routeMenu(activity, "Trip", R.id.menu_gradient);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BotDlgRouteGradient);
        // a long press removes the route, the sheet comes back with the others; remove all
        routeRow(activity, "Trip").findViewById(R.id.visible_route_name).performLongClick();
        idle();
        assertEquals(Arrays.asList("Tour"), routeNames());
        ShadowDialog.getLatestDialog().findViewById(R.id.but_remove_layers).performClick();
        idle();
        assertTrue(routes().isEmpty());
        assertNull(fragment(activity, PopfRouteTracking.class));
        // with no route on the map the routes button opens the routes screen; so does the sheet's load
        activity.findViewById(R.id.map_routes_fab).performClick();
        idle();
        assertEquals(RoutesMainActivityVtm.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** A DEM tile whose every sample is the given height. */
    private static void writeHgt(File file, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            for (int i = 0; i < 1201 * 1201; i++) {
                out.writeShort(height);
            }
        }
    }

    @Test
    public void routeMenuSavesWithPreviewChartsReversesRecalculatesAndRemoves() throws Exception {
        importGraph("n52e013");
        writeHgt(new File(context.getFilesDir(), "almimaps_smalltiles/dem/N52E013.hgt"), 100);
        Map3dActivity activity = startWithRoute("Tour", line(52.50, 61), new Intent(context, Map3dActivity.class));
        untilGraphLoaded(activity);

        // save: the route file, then the preview of the map, saved as the route's image with a marker
        routeMenu(activity, "Tour", R.id.menu_save);
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("SaveRoute") != null);
        View save = activity.getSupportFragmentManager().findFragmentByTag("SaveRoute").requireView();
        assertEquals("Tour", ((EditText) save.findViewById(R.id.tv_routename)).getText().toString());
        save.findViewById(R.id.positive_button).performClick();
        idle();
        assertTrue(new File(context.getFilesDir(), "routes/Tour.kml").exists());
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(context.getFilesDir(), "routes/tour.jpg").exists());
        MyMarkerInterface marker = (MyMarkerInterface) MapHandler.getInstance().getPoiLayer().getItemList().get(0);
        assertEquals("tour", marker.getTitle());
        assertEquals("ROUTE_", marker.getCategory());

        // elevation chart: refreshed from the DEM, the heights go back into the route
        routeMenu(activity, "Tour", R.id.menu_elevation_chart);
        fragment(activity, ChartRouteAltitudeDlgFragment.class).requireView().findViewById(R.id.route_chart_refresh).performClick();
        until(() -> routes().get(0).getRoutePoints().get(30).getAltitude() == 100);

        // reverse: from east to west
        routeMenu(activity, "Tour", R.id.menu_reverse);
        assertEquals(13.42, routes().get(0).getStart().getLongitude(), 1e-5);
        assertEquals(13.40, routes().get(0).getEnd().getLongitude(), 1e-5);

        // recalculate: every n-th point routed again over the streets
        routeMenu(activity, "Tour", R.id.menu_recalc);
        ShadowDialog.getLatestDialog().findViewById(R.id.but_recalc).performClick();
        until(() -> routes().get(routes().size() - 1).getAlminavInstructionList() != null);
        PathLayerNamed recalculated = routes().get(routes().size() - 1);
        assertEquals("Tour", recalculated.getName());
        assertEquals("Südstraße", recalculated.getAlminavInstructionList().get(0).getName());
        assertEquals(1357, recalculated.calcDistMeter(), 15);

        // remove
        routeMenu(activity, "Tour", R.id.menu_remove);
        assertTrue(routes().isEmpty());
    }

    @Test
    public void routesChosenOnTheRoutesScreenAndPassedInAtStartAreDrawn() throws Exception {
        JSONArray instructions = new JSONArray().put(new JSONObject(
                new AlminavInstruction(context, 0, "Südstraße", 1357, 0, new LatLong(52.50, 13.40)).toJson()));
        // trips (all in one layer) and a route with its instructions, as FirstFragment passes them
        Intent intent = new Intent(context, Map3dActivity.class)
                .putExtra("bundle.trips.lllh", new String[]{Utils.llhToKmlString(line(52.51, 3), "a", null),
                        Utils.llhToKmlString(line(52.505, 2), "b", null)})
                .putExtra("bundle.trips.tripname", "Urlaub")
                .putExtra("bundle.route.instructions", instructions.toString());
        Map3dActivity activity = startWithRoute("Tour", line(52.50, 3), intent);
        assertEquals(new HashSet<>(Arrays.asList("Urlaub", "Tour")), new HashSet<>(routeNames()));
        PathLayerNamed trips = routes().get(routeNames().indexOf("Urlaub"));
        assertEquals(5, trips.getRoutePoints().size());
        PathLayerNamed tour = routes().get(routeNames().indexOf("Tour"));
        assertEquals("Südstraße", tour.getAlminavInstructionList().get(0).getName());

        // a route chosen on the routes screen of the map menu
        File saved = new File(context.getFilesDir(), "routes/Heimweg.kml");
        saved.getParentFile().mkdirs();
        Files.writeString(saved.toPath(), Utils.llhToKmlString(line(52.51, 4), "Heimweg", instructions.toString()));
        shadowOf(activity).clickMenuItem(R.id.main_data_loadroute);
        Intent routesIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        RoutesMainActivityVtm routesScreen = Robolectric.buildActivity(RoutesMainActivityVtm.class, routesIntent).setup().get();
        idle();
        View list = routesScreen.getSupportFragmentManager().findFragmentByTag(FragmentLoadRoutes.class.getSimpleName()).requireView();
        ListView routesList = list.findViewById(R.id.routes_list);
        routesList.performItemClick(routesList.getAdapter().getView(0, null, routesList), 0, 0);
        list.findViewById(R.id.but_display).performClick();
        until(routesScreen::isFinishing);
        shadowOf(activity).receiveResult(routesIntent, Activity.RESULT_OK, shadowOf(routesScreen).getResultIntent());
        idle();
        PathLayerNamed heimweg = routes().get(routeNames().indexOf("Heimweg"));
        assertEquals(4, heimweg.getRoutePoints().size());
        assertEquals(52.51, heimweg.getStart().getLatitude(), 1e-5);
        assertEquals("Südstraße", heimweg.getAlminavInstructionList().get(0).getName());
        frames(300);
        assertEquals(52.51, map().getMapPosition().getLatitude(), 1e-5);
        assertEquals(13.40, map().getMapPosition().getLongitude(), 1e-5);
    }

    /** A tap in the middle of the map view, as the map's gesture detector hands it to the layers. */
    private static void tapMapCentre(double lat, double lon, int zoom) {
        map().setMapPosition(new MapPosition(lat, lon, 1 << zoom));
        View view = MapHandler.getInstance().getMapView();
        long now = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        map().handleGesture(Gesture.TAP, new AndroidMotionEvent().wrap(up));
        idle();
    }

    /** A tap opens the route menu only within 2^(20 - zoom) m of the route: 16 m at zoom 16, 256 m at zoom 12. */
    @Test
    public void tapOnTheRouteOpensItsMenuWithinTheToleranceOfTheZoom() throws Exception {
        Map3dActivity activity = startWithRoute("Tour", line(52.50, 3), new Intent(context, Map3dActivity.class));

        tapMapCentre(52.50005, 13.41, 16);      // 6 m off
        BotDlgRouteMenu menu = fragment(activity, BotDlgRouteMenu.class);
        assertTrue(((TextView) menu.requireView().findViewById(R.id.routename)).getText().toString().startsWith("Tour"));
        menu.dismiss();
        idle();
        tapMapCentre(52.5009, 13.41, 16);       // 100 m off
        assertNull(fragment(activity, BotDlgRouteMenu.class));
        tapMapCentre(52.5009, 13.41, 12);
        assertNotNull(fragment(activity, BotDlgRouteMenu.class));
    }
}
