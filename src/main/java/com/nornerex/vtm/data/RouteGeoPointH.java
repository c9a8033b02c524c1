/*
 * Extends GeoPoint with altitude, instruction text, a GraphHopper instruction sign, a turn flag
 * and a distance ratio, all filled and read by PathLayerNamed when it builds routes, markers and
 * simple instructions.
 */
package com.nornerex.vtm.data;

import com.nornerex.vtm.MyLog;

import org.oscim.core.GeoPoint;

public class RouteGeoPointH extends GeoPoint {
	/**
	 * Public, so it can be read or written directly besides the getter and setter.
	 */
	public double h = 0;   // altitude
	private String instruction;
	private int instructionSign;
	private boolean isTurn = false;
	/**
	 * Share of the route length reached, normally 0.0 to 1.0, but NaN when the route length is
	 * zero.
	 */
	private double distRatio;
	private final MyLog myLog = new MyLog(false);

	public void setDistRatio (double ratio) {
		distRatio = ratio;
	}

	public double getDistRatio () {
		return distRatio;
	}

	public RouteGeoPointH(double latitude, double longitude) throws IllegalArgumentException {
		super(latitude, longitude);
	}

	public RouteGeoPointH(double latitude, double longitude, double altitude) throws IllegalArgumentException {
		super(latitude,longitude);
		this.h = altitude;
	}

	public RouteGeoPointH(double latitude, double longitude, double altitude, String instruction, int instructionSign, double distRatio) {
		super(latitude,longitude);
		this.h = altitude;
		this.instruction = instruction;
		this.distRatio = distRatio;
		this.instructionSign = instructionSign;
		// Logs the instruction text, which may be null.
		myLog.i(instruction);
	}

	public int getInstructionSign() {
		return instructionSign;
	}

	public void setInstructionSign(int instructionSign) {
		this.instructionSign = instructionSign;
	}

	public void setInstruction(String ins) {
		instruction = ins;
	}

	public String getInstruction() {
		return instruction;
	}

	public boolean isTurn () {
		return isTurn;
	}

	public void setTurn (boolean isTurn) {
		this.isTurn = isTurn;
	}

	/**
	 * Takes an int, so fractional altitudes can only be set through h or the constructors.
	 */
	public void setAltitude(int altitude) {
		h = altitude;
	}

	public double getAltitude() {
		return h;
	}


	@Override
	public String toString() {
		return "[lat=" + getLatitude() +
				",lon=" + getLongitude() +
				",h=" + h + "] " +
				"instruction=" + instruction +
				" distRatio=" + distRatio +
				" isTurn=" + isTurn;
	}

}
