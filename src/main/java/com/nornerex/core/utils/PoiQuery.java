/*
 * Answers nearest-place queries against a read-only SQLite database named "pois_" plus a tile name
 * and uses the results to name a route. The nearest row is chosen in SQL by squared integer
 * Mercator distance with LIMIT 1, and the distance is then recomputed from latitude and longitude.
 * getNextLocations samples every tenth route point, keeps hits under 2000 m and drops repeated
 * names. createRouteName takes the hits nearest to and farthest from the first point, appends the
 * total route length and, for routes, a date. close() releases the database.
 */
package com.nornerex.core.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.format.DateUtils;

import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.PlaceMark;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mapsforge.core.model.LatLong;

public class PoiQuery {

    private static final String ID = BaseColumns._ID; // 0

    private static final String KEY_NAME = "name"; // 1
    private static final String KEY_CATEGORY = "category"; // 2
    private static final String LAT = "lat"; // 3
    private static final String LON = "lon"; // 4
    /**
     * These columns drive the ORDER BY distance; the km variants are only selected.
     */
    private static final String MERCATORX = "mercatorX";
    private static final String MERCATORY = "mercatorY";
    private static final String KEY_MERCATORX = "mercatorXkm";
    private static final String KEY_MERCATORY = "mercatorYkm";

    /**
     * Category value that selectLocation matches exactly.
     */
    private static final String CAT_LOCATION = "LOCATION_";

    private final MyLog myLog = new MyLog(false);

    private final SQLiteDatabase mDatabase;
    private final String[] mCols = {ID, /*0*/ KEY_NAME, /*1*/ KEY_CATEGORY, /*2*/ LAT, /*3*/ LON, /*4*/
            MERCATORX, /*5*/ MERCATORY, /*6*/ KEY_MERCATORX, /*7*/ KEY_MERCATORY/*8*/};

    /**
     * distM is in metres; getNextLocation converts from km.
     */
    public static class ResultNextLocation {
        public double lon;
        public double lat;
        public double distM;
        public String name;

        public ResultNextLocation(final String name,
                                  final double lat,
                                  final double lon,
                                  final double distM) {

            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.distM = distM;
        }
    }

