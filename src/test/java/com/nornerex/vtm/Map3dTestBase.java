package com.nornerex.vtm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.nornerex.core.LocationUpdatesService;
import com.nornerex.core.graphhopper.GhWrapper;
import com.nornerex.core.graphhopper.TestGraphs;
import com.nornerex.vtm.data.PathLayerNamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.oscim.core.MercatorProjection;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.renderer.MapRenderer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the 3D map as FirstFragment does, with its files in place; helpers shared by the 3D map tests.
 * Native graphics: Material's shaped buttons (the map's sheets) take seconds each with the legacy ones.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Map3dTestBase {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * The render themes unpacked as the app's map folder loader does, location permission given, and
     * the location service bound for real. Activities get display contexts as on a device (the map
     * sizes its margins from the display).
     */
    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.createActivityContexts", "true");
        // a new app process: the 3D map's variables (static singleton) are read from files again
        Field variable = Variable.class.getDeclaredField("variable");
        variable.setAccessible(true);
        variable.set(null, null);
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("renderthemes.zip"))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(context.getFilesDir(), "renderthemes/" + entry.getName());
                file.getParentFile().mkdirs();
                Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationUpdatesService service = Robolectric.buildService(LocationUpdatesService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, LocationUpdatesService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.createActivityContexts");
    }

    protected File mapFile(String name) {
        return new File(context.getFilesDir(), "almimaps_smalltiles/" + name + ".map");
    }

    protected void copyTestMap(String name) throws Exception {
        mapFile(name).getParentFile().mkdirs();
        Files.copy(new File("src/test/resources/maps/" + name + ".map").toPath(), mapFile(name).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** The routing graph of a test map, where the app keeps it. */
    protected void importGraph(String name) {
        TestGraphs.importTile(name, new File(context.getFilesDir(), "almimaps_smalltiles/" + name + "3d-gh"));
    }

    /**
     * An MBTiles raster file of the tile n52e013, zoom 8 to 10, holding one tile: the zoom-10 tile at
     * lat/lon in the given colour (rows counted from the south).
     */
    protected static void writeMbtiles(File file, double lat, double lon, int color) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        String[][] metadata = {{"name", "n52e013"}, {"format", "png"}, {"bounds", "13.0,52.0,14.0,53.0"},
                {"minzoom", "8"}, {"maxzoom", "10"}};
        for (String[] m : metadata) {
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", m);
        }
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues tile = new ContentValues();
        tile.put("zoom_level", 10);
        tile.put("tile_column", MercatorProjection.longitudeToTileX(lon, (byte) 10));
        tile.put("tile_row", (1 << 10) - 1 - MercatorProjection.latitudeToTileY(lat, (byte) 10));
        tile.put("tile_data", png.toByteArray());
        db.insert("tiles", null, tile);
        db.close();
    }

    /** As the 3D buttons of FirstFragment: variant stored (other variables kept), updates requested, map launched. */
    protected ActivityController<Map3dActivity> launch(Variable.MapVariant variant) {
        return launch(variant, new Intent(context, Map3dActivity.class));
    }

    protected ActivityController<Map3dActivity> launch(Variable.MapVariant variant, Intent intent) {
        MapHandler.reset();     // as a map screen left before does in onDestroy
        Variable.getInstance(context).loadVariables(context);
        Variable.getInstance(context).setMapVariant(variant);
        Variable.getInstance(context).saveVariables(context);
        prefs.edit().putBoolean("requesting_location_updates", true).apply();
        return Robolectric.buildActivity(Map3dActivity.class, intent);
    }

    /** The vector map "name" (test map copied unless "world") opened at lat/lon, zoom 14. */
    protected Map3dActivity start(String name, double lat, double lon, Intent intent) throws Exception {
        if (!name.equals("world")) {
            copyTestMap(name);
        }
        prefs.edit().putString("setting.mapname", name).putInt("pref.zoom", 14)
                .putLong("pref.lat", Double.doubleToLongBits(lat)).putLong("pref.lon", Double.doubleToLongBits(lon)).apply();
        Map3dActivity activity = launch(Variable.MapVariant.smalltiles, intent).setup().get();
        idle();
        return activity;
    }

    protected Map3dActivity start(String name, double lat, double lon) throws Exception {
        return start(name, lat, lon, new Intent(context, Map3dActivity.class));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work of background threads posted back), 20 s at most. */
    protected static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Until the map's graph loader has handed the loaded graph to the map's router. */
    protected static void untilGraphLoaded(Map3dActivity activity) throws Exception {
        Field field = Map3dActivity.class.getDeclaredField("ghWrapper");
        field.setAccessible(true);
        until(() -> {
            try {
                return ((GhWrapper) field.get(activity)).gh != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Frames as the renderer would draw them for ms milliseconds, so map animations run to their end. */
    protected static void frames(long ms) {
        for (long t = 0; t <= ms + 50; t += 50) {
            MapRenderer.frametime = System.currentTimeMillis() + t;
            map().doneFrame(true);
            idle();
        }
    }

    protected static Map map() {
        return MapHandler.getInstance().getMapView().map();
    }

    protected static <T extends Layer> List<T> layers(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Layer layer : map().layers()) {
            if (type.isInstance(layer)) {
                found.add(type.cast(layer));
            }
        }
        return found;
    }

    /** The routes on the map (the white dash layers of the one-style line left out). */
    protected static List<PathLayerNamed> routes() {
        List<PathLayerNamed> routes = new ArrayList<>();
        for (PathLayerNamed layer : layers(PathLayerNamed.class)) {
            if (!layer.getName().startsWith("stipple_")) {
                routes.add(layer);
            }
        }
        return routes;
    }
}
