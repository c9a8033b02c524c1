/*
 * Drives BluetoothGpsReceiver with three JSON fixes and then a stop intent, and collects every
 * local broadcast sent on the LocationUpdatesService action names. The Tracking singleton is reset
 * first, so the point count covers only this test's fixes. The requesting-updates flag is switched
 * on before any fix is sent. After the fixes, the third broadcast is checked for distance and
 * traveled time; after the stop, the fourth broadcast must close the track and name a track file
 * that exists.
 */
package com.nornerex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nornerex.core.dbtracking.Tracking;
import com.nornerex.core.utils.LocationUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** An external GPS sends its fixes as JSON to the manifest receiver. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGpsReceiverTest {
    /**
     * Both listened actions are built from this prefix, so the receiver's broadcasts must use it
     * to reach received.
     */
    private static final String PREFIX = "com.nornerex.core.LocationUpdatesService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents in arrival order: indices 0 to 2 are the three fixes and index 3 is the close
     * message.
     */
    private final List<Intent> received = new ArrayList<>();

    /** As on a device, the manifest receiver gets a new instance for each broadcast. */
    private void send(Intent intent) {
        new BluetoothGpsReceiver().onReceive(app, intent);
        // Local broadcasts are delivered on the main looper, so idling it puts them into received
        // before the assertions read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jsonFixesAreBroadcastAndTrackedAndStopClosesTheTrip() throws Exception {
        // Clears the static singleton by reflection, so Tracking.getInstance below builds a fresh
        // instance with no points.
        Field instance = Tracking.class.getDeclaredField("tracking");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast");
        filter.addAction(PREFIX + "close.track");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        LocationUtils.setRequestingLocationUpdates(app, true);

        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // Each fix is 0.001° of latitude, about 111 m, north of the one before and 5000 ms
            // later, so the third fix is about 222 m and 10 s from the first.
            JSONObject fix = new JSONObject().put("latitude", 52.5 + i * 0.001).put("longitude", 13.4)
                    .put("altitude", 40).put("speed", 5.5).put("time", now + i * 5000L).put("bearing", 0);
            send(new Intent().putExtra("data", fix.toString()));
        }

        assertEquals(3, received.size());
        // 0.002° × 111195 m is about 222.4 m, and the delta of 2 allows for rounding to whole
        // metres.
        assertEquals(222, received.get(2).getIntExtra("extra.gDistM", 0), 2);
        long traveled = received.get(2).getLongExtra("extra.TraveledTime", 0);
        // from the start of the track to the last fix, 10 s after the first one
        assertTrue(traveled > 5000 && traveled <= 10_000);
        assertEquals(3, Tracking.getInstance(app).getTotalPoints());

        // A stop extra with no data ends the trip instead of adding a fix.
        send(new Intent().putExtra("stop", true));
        Intent close = received.get(3);
        assertEquals(PREFIX + "close.track", close.getAction());
        assertEquals(3, close.getIntExtra("extra.totalPoints", 0));
        assertEquals(222, close.getIntExtra("extra.gDistM", 0), 2);
        assertTrue(new File(app.getFilesDir(), "gpstracks/" + close.getStringExtra("extra.trackName")).exists());
    }
}
