/*
 * Records four fixes into a fresh Tracking singleton and checks the log file and Trip returned by
 * stopTracking and saveTracking. record() starts tracking, then adds fixes 10 s apart, each
 * stepDegrees further north and 1 m higher. Stopping writes a KML log that is read back and
 * measured. Saving writes a GPX log and leaves tracking running.
 */
package com.nornerex.core.dbtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.nornerex.core.data.Trip;
import com.nornerex.core.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** Tracking stores fixes and turns them into a KML or GPX log and a trip. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Tracking tracking;

    @Before
    public void newTracking() throws Exception {
        // Resetting the static instance gives each test an empty track.
        Field instance = Tracking.class.getDeclaredField("tracking");
        instance.setAccessible(true);
        instance.set(null, null);
        tracking = Tracking.getInstance(context);
    }

    /**
     * Each step is stepDegrees × about 111195 m: 0.001 gives about 111 m, and three steps give
     * about 333 m.
     */
    private void record(double stepDegrees) {
        tracking.startTracking();
        for (int i = 0; i < 4; i++) {
            Location location = new Location("gps");
            location.setLatitude(52.5 + i * stepDegrees);
            location.setLongitude(13.4);
            location.setAltitude(30 + i);
            location.setTime(1_700_000_000_000L + i * 10_000L);
            tracking.addPoint(location);
        }
    }

    @Test
    public void stopWritesKmlLogAndTrip() throws Exception {
        record(0.001);
        Trip trip = tracking.stopTracking("kml", true);

        File log = new File(tracking.getTrackFolder(), trip.getTrackName());
        assertTrue(log.exists());
        // The KML read back holds four coordinates, one for each added fix.
        assertEquals(4, Utils.kmlString2Lllh(Utils.readKml(log.getPath(), null)[0]).size());
        // three steps of 0.001° latitude, 111 m each
        assertEquals(333, trip.traveledDistance, 2);
    }

    @Test
    public void stepsUnderAMetreAddUp() {
        // three steps of 0.000008° latitude, 0.89 m each
        record(0.000008);
        // 3 × 0.89 m is about 2.7 m; the delta of 1 accepts 1 to 3 m, so steps under a metre are
        // summed and not dropped.
        assertEquals(2, tracking.stopTracking("kml", true).traveledDistance, 1);
    }

    @Test
    public void saveKeepsTrackingAndWritesGpx() throws Exception {
        record(0.001);
        Trip trip = tracking.saveTracking(com.nornerex.core.data.LOGTYPE.gpx, true);

        assertTrue(tracking.isTracking());
        assertTrue(trip.getTrackName().endsWith(".gpx"));
        assertEquals(4, new GenerateGPX().readGpxFile(new File(tracking.getTrackFolder(), trip.getTrackName())).size());
    }
}
