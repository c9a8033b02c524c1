/*
 * Each test hosts the dialog fragments in a bare AppCompatActivity under Robolectric, shows them
 * through its fragment manager and idles the main looper so their views exist before any
 * assertion. The elevation chart gets a route as a KML string plus a DEM folder, and every
 * elevation array it hands back through its callback is collected in refreshed. The GPS chart
 * tests first reset the Tracking singleton by reflection and feed it eight synthetic fixes, then
 * read the plotted line values, the info texts and the auto-close countdown. Units follow the
 * "setting.imperial.units" preference.
 */
package com.nornerex.core.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nornerex.core.R;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.dbtracking.Tracking;
import com.nornerex.core.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

/** The route elevation chart and the GPS track charts. */
@RunWith(RobolectricTestRunner.class)
public class ChartSheetsTest {
    private AppCompatActivity activity;
    /**
     * Every int array the elevation chart passes to its callback, in order: one per showing of the
     * chart, plus one more after a DEM refresh.
     */
    private final List<int[]> refreshed = new ArrayList<>();

    @Before
    public void host() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private void idle() {
        // Runs the tasks posted to the main looper, so fragment transactions and posted view
        // updates finish before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<PointValue> plotted(View root, int line) {
        // Throws if the fragment has no view with id chart, or if the chart holds fewer than line
        // + 1 lines.
        LineChartView chart = root.findViewById(R.id.chart);
        return chart.getLineChartData().getLines().get(line).getValues();
    }

    private ChartRouteAltitudeDlgFragment showElevationChart(ArrayList<LatLongH> route) {
        Bundle args = new Bundle();
        // The route goes in as KML, so the fragment parses the heights back from the string and
        // not from the LatLongH objects.
        args.putString("extra.kmlString", Utils.llhToKmlString(route, "tour", null));
        args.putString("extra.routeName", "tour");
        // The test later writes its HGT tile into this folder; before that the folder holds no
        // tile.
        args.putString("extra.demFolder", new File(activity.getFilesDir(), "almimaps_smalltiles/dem").getPath());
        args.putBoolean("extra.metric", true);
        ChartRouteAltitudeDlgFragment chart = new ChartRouteAltitudeDlgFragment();
        chart.setArguments(args);
        // Each elevation array the chart reports is appended to refreshed, so the first showing
        // fills index 0.
        chart.setInfaRouteAltitude(refreshed::add);
        chart.show(activity.getSupportFragmentManager(), ChartRouteAltitudeDlgFragment.class.getSimpleName());
        idle();
        return chart;
    }

