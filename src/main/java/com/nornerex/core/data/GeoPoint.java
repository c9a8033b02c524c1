package com.nornerex.core.data;

import com.nornerex.core.utils.FastMath;

import java.io.Serializable;

/**
 * Coordinates are stored as whole microdegrees, clamped to the Mercator latitude range and ±180
 * longitude. Every getter converts back from these ints.
 */
public class GeoPoint implements Comparable<GeoPoint>, Serializable {

	private static final double CONVERSION_FACTOR = 1000000;

	/**
	 * This is the latitude limit of the spherical (Web) Mercator projection. Input beyond it is
	 * clamped, not rejected.
	 */
	public static final double LATITUDE_MAX = 85.05112877980659;
	public static final double LATITUDE_MIN = -LATITUDE_MAX;
	public static final double LONGITUDE_MAX = 180;
	public static final double LONGITUDE_MIN = -LONGITUDE_MAX;

	private static final double EQUATORIAL_RADIUS = 6378137;
	private static final double INVERSE_FLATTENING = 298.257223563;
	private static final double POLAR_RADIUS = 6356752.3142;

	private int hashCodeValue;

	public final int latitudeE6;
	public final int longitudeE6;

	/**
	 * @param latitude
	 *            the latitude coordinate of this GeoPoint in degrees, clamped to the valid range.
	 * @param longitude
	 *            the longitude coordinate of this GeoPoint in degrees, clamped to the valid range.
	 */
	public GeoPoint(double latitude, double longitude) {
		this.hashCodeValue = 0;

		// The cast truncates toward zero, so 52.1234567° becomes 52123456 and any precision finer
		// than a microdegree is lost.
		this.latitudeE6 = (int) (FastMath.clamp(latitude, LATITUDE_MIN, LATITUDE_MAX) * CONVERSION_FACTOR);
		this.longitudeE6 = (int) (FastMath.clamp(longitude, LONGITUDE_MIN, LONGITUDE_MAX) * CONVERSION_FACTOR);
	}

	/**
	 * @param latitudeE6
	 *            the latitude value of this GeoPoint in microdegrees.
	 * @param longitudeE6
	 *            the longitude value of this GeoPoint in microdegrees.
	 */
	public GeoPoint(int latitudeE6, int longitudeE6) {
		// The int values are clamped too. For example, 90000000 is stored as 85051128.
		this.hashCodeValue = 0;
		this.latitudeE6 = Math.max((int) (LATITUDE_MIN * CONVERSION_FACTOR),
				Math.min((int) (LATITUDE_MAX * CONVERSION_FACTOR), latitudeE6));
		this.longitudeE6 = Math.max((int) (LONGITUDE_MIN * CONVERSION_FACTOR),
				Math.min((int) (LONGITUDE_MAX * CONVERSION_FACTOR), longitudeE6));
	}

	/**
	 * Calculates the bearing to the given destination point.
	 *
	 * @param destination
	 *            the destination point.
	 * @return the bearing in degrees (from [0 to 360]).
	 */
	public double bearingTo(GeoPoint destination) {
		double longitudeDelta = Math.toRadians(destination.getLongitude() - getLongitude());
		double latitude1 = Math.toRadians(getLatitude());
		double latitude2 = Math.toRadians(destination.getLatitude());

		double x = Math.cos(latitude1) * Math.sin(latitude2) - Math.sin(latitude1) * Math.cos(latitude2) * Math.cos(longitudeDelta);

		double y = Math.sin(longitudeDelta) * Math.cos(latitude2);

		double degree = Math.toDegrees(Math.atan2(y, x));

		// atan2 yields (-180, 180]. Adding 360 and taking the remainder maps this into [0, 360),
		// so -90 becomes 270.
		return (degree + 360) % 360;
	}

	private int calculateHashCode() {
		final int prime = 31;
		int result = 7;
		result = prime * result + this.latitudeE6;
		result = prime * result + this.longitudeE6;
		return result;
	}

