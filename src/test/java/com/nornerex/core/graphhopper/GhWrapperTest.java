/*
 * Imports a small OSM extract once per class into a folder named like the app's graph folders,
 * then opens it through GhLoader and GhWrapper. openGraph writes the vehicle and weighting codes
 * to default preferences before building the wrapper, loads the graph, checks that it has 4 nodes,
 * and hands it to the wrapper. Tests check route distance and instruction names, how the setting
 * codes map to encodings, and snapping to the nearest street.
 */
package com.nornerex.core.graphhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.nornerex.core.data.LatLongH;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Routing on a tiny graph that GraphHopper 0.3 imports from test data. */
@RunWith(RobolectricTestRunner.class)
public class GhWrapperTest {
    /**
     * Shared by all tests and set once in importGraph.
     */
    static File graphFolder;

    /** Imports src/test/resources/graph/n52e013.osm into a folder n52e0133d-gh as the app stores it. */
    @BeforeClass
    public static void importGraph() throws Exception {
        graphFolder = new File(Files.createTempDirectory("gh").toFile(), "n52e0133d-gh");
        TestGraphs.importTile("n52e013", graphFolder);
    }

    private GhWrapper openGraph(String vehicle, String weighting) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("setting.vehicle", vehicle).putString("setting.weighting", weighting).commit();
        GhWrapper wrapper = new GhWrapper(context, graphFolder.getPath(), "n52e013");
        // loadInBackground is called directly on the test thread.
        GraphHopper loaded = new GhLoader(context, graphFolder).loadInBackground();
        assertEquals(4, loaded.getGraph().getNodes());
        wrapper.openGraph(loaded, context);
        return wrapper;
    }

    @Test
    public void routesAlongTheStreetsWithInstructions() {
        GhWrapper wrapper = openGraph("1", "1");
        // Setting codes: vehicle "1" is bike and weighting "1" is shortest; vehicle "2" is car and
        // weighting "0" is fastest.
        assertEquals("bike", wrapper.getVehicle_encoding());
        assertEquals("shortest", wrapper.getWeighting_encoding());

        GHResponse response = wrapper.calc(52.5, 13.4, 52.51, 13.42);
        assertNotNull(response);
        // west side up (1112 m) then along Nordstraße (1354 m)
        assertEquals(2465, response.getDistance(), 5);
        // The second instruction follows the street named Nordstraße.
        assertEquals("Nordstraße", response.getInstructions().get(1).getName());
    }

    @Test
    public void vehicleAndWeightingFollowTheSettings() {
        GhWrapper wrapper = openGraph("2", "0");
        assertEquals(2, wrapper.getVehicle());
        assertEquals("car", wrapper.getVehicle_encoding());
        assertEquals("fastest", wrapper.getWeighting_encoding());
        // The vehicle code "3" is read back as 3.
        assertEquals(3, openGraph("3", "1").getVehicle());
    }

    @Test
    public void pointsSnapToTheNearestStreet() {
        GhWrapper wrapper = openGraph("0", "1");
        // A point 0.0004° north of 52.5 (about 44 m) snaps to the street at 52.5, keeping its
        // longitude.
        LatLongH snapped = wrapper.getClosestEdge(52.5004, 13.405);
        assertEquals(52.5, snapped.latitude, 1e-4);
        assertEquals(13.405, snapped.longitude, 1e-4);
    }
}
