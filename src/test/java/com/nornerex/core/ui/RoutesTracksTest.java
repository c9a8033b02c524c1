/*
 * Exercises the tracks tab of RoutesMainActivity, opened as the third tab, against GPS logs in the
 * gpstracks folder and the app's running Tracking log. One test removes a track and displays the
 * merged rest, reading the merged KML from the result intent. The other feeds points into
 * Tracking, saves them as KML and as GPX through the GPS log menu, and checks the files, the list
 * and the alert. Tracking's static field is cleared before each test so a log from one test does
 * not reach the next.
 */
package com.nornerex.core.ui;

import static com.nornerex.core.ui.RoutesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.nornerex.core.R;
import com.nornerex.core.data.Gpx;
import com.nornerex.core.data.RouteGeoPointH;
import com.nornerex.core.dbtracking.GenerateGPX;
import com.nornerex.core.dbtracking.Tracking;
import com.nornerex.core.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Tracks tab (FragmentLoadTracks) of RoutesMainActivity: GPS logs, merge, remove, save the running log. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTracksTest {
    /**
     * Two points, so a merge of two tracks yields four.
     */
    private static final List<RouteGeoPointH> TRACK = Arrays.asList(new RouteGeoPointH(47.3, 8.5, 400),
            new RouteGeoPointH(47.31, 8.51, 450));

    @Before
    public void noTrackingYet() {
        // Cleared by reflection before every test, since the field is static and outlives a single
        // test.
        ReflectionHelpers.setStaticField(Tracking.class, "tracking", null);
    }

    /**
     * Selecting tab index 2 and idling lets the tracks fragment attach before its list is looked
     * up.
     */
    private static ListView openTracks(RoutesMainActivity a) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        return tab(a).findViewById(R.id.routes_list);
    }

    private static View tab(RoutesMainActivity a) {
        return a.findViewById(R.id.fragment_tracks_container);
    }

    @Test
    public void displayMergesTheChosenTracksAndRemoveDeletes() throws Exception {
        new Gpx().writeGeoPoints(new File(tracksDir(), "trk_20240101_1000.gpx"), TRACK, 1);
        Utils.write2Kml(TRACK, "trk_20240102_1000.kml", tracksDir().getPath(), null);
        Utils.write2Kml(TRACK, "trk_20240103_1000.kml", tracksDir().getPath(), null);
        RoutesMainActivity a = startRoutes();
        ListView list = openTracks(a);
        // Both .gpx and .kml logs are listed.
        assertEquals(3, list.getAdapter().getCount());

        // Row 2 is the trk_20240103 track, as the deleted file shows.
        clickRow(list, 2);
        tab(a).findViewById(R.id.but_remove).performClick();
        assertFalse(new File(tracksDir(), "trk_20240103_1000.kml").exists());
        assertEquals(2, list.getAdapter().getCount());

        tab(a).findViewById(R.id.but_select_all).performClick();
        tab(a).findViewById(R.id.but_display).performClick();
        waitFor(a::isFinishing);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("trk_20240102_1000.kml", result.getStringExtra("route.name"));
        // Both remaining two-point tracks are merged into one route of 4 points, named after the
        // KML track.
        assertEquals(4, Utils.kmlString2Lllh(result.getStringExtra("route.kmlstring")).size());
    }

    @Test
    public void savesTheRunningGpsLogAsKmlAndGpxAndKeepsTheCheckedTracks() throws Exception {
        Tracking tracking = Tracking.getInstance(context());
        tracking.startTracking();
        for (int i = 0; i < 3; i++) {
            Location location = new Location("gps");
            location.setLatitude(47.3 + i * 0.001);
            location.setLongitude(8.5);
            location.setAltitude(400 + i);
            // Points are 10 seconds and 0.001 degrees of latitude apart, three in all.
            location.setTime(1_700_000_000_000L + i * 10_000L);
            tracking.addPoint(location);
        }
        Utils.write2Kml(TRACK, "trk_20240101_1000.kml", tracksDir().getPath(), null);
        RoutesMainActivity a = startRoutes();
        ListView list = openTracks(a);
        // a long press checks every row, the GPS log menu stays at hand
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);

        View menu = tab(a).findViewById(R.id.but_gpslog_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performClick();
        clickMenu(R.id.menu_save_gpslog_kml);
        menu.performClick();
        clickMenu(R.id.menu_save_gpslog_gpx);

        // The trk_20240101 file written before the save is filtered out so only the saved KML log
        // is read; each saved file must hold the three logged points.
        File[] kml = tracksDir().listFiles((dir, name) -> name.matches("trk_\\d{8}_\\d{4}\\.kml") && !name.startsWith("trk_20240101"));
        File[] gpx = tracksDir().listFiles((dir, name) -> name.matches("trk_\\d{8}_\\d{4}\\.gpx"));
        assertEquals(3, Utils.kmlString2Lllh(Utils.readKml(kml[0].getPath(), null)[0]).size());
        assertEquals(3, new GenerateGPX().readGpxFile(gpx[0]).size());
        assertTrue(new File(tracksDir(), "trk_20240101_1000.kml").exists());
        // The checked older track is kept and the two saved logs join it, giving three rows.
        assertEquals(3, list.getAdapter().getCount());
        DialogFragment alert = (DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag(FragmentLoadTracks.class.getSimpleName()).getChildFragmentManager()
                .findFragmentByTag("BopfAlert");
        String message = ((TextView) alert.getDialog().findViewById(R.id.text_msg)).getText().toString();
        // The alert reports the last save, so it names the GPX file.
        assertTrue(message, message.startsWith("Saved to " + gpx[0].getName()));
    }
}
