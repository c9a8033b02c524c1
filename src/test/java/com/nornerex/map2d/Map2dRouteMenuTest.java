/*
 * Robolectric tests drive the route menu that the routes button opens on the 2D map screen. Each
 * test starts from a route passed in the launch intent as a KML string plus its name. The
 * routeMenu helper clicks the routes button, runs the main looper, finds the menu dialog fragment
 * by its tag and clicks one item, so a route must already be on the map. The first test saves the
 * route, checks the KML file, the JPEG's EXIF tags and the marker, then opens gradient, elevation
 * chart and follow before reversing and removing the route. The other two tests recalculate the
 * route, once on a routing graph and once without one.
 */
package com.nornerex.map2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.nornerex.core.data.LatLongH;
import com.nornerex.core.ui.BotDlgRouteGradient;
import com.nornerex.core.utils.Utils;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The route menu from the routes button. */
public class Map2dRouteMenuTest extends Map2dTestBase {

    /**
     * Each click is followed by idle() because the menu fragment and the dialog opened by its item
     * are added only once the main looper runs; without that, findFragmentByTag returns nothing
     * and the cast or lookup fails.
     */
    private static void routeMenu(Map2dFragment fragment, int item) throws InterruptedException {
        fragment.requireActivity().findViewById(R.id.map_routes_fab).performClick();
        idle();
        DialogFragment menu = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("BotDlgRouteMenu");
        menu.requireDialog().findViewById(item).performClick();
        idle();
    }

