/*
 * Looks up map attributes in the app's read-only maps.db database. getSmallTile filters the maps
 * table by NAME, and getSmallTiles reads every row. Both go through selectionQuery, which turns
 * each row into a MapAttributes object. Both return null instead of a list when the query throws
 * IllegalStateException. The connection stays open until close is called.
 */
package com.nornerex.core.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nornerex.core.MyLog;
import com.nornerex.core.data.MapAttributes;

import java.io.File;
import java.util.ArrayList;

public class MapQuery {
	static final String TABLE_NAME = "maps";


	static final String TOWNS = "TOWNS";
	static final String NAME = "NAME";
	static final String HAS_CONTOURLINES = "HAS_CONTOURLINES";
	static final String HAS_CYCLEWAY = "HAS_CYCLEWAY";
	static final String POIS_TYPE = "POIS_TYPE";
	static final String MAPSIZE = "MAPSIZE";
	static final String GHZSIZE = "GHZSIZE";
	static final String CYCLEWAYSIZE = "CYCLEWAYSIZE";
	private final String COLUMN_ID = "_id";


	final private SQLiteDatabase mDatabase;
	private final String[] cols = {COLUMN_ID, COLUMN_ID, NAME, HAS_CONTOURLINES, HAS_CYCLEWAY, POIS_TYPE, MAPSIZE, GHZSIZE, CYCLEWAYSIZE};

	private final MyLog myLog = new MyLog(false);


	// open maps db
	public MapQuery(Context context) {
		File dbFile = context.getDatabasePath("maps.db");
		myLog.i("dbFile " + dbFile.getPath());

		mDatabase = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);

	}


	// returns ArrayList of map attributes for the given map name
	public ArrayList<MapAttributes> getSmallTile(String tile) {

		String selection;
		String selectionArgs[];
		ArrayList<MapAttributes> array = null;

		selection = NAME + " = ?";
		// The name is bound as a query parameter, so it is matched exactly and needs no quoting or
		// escaping.
		selectionArgs = new String[]{tile};

		try {
			array = selectionQuery(selection, selectionArgs);
		} catch (IllegalStateException e) {
			myLog.I(e.getMessage());
		}
		return array;
	}

	// returns ArrayList of map attributes for all maps
	public ArrayList<MapAttributes> getSmallTiles() {

		String selection;
		String selectionArgs[];
		ArrayList<MapAttributes> array = null;
		// A null selection with null arguments makes the query return every row of the table.
		selection = null;
		selectionArgs = null;
		try {
			array = selectionQuery(selection, selectionArgs);
		} catch (IllegalStateException e) {
			myLog.I(e.getMessage());
		}
		return array;
	}

	// returns ArrayList of map attributes matching the selection
	private ArrayList<MapAttributes> selectionQuery(String selection, String[] selectionArgs) {

		ArrayList<MapAttributes> array = new ArrayList<>();
		Cursor cursor = mDatabase.query(TABLE_NAME, cols, selection, selectionArgs, null, null, null, null);

		try {
		// When no rows match, the result is an empty list rather than null; the finally block
		// closes the cursor even if a column read throws.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				MapAttributes mapAttributes = new MapAttributes(
					cursor.getString(cursor.getColumnIndex(NAME)),
					cursor.getInt(cursor.getColumnIndex(MAPSIZE)),
					cursor.getInt(cursor.getColumnIndex(GHZSIZE)),
					cursor.getInt(cursor.getColumnIndex(CYCLEWAYSIZE)),
					cursor.getInt(cursor.getColumnIndex(HAS_CONTOURLINES)) == 1,
					cursor.getInt(cursor.getColumnIndex(HAS_CYCLEWAY)) == 1,
					cursor.getInt(cursor.getColumnIndex(POIS_TYPE))
				);
				array.add(mapAttributes);

			}
			while (cursor.moveToNext());
		}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return array;
	}

	// close the maps db
	public void close() {
		myLog.i("");
		mDatabase.close();
	}


}
