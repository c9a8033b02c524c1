/*
 * Route point that adds to GeoPoint an altitude h, a turn instruction text with an int sign, a
 * turn flag and its fractional position along the route. Values come in through the constructors
 * and the package-private setters for ratio and sign, and go out through the getters; toString
 * prints all of them but the sign.
 */
package com.nornerex.core.data;

import androidx.annotation.NonNull;

import com.nornerex.core.MyLog;

/**
 * like GeoPoint but including altitude h and description 'instruction'.
 */
public class RouteGeoPointH extends GeoPoint {
    public double h;
    private double distRatio; // position of this geopoint within route as len from start / overall route len
    private String instruction;
    private MyLog myLog = new MyLog(false);
    private boolean isTurn = false; // turnpoint
    private int instructionSign;

    /**
     * The ratio runs from 0 at the route start to 1 at its end, e.g. a point 2 km into a 10 km
     * route gets 0.2.
     */
    void setDistRatio(double distRatio) {
        this.distRatio = distRatio;
    }

    public double getDistRatio() {
        return distRatio;
    }

    /**
     * delegate everything to base class and set altitude =0
     */
    public RouteGeoPointH(double latitude, double longitude) throws IllegalArgumentException {
        super(latitude, longitude);
        // Only position and altitude are set here, so instruction stays null and sign and ratio
        // stay 0 until set.
        h = 0.0;
    }

    public RouteGeoPointH(double latitude, double longitude, double altitude) throws IllegalArgumentException {
        super(latitude, longitude);
        h = altitude;
    }

    public RouteGeoPointH(double latitude, double longitude, double altitude, String instruction, int instructionSign, double distRatio) {
        super(latitude, longitude);
        h = altitude;
        this.instruction = instruction;
        this.distRatio = distRatio;
        this.instructionSign = instructionSign;
        myLog.i(instruction);

    }

    public int getInstructionSign() {
        return instructionSign;
    }

    void setInstructionSign(int instructionSign) {
        this.instructionSign = instructionSign;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getInstruction() {
        return instruction;
    }

    public boolean isTurn() {
        return isTurn;
    }

    public void setTurn(boolean turn) {
        isTurn = turn;
    }

    /**
     * Takes an int, so a fractional altitude must be cut or rounded by the caller before storing;
     * getAltitude then returns that whole number as a double.
     */
    public void setAltitude(int h) {
        this.h = h;


    }

    public double getAltitude() {
        return h;
    }

    @NonNull
    @Override
    public String toString() {
        return "[lat=" + getLatitude() + ",lon=" + getLongitude() + ",h=" + h + "] instruction=" + instruction + " distRatio=" + distRatio + " isTurn=" + isTurn;

    }

}
