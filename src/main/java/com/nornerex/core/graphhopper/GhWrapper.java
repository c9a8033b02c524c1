/*
 * Holds the GraphHopper instance of one map together with the vehicle and weighting codes read
 * from the settings, and turns those codes into the encoding strings sent with each route request.
 * gh is null until openGraph hands in a graph loaded elsewhere, such as by GhLoader. Both lookups
 * check for that: calc then returns null, and getClosestEdge returns the given point at height 0.
 * selectVehicle runs at construction and again in openGraph, so the codes reflect the settings at
 * those moments.
 */
package com.nornerex.core.graphhopper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EdgeFilter;
import com.graphhopper.storage.index.QueryResult;
import com.graphhopper.util.shapes.GHPoint3D;
import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.data.LatLongH;

import java.util.Locale;

/**
 * The routing graph of one map (folder &lt;map&gt;3d-gh) with the vehicle and weighting chosen in
 * the settings "setting.vehicle" and "setting.weighting".
 */
public class GhWrapper {
    private final MyLog myLog = new MyLog(false);
    public GraphHopper gh;
    public String mapName;
    private final String mGhFolderPath;
    /**
     * Defaults that hold only until the constructor's selectVehicle call replaces them.
     */
    private int mVehicle = Const.Vehicle.BIKE;
    private int mWeighting = Const.Weighting.SHORT;

    public GhWrapper(Context context, String ghFolderPath, String mapName) {
        this.mGhFolderPath = ghFolderPath;
        this.mapName = mapName;
        selectVehicle(context);
    }

    /**
     * The settings are read again so that a change made while the graph loaded is used.
     */
    public void openGraph(GraphHopper loaded, Context context) {
        myLog.i(mGhFolderPath);
        this.gh = loaded;
        selectVehicle(context);
    }

    public void selectVehicle(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both settings are stored as strings, and a value that is not an integer makes parseInt
        // throw.
        mVehicle = Integer.parseInt(prefs.getString(Const.SETTING_VEHICLE, String.valueOf(Const.Vehicle.BIKE)));
        mWeighting = Integer.parseInt(prefs.getString(Const.SETTING_WEIGHTING, String.valueOf(Const.Weighting.SHORT)));
    }

    public int getVehicle() {
        return mVehicle;
    }

    /**
     * Any vehicle code other than foot, car or airplane, including unknown ones, gives the bike
     * encoding.
     */
    public String getVehicle_encoding() {
        switch (mVehicle) {
            case Const.Vehicle.FOOT:
                return Const.VehicleEncoding.FOOT_ENCODING;
            case Const.Vehicle.CAR:
                return Const.VehicleEncoding.CAR_ENCODING;
            case Const.Vehicle.AIRPLANE:
                return Const.AIRPLANE_DUMMY_ENCODING;
            default:
                return Const.VehicleEncoding.BIKE_ENCODING;
        }
    }

    /**
     * Only FAST selects the fast encoding, and every other value means short.
     */
    public String getWeighting_encoding() {
        return mWeighting == Const.Weighting.FAST ? Const.WeightingEncoding.FAST_ENCODING
                : Const.WeightingEncoding.SHORT_ENCODING;
    }

    /**
     * @return the route with instructions and elevation, or null when it cannot be calculated
     */
    public GHResponse calc(double fromLat, double fromLon, double toLat, double toLon) {
        if (gh == null) return null;
        // Bidirectional Dijkstra is requested, and the locale sets the language of the instruction
        // texts.
        GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon)
                .setAlgorithm("dijkstrabi")
                .putHint("instructions", true)
                .putHint("douglas.minprecision", 1)
                .setLocale(Locale.getDefault())
                .setWeighting(getWeighting_encoding())
                .setVehicle(getVehicle_encoding());
        try {
            GHResponse resp = gh.route(req);
            // A response with no points is treated like an error, so callers get either a
            // non-empty path or null.
            if (resp.hasErrors() || resp.getPoints().isEmpty()) {
                myLog.I("GH route failed: " + resp.getErrors());
                return null;
            }
            return resp;
        } catch (RuntimeException e) {
            myLog.I("GH route failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return the point snapped to the nearest edge of the graph, or the given point when no edge
     * is near
     */
    public LatLongH getClosestEdge(double lat, double lon) {
        if (gh != null) {
            QueryResult qr = gh.getLocationIndex().findClosest(lat, lon, EdgeFilter.ALL_EDGES);
            // An invalid result means no edge was found near the point.
            if (qr.isValid()) {
                GHPoint3D p = qr.getSnappedPoint();
                // A NaN elevation, as from a graph without heights, becomes 0.
                return new LatLongH(p.lat, p.lon, Double.isNaN(p.ele) ? 0.0 : p.ele);
            }
        }
        // Also reached when the graph is not yet open.
        return new LatLongH(lat, lon, 0.0);
    }
}
