package com.nornerex.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.nornerex.core.data.LOGTYPE;
import com.nornerex.core.data.Trip;
import com.nornerex.core.dbtracking.Tracking;
import com.nornerex.core.utils.LocationUtils;

/**
 * GPS fixes from the LocationManager for the map screens. The maps bind it and call
 * requestLocationUpdates, which also starts it, so it keeps running, in the foreground with a
 * notification, while no screen is bound. Each fix is broadcast locally with the running distance
 * and time and stored by Tracking, as BluetoothGpsReceiver does for an external GPS.
 * removeLocationUpdates closes the track and stops the service.
 */
public class LocationUpdatesService extends Service {

    private static final String ACTION_BROADCAST = "com.nornerex.core.LocationUpdatesService.broadcast";
    private static final String ACTION_FAILED = "com.nornerex.core.LocationUpdatesService.location.failed";
    private static final String ACTION_CLOSE_TRACK = "com.nornerex.core.LocationUpdatesService.close.track";
    private static final String EXTRA_LOCATION = "com.nornerex.core.LocationUpdatesService.location";
    private static final int NOTIFICATION_ID = 12345678;

    MyLog myLog = new MyLog(false);

    private final IBinder mBinder = new LocalBinder();
    private NotificationManager mNotificationManager;
    private LocationManager mLocationManager;
    /** True while the service runs in the foreground, i.e. no screen is bound. */
    private boolean mbForeground = false;

    /** Previous fix, for the distance; mLastTrackingLocation is the last point stored. */
    private Location mLocation;
    private Location mLastTrackingLocation;
    private long mGpsStartTime = System.currentTimeMillis();
    private double gDistM = 0;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        // Abstract before API 30.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        myLog.i("");
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(LocationUpdatesService.class.getSimpleName(),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Updates are requested only through a bound screen, so a restart by the system has
        // nothing to resume.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A screen shows the fixes, so the notification is not needed.
        stopForeground(true);
        mbForeground = false;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        stopForeground(true);
        mbForeground = false;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The last screen has gone: keep recording in the foreground while updates are on.
        if (LocationUtils.requestingLocationUpdates(this)) {
            startForeground(NOTIFICATION_ID, getNotification());
            mbForeground = true;
        }
        // onRebind is called when a screen binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    /**
     * Starts the service and requests GPS fixes at the interval of the GPS-interval sheet. Returns
     * false without the location permission. With GPS switched off the request stays, but the
     * failure broadcast tells the screens that no fix can come.
     */
    public boolean requestLocationUpdates() {
        LocationUtils.setRequestingLocationUpdates(this, true);
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));

        int iInterval = PreferenceManager.getDefaultSharedPreferences(this).getInt("gps.update.interval.in.seconds", 5);
        myLog.i("interval " + iInterval);
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, iInterval * 1000L, 0,
                    mLocationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            myLog.I(e.toString());
            LocationUtils.setRequestingLocationUpdates(this, false);
            stopSelf();
            return false;
        }

        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_FAILED));
        }
        return true;
    }

    /**
     * Stops the fixes, closes the track (the close broadcast carries the trip) and stops the
     * service.
     */
    public void removeLocationUpdates() {
        myLog.i("");
        mLocationManager.removeUpdates(mLocationListener);
        LocationUtils.setRequestingLocationUpdates(this, false);
        closeTrack();
        stopForeground(true);
        mbForeground = false;
        stopSelf();
    }

    private void onNewLocation(Location location) {
        // Updates switched off on a screen: end as BluetoothGpsReceiver does.
        if (!LocationUtils.requestingLocationUpdates(this)) {
            removeLocationUpdates();
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Altitude correction in metres, -100..100, set on the home screen.
        location.setAltitude(location.getAltitude() + prefs.getInt(getString(R.string.pref_gps_key), 0));

        addTrackingPoint(location);
        if (mLocation != null) {
            gDistM += location.distanceTo(mLocation);
        }
        long traveledTimeInMilliSec = location.getTime() - mGpsStartTime;

        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        intent.putExtra(Const.EXTRA_GDISTM, (int) gDistM);
        intent.putExtra(Const.EXTRA_TRAVELEDTIME, traveledTimeInMilliSec);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        mLocation = location;

        if (mbForeground) {
            mNotificationManager.notify(NOTIFICATION_ID, getNotification());
        }
    }

    private void addTrackingPoint(Location location) {
        Tracking tracking = Tracking.getInstance(getApplicationContext());
        if (!tracking.isTracking()) {
            gDistM = 0;
            mGpsStartTime = System.currentTimeMillis();
            mLastTrackingLocation = null;
            mLocation = null;
            tracking.startTracking();
        }

        // Points closer than 10 m to the last stored one are not stored.
        if (mLastTrackingLocation == null || location.distanceTo(mLastTrackingLocation) > 10) {
            tracking.addPoint(location);
            mLastTrackingLocation = location;
        }
    }

    private void closeTrack() {
        Tracking tracking = Tracking.getInstance(getApplicationContext());
        int totalPoints = tracking.getTotalPoints();
        boolean bMetric = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting.imperial.units", false);
        Trip trip = tracking.stopTracking(String.valueOf(LOGTYPE.kml), bMetric);

        // Without a trip the broadcast goes out without extras.
        Intent intent = new Intent(ACTION_CLOSE_TRACK);
        if (trip != null) {
            intent.putExtra(Const.EXTRA_TRACKNAME, trip.getTrackName());
            intent.putExtra(Const.EXTRA_GDISTM, (int) gDistM);
            intent.putExtra(Const.EXTRA_STARTTIME, trip.getStartTimeMilliSec());
            intent.putExtra(Const.EXTRA_TRAVELEDTIME, System.currentTimeMillis() - trip.getStartTimeMilliSec());
            intent.putExtra(Const.EXTRA_TOTALPOINTS, totalPoints);
            intent.putExtra(Const.EXTRA_LISTLLHJSON, trip.createJsonStringForLlhs());
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private Notification getNotification() {
        boolean bMetric = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting.imperial.units", false);
        long traveledTimeInMilliSec = mLocation == null ? 0 : mLocation.getTime() - mGpsStartTime;
        String text = LocationUtils.getLocationText(mLocation, traveledTimeInMilliSec, gDistM, bMetric);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, LocationUpdatesService.class.getSimpleName())
                .setContentTitle(LocationUtils.getLocationTitle(this))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.ic_my_location_red_24dp)
                // a tap shows the charts of the running track
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, ActivityGpsChart.class), PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }
}