	@Override
	public int compareTo(GeoPoint other) {
		// equals() runs first, so only points with identical coordinates compare as 0.
		// Otherwise points order by longitude, then latitude.
		if (this.equals(other)) {
			return 0;
		} else if (this.longitudeE6 > other.longitudeE6) {
			return 1;

		} else if (this.longitudeE6 < other.longitudeE6) {
			return -1;

		} else if (this.latitudeE6 > other.latitudeE6) {
			return 1;

		} else if (this.latitudeE6 < other.latitudeE6) {
			return -1;
		}
		return 0;
	}

	/**
	 * Calculates the destination point from this point having travelled the
	 * given distance on the given bearing.
	 *
	 * @param distance
	 *            the distance travelled, in <b>meters</b>.
	 * @param bearing
	 *            (in degrees).
	 * @return the destination point.
	 */
	public GeoPoint destinationPoint(final double distance, final float bearing) {
		double bearingRad = Math.toRadians(bearing);
		// The earth is treated as a sphere with the equatorial radius. For example, 1000 m gives
		// an angle of about 1.568e-4 rad.
		double distRatio = distance / EQUATORIAL_RADIUS;
		double distRatioSine = Math.sin(distRatio);
		double distRatioCosine = Math.cos(distRatio);

		double startLatRad = Math.toRadians(getLatitude());
		double startLonRad = Math.toRadians(getLongitude());

		double startLatCos = Math.cos(startLatRad);
		double startLatSin = Math.sin(startLatRad);

		double endLatRad = Math.asin(startLatSin * distRatioCosine + startLatCos * distRatioSine * Math.cos(bearingRad));

		double endLonRad = startLonRad + Math.atan2(Math.sin(bearingRad) * distRatioSine * startLatCos,
				distRatioCosine - startLatSin * Math.sin(endLatRad));

		// Longitude is wrapped into [-180, 180) so crossing the antimeridian stays correct.
		endLonRad = (endLonRad + 3 * Math.PI) % (2 * Math.PI) - Math.PI;
		return new GeoPoint(Math.toDegrees(endLatRad), Math.toDegrees(endLonRad));
	}

	/**
	 * Returns the approximate distance in degrees from this point to the given
	 * point. Note that the return value is not in meters nor in pixels.
	 *
	 * @param other
	 *            the other point.
	 * @return the approximate distance in degrees from this point to the given
	 *         point.
	 */
	public double distance(GeoPoint other) {
		// This is planar Pythagoras on raw degrees. A longitude degree counts the same as a
		// latitude degree at every latitude.
		return Math.hypot(getLongitude() - other.getLongitude(), getLatitude() - other.getLatitude());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof GeoPoint)) {
			return false;
		}
		GeoPoint other = (GeoPoint) obj;

		// Both axes must match exactly for the points to count as equal.
		if (Math.abs(this.latitudeE6 - other.latitudeE6) > 0) { // keine differenz
																// erlaubt!
			return false;
		} else if (Math.abs(this.longitudeE6 - other.longitudeE6) > 0) {
			return false;
		}
		return true;
	}

	/**
	 * @return the latitude coordinate of this GeoPoint in degrees.
	 */
	public double getLatitude() {
		return this.latitudeE6 / CONVERSION_FACTOR;
	}

	/**
	 * @return the longitude coordinate of this GeoPoint in degrees.
	 */
	public double getLongitude() {
		return this.longitudeE6 / CONVERSION_FACTOR;
	}

	@Override
	public int hashCode() {
		// Zero means "not computed yet". The fields are final, so the cached value never goes
		// stale.
		if (this.hashCodeValue == 0) {
			this.hashCodeValue = calculateHashCode();
		}
		return this.hashCodeValue;
	}

	@Override
	public String toString() {
		return "[lat=" + getLatitude() + ",lon=" + getLongitude() + "]";
	}
}
