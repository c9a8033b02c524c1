/*
 * Extends the map library's GeoPoint with an altitude h, which is zero unless it is given to the
 * constructor or set through setAltitude; setAltitude accepts whole numbers only.
 */
package com.nornerex.vtm.data;

import com.nornerex.core.MyLog;

import org.oscim.core.GeoPoint;

public class GeoPointH extends GeoPoint {

    MyLog myLog = new MyLog(false);

    // GeoPoint in 3D-space includes altitude
    public double h;

    public GeoPointH(double latitude, double longitude) throws IllegalArgumentException {
        super(latitude, longitude);
        this.h = 0.0d;
    }

    public GeoPointH(double latitude, double longitude, double height) throws IllegalArgumentException {
        super(latitude, longitude);
        this.h = height;
    }

    public void setAltitude(int height) {
        this.h = height;
    }

    public double getAltitude() {
        return this.h;
    }

    @Override
    public String toString() {
        // The text form shows only latitude and longitude; h is left out.
        return "[lat=" + getLatitude() + ",lon=" + getLongitude() +  "]";
    }
}
