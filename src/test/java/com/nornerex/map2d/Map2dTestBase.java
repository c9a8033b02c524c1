/*
 * Shared Robolectric base for the 2D map tests, run under native graphics so mapsforge's rendering
 * produces real pixels. Before each test, setUp lays out what the screen reads in the app's files:
 * render themes, the cities database, small-tiles records, land polygons and the n52e013 map. It
 * also makes bind-service calls for LocationUpdatesService return a live instance. open writes
 * map, theme, position and zoom into the default prefs and builds the activity, while openOnGraph
 * first imports a routing graph and waits for it to load. Rendering and routing run on other
 * threads, so helpers such as until, drawn and tap poll by sleeping and idling the main looper.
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
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.nornerex.core.LocationUpdatesService;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.DbMaps;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.graphhopper.TestGraphs;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

/** Opens the 2D map screen as the home screen does (FirstFragment.runAnimation), under NATIVE graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Map2dTestBase {
    /**
     * Colours are 0xRRGGBB without alpha; count compares only the red, green and blue channels, so
     * the missing alpha has no effect.
     */
    static final int WATER = 0xaad3df, LAND = 0xf2efe9; // Standard theme
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * copyMap writes .map files into this folder, and openOnGraph imports its routing graph into a
     * subfolder of it.
     */
    final File mapFolder = new File(app.getFilesDir(), "almimaps_smalltiles");

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots per authority in a static cache: each test has new folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // what the first start leaves: render themes, cities and maps databases, land polygons
        try (ZipInputStream zip = new ZipInputStream(app.getAssets().open("renderthemes.zip"))) {
            // Entries are read until getNextEntry returns null, each placed under renderthemes/
            // with its path inside the zip.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File f = new File(app.getFilesDir(), "renderthemes/" + e.getName());
                // Directory entries are skipped; folders are made from each file's parent instead,
                // so the order of entries in the zip does not matter.
                if (e.isDirectory()) continue;
                f.getParentFile().mkdirs();
                // Files.copy reads the zip stream only up to the end of the current entry, so the
                // loop moves on entry by entry.
                Files.copy(zip, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The databases folder is made first so the asset copy has a folder to write into.
        app.getDatabasePath("DBCities.sqlite").getParentFile().mkdirs();
        Utils.copyAssetFile(app, "DBCities.sqlite", app.getDatabasePath("DBCities.sqlite").getPath());
        // The maps database is opened only long enough to create the small-tiles records, then
        // closed.
        DbMaps dbMaps = DbMaps.getInstance(app);
        dbMaps.createSmallTilesRecords(app);
        dbMaps.close();
        Utils.copyLandPolygons(app);
        mapFolder.mkdirs();
        // Resource and file name are the same here; copyMap allows them to differ.
        copyMap("n52e013", "n52e013");
        // the location service Map2dActivity binds
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The service is created through Robolectric, and its binder is registered on the shadow
        // application, so a bindService call for this component receives it.
        LocationUpdatesService service = Robolectric.buildService(LocationUpdatesService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class),
                service.onBind(new Intent(app, LocationUpdatesService.class)));
    }

    void copyMap(String resource, String name) throws Exception {
        // Read from the test classpath under /maps/ and written as name.map, replacing any copy
        // left by an earlier test.
        try (InputStream in = getClass().getResourceAsStream("/maps/" + resource + ".map")) {
            Files.copy(in, new File(mapFolder, name + ".map").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The chosen map, theme and last position in the prefs, updates requested, then the map screen. */
    ActivityController<Map2dActivity> open(String map, double lat, double lon, Intent intent) {
        // Latitude and longitude are stored as the raw long bits of the doubles. commit() writes
        // synchronously, so the activity reads these values when it is built.
        prefs.edit().putString("setting.mapname", map).putInt("setting.theme", 0)
                .putLong("pref.lat", Double.doubleToLongBits(lat)).putLong("pref.lon", Double.doubleToLongBits(lon))
                .putInt("pref.zoom", 13).putBoolean("requesting_location_updates", true).commit();
        // setClass only sets the target component, so the extras the caller put in the intent are
        // kept.
        intent.setClass(app, Map2dActivity.class);
        // setup() takes the activity through create, start and resume to visible; the idle after
        // it runs work those steps posted.
        ActivityController<Map2dActivity> controller = Robolectric.buildActivity(Map2dActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** The map n52e013 opened at 52.5/13.4 on its routing graph with the vehicle chosen (weighting 1), the graph loaded. */
    ActivityController<Map2dActivity> openOnGraph(String vehicle, Intent intent) throws Exception {
        // The graph is imported before the activity starts, into a folder next to the map file, so
        // the fragment can find and load it.
        TestGraphs.importTile("n52e013", new File(mapFolder, "n52e0133d-gh"));
        prefs.edit().putString("setting.vehicle", vehicle).putString("setting.weighting", "1").commit();
        ActivityController<Map2dActivity> controller = open("n52e013", 52.5, 13.4, intent);
        Map2dFragment fragment = fragment(controller);
        // Waits up to about 5 s for the graph wrapper and its graph to exist; routing tests fail
        // here if loading does not finish.
        until(() -> fragment.ghWrapper != null && fragment.ghWrapper.gh != null);
        return controller;
    }

    static Map2dFragment fragment(ActivityController<Map2dActivity> controller) {
        return (Map2dFragment) controller.get().getSupportFragmentManager().findFragmentByTag("Map2dFragment");
    }

    static void idle() {
        // Runs the tasks posted to the main looper that are due, which is what makes clicks and
        // fragment transactions take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen as drawn once the render threads have drawn pixels of each colour (as the display's frames do). */
    static Bitmap drawn(MapView mapView, int... colors) throws InterruptedException {
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        // Up to 100 tries 100 ms apart, about 10 s. Each try clears the bitmap so pixels from an
        // earlier draw are not counted again.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            idle();
            bitmap.eraseColor(0);
            mapView.draw(new Canvas(bitmap));
            boolean all = true;
            // Each colour needs more than 100 matching pixels; with no colours passed, all stays
            // true and the first try returns.
            for (int color : colors) all &= count(bitmap, color) > 100;
            if (all) return bitmap;
        }
        throw new AssertionError("map not drawn");
    }

    /** Pixels of about this colour (the frame buffer holds 16-bit colours). */
    static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y);
                // Each channel may differ by at most 7. For water, 0xaad3df, red is 170: a pixel
                // with red 166 counts and one with 162 does not.
                if (Math.abs(Color.red(p) - Color.red(color)) < 8 && Math.abs(Color.green(p) - Color.green(color)) < 8
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 8) n++;
            }
        }
        return n;
    }

    static void assertCentre(LatLong expected, MapView mapView) {
        LatLong centre = mapView.getModel().mapViewPosition.getCenter();
        // The centre must match within 1e-6° on each axis.
        assertEquals(expected.latitude, centre.latitude, 1e-6);
        assertEquals(expected.longitude, centre.longitude, 1e-6);
    }

    /** A tap on the map screen (mapsforge confirms it once the double-tap time has passed). */
    static void tap(MapView mapView) throws InterruptedException {
        // taps reach the layers only once a frame is shown (its position maps pixels to places):
        // drawn as the display's frames do until then
        Bitmap frame = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws repeatedly until pixel 100,100 projects to a place, which shows that a frame
        // position exists for taps.
        until(() -> {
            mapView.draw(new Canvas(frame));
            return mapView.getMapViewProjection().fromPixels(100, 100) != null;
        });
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time t and land at the same pixel 50 ms apart, so they read
        // as a single tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // Advances the looper clock past the double-tap timeout by 100 ms, so the single tap is
        // confirmed and reaches the layers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /**
     * Returns the first PolylineNamed in layer order and fails the test if there is none; route()
     * returns null in that case instead.
     */
    static PolylineNamed polyline(MapView mapView) {
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof PolylineNamed) return (PolylineNamed) layer;
        }
        throw new AssertionError("no route drawn");
    }

    /** The nav button's start/stop sheet at this centre, then one of its buttons. */
    static void nav(Map2dFragment fragment, LatLong centre, int button) {
        // The map is centred before the sheet opens, because the sheet's buttons act at the map
        // centre.
        fragment.mapView.setCenter(centre);
        fragment.requireActivity().findViewById(R.id.map_nav_fab).performClick();
        idle();
        // The latest dialog is taken to be the sheet just opened by the nav button.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart with an idle after each sleep, about 5 s in all. The
        // final assertion evaluates the condition again, so a condition that turns true after the
        // last idle still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The first PolylineNamed in layer order is taken as the route, or null when none is drawn,
     * which the remove and reset checks rely on.
     */
    static PolylineNamed route(Map2dFragment fragment) {
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            if (layer instanceof PolylineNamed) return (PolylineNamed) layer;
        }
        return null;
    }

    static void assertAt(LatLong expected, LatLong actual) {
        // The tolerance is 1e-4° on each axis, about 11 m of latitude.
        assertEquals(expected.latitude, actual.latitude, 1e-4);
        assertEquals(expected.longitude, actual.longitude, 1e-4);
    }
}
