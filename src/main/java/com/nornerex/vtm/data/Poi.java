/*
 * Describes a point of interest with name, category, description, position, altitude and an icon
 * looked up from HmapPoiCats by category. The three constructors differ in where the description,
 * the database name and the altitude come from. createRecord, getString and toString turn the
 * fields into text for storage and logging.
 */
package com.nornerex.vtm.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.nornerex.core.MyLog;
import com.nornerex.core.data.HmapPoiCats;
import com.nornerex.core.utils.Utils;

import org.mapsforge.core.model.LatLong;

public class Poi {

    /**
     * Public and mutable, unlike the other fields.
     */
    public String dbName;
    public String dbId;
    private final String name;
    private final String category;
    private final String description;
    private final LatLong latlong;
    private final int drawableResId;
    private Drawable drawable;
    private double altitude = 0;
    private final MyLog myLog = new MyLog (false);

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /**
     * The caller supplies description and database name; an icon id of zero or less leaves the
     * drawable null and is logged.
     */
    public Poi(String name, String category, String description, String dbName, String dbId,
               double lat, double lon, double alt, Context context) {
        this.name = name;
        this.category = category;
        this.description = description;
        this.dbName = dbName;
        this.dbId = dbId;
        latlong = new LatLong(lat, lon);
        altitude = alt;
        drawableResId = new HmapPoiCats(context).getIconSmall(category);
        if (drawableResId > 0) {
            drawable = AppCompatResources.getDrawable(context, drawableResId);
        } else {
            myLog.I("Invalid drawable resource id in Poi " + name);
        }
        myLog.i("[1] " + getString());
    }

    public Poi(String name, String category, LatLong latLong, String dbId, Context mContext) {
        this.name = name;
        this.category = category;
        latlong = latLong;
        this.dbId = dbId;
        HmapPoiCats hmapCats = new HmapPoiCats(mContext);
        // In this constructor the description comes from the category lookup, an id of zero or
        // less leaves the drawable null, and the altitude stays 0.
        description = hmapCats.get(category);
        drawableResId = hmapCats.getIconSmall(category);
        if (drawableResId > 0) {
            drawable = ContextCompat.getDrawable(mContext, drawableResId);
        }
        // A dbId of "-1" maps to "dbDummy"; otherwise the name is "pois_" plus the tile name for
        // the position cast to float. A null dbId throws here.
        if (dbId.equalsIgnoreCase("-1")) {
            dbName = "dbDummy";
        } else {
            dbName = String.format("%s%s", "pois_", Utils.getTileName((float) latLong.latitude, (float) latLong.longitude));
        }
        myLog.i("[3] " + getString());
    }

    public Poi(String name, String category, GeoPointH gp, String dbName, String dbId, Context context) {
        // The delegated constructor derives a database name, which is then replaced by the given
        // one, so its log line shows the derived name.
        this(name, category, new LatLong(gp.getLatitude(), gp.getLongitude()), dbId, context);
        this.dbName = dbName;
        // Copies the altitude that the delegated constructor left at 0.
        altitude = gp.getAltitude();
        myLog.i("[2] " + getString());
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public String getDescription() {
        return description;
    }

    public LatLong getLatlong() {
        return latlong;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getString() {
        return ("POI: " + name + " " +
                category + " " + description + " " +
                dbName + " " + dbId);
    }

    // '#'-separated record of all fields
    public String createRecord() {
        // Fields appear in the order name, category, description, dbName, dbId, latitude,
        // longitude, altitude, and null fields appear as the text "null".
        String record = name + "#" +
                category + "#" +
                description + "#" +
                dbName + "#" +
                dbId + "#" +
                latlong.latitude + "#" +
                latlong.longitude + "#" +
                altitude;
        return record;
    }

    @Override
    public String toString() {
        return "" + name +
                " category=" + category +
                " descr=" + description +
                " dbName=" + dbName +
                " dbid=" + dbId +
                " lat=" + latlong.latitude +
                " lon=" + latlong.longitude +
                " alt=" + altitude;
    }
}
