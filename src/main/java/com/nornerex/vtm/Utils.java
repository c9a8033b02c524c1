/*
 * Reads route points from KML and GPX sources, writes route points back out as KML text, and
 * builds straight point sequences between two positions. The KML readers walk the document with a
 * pull parser. They gather text that sits inside both a coordinates and a LineString element, and
 * a description text that starts like a JSON instruction array. They then split the gathered text
 * into lon,lat[,h] tuples. The GPX reader loads the whole document into a DOM and reads each trkpt
 * element's lat and lon attributes and its ele child. The two KML writers emit the layout that
 * kmlString2PathLayer reads back, and every method logs through the one shared static logger.
 */
package com.nornerex.vtm;

import android.content.Context;
import android.util.Xml;

import com.nornerex.core.data.LatLongH;
import com.nornerex.vtm.data.PathLayerNamed;
import com.nornerex.vtm.data.RouteGeoPointH;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.oscim.core.GeoPoint;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class Utils {
        /**
         * Shared by every static method here; log() is only a thin wrapper around its i method.
         */
        static MyLog myLog = new MyLog(false);

        /**
         * A missing file throws FileNotFoundException, an IOException, before any parsing.
         * Malformed KML makes the stream overload return null, and that null is passed on
         * unchanged.
         */
        static PathLayerNamed readKml(String fileName, List<RouteGeoPointH> geoPoints, Context context) throws IOException {
                myLog.i(fileName + " " + (geoPoints != null && !geoPoints.isEmpty()));
                File inputFile = new File(fileName);
                FileInputStream fis = new FileInputStream(inputFile);
                // The stream is handed over, and readKml closes it after a successful parse. It is
                // also closed here when reading ends in any other way.
                try {
                        return readKml(fis, geoPoints, context);
                } finally {
                        fis.close();
                }
        }

        /**
         * The result starts with a copy of any points passed in, so the caller's list is not
         * changed and new points follow them. For example, 5 given points plus a file with 3 good
         * tuples give 8 points. Malformed XML is logged and yields null, while read errors
         * propagate as IOException.
         */
        static PathLayerNamed readKml(InputStream inputStream, List<RouteGeoPointH> geoPoints, Context context) throws IOException {
                String instructionsStr = null;
                List<RouteGeoPointH> pathPoints = new ArrayList<RouteGeoPointH>();
                if (geoPoints != null) {
                        pathPoints.addAll(geoPoints);
                }
                try {
                        XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
                        // A null encoding lets the parser pick the encoding from the XML
                        // declaration or the byte stream.
                        xmlPullParser.setInput(inputStream, null);
                        int eventType = xmlPullParser.getEventType();
                        // read from <kml><Placemark><LineString>
                        boolean coordinatesTag = false;
                        // These are plain on/off flags rather than nesting depths. Text counts as
                        // coordinates only while both coordinates and LineString are open, so
                        // coordinates under other geometry elements are ignored.
                        boolean lineStringTag = false;
                        boolean descriptionTag = false;
                        // Collects coordinate text from every matching LineString and from every
                        // TEXT event, so the tuples of several lines end up in one list.
                        StringBuilder sb = new StringBuilder();
                        do {
                                if (eventType == XmlPullParser.START_TAG) {
                                        String tag = xmlPullParser.getName();
                                        if (tag.equals("coordinates")) coordinatesTag = true;
                                        if (tag.equals("LineString")) lineStringTag = true;
                                        // Description is matched case-insensitively, while
                                        // coordinates and LineString must match their exact case.
                                        if (tag.equalsIgnoreCase("description")) descriptionTag = true;
                                } else if (eventType == XmlPullParser.END_TAG) {
                                        String tag = xmlPullParser.getName();
                                        if (tag.equals("coordinates")) coordinatesTag = false;
                                        if (tag.equals("LineString")) lineStringTag = false;
                                        if (tag.equalsIgnoreCase("description")) descriptionTag = false;
                                } else if (eventType == XmlPullParser.TEXT) {
                                        if (coordinatesTag && lineStringTag) {
                                                // Newlines become spaces so that tuples written one
                                                // per line can be separated by the single-space
                                                // split below.
                                                sb.append(xmlPullParser.getText().replaceAll("\n", " "));
                                        } else if (descriptionTag) {
                                                myLog.i("description\n" + xmlPullParser.getText());
                                                // Only descriptions that start with this JSON prefix
                                                // are kept. A later matching description overwrites
                                                // an earlier one.
                                                if (xmlPullParser.getText().startsWith("[{\"instruction.name\"")) {
                                                        myLog.i("valid instruction");
                                                        instructionsStr = xmlPullParser.getText();
                                                }
                                        }
                                }
                                // The loop body runs first for the START_DOCUMENT event, which
                                // matches none of the branches and is simply skipped.
                                eventType = xmlPullParser.next();
                        } while (eventType != XmlPullParser.END_DOCUMENT);
                        inputStream.close();
                        // Example: "8.54321,47.37654,408 8.54400,47.37700" splits into two tokens.
                        // The first gives lat 47.37654, lon 8.54321, h 408. The second has no
                        // height and uses the two-argument constructor.
                        String[] p = sb.toString().split(" ");
                        for (int i = 0; i < p.length; i++) {
                                // Tokens of three characters or fewer are dropped. These include
                                // the empty strings left by consecutive spaces, and also a tuple
                                // as short as "1,2".
                                if (p[i].length() > 3) {
                                        String[] line = p[i].split(",");
                                        // A token without a comma is skipped without logging.
                                        if (line.length < 2) continue;
                                        try {
                                                // KML lists longitude first, but the constructor
                                                // takes latitude first, hence the swap.
                                                double lon = Double.parseDouble(line[0]);
                                                double lat = Double.parseDouble(line[1]);
                                                // Only exactly three fields give a height. A tuple
                                                // with four or more fields is added as a point
                                                // without height.
                                                if (line.length == 3) {
                                                        try {
                                                                // An integer is tried first and a decimal such as
                                                                // "408.5" falls back to double. If both fail, the
                                                                // whole point is dropped and logged rather than
                                                                // added without a height.
                                                                int h = Integer.parseInt(line[2]);
                                                                pathPoints.add(new RouteGeoPointH(lat, lon, h));
                                                        } catch (NumberFormatException e) {
                                                                try {
                                                                        double h = Double.parseDouble(line[2]);
                                                                        pathPoints.add(new RouteGeoPointH(lat, lon, h));
                                                                } catch (NumberFormatException e2) {
                                                                        log("parse error line " + String.valueOf(i) + " " + p[i]);
                                                                }
                                                        }
                                                } else {
                                                        pathPoints.add(new RouteGeoPointH(lat, lon));
                                                }
                                        } catch (NumberFormatException e) {
                                                // An unparsable longitude or latitude drops only
                                                // this token, and parsing continues with the next
                                                // one.
                                                log("parse error line " + String.valueOf(i) + " " + p[i]);
                                        }
                                }
                        }
                } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        myLog.I("readKml Exception reading KML data");
                        return null;
                }
                log(String.valueOf(pathPoints.size()));
                // instructionsStr stays null when no description carried the instruction prefix.
                return new PathLayerNamed(pathPoints, instructionsStr, context);
        }


	/**
	 * Opens the file and delegates. Parser setup, I/O and SAX errors all propagate to the caller,
	 * and nothing is caught here.
	 */
	static List<RouteGeoPointH> readGpx(String fileName, List<RouteGeoPointH> geoPoints) throws
			ParserConfigurationException, IOException, SAXException {
                log(fileName + " " + String.valueOf((geoPoints != null && !geoPoints.isEmpty())));
		File inputFile = new File(fileName);
		FileInputStream fis = new FileInputStream(inputFile);
                // The stream is handed over, and readGpx closes it after parsing. It is also
                // closed here when parsing fails.
                try {
                        return readGpx(fis, geoPoints);
                } finally {
                        fis.close();
                }
        }

	/**
	 * Returns the given points followed by one point per trkpt that has both lat and lon. Unlike
	 * the KML readers, it returns the list itself instead of a layer and signals bad XML by
	 * throwing.
	 */
	static List<RouteGeoPointH> readGpx(InputStream inputStream, List<RouteGeoPointH> geoPoints) throws
			ParserConfigurationException, IOException, SAXException {
		List<RouteGeoPointH> pathPoints = new ArrayList<RouteGeoPointH>();
                if (geoPoints != null) {
                        pathPoints.addAll(geoPoints);
                }
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities in the GPX input
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(inputStream);
		// Matches the literal tag name trkpt in document order, across all tracks and segments.
		NodeList nList = doc.getDocumentElement().getElementsByTagName("trkpt");
		for (int temp = 0; temp < nList.getLength(); temp++) {
			Node vEl = nList.item(temp);
			NamedNodeMap vAttributes = vEl.getAttributes();
			if (vAttributes != null) {
                                // Elevation defaults to 0, so track points without ele get height
                                // 0 rather than using the no-height constructor.
                                double h = 0;
                                if (vEl.hasChildNodes()) {
                                        NodeList vChildren = vEl.getChildNodes();
                                        for (int i = 0; i < vChildren.getLength(); i++) {
                                                Node vNode = vChildren.item(i);
                                                String name = vNode.getNodeName();
                                                if (vNode.hasChildNodes()) {
                                                        // ele is matched case-insensitively, and if several
                                                        // appear the last one wins. A non-numeric value
                                                        // throws NumberFormatException out of the method.
                                                        if (name.equalsIgnoreCase("ele")) {
                                                                // get elevation
                                                                h = Double.parseDouble(vNode.getFirstChild().getNodeValue());
                                                        }
                                                }
                                        }
                                }
                                // A trkpt missing either attribute is skipped, and any elevation
                                // already read for it is discarded.
                                if (vAttributes.getNamedItem("lat") != null && vAttributes.getNamedItem("lon") != null) {
					double lat = Double.parseDouble(vAttributes.getNamedItem("lat").getTextContent());
					double lon = Double.parseDouble(vAttributes.getNamedItem("lon").getTextContent());
					pathPoints.add(new RouteGeoPointH(lat, lon, h));
				}
			}
		}
		inputStream.close();
                myLog.i(String.valueOf(pathPoints.size()));
		return pathPoints;
	}

	/**
	 * Forwards to myLog.i.
	 */
	private static void log(String text) {
                myLog.i(text);
	}


	// convert a list of route points into a KML string
	static String gpsPointsToKmlString(List<RouteGeoPointH> geoPoints) {
		// Coordinates get five decimals and a forced '.' separator, so a locale whose decimal
		// separator is a comma cannot break the comma-separated tuple. Heights are rounded to
		// whole numbers.
		DecimalFormat geoCoordinateFormater = new DecimalFormat("#0.00000");
                DecimalFormat hFormatter = new DecimalFormat("#0");
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		geoCoordinateFormater.setDecimalFormatSymbols(otherSymbols);

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			final String kmlNS = "http://earth.google.com/kml/2.1";
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", true);
			// The empty prefix makes the KML namespace the default one, so elements are written
			// without a prefix.
			serializer.setPrefix("", kmlNS);
			// The "\r\n" text calls only add line breaks between elements. Readers turn "\n" into
			// spaces when gathering coordinates, and all KML readers here skip any text that is
			// not coordinates, description or name.
			serializer.text("\r\n");
			serializer.startTag(kmlNS, "kml");
			serializer.text("\r\n");
			serializer.startTag(kmlNS, "Placemark");
			serializer.text("\r\n");
			// The element is spelled "Name" with the fixed text "gps". kmlString2PathLayer matches
			// name case-insensitively and so reads this back.
			serializer.startTag(kmlNS, "Name");
			serializer.text("gps");
			serializer.endTag(kmlNS, "Name");
			serializer.text("\r\n");
			serializer.text("\r\n");
			serializer.startTag(kmlNS, "LineString");
			serializer.text("\r\n");
			serializer.startTag(kmlNS, "coordinates"); // for latitude/longitude
			serializer.text("\r\n");
                        myLog.i("route has " + geoPoints.size() + " points");
			for (int i = 0; i < geoPoints.size(); i++) {
				final double lon = geoPoints.get(i).getLongitude();
				final double lat = geoPoints.get(i).getLatitude();
				// Example: lat 47.376543, lon 8.543219, h 408.4 is written as
				// "8.54322,47.37654,408". Longitude comes first, matching the order the readers
				// expect.
				serializer.text(geoCoordinateFormater.format(lon) + ","
						+ geoCoordinateFormater.format(lat) + "," + hFormatter.format(geoPoints.get(i).h));
				serializer.text("\r\n");
			}
			serializer.endTag(kmlNS, "coordinates");
			serializer.endTag(kmlNS, "LineString");
			serializer.endTag(kmlNS, "Placemark");
			serializer.endTag(kmlNS, "kml");
			serializer.endDocument();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return writer.toString();
	}

	// convert a PathLayer  to a KML string with name of route and instructions added
        static String pathLayerToKmlString(PathLayerNamed pathLayer) {
		// Produces the same layout as gpsPointsToKmlString, with the layer's own name and an
		// optional description inserted after Name.
		List<RouteGeoPointH> geoPoints = pathLayer.getRoutePoints();
		DecimalFormat geoCoordinateFormater = new DecimalFormat("#0.00000");
		DecimalFormat hFormatter = new DecimalFormat("#0");
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		geoCoordinateFormater.setDecimalFormatSymbols(otherSymbols);

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			final String kmlNS = "http://earth.google.com/kml/2.1";
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", true);
			serializer.setPrefix("", kmlNS);
			serializer.text("\r\n");
			serializer.startTag(kmlNS, "kml");
			serializer.text("\r\n");
			serializer.startTag(kmlNS, "Placemark");
			serializer.text("\r\n");
			serializer.startTag(kmlNS, "Name");
                        serializer.text(pathLayer.getName());
			serializer.endTag(kmlNS, "Name");

                        // if available, add the instructionsJsonArray to description tag
                        try {
                                // The description is written only when the layer returns non-null
                                // instructions. The readers keep it only if it starts with the
                                // instruction.name prefix, and a JSONException is printed while
                                // writing continues.
                                if (pathLayer.getInstructionsJsonArrayString() != null) {
                                        serializer.startTag(kmlNS, "description");
                                        serializer.text(pathLayer
                                                .getInstructionsJsonArrayString());
                                        serializer.endTag(kmlNS, "description");
                                }
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }


			serializer.text("\r\n");
			serializer.text("\r\n");
			serializer.startTag(kmlNS, "LineString");
			serializer.text("\r\n");
			serializer.startTag(kmlNS, "coordinates"); // for latitude/longitude
			serializer.text("\r\n");
                        myLog.i("route has " + geoPoints.size() + " points");
			for (int i = 0; i < geoPoints.size(); i++) {
				final double lon = geoPoints.get(i).getLongitude();
				final double lat = geoPoints.get(i).getLatitude();
				serializer.text(geoCoordinateFormater.format(lon) + ","
						+ geoCoordinateFormater.format(lat) + "," + hFormatter.format(geoPoints.get(i).h));
				serializer.text("\r\n");
			}
			serializer.endTag(kmlNS, "coordinates");
			serializer.endTag(kmlNS, "LineString");
			serializer.endTag(kmlNS, "Placemark");
			serializer.endTag(kmlNS, "kml");
			serializer.endDocument();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return writer.toString();
	}

        // convert a KML string into an PathLayer, supports name of route
        static PathLayerNamed kmlString2PathLayer(String kmlString, Context context)
                throws IOException {

                String instructionsStr = null;
                String name = null;
                // Unlike readKml, there are no starting points to copy, and a route name is read
                // as well.
                List<RouteGeoPointH> pathPoints = new ArrayList<RouteGeoPointH>();
                try {
                        StringReader stringReader = new StringReader(kmlString);
                        XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
                        xmlPullParser.setInput(stringReader);
                        int eventType = xmlPullParser.getEventType();
                        // read from <kml><Placemark><LineString>
                        boolean coordinatesTag = false;
                        boolean lineStringTag = false;
                        boolean descriptionTag = false;
                        boolean nameTag = false;
                        StringBuilder sb = new StringBuilder();
                        do {
                                if (eventType == XmlPullParser.START_TAG) {
                                        String tag = xmlPullParser.getName();
                                        if (tag.equals("coordinates")) coordinatesTag = true;
                                        if (tag.equals("LineString")) lineStringTag = true;
                                        if (tag.equalsIgnoreCase("description")) descriptionTag = true;
                                        // Name is matched case-insensitively, so the "Name"
                                        // element written by the KML writers is recognised.
                                        if (tag.equalsIgnoreCase("name")) nameTag = true;
                                } else if (eventType == XmlPullParser.END_TAG) {
                                        String tag = xmlPullParser.getName();
                                        if (tag.equals("coordinates")) coordinatesTag = false;
                                        if (tag.equals("LineString")) lineStringTag = false;
                                        if (tag.equalsIgnoreCase("description")) descriptionTag = false;
                                        if (tag.equalsIgnoreCase("name")) nameTag = false;
                                } else if (eventType == XmlPullParser.TEXT) {
                                        if (coordinatesTag && lineStringTag) {
                                                sb.append(xmlPullParser.getText().replaceAll("\n", " "));
                                        } else if (descriptionTag) {
                                                myLog.i("description\n" + xmlPullParser.getText());
                                                if (xmlPullParser.getText().startsWith("[{\"instruction.name\"")) {
                                                        myLog.i("valid instruction");
                                                        instructionsStr = xmlPullParser.getText();
                                                }
                                        } else if (nameTag) {
                                                // read name
                                                name = xmlPullParser.getText();
                                        }
                                }
                                eventType = xmlPullParser.next();
                        } while (eventType != XmlPullParser.END_DOCUMENT);
                        stringReader.close();
                        String[] p = sb.toString().split(" ");
                        for (int i = 0; i < p.length; i++) {
                                // Logs every token with its length before filtering, which makes
                                // skipped short tokens visible in the log.
                                myLog.i(String.valueOf(i) + " " + String.valueOf(p[i].length())
                                        + " " + p[i]);
                                if (p[i].length() > 3) {
                                        String[] line = p[i].split(",");
                                        if (line.length < 2) continue;
                                        try {
                                                double lon = Double.parseDouble(line[0]);
                                                double lat = Double.parseDouble(line[1]);
                                                if (line.length == 3) {
                                                        try {
                                                                int h = Integer.parseInt(line[2]);
                                                                pathPoints.add(new RouteGeoPointH(lat, lon, h));
                                                        } catch (NumberFormatException e) {
                                                                try {
                                                                        double h = Double.parseDouble(line[2]);
                                                                        pathPoints.add(new RouteGeoPointH(lat, lon, h));
                                                                } catch (NumberFormatException e2) {
                                                                        myLog.i("parse error line " + String.valueOf(i) + " " + p[i]);
                                                                }
                                                        }
                                                } else {
                                                        pathPoints.add(new RouteGeoPointH(lat, lon));
                                                }
                                        } catch (NumberFormatException e) {
                                                myLog.i("parse error line " + String.valueOf(i) + " " + p[i]);
                                        }
                                }
                        }
                } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        myLog.i("readKml Exception reading KML data");
                        // Malformed XML is logged and gives null, just like readKml.
                        return null;
                }
                myLog.i(String.valueOf(pathPoints.size()));
                PathLayerNamed pathLayerNamed = new PathLayerNamed(pathPoints,
                        instructionsStr, context);
                // The name is set only when one was found. Otherwise the layer keeps whatever name
                // its constructor assigns.
                if (name != null) {
                        pathLayerNamed.setName(name);
                }
                return pathLayerNamed;
        }

        // make a beeline between two points
        public static ArrayList<RouteGeoPointH> createBeeline(
                RouteGeoPointH from, RouteGeoPointH to) {
                // Interpolates along the great circle, so the result always holds 11 points. They
                // are new objects built with the two-argument constructor, so the heights of from
                // and to are not carried over.
                ArrayList<RouteGeoPointH> ps = new ArrayList<>();

                // Fractions run 0.0 to 1.0 in steps of 0.1, so the list starts at `from` and ends
                // at `to`.
                for (int i = 0; i <= 10; i++) {
                        LatLng p = SphericalUtil.interpolate(
                                new LatLng(from.getLatitude(), from.getLongitude()),
                                new LatLng(to.getLatitude(), to.getLongitude()),
                                (double) i * 0.1d);
                        ps.add(new RouteGeoPointH(p.latitude, p.longitude));
                }

                return ps;
        }


        // create a beeline with intermediate points between from and to, ending with to
        static List<RouteGeoPointH> generateBeelinePoints(RouteGeoPointH from,
                                                          RouteGeoPointH to) {
                List<RouteGeoPointH> beelinePoints = new ArrayList<>();
                // One bearing from the start is used for every point. Each point is projected from
                // `from` at a growing distance rather than stepped from the previous point, so
                // small errors do not add up along the line.
                float heading = com.nornerex.core.utils.Utils.getBearing(
                        from.getLatitude(), from.getLongitude(),
                        to.getLatitude(), to.getLongitude());
                // getDistanceKm returns kilometres, so the product is in metres, the unit
                // projectLatLong expects.
                double totalDistance = com.nornerex.core.utils.Utils.getDistanceKm(
                        from.getLatitude(), from.getLongitude(),
                        to.getLatitude(), to.getLongitude()) * 1000f;
                // the number of steps grows as 3^log10(distance) + 2
                double stepDistance = totalDistance /
                        (Math.pow(3, Math.log10(totalDistance)) + 2);
                // Example: 1000 m gives log10 = 3 and 3^3 + 2 = 29, so the step is about 34.48 m.
                // That yields about 28 intermediate points, one more only if rounding leaves 29
                // steps just under 1000, followed by `to`.
                int step = 1;
                double traveledDistance = stepDistance;
                // When from equals to, the distance is 0 and log10 is -Infinity, so the step
                // becomes 0 and the loop never runs. The result then holds only `to`.
                while (traveledDistance < totalDistance) {
                        GeoPoint g = projectLatLong(
                                from.getLatitude(), from.getLongitude(),
                                traveledDistance, heading);
                        beelinePoints.add(new RouteGeoPointH(g.getLatitude(), g.getLongitude()));
                        step++;
                        traveledDistance = step * stepDistance;
                }
                // `from` is not in the result, while `to` is added as the same object and keeps
                // its height.
                beelinePoints.add(to);
                return beelinePoints;
        }

        /**
         * Computes the point reached by travelling the given metres from a start position along a
         * bearing measured clockwise from north, on a sphere of radius 6371000 m.
         */
        static GeoPoint projectLatLong(
                double latInDeg, double lonInDeg,
                double distanceInMeter, double headingClockwiseFromNorth) {
                final double R = 6371000; // earth radius in m
                // delta is the angular distance in radians, as arc length divided by radius.
                double delta = distanceInMeter / R;
                double theta = Math.toRadians(headingClockwiseFromNorth);
                double phi1 = Math.toRadians(latInDeg);
                double lambda1 = Math.toRadians(lonInDeg);
                // Destination latitude from the spherical law of cosines. asin keeps it within ±90
                // degrees.
                double phi2 = Math.asin( Math.sin(phi1) * Math.cos(delta) +
                        Math.cos(phi1) * Math.sin(delta) * Math.cos(theta) );
                double lambda2 = lambda1 + Math.atan2( Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
                        Math.cos(delta) - Math.sin(phi1) * Math.sin(phi2) );
                // Wraps longitude into [-π, π). For example, 3.5 rad becomes 3.5 − 2π ≈ −2.783
                // rad.
                lambda2 = (lambda2 + 3*Math.PI) % (2*Math.PI) - Math.PI;
                double latEnd = Math.toDegrees(phi2);
                double lonEnd = Math.toDegrees(lambda2);
                return new GeoPoint(latEnd, lonEnd);
        }

        /**
         * Copies latitude, longitude and h of each entry into a new route point in the same order.
         * An empty input gives an empty list.
         */
        public static List<RouteGeoPointH> createGeoPoints(List<LatLongH> latLongs) {
                List<RouteGeoPointH> geoPoints = new ArrayList<RouteGeoPointH>();
                for (LatLongH latlong : latLongs) {
                        geoPoints.add(new RouteGeoPointH(latlong.latitude, latlong.longitude,
                                latlong.h));
                }
                return geoPoints;
        }
}
