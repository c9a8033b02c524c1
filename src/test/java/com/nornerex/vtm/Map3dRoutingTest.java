package com.nornerex.vtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.loader.app.LoaderManager;

import com.graphhopper.util.InstructionList;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.vtm.data.PathLayerNamed;
import com.nornerex.vtm.data.RouteGeoPointH;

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
        until(() -> !LoaderManager.getInstance(activity).hasRunningLoaders());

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
        List<String> added = new java.util.ArrayList<>();
        for (AlminavInstruction instruction : route.getAlminavInstructionList().subList(before, route.getAlminavInstructionList().size())) {
            added.add(instruction.getName());
        }
        assertTrue(added.toString(), added.contains("Ostweg") && added.contains("Nordstraße"));
    }
}
