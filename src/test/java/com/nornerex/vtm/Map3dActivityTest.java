/*
 * Drives the 3D map activity under Robolectric through the base class's helpers. Each test first
 * seeds preferences, the variables file or map files, then launches the activity for a map variant
 * and idles the main looper so posted setup runs. It then inspects the map's layers and position,
 * the stored preferences and files, or the result the activity returns. The route test also
 * carries the activity's started intent into a second activity by hand.
 */
package com.nornerex.vtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.nornerex.core.ui.FragmentLoadRoutes;
import com.nornerex.vtm.data.MyMarkerInterface;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.oscim.core.BoundingBox;
import org.oscim.core.MapElement;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The 3D map as FirstFragment starts it: map, theme, layers, position and variables; topo raster tiles. */
public class Map3dActivityTest extends Map3dTestBase {

    @Test
    public void opensChosenMapWithThemeAndLayersAndKeepsPositionAndVariables() throws Exception {
        copyTestMap("n52e013");
        // Latitude and longitude are stored as the raw long bits of a double, because preferences
        // have no double type; the same decoding reads them back after the activity is gone.
        prefs.edit().putString("setting.mapname", "n52e013").putInt("setting.theme", 1)
                .putLong("pref.lat", Double.doubleToLongBits(52.40)).putLong("pref.lon", Double.doubleToLongBits(13.06))
                .putInt("pref.zoom", 14).apply();
        Variable.getInstance(context).loadVariables(context);
        Variable.getInstance(context).setMapBottomMarginPercent(3);
        // Saving before the launch puts margin 3 in the variables file; finding it still 3
        // afterwards shows the activity writes the loaded value back unchanged.
        Variable.getInstance(context).saveVariables(context);
        // One '#'-separated placemark record; its first field is the title the marker check
        // expects.
        Files.writeString(new File(context.getFilesDir(), "placemarks.txt").toPath(),
                "Cafe Mitte#FOOD_#poi#pois_n52e013#1#52.501#13.401#35.0\n");

        ActivityController<Map3dActivity> controller = launch(Variable.MapVariant.smalltiles).setup();
        // Layer setup is posted to the main looper, so it must be drained before the layers are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // the chosen map as base layer (its tile box), drawn with the chosen theme (Hiking's background)
        VectorTileLayer base = layers(VectorTileLayer.class).get(0);
        // Map n52e013 covers latitude 52–53 and longitude 13–14, hence a minimum latitude of 52
        // and a maximum longitude of 14.
        BoundingBox box = ((MultiMapFileTileSource) base.getTileSource()).getBoundingBox();
        assertEquals(52.0, box.getMinLatitude(), 1e-6);
        assertEquals(14.0, box.getMaxLongitude(), 1e-6);
        assertEquals(Color.parseColor("#f4f1e0"), base.getTheme().getMapBackground());
        assertEquals(1, layers(LabelLayer.class).size());
        assertEquals(1, layers(BuildingLayer.class).size());
        assertEquals(1, layers(MapScaleBarLayer.class).size());
        // start/end markers, GPS marker and placemarks; the stored placemark is on the map
        assertEquals(3, layers(ItemizedLayer.class).size());
        assertEquals("Cafe Mitte", ((MyMarkerInterface) MapHandler.getInstance().getPoiLayer().getItemList().get(0)).getTitle());
        // the stored position, zoom and the stored tilt
        MapPosition pos = map().getMapPosition();
        assertEquals(52.40, pos.getLatitude(), 1e-6);
        assertEquals(13.06, pos.getLongitude(), 1e-6);
        assertEquals(14, pos.getZoomLevel());
        // No tilt was put in the preferences; 45 comes from the stored variables, which still hold
        // 45 after shutdown.
        assertEquals(45, pos.getTilt(), 0.01);

        // the user moves the map and leaves: position and variables are kept for the next start
        map().setMapPosition(52.52, 13.40, 1 << 11);
        controller.get().onBackPressed();
        // Position and variables are written during back and teardown, so the stored values are
        // checked only after destroy.
        controller.pause().stop().destroy();

        assertEquals(52.52, Double.longBitsToDouble(prefs.getLong("pref.lat", 0)), 1e-6);
        assertEquals(13.40, Double.longBitsToDouble(prefs.getLong("pref.lon", 0)), 1e-6);
        assertEquals(11, prefs.getInt("pref.zoom", 0));
        JSONObject variables = new JSONObject(Files.readString(new File(context.getFilesDir(), "alminav3d_variables.txt").toPath()));
        assertEquals("smalltiles", variables.getString("mapVariant"));
        assertEquals(3, variables.getInt("mapBottomMarginPercent"));
        assertEquals(45, variables.getInt("lastTiltValue"));
        assertTrue(Files.readString(new File(context.getFilesDir(), "placemarks.txt").toPath()).startsWith("Cafe Mitte#FOOD_#"));
    }

