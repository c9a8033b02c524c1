/*
 * Extends the mapsforge LatLong with an altitude h, a location time, and optional
 * route-instruction data: text, sign, a distance ratio and a turn flag. Each constructor sets a
 * different subset and leaves the rest at their defaults of 0, false or null.
 */
package com.nornerex.core.data;

import com.nornerex.core.MyLog;

import org.mapsforge.core.model.LatLong;

public class LatLongH extends LatLong {
	MyLog myLog = new MyLog(false);

	public double	h;
	/**
	 * Only the four-argument constructor sets this; every other constructor leaves it 0.
	 */
	public long		lTime;				// Time for Location
	private double	distRatio = 0.0;
	private boolean	isTurn = false;
	private String	instruction = null;
	private int		instructionSign;

	public double getDistRatio() {
		return distRatio;
	}

	public void setDistRatio(final double distRatio) {
		this.distRatio = distRatio;
	}

	public LatLongH(final double latitude, final double longitude) throws IllegalArgumentException {
		super(latitude, longitude);
		h = 0;
	}

	public LatLongH(final double latitude, final double longitude, final double h) throws IllegalArgumentException {
		super(latitude, longitude);
		this.h = h;
	}

	public LatLongH(final double latitude, final double longitude, final double h, long lTime) throws IllegalArgumentException {
		super(latitude, longitude);
		this.h = h;
		this.lTime = lTime;
	}

	/**
	 * The type of the last argument picks the overload: a double sets distRatio here, and a
	 * boolean in the next constructor sets isTurn.
	 */
	public LatLongH(final double latitude, final double longitude, final double h, final String inst,
					final int instructionSign, final double distRatio) {
		super(latitude, longitude);
		this.h = h;
		this.instruction = inst;
		this.distRatio = distRatio;
		this.instructionSign = instructionSign;
	}

	public LatLongH(final double latitude, final double longitude, final double h, final String inst,
					final int instructionSign, final boolean isTurn) {
		super(latitude, longitude);
		this.h = h;
		this.instruction = inst;
		myLog.i(inst);
		this.isTurn = isTurn;
		this.instructionSign = instructionSign;
	}

	/**
	 * Copies only the position and h; lTime, the instruction, its sign, distRatio and isTurn are
	 * not carried over.
	 */
	public LatLongH(final LatLongH pos) {
		super(pos.latitude, pos.longitude);
		h = pos.h;
	}

	public LatLongH(LatLong tapLatLong) {
		super(tapLatLong.latitude, tapLatLong.longitude);
		h = 0;
	}

	public boolean isTurn() { return isTurn; }

	public void setTurn(final boolean isTurn) { this.isTurn = isTurn; }

	public void setInstruction(final String instruction) { this.instruction = instruction; }

	public String getInstruction() { return this.instruction; }

	public void setInstructionSign(final int instructionSign) { this.instructionSign = instructionSign; }

	public int getInstructionSign() { return this.instructionSign; }

	/**
	 * Takes an int, so only whole values can be set here, while the constructors accept a
	 * fractional h.
	 */
	public void setAltitude(final int altitude) {
		this.h = altitude;
	}

	public double getAltitude() {
		return this.h;
	}

	@Override
	public String toString() {
		// String.format uses the default locale, so the decimal separator may be a comma, and only
		// four decimals of each coordinate are shown.
		return String.format("lat=%.4f ", latitude) + String.format(" lon=%.4f " , longitude) +
			" h=" + h + ", instruction="+instruction + " distRatio=" + distRatio +
				" isTurn=" + isTurn;
	}

}
