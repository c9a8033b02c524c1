/*
 * Carries one snapshot of how a position relates to a route: deviation, remaining and travelled
 * distance, the nearest route point with its position, height and index, two bearings, an
 * instruction and a direction flag. The constructor is package-private, so only code in this
 * package creates it. isCorrectDirection and deviation_meters are public and writable, while the
 * other values are reachable only through the two getters or toString.
 */
package com.nornerex.map2d.data;

public class RouteControl {

    /**
     * The initial true is always overwritten by the constructor argument.
     */
    public boolean isCorrectDirection = true;
    public double deviation_meters;
    private double distance_to_destination_meters;
    private double nearest_routepoint_latitude;
    private double nearest_routepoint_longitude;
    private double nearest_routepoint_elevation;
    private double bearing_to_nearest_routepoint;
    private double bearing_to_destination;
    private double distance_travelled_meters;
    private double nearest_routepoint_number;
    private String instruction;

    /**
     * Eleven positional arguments, most of them doubles, so swapping two at a call site still
     * compiles; callers must pass them in exactly this order.
     */
    RouteControl(double deviation_meters, double distance_to_destination_meters,
                 double nearest_routepoint_latitude, double nearest_routepoint_longitude,
                 double nearest_routepoint_elevation, double bearing_to_nearest_routepoint,
                 double bearing_to_destination, double distance_travelled_meters,
                 double nearest_routepoint_number, String instruction, boolean isCorrectDirection) {
        this.deviation_meters = deviation_meters;
        this.distance_to_destination_meters = distance_to_destination_meters;
        this.nearest_routepoint_latitude = nearest_routepoint_latitude;
        this.nearest_routepoint_longitude = nearest_routepoint_longitude;
        this.nearest_routepoint_elevation = nearest_routepoint_elevation;
        this.bearing_to_nearest_routepoint = bearing_to_nearest_routepoint;
        this.bearing_to_destination = bearing_to_destination;
        this.distance_travelled_meters = distance_travelled_meters;
        this.nearest_routepoint_number = nearest_routepoint_number;
        this.instruction = instruction;
        this.isCorrectDirection = isCorrectDirection;
    }


    /**
     * The index is stored as a double, so using it as a list index needs a cast.
     */
    double getNearest_routepoint_number() {
        return nearest_routepoint_number;
    }

    public String getInstruction() {
        return instruction;
    }


    @Override
    public String toString() {
        // Puts every field on its own line with aligned labels, framed by leading and trailing
        // newlines, for multi-line log output.
        return "\nRouteControl" +
                "\ndeviation_meters =               " + deviation_meters +
                "\ndistance_to_destination_meters = " + distance_to_destination_meters +
                "\nnearest_routepoint_latitude =    " + nearest_routepoint_latitude +
                "\nnearest_routepoint_longitude =   " + nearest_routepoint_longitude +
                "\nnearest_routepoint_elevation =   " + nearest_routepoint_elevation +
                "\nbearing_to_nearest_routepoint =  " + bearing_to_nearest_routepoint +
                "\nbearing_to_destination =         " + bearing_to_destination +
                "\ndistance_travelled_meters =      " + distance_travelled_meters +
                "\nnearest_routepoint_number =      " + nearest_routepoint_number +
                "\ninstruction =                    " + instruction +

                "\nisCorrectDirection =             " + isCorrectDirection +
                "\n";
    }
}