    public PoiQuery(Context context, String sTileName) {
        String dbFileName = String.format("%s_%s", "pois", sTileName);
        File dbFile = context.getDatabasePath(dbFileName);
        myLog.i("dbFile " + dbFile.getPath());
        // Opening read-only fails with an SQLiteException if no database exists under that name.
        mDatabase = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Only points 0, 10, 20, … are queried, e.g. 25 points query indices 0, 10 and 20. For a
     * repeated name the first hit along the list is kept; an empty list gives an empty result.
     */
    public ArrayList<ResultNextLocation> getNextLocations(final List<LatLongH> lll) {

        myLog.i("lll.size() " + lll.size());

        ArrayList<String> names = new ArrayList<>();
        ArrayList<ResultNextLocation> poiList = new ArrayList<>();
        int i = 0;
        for (LatLongH latLongH : lll) {
            if (i % 10 == 0) {
                ResultNextLocation nextLocation = getNextLocation(latLongH);
                if (nextLocation != null && nextLocation.distM < 2000) {
                    if (!names.contains(nextLocation.name)) {
                        names.add(nextLocation.name);
                        poiList.add(nextLocation);
                    }
                }
            }
            i++;
        }
        return poiList;
    }

    public ResultNextLocation getNextLocation(final LatLong curPos) {

        String result;
        Cursor c = selectLocation(curPos);

        // The cursor is closed in both branches; null is returned when no LOCATION_ row exists.
        if (c != null) {
            if (c.getCount() > 0) {

                c.moveToFirst();

                result = c.getString(c.getColumnIndex(KEY_NAME));

                double lat = c.getDouble(c.getColumnIndex(LAT));
                double lon = c.getDouble(c.getColumnIndex(LON));

                c.close();

                // The Mercator ordering only ranks candidates, and the reported distance is
                // computed here from coordinates.
                double dist = Utils.getDistanceKm(lat, lon, curPos.latitude, curPos.longitude);
                myLog.i(result + String.format(Locale.ENGLISH, " %.2f km", dist));
                return new ResultNextLocation(result, lat, lon, dist * 1000);

            } else {
                c.close();
            }
        }
        return null;
    }

    private Cursor selectLocation(final LatLong latLong) {
        // Coordinates are truncated to ints and inlined, and squared distance keeps the same
        // ranking as true distance without a square root.
        int mercX = (int) Utils.getMercatorX(latLong.longitude);
        int mercY = (int) Utils.getMercatorY(latLong.latitude);
        String orderBy = "((mercatorX - " + mercX + ") * (mercatorX - " + mercX +
                ") + (mercatorY - " + mercY + ") * (mercatorY - " + mercY + ")) ASC";
        String selection = String.format("%s = ?", KEY_CATEGORY);
        Cursor dbCursor =  mDatabase.query("pois", mCols, selection, new String[] { CAT_LOCATION },
                null, null, orderBy, String.valueOf(1));
        if (dbCursor != null) {
            dbCursor.moveToFirst();
        }
        return dbCursor;
    }

    /**
     * Same nearest-row query as selectLocation, but any category can match.
     */
    private Cursor selectPoi(final LatLong latLong) {
        int mercX = (int) Utils.getMercatorX(latLong.longitude);
        int mercY = (int) Utils.getMercatorY(latLong.latitude);
        String orderBy = "((mercatorX - " + mercX + ") * (mercatorX - " + mercX +
                ") + (mercatorY - " + mercY + ") * (mercatorY - " + mercY + ")) ASC";
        Cursor dbCursor =  mDatabase.query("pois", mCols, null, null,
                null, null, orderBy, String.valueOf(1));
        if (dbCursor != null) {
            dbCursor.moveToFirst();
        }
        return dbCursor;
    }

    /**
     * The instance cannot run queries after this.
     */
    public void close() {
        myLog.i("");
        mDatabase.close();
    }

    /**
     * lll must be non-empty and an ArrayList, because of get(0) and the cast. sFrom is the hit
     * nearest the start, sForThis the farthest. With no hits both stay "" and compare equal,
     * giving e.g. "_12km"; with one hit, "Town_12km".
     */
    public String createRouteName(List<LatLongH> lll, boolean isRoute, Context context) {

        // The stored flag means imperial, so metric is its negation.
        boolean bMetric = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "setting.imperial.units", false);

        double minDist = Double.MAX_VALUE;
        double maxDist = Double.MIN_VALUE;

        ArrayList<ResultNextLocation> poiList = getNextLocations(lll);

        String sForThis = "";
        String sFrom = "";

        for (ResultNextLocation location : poiList) {
            double dist = Utils.getDistanceKm(location.lat, location.lon, lll.get(0).latitude, lll.get(0).longitude);
            if (maxDist < dist) {
                maxDist = dist;
                sForThis = location.name;
            }
            if (minDist > dist) {
                minDist = dist;
                sFrom = location.name;
            }
        }

        double distM = Utils.calcDistMeter((ArrayList<LatLongH>) lll);

        String units;
        if (!bMetric) {
            distM = distM * Const.KM_TO_MILES;
            units = "mi";
        } else {
            units = "km";
        }
        // "%.0f" rounds, e.g. 12345 m gives "12km"; for imperial the metres are scaled by
        // KM_TO_MILES first.
        String distTxt = String.format(Locale.ENGLISH, "%.0f%s", (distM / 1000), units);

        String placeName;
        if (sFrom.equalsIgnoreCase(sForThis)) {
            placeName = String.format(Locale.ENGLISH, "%s_%s", sFrom.replace(" ", "_"), distTxt);
        } else {
            placeName = String.format(Locale.ENGLISH, "%s_%s_%s", sFrom.replace(" ","_"),
                    sForThis.replace(" ","_"), distTxt);
        }

        long date = System.currentTimeMillis();
        // The locale-formatted date has spaces turned into underscores and dots removed, so the
        // name keeps the underscore style.
        String dateTxt = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_YEAR).replace(" ", "_")
                .replace(".", "");

        if (isRoute) {
            placeName = String.format("%s_%s", placeName, dateTxt);
        }

        return placeName;
    }

    /**
     * Returns the nearest row of any category as a PlaceMark, or null if the table has no rows.
     */
    public PlaceMark getNearestPlacemark(Context context, final LatLong latLong) {

        Cursor c = selectPoi(latLong);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();

                String name = c.getString(c.getColumnIndex(KEY_NAME));
                double lat = c.getDouble(c.getColumnIndex(LAT));
                double lon = c.getDouble(c.getColumnIndex(LON));
                String category = c.getString(c.getColumnIndex(KEY_CATEGORY));

                c.close();

                return new PlaceMark(name, category, new LatLong(lat, lon), context);
            } else {
                c.close();
            }
        }
        return null;
    }
}
