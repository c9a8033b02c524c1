/*
 * Creates the SQLite file tracking.db with one table, whose autoincrement _id orders the rows. The
 * public KEY_ constants name its other four columns, so other classes can build queries from them.
 */
package com.nornerex.core.dbtracking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of the GPS track log: table "tracking", one row per recorded location.
 */
public class DBTrackingHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "tracking.db";
    /**
     * A higher value makes SQLiteOpenHelper run onUpgrade on the existing file.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String KEY_DATETIME = "datetime";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_ALTITUDE = "altitude";

    public DBTrackingHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // datetime is an integer and the three coordinates are reals.
        db.execSQL("CREATE TABLE tracking (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_DATETIME + " INTEGER, " + KEY_LONGITUDE + " REAL, "
                + KEY_LATITUDE + " REAL, " + KEY_ALTITUDE + " REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every recorded point and recreates an empty table, and nothing is
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS tracking");
        onCreate(db);
    }
}
