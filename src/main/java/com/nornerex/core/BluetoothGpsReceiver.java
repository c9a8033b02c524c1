/*
 * Turns JSON position messages from broadcasts into Location fixes, stores them through the
 * Tracking singleton and rebroadcasts each fix in-process with running distance and elapsed time.
 * onReceive takes the tracking path only while location updates are requested and the stop extra
 * is false; otherwise it calls closeTrack, which stops Tracking and broadcasts the finished trip.
 * addTrackingPoint starts a new track when Tracking is idle and resets the static distance and
 * start-time state, so it must run before distance and time are worked out for a fix.
 */
package com.nornerex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.nornerex.core.data.LOGTYPE;
import com.nornerex.core.data.Trip;
import com.nornerex.core.dbtracking.Tracking;
import com.nornerex.core.utils.LocationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothGpsReceiver extends BroadcastReceiver {

    MyLog myLog = new MyLog(false);

    /**
     * JSON field names read from the data extra. All six are required: a missing one makes
     * getDouble, getLong or getInt throw, and the whole fix is dropped.
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ALTITUDE = "altitude";
    public static final String SPEED = "speed";
    public static final String BEARING = "bearing";
    public static final String TIME = "time";

    /**
     * Previous fix, used only to sum distance. It is kept apart from mLastTrackingLocation, the
     * last point actually stored. Static, as the manifest receiver gets a new instance for each
     * broadcast.
     */
    private static Location mLocation;
    /**
     * Last fix passed to Tracking.addPoint. It is the reference for the 10 m spacing test and
     * moves only when a point is actually stored.
     */
    private static Location mLastTrackingLocation;
    /**
     * Set when the class loads and again whenever a new track starts. Fix times minus this value
     * give the travelled time.
     */
    private static long mGpsStartTime = System.currentTimeMillis();
    /**
     * Running sum of metres between consecutive fixes, counting every fix and not only stored
     * points. It is reset when a new track starts, not in closeTrack, so the close broadcast can
     * still report it.
     */
    private static double gDistM = 0.0;

    @Override
    public void onReceive(Context context, Intent intent) {

        String data = intent.getStringExtra("data");

        boolean bKEY_REQUESTING_LOCATION_UPDATES = LocationUtils.requestingLocationUpdates(context);
        myLog.i("bKEY_REQUESTING_LOCATION_UPDATES " + bKEY_REQUESTING_LOCATION_UPDATES);

        myLog.i("hasExtra stop " + intent.hasExtra("stop"));

        // Defaults to false, so a broadcast without the stop extra keeps tracking while updates
        // are requested.
        boolean bStop = intent.getBooleanExtra("stop", false);

        myLog.i("bStop " + bStop);

        // Every other case goes to closeTrack, including updates no longer being requested. This
        // happens on each such broadcast, not only the first.
        if (!bStop && bKEY_REQUESTING_LOCATION_UPDATES){

            myLog.i(data);

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(data);
                double latitude = jsonObject.getDouble(LATITUDE);
                double longitude = jsonObject.getDouble(LONGITUDE);

                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setAltitude(jsonObject.getDouble(ALTITUDE));
                location.setSpeed((float) jsonObject.getDouble(SPEED));
                location.setTime(jsonObject.getLong(TIME));
                // getInt drops the fraction of a decimal bearing, so 45.7 is stored as 45.
                location.setBearing(jsonObject.getInt(BEARING));

                //send broadcast
                Intent locationBroadcast = new Intent("com.nornerex.core.LocationUpdatesService.broadcast");
                locationBroadcast.putExtra("com.nornerex.core.LocationUpdatesService.location", location);

                // Must come before the distance and time lines. When Tracking is idle, this call
                // starts a track and clears gDistM, mGpsStartTime and mLocation, so the first fix
                // of a track adds no distance.
                addTrackingPoint(location, context);
                // Fix time minus start time, in milliseconds. For example, a fix stamped 1000500
                // against a start of 1000000 gives 500. The start comes from the device clock, the
                // fix time from the message.
                long traveledTimeInMilliSec = jsonObject.getLong(TIME) - mGpsStartTime;

                // Null for the first fix after a reset, so nothing is added for that fix.
                if (mLocation != null) {
                    gDistM += location.distanceTo(mLocation);
                }

                // The cast drops the fraction, so 123.9 m is sent as 123.
                locationBroadcast.putExtra(Const.EXTRA_GDISTM, (int) gDistM);
                locationBroadcast.putExtra(Const.EXTRA_TRAVELEDTIME, traveledTimeInMilliSec);

                // This is a local broadcast: only receivers registered in this process with
                // LocalBroadcastManager for this action get it.
                LocalBroadcastManager.getInstance(context).sendBroadcast(locationBroadcast);
                myLog.i("sendBroadcast");

                // Updated after the broadcast so the next fix measures its distance from this one.
                mLocation = location;

            } catch (JSONException e) {
                // Every field read comes before addTrackingPoint, so a missing or malformed field
                // leaves tracking state untouched. Nothing is stored or broadcast; only the stack
                // trace is printed.
                e.printStackTrace();
            }
        }
        else {
            closeTrack(context);
        }

    }

    private void addTrackingPoint(Location location, Context context) {

        // Starts a track lazily on the first fix handled while Tracking is idle.
        if (!Tracking.getInstance(context.getApplicationContext()).isTracking()) {
            gDistM = 0.0;
            mGpsStartTime = System.currentTimeMillis();
            mLocation = null;
            Tracking.getInstance(context.getApplicationContext()).startTracking();
        }


        long id = 0;
        // Points 10 m or less from the last stored one are skipped. Because a skip does not move
        // the reference, fixes at 8 m and then 16 m from it store only the second.
        if (mLastTrackingLocation != null) {
            double lastTrackingDistM = location.distanceTo(mLastTrackingLocation);
            myLog.i("lastTrackingDistM " + lastTrackingDistM);

            if (lastTrackingDistM > 10) {
                id = Tracking.getInstance(context.getApplicationContext()).addPoint(location);
                mLastTrackingLocation = location;
            }

        } else {
            // With no earlier stored point, the fix is stored unconditionally.
            mLastTrackingLocation = location;
            id = Tracking.getInstance(context.getApplicationContext()).addPoint(location);
        }

        // id stays 0 when the point was skipped.
        myLog.i(id + " " + location.toString());
    }

    public void closeTrack(Context context) {
        // Counted before stopTracking, while the track is still open.
        int totalPoints = Tracking.getInstance(context.getApplicationContext()).getTotalPoints();
        myLog.i("totalPoints " + totalPoints);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing setting reads as false, so metric units are the default.
        boolean bPREF_METRIC = !prefs.getBoolean("setting.imperial.units", false);

        Trip trip = Tracking.getInstance(context.getApplicationContext()).stopTracking(String.valueOf(LOGTYPE.kml), bPREF_METRIC);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        Intent intent = new Intent("com.nornerex.core.LocationUpdatesService.close.track");

        // With no trip the intent is still sent, but without any extras. Receivers must cope with
        // all of them being absent.
        if (trip != null){

            intent.putExtra(Const.EXTRA_TRACKNAME, trip.getTrackName());

            intent.putExtra(Const.EXTRA_GDISTM, (int) gDistM);

            intent.putExtra(Const.EXTRA_STARTTIME, trip.getStartTimeMilliSec());

            // Elapsed time by the device clock from trip start to now, not to the last fix.
            long traveledTimeInMilliSec = System.currentTimeMillis() - trip.getStartTimeMilliSec();
            intent.putExtra(Const.EXTRA_TRAVELEDTIME, traveledTimeInMilliSec);

            intent.putExtra(Const.EXTRA_TOTALPOINTS, totalPoints);

            intent.putExtra(Const.EXTRA_LISTLLHJSON, trip.createJsonStringForLlhs());
        }
        else {
            myLog.i("trip = null");
        }


        localBroadcastManager.sendBroadcast(intent);


    }
}
