/*
 * Keeps the "requesting location updates" flag in the default shared preferences and builds
 * display text for a location fix. The flag reads as false when it was never stored. The text
 * helpers format coordinates, altitude, elapsed tracking time and tracked distance, and number
 * formatting follows the device's default locale.
 */
package com.nornerex.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;

import java.text.DateFormat;
import java.util.Date;

@SuppressLint("DefaultLocale")
public class LocationUtils {

	public static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates";

	private static final MyLog myLog = new MyLog(false);

//--------------- requesting location changes ---------------
	public static boolean requestingLocationUpdates(Context context) {

		boolean retVal = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
		myLog.i("get KEY_REQUESTING_LOCATION_UPDATES " + retVal);

		return retVal;
	}

//-------------- set requesting location changes in Preferences -------------------
	public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
				.apply();
		myLog.i("put KEY_REQUESTING_LOCATION_UPDATES " + requestingLocationUpdates);
	}

//-------------- toggle requesting location change in Preferences-------------
	public static boolean toggleRequestingLocationUpdates(Context context) {
		boolean retVal = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
		// Returns the newly stored value: a stored false, or no entry at all, becomes true.
		setRequestingLocationUpdates(context, !retVal);
		return !retVal;
	}

//---------------- location text -------------------------
	public static String getLocationText(Location location, long traveledTimeMs, double trackingDist, boolean bMetric) {
		// Example: lat 59.91273, lon 10.74609, altitude 12.6, 5,400,000 ms and 12,345 m in metric
		// give "(59.9127 | 10.7461 | 13m)", then a new line with "1:30 12.3km".
		return location == null ?
				"Unknown location" :
				String.format("(%.4f | %.4f | %.0fm)\n%s %s",
						location.getLatitude(),
						location.getLongitude(),
						location.getAltitude(),
						formatTravelTime(traveledTimeMs),
						formatDist(trackingDist, bMetric));
	}


//---------------- location title text -------------------------
	public static String getLocationTitle(Context context) {
		return context.getString(R.string.location_updated,
				DateFormat.getTimeInstance().format(new Date())
		);
	}


//--------------- format travel time (h:mm) -----------------
	private static String formatTravelTime(long ms) {

		// Partial minutes are truncated, so 125,000 ms gives 2 minutes and "0:02"; hours are not
		// wrapped at 24.
		long minutes = ms/(1000*60);
		int hours = (int) minutes/60;
		String m = String.format("%d", minutes % 60);
		String h = String.format("%d", hours);
		return String.format("%s:%02d", h, Integer.parseInt(m));
	}

//------------ format distance (km / miles) -----------
	public static String formatDist(double distMetres, boolean bMetric) {
		String distUnit = "km";

		// convert to miles-based value
		if (!bMetric){
			// The metre value is scaled by Const.KM_TO_MILES, and the later division by 1000 is
			// then reported with the mi unit.
			distMetres *= Const.KM_TO_MILES;
			distUnit = "mi";
		}

		// Below 100000 the value keeps one decimal, so 12345 gives "12.3km"; from 100000 up it is
		// rounded to whole units, so 150000 gives "150km".
		if (distMetres < 100000) {
			return String.format("%.1f%s", distMetres / 1000, distUnit);
		}
		else {
			return String.format("%.0f%s", distMetres / 1000, distUnit);
		}
	}

}
