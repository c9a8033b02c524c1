/*
 * Stores location fixes in a SQLite table named tracking and reads them back. The constructor
 * opens a writable database through DBTrackingHelper, and addLocation inserts one row per fix.
 * getCursor and getLlhsJson read all rows in ascending datetime order, and getLlhsJson returns
 * them as a JSON array string. All methods share the database field; getRowCount and getLlhsJson
 * check that it is open first.
 */
package com.nornerex.core.dbtracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.nornerex.core.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBtrackingPoints {
	private final MyLog myLog = new MyLog(false);
    private SQLiteDatabase database;
    private DBTrackingHelper dbHelper;

    DBtrackingPoints(Context context){
        this.dbHelper = new DBTrackingHelper(context);
        // Opening here means database is set as soon as construction returns.
        this.open();
    }

    public boolean isOpen(){
        return database != null && database.isOpen();
    }

    public void open() {
        myLog.i("");
        this.database = this.dbHelper.getWritableDatabase();
    }

    public void close() {
        myLog.i("");
        this.dbHelper.close();
        this.database.close();
    }

    void deleteAllRows() {
        myLog.i("");
        // The where clause "1" is true for every row, so the whole table is emptied while the
        // table itself remains.
        database.delete("tracking", "1", null);
    }

    long addLocation(Location location) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("datetime", location.getTime());
        contentValues.put("longitude", location.getLongitude());
        contentValues.put("latitude", location.getLatitude());
        contentValues.put("altitude", location.getAltitude());
        long insertId;
        try {
            // insert returns the new row ID, or -1 on failure. A constraint violation or a closed
            // database caught below also yields -1.
            insertId = this.database.insert("tracking", null, contentValues);
        }catch(SQLiteConstraintException | IllegalStateException e ){
            myLog.I(e.getMessage());
            insertId = -1;
        }
        return insertId;
    }

    int getRowCount(){
        if(database.isOpen()) {
            String countQuery = "SELECT  * FROM " + "tracking";
            Cursor cursor = database.rawQuery(countQuery, null);
            int rows = cursor.getCount();
            cursor.close();
            return rows;
        }else{
            myLog.i("database is closed");
            return 0;
        }
    }

    public DBTrackingHelper getDbHelper() {
        return dbHelper;
    }

    public Cursor getCursor() {
        // Rows come back oldest first by datetime. moveToFirst positions the cursor so callers can
        // read at once. On an empty table it returns false, and isAfterLast is already true.
        Cursor cursor = this.database.query("tracking", null, null, null, null, null, "datetime" + " ASC");
        cursor.moveToFirst();
        return cursor;
    }

    String getLlhsJson() throws JSONException {
        JSONArray llhsarray = new JSONArray();
        if(isOpen()) {
            // try-with-resources closes the cursor even when the catch below runs.
            try (Cursor cursor = getCursor()) {
                while (!cursor.isAfterLast()) {
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    double altitude = cursor.getDouble(cursor.getColumnIndex("altitude"));
                    long time = cursor.getLong(cursor.getColumnIndex("datetime"));
                    JSONObject jsonobj = new JSONObject();
                    jsonobj.put("latitude", latitude);
                    jsonobj.put("longitude", longitude);
                    jsonobj.put("altitude", altitude);
                    jsonobj.put("time", time);
                    llhsarray.put(jsonobj);
                    cursor.moveToNext();
                }
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                myLog.I(iae.getMessage());
            }
        }
        else myLog.I("DBtrackingPoints is closed");
        // A closed database or an empty table gives the string [].
        return llhsarray.toString();
    }


}
