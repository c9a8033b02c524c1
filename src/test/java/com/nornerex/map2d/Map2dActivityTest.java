/*
 * Robolectric tests that drive Map2dActivity through its controller lifecycle and assert what the
 * user would see or what gets kept. Each test opens the map screen through the base class and acts
 * through clicks, toolbar menu items, simulated GPS fixes and local broadcasts. It then checks the
 * fragment's MapView layers, shared preferences, files, toasts and dialogs. Work that finishes
 * later is awaited by idling the main looper, by polling with sleeps or through until. Stored
 * zoom, centre and placemarks are read only after pause/stop or destroy has run.
 */
package com.nornerex.map2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.nornerex.core.LocationUpdatesService;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.DbMaps;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.utils.LocationUtils;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.BopfAlert;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.map2d.data.PolylineNamed;
import com.nornerex.map2d.views.GeographicalGrid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The 2D map screen as the home screen opens it (FirstFragment.runAnimation). */
public class Map2dActivityTest extends Map2dTestBase {
    /**
     * Captured once, so every fix built by fix shares one wall-clock base: fix i is stamped NOW +
     * i·5000 ms, matching its elapsed-realtime of i·5 s.
     */
    private static final long NOW = System.currentTimeMillis();

    @Test
    public void drawsTheChosenMapAndThemeAndKeepsPositionAndPlacemarks() throws Exception {
        // A '#'-separated placemark line whose sixth and seventh fields, 52.4174 and 13.6356, are
        // the position where the test later expects a Marker layer.
        String tower = "Müggelturm#LOCATION_#tower#dbDummy#-1#52.4174#13.6356#115.0";
        // Written before the activity opens, so the stored placemark is present at start-up; the
        // final assertion checks the file still holds exactly this one line after destroy.
        Files.write(new File(app.getFilesDir(), "placemarks.txt").toPath(), Arrays.asList(tower));
        ActivityController<Map2dActivity> controller = open("n52e013", 52.44, 13.65, new Intent());
        Map2dFragment fragment = fragment(controller);

        // the lake and the land around it in the Standard theme's colours, the stored placemark's marker
        drawn(fragment.mapView, WATER, LAND);
        // Scans every layer; the |= keeps the flag true once any Marker at the exact placemark
        // position has been seen.
        boolean marker = false;
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            // LatLong.equals compares the coordinates exactly, so the marker must sit at the
            // stored values without rounding.
            marker |= layer instanceof Marker && layer.getPosition().equals(new LatLong(52.4174, 13.6356));
        }
        assertTrue(marker);

