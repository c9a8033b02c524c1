/*
 * Plain mutable holder for a route hit test: deviation_meters from the user position to
 * route_point, two route distances in meters and the int route_point$, all set once by the
 * constructor and open to change as public fields.
 */
package com.nornerex.core.data;

import org.mapsforge.core.model.LatLong;

public class TapRouteResult {
    public double deviation_meters; // from user pos to route_point

    public LatLong route_point;
    public double route_distance_meters;
    public double route_distpart_meters;
    public int route_point$;

    public TapRouteResult(double deviation_meters, LatLong route_point, double route_distance_meters, double route_distpart_meters,
                          int route_point$) {
        this.deviation_meters = deviation_meters;

        this.route_point = route_point;
        this.route_distance_meters = route_distance_meters;
        this.route_distpart_meters = route_distpart_meters;
        this.route_point$ = route_point$;
    }
}
