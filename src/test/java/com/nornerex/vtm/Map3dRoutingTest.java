package com.nornerex.vtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

import com.graphhopper.util.InstructionList;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.ui.BotDlgPlacemarkMenu;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.vtm.data.PathLayerNamed;
import com.nornerex.vtm.data.RouteGeoPointH;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Routing from the nav button and the map menus over the test map's graph, and its beeline fallbacks. */
public class Map3dRoutingTest extends Map3dTestBase {

    /** The map is moved to lat/lon, the nav button pressed and a button of the start/stop sheet clicked. */
    private void navButton(Map3dActivity activity, double lat, double lon, int button) {
        map().setMapPosition(lat, lon, 1 << 14);
        activity.findViewById(R.id.map_nav_fab).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(button).performClick();
        idle();
    }

    private static void assertPoint(double lat, double lon, RouteGeoPointH point) {
        assertEquals(lat, point.getLatitude(), 1e-4);
        assertEquals(lon, point.getLongitude(), 1e-4);
    }

    @Test
    public void navButtonRoutesFromStartToDestinationAndOnToAnAddedStop() throws Exception {
        importGraph("n52e013");
        Map3dActivity activity = start("n52e013", 52.50, 13.40);
        untilGraphLoaded(activity);

        // start and destination on Südstraße, 0.016° (1084 m) apart
        navButton(activity, 52.50, 13.402, R.id.but_navigatefrom);
        assertEquals(0, routes().size());
        navButton(activity, 52.50, 13.418, R.id.but_navigateto);
        until(() -> routes().size() == 1);

        PathLayerNamed route = routes().get(0);
        assertTrue(route.getName().startsWith("_route_"));
        assertPoint(52.50, 13.402, route.getStart());
        assertPoint(52.50, 13.418, route.getEnd());
        assertEquals(1084, route.calcDistMeter(), 10);
        List<AlminavInstruction> instructions = route.getAlminavInstructionList();
        assertEquals("Südstraße", instructions.get(0).getName());
        assertSame(route, MapHandler.getInstance().getStartMarker().getPln());
        assertSame(route, MapHandler.getInstance().getEndMarker().getPln());
        // the route is followed in the tracking panel
        PopfRouteTracking tracking = (PopfRouteTracking) activity.getSupportFragmentManager()
                .findFragmentByTag(PopfRouteTracking.class.getSimpleName());
        assertEquals(route.getName(), tracking.getRouteName());
        // GraphHopper's shared empty list is left alone
        assertEquals(0, InstructionList.EMPTY.size());

        // a stop added on Nordstraße extends the same route round the corner, up Ostweg
        int before = instructions.size();
        navButton(activity, 52.51, 13.418, R.id.but_navigateto_add);
        until(() -> routes().get(0).getEnd().getLatitude() > 52.509);
        assertSame(route, routes().get(0));
        assertEquals(1, routes().size());
        assertPoint(52.51, 13.418, route.getEnd());
        assertEquals(1084 + 136 + 1112 + 136, route.calcDistMeter(), 20);
        List<String> added = new ArrayList<>();
        for (AlminavInstruction instruction : route.getAlminavInstructionList().subList(before, route.getAlminavInstructionList().size())) {
            added.add(instruction.getName());
        }
        assertTrue(added.toString(), added.contains("Ostweg") && added.contains("Nordstraße"));
    }

    /** Map menu at the map centre (cross hair), round course of 5 km to the north: 8 corners, routed round the block. */
    @Test
    public void roundCourseFromTheMapMenuFollowsTheStreetsBackToTheStart() throws Exception {
        importGraph("n52e013");
        Map3dActivity activity = start("n52e013", 52.50, 13.41);
        untilGraphLoaded(activity);

        activity.findViewById(R.id.ivhaircross).performClick();
        idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BotDlgPlacemarkMenu.class.getSimpleName()))
                .requireView().findViewById(R.id.create_roundcourse).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.but_create_roundcourse).performClick();
        until(() -> routes().size() == 1);

        // the circle (radius 625 m, centre north of the start) snaps to the four streets of the block
        PathLayerNamed course = routes().get(0);
        assertPoint(52.50, 13.41, course.getStart());
        assertPoint(52.50, 13.41, course.getEnd());
        assertEquals(2 * (1357 + 1112), course.calcDistMeter(), 20);
        List<String> streets = new ArrayList<>();
        for (AlminavInstruction instruction : course.getAlminavInstructionList()) {
            streets.add(instruction.getName());
        }
        assertTrue(streets.toString(), streets.containsAll(Arrays.asList("Westweg", "Nordstraße", "Ostweg")));
    }

    /** A straight line of 11 points from the start marker to the destination. */
    private static void assertBeeline(double lat1, double lon1, double lat2, double lon2) {
        PathLayerNamed route = routes().get(0);
        assertEquals(1, routes().size());
        assertEquals(11, route.getRoutePoints().size());
        assertPoint(lat1, lon1, route.getStart());
        assertPoint((lat1 + lat2) / 2, (lon1 + lon2) / 2, route.getRoutePoints().get(5));
        assertPoint(lat2, lon2, route.getEnd());
    }

    @Test
    public void beelineOnWorldMapWithoutGraphForAirplaneAndWhenRoutingFails() throws Exception {
        // world map: no router
        Map3dActivity activity = start("world", 52.5, 13.4);
        navButton(activity, 52.5, 13.4, R.id.but_navigatefrom);
        navButton(activity, 52.6, 13.5, R.id.but_navigateto);
        assertBeeline(52.5, 13.4, 52.6, 13.5);
        // the sheet without travel modes leaves the chosen mode alone
        assertFalse(prefs.contains("setting.vehicle"));

        // a map without its graph folder: told so, and a beeline
        activity = start("n52e013", 52.50, 13.402);
        assertEquals(activity.getString(com.nornerex.core.R.string.ghfolder_failure, "n52e013"),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        navButton(activity, 52.50, 13.402, R.id.but_navigatefrom);
        navButton(activity, 52.51, 13.418, R.id.but_navigateto);
        assertBeeline(52.50, 13.402, 52.51, 13.418);

        // airplane chosen on a map with its graph
        importGraph("n52e013");
        prefs.edit().putString("setting.vehicle", "3").apply();
        activity = start("n52e013", 52.50, 13.402);
        untilGraphLoaded(activity);
        navButton(activity, 52.50, 13.402, R.id.but_navigatefrom);
        navButton(activity, 52.51, 13.418, R.id.but_navigateto);
        assertBeeline(52.50, 13.402, 52.51, 13.418);

        // by car against the one-way street of n52e010's graph: the router finds no way
        importGraph("n52e010");
        prefs.edit().putString("setting.vehicle", "2").apply();
        activity = start("n52e010", 52.50, 10.515);
        untilGraphLoaded(activity);
        navButton(activity, 52.50, 10.515, R.id.but_navigatefrom);
        navButton(activity, 52.50, 10.505, R.id.but_navigateto);
        until(() -> routes().size() == 1);
        assertBeeline(52.50, 10.515, 52.50, 10.505);
    }
}
