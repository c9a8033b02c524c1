/*
 * Runs RoutesMainActivity under Robolectric with real files in the app's routes folder and checks
 * two rules. A GPX or KML route file is loaded and handed back in the result intent, while a KML
 * without points shows a failure toast and leaves the screen open. On the previews tab, a JPEG's
 * EXIF description is read as meters and shown in the chosen units, and its user comment is the
 * KML to display. Each test writes its files before startRoutes so the lists are built from them.
 */
package com.nornerex.core.ui;

import static com.nornerex.core.ui.RoutesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.nornerex.core.R;
import com.nornerex.core.data.Gpx;
import com.nornerex.core.data.RouteGeoPointH;
import com.nornerex.core.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/** The rules the Routes screen rests on: loading a GPX/KML route file, and what a preview's EXIF must hold. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutesRulesTest {

    /**
     * Chooses a row of the all-routes tab and presses display; clickRow idles the main looper so
     * the selection is applied before the button is pressed.
     */
    private static void display(RoutesMainActivity a, int row) {
        View tab = a.findViewById(R.id.fragment_allroutes_container);
        clickRow(tab.findViewById(R.id.routes_list), row);
        tab.findViewById(R.id.but_display).performClick();
    }

    @Test
    public void gpxAndKmlRouteFilesLoadAndAFileWithoutPointsFails() throws Exception {
        new Gpx().writeGeoPoints(new File(routesDir(), "Tour.GPX"), Arrays.asList(
                new RouteGeoPointH(47.3, 8.5, 400), new RouteGeoPointH(47.31, 8.51, 450)), 1);
        try (FileWriter empty = new FileWriter(new File(routesDir(), "empty.kml"))) {
            empty.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><Name>empty</Name></Placemark></kml>");
        }
        RoutesMainActivity a = startRoutes();
        // Row 0 is Tour.GPX and row 1 is empty.kml in the list order this test relies on; the
        // upper-case extension must still be accepted.
        display(a, 0);
        waitFor(a::isFinishing);
        Intent result = shadowOf(a).getResultIntent();
        // The route name is the file name without its extension, and both written points come
        // back.
        assertEquals("Tour", result.getStringExtra("route.name"));
        assertEquals(2, Utils.kmlString2Lllh(result.getStringExtra("route.kmlstring")).size());
        // The test expects no instructions extra for a GPX route.
        assertNull(result.getStringExtra("route.instructions"));

        RoutesMainActivity b = startRoutes();
        display(b, 1);
        String failed = "Loading the route " + new File(routesDir(), "empty.kml").getPath() + " failed";
        // Loading finishes later, so the test waits for the toast naming the full path rather than
        // checking at once.
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(b.isFinishing());
    }

    @Test
    public void previewExifGivesTheDistanceInTheChosenUnitsAndTheRouteToDisplay() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("setting.imperial.units", true).commit();
        writePreview("a_hills", "12345", kml("Hills", 47.3));
        writePreview("b_short", "1000", kml("Short", 46));
        writePreview("c_plain", "about 5 km", null);
        RoutesMainActivity a = startRoutes();
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        View tab = a.findViewById(R.id.fragment_previews_container);
        ListView list = tab.findViewById(R.id.routes_list);
        // The previews list fills later, hence the wait for all three JPEGs.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // Traced from the descriptions in meters: 12345 / 1609.344 ≈ 7.67 mi, 1000 / 1609.344 ≈
        // 0.62 mi, and the text about 5 km gives an empty distance.
        String[] distances = {"7.67 mi", "0.62 mi", ""};
        for (int i = 0; i < 3; i++) {
            clickRow(list, i);
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(distances[i], ((TextView) row.findViewById(R.id.preview_routedist)).getText().toString());
        }
        // without the KML in the user comment there is nothing to display
        tab.findViewById(R.id.but_display).performClick();
        assertFalse(a.isFinishing());
    }
}
