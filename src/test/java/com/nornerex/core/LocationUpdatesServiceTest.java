/*
 * Binds LocationUpdatesService as a map screen does, feeds GPS fixes through Robolectric's
 * ShadowLocationManager, and records every local broadcast on the service's broadcast, failure and
 * close-track actions. Setup resets the Tracking singleton and grants fine location before each
 * test. The tests follow fixes to broadcasts and stored points, the foreground notification after
 * unbinding and the chart screen it opens, the closing broadcast on removal, the failure sent when
 * GPS is off, and a track ended by switching updates off during a run.
 */
package com.nornerex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.nornerex.core.dbtracking.Tracking;
import com.nornerex.core.utils.LocationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The location service the maps bind: GPS fixes to broadcasts and the track, stop to the trip. */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdatesServiceTest {
    private static final String PREFIX = "com.nornerex.core.LocationUpdatesService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final long now = System.currentTimeMillis();
    /**
     * simulateLocation delivers a fix to registered listeners, and setProviderEnabled switches GPS
     * off in the failure test.
     */
    private ShadowLocationManager gps;

    @Before
    public void setUp() throws Exception {
        Field instance = Tracking.class.getDeclaredField("tracking");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf(app.getSystemService(LocationManager.class));
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast");
        filter.addAction(PREFIX + "location.failed");
        filter.addAction(PREFIX + "close.track");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** A fix metresNorth north of the start, i·5 s after the first. */
    private Location fix(double metresNorth, int i) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // 111195 m per degree of latitude (Earth's mean radius × π/180), so fix(111, 1) lies
        // 0.000998° north of the start.
        location.setLatitude(52.5 + metresNorth / 111_195);
        location.setLongitude(13.4);
        location.setAltitude(30);
        location.setTime(now + i * 5000L);
        // Elapsed realtime also steps 5 s per index, in step with the wall-clock time.
        location.setElapsedRealtimeNanos(i * 5_000_000_000L);
        return location;
    }

    private void give(Location... fixes) {
        for (Location location : fixes) {
            gps.simulateLocation(location);
        }
        // A single idle after all the fixes delivers the broadcasts they queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bound as Map2dActivity binds it, then updates requested on connection. */
    private LocationUpdatesService bind(ServiceController<LocationUpdatesService> controller) {
        // Calls onBind directly and unwraps LocalBinder to reach the service, as a bound client
        // would.
        return ((LocationUpdatesService.LocalBinder) controller.get().onBind(new Intent(app, LocationUpdatesService.class))).getService();
    }

    @Test
    public void fixesAreBroadcastAndTrackedAndStopClosesTheTrip() {
        // Fixes carry 30 m altitude and the broadcast location reports 20 m, so this -10 is added
        // to the altitude.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.pref_gps_key), -10).apply();
        ServiceController<LocationUpdatesService> controller = Robolectric.buildService(LocationUpdatesService.class).create();
        LocationUpdatesService service = bind(controller);

        assertTrue(service.requestLocationUpdates());
        // requestLocationUpdates also starts the service, so it can outlive the binding.
        assertEquals(LocationUpdatesService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Fixes 0, 111 and 222 m north of the start, 5 s apart.
        give(fix(0, 0), fix(111, 1), fix(222, 2));

        assertEquals(3, received.size());
        Intent last = received.get(2);
        assertEquals(222, last.getIntExtra("extra.gDistM", 0), 2);
        long traveled = last.getLongExtra("extra.TraveledTime", 0);
        // from the start of the track to the last fix, 10 s after the first one
        assertTrue(traveled > 5000 && traveled <= 10_000);
        Location location = last.getParcelableExtra(PREFIX + "location");
        assertEquals(20, location.getAltitude(), 0.01);
        assertEquals(3, Tracking.getInstance(app).getTotalPoints());

        // the screen goes: recording goes on in the foreground
        controller.get().onUnbind(new Intent());
        // Once unbound while updates are on, the service runs in the foreground with a
        // notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // a tap on it opens the GPS chart screen on the running track; closing the chart closes it
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        ActivityGpsChart chartScreen = Robolectric.buildActivity(ActivityGpsChart.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        com.nornerex.core.ui.GpsChartDlgFragment chart = (com.nornerex.core.ui.GpsChartDlgFragment)
                chartScreen.getSupportFragmentManager().findFragmentByTag("GpsChartDlgFragment");
        // the speed chart of the 222 m recorded so far
        assertEquals(app.getString(R.string.altititle, "0.2 km"),
                ((android.widget.TextView) chart.requireView().findViewById(R.id.textdistance)).getText().toString());
        // Dismissing the dialog finishes the activity that hosts it.
        chart.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chartScreen.isFinishing());

        // The fourth broadcast closes the track with three points and about 222 m; the flag is
        // cleared and the service stops itself.
        service.removeLocationUpdates();
        shadowOf(Looper.getMainLooper()).idle();
        Intent close = received.get(3);
        assertEquals(PREFIX + "close.track", close.getAction());
        assertEquals(3, close.getIntExtra("extra.totalPoints", 0));
        assertEquals(222, close.getIntExtra("extra.gDistM", 0), 2);
        assertTrue(close.getStringExtra("extra.listLlhJson").length() > 0);
        assertTrue(new File(app.getFilesDir(), "gpstracks/" + close.getStringExtra("extra.trackName")).exists());
        assertFalse(LocationUtils.requestingLocationUpdates(app));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void gpsSwitchedOffSendsTheFailure() {
        // GPS is disabled before the request, so the first broadcast is the failure.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationUpdatesService service = bind(Robolectric.buildService(LocationUpdatesService.class).create());

        service.requestLocationUpdates();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PREFIX + "location.failed", received.get(0).getAction());
    }

    @Test
    public void nearFixIsNotStoredAndUpdatesSwitchedOffEndTheTrack() {
        LocationUpdatesService service = bind(Robolectric.buildService(LocationUpdatesService.class).create());
        service.requestLocationUpdates();

        // The 5 m fix is broadcast but not stored, giving three broadcasts and two points; the 120
        // m fix is stored.
        give(fix(0, 0), fix(5, 1), fix(120, 2));
        assertEquals(3, received.size());
        assertEquals(2, Tracking.getInstance(app).getTotalPoints());

        // a map screen switches updates off: the next fix closes the track
        LocationUtils.setRequestingLocationUpdates(app, false);
        // The 240 m fix arrives with the flag off and produces only the close broadcast, counting
        // the two stored points.
        give(fix(240, 3));
        assertEquals(4, received.size());
        assertEquals(PREFIX + "close.track", received.get(3).getAction());
        assertEquals(2, received.get(3).getIntExtra("extra.totalPoints", 0));
        assertFalse(Tracking.getInstance(app).isTracking());

        // switched on again while the service lives: the new track starts at distance 0
        service.requestLocationUpdates();
        // The 600 m fix is the first point of the new track, hence a distance of 0.
        give(fix(600, 4));
        assertEquals(0, received.get(4).getIntExtra("extra.gDistM", -1));
    }
}
