/*
 * Writes a list of track points to a GPX 1.1 file as one track segment, and gives every point a
 * timestamp worked out from a chosen vehicle pace. writeLlh and writeGeoPoints run the same steps
 * for two point types. First they write the XML prolog and the escaped file name as the track
 * name. Then they write one trkpt per point with latitude, longitude, UTC time and elevation, and
 * finally the closing tags. Times start at the current clock and grow by a per-metre delay times
 * the distance from the previous point; an IOException is only logged, not rethrown.
 */
package com.nornerex.core.data;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class Gpx {
	private final MyLog	myLog = new MyLog(false);

	/**
	 * Overwrites xmlfile, because append is false. An unknown vehicle gives a delay of 0, so every
	 * point carries the same start time. An empty list still produces a file with an empty trkseg.
	 */
	public void writeLlh(final File xmlfile, final List<LatLongH> list_llh, final int vehicle) {
		// Deklaration für Zeitformat
		// Startzeit für Navigation
		long time = System.currentTimeMillis();

		SimpleDateFormat isoTime;

		// Only &, < and > are escaped, which is enough for element text such as this name.
		String header = "<name>" + escapeXml(xmlfile.getName()) + "</name>"; // Name=Datei-Name
		header += "<trkseg>\n"; // startpunkt

		// The pattern prints UTC times with a literal Z suffix.
		isoTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		isoTime.setTimeZone(TimeZone.getTimeZone("UTC"));

		FileWriter oFileWrite = null;
		try {
			oFileWrite = new FileWriter(xmlfile, false);

			oFileWrite.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"MapSource 6.15.5\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"><trk>\n");
			oFileWrite.write(header);

			Iterator<LatLongH> it = list_llh.iterator();
			LatLongH prev = null;
			while (it.hasNext()) {

				LatLongH geoPointH = it.next();
				// The first point has no predecessor, so it is stamped with the unchanged start
				// time.
				if (prev == null) {
					prev = geoPointH;
				} else {
					// getDistanceKm returns kilometres, so the factor 1000 gives metres for the
					// per-metre rates below.
					double distance = Utils.getDistanceKm(geoPointH.latitude, geoPointH.longitude, prev.latitude, prev.longitude) * 1000;
					long delay = 0;
					switch (vehicle) {
					case Const.Vehicle.FOOT:
						delay = (long) (distance * 1000); // 1000 ms / m
						break;
					case Const.Vehicle.BIKE:
						delay = (long) (distance * 0.25 * 1000); // 250 ms / m
						break;
					case Const.Vehicle.CAR:
						// Example: 100 m by car gives 100 * 0.05 * 1000 = 5000 ms, so this point
						// is stamped 5 s after the previous one.
						delay = (long) (distance * 0.05 * 1000); // 50 ms / m
						break;
					case Const.Vehicle.AIRPLANE:
						delay = (long) (distance * 0.005 * 1000); // 5 ms / m
						break;
					default:
						delay = 0;
					}
					time += delay; // aktuelle Fahrtzeit
				}

				String strLlh = "<trkpt ";
				strLlh += "lat=" + "\"" + geoPointH.latitude + "\" ";
				strLlh += "lon=" + "\"" + geoPointH.longitude + "\"";
				// isoTime is fixed to UTC, so the literal Z suffix matches the printed value.
				strLlh += "><time>" + isoTime.format(new Date(time)) + "</time>";
				strLlh += "<ele>" + geoPointH.h + "</ele></trkpt>\n";

				oFileWrite.write(strLlh);
				// Each delay is measured from the point just written, so times build up along the
				// path, not from the first point.
				prev = geoPointH;
			}

			String trailer = "</trkseg></trk></gpx>";
			oFileWrite.write(trailer);

			// The finally block closes the writer again, which matters when an exception skips
			// this line and would leave the file open.
			oFileWrite.flush();
			oFileWrite.close();
		} catch (IOException e) {
			myLog.i("Error Writting Path");
		} finally {
			if (oFileWrite != null) {
				try {
					oFileWrite.close();
				} catch (IOException e) {
					// already closed or not closable
				}
			}
		}
	}

	/**
	 * Same format and timing as writeLlh, for RouteGeoPointH points read through getLatitude,
	 * getLongitude and the h field.
	 */
	public void writeGeoPoints(final File xmlfile, final List<RouteGeoPointH> list_llh, final int vehicle) {
		// Deklaration für Zeitformat
		// Startzeit für Navigation
		SimpleDateFormat isoTime;
		long time = System.currentTimeMillis();

		String header = "<name>" + escapeXml(xmlfile.getName()) + "</name>"; // Name=Datei-Name
		header += "<trkseg>\n"; // startpunkt

		isoTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		isoTime.setTimeZone(TimeZone.getTimeZone("UTC"));

		FileWriter oFileWrite = null;
		try {
			oFileWrite = new FileWriter(xmlfile, false);

			oFileWrite.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"MapSource 6.15.5\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"><trk>\n");
			oFileWrite.write(header);

			RouteGeoPointH prev = null;
			Iterator<RouteGeoPointH> it = list_llh.iterator();
			while (it.hasNext()) {

				RouteGeoPointH geoPointH = it.next();
				// Declared inside the loop here, so it stays 0 for the first point.
				long delay = 0;
				if (prev == null) {
					prev = geoPointH;
				} else {
					double distance = Utils.getDistanceKm(geoPointH.getLatitude(), geoPointH.getLongitude(), prev.getLatitude(), prev.getLongitude()) * 1000;
					switch (vehicle) {
					case Const.Vehicle.FOOT:
						delay = (long) (distance * 1000); // 1000 ms / m
						break;
					case Const.Vehicle.BIKE:
						delay = (long) (distance * 0.25 * 1000); // 250 ms / m
						break;
					case Const.Vehicle.CAR:
						delay = (long) (distance * 0.05 * 1000); // 50 ms / m
						break;
					case Const.Vehicle.AIRPLANE:
						delay = (long) (distance * 0.005 * 1000); // 5 ms / m
						break;
					default:
						delay = 0;
					}
					time += delay; // aktuelle Fahrtzeit
				}

				String strLlh = "<trkpt ";
				strLlh += "lat=" + "\"" + geoPointH.getLatitude() + "\" ";
				strLlh += "lon=" + "\"" + geoPointH.getLongitude() + "\"";
				strLlh += "><time>" + isoTime.format(new Date(time)) + "</time>";
				strLlh += "<ele>" + geoPointH.h + "</ele></trkpt>\n";

				oFileWrite.write(strLlh);
				prev = geoPointH;
			}

			String trailer = "</trkseg></trk></gpx>";
			oFileWrite.write(trailer);

			oFileWrite.flush();
			oFileWrite.close();
		} catch (IOException e) {
			myLog.i("Error Writting Path");
		} finally {
			if (oFileWrite != null) {
				try {
					oFileWrite.close();
				} catch (IOException e) {
					// already closed or not closable
				}
			}
		}
	}

	/**
	 * & is replaced first; replacing it later would turn the & of an inserted &lt; into &amp;lt;.
	 */
	private static String escapeXml(final String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Formats the device's current UTC offset, daylight saving included, as GMT±hh:mm. Example:
	 * 5400000 ms gives hour 1 and minutes 90 % 60 = 30, so GMT+01:30. -12600000 gives -3 and -30,
	 * which abs turns into GMT-03:30.
	 */
	public String getCurrentTimezoneOffset() {
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = GregorianCalendar.getInstance(tz);
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

		String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
		offset = "GMT" + (offsetInMillis >= 0 ? "+" : "-") + offset;

		return offset;
	}

}
