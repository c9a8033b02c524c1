/*
 * Drives three panel fragments hosted in a bare AppCompatActivity: PopfGpsValues, PopfSpeedmeter
 * and PopfRouteTracking. Each test sets preferences or arguments, adds the panel with a
 * synchronous commit, feeds it values, clicks or locations, and reads the resulting texts from its
 * views. Callbacks are anonymous implementations that append to answers, so tests check both the
 * order and the content of callback calls by index. The route tests use an 11-point route heading
 * due north, about 1.1 km long, with two instructions.
 */
package com.nornerex.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.R;
import com.nornerex.core.charts.ValueLineChart;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.ui.DlgFragmentListInstructions;
import com.nornerex.core.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The panels under the map: GPS values, speedometer and route tracking. */
@RunWith(RobolectricTestRunner.class)
public class MapPanelsTest {
    private AppCompatActivity activity;
    private SharedPreferences prefs;
    /**
     * Each callback is recorded in call order. Chart requests and routing events are stored as
     * strings; the PlaceMark or the new maximum is stored as given.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void host() {
        // setup() moves the activity through create, start and resume, so fragments can be added
        // at once.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void idle() {
        // Runs the tasks posted to the main looper, so lifecycle steps and view updates finish
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void add(Fragment panel) {
        // commitNow attaches the panel to the content view before returning. The idle call then
        // flushes anything the panel posted.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void gpsValuesShowSpeedAltitudeTimeAndANearPlacemark() {
        PopfGpsValues panel = new PopfGpsValues();
        panel.setCallBacks(new PopfGpsValues.InfaGpsValues() {
            @Override
            public void showGpsChartSpeed() {
                answers.add("speed chart");
            }

            @Override
            public void showGpsChartAlti() {
                answers.add("altitude chart");
            }

            @Override
            public void addPlaceMark(PlaceMark placeMark) {
                answers.add(placeMark);
            }
        });
        add(panel);
        View root = panel.requireView();
        LatLong here = new LatLong(52.0, 10.0);
        // 0.001 degrees of latitude north of here is about 111 m.
        PlaceMark hut = new PlaceMark("Hut", "TOURIST_", new LatLong(52.001, 10.0), activity);

        // 10 m/s, 90 min, 111 m to the placemark
        assertTrue(panel.setValues(123.4, 5_400_000, 10f, hut, here));
        // 10 m/s is 36 km/h. 5_400_000 ms shows as "1:30", and altitude 123.4 rounds to "123"
        // behind the up arrow.
        assertEquals("36", text(root, R.id.fragment_mapspeed));
        assertEquals(activity.getString(R.string.speed_unit_metric), text(root, R.id.fragment_mapspeed1));
        assertEquals("1:30", text(root, R.id.fragment_maptime));
        assertEquals("▲123", text(root, R.id.fragment_mapalti));
        assertEquals("m", text(root, R.id.fragment_mapalti1));
        assertEquals("Hut 111m", text(root, R.id.tv_placemark));

        root.findViewById(R.id.tv_placemark).performClick();
        root.findViewById(R.id.fragment_mapspeed).performClick();
        root.findViewById(R.id.fragment_mapalti).performClick();
        // The first click hands over the placemark itself. The next two request the speed and
        // altitude charts, in click order.
        assertSame(hut, answers.get(0));
        assertEquals(List.of("speed chart", "altitude chart"), answers.subList(1, 3));

        // more than 200 m away: hidden
        PlaceMark far = new PlaceMark("Far", "TOURIST_", new LatLong(52.002, 10.0), activity);
        // At 0.002 degrees, about 222 m, setValues returns false. 59_999 ms is under one minute
        // and shows as "0:00".
        assertFalse(panel.setValues(123.4, 59_999, 10f, far, here));
        assertEquals(View.GONE, root.findViewById(R.id.tv_placemark).getVisibility());
        assertEquals("0:00", text(root, R.id.fragment_maptime));
    }

    @Test
    public void gpsValuesInImperialUnits() {
        // The preference is stored before the panel is created and given values.
        prefs.edit().putBoolean("setting.imperial.units", true).apply();
        PopfGpsValues panel = new PopfGpsValues();
        add(panel);
        panel.setValues(123.4, 3_600_000, 10f);
        View root = panel.requireView();
        // 10 m/s is about 22.37 mph, shown as "22". 123.4 m is about 404.9 ft, shown as "405".
        assertEquals("22", text(root, R.id.fragment_mapspeed));
        assertEquals("▲405", text(root, R.id.fragment_mapalti));
        assertEquals("ft", text(root, R.id.fragment_mapalti1));
        assertEquals("1:00", text(root, R.id.fragment_maptime));
    }

    @Test
    public void speedometerChangesItsMaximumAndBell() {
        // The panel starts with a maximum of 40 in imperial units.
        prefs.edit().putInt("speedmeter.max", 40).putBoolean("setting.imperial.units", true).apply();
        PopfSpeedmeter panel = new PopfSpeedmeter();
        panel.setCallBacks(new PopfSpeedmeter.InfaSpeedMeter() {
            @Override
            public void showGpsChartSpeed() {
                answers.add("speed chart");
            }

            @Override
            public void showGpsChartAlti() {
                answers.add("altitude chart");
            }

            @Override
            public void setMaxSpeed(int newMaxSpeed) {
                answers.add(newMaxSpeed);
            }

            @Override
            public void setmHeight(int height) {
                answers.add("height " + height);
            }
        });
        add(panel);
        View root = panel.requireView();
        // The first callback reports the laid-out height of the speed meter view.
        assertEquals("height " + root.findViewById(R.id.speedMeter).getMeasuredHeight(), answers.get(0));
        assertEquals(activity.getString(R.string.max__, "40"), text(root, R.id.tv_max));

        root.findViewById(R.id.inc_max).performClick();
        root.findViewById(R.id.dec_max).performClick();
        root.findViewById(R.id.dec_max).performClick();
        // 30 is the lowest maximum
        root.findViewById(R.id.dec_max).performClick();
        // Each click moves the maximum by 10 and reports it: up to 50, then down to 40 and 30. The
        // last decrease reports nothing.
        assertEquals(List.of(50, 40, 30), answers.subList(1, 4));
        assertEquals(activity.getString(R.string.max__, "30"), text(root, R.id.tv_max));

        root.findViewById(R.id.bell_indicator).performClick();
        // Clicking the bell stores pref.bell.on as true.
        assertTrue(prefs.getBoolean("pref.bell.on", false));

        panel.setAvgSpeed(12.345);
        panel.setSpeed(25f, "▲120m", "0:42", "5.0km");
        // The average shows with one decimal, so 12.345 becomes "12.3". The altitude and time
        // strings are shown exactly as passed.
        assertEquals("∅ 12.3", text(root, R.id.popup_speedmeter_avg));
        assertEquals("▲120m", text(root, R.id.popup_speedmeter_alti));
        assertEquals("0:42", text(root, R.id.popup_speedmeter_time));
        root.findViewById(R.id.popup_speedmeter_time).performClick();
        // Clicking the time asks for the speed chart. Its landing at index 4 confirms that the
        // blocked decrease added no answer.
        assertEquals("speed chart", answers.get(4));
    }

    private static String tourKml() {
        ArrayList<LatLongH> route = new ArrayList<>();
        for (int i = 0; i <= 10; i++) {
            // Points are 0.001 degrees apart, about 111 m, along longitude 10. Heights rise from
            // 100 to 200 in steps of 10.
            route.add(new LatLongH(52.0 + i * 0.001, 10.0, 100 + i * 10));
        }
        return Utils.llhToKmlString(route, "Tour.GPX", null);
    }

    private PopfRouteTracking trackRoute(String kml) throws Exception {
        ArrayList<String> instructions = new ArrayList<>();
        // Two instructions, at the first and the last route point, are serialized to JSON for the
        // panel's arguments.
        instructions.add(new AlminavInstruction(activity, 0, "Hauptweg", 800, 0, new LatLong(52.0, 10.0)).toJson());
        instructions.add(new AlminavInstruction(activity, 4, "", 0, 800, new LatLong(52.01, 10.0)).toJson());
        Bundle args = new Bundle();
        // The displayed name comes from extra.routeName, and "Tour.GPX" is shown as "tour".
        args.putString("extra.kmlString", kml);
        args.putString("extra.routeName", "Tour.GPX");
        args.putFloat("extra.density", 1f);
        args.putStringArrayList("arg.instruction.strings.list", instructions);
        PopfRouteTracking panel = new PopfRouteTracking();
        panel.setArguments(args);
        panel.setCallBacks(new PopfRouteTracking.InfaRouteTracking() {
            @Override
            public void setMapPosition(LatLong loc) {
                answers.add("map " + loc);
            }

            @Override
            public void routeDeviation(ArrayList<LatLongH> lllh, int ifoc) {
                answers.add("deviation at " + ifoc);
            }

            // Height reports are dropped so they cannot shift the indices checked in answers.
            @Override
            public void setmHeight(int height) {
            }

            @Override
            public void setMapPosition(int ifoc, ArrayList<LatLongH> lllh) {
                answers.add("map point " + ifoc);
            }

            @Override
            public void recalc(ArrayList<LatLongH> lllh, String routeName) {
                answers.add("recalc " + routeName + " " + lllh.size());
            }
        });
        add(panel);
        return panel;
    }

    @Test
    public void routeTrackingFollowsTheLocationAlongTheRoute() throws Exception {
        PopfRouteTracking panel = trackRoute(tourKml());
        View root = panel.requireView();
        ValueLineChart chart = root.findViewById(R.id.valueLineChart);
        // The chart has one value per route point, so 11 values, and the last is 200 m.
        assertEquals("tour", text(root, R.id.routename));
        assertEquals(11, chart.getDataSeries().get(0).getSeries().size());
        assertEquals(200, chart.getDataSeries().get(0).getSeries().get(10).getValue(), 0);
        // nothing focused yet: the whole route is to go
        assertEquals(activity.getString(R.string.to_destination) + " 1.1km", text(root, R.id.tv_msg));

        // on the segment between points 5 and 6: 4 segments of 111 m left after point 6
        panel.processNewLocation(new LatLong(52.0052, 10.0), null, -1);
        // Focus moves to point 6. From there, 4 segments of about 111 m remain, about 0.44 km,
        // shown as "0.4km".
        assertEquals(activity.getString(R.string.to_destination) + " 0.4km", text(root, R.id.tv_msg));
        assertEquals(6, chart.getFocusedPointIndex());
        // every second location is skipped
        panel.processNewLocation(new LatLong(52.0052, 10.02), null, -1);
        // The text is unchanged, showing that this second, shifted location was ignored.
        assertEquals(activity.getString(R.string.to_destination) + " 0.4km", text(root, R.id.tv_msg));

        // the instruction list opens with the current place inserted after the nearest instruction
        root.findViewById(R.id.tv_msg).performClick();
        // Clicking the message opens the instruction list as a child dialog. Idling lets it be
        // added.
        idle();
        DlgFragmentListInstructions list = (DlgFragmentListInstructions) panel.getChildFragmentManager()
                .findFragmentByTag(DlgFragmentListInstructions.class.getSimpleName());
        ListView rows = list.requireView().findViewById(R.id.instructions_list);
        // Two instructions plus the inserted current place give 3 rows.
        assertEquals(3, rows.getAdapter().getCount());
        // The list is measured and laid out so its rows exist as child views before the item
        // click.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        shadowOf(rows).performItemClick(0);
        idle();
        // Row 0 is the Hauptweg instruction. Choosing it shows the instruction with 0 m and moves
        // the map to its point, 52.0/10.0.
        assertEquals(activity.getString(R.string.gh_continue) + " Hauptweg 0m", text(root, R.id.tv_msg));
        assertEquals("map " + new LatLong(52.0, 10.0), answers.get(answers.size() - 1));

        // 1.4 km east of the route: off route, a tap asks for a new route
        panel.processNewLocation(new LatLong(52.005, 10.02), null, -1);
        // The location is sent twice because every second one is skipped. At latitude 52, 0.02
        // degrees of longitude is about 1.4 km.
        panel.processNewLocation(new LatLong(52.005, 10.02), null, -1);
        assertEquals(activity.getString(R.string.route_deviation) + " 1.4km", text(root, R.id.tv_msg));
        root.findViewById(R.id.tv_msg).performClick();
        // The tap reports the deviation at focused point 5. It then asks to recalculate the whole
        // 11-point route named "tour".
        assertEquals(List.of("deviation at 5", "recalc tour 11"), answers.subList(answers.size() - 2, answers.size()));

        // a point picked on the chart moves the map there
        chart.setFocusedPoint(3);
        // Focusing a chart point reports that index. From point 3, 7 segments of about 111 m
        // remain, about 0.78 km, shown as "0.8km".
        assertEquals("map point 3", answers.get(answers.size() - 1));
        assertEquals(activity.getString(R.string.to_destination) + " 0.8km", text(root, R.id.tv_msg));
    }

    @Test
    public void routeTrackingOfAnUnreadableRouteShowsThePanel() throws Exception {
        // This KML has no coordinates and an unescaped ampersand. The panel still opens and shows
        // the name from its arguments.
        View root = trackRoute("<kml><Placemark><name>Berg & Tal</name></Placemark></kml>").requireView();
        assertEquals("tour", text(root, R.id.routename));
    }
}
