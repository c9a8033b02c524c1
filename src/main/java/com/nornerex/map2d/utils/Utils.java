/*
 * Static helpers for the 2D map: mapsforge paints, spherical Mercator projection, a
 * KML-to-polyline parser, placemark export lines, and Android path effects for dotted and arrowed
 * lines. The KML parser walks pull-parser events, uses flags to track which elements it is inside,
 * and gathers LineString coordinate text into one buffer. After the document ends it splits that
 * buffer into lng,lat[,alt] tuples. Each path-effect builder pairs a private stamp shape with
 * corner rounding.
 */
package com.nornerex.map2d.utils;

import android.content.Context;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;

import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.map2d.data.PolylineNamed;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class Utils {
    // equatorial earth radius in meters
    private static final double EARTH_RADIUS_M = 6378137;
    /**
     * Created disabled, so the i() calls stay silent while the I() calls always log.
     */
    private static final MyLog myLog = new MyLog(false);


    public static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    // Mercator (spherical) conversion utility methods.
    public static double getMercatorY(double latitude) {
        // Computes R times ln((1+sin φ)/(1−sin φ)) divided by 2; latitude 0 gives 0, and at 90 the
        // denominator reaches 0 and the result becomes infinite.
        return EARTH_RADIUS_M * Math.log((1.0 + Math.sin(Math.toRadians(latitude)))
                / (1.0 - Math.sin(Math.toRadians(latitude))))/2;
    }

    public static double getMercatorX(double longitude) {
        // Arc length along the equator, so longitude 180 gives R·π, about 20,037,508 m.
        return EARTH_RADIUS_M * Math.toRadians(longitude);
    }

    /**
     * Returns null when the XML is malformed, while IOException from the parser propagates; the
     * polyline gets the last name text found and the last description that passes the prefix
     * check.
     */
    public static PolylineNamed kmlString2PolyLine(final String kmlString, Context context) throws IOException {
        ArrayList<LatLongH> gp = new ArrayList<>();

        // sections of the data in the PlacemarkData
        boolean inLineString = false;
        boolean inCoordinates = false;
        boolean inDescription = false;
        boolean inName = false;

        StringBuilder path = new StringBuilder();
        String routeName = null;
        String description = null;

        try {
            StringReader sin = new StringReader(kmlString);
            XmlPullParserFactory pullParserFactory;

            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(sin);

            int parserEvent = parser.getEventType();
            String tag;

            // The loop ends only when next() reaches END_DOCUMENT, so every event is seen once.
            while (true) {
                // loop until out of events
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();

                        // The tag checks are independent, so flags from nested elements combine;
                        // coordinates and LineString match case-sensitively, while description and
                        // name ignore case.
                        if (tag.equals("coordinates")) {
                            inCoordinates = true;
                        }
                        if (tag.equals("LineString")) {
                            inLineString = true;
                        }
                        if (tag.equalsIgnoreCase("description")) {
                            inDescription = true;
                        }
                        if (tag.equalsIgnoreCase("name")) {
                            inName = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = parser.getName();
                        if (tag.equals("coordinates")) {
                            inCoordinates = false;
                        }
                        if (tag.equals("LineString")) {
                            inLineString = false;
                        }
                        if (tag.equalsIgnoreCase("description")) {
                            inDescription = false;
                        }
                        if (tag.equalsIgnoreCase("name")) {
                            inName = false;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Coordinates count only inside both a coordinates and a LineString
                        // element, so Point coordinates are ignored; newlines become spaces so
                        // that tuples can later be split on spaces.
                        if (inCoordinates && inLineString) {
                            path.append(parser.getText().replaceAll("\n", " "));
                        } else if (inDescription) {
                            myLog.I("description\n" + parser.getText());
                            // A description is kept only if it starts with this instruction
                            // prefix, and a later match overwrites an earlier one.
                            if (parser.getText().startsWith("[{\"instruction.name\"")) {
                                myLog.I("valid instruction");
                                description = parser.getText();
                            }
                        } else if (inName) {
                            // Each text event inside any name element overwrites the last one, so
                            // the final name in the document wins.
                            routeName = parser.getText();
                        }
                        break;

                    default:
                        break;
                }
                //get next event
                parserEvent = parser.next();

                // jump off if we are done.
                if (parserEvent == XmlPullParser.END_DOCUMENT )
                    break;
            }
            sin.close();

            String[] coordinates = path.toString().split(" ");
            for (int i=0; i<coordinates.length; i++) {
                myLog.i(i + " " + coordinates[i]);

                // Tokens of three characters or fewer, such as the empty strings left by runs of
                // spaces, are skipped before splitting on commas.
                if (coordinates[i].length() <= 3) continue;
                String cp[] = coordinates[i].split(",");
                if (cp.length < 2) continue;

                // KML order is lng,lat[,alt]
                LatLongH latLongH = null;
                double lng, lat;
                int alt;
                try {
                    lng = Double.parseDouble(cp[0]);
                    lat = Double.parseDouble(cp[1]);

                    // An altitude is read only when there are exactly three fields, trying an
                    // integer before a double; "8.5,47.3,412" gives lat 47.3, lng 8.5, alt 412. A
                    // bad altitude drops the whole point, and two fields, or more than three, take
                    // the no-altitude branch.
                    if (cp.length == 3) {
                        try {
                            // integer altitude
                            alt = Integer.parseInt(cp[2]);
                            latLongH = new LatLongH(lat, lng,alt);
                            gp.add(latLongH);
                        } catch (NumberFormatException e0) {
                            try {
                                // double altitude
                                double altD = Double.parseDouble(cp[2]);
                                latLongH = new LatLongH(lat, lng, altD);
                                gp.add(latLongH);
                            } catch (NumberFormatException e1) {
                                //altitude wrong format
                                myLog.i("parse error line " + i + " " + coordinates[i]);

                            }
                        }
                    } else {
                        // no altitude
                        latLongH = new LatLongH(lat, lng );
                        gp.add(latLongH);
                    }
                } catch (NumberFormatException e1) {
                    //lat or lng wrong format
                    myLog.i("parse error line " + i + " " + coordinates[i]);
                }
            }
        } catch (XmlPullParserException e0) {
            e0.printStackTrace();
            myLog.I("readKml Exception reading KML data");
            // Malformed XML gives null, not a partial polyline.
            return null;
        }

        myLog.i(String.valueOf(gp.size()));
        // The polyline is built even when no point was parsed.
        PolylineNamed polylineNamed = new PolylineNamed(gp, description, context);
        if (routeName != null) {
            polylineNamed.setName(routeName);
        }
        return polylineNamed;
    }
    /**
     * Each line joins name, category, description, dbName, dbId, latitude, longitude and altitude
     * with the separator, in that order; with ";" this gives, for example,
     * "Hut;food;...;47.3;8.5;412".
     */
    public static ArrayList<String> writePlacemarks2StringArray(final Collection<PlaceMark> placemarks, String separator, String exceptionCategory) {
        ArrayList<String> exportStrings = new ArrayList<>();

        myLog.i("placemarks.size() " + placemarks.size());

        for (PlaceMark pm: placemarks) {
            // skip the excluded category (case-insensitive)
            if (pm.getCategory().equalsIgnoreCase(exceptionCategory)) continue;

            exportStrings.add(pm.getName() +
                    separator + pm.getCategory() +
                    separator + pm.getDescription() +
                    separator + pm.dbName +
                    separator + pm.dbId +
                    separator + pm.getLatlong().getLatitude() +
                    separator + pm.getLatlong().getLongitude() +
                    separator + pm.getAltitude() );
        }
        return exportStrings;
    }


    private static Path makePathDotted() {
        Path p = new Path();
        // The stamp is a circle of radius 5 centred on the origin, so each dot sits on the line.
        p.addCircle(0, 0, 5, Path.Direction.CW);
        return p;
    }
    private static Path makeHeadingDash() {
        Path p = new Path();
        // horizontal
        p.moveTo(10,0);
        p.lineTo(0,10);
        p.lineTo(0,-10);
        p.lineTo(10,0);
        return p;
    }

    public static PathEffect makeKmlDash(float phase) {
        CornerPathEffect corners = new CornerPathEffect(10);
        // One stamp every 20 pixels along the path, offset by phase; changing phase moves the
        // stamps along the line.
        PathDashPathEffect dash = new PathDashPathEffect(makePathDotted(), 20, phase, PathDashPathEffect.Style.ROTATE);
        // ComposePathEffect applies the inner effect first, so bends are rounded with radius 10
        // before the stamps are placed along the rounded path.
        return new ComposePathEffect(dash, corners);
    }
    public static PathEffect makeHeadingLineDash(float phase) {
        CornerPathEffect corners = new CornerPathEffect(10);
        // Same spacing and rounding as makeKmlDash; only the stamp shape differs.
        PathDashPathEffect dash = new PathDashPathEffect(makeHeadingDash(), 20, phase, PathDashPathEffect.Style.ROTATE);
        return new ComposePathEffect(dash, corners);
    }

}
