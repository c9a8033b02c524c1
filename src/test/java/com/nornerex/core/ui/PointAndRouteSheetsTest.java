/*
 * Drives the map's point and route sheets and dialogs inside a Robolectric-hosted
 * AppCompatActivity, clicking their views and recording every callback into the shared answers
 * list, which each test compares with the whole expected sequence. Sheets are shown through the
 * activity's fragment manager or directly, and the main looper is idled after each show and click
 * so that views exist and dismissals have run before assertions. Helpers build argument bundles
 * under the string keys the sheets read, write a flat DEM tile for the altitude lookup, and build
 * a straight rising route for the save test. Within a test answers keeps growing unless cleared,
 * so loops clear it before opening each fresh sheet.
 */
package com.nornerex.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.nornerex.core.R;
import com.nornerex.core.data.HmapPoiCats;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The sheets a tap on a map point or a route opens, each shown as the 2D map shows it. */
@RunWith(RobolectricTestRunner.class)
public class PointAndRouteSheetsTest {
    /**
     * Rebuilt before every test by host, so no fragment survives from an earlier test.
     */
    private AppCompatActivity activity;
    /**
     * Callbacks append here in call order, and assertions compare the whole list, so an extra or
     * reordered callback fails a test.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void host() {
        // setup() drives the activity through create, start and resume, so fragment transactions
        // from show() can commit.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private void idle() {
        // Runs the tasks posted to the main thread; showing and dismissing a dialog fragment are
        // posted transactions, so without this requireView would fail and isAdded would still be
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A DEM tile whose every sample is the given height. */
    static void writeHgt(File file, int height) throws IOException {
        // Creates the dem folder under the files dir if needed; the result is ignored because an
        // existing folder is fine.
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // 1201 rows of 1201 samples, each written as a big-endian 16-bit short; since every
            // sample is equal, any lookup inside the tile gives the same height.
            for (int i = 0; i < 1201 * 1201; i++) {
                out.writeShort(height);
            }
        }
    }

    @Test
    public void addPlacemarkPassesNameAndPickedCategory() {
        DlgFragmentAddPlaceMark dlg = new DlgFragmentAddPlaceMark();
        // The callback appends the name, then the category, so answers ends as [name, key].
        dlg.setCallBacks((name, cat) -> answers.addAll(Arrays.asList(name, cat)));
        dlg.show(activity.getSupportFragmentManager(), DlgFragmentAddPlaceMark.class.getSimpleName());
        idle();
        View root = dlg.requireView();
        ((EditText) root.findViewById(R.id.poi_name)).setText("Hut");
        ListView cats = root.findViewById(R.id.cat_list);
        // Done stays invisible until a category row has been picked.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.but_done).getVisibility());
        shadowOf(cats).performItemClick(2);
        root.findViewById(R.id.but_done).performClick();
        idle();

        // The expected key is the third key of HmapPoiCats, matching the clicked row index 2,
        // which relies on the list showing categories in key-iteration order.
        String key = new ArrayList<>(new HmapPoiCats(activity).keySet()).get(2);
        assertEquals(Arrays.asList("Hut", key), answers);
        // Done also dismisses the dialog.
        assertFalse(dlg.isAdded());
    }

    /**
     * Opens the point sheet at 52.25°, 10.5° with the start already set and the stop not set; an
     * altitude of 0 makes the sheet look the height up and report it through elevationCorrected,
     * while a non-zero altitude is used as given.
     */
    private BotDlgPlacemarkMenu showPointMenu(int altitude) {
        BotDlgPlacemarkMenu menu = new BotDlgPlacemarkMenu();
        Bundle args = new Bundle();
        args.putString("arg.poi.name", "");
        args.putDouble("arg.poi.latitude", 52.25);
        args.putDouble("arg.poi.longitude", 10.5);
        args.putInt("arg.poi.altitude", altitude);
        args.putBoolean("arg.poi.addstop", true);
        args.putInt("arg.poi.drawable.id", -1);
        args.putBoolean("arg.poi.add.placemark", true);
        args.putBoolean("arg.poi.start.set", true);
        args.putBoolean("arg.poi.stop.set", false);
        menu.setArguments(args);
        menu.setInfaPlaceMark(new BotDlgPlacemarkMenu.InfaPlaceMark() {
            @Override
            public void selected(int id, String name, double lat, double lon, int alti) {
                // Records the clicked view id and then the altitude, so each click yields [id,
                // altitude].
                answers.add(id);
                answers.add(alti);
            }

            @Override
            public void elevationCorrected(int alti) {
                // Prefixed text keeps this answer apart from the int answers of selected.
                answers.add("elevation " + alti);
            }

            @Override
            public void dismiss() {
            }
        });
        menu.show(activity.getSupportFragmentManager(), BotDlgPlacemarkMenu.class.getSimpleName());
        idle();
        return menu;
    }

    @Test
    public void pointMenuLooksUpAltitudeAndReportsEachButton() throws IOException {
        // N52E010 is the tile holding the point 52.25°, 10.5°, placed under the files dir where
        // the sheet reads DEM tiles.
        writeHgt(new File(activity.getFilesDir(), "almimaps_smalltiles/dem/N52E010.hgt"), 123);
        BotDlgPlacemarkMenu menu = showPointMenu(0);
        // With altitude 0 the lookup has already reported the tile's 123 m before any button is
        // clicked.
        assertEquals(Arrays.asList("elevation 123"), answers);
        View root = menu.requireView();
        // The title shows both coordinates to four decimals, then ▲ and the looked-up height in
        // metres.
        assertEquals(activity.getString(R.string.lat_) + "52.2500° " + activity.getString(R.string.lon_) + "10.5000° ▲123m",
                ((TextView) root.findViewById(R.id.placemark_name)).getText().toString());
        // Because start is set in the arguments, its label ends with a checkmark.
        assertTrue(((TextView) root.findViewById(R.id.placemark_route_start)).getText().toString()
                .endsWith(activity.getString(R.string.uc_checkmark)));
        // performClick still fires on a GONE view, so the loop below can still check this button's
        // callback.
        assertEquals(View.GONE, root.findViewById(R.id.placemark_remove).getVisibility());

        int[] ids = {R.id.placemark_route_start, R.id.placemark_route_stop, R.id.placemark_route_add_stop,
                R.id.placemark_remove, R.id.placemark_add, R.id.create_roundcourse};
        // Each click dismisses the sheet, so every button gets a fresh one; altitude 500 is
        // non-zero, so no elevation answer mixes in and each click gives exactly [id, 500].
        for (int id : ids) {
            answers.clear();
            menu = showPointMenu(500);
            menu.requireView().findViewById(id).performClick();
            idle();
            assertEquals(Arrays.asList(id, 500), answers);
            assertFalse(menu.isAdded());
        }
    }

    /**
     * The title joins name and distance as "tour 12.0km", and follow starts off.
     */
    private BotDlgRouteMenu showRouteMenu() {
        BotDlgRouteMenu menu = new BotDlgRouteMenu();
        Bundle args = new Bundle();
        args.putString("arg.route.name", "tour");
        args.putBoolean("arg.route.enable.recalc", true);
        args.putString("arg.route.distance", "12.0km");
        args.putBoolean("arg.route.follow", false);
        menu.setArguments(args);
        menu.setInfaRoute(new BotDlgRouteMenu.InfaRoute() {
            @Override
            public void selected(int selected) {
                answers.add(selected);
            }

            @Override
            public void setFollow(boolean follow) {
                answers.add("follow " + follow);
            }

            @Override
            public void dismiss() {
            }
        });
        menu.show(activity.getSupportFragmentManager(), BotDlgRouteMenu.class.getSimpleName());
        idle();
        return menu;
    }

    @Test
    public void routeMenuReportsEachItemAndTogglesFollow() {
        BotDlgRouteMenu menu = showRouteMenu();
        assertEquals("tour 12.0km", ((TextView) menu.requireView().findViewById(R.id.routename)).getText().toString());
        // Two clicks toggle follow on and then off; unlike the menu items, follow leaves the sheet
        // open.
        menu.requireView().findViewById(R.id.route_follow).performClick();
        menu.requireView().findViewById(R.id.route_follow).performClick();
        idle();
        assertEquals(Arrays.asList("follow true", "follow false"), answers);
        assertTrue(menu.isAdded());

        int[] ids = {R.id.menu_remove, R.id.menu_save, R.id.menu_reverse, R.id.menu_gradient,
                R.id.menu_elevation_chart, R.id.menu_recalc};
        // Each item dismisses the sheet, so each gets a fresh sheet and must report only its own
        // id.
        for (int id : ids) {
            answers.clear();
            menu = showRouteMenu();
            menu.requireView().findViewById(id).performClick();
            idle();
            assertEquals(Arrays.asList(id), answers);
            assertFalse(menu.isAdded());
        }
    }

    /** Points 0.001° (111 m) apart northwards, each 10 m higher, from 100 m. */
    private static ArrayList<LatLongH> route(int segments) {
        // segments + 1 points, so route(10) has 11 points ending at 100 + 10·10 = 200 m, both of
        // which the save test checks.
        ArrayList<LatLongH> route = new ArrayList<>();
        for (int i = 0; i <= segments; i++) {
            route.add(new LatLongH(52.0 + i * 0.001, 10.0, 100 + i * 10));
        }
        return route;
    }

    /**
     * Saves route(10) as KML text under the picked format and name and presses the positive
     * button; the callback gets the file name with its extension.
     */
    private void saveRouteAs(int formatButton, String name) {
        File folder = new File(activity.getFilesDir(), "routes");
        // The folder must exist before the dialog writes into it; on the second call it already
        // exists and mkdir just returns false.
        folder.mkdir();
        DlgFragmentSaveRoute dlg = new DlgFragmentSaveRoute();
        Bundle args = new Bundle();
        args.putString("extra.kmlString", Utils.llhToKmlString(route(10), "route_a", null));
        args.putString("extra.routeName", "route_a");
        args.putString("extra.routeFolder", folder.getPath());
        args.putBoolean("extra.b.bike", true);
        dlg.setArguments(args);
        dlg.setInfaSaveRoute(new DlgFragmentSaveRoute.InfaSaveRoute() {
            @Override
            public void save(String fileName) {
                answers.add(fileName);
            }

            @Override
            public void createPreview(String routeName) {
                answers.add("preview " + routeName);
            }
        });
        dlg.show(activity.getSupportFragmentManager(), "SaveRoute");
        idle();
        View root = dlg.requireView();
        root.findViewById(formatButton).performClick();
        ((EditText) root.findViewById(R.id.tv_routename)).setText(name);
        root.findViewById(R.id.positive_button).performClick();
        idle();
    }

    @Test
    public void saveRouteWritesKmlOrGpxIntoTheRouteFolder() throws Exception {
        // The same name saved in two formats gives two separate files, reported in that order.
        saveRouteAs(R.id.rb_kml, "Harz");
        saveRouteAs(R.id.rb_gpx, "Harz");
        assertEquals(Arrays.asList("Harz.kml", "Harz.gpx"), answers);

        File folder = new File(activity.getFilesDir(), "routes");
        // readKml returns an array whose first element is the KML text.
        String kml = Utils.readKml(new File(folder, "Harz.kml").getPath(), null)[0];
        assertEquals(11, Utils.kmlString2Lllh(kml).size());
        // The eleventh point is the last one, 100 + 10·10 = 200 m.
        assertEquals(200, Utils.kmlString2Lllh(kml).get(10).h, 0);
        assertEquals(11, Utils.readGpx(new File(folder, "Harz.gpx").getPath(), null).size());
    }

    @Test
    public void recalcWritesMotionAndAsksForSegmentsByLength() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Segment counts grow with route length: 10 km gives 5, 15 km and 20 km give 6, and one
        // metre over 20 km gives 7.
        int[] expected = {5, 6, 6, 7};
        double[] lengths = {10000, 15000, 20000, 20001};
        for (int i = 0; i < lengths.length; i++) {
            BotDlgRecalcRoute dlg = new BotDlgRecalcRoute(activity, "n52e010", true, lengths[i]);
            // answers is never cleared in this loop, so the i-th answer belongs to the i-th
            // length.
            dlg.setInfaRecalcRoute(segments -> answers.add(segments));
            dlg.show();
            idle();
            // Picking car fast before recalculating stores vehicle "2" and weighting "0", checked
            // after the loop.
            dlg.findViewById(R.id.directions_car_fast).performClick();
            dlg.findViewById(R.id.but_recalc).performClick();
            idle();
            // The recalc button reports the count and closes the dialog.
            assertEquals(expected[i], answers.get(i));
            assertFalse(dlg.isShowing());
        }
        assertEquals("2", prefs.getString("setting.vehicle", null));
        assertEquals("0", prefs.getString("setting.weighting", null));

        // a country map offers car fast and airplane only; the stored airplane is preselected
        prefs.edit().putString("setting.vehicle", "3").apply();
        BotDlgRecalcRoute dlg = new BotDlgRecalcRoute(activity, "austria", true, 1000);
        dlg.show();
        idle();
        assertEquals(View.GONE, dlg.findViewById(R.id.directions_walk).getVisibility());
        // Stored vehicle "3" is shown as the sixth entry of motion_names.
        assertEquals(activity.getResources().getStringArray(R.array.motion_names)[5],
                ((TextView) dlg.findViewById(R.id.tv_motion)).getText().toString());
    }

    @Test
    public void gradientListsTenSectionsWithDistanceSlopeAndHeight() {
        // few points far apart, as a router gives them: 1.39 km up, then 0.83 km down
        ArrayList<LatLongH> route = new ArrayList<>(Arrays.asList(new LatLongH(52.0, 10.0, 100),
                new LatLongH(52.0125, 10.0, 239), new LatLongH(52.02, 10.0, 156)));
        // true selects kilometres and metres; the false call below gives miles and feet.
        BotDlgRouteGradient dlg = new BotDlgRouteGradient(activity, route, true);
        dlg.show();
        idle();
        // Always ten rows, however few points the route has.
        String[] rows = ((TextView) dlg.findViewById(R.id.tv_gradient)).getText().toString().split("\n");
        assertEquals(10, rows.length);
        // each row a tenth of the route, its end and height interpolated within the segment
        assertEquals(" 0: 0.2km ↗9.9% ▲122m", rows[0]);
        assertEquals(" 5: 1.3km ↗9.9% ▲233m", rows[5]);
        // Section 6 runs from 1.33 km (233 m) over the 239 m top to 1.56 km (222 m): a net 11 m
        // drop over 222 m is 4.9% down.
        assertEquals(" 6: 1.6km ↘4.9% ▲222m", rows[6]);
        assertEquals(" 9: 2.2km ↘9.9% ▲156m", rows[9]);

        Collections.reverse(route);
        dlg = new BotDlgRouteGradient(activity, route, false);
        String first = ((TextView) dlg.findViewById(R.id.tv_gradient)).getText().toString().split("\n")[0];
        // Reversed, the route climbs from 156 m; a tenth, 0.22 km, is 0.14 mi, shown as 0.1mi,
        // ending at 156 + 0.0995·222 ≈ 178 m ≈ 584 ft.
        assertEquals(" 0: 0.1mi ↗9.9% ▲584ft", first);
    }
}