    @Test
    public void elevationChartPlotsTheProfileAndRefreshesFromTheDemTile() throws Exception {
        ArrayList<LatLongH> route = new ArrayList<>();
        // Three points 0.01° of latitude apart (about 1.112 km each), at 100, 150 and 200 m.
        for (int i = 0; i < 3; i++) {
            route.add(new LatLongH(52.1 + i * 0.01, 10.1, 100 + i * 50));
        }
        ChartRouteAltitudeDlgFragment chart = showElevationChart(route);

        View root = chart.requireView();
        // no tile: no refresh offered
        assertEquals(View.INVISIBLE, root.findViewById(R.id.route_chart_refresh).getVisibility());
        assertArrayEquals(new int[]{100, 150, 200}, refreshed.get(0));
        List<PointValue> profile = plotted(root, 0);
        // X is the distance along the route in km: two steps of about 1.112 km give 2.224 for the
        // third point.
        assertEquals(2.224, profile.get(2).getX(), 0.01);
        assertEquals(200, profile.get(2).getY(), 0);
        chart.dismiss();
        idle();

        // A DEM tile named for the 52°N 10°E cell that holds the route, with every height 321.
        PointAndRouteSheetsTest.writeHgt(new File(activity.getFilesDir(), "almimaps_smalltiles/dem/N52E010.hgt"), 321);
        // The second showing adds refreshed entry 1, and the refresh click adds entry 2.
        chart = showElevationChart(route);
        root = chart.requireView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.route_chart_refresh).getVisibility());
        root.findViewById(R.id.route_chart_refresh).performClick();
        // Polls for at most 100 × 20 ms (about 2 s) because the refresh delivers its result
        // asynchronously; the loop stops as soon as the third array arrives.
        for (int i = 0; i < 100 && refreshed.size() < 3; i++) {
            Thread.sleep(20);
            idle();
        }
        assertArrayEquals(new int[]{321, 321, 321}, refreshed.get(2));
        assertEquals(321, plotted(root, 0).get(1).getY(), 0);
    }

    @Test
    public void elevationChartOfAFlatRouteHasAHeight() {
        ArrayList<LatLongH> route = new ArrayList<>();
        route.add(new LatLongH(52.1, 10.1, 0));
        route.add(new LatLongH(52.11, 10.1, 0));
        LineChartView view = showElevationChart(route).requireView().findViewById(R.id.chart);
        // Minimum and maximum elevation are both 0 here, and the assertion checks that the
        // viewport's y range still does not collapse to zero height.
        assertTrue(view.getMaximumViewport().height() > 0);
    }

    private void recordTrack() throws Exception {
        // Clears the static tracking field, so getInstance builds a fresh Tracking with this
        // test's context and no points from an earlier test.
        Field instance = Tracking.class.getDeclaredField("tracking");
        instance.setAccessible(true);
        instance.set(null, null);
        Tracking tracking = Tracking.getInstance(activity.getApplicationContext());
        tracking.startTracking();
        // 8 fixes 13 min and 0.001° (111 m) apart, climbing from 30 m
        for (int i = 0; i < 8; i++) {
            Location location = new Location("gps");
            location.setLatitude(52.5 + i * 0.001);
            location.setLongitude(13.4);
            // Altitudes run from 30 to 37 m, one metre per fix.
            location.setAltitude(30 + i);
            // 780,000 ms is 13 minutes between fixes.
            location.setTime(1_700_000_000_000L + i * 780_000L);
            tracking.addPoint(location);
        }
    }

    private GpsChartDlgFragment showGpsCharts(boolean showVelo) {
        GpsChartDlgFragment charts = new GpsChartDlgFragment();
        Bundle args = new Bundle();
        args.putBoolean("arg.show.velo", showVelo);
        charts.setArguments(args);
        charts.show(activity.getSupportFragmentManager(), GpsChartDlgFragment.class.getSimpleName());
        idle();
        return charts;
    }

    @Test
    public void gpsChartsShowSpeedAltitudeAndInfoThenCloseThemselves() throws Exception {
        recordTrack();
        GpsChartDlgFragment charts = new GpsChartDlgFragment();
        Bundle args = new Bundle();
        args.putBoolean("arg.show.velo", true);
        args.putBoolean("arg.finish.me", false);
        charts.setArguments(args);
        boolean[] closed = {false};
        charts.setCallBacks(() -> closed[0] = true);
        charts.show(activity.getSupportFragmentManager(), GpsChartDlgFragment.class.getSimpleName());
        idle();

        View root = charts.requireView();
        // speed: 111 m in 780 s
        assertEquals(0.513, plotted(root, 0).get(3).getY(), 0.001);
        assertEquals(0.334, plotted(root, 0).get(3).getX(), 0.001);
        // Seven steps of 111 m make about 0.78 km, which shows as "0.8 km".
        assertEquals(activity.getString(R.string.altititle, "0.8 km"),
                ((TextView) root.findViewById(R.id.textdistance)).getText().toString());

        BottomNavigationView navigation = root.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(R.id.gps_chart_altitude);
        // On the altitude panel the last (eighth) point is at 30 + 7 = 37 m.
        assertEquals(37, plotted(root, 0).get(7).getY(), 0);

        navigation.setSelectedItemId(R.id.gps_chart_info);
        assertEquals(View.VISIBLE, root.findViewById(R.id.gpschart_info).getVisibility());
        assertEquals("0.8km", text(root, R.id.travel_dist));
        // 7 × 13 min
        assertEquals("1:31 " + activity.getString(R.string.hrs), text(root, R.id.travel_time));
        assertEquals("0.5 KmH", text(root, R.id.vel_avg));
        assertEquals("0.5 KmH", text(root, R.id.vel_max));
        assertEquals("8", text(root, R.id.gpspoints));
        assertEquals("▲37m", text(root, R.id.altimax));
        assertEquals("▲30m", text(root, R.id.altimin));

        // the countdown of 10 s runs from the last panel switch
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(charts.isAdded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(charts.isAdded());
        assertTrue(closed[0]);
    }

    @Test
    public void gpsSpeedChartRangeIsInMilesWithImperialUnits() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("setting.imperial.units", true).commit();
        recordTrack();
        GpsChartDlgFragment charts = showGpsCharts(true);
        List<PointValue> speed = plotted(charts.requireView(), 0);
        LineChartView chart = charts.requireView().findViewById(R.id.chart);
        // 10 % beyond the last point, in miles like the points
        assertEquals(1.1 * speed.get(speed.size() - 1).getX(), chart.getMaximumViewport().right, 0.01);
    }

    @Test
    public void gpsChartDistanceHasOneDecimalBelowTen() throws Exception {
        recordTrack();
        GpsChartDlgFragment charts = showGpsCharts(false);
        // 9.54 keeps one decimal as "9.5 km"; 12.4 is at least ten, so it is rounded to "12 km".
        assertEquals("9.5 km", charts.formatDist(9.54));
        assertEquals("12 km", charts.formatDist(12.4));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
