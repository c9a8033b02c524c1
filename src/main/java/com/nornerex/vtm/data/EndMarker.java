/*
 * A route point that can hold a reference to a PathLayerNamed; the getter and the setter both log
 * the layer's name whenever it is non-null.
 */
package com.nornerex.vtm.data;

import com.nornerex.vtm.MyLog;

public class EndMarker extends RouteGeoPointH {
    private final MyLog myLog = new MyLog(false);

    private PathLayerNamed pln;

    public EndMarker(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public PathLayerNamed getPln() {
        if (pln != null) {
            myLog.i(pln.getName());
        }
        return pln;
    }

    public void setPln(PathLayerNamed pln) {
        if (pln != null) {
            myLog.i(pln.getName());
        }
        this.pln = pln;
    }
}
