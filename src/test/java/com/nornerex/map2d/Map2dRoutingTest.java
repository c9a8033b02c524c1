/*
 * Robolectric tests drive routing from the nav button's sheet. The nav helper centres the map on a
 * place and clicks one sheet button, so start, stop, stop-add, round course and reset each act on
 * the current map centre. Two tests run on the routing graph imported by openOnGraph and check
 * route lengths, end points and instruction lists. One test runs without a graph and checks the
 * beeline, its end circles and the round course. The last test checks how near a tap must be to
 * the route to open the route menu.
 */
package com.nornerex.map2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.nornerex.core.data.LatLongH;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.map2d.data.PolylineNamed;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.FixedPixelCircle;
import org.mapsforge.map.util.PausableThread;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Start, stop, add stop, round course and reset from the nav button. */
public class Map2dRoutingTest extends Map2dTestBase {

    /**
     * Runs on graph vehicle "1". It checks that the route reaches the map on the UI thread, that
     * the route length grows by one leg when a stop is added, that reset clears the route, and
     * that choosing the fast car updates the prefs and the toolbar icon.
     */
    @Test
    public void startAndStopRouteOnTheGraphAStopExtendsItResetClearsItAndTheVehicleIsChosen() throws Exception {
        ActivityController<Map2dActivity> controller = openOnGraph("1", new Intent());
        Map2dFragment fragment = fragment(controller);
        // the route is put on the map by the UI thread (mapsforge's animation has its own thread)
        AtomicBoolean movedOffTheUiThread = new AtomicBoolean();
        // The observer flags any map-position change made on a thread that is neither the main
        // looper nor one of mapsforge's PausableThreads; the flag must still be false once the
        // route is shown.
        fragment.mapView.getModel().mapViewPosition.addObserver(() -> {
            if (Looper.myLooper() != Looper.getMainLooper() && !(Thread.currentThread() instanceof PausableThread)) movedOffTheUiThread.set(true);
        });

        nav(fragment, new LatLong(52.5, 13.4), R.id.but_start);
        nav(fragment, new LatLong(52.5098, 13.4199), R.id.but_stop);
        // Waits for both the route layer and the tracking fragment, since the two appear in
        // separate steps.
        until(() -> route(fragment) != null && fragment.getChildFragmentManager().findFragmentByTag("PopfRouteTracking") != null);
        assertFalse(movedOffTheUiThread.get());
        // round the block to the east side, where the stop was snapped
        ArrayList<LatLongH> points = route(fragment).getLatLongsH();
        // The route runs round the block and is about 2450 m, within 20 m. The stop tapped at
        // 13.4199 must end at 13.42, which assertAt allows within 1e-4°.
        assertEquals(2450, Utils.calcDistMeter(points), 20);
        assertAt(new LatLong(52.5098, 13.42), points.get(points.size() - 1));
        assertTrue(route(fragment).getAlminavInstructionList().size() > 1);
        PopfRouteTracking tracking = (PopfRouteTracking) fragment.getChildFragmentManager().findFragmentByTag("PopfRouteTracking");
        assertNotNull(tracking);

        // a stop down the east side is added to the route
        nav(fragment, new LatLong(52.5002, 13.42), R.id.but_stop_add);
        // The first route is about 2450 m, so a length over 3000 m shows that the added stop's leg
        // has been appended.
        until(() -> route(fragment) != null && Utils.calcDistMeter(route(fragment).getLatLongsH()) > 3000);
        points = route(fragment).getLatLongsH();
        // The expected total is the first route plus a 1090 m leg down the east side, within 30 m;
        // the new last point is the added stop.
        assertEquals(2450 + 1090, Utils.calcDistMeter(points), 30);
        assertAt(new LatLong(52.5002, 13.42), points.get(points.size() - 1));

        // Reset clears the route at once, so route() is checked without polling.
        nav(fragment, new LatLong(52.5, 13.41), R.id.but_reset);
        assertEquals(null, route(fragment));
        // vehicle choice: fast car, written to the prefs and shown on the toolbar
        Toolbar toolbar = controller.get().findViewById(androidx.appcompat.R.id.action_bar);
        // Opens the vehicle dialog through the toolbar's menu action. The list of vehicles is the
        // last child of ll_botdlg_vehicles.
        toolbar.getMenu().performIdentifierAction(R.id.frag_menu_vehicle, 0);
        idle();
        ViewGroup vehicles = ShadowDialog.getLatestDialog().findViewById(R.id.ll_botdlg_vehicles);
        ListView list = (ListView) vehicles.getChildAt(vehicles.getChildCount() - 1);
        // Each row is built by the adapter and matched on its tag. Only the row tagged
        // menu_car_fast is clicked, with i passed as both position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ((int) row.getTag() == R.id.menu_car_fast) list.performItemClick(row, i, i);
        }
        idle();
        assertEquals("2", prefs.getString("setting.vehicle", null));
        assertEquals("0", prefs.getString("setting.weighting", null));
        // The icon is compared by the resource id its drawable was created from, read through the
        // Robolectric shadow.
        assertEquals(R.drawable.ic_directions_car_fast_black_24dp,
                shadowOf(toolbar.getMenu().findItem(R.id.frag_menu_vehicle).getIcon()).getCreatedFromResId());
    }

    /**
     * Vehicle "3" draws a beeline first. Choosing the bike in the sheet and pressing calc must
     * replace it with the routed 2450 m line that has turn instructions.
     */
    @Test
    public void theCalcButtonReroutesTheAirplaneBeelineOnTheGraphOnceTheBikeIsChosen() throws Exception {
        ActivityController<Map2dActivity> controller = openOnGraph("3", new Intent());
        Map2dFragment fragment = fragment(controller);
        nav(fragment, new LatLong(52.5, 13.4), R.id.but_start);
        nav(fragment, new LatLong(52.5098, 13.42), R.id.but_stop);
        // the airplane's beeline across the block
        assertEquals(1741, Utils.calcDistMeter(route(fragment).getLatLongsH()), 20);

        // the sheet again: bike, then calc
        controller.get().findViewById(R.id.map_nav_fab).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.directions_bike).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.but_calc).performClick();
        // The beeline is about 1741 m: 0.0098° of latitude is about 1090 m and 0.02° of longitude
        // at 52.5° about 1355 m, giving a hypotenuse near 1740. A length over 2000 m therefore
        // means the routed line has replaced it.
        until(() -> route(fragment) != null && Utils.calcDistMeter(route(fragment).getLatLongsH()) > 2000);
        ArrayList<LatLongH> points = route(fragment).getLatLongsH();
        assertEquals(2450, Utils.calcDistMeter(points), 20);
        assertAt(new LatLong(52.5, 13.4), points.get(0));
        assertAt(new LatLong(52.5098, 13.42), points.get(points.size() - 1));
        assertTrue(route(fragment).getAlminavInstructionList().size() > 1);
    }

    /**
     * No graph is imported, so stop draws a straight line between the two ends and the round
     * course draws a circle.
     */
    @Test
    public void withoutAGraphABeelineAndTheRoundCourseRunsRoundTheCircleThroughBothPoints() throws Exception {
        ActivityController<Map2dActivity> controller = open("n52e013", 52.44, 13.63, new Intent());
        Map2dFragment fragment = fragment(controller);
        LatLong a = new LatLong(52.44, 13.63), b = new LatLong(52.44, 13.66);
        nav(fragment, a, R.id.but_start);
        nav(fragment, b, R.id.but_stop);
        ArrayList<LatLongH> points = route(fragment).getLatLongsH();
        assertAt(a, points.get(0));
        assertAt(b, points.get(points.size() - 1));
        // The line's length must equal the great-circle distance within 1 m, about 2036 m for
        // 0.03° of longitude at latitude 52.44.
        assertEquals(Utils.getDistanceKm(a.latitude, a.longitude, b.latitude, b.longitude) * 1000,
                Utils.calcDistMeter(points), 1);
        // its two ends marked by circles
        ArrayList<LatLong> circles = new ArrayList<>();
        // Circle positions are collected in layer order, so the list check needs exactly two
        // circles, a before b.
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) if (layer instanceof FixedPixelCircle) circles.add(layer.getPosition());
        assertEquals(Arrays.asList(a, b), circles);

        // the circle with a-b as its diameter, from a round to a through b
        nav(fragment, a, R.id.but_reset);
        nav(fragment, a, R.id.but_start);
        nav(fragment, b, R.id.but_round_course);
        points = route(fragment).getLatLongsH();
        assertAt(a, points.get(0));
        assertAt(a, points.get(points.size() - 1));
        // On a circle with diameter ab, the point farthest from a is b. So the largest distance
        // from a to any course point must equal |ab| within 0.001 km, or 1 m.
        double diameter = 0;
        for (LatLongH p : points) diameter = Math.max(diameter, Utils.getDistanceKm(a.latitude, a.longitude, p.latitude, p.longitude));
        assertEquals(Utils.getDistanceKm(a.latitude, a.longitude, b.latitude, b.longitude), diameter, 0.001);
    }

    /**
     * At zoom 13 the tap threshold named by the test is 2^(20−13) = 128 m. Taps at the same
     * longitude, north of the line at 52.44, are placed just outside and just inside it.
     */
    @Test
    public void aTapWithin2PowTwentyMinusZoomMetresOfTheRouteOpensTheRouteMenu() throws Exception {
        ActivityController<Map2dActivity> controller = open("n52e013", 52.44, 13.63, new Intent());
        Map2dFragment fragment = fragment(controller);
        nav(fragment, new LatLong(52.44, 13.63), R.id.but_start);
        nav(fragment, new LatLong(52.44, 13.66), R.id.but_stop);
        fragment.mapView.getModel().mapViewPosition.setZoomLevel((byte) 13);
        // 128 m at zoom 13: 0.001° of latitude is 111 m, 0.0013° 145 m
        PolylineNamed route = route(fragment);
        // 52.4413 is 0.0013° north of the line, about 145 m, so onTap must return false and no
        // menu fragment may appear; at 52.441, about 111 m away, the tap returns true.
        assertEquals(false, route.onTap(new LatLong(52.4413, 13.645), null, null));
        idle();
        assertEquals(null, fragment.getChildFragmentManager().findFragmentByTag("BotDlgRouteMenu"));
        assertTrue(route.onTap(new LatLong(52.441, 13.645), null, null));
        idle();
        assertNotNull(fragment.getChildFragmentManager().findFragmentByTag("BotDlgRouteMenu"));
    }
}
