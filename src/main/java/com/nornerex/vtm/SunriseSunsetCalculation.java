package com.nornerex.vtm;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Official sunrise and sunset (sun centre 50 arc minutes below the horizon: refraction and the
 * sun's radius) for one calendar day at one place, with the approximations of the nautical
 * almanac's sunrise algorithm (accurate to about a minute).
 */
public class SunriseSunsetCalculation {
    private static final double OFFICIAL_ZENITH = 90.0 + 50.0 / 60.0;

    private final int day;
    private final int month;
    private final int year;
    private final double longitude;
    private final double latitude;

    private Date officialSunrise;
    private Date officialSunset;

    /**
     * @param month zero based, as Calendar.MONTH
     */
    public SunriseSunsetCalculation(int day, int month, int year, double longitude, double latitude) {
        this.day = day;
        this.month = month;
        this.year = year;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public void calculateOfficialSunriseSunset() {
        officialSunrise = calculate(true);
        officialSunset = calculate(false);
    }

    /**
     * False in polar night or midnight sun, when the sun does not cross the official horizon.
     */
    public boolean doesSunRise() {
        return officialSunrise != null;
    }

    public boolean doesSunSet() {
        return officialSunset != null;
    }

    public Date getOfficialSunrise() {
        return officialSunrise;
    }

    public Date getOfficialSunset() {
        return officialSunset;
    }

    /**
     * The instant of sunrise or sunset on this day (local solar day), or null when there is none.
     */
    private Date calculate(boolean rising) {
        Calendar utcDay = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utcDay.clear();
        utcDay.set(year, month, day);
        int dayOfYear = utcDay.get(Calendar.DAY_OF_YEAR);

        double lngHour = longitude / 15.0;
        // approximate time of the event in days, from local 6 h (rise) or 18 h (set)
        double approxLocalHour = rising ? 6.0 : 18.0;
        double t = dayOfYear + (approxLocalHour - lngHour) / 24.0;

        // sun's mean anomaly and true longitude (degrees)
        double meanAnomaly = 0.9856 * t - 3.289;
        double trueLong = normalize(meanAnomaly
                + 1.916 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly) + 282.634, 360.0);

        // right ascension in the quadrant of the true longitude, in hours
        double rightAsc = normalize(Math.toDegrees(Math.atan(0.91764 * tan(trueLong))), 360.0);
        rightAsc += Math.floor(trueLong / 90.0) * 90.0 - Math.floor(rightAsc / 90.0) * 90.0;
        rightAsc /= 15.0;

        // declination
        double sinDec = 0.39782 * sin(trueLong);
        double cosDec = Math.cos(Math.asin(sinDec));

        // local hour angle
        double cosH = (cos(OFFICIAL_ZENITH) - sinDec * sin(latitude)) / (cosDec * cos(latitude));
        if (cosH > 1.0 || cosH < -1.0) {
            return null;    // always below (> 1) or always above (< -1) the horizon
        }
        double hourAngle = Math.toDegrees(Math.acos(cosH));
        if (rising) {
            hourAngle = 360.0 - hourAngle;
        }
        hourAngle /= 15.0;

        // local mean time of the event, then UTC
        double localMeanTime = hourAngle + rightAsc - 0.06571 * t - 6.622;
        double utcHour = localMeanTime - lngHour;
        // keep the event within 12 hours of its approximate time, so it belongs to this day
        double approxUtcHour = approxLocalHour - lngHour;
        utcHour = approxUtcHour - 12.0 + normalize(utcHour - approxUtcHour + 12.0, 24.0);

        long millis = utcDay.getTimeInMillis() + Math.round(utcHour * 3600000.0);
        return new Date(millis);
    }

    private static double normalize(double value, double range) {
        double r = value % range;
        return r < 0 ? r + range : r;
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    private static double tan(double degrees) {
        return Math.tan(Math.toRadians(degrees));
    }
}
