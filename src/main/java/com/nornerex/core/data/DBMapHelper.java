/*
 * Creates and versions the SQLite file "maps.db", which holds one table, maps, with a name, flag
 * and size columns per offline map. The constructor calls getWritableDatabase, so the file and
 * table are created when the helper is built. Moving to another version drops the table and makes
 * it again, losing every row.
 */
package com.nornerex.core.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nornerex.core.MyLog;

/**
 * Holds map names plus attributes describing map contents
 *
 * A helper class to manage database creation and version management.
 */

public class DBMapHelper extends SQLiteOpenHelper {

    private static final String COLUMN_ID = "_id";
    static final String NAME = "NAME";
    static final String MAPSIZE = "MAPSIZE";
    static final String GHZSIZE = "GHZSIZE";
    static final String CYCLEWAYSIZE = "CYCLEWAYSIZE";
    static final String POIS_TYPE = "POIS_TYPE";
    static final String HAS_CONTOURLINES = "HAS_CONTOURLINES";
    static final String HAS_CYCLEWAY = "HAS_CYCLEWAY";


    /**
     * Projection passed to the queries in DbMaps.
     */
    static String[] cols = {COLUMN_ID, COLUMN_ID, NAME, HAS_CONTOURLINES, HAS_CYCLEWAY, POIS_TYPE,
            MAPSIZE, GHZSIZE, CYCLEWAYSIZE};

    private final MyLog myLog = new MyLog(false);
    DBMapHelper(Context context) {
        super(context, "maps.db", null, 1);
        getWritableDatabase();
        myLog.i(this.getDatabaseName());
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Flags are stored as INTEGER columns because DbMaps writes them as 0 or 1.
        String sDB = "CREATE TABLE maps (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME" + " TEXT"
                + "," + HAS_CONTOURLINES + " INTEGER" + "," + HAS_CYCLEWAY + " INTEGER" + "," +POIS_TYPE+" INTEGER"+
                "," + MAPSIZE + " INTEGER" + "," + GHZSIZE + " INTEGER" + "," + CYCLEWAYSIZE + " INTEGER"
                + " )";
        database.execSQL(sDB);
        myLog.I("maps.db"+"maps");
        myLog.I(sDB);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all stored map rows; onCreate then rebuilds the empty table.
        db.execSQL("DROP TABLE IF EXISTS maps");
        onCreate(db);
    }

}
