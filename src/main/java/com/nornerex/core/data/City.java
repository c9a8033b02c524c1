/*
 * Holds one city or point of interest: name, position, country code, population, two tile keys and
 * an optional database id. ToString builds a space-separated text line, and toJson writes the same
 * data as a JSON object under the JSON_* keys.
 */
package com.nornerex.core.data;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

public class City {
    /**
     * Null when the record was not read from the database.
     */
    public String dbId = null;  // database entry id (if from DB)
    public String category; // Name of the POI category
    public LatLong latlong; // POI position
    public String name;     // given name of POI
    public String countryCode;
    private String tile;
    public String bigtile;
    private int population;

    /**
     * Keys written by toJson.
     */
    public static final String JSON_NAME = "json.name";
    public static final String JSON_COUNTYCODE = "json.countycode";
    public static final String JSON_LATITUDE = "json.latitude";
    public static final String JSON_LONGITUDE = "json.longitude";
    public static final String JSON_POPULATION = "json.population";
    public static final String JSON_BIGTILE = "json.bigtile";
    public static final String JSON_TILE = "json.tile";
    public static final String JSON_DBID = "json.dbid";

    /**
     * Leaves countryCode and dbId null and population 0, and marks both tiles as "unknown".
     */
    public City(String name, LatLong latlong) {
        tile = "unknown";
        bigtile = "unknown";
        this.name = name;
        this.latlong = latlong;
    }

    public City (String name, LatLong latlong, String CCN3, int population, String tile, String bigtile, String dbId) {
        this.name = name;
        this.latlong = latlong;
        countryCode = CCN3;
        this.population = population;
        this.bigtile = bigtile;
        this.tile = tile;
        this.dbId = dbId;
    }

    public City (String name, LatLong latlong, String countryCode, int population,
                 int px, int py, String tile, String bigTile, String dbId) {
        this.name = name;
        this.latlong = latlong;
        this.countryCode = countryCode;
        this.population = population;
        bigtile = bigTile;
        this.tile = tile;
        this.dbId = dbId;
    }

    /**
     * Uses '.' as the decimal separator whatever the locale and shows four decimals; for example,
     * Berlin at 52.52, 13.405 with code DE and population 3600000 gives "Berlin DE 52.5200 13.4050
     * 3600000" followed by bigtile and tile.
     */
    public String ToString() {
        DecimalFormat decf = new DecimalFormat("#0.0000");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        decf.setDecimalFormatSymbols(dfs);
        return String.format("%s %s %s %s %d %s %s",
                name, countryCode,
                decf.format(latlong.latitude),
                decf.format(latlong.longitude), population, bigtile, tile);
    }

    /**
     * With org.json, a null value passed to put removes the key, so null fields are left out of
     * the output; put with a double throws JSONException for NaN or infinite coordinates.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
            json.put(JSON_NAME, name);
            json.put(JSON_COUNTYCODE, countryCode);
            json.put(JSON_LATITUDE, latlong.latitude);
            json.put(JSON_LONGITUDE, latlong.longitude);
            json.put(JSON_POPULATION, population);
            json.put(JSON_BIGTILE, bigtile);
            json.put(JSON_TILE, tile);
            json.put(JSON_DBID, dbId);
        return json.toString();
    }
}
