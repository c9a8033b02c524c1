package com.nornerex.core.data;

import com.nornerex.core.MyLog;

/**
 * A GeoPoint with an altitude h. Equality, hashing and ordering are inherited and ignore h.
 */
public class GeoPointH extends GeoPoint {
	MyLog myLog = new MyLog(false);

	public double		h;							// Altitude

	GeoPointH(double latitude, double longitude) throws IllegalArgumentException {
		super(latitude, longitude);
		h = 0;
	}

	public GeoPointH(double latitude, double longitude, double h) throws IllegalArgumentException {
		super(latitude, longitude);
		this.h = h;
	}

	/**
	 * Sets the Altitude of this point in meters.
	 *
	 * @param altitude =
	 *            position altitude.
	 */
	public void setAltitude(int altitude) {
		// The int is widened, so fractional meters can only be set through the constructor or the
		// field.
		this.h = altitude;
	}

	/**
	 * @return the altitude of this point in meters.
	 */
	public double getAltitude() {
		return this.h;
	}

	@Override
	public String toString() {
		return "[lat=" + getLatitude() + ",lon=" + getLongitude() + "]";
	}

}
