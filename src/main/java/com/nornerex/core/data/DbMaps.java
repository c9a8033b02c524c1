/*
 * Keeps the offline-map table in maps.db in step with the resource arrays. getInstance builds one
 * shared instance, which opens a writable database through DBMapHelper. createSmallTilesRecords
 * first parses the csv string arrays into hMap, then inserts each map whose name has no row yet.
 * close shuts the database, and clearing the singleton lets the next getInstance open it again.
 */
package com.nornerex.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;

import java.util.HashMap;

/**
 * Manages a table of offline maps.
 *
 Contains map attributes such as:
 NAME
 HAS_CONTOURLINES    0/1
 HAS_CYCLEWAY     0/1
 POIS_TYPE
 MAPSIZE
 GHZSIZE
 CYCLEWAYSIZE
 */


public class DbMaps {

    /**
     * Created lazily by getInstance and set back to null by close.
     */
    private static DbMaps dbMaps;
    private final DBMapHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Keyed by map name, so a later resource row with the same name replaces an earlier one.
     */
    private final HashMap<String, MapAttributes> hMap = new HashMap<>();

    private final MyLog myLog = new MyLog(false);


    public DbMaps(Context context) {
        dbHelper = new DBMapHelper(context);
        open();
    }

    /**
     * Only the context of the first call is used; later contexts are ignored until close clears
     * the instance.
     */
    public static DbMaps getInstance(Context context) {
        if (dbMaps == null)
            dbMaps = new DbMaps(context);
        return dbMaps;
    }

    // Get number of records in database
    private int getRowCount() {
        String sQuery = "SELECT  * FROM maps";
        Cursor cursor = database.rawQuery(sQuery, null);
        int rowCount = cursor.getCount();
        cursor.close();
        return rowCount;
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Resets the singleton after closing, so getInstance builds a new instance and reopens the
     * database.
     */
    public void close() {
        myLog.i("");
        database.close();
        dbHelper.close();
        dbMaps = null;
    }

    public void deleteAllRows() {
        myLog.i("");
        // The where clause "1" is true for every row, so the whole table is emptied.
        database.delete("maps", "1", null);
    }

    public Cursor selectAllRecords() {

        // Returns the cursor placed on the first row; when the table is empty moveToFirst returns
        // false, but the cursor is still returned, and the caller must close it.
        Cursor cursor = database.query("maps", DBMapHelper.cols, // columns to return
                null, // selection (WHERE)
                null,  // selection args
                null, // group by
                null, // having
                null, // order by
                null);  // limit
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }


    /**
     * Returns the number of rows whose NAME equals map; a closed database or an SQLite error gives
     * 0, which callers read as not present.
     */
    public int selectMap(String map) {
        String sWHERE = "NAME = ?";
        String SelectParams[] = {map};
        Cursor cursor;
        int iRow = 0;
        if (database.isOpen()) {
            try {
                cursor = database.query("maps", DBMapHelper.cols, // columns to return
                        sWHERE, // select (where)
                        SelectParams, // selection args
                        null, // group by
                        null, // having
                        null, // order by
                        null);  // limit
                if (cursor != null) {
                    iRow = cursor.getCount();
                    cursor.close();
                }
            } catch (SQLiteException e) {
                myLog.I(e.getMessage());
            }
        } else{
            myLog.I("database maps.db is closed.");
        }
        return iRow;
    }

    /**
     * Reads the map attributes from the resources and inserts every map
     * that is not yet in the database.
     *
     * @param context Used to read the resource arrays
     */
    public void createSmallTilesRecords(Context context) {
        int iCount = 0;


        initSmallTilesFromResources(context);

        // One ContentValues is reused; each map puts every column again, so no values are left
        // from the previous map.
        ContentValues values = new ContentValues();
        for (MapAttributes mapattr : hMap.values()) {
            // Only names with no row yet are inserted, and iCount counts the inserts that succeed.
            if (selectMap(mapattr.name) == 0) { // Insert map into database?
                try {
                    values.put(DBMapHelper.NAME, mapattr.name);
                    values.put(DBMapHelper.POIS_TYPE, mapattr.poistype);
                    values.put(DBMapHelper.MAPSIZE, mapattr.mapsize);
                    values.put(DBMapHelper.GHZSIZE, mapattr.ghzsize);
                    values.put(DBMapHelper.CYCLEWAYSIZE, mapattr.cyclewaysize);
                    values.put(DBMapHelper.HAS_CONTOURLINES, mapattr.hasContourlines ? 1 : 0);
                    values.put(DBMapHelper.HAS_CYCLEWAY, mapattr.hasCycleWay ? 1 : 0);
                    try {
                        // insert returns -1 when the row could not be written.
                        if (database.insert("maps", null, values) == -1) {
                            myLog.I(mapattr.name + " insert failed");
                        } else {
                            myLog.i(mapattr.name + " insert OK");
                            iCount++;
                        }
                    } catch (SQLiteConstraintException e) {
                        myLog.I(mapattr.name + " insert failed");
                        myLog.I(e.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        myLog.I("Maps database records created: " + iCount);
    }

    /**
     * Fills hMap with the map attributes from the csv rows of the resource arrays.
     *
     * @param context
     */
    private void initSmallTilesFromResources(Context context) {
        String cvsSplitBy = ",";
        // Read list of cycleway sizes: mapname,size
        HashMap<String, Integer> hCyclewayMap = new HashMap<>();
        String[] CycleWayProps = context.getResources().getStringArray(R.array.firebase_tiles_cycleway);
        for (String cycleway : CycleWayProps) {
            String[] mapcyclewaysize = cycleway.split(cvsSplitBy);
            // Each line is "name,size"; for example "mapA,120" stores mapA → 120. A line without a
            // comma or with a non-numeric size throws here.
            hCyclewayMap.put(mapcyclewaysize[0], Integer.parseInt(mapcyclewaysize[1]));
        }

        // Read list of tiles
        String[] firebaseProps = context.getResources().getStringArray(R.array.firebase_tiles);
        // Each preallocated row is replaced by the split result, so row length follows the csv
        // line and not the 6 given here.
        String[][] maps = new String[firebaseProps.length][6];
        for (int i = 0; i < firebaseProps.length; i++) {
            maps[i] = firebaseProps[i].split(cvsSplitBy);
            myLog.i(firebaseProps[i]);
        }

        int iCount = 0;
        for (String[] map : maps) {
            myLog.i(map[0]);
            iCount++;
            String mapname = map[0];
            int dummySize = 0;
            boolean hasCycleWay = false;
            // Take the cycleway size from the cycleway list if the map has one
            if (hCyclewayMap.containsKey(mapname)) {
                dummySize = hCyclewayMap.get(mapname);
                hasCycleWay = true;
                myLog.i("cycleway " + mapname + " " + dummySize);
            }
            // Needs at least six fields: fields 1, 5 and 4 are parsed as ints, and the fifth
            // argument is true only when field 2 parses to 1.
            MapAttributes mapattribs = new MapAttributes(mapname, Integer.parseInt(map[1]), Integer.parseInt(map[5]),
                    dummySize, Integer.parseInt(map[2]) == 1, hasCycleWay, Integer.parseInt(map[4]));
            hMap.put(mapname, mapattribs);
        }
        myLog.I("SmallTile Firebase resource entries " + iCount);
    }
}
