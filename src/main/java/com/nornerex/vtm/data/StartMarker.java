/*
 * Route point with an optional link to the PathLayerNamed it starts; the getter and setter log
 * that layer's name when it is not null.
 */
package com.nornerex.vtm.data;

import com.nornerex.vtm.MyLog;

public class StartMarker extends RouteGeoPointH {

    private PathLayerNamed pln;
    private final MyLog myLog = new MyLog(false);

    public StartMarker(double lat, double lon) {
        super(lat, lon);
    }

    public PathLayerNamed getPln() {
        if (pln != null)  myLog.i(pln.getName());
        return pln;
    }

    public void setPln(PathLayerNamed pln) {
        if (pln != null) myLog.i(pln.getName());
        this.pln = pln;
    }
}
