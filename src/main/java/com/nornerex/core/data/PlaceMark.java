package com.nornerex.core.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.utils.Utils;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * Description of a place on the map (a POI) with lat. lon. etc
 */
public class PlaceMark {
    // track the altitude if any
    private double altitude = 0.0;
    // a POI has a key consisting of dbName and dbId
    public String dbName;
    public String dbId;
    private final LatLong latlong; // where on the map
    private final MyLog myLog = new MyLog(false);
    private final String name;  // the name of the POI
    private final String category;  // as category like 'nature'
    private final String description;  // a longer explanation
    private final int drawableResId;  // the drawable showing the POI on the map
    private Marker marker;

    @SuppressWarnings("unused")
    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    private final Drawable drawable;
    // distance in meters to a given point
    private double dist;
    private String orientation;
    private String sBearing;

    /**
     * Creates a POI with all its data given.
     */
    public PlaceMark(String name, String category, String descr, String dbName, String dbId, double lat, double lon, double alt, Context context) {
        this.name = name;
        this.category = category;
        this.description = descr;
        this.dbName = dbName;
        this.dbId = dbId;
        latlong = new LatLong(lat, lon);
        altitude = alt;
        HmapPoiCats cats = new HmapPoiCats(context);
        drawableResId = cats.getIconSmall(category);
        // The icon is resolved once, from the small icon of the category. Category and drawable
        // are final, so a POI keeps this icon for its whole life.
        drawable = ContextCompat.getDrawable(context, drawableResId);
    }

    /**
     * Used to create a POI based only on lat, lon.
     */
    public PlaceMark(String name, String category, LatLong latLong, Context context) {
        this.name = name;
        this.category = category;
        latlong = latLong;
        // Marks a user-created POI. The branch below then sets dbName from this value.
        dbId = "-1"; // user POI
        HmapPoiCats cats = new HmapPoiCats(context);
        this.description = cats.get(category);
        drawableResId = cats.getIconSmall(category);
        myLog.i("[0] " + toString());
        drawable = ContextCompat.getDrawable(context, drawableResId);
        if (dbId.equalsIgnoreCase("-1")) {
            dbName = "dbDummy";
        } else {
            dbName = String.format("%s%s", "pois_", Utils.getTileName((float) latLong.latitude, (float) latLong.longitude));
        }
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public String getDescription() {
        return description;
    }

    @SuppressWarnings("unused")
    public LatLong getLatlong() {
        return latlong;
    }

    /*** Id of the POI in a DB */
    String getId() {
        return dbId;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public double getDistM() {
        return dist;
    }

    String getDbname() {
        return dbName;
    }

    public String getBearingFormatted() {
        return sBearing;
    }

    String getOrientation() {
        return orientation;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    @SuppressWarnings("unused")
    public double getAltitude() {
        return altitude;
    }

    public String getString() {
        return "POI: " + name + " " + category + " " + description + " " + dbName + " " + dbId;
    }

    /**
     * Semicolon-separated fields in this order: name, category, description, dbName, dbId, lat,
     * lon, alt. A reader that splits the record must use the same order.
     */
    public String createRecord() {
        return name + ";" + category + ";" + description + ";" + dbName + ";" + dbId + ";"
                + latlong.latitude + ";" + latlong.longitude + ";" + altitude;
    }

    @NonNull
    @Override
    public String toString() {
        return name +
                " category=" + category +
                " descr=" + description +
                " dbName=" + dbName +
                " dbid=" + dbId +
                " lat=" + latlong.latitude +
                " lon=" + latlong.longitude +
                " alt=" + altitude;
    }

    /**
     * Great-circle (haversine) distance from position to this POI, stored for getDistM(), which
     * returns 0 until this has run. R is the equatorial radius, so 1 degree of latitude comes out
     * as about 6378137 * π / 180 ≈ 111,319 m.
     */
    public void setDistM(LatLong position) {
        int R = 6378137; // earth radius in meter
        double lat2 = latlong.latitude;
        double lon2 = latlong.longitude;
        double lat1 = position.latitude;
        double lon1 = position.longitude;
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLon = Math.toRadians(lon2 - lon1);
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);

        double a = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) +
                Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2) *
                        Math.cos(lat1Rad) * Math.cos(lat2Rad);
        // With a in 0..1, atan2 keeps c in 0..π, so the result is never negative and never exceeds
        // half the earth's circumference.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        this.dist = R * c;
    }

    /**
     * The user position relative to this PlaceMark is towards north...north-west etc.
     * This is determined and stored as strings.
     */
    public void setBearing(LatLong position, Context context) {
        // sBearing and orientation stay null until this runs, and they describe only the position
        // passed in the latest call.
        float bearing = Utils.getBearing(position.latitude, position.longitude, latlong.latitude, latlong.longitude);
        myLog.i(name + " " + bearing);
        // set text version of bearing (like NW) in this POI
        sBearing = Utils.getArrowDirection(bearing, context);
        // set orientation (like north-west) in this POI
        orientation = formatOrientation(bearing, context);
        myLog.i(name + " " + bearing +  " " + orientation + " " + sBearing);
    }

    /**
     * Key which identifies this POI Data in a Map
     */
    public String getKey() {
        // Key is dbName + "." + dbId. Every POI built with the lat/lon constructor gets "dbDummy"
        // and "-1", so all of them share the key "dbDummy.-1".
        return String.format("%s%s%s", dbName, ".", dbId);
    }

    /**
     * Maps a bearing to one of 16 compass points, each sector 22.5° wide and centred on its point.
     * For example, -30 becomes 330, which falls in 326.25..348.75 and gives NNW. From 348.75
     * upward the result wraps back to N.
     */
    private String formatOrientation(float bearing, Context context) {
        //bearing is +-180degree so makeit 0-360
        if (bearing < 0) bearing += 360;
        if (bearing > 360) bearing -= 360;
        if (bearing < 11.25) return context.getString(R.string.value_N);
        if (bearing < 33.75) return context.getString(R.string.value_NNE);
        if (bearing < 56.25) return context.getString(R.string.value_NE);
        if (bearing < 78.75) return context.getString(R.string.value_ENE);
        if (bearing < 101.25) return context.getString(R.string.value_E);
        if (bearing < 123.75) return context.getString(R.string.value_ESE);
        if (bearing < 146.25) return context.getString(R.string.value_SE);
        if (bearing < 168.75) return context.getString(R.string.value_SSE);
        if (bearing < 191.25) return context.getString(R.string.value_S);
        if (bearing < 213.75) return context.getString(R.string.value_SSW);
        if (bearing < 236.25) return context.getString(R.string.value_SW);
        if (bearing < 258.75) return context.getString(R.string.value_WSW);
        if (bearing < 281.25) return context.getString(R.string.value_W);
        if (bearing < 303.75) return context.getString(R.string.value_WNW);
        if (bearing < 326.25) return context.getString(R.string.value_NW);
        if (bearing < 348.75) return context.getString(R.string.value_NNW);
        return context.getString(R.string.value_N);
    }

}