    /** A map whose header counts more zoom intervals than it holds: vtm's reader fails while the map opens. */
    @Test
    public void corruptMapReturnsMapCorruptedAndFinishes() throws Exception {
        copyTestMap("n52e013");
        byte[] bytes = Files.readAllBytes(mapFile("n52e013").toPath());
        bytes[213] = 0x7f;      // number of zoom intervals (the file holds 3)
        Files.write(mapFile("n52e013").toPath(), bytes);
        // Writing the damaged bytes over the copied file makes the map fail while it opens.
        prefs.edit().putString("setting.mapname", "n52e013").apply();

        // a device does not start an activity that finished in onCreate
        Activity activity = launch(Variable.MapVariant.smalltiles).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The map's name goes back in the result so the caller knows which map failed.
        assertEquals("n52e013", shadowOf(activity).getResultIntent().getStringExtra("map.corrupted"));
    }

    /** The map's routes menu opens the 3D route list, whose route-line setting is the one the 3D map reads. */
    @Test
    public void routeListOfTheMapWritesTheVtmRouteLine() throws Exception {
        copyTestMap("n52e013");
        prefs.edit().putString("setting.mapname", "n52e013").apply();
        Map3dActivity map = launch(Variable.MapVariant.smalltiles).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(map).clickMenuItem(R.id.main_data_loadroute);
        // Robolectric records the started activity but does not run it, so the route list is built
        // from that intent by hand.
        Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
        RoutesMainActivityVtm routes = Robolectric.buildActivity(RoutesMainActivityVtm.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment list = routes.getSupportFragmentManager().findFragmentByTag(FragmentLoadRoutes.class.getSimpleName());
        list.getView().findViewById(R.id.but_routes_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the settings item instead of a simulated
        // tap.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.route_menu_settings));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getCheckedItemPosition());     // solid line, the map's default
        shadowOf(dialog.getListView()).performItemClick(1);

        assertEquals("1", prefs.getString(context.getString(R.string.key_vtm_routeline), null));
        // Item 1 is stored as the string "1" under the 3D key only, while the other route-line key
        // stays absent.
        assertFalse(prefs.contains(context.getString(R.string.key_routeline)));
    }

    @Test
    public void topotilesRasterLayerReadsItsTilesFromTheMbtilesFile() throws Exception {
        // No map file is copied here; the raster layer reads only the mbtiles file written below.
        prefs.edit().putString("setting.mapname", "n52e013")
                .putLong("pref.lat", Double.doubleToLongBits(52.52)).putLong("pref.lon", Double.doubleToLongBits(13.40))
                .putInt("pref.zoom", 12).apply();
        // topotiles/n52e013.mbtiles: zoom 8 to 10, green at Berlin's zoom-10 tile
        int x = MercatorProjection.longitudeToTileX(13.40, (byte) 10);
        // The zoom-10 tile holding Berlin's point, which writeMbtiles paints green.
        int y = MercatorProjection.latitudeToTileY(52.52, (byte) 10);
        writeMbtiles(new File(context.getFilesDir(), "topotiles/n52e013.mbtiles"), 52.52, 13.40, Color.GREEN);

        launch(Variable.MapVariant.topotiles).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // the start zoom is clamped to the file's highest zoom
        assertEquals(10, map().getMapPosition().getZoomLevel());
        BitmapTileLayer raster = layers(BitmapTileLayer.class).get(0);
        // A one-element array lets the anonymous sink hand its result out of the callback.
        final int[] pixel = {0};
        // The data source is queried directly, and the assertion relies on the sink having
        // received the bitmap by the time query returns.
        raster.getTileSource().getDataSource().query(new MapTile(x, y, 10), new ITileDataSink() {
            @Override public void process(MapElement element) { }
            // Index 128 * 256 + 128 = 32896 is row 128, column 128 of a 256-pixel-wide bitmap: the
            // tile's centre.
            @Override public void setTileImage(org.oscim.backend.canvas.Bitmap bitmap) { pixel[0] = bitmap.getPixels()[128 * 256 + 128]; }
            @Override public void completed(QueryResult result) { }
        });
        assertEquals(Color.GREEN, pixel[0]);
    }
}