        // One zoom-in click, later read back from pref.zoom as 14.
        controller.get().findViewById(R.id.map_zoom_in_fab).performClick();
        fragment.mapView.setCenter(new LatLong(52.43, 13.64));
        // Zoom and centre are only asserted after pause().stop(), the point by which the test
        // expects them written to preferences.
        controller.pause().stop();
        assertEquals(14, prefs.getInt("pref.zoom", 0));
        // Latitude and longitude are stored as the raw long bits of the double, so
        // longBitsToDouble recovers 52.43; the default 0 would decode to 0.0 and fail.
        assertEquals(52.43, Double.longBitsToDouble(prefs.getLong("pref.lat", 0)), 1e-6);
        assertEquals(13.64, Double.longBitsToDouble(prefs.getLong("pref.lon", 0)), 1e-6);
        controller.destroy();
        assertEquals(Arrays.asList(tower), Files.readAllLines(new File(app.getFilesDir(), "placemarks.txt").toPath()));
    }

    @Test
    public void missingMapGivesItsToastAndACorruptOneItsAlert() throws Exception {
        // No n52e014.map exists in the map folder, so the expected toast carries that file's full
        // path.
        open("n52e014", 52.44, 14.5, new Intent());
        assertEquals(app.getString(R.string.mapfile_not_found, new File(mapFolder, "n52e014.map").getPath()),
                ShadowToast.getTextOfLatestToast());

        // Bytes that are not a valid map give the corrupt-map BopfAlert, found by its tag in the
        // fragment's child manager, with the map name in its title.
        Files.write(new File(mapFolder, "n52e015.map").toPath(), "not a map".getBytes());
        Map2dFragment fragment = fragment(open("n52e015", 52.44, 15.5, new Intent()));
        BopfAlert alert = (BopfAlert) fragment.getChildFragmentManager().findFragmentByTag("BopfAlert");
        assertEquals(app.getString(R.string.map_corrupt, "n52e015"),
                ((TextView) alert.requireDialog().findViewById(R.id.text_title)).getText().toString());
    }

    @Test
    public void tripsAndARoutePassedInAreDrawnAndCentred() throws Exception {
        // trips dialog "2D": every trip in one line named after the first one
        List<LatLongH> trip1 = Arrays.asList(new LatLongH(52.44, 13.63), new LatLongH(52.445, 13.64));
        List<LatLongH> trip2 = Arrays.asList(new LatLongH(52.44, 13.65), new LatLongH(52.435, 13.66));
        // download.fragment is false, and two trips are passed as KML strings together with the
        // name "ufer" the joined line should take.
        Intent trips = new Intent().putExtra("download.fragment", false)
                .putExtra("bundle.trips.lllh", new String[]{Utils.llhToKmlString(trip1, "Ufer.kml", null),
                        Utils.llhToKmlString(trip2, "See.kml", null)})
                .putExtra("bundle.trips.tripname", "ufer");
        ActivityController<Map2dActivity> controller = open("n52e013", 52.5, 13.4, trips);
        MapView mapView = fragment(controller).mapView;
        PolylineNamed line = polyline(mapView);
        assertEquals("ufer", line.getName());
        // 4 = two points from each of the two trips, joined into one polyline.
        assertEquals(4, line.getLatLongsH().size());
        // The view centres on the first trip's first point, not on 52.5/13.4 given to open.
        assertCentre(trip1.get(0), mapView);
        // Entry 2 of the routecolors array is the colour expected on screen for the line.
        int green = Color.parseColor(app.getResources().getStringArray(R.array.routecolors)[2]);
        drawn(mapView, WATER, green);
        // Torn down fully before a second activity is built with the route intent.
        controller.pause().stop().destroy();

        // routes result "2D": the route with its instructions and the route-tracking panel
        ArrayList<LatLongH> route = new ArrayList<>(Arrays.asList(new LatLongH(52.44, 13.63), new LatLongH(52.44, 13.66)));
        String instructions = "[" + new AlminavInstruction(app, 4, "Seeufer", 0, 2000, route.get(1)).toJson() + "]";
        Intent routeIntent = new Intent().putExtra("download.fragment", false)
                .putExtra("bundle.route.kmlstring", Utils.llhToKmlString(route, "Seerunde", null))
                .putExtra("bundle.route.instructions", instructions)
                .putExtra("bundle.route.name", "Seerunde");
        controller = open("n52e013", 52.5, 13.4, routeIntent);
        Map2dFragment fragment = fragment(controller);
        line = polyline(fragment.mapView);
        assertEquals("Seerunde", line.getName());
        assertEquals("Seeufer", line.getAlminavInstructionList().get(0).getName());
        assertCentre(route.get(0), fragment.mapView);
        drawn(fragment.mapView, WATER, green);
        // A route passed in must also show the route-tracking panel, found by its tag.
        PopfRouteTracking tracking = (PopfRouteTracking) fragment.getChildFragmentManager().findFragmentByTag("PopfRouteTracking");
        assertNotNull(tracking);
        assertTrue(tracking.isVisible());
    }

    /** A fix i·5 s after the first. */
    private static Location fix(double lat, double lon, float bearing, int i) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setBearing(bearing);
        // A constant 5 m/s on every fix.
        location.setSpeed(5);
        location.setTime(NOW + i * 5000L);
        // Nanoseconds, so i = 1 gives 5_000_000_000 ns = 5 s; the L literal keeps the product in
        // long range.
        location.setElapsedRealtimeNanos(i * 5_000_000_000L);
        return location;
    }

    /**
     * The resource id the ImageView's drawable was created from, read through Robolectric's
     * shadow, so icons can be told apart.
     */
    private static int resId(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fixesMoveTheMapAndArrowAndTheActionBarControlsCycleAndToggle() throws Exception {
        ActivityController<Map2dActivity> controller = open("n52e013", 52.44, 13.65, new Intent());
        Map2dActivity activity = controller.get();
        Map2dFragment fragment = fragment(controller);
        View progress = activity.findViewById(R.id.ll_gpswait_progressBar);
        View location = activity.findViewById(R.id.but_actionbar_location);
        Button distance = activity.findViewById(R.id.but_actionbar_distance);
        View mode = activity.findViewById(R.id.but_actionbar_mode);
        ImageView cross = activity.findViewById(R.id.ivhaircross);
        // No fix yet, so the GPS wait progress bar is shown.
        assertEquals(View.VISIBLE, progress.getVisibility());

        // GPS fixes through the bound location service
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        // The second fix lies 0.001° north of the first (about 111 m), 5 s later, heading 90°.
        Location first = fix(52.45, 13.62, 0, 0), second = fix(52.451, 13.62, 90, 1);
        gps.simulateLocation(first);
        gps.simulateLocation(second);
        // The fixes arrive asynchronously: after a 300 ms idle, the loop polls up to 50 × 50 ms,
        // about 2.5 s, until the centre reaches the second fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (int i = 0; i < 50 && !fragment.getCenter().equals(new LatLong(52.451, 13.62)); i++) {
            Thread.sleep(50);
            idle();
        }
        assertCentre(new LatLong(52.451, 13.62), fragment.mapView);
        // Once fixes arrive, the cross becomes the red arrow, rotated to the latest bearing of
        // 90°.
        assertEquals(R.drawable.ic_gps_red_arrow_30dp, resId(cross));
        assertEquals(90, cross.getRotation(), 0.01);
        // The distance button shows formatDist of the int-truncated distance between the two
        // fixes.
        assertEquals(Utils.formatDist((int) second.distanceTo(first), true), distance.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, location.getVisibility());

        // distance button: speedometer, GPS values, none
        distance.performClick();
        idle();
        assertNotNull(fragment.getChildFragmentManager().findFragmentByTag("PopfSpeedmeter"));
        assertEquals(R.drawable.ic_baseline_v2circles_filled_24, resId(mode));
        // a fix after 61 minutes of travel, as the service broadcasts it
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.nornerex.core.LocationUpdatesService.broadcast")
                .putExtra("com.nornerex.core.LocationUpdatesService.location", second).putExtra("extra.TraveledTime", 61 * 60000L));
        idle();
        View speedometer = fragment.getChildFragmentManager().findFragmentByTag("PopfSpeedmeter").requireView();
        assertEquals("1:01", ((TextView) speedometer.findViewById(R.id.popup_speedmeter_time)).getText().toString());
        distance.performClick();
        idle();
        assertNull(fragment.getChildFragmentManager().findFragmentByTag("PopfSpeedmeter"));
        assertNotNull(fragment.getChildFragmentManager().findFragmentByTag("PopfGpsValues"));
        assertEquals(R.drawable.ic_baseline_v3circles_filled_24, resId(mode));
        distance.performClick();
        idle();
        assertNull(fragment.getChildFragmentManager().findFragmentByTag("PopfGpsValues"));
        assertEquals(R.drawable.ic_baseline_v1circles_filled_24, resId(mode));

        // location button: updates off, the map stays and shows the cross again; then on again
        location.performClick();
        idle();
        assertFalse(LocationUtils.requestingLocationUpdates(app));
        assertEquals(R.drawable.ic_cross_shaped_target, resId(cross));
        assertEquals(0, cross.getRotation(), 0.01);
        assertEquals(R.drawable.ic_my_location_white_24dp, resId(location));
        // This fix at 52.46 must not move the map, which stays at 52.451.
        gps.simulateLocation(fix(52.46, 13.62, 0, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertCentre(new LatLong(52.451, 13.62), fragment.mapView);
        // Switching updates back on shows the progress bar again until the next fix hides it.
        location.performClick();
        idle();
        assertTrue(LocationUtils.requestingLocationUpdates(app));
        assertEquals(View.VISIBLE, progress.getVisibility());
        // the service ended its updates on the fix after they were switched off: they resume
        gps.simulateLocation(fix(52.47, 13.62, 0, 3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void aMapOpenedWithUpdatesOffTakesFixesOnceTheLocationButtonTurnsThemOn() throws Exception {
        // Preferences are set directly instead of through open; commit writes synchronously,
        // before the activity is built with a plain intent.
        prefs.edit().putString("setting.mapname", "n52e013").putInt("setting.theme", 0).putInt("pref.zoom", 13)
                .putLong("pref.lat", Double.doubleToLongBits(52.44)).putLong("pref.lon", Double.doubleToLongBits(13.65)).commit();
        ActivityController<Map2dActivity> controller = Robolectric.buildActivity(Map2dActivity.class, new Intent(app, Map2dActivity.class)).setup();
        idle();
        controller.get().findViewById(R.id.but_actionbar_location).performClick();
        idle();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(52.45, 13.62, 0, 0));
        // A fix taken after the location button is pressed must move the centre to within 1e-4° of
        // it.
        until(() -> fragment(controller).getCenter().distance(new LatLong(52.45, 13.62)) < 1e-4);
    }

    @Test
    public void aFixFarOffTheRouteShowsTheDeviationAndATapReroutesFromThereToTheStop() throws Exception {
        // Start and stop are set through the navigation helper; the test then waits until both the
        // route and its tracking panel exist.
        Map2dFragment fragment = fragment(openOnGraph("1", new Intent()));
        nav(fragment, new LatLong(52.5, 13.4), R.id.but_start);
        nav(fragment, new LatLong(52.5098, 13.42), R.id.but_stop);
        until(() -> route(fragment) != null && fragment.getChildFragmentManager().findFragmentByTag("PopfRouteTracking") != null);

        // 330 m south of Nordstraße, inside the block: the route runs along Südstraße and the east side
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(52.507, 13.41, 0, 0));
        PopfRouteTracking tracking = (PopfRouteTracking) fragment.getChildFragmentManager().findFragmentByTag("PopfRouteTracking");
        TextView msg = tracking.requireView().findViewById(R.id.tv_msg);
        until(() -> msg.getText().toString().startsWith(app.getString(R.string.route_deviation))
                && fragment.getCenter().distance(new LatLong(52.507, 13.41)) < 1e-6);
        assertEquals(Color.RED, msg.getCurrentTextColor());

        // from Nordstraße at the fix along it to the stop
        msg.performClick();
        until(() -> route(fragment) != null && Utils.calcDistMeter(route(fragment).getLatLongsH()) < 1000);
        ArrayList<LatLongH> points = route(fragment).getLatLongsH();
        // About 680 m along Nordstraße from 13.41 to 13.42 at 52.51° (0.01° × 111 320 m × cos
        // 52.51° ≈ 677 m), plus about 22 m south from 52.51 to 52.5098, within 10 m.
        assertEquals(680 + 22, Utils.calcDistMeter(points), 10);
        assertAt(new LatLong(52.51, 13.41), points.get(0));
        assertAt(new LatLong(52.5098, 13.42), points.get(points.size() - 1));
    }

    @Test
    public void keepScreenOnGridGpsIntervalAndTheNeighbourTile() throws Exception {
        // The later steps rely on a map for n52e012 being in the map folder; the centre at 12.95
        // lies west of 13.
        copyMap("n52e010", "n52e012");
        ActivityController<Map2dActivity> controller = open("n52e013", 52.5, 12.95, new Intent());
        Map2dActivity activity = controller.get();
        Map2dFragment fragment = fragment(controller);
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();

        // The menu item stores the setting and sets keepScreenOn on the coordinator view.
        menu.performIdentifierAction(R.id.frag_menu_keepscreenon, 0);
        assertTrue(prefs.getBoolean("setting.keep.screen.on", false));
        assertTrue(activity.findViewById(R.id.coordinator).getKeepScreenOn());

        menu.performIdentifierAction(R.id.frag_menu_geogrid, 0);
        assertTrue(prefs.getBoolean("setting.geogrid.on", false));
        // grids also asserts exactly one TileRendererLayer, so switching the grid on must not add
        // a renderer.
        assertEquals(1, grids(fragment.mapView));
        // back from another screen (Places, Routes) or the screen switched on again
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(1, grids(fragment.mapView));
        menu.performIdentifierAction(R.id.frag_menu_geogrid, 0);
        assertFalse(prefs.getBoolean("setting.geogrid.on", true));
        assertEquals(0, grids(fragment.mapView));

        menu.performIdentifierAction(R.id.frag_menu_gps_update_interval, 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((SeekBar) sheet.findViewById(R.id.level_seek)).setProgress(1);
        sheet.findViewById(R.id.level_ok).performClick();
        idle();
        assertEquals(2, prefs.getInt("gps.update.interval.in.seconds", 0));
        assertEquals(app.getString(R.string.gps_update_interval_changed), ShadowToast.getTextOfLatestToast());
        // the running request takes it
        assertEquals(2000, shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // the map shows n52e012, whose map is in the map folder: a tap offers it, the button adds it
        View addMap = activity.findViewById(R.id.map_addmap_fab);
        drawn(fragment.mapView, LAND);
        // A tap over the neighbouring tile offers the add-map button.
        tap(fragment.mapView);
        assertEquals(View.VISIBLE, addMap.getVisibility());
        addMap.performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.add_map_title, "n52e012"),
                ((TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The map is added asynchronously: the loop taps up to 50 times with 50 ms sleeps until
        // the button hides.
        for (int i = 0; i < 50 && addMap.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            tap(fragment.mapView);
        }
        assertEquals(View.GONE, addMap.getVisibility());
        // the added map's pond is drawn
        fragment.mapView.setCenter(new LatLong(52.325, 10.26));
        drawn(fragment.mapView, WATER);
    }

    /**
     * Counts GeographicalGrid layers and asserts there is exactly one tile renderer among all the
     * layers.
     */
    private static int grids(MapView mapView) {
        int n = 0, renderers = 0;
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof GeographicalGrid) n++;
            if (layer instanceof TileRendererLayer) renderers++;
        }
        assertEquals(1, renderers);
        return n;
    }
}
