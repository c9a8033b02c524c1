/*
 * Reads towns from the read-only DBCities.sqlite database in the app's database directory.
 * selectCitiesForBboxLimited queries for cities strictly inside a bounding box with positive
 * population, largest first and optionally capped. getBiggestTownsArrayBbox turns each of those
 * rows into a "name (countrycode)" string. The connection opened in the constructor stays open
 * until close is called.
 */
package com.nornerex.core.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nornerex.core.MyLog;

import java.io.File;
import java.util.ArrayList;

import org.mapsforge.core.model.BoundingBox;

public class CityQuery {

    public static final String COUNTRY_CODE = "countrycode";
    public static final String LON = "lon";
    public static final String LAT = "lat";
    public static final String KEY_NAME = "name";
    public static final String POPULATION = "population";
    static final String TILE = "tile";
    static final String BIGTILE = "bigtile";
    static final String ID = "_id";
    static final String MERCATORX = "mercatorx";
    static final String MERCATORY = "mercatory";
    private static final String TABLE_NAME = "cities";

    final private SQLiteDatabase mDatabase;
    final private String mOrderByPopulation = POPULATION + " DESC";
    final private String[] mCols = {ID, KEY_NAME, COUNTRY_CODE, LAT, LON, POPULATION, MERCATORX, MERCATORY, TILE, BIGTILE};

	private final MyLog myLog = new MyLog(false);

    // open DBCities db
    public CityQuery(Context context) {
        File dbFile = context.getDatabasePath("DBCities.sqlite");
	    myLog.i("dbFile " + dbFile.getPath());

        // Opened read-only, so the database file must already exist at this path; nothing here
        // creates or copies it.
        mDatabase = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    // returns ArrayList of cities with highest population
    public ArrayList<String> getBiggestTownsArrayBbox(BoundingBox boundingBox, int limit) {

        ArrayList<String> array = new ArrayList<>();

	    Cursor c = selectCitiesForBboxLimited(boundingBox, limit);
        // Both a null cursor (from a null bounding box) and a query with no rows yield null rather
        // than an empty list, so callers must check for null.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
		            myLog.i(c.getString(c.getColumnIndex(KEY_NAME)) +
				            " " + c.getString(c.getColumnIndex(COUNTRY_CODE)));
                // Example: a row with name Oslo and country code NO becomes "Oslo (NO)".
                array.add(String.format("%s (%s)", c.getString(c.getColumnIndex(KEY_NAME)),    // name
                        c.getString(c.getColumnIndex(COUNTRY_CODE))));                      // country
            } while (c.moveToNext());
            c.close();
        }
        else {
            if (c != null) {
                c.close();
            }
            return null;
        }
        return array;
    }

    // returns a fixed number of most populated cities for a boundingBox
    Cursor selectCitiesForBboxLimited(BoundingBox boundingBox, int limit) {

	    if (boundingBox == null){
		    myLog.I("BoundingBox = null");
		    return null;
	    }
	    myLog.i(boundingBox.toString());

	    // A limit of -1 leaves limitStr null, which means no LIMIT clause and every matching row;
	    // a limit of 10 becomes "10" and keeps only the ten most populated cities.
	    String limitStr = null;
	    if (limit != -1) {
		    limitStr = String.valueOf(limit);
	    }

	    int population = 0;
	    // All four bounds are strict, so a city lying exactly on an edge of the box is excluded,
	    // and the population > 0 test drops rows whose population is zero or negative.
	    String selection = LAT + " < ? AND " + LAT + " > ? AND " + LON + " < ? AND " + LON + " > ? AND " + POPULATION + " > ?";
	    String selectionArgs[] = {String.valueOf(boundingBox.maxLatitude), String.valueOf(boundingBox.minLatitude), String.valueOf(boundingBox.maxLongitude), String.valueOf(boundingBox.minLongitude), String.valueOf(population)};
        Cursor cursor = mDatabase.query(TABLE_NAME, mCols, selection, selectionArgs, null, null, mOrderByPopulation, limitStr);

	    if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    // close the DBCities db
    public void close() {
	    myLog.i("");
	    mDatabase.close();
    }
}
