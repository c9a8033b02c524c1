/*
 * Checks three query layers against data the tests create themselves. The first is the maps
 * catalogue built from resource arrays and read through MapQuery. The second is the biggest towns
 * of a tile, read by CityQuery from a cities database written here. The third is a per-tile POI
 * database built from two KML files and read by PoiQuery. Each test writes its data and closes the
 * writer before the query class opens the same database file.
 */
package com.nornerex.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.nornerex.core.data.DbMaps;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.MapAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

/** The maps catalogue from the resource arrays, the biggest towns of a tile, and the POI database. */
@RunWith(RobolectricTestRunner.class)
public class MapCityPoiQueryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mapsDbIsBuiltFromTheArrays() {
        // DbMaps is closed before MapQuery opens, so the records exist before they are read.
        DbMaps dbMaps = DbMaps.getInstance(context);
        dbMaps.createSmallTilesRecords(context);
        dbMaps.close();

        MapQuery mapQuery = new MapQuery(context);
        ArrayList<MapAttributes> tile = mapQuery.getSmallTile("n52e013");
        mapQuery.close();
        // The catalogue holds exactly one record for this tile name. Its sizes are in bytes.
        assertEquals(1, tile.size());
        assertEquals(48000000, tile.get(0).mapsize);
        assertEquals(36000000, tile.get(0).ghzsize);
        assertTrue(tile.get(0).hasCycleWay);
    }

    @Test
    public void biggestTownsOfATileComeByPopulation() {
        // The database folder is created first because a fresh test application has none.
        File dbFile = context.getDatabasePath("DBCities.sqlite");
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        // The inserts below fill only name, countrycode, lat, lon and population. The tile,
        // bigtile and Mercator columns stay null.
        db.execSQL("CREATE TABLE cities (_id INTEGER PRIMARY KEY, name TEXT, countrycode TEXT, lat REAL, lon REAL,"
                + " population INTEGER, mercatorx INTEGER, mercatory INTEGER, tile TEXT, bigtile TEXT)");
        Object[][] rows = {{"Berlin", "DE", 52.52, 13.40, 3600000}, {"Potsdam", "DE", 52.40, 13.06, 180000},
                {"Oranienburg", "DE", 52.75, 13.24, 45000}, {"Bernau", "DE", 52.68, 13.59, 40000},
                {"Hamburg", "DE", 53.55, 9.99, 1800000}};
        for (Object[] r : rows) {
            db.execSQL("INSERT INTO cities (name, countrycode, lat, lon, population) VALUES (?, ?, ?, ?, ?)", r);
        }
        db.close();

        CityQuery cityQuery = new CityQuery(context);
        // The limit of 3 drops Bernau, the smallest town. Hamburg, at longitude 9.99, lies outside
        // the tile. Results come ordered by population, formatted as "name (country code)".
        ArrayList<String> towns = cityQuery.getBiggestTownsArrayBbox(Utils.getTileBbox("n52e013"), 3);
        BoundingBox empty = new BoundingBox(40, 1, 41, 2);
        // A box with no towns gives null, not an empty list.
        assertNull(cityQuery.getBiggestTownsArrayBbox(empty, 3));
        cityQuery.close();
        assertEquals(Arrays.asList("Berlin (DE)", "Potsdam (DE)", "Oranienburg (DE)"), towns);
    }

    @Test
    public void poiDatabaseFromKmlFindsTheNearestPlace() throws Exception {
        // The KML files sit in files/pois, with names built from the same layer name and tile that
        // are passed to PoisDbInitialization.
        File pois = new File(context.getFilesDir(), "pois");
        pois.mkdirs();
        try (FileWriter w = new FileWriter(new File(pois, "pois_n52e013.kml"))) {
            // The café's name is percent-encoded, with + standing for the space. Its description
            // starts with the category and ends with the subtype.
            w.write("<kml><Document>"
                    + "<Placemark><name>Caf%C3%A9+Mitte</name><description>FOOD_cafe</description>"
                    + "<Point><coordinates>13.401,52.501</coordinates></Point></Placemark>"
                    + "<Placemark><name>Bakery</name><description>SHOP_bakery</description>"
                    + "<Point><coordinates>13.43,52.52</coordinates></Point></Placemark>"
                    + "</Document></kml>");
        }
        try (FileWriter w = new FileWriter(new File(pois, "cities_n52e013.kml"))) {
            w.write("<kml><Document>"
                    + "<Placemark><name>Berlin</name><Point><coordinates>13.40,52.52</coordinates></Point></Placemark>"
                    + "<Placemark><name>Potsdam</name><Point><coordinates>13.06,52.40</coordinates></Point></Placemark>"
                    + "</Document></kml>");
        }
        PoisDbInitialization init = new PoisDbInitialization(context, "n52e013", "pois", 3);
        // Both imports write into the one database pois_n52e013, so the counts below cover both
        // files.
        assertTrue(init.initPoisFromKml());
        assertTrue(init.initCitiesFromKml());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("pois_n52e013").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Two places plus two cities give 4 rows. Only the café's row has category FOOD_, the part
        // of FOOD_cafe before the subtype.
        assertEquals(4, android.database.DatabaseUtils.queryNumEntries(db, "pois"));
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "pois", "category = ?", new String[]{"FOOD_"}));
        db.close();

        PoiQuery poiQuery = new PoiQuery(context, "n52e013");
        // From 52.45/13.15, Potsdam at 52.40/13.06 is nearer than Berlin at 52.52/13.40.
        PoiQuery.ResultNextLocation next = poiQuery.getNextLocation(new LatLong(52.45, 13.15));
        // every tenth point is looked up: 52.51/13.39 lies by Berlin, 52.41/13.07 by Potsdam
        ArrayList<LatLongH> route = new ArrayList<>();
        for (int i = 0; i <= 10; i++) {
            // Eleven points run from 52.51/13.39 to 52.41/13.07, stepping 0.01 in latitude and
            // 0.032 in longitude.
            route.add(new LatLongH(52.51 - i * 0.01, 13.39 - i * 0.032));
        }
        String routeName = poiQuery.createRouteName(route, true, context);
        poiQuery.close();
        assertEquals("Potsdam", next.name);
        // Only the prefix is checked: the places found at the two ends, joined by underscores. The
        // message shows the full name on failure.
        assertTrue(routeName, routeName.startsWith("Berlin_Potsdam_"));
    }
}
