package com.nornerex.vtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.utils.LocationUtils;
import com.nornerex.core.utils.PoisDbInitialization;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.PopfGpsValues;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.core.views.PopfSpeedmeter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** GPS fixes of the bound location service on the 3D map: marker, track, panels, following. */
public class Map3dGpsTest extends Map3dTestBase {

    private int fixes = 0;

    /** A GPS fix as the location manager reports it, 5 s after the last; the service broadcasts it to the map. */
    private void fix(double lat, double lon, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(40);
        location.setBearing(bearing);
        location.setSpeed(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(++fixes * 5_000_000_000L);
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    /** Titles of the markers at lat/lon on any marker layer. */
    private static List<String> markersAt(double lat, double lon) {
        List<String> titles = new ArrayList<>();
        for (ItemizedLayer layer : layers(ItemizedLayer.class)) {
            for (MarkerInterface item : layer.getItemList()) {
                GeoPoint p = item.getPoint();
                if (Math.abs(p.getLatitude() - lat) < 1e-6 && Math.abs(p.getLongitude() - lon) < 1e-6) {
                    titles.add(((MarkerItem) item).getTitle());
                }
            }
        }
        return titles;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void fixesMoveMarkerAndTrackFeedThePanelsAndTheButtonStopsFollowing() throws Exception {
        // the tile's POI database, for the nearest POI of the GPS-values panel
        File kml = new File(context.getFilesDir(), "pois/pois_n52e013.kml");
        kml.getParentFile().mkdirs();
        Files.writeString(kml.toPath(), "<kml><Document><Placemark><name>Kiosk</name><description>FOOD_cafe</description>"
                + "<Point><coordinates>13.431,52.5105</coordinates></Point></Placemark></Document></kml>");
        assertTrue(new PoisDbInitialization(context, "n52e013", "pois", 3).initPoisFromKml());
        Map3dActivity activity = start("n52e013", 52.50, 13.40);
        View actionBar = activity.getSupportActionBar().getCustomView();

        fix(52.50, 13.41, 90);
        fix(52.51, 13.41, 90);
        frames(500);
        // the GPS marker on the last fix, the track through both, the map following heading east
        assertEquals(1, markersAt(52.51, 13.41).size());
        assertTrue(markersAt(52.50, 13.41).isEmpty());
        assertEquals(2, MapHandler.getInstance().getGpsPathLayer().getPoints().size());
        MapPosition pos = map().getMapPosition();
        assertEquals(52.51, pos.getLatitude(), 1e-5);
        assertEquals(13.41, pos.getLongitude(), 1e-5);
        assertEquals(-90, pos.getBearing(), 0.1);
        assertEquals("1.1km", text(actionBar, R.id.but_actionbar_distance));

        // the distance button cycles speedometer, GPS values, nothing
        actionBar.findViewById(R.id.but_actionbar_distance).performClick();
        idle();
        fix(52.51, 13.42, 90);
        View speedometer = activity.getSupportFragmentManager().findFragmentByTag(PopfSpeedmeter.class.getSimpleName()).requireView();
        assertEquals("▲40m", text(speedometer, R.id.popup_speedmeter_alti));
        actionBar.findViewById(R.id.but_actionbar_distance).performClick();
        idle();
        fix(52.51, 13.43, 90);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PopfSpeedmeter.class.getSimpleName()));
        View gpsValues = activity.getSupportFragmentManager().findFragmentByTag(PopfGpsValues.class.getSimpleName()).requireView();
        assertEquals("36", text(gpsValues, R.id.fragment_mapspeed));
        frames(500);
        fix(52.51, 13.43, 90);
        // the nearest POI to the map centre, 88 m away: named with its distance and marked
        assertEquals("Kiosk 88m", text(gpsValues, R.id.tv_placemark));
        assertEquals(Arrays.asList("Kiosk"), markersAt(52.5105, 13.431));
        actionBar.findViewById(R.id.but_actionbar_distance).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PopfGpsValues.class.getSimpleName()));

