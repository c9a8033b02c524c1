package com.nornerex.map2d;

import static org.junit.Assert.assertEquals;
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
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.nornerex.core.LocationUpdatesService;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.DbMaps;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.BopfAlert;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.map2d.data.PolylineNamed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The 2D map screen as the home screen opens it (FirstFragment.runAnimation). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Map2dActivityTest {
    private static final int WATER = 0xaad3df, LAND = 0xf2efe9; // Standard theme
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final File mapFolder = new File(app.getFilesDir(), "almimaps_smalltiles");

    @Before
    public void setUp() throws Exception {
        // what the first start leaves: render themes, cities and maps databases, land polygons
        try (ZipInputStream zip = new ZipInputStream(app.getAssets().open("renderthemes.zip"))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File f = new File(app.getFilesDir(), "renderthemes/" + e.getName());
                if (e.isDirectory()) continue;
                f.getParentFile().mkdirs();
                Files.copy(zip, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        app.getDatabasePath("DBCities.sqlite").getParentFile().mkdirs();
        Utils.copyAssetFile(app, "DBCities.sqlite", app.getDatabasePath("DBCities.sqlite").getPath());
        DbMaps dbMaps = DbMaps.getInstance(app);
        dbMaps.createSmallTilesRecords(app);
        dbMaps.close();
        Utils.copyLandPolygons(app);
        mapFolder.mkdirs();
        copyMap("n52e013", "n52e013");
        // the location service Map2dActivity binds
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationUpdatesService service = Robolectric.buildService(LocationUpdatesService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class),
                service.onBind(new Intent(app, LocationUpdatesService.class)));
    }

    private void copyMap(String resource, String name) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/maps/" + resource + ".map")) {
            Files.copy(in, new File(mapFolder, name + ".map").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The chosen map, theme and last position in the prefs, updates requested, then the map screen. */
    private ActivityController<Map2dActivity> open(String map, double lat, double lon, Intent intent) {
        prefs.edit().putString("setting.mapname", map).putInt("setting.theme", 0)
                .putLong("pref.lat", Double.doubleToLongBits(lat)).putLong("pref.lon", Double.doubleToLongBits(lon))
                .putInt("pref.zoom", 13).putBoolean("requesting_location_updates", true).commit();
        intent.setClass(app, Map2dActivity.class);
        ActivityController<Map2dActivity> controller = Robolectric.buildActivity(Map2dActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static Map2dFragment fragment(ActivityController<Map2dActivity> controller) {
        return (Map2dFragment) controller.get().getSupportFragmentManager().findFragmentByTag("Map2dFragment");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen as drawn once the render threads have drawn pixels of each colour (as the display's frames do). */
    private static Bitmap drawn(MapView mapView, int... colors) throws InterruptedException {
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            idle();
            bitmap.eraseColor(0);
            mapView.draw(new Canvas(bitmap));
            boolean all = true;
            for (int color : colors) all &= count(bitmap, color) > 100;
            if (all) return bitmap;
        }
        throw new AssertionError("map not drawn");
    }

    /** Pixels of about this colour (the frame buffer holds 16-bit colours). */
    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) < 8 && Math.abs(Color.green(p) - Color.green(color)) < 8
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 8) n++;
            }
        }
        return n;
    }

    private static void assertCentre(LatLong expected, MapView mapView) {
        LatLong centre = mapView.getModel().mapViewPosition.getCenter();
        assertEquals(expected.latitude, centre.latitude, 1e-6);
        assertEquals(expected.longitude, centre.longitude, 1e-6);
    }

    @Test
    public void m1_drawsTheChosenMapAndThemeAndKeepsPositionAndPlacemarks() throws Exception {
        String tower = "Müggelturm#LOCATION_#tower#dbDummy#-1#52.4174#13.6356#115.0";
        Files.write(new File(app.getFilesDir(), "placemarks.txt").toPath(), Arrays.asList(tower));
        ActivityController<Map2dActivity> controller = open("n52e013", 52.44, 13.65, new Intent());
        Map2dFragment fragment = fragment(controller);

        // the lake and the land around it in the Standard theme's colours
        drawn(fragment.mapView, WATER, LAND);

        controller.get().findViewById(R.id.map_zoom_in_fab).performClick();
        fragment.mapView.setCenter(new LatLong(52.43, 13.64));
        controller.pause().stop();
        assertEquals(14, prefs.getInt("pref.zoom", 0));
        assertEquals(52.43, Double.longBitsToDouble(prefs.getLong("pref.lat", 0)), 1e-6);
        assertEquals(13.64, Double.longBitsToDouble(prefs.getLong("pref.lon", 0)), 1e-6);
        controller.destroy();
        assertEquals(Arrays.asList(tower), Files.readAllLines(new File(app.getFilesDir(), "placemarks.txt").toPath()));
    }

    @Test
    public void m1_missingMapGivesItsToastAndACorruptOneItsAlert() throws Exception {
        open("n52e014", 52.44, 14.5, new Intent());
        assertEquals(app.getString(R.string.mapfile_not_found, new File(mapFolder, "n52e014.map").getPath()),
                ShadowToast.getTextOfLatestToast());

        Files.write(new File(mapFolder, "n52e015.map").toPath(), "not a map".getBytes());
        Map2dFragment fragment = fragment(open("n52e015", 52.44, 15.5, new Intent()));
        BopfAlert alert = (BopfAlert) fragment.getChildFragmentManager().findFragmentByTag("BopfAlert");
        assertNotNull(alert);
        assertEquals(app.getString(R.string.map_corrupt, "n52e015"), alert.requireArguments().getString("arg.alert.title"));
    }

    @Test
    public void m1_tripsAndARoutePassedInAreDrawnAndCentred() throws Exception {
        // trips dialog "2D": every trip in one line named after the first one
        List<LatLongH> trip1 = Arrays.asList(new LatLongH(52.44, 13.63), new LatLongH(52.445, 13.64));
        List<LatLongH> trip2 = Arrays.asList(new LatLongH(52.44, 13.65), new LatLongH(52.435, 13.66));
        Intent trips = new Intent().putExtra("download.fragment", false)
                .putExtra("bundle.trips.lllh", new String[]{Utils.llhToKmlString(trip1, "Ufer.kml", null),
                        Utils.llhToKmlString(trip2, "See.kml", null)})
                .putExtra("bundle.trips.tripname", "ufer");
        ActivityController<Map2dActivity> controller = open("n52e013", 52.5, 13.4, trips);
        MapView mapView = fragment(controller).mapView;
        PolylineNamed line = polyline(mapView);
        assertEquals("ufer", line.getName());
        assertEquals(4, line.getLatLongsH().size());
        assertCentre(trip1.get(0), mapView);
        int green = Color.parseColor(app.getResources().getStringArray(R.array.routecolors)[2]);
        drawn(mapView, WATER, green);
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
        PopfRouteTracking tracking = (PopfRouteTracking) fragment.getChildFragmentManager().findFragmentByTag("PopfRouteTracking");
        assertNotNull(tracking);
        assertTrue(tracking.isVisible());
    }

    private static PolylineNamed polyline(MapView mapView) {
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof PolylineNamed) return (PolylineNamed) layer;
        }
        throw new AssertionError("no route drawn");
    }
}