    @Test
    public void saveWritesKmlAndPreviewWithExifAndThePlacemarkThenReverseAndRemove() throws Exception {
        // Two points at latitude 52.44, 0.03° of longitude apart; later checks rely on the first
        // point being at 13.63 and the last at 13.66.
        ArrayList<LatLongH> points = new ArrayList<>(Arrays.asList(new LatLongH(52.44, 13.63), new LatLongH(52.44, 13.66)));
        Intent intent = new Intent().putExtra("download.fragment", false)
                .putExtra("bundle.route.kmlstring", Utils.llhToKmlString(points, "Seerunde", null))
                .putExtra("bundle.route.name", "Seerunde");
        ActivityController<Map2dActivity> controller = open("n52e013", 52.44, 13.64, intent);
        Map2dFragment fragment = fragment(controller);
        // Waits until more than 100 pixels of the water colour are drawn, so the map is rendered
        // before the menu is used.
        drawn(fragment.mapView, WATER);
        FragmentManager fm = fragment.getChildFragmentManager();

        routeMenu(fragment, R.id.menu_save);
        // The save dialog is polled for rather than looked up once, since it appears only after
        // queued work has run.
        until(() -> fm.findFragmentByTag("SaveRoute") != null);
        DialogFragment save = (DialogFragment) fm.findFragmentByTag("SaveRoute");
        ((EditText) save.requireView().findViewById(R.id.tv_routename)).setText("Seeweg");
        save.requireView().findViewById(R.id.positive_button).performClick();
        idle();
        File routes = new File(app.getFilesDir(), "routes");
        // The KML keeps the name as typed, "Seeweg.kml", while the preview checked after the
        // confirmation below is the lowercased "seeweg.jpg".
        assertTrue(new File(routes, "Seeweg.kml").exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File jpg = new File(routes, "seeweg.jpg");
        ExifInterface exif = new ExifInterface(jpg.getPath());
        // The image description must hold the route length in whole metres, truncated by the int
        // cast; the user comment must contain the last point's longitude, 13.66.
        assertEquals(String.valueOf((int) Utils.calcDistMeter(points)), exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
        assertTrue(exif.getAttribute(ExifInterface.TAG_USER_COMMENT).contains("13.66"));
        // The OR over every layer passes if any Marker sits exactly at the first point,
        // 52.44/13.63, wherever it is in the layer list.
        boolean marker = false;
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            marker |= layer instanceof Marker && layer.getPosition().equals(new LatLong(52.44, 13.63));
        }
        assertTrue(marker);

        // gradient sheet, elevation chart, follow switched on
        routeMenu(fragment, R.id.menu_gradient);
        // The gradient sheet is checked as the latest dialog, not by a fragment tag.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BotDlgRouteGradient);
        routeMenu(fragment, R.id.menu_elevation_chart);
        assertNotNull(fm.findFragmentByTag("ChartRouteAltitudeDlgFragment"));
        // The tracking fragment must be absent here, so the next assertion shows that route_follow
        // added it.
        assertNull(fm.findFragmentByTag("PopfRouteTracking"));
        routeMenu(fragment, R.id.route_follow);
        assertNotNull(fm.findFragmentByTag("PopfRouteTracking"));

        routeMenu(fragment, R.id.menu_reverse);
        // Polled because the reversed route may be drawn later; the first point must become the
        // former last one, at longitude 13.66.
        until(() -> route(fragment).getLatLongsH().get(0).longitude == 13.66);

        routeMenu(fragment, R.id.menu_remove);
        // route() returns null once no PolylineNamed layer is left, so the whole polyline has been
        // taken off the map.
        assertNull(route(fragment));
    }

    @Test
    public void recalcReroutesALongRouteOnTheGraphUpToItsLastPoint() throws Exception {
        // 59 points a few metres beside the west side and Nordstraße
        ArrayList<LatLongH> points = new ArrayList<>();
        // 30 points go north from 52.5 to 52.5099 at 13.4001; i/29 makes i = 29 land exactly on
        // the corner. The second loop starts at 1 so the corner is not repeated and adds 29 points
        // east to 13.42, giving 59 in all, with points.get(58) as the last.
        for (int i = 0; i < 30; i++) points.add(new LatLongH(52.5 + 0.0099 * i / 29, 13.4001));
        for (int i = 1; i < 30; i++) points.add(new LatLongH(52.5099, 13.4001 + 0.0199 * i / 29));
        Intent intent = new Intent().putExtra("download.fragment", false)
                .putExtra("bundle.route.kmlstring", Utils.llhToKmlString(points, "Runde", null))
                .putExtra("bundle.route.name", "Runde");
        Map2dFragment fragment = fragment(openOnGraph("1", intent));

        routeMenu(fragment, R.id.menu_recalc);
        // The recalc sheet is the latest dialog, and its but_recalc starts the routing.
        ShadowDialog.getLatestDialog().findViewById(R.id.but_recalc).performClick();
        // the routed line (a few street points, not the 59 drawn) ends at the original's last point
        until(() -> route(fragment).getLatLongsH().size() < 59
                && route(fragment).getLatLongsH().get(route(fragment).getLatLongsH().size() - 1).distance(points.get(58)) < 1e-6);
        // Every inner point, with both ends excluded, must lie on a street: longitude 13.4 or
        // latitude 52.51 within 1e-5°. The drawn points at 13.4001 and 52.5099 would fail this, so
        // it shows that the line was snapped to the graph.
        for (LatLongH p : route(fragment).getLatLongsH().subList(1, route(fragment).getLatLongsH().size() - 1)) {
            assertTrue(p.toString(), Math.abs(p.longitude - 13.4) < 1e-5 || Math.abs(p.latitude - 52.51) < 1e-5);
        }
    }

    @Test
    public void withoutAGraphRecalcDrawsBeelinesThroughAShortRouteAndKeepsTheTravelMode() throws Exception {
        // The fast-car vehicle and weighting are set first, so the closing assertions can show
        // that recalculating left them unchanged.
        prefs.edit().putString("setting.vehicle", "2").putString("setting.weighting", "0").commit();
        ArrayList<LatLongH> points = new ArrayList<>(Arrays.asList(new LatLongH(52.44, 13.63), new LatLongH(52.44, 13.66)));
        Intent intent = new Intent().putExtra("download.fragment", false)
                .putExtra("bundle.route.kmlstring", Utils.llhToKmlString(points, "Seerunde", null))
                .putExtra("bundle.route.name", "Seerunde");
        // Opened with open() rather than openOnGraph(), so no routing graph is imported for this
        // map.
        Map2dFragment fragment = fragment(open("n52e013", 52.44, 13.64, intent));

        routeMenu(fragment, R.id.menu_recalc);
        ShadowDialog.getLatestDialog().findViewById(R.id.but_recalc).performClick();
        // More than 2 points means the two-point route was replaced by a beeline with intermediate
        // points.
        until(() -> route(fragment) != null && route(fragment).getLatLongsH().size() > 2);
        ArrayList<LatLongH> beeline = route(fragment).getLatLongsH();
        // Both ends must match the original points within assertAt's 1e-4°.
        assertAt(points.get(0), beeline.get(0));
        assertAt(points.get(1), beeline.get(beeline.size() - 1));
        // the sheet showed no travel modes: the fast car stays chosen
        assertEquals("2", prefs.getString("setting.vehicle", null));
        assertEquals("0", prefs.getString("setting.weighting", null));
    }
}
