/*
 * Manages one GPS tracking session at a time. Points are kept in a database-backed store and, when
 * saved, are written as a GPX or KML file and summed up in a Trip. The one shared instance comes
 * from getInstance. startTracking opens the store and clears it, addPoint appends points while
 * tracking is on, and stopTracking saves the file, builds the Trip and closes the store.
 * saveTracking writes a file and a Trip from the current points without ending the session.
 */
package com.nornerex.core.dbtracking;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.nornerex.core.MyLog;
import com.nornerex.core.data.GeoPointH;
import com.nornerex.core.data.LOGTYPE;
import com.nornerex.core.data.RouteGeoPointH;
import com.nornerex.core.data.Trip;
import com.nornerex.core.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;

public class Tracking {

    /**
     * True only between startTracking and stopTracking. addPoint and stopTracking both do nothing
     * useful while it is false.
     */
    private boolean isOnTracking = false;
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static Tracking tracking;
    private final DBtrackingPoints dBtrackingPoints;

    public long getTimeStart() {
        return timeStart;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public DBtrackingPoints getDBtrackingPoints() {
        return dBtrackingPoints;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    private Location lastLocation;
    /**
     * timeStart is set at construction and at each start. timeEnd moves forward on each added
     * point and on stop, so the duration ends at the last of these events.
     */
    private long timeStart;
    private long timeEnd;

    public File getTrackFolder() {
        return trackFolder;
    }

    private final File trackFolder;
    /**
     * Holds the file name from the last stopTracking that got past its guard; this is null if that
     * call saved no GPX file or was given an unknown log type.
     */
    private String trackName = "";
    public String getTrackName() {
        return trackName;
    }

    /**
     * Start and end times begin equal, so the duration reads 0 until points arrive.
     */
    private Tracking(Context context) {
        dBtrackingPoints = new DBtrackingPoints(context);
        timeStart = System.currentTimeMillis();
        timeEnd = timeStart;
        // This only builds the path under the app files directory. The folder is created with
        // mkdirs when a track is saved.
        String pathTrackFolder = context.getFilesDir().getPath() + File.separator + "gpstracks";
        trackFolder = new File(pathTrackFolder);
        myLog.i(pathTrackFolder);

    }

    private final MyLog myLog = new MyLog(false);


    /**
     * The first call fixes the Context that the store and the folder are built from. Later calls
     * ignore their argument and return the same object.
     */
    public static Tracking getInstance(Context applicationContext) {
        if (tracking == null) {
            tracking = new Tracking(applicationContext);
        }
        return tracking;
    }

    public void startTracking() {
        init();
        isOnTracking = true;
        timeStart = System.currentTimeMillis();
        myLog.i("timeStart " + timeStart);
        timeEnd = timeStart;

    }

    /**
     * Opening the store and then deleting all its rows means each new session throws away the
     * points left over from the previous one.
     */
    private void init() {
        dBtrackingPoints.open();
        dBtrackingPoints.deleteAllRows();
        isOnTracking = false;

    }

    public int getTotalPoints() {
        int rowCount = dBtrackingPoints.getRowCount();
        myLog.i(String.valueOf(rowCount));
        return rowCount;
    }

    public void deleteAllPoints() {
        myLog.i("");
        dBtrackingPoints.deleteAllRows();
    }

    public boolean isTracking() {
        return isOnTracking;
    }

    /**
     * Returns -1 and stores nothing when tracking is off or the store is closed. Otherwise it
     * returns the row id from the store, after updating lastLocation and timeEnd.
     */
    public long addPoint(Location location) {
        if (!isOnTracking || !dBtrackingPoints.isOpen()) return -1;
        myLog.i(location.toString());
        timeEnd =System.currentTimeMillis();
        lastLocation = location;
        long rowId = dBtrackingPoints.addLocation(location);
        myLog.i(String.valueOf(rowId));
        return rowId;
    }

    /**
     * Example: a start at 1,000 ms and a last point at 61,000 ms give 60,000.
     */
    public long getDurationInMilliS() {
        return timeEnd - timeStart ;
    }

    /**
     * Returns the stored point count, or -1 if writing the file failed. When the count is 0, no
     * file is written.
     */
    private int saveAsGPX(final String fileName){

        myLog.i(fileName);
        // An empty store creates no file and returns 0. The count is queried again at the end
        // rather than reused from here.
        if (getTotalPoints() > 0) {

            // Create a new track File record
            trackFolder.mkdirs();
            File newTrackFileName = new File(trackFolder, fileName);
            myLog.i(newTrackFileName.getPath());

            // Create this file if not exists
            if (!newTrackFileName.exists()) {
                try {
                    newTrackFileName.createNewFile();
                } catch (IOException IOE) {
                    IOE.printStackTrace();
                }
            }

            try {
                GenerateGPX generateGPX = new GenerateGPX();
                generateGPX.writeGpxFile(dBtrackingPoints, newTrackFileName);

            } catch (IOException IOE) {
                IOE.printStackTrace();
                return -1;
            }
        }
        return getTotalPoints();

    }

    public Trip stopTracking(String logType, boolean isMetric) {
        myLog.i("logType " + logType);
        myLog.i("isOnTracking " + isOnTracking);
        myLog.i("dBtrackingPoints.isOpen() " + dBtrackingPoints.isOpen());
        // timeEnd is updated even when the guard below returns null.
        timeEnd =System.currentTimeMillis();
        if (!isOnTracking || !dBtrackingPoints.isOpen()) return null;
        isOnTracking = false;
        // Create the tracklog name -> by current date/time
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
        // Names have minute resolution, in the form trk_yyyyMMdd_HHmm plus an extension. A second
        // GPX save within the same minute therefore reuses the name and overwrites that file.
        String trackLogName = "trk_" + dateFormat.format(timeEnd);
        String fileName = null;
        // "gpx" or "1" selects GPX, and "0" or "kml" selects KML. Any other value saves no file
        // and leaves fileName null. A failed GPX write also sets it to null, while the result of
        // the KML write is not checked.
        switch (logType) {
            case "gpx":
            case "1": {
                fileName = trackLogName + ".gpx";
                if (saveAsGPX(fileName) < 0) fileName = null;
                break;
            }
            case "0":
            case "kml": {
                fileName = trackLogName + ".kml";
                saveAsKml(fileName);
                break;
            }
        }
        myLog.i("trackName " + fileName);
        trackName = fileName;
        // The Trip must be built before the store is closed below, because getDistance and
        // getLlhsJson both read from it.
        Trip trip = new Trip(
                dateFormat.format(timeStart),
                getDistance(),
                timeEnd - timeStart,
                timeStart,
                isMetric,
                fileName,
                "world",
                getLlhsJson());
        dBtrackingPoints.close();
        return trip;
    }

    /**
     * Unlike stopTracking, this checks neither isOnTracking nor whether the store is open, and it
     * does not close the store, so tracking can go on after saving. It returns null when the store
     * is empty or when a GPX write fails and saveAsGPX returns -1.
     */
    public Trip saveTracking(LOGTYPE logType, boolean isMetric) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
        String trackLogName = "trk_" + dateFormat.format(System.currentTimeMillis());
        int totalPoints;
        if (logType.equals(LOGTYPE.kml)) {
            totalPoints = saveAsKml(trackLogName + ".kml");
        } else {
            totalPoints = saveAsGPX(trackLogName + ".gpx");
        }
        if ( totalPoints > 0) {
            return new Trip(dateFormat.format(timeStart),
                    getDistance(),
                    timeEnd - timeStart,
                    timeStart,
                    isMetric,
                    trackLogName + (logType.equals(LOGTYPE.kml) ? ".kml" : ".gpx"),
                    "world",
                    getLlhsJson());
        } else {
            return null;
        }
    }

    /**
     * Sums the distances between consecutive track points.
     * @return distance in meters
     */
    public int getDistance() {

        // The first row is read without moving the cursor first, so this relies on getCursor
        // returning it already on that row. With a single row the loop never runs and the result
        // is 0.
        Cursor cursor = dBtrackingPoints.getCursor();
        if (cursor.getCount()==0) {
            cursor.close();
            return 0;
        }
        DBTrackingHelper dbTrackingHelper = dBtrackingPoints.getDbHelper();
        GeoPointH lastPoint = new GeoPointH(
                cursor.getDouble(cursor.getColumnIndex(dbTrackingHelper.KEY_LATITUDE)),
                cursor.getDouble(cursor.getColumnIndex(dbTrackingHelper.KEY_LONGITUDE)),
                cursor.getDouble(cursor.getColumnIndex(dbTrackingHelper.KEY_ALTITUDE)));
        double distance = 0;
        cursor.moveToNext();
        while (!cursor.isAfterLast()) {
            if (!cursor.isFirst()) {
                // Only latitude and longitude count; altitude is ignored. The running sum keeps
                // fractional meters and is truncated to whole meters only when returned.
                distance = (distance + Utils.getDistanceKm(lastPoint.getLatitude(), lastPoint.getLongitude(),
                        cursor.getDouble(cursor.getColumnIndex(dbTrackingHelper.KEY_LATITUDE)),
                        cursor.getDouble(cursor.getColumnIndex(dbTrackingHelper.KEY_LONGITUDE))) * 1000.0F);
            }
            lastPoint = new GeoPointH(
                    cursor.getDouble(cursor.getColumnIndex(dbTrackingHelper.KEY_LATITUDE)),
                    cursor.getDouble(cursor.getColumnIndex(dbTrackingHelper.KEY_LONGITUDE)),
                    cursor.getDouble(cursor.getColumnIndex(dbTrackingHelper.KEY_ALTITUDE)));
            cursor.moveToNext();
        }
        cursor.close();
        return (int) distance;
    }

    /**
     * Builds the point list from the cursor, hands it to Utils.write2Kml, and returns the row
     * count whether or not a file was written. An empty store writes nothing and returns 0.
     */
    private int saveAsKml(String fileName) {
        myLog.i(fileName);
        trackFolder.mkdirs();
        Cursor cursor = dBtrackingPoints.getCursor();

        if (cursor.getCount() > 0) {
            DBTrackingHelper dbTrackingHelper = dBtrackingPoints.getDbHelper();

            // Build the point list
            ArrayList<RouteGeoPointH> locations = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                locations.add(new RouteGeoPointH(
                        cursor.getDouble(cursor.getColumnIndex(dbTrackingHelper.KEY_LATITUDE)),
                        cursor.getDouble(cursor.getColumnIndex(dbTrackingHelper.KEY_LONGITUDE)),
                        cursor.getDouble(cursor.getColumnIndex(dbTrackingHelper.KEY_ALTITUDE))
                ));
                cursor.moveToNext();
            }
            myLog.i(trackFolder.getPath() + File.separator + fileName);
            Utils.write2Kml(locations, fileName, trackFolder.getPath(), null);
        }
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    /**
     * Returns null when the store throws JSONException, so the Trip then receives null as its
     * point JSON.
     */
    private String getLlhsJson(){
        String json = null;
        try {
            json = dBtrackingPoints.getLlhsJson();
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
        return json;
    }

}
