package com.nornerex.vtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.BopfAlert;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.layers.GroupLayer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

/** The options menu of the 3D map: view settings, GPS interval, cycleways, map grid downloads, magnetic compass. */
public class Map3dOptionsTest extends Map3dTestBase {

    /** The options menu as the action bar shows it (created, prepared), then one of its items. */
    private static Menu option(Map3dActivity activity, int id) {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.ivhaircross)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        idle();
        return menu;
    }

    /** The level sheet (margin, tilt, GPS interval): the bar moved to progress, then OK. */
    private static void level(int progress) {
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.level_seek)).setProgress(progress);
        ShadowDialog.getLatestDialog().findViewById(R.id.level_ok).performClick();
        idle();
    }

    @Test
    public void northUpGpsLineScreenOnShiftDownTiltAndGpsInterval() throws Exception {
        Map3dActivity activity = start("n52e013", 52.50, 13.41);

        // tilt: 30° chosen, kept for the next start
        option(activity, R.id.map_menu_tilt);
        level(6);
        frames(100);
        assertEquals(30, map().getMapPosition().getTilt(), 0.1);
        assertEquals(30, Variable.getInstance(activity).getLastTiltValue());
        // shift down: 30 % stored, the map view reaches below the screen
        option(activity, R.id.menu_map_shiftdown);
        level(3);
        assertEquals(3, new JSONObject(Files.readString(new File(context.getFilesDir(), "alminav3d_variables.txt").toPath()))
                .getInt("mapBottomMarginPercent"));
        assertTrue(((FrameLayout.LayoutParams) MapHandler.getInstance().getMapView().getLayoutParams()).bottomMargin < 0);
        // north up: no bearing, no tilt, no shift; shift and tilt leave the menu
        Menu menu = option(activity, R.id.map_menu_northup);
        frames(100);
        assertTrue(Variable.getInstance(activity).isNorthUp());
        assertEquals(0, map().getMapPosition().getTilt(), 0.1);
        assertEquals(0, ((FrameLayout.LayoutParams) MapHandler.getInstance().getMapView().getLayoutParams()).bottomMargin);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.map_menu_northup).isChecked());
        assertFalse(menu.findItem(R.id.map_menu_tilt).isVisible());
        // GPS line off, screen kept on
        option(activity, R.id.menu_map_gpsline);
        assertFalse(prefs.getBoolean("setting.show.gps.line", true));
        option(activity, R.id.map_menu_keepscreenon);
        assertTrue(prefs.getBoolean("setting.keep.screen.on", false));
        assertTrue(MapHandler.getInstance().getMapView().getKeepScreenOn());
        // GPS interval: 10 s
        option(activity, R.id.map_menu_gps_update_interval);
        level(9);
        assertEquals(10, prefs.getInt("gps.update.interval.in.seconds", 0));
        assertEquals(activity.getString(R.string.gps_update_interval_changed), ShadowToast.getTextOfLatestToast());
        // the running request takes it
        assertEquals(10000, shadowOf(context.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void screenKeptOnStaysOnWhenTheMapIsRecreated() throws Exception {
        copyTestMap("n52e013");
        prefs.edit().putString("setting.mapname", "n52e013").apply();
        ActivityController<Map3dActivity> controller = launch(Variable.MapVariant.smalltiles).setup();
        idle();
        option(controller.get(), R.id.map_menu_keepscreenon);
        controller.recreate();
        idle();
        assertTrue(MapHandler.getInstance().getMapView().getKeepScreenOn());
    }

    @Test
    public void cyclewayOverlayFromItsFileAndMagneticCompassTurnTheMap() throws Exception {
        writeMbtiles(new File(context.getFilesDir(), "cycleway/n52e013.mbtiles"), 52.50, 13.41, Color.RED);
        Map3dActivity activity = start("n52e013", 52.50, 13.41);

        // shown from the start, switched off and on from the menu (then at zoom 10)
        assertEquals(1, layers(BitmapTileLayer.class).size());
        option(activity, R.id.menu_show_cycleways);
        assertTrue(layers(BitmapTileLayer.class).isEmpty());
        option(activity, R.id.menu_show_cycleways);
        assertEquals(1, layers(BitmapTileLayer.class).size());
        assertEquals(10, map().getMapPosition().getZoomLevel());

        // without sensors the compass item goes; with them the map turns against the azimuth
        Menu menu = option(activity, R.id.menu_show_magnetic_compass);
        assertFalse(menu.findItem(R.id.menu_show_magnetic_compass).isVisible());
        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        option(activity, R.id.menu_show_magnetic_compass);
        // device flat, its top towards east: magnetic north lies towards its left (-x)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{-20, 0, -40}).build());
        idle();
        assertEquals(-90, map().getMapPosition().getBearing(), 0.5);
        // closing the sheet stops the compass
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{20, 0, -40}).build());
        frames(300);
        assertEquals(0, map().getMapPosition().getBearing(), 0.5);
    }

    /** A tap on the map grid's label of a tile (its centre), then OK in the download prompt. */
    private static void tapTileAndConfirm(Map3dActivity activity, double lat, double lon) {
        until(() -> !layers(GroupLayer.class).isEmpty());
        map().setMapPosition(new MapPosition(lat, lon, 1 << 8));
        Point p = new Point();
        map().viewport().toScreenPoint(new GeoPoint(lat, lon), false, p);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (float) p.x, (float) p.y, 0);
        map().handleGesture(Gesture.TAP, new AndroidMotionEvent().wrap(up));
        idle();
        Fragment prompt = activity.getSupportFragmentManager().findFragmentByTag(BopfAlert.class.getSimpleName());
        prompt.requireView().findViewById(R.id.button1).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void mapGridOnTheWorldMapReturnsTheTappedTileToDownload() throws Exception {
        File cities = context.getDatabasePath("DBCities.sqlite");
        cities.getParentFile().mkdirs();
        Utils.copyAssetFile(context, "DBCities.sqlite", cities.getPath());

        // vector tiles
        Map3dActivity activity = start("world", 52.5, 4.5);
        option(activity, R.id.menu_show_mapgrid);
        tapTileAndConfirm(activity, 52.5, 4.5);
        assertEquals("n52e004", shadowOf(activity).getResultIntent().getStringExtra("download.vector"));

        // the free imports used up by two tile maps: the upgrade instead
        copyTestMap("n52e010");
        copyTestMap("n52e013");
        activity = start("world", 52.5, 4.5);
        option(activity, R.id.menu_show_mapgrid);
        tapTileAndConfirm(activity, 52.5, 4.5);
        assertEquals("download.upgrade", shadowOf(activity).getResultIntent().getStringExtra("download.upgrade"));

        // topo tiles, the overview FirstFragment opens
        activity = start("world", 52.5, 10.5, new Intent(context, Map3dActivity.class)
                .putExtra("arg.mapname", "world").putExtra("arg.topogrid", true));
        option(activity, R.id.menu_show_mapgrid);
        tapTileAndConfirm(activity, 52.5, 10.5);
        assertEquals("n52e010", shadowOf(activity).getResultIntent().getStringExtra("download.topo"));
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("download.vector"));
    }
}
