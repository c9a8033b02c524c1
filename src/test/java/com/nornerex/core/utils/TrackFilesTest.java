/*
 * Writes a three-point route as KML and as GPX, a timed two-point track as GPX, and a trip as
 * JSON. Each is then read back through the app's own readers and compared with what was written.
 * Route points must match within 1e-5 degrees and their heights within 0.5 m.
 */
package com.nornerex.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.nornerex.core.data.Gpx;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.RouteGeoPointH;
import com.nornerex.core.data.Trip;
import com.nornerex.core.dbtracking.GenerateGPX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** Routes and tracks written as KML and GPX and read back; trips kept as JSON. */
@RunWith(RobolectricTestRunner.class)
public class TrackFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds new objects on every call, so a writer that changed the list it was given cannot
     * change the expected values.
     */
    private static List<RouteGeoPointH> route() {
        return Arrays.asList(new RouteGeoPointH(52.5, 13.4, 34), new RouteGeoPointH(52.51, 13.41, 40),
                new RouteGeoPointH(52.52, 13.43, 38));
    }

    private static void assertSamePoints(List<RouteGeoPointH> expected, List<LatLongH> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).getLatitude(), actual.get(i).latitude, 1e-5);
            assertEquals(expected.get(i).getLongitude(), actual.get(i).longitude, 1e-5);
            // Half a metre of tolerance lets a written altitude be rounded to whole metres.
            assertEquals(expected.get(i).h, actual.get(i).h, 0.5);
        }
    }

    @Test
    public void kmlRouteWithInstructionsIsReadBack() throws Exception {
        String instructions = "[{\"instruction.name\":\"Nordstraße\",\"instruction.sign\":2}]";
        // The instructions go in as a JSON string containing a non-ASCII street name, and must
        // come back unchanged.
        Utils.write2Kml(route(), "tour.kml", context.getFilesDir().getPath(), instructions);

        // readKml returns the coordinate text at index 0 and the instruction string at index 1.
        String[] kml = Utils.readKml(new File(context.getFilesDir(), "tour.kml").getPath(), null);
        assertSamePoints(route(), Utils.kmlString2Lllh(kml[0]));
        assertEquals(instructions, kml[1]);
    }

    @Test
    public void gpxRouteIsReadBack() throws Exception {
        // The space and the ampersand in the file name check that a name needing escaping breaks
        // neither writing nor reading.
        File file = new File(context.getFilesDir(), "Berg & Tal.gpx");
        new Gpx().writeGeoPoints(file, route(), 1);
        assertSamePoints(route(), Utils.readGpx(file.getPath(), null));
    }

    @Test
    public void gpxTrackIsReadBack() throws Exception {
        File file = new File(context.getCacheDir(), "trk.gpx");
        List<LatLongH> llhs = new ArrayList<>();
        llhs.add(new LatLongH(52.5, 13.4, 30, 1_700_000_000_000L));
        llhs.add(new LatLongH(52.501, 13.401, 31, 1_700_000_060_000L));
        TimeZone zone = TimeZone.getDefault();
        // The zone is switched only around the write and restored in finally, so later tests see
        // the original default even if writing throws.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            new GenerateGPX().writeGpxFile(llhs, file);
        } finally {
            TimeZone.setDefault(zone);
        }
        // times are written in UTC whatever the phone's time zone
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("<time>2023-11-14T22:13:20Z</time>"));

        List<Location> read = new GenerateGPX().readGpxFile(file);
        assertEquals(2, read.size());
        assertEquals(52.501, read.get(1).getLatitude(), 1e-6);
        // The timestamps are 60 s apart, and reading keeps that gap in milliseconds.
        assertEquals(60_000, read.get(1).getTime() - read.get(0).getTime());
    }

    @Test
    public void tripKeepsItsValuesAsJson() throws Exception {
        Trip trip = new Trip("Morning ride", 12345, 3_660_000L, 1_700_000_000_000L, true,
                "trk_1.kml", "n52e013", "[{\"latitude\":52.5,\"longitude\":13.4,\"altitude\":30,\"time\":1}]");
        Trip read = new Trip(trip.toJson());
        assertEquals("Morning ride", read.getDescription());
        assertEquals(trip.getTraveledDistance(), read.getTraveledDistance());
        // 3_660_000 ms is 61 minutes, formatted as hours and minutes: "1:01".
        assertEquals("1:01", Utils.formatTime(3_660_000L));
        assertEquals("n52e013", read.getMapName());
        // The last argument holds one point as JSON, so the list read back has one entry.
        assertEquals(1, read.getListLlh().size());
        assertTrue(read.getEndTimeMilliSec() > read.getStartTimeMilliSec());
    }
}