        // the location button: free scrolling with the cross hair instead of the GPS marker; fixes
        // no longer move the map
        actionBar.findViewById(R.id.but_actionbar_location).performClick();
        idle();
        assertFalse(LocationUtils.requestingLocationUpdates(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivhaircross).getVisibility());
        assertTrue(markersAt(52.51, 13.43).isEmpty());
        fix(52.52, 13.43, 90);
        frames(500);
        assertTrue(markersAt(52.52, 13.43).isEmpty());
        assertEquals(52.51, map().getMapPosition().getLatitude(), 1e-5);
        // and back: waiting for the next fix
        actionBar.findViewById(R.id.but_actionbar_location).performClick();
        idle();
        assertTrue(LocationUtils.requestingLocationUpdates(activity));
        assertEquals(View.VISIBLE, actionBar.findViewById(R.id.ll_gpswait_progressBar).getVisibility());
        fix(52.53, 13.43, 90);
        assertEquals(1, markersAt(52.53, 13.43).size());
        assertEquals(View.GONE, actionBar.findViewById(R.id.ll_gpswait_progressBar).getVisibility());
    }

    /** A map opened in scroll mode: the location button starts the updates and the next fix is shown. */
    @Test
    public void locationButtonOfAMapOpenedInScrollModeBringsTheFixes() throws Exception {
        copyTestMap("n52e013");
        prefs.edit().putString("setting.mapname", "n52e013").apply();
        ActivityController<Map3dActivity> controller = launch(Variable.MapVariant.smalltiles);
        prefs.edit().putBoolean("requesting_location_updates", false).apply();
        Map3dActivity activity = controller.setup().get();
        idle();
        activity.getSupportActionBar().getCustomView().findViewById(R.id.but_actionbar_location).performClick();
        idle();
        fix(52.51, 13.41, 90);
        assertEquals(1, markersAt(52.51, 13.41).size());
    }

    /** The speedometer counts the time since the map opened in hours and minutes. */
    @Test
    public void speedometerShowsTheTravelTimeInHoursAndMinutes() throws Exception {
        Map3dActivity opened = start("n52e013", 52.50, 13.40);
        // the map restored (turned) 61 minutes after it opened
        Bundle state = new Bundle();
        opened.onSaveInstanceState(state);
        state.putLong("mStartTime", System.currentTimeMillis() - 61 * 60000L);
        Map3dActivity activity = launch(Variable.MapVariant.smalltiles).setup(state).get();
        idle();
        activity.getSupportActionBar().getCustomView().findViewById(R.id.but_actionbar_distance).performClick();
        idle();
        fix(52.50, 13.41, 90);
        View speedometer = activity.getSupportFragmentManager().findFragmentByTag(PopfSpeedmeter.class.getSimpleName()).requireView();
        assertEquals("1:01", text(speedometer, R.id.popup_speedmeter_time));
    }

    /**
     * A route north along Westweg passed in at start and followed: the tracking panel names the
     * nearest instruction ahead within 400 m (one nearer behind is passed over), also when the
     * heading (350°) and the bearing to it (14°) lie either side of north.
     */
    @Test
    public void trackingPanelNamesTheNearestInstructionAheadAcrossNorth() throws Exception {
        List<LatLongH> points = new ArrayList<>();
        for (int i = 0; i <= 10; i++) {
            points.add(new LatLongH(52.50 + i * 0.001, 13.40, 0));
        }
        JSONArray instructions = new JSONArray();
        instructions.put(new JSONObject(new AlminavInstruction(context, 2, "Nordkurve", 700, 300, new LatLong(52.503, 13.4012)).toJson()));
        instructions.put(new JSONObject(new AlminavInstruction(context, -2, "Südecke", 300, 0, new LatLong(52.4985, 13.40)).toJson()));
        Intent intent = new Intent(context, Map3dActivity.class)
                .putExtra("bundle.route.kmlstring", Utils.llhToKmlString(points, "Westweg-Tour", null))
                .putExtra("bundle.route.instructions", instructions.toString())
                .putExtra("bundle.route.name", "Westweg-Tour");
        Map3dActivity activity = start("n52e013", 52.50, 13.40, intent);

        // the routes button lists the route; a tap on it follows it in the tracking panel
        activity.findViewById(R.id.map_routes_fab).performClick();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.routes_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Westweg-Tour", text(row, R.id.visible_route_name));
        row.findViewById(R.id.visible_route_name).performClick();
        idle();
        View panel = activity.getSupportFragmentManager().findFragmentByTag(PopfRouteTracking.class.getSimpleName()).requireView();
        activity.getSupportActionBar().getCustomView().findViewById(R.id.but_actionbar_location).performClick();
        idle();

        fix(52.50, 13.40, 350);
        assertTrue(text(panel, R.id.tv_msg), text(panel, R.id.tv_msg).contains("Nordkurve"));
        assertEquals(List.of("Nordkurve"), markersAt(52.503, 13.4012));
        assertTrue(markersAt(52.4985, 13.40).isEmpty());
    }
}
