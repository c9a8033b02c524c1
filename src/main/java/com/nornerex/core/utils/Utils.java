package com.nornerex.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Xml;

import androidx.preference.PreferenceManager;

import com.graphhopper.util.Instruction;
import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.Gpx;
import com.nornerex.core.data.HgtReader;
import com.nornerex.core.data.LOGTYPE;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.RouteGeoPointH;
import com.nornerex.core.data.Trip;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Static helpers of the core: geo maths and 1°×1° tiles, KML/GPX routes, instructions, number
 * formatting, trips, asset copies and the free map import count.
 */
public final class Utils {
    // equatorial earth radius
    private static final double EARTH_RADIUS_M = 6378137;
    private static final double EARTH_RADIUS_KM = 6378.137;
    private static final String KML_NS = "http://earth.google.com/kml/2.1";
    /**
     * Tile names as used for maps, POI databases and hgt files: n52e010, s34w071.
     */
    private static final Pattern TILE_NAME = Pattern.compile("^([ns])(\\d{2})([ew])(\\d{3})$");
    /**
     * Tile maps that can be imported without the pro version. A bought single import
     * (pref "onemapfree") adds one.
     */
    private static final int FREE_MAP_IMPORTS = 2;
    private static final MyLog myLog = new MyLog(false);

    // the last hgt tile used, so a tile (2.9 MB) is read only once for many look-ups
    private static HgtReader sHgtReader;
    private static String sHgtPath;

    private Utils() {
    }

    //------------------------------------ geo / tiles ------------------------------------------

    /**
     * Great-circle (haversine) distance in km.
     */
    public static float getDistanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double rLat1 = Math.toRadians(lat1);
        double rLat2 = Math.toRadians(lat2);

        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(rLat1) * Math.cos(rLat2) * Math.pow(Math.sin(dLon / 2), 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return (float) (EARTH_RADIUS_KM * c);
    }

    /**
     * Initial bearing from point 1 to point 2 in degrees east of true north, -180..180.
     */
    public static float getBearing(double lat1, double lon1, double lat2, double lon2) {
        Location src = new Location("starting point");
        src.setLatitude(lat1);
        src.setLongitude(lon1);
        Location dest = new Location("ending point");
        dest.setLatitude(lat2);
        dest.setLongitude(lon2);
        return src.bearingTo(dest);
    }

    /**
     * Arrow and short direction (like "↗ NE") for a bearing in degrees, -180..360.
     */
    public static String getArrowDirection(float bearing, Context context) {
        double deg = ((bearing % 360) + 360) % 360;
        // 45 degree sectors centred on N, NE, E ...
        int sector = (int) Math.floor((deg + 22.5) / 45) % 8;
        switch (sector) {
            case 1:
                return context.getString(R.string.arrow_direction_ne);
            case 2:
                return context.getString(R.string.arrow_direction_e);
            case 3:
                return context.getString(R.string.arrow_direction_se);
            case 4:
                return context.getString(R.string.arrow_direction_s);
            case 5:
                return context.getString(R.string.arrow_direction_sw);
            case 6:
                return context.getString(R.string.arrow_direction_w);
            case 7:
                return context.getString(R.string.arrow_direction_nw);
            default:
                return context.getString(R.string.arrow_direction_n);
        }
    }

    /**
     * Name of the 1°×1° tile holding the point, named after its south-west corner, e.g. 52.3/10.7
     * gives "n52e010" and -33.4/-70.6 gives "s34w071".
     */
    public static String getTileName(double lat, double lon) {
        int iLat = (int) Math.floor(lat);
        int iLon = (int) Math.floor(lon);
        return String.format(Locale.ENGLISH, "%s%02d%s%03d",
                iLat < 0 ? "s" : "n", Math.abs(iLat),
                iLon < 0 ? "w" : "e", Math.abs(iLon));
    }

    /**
     * Bounding box of a tile name (see getTileName), null if the name is no tile name
     * ("world", country maps).
     */
    public static BoundingBox getTileBbox(String tileName) {
        if (tileName == null) return null;
        Matcher matcher = TILE_NAME.matcher(tileName.toLowerCase(Locale.ENGLISH));
        if (!matcher.matches()) return null;
        int lat = Integer.parseInt(matcher.group(2));
        int lon = Integer.parseInt(matcher.group(4));
        if (matcher.group(1).equals("s")) lat = -lat;
        if (matcher.group(3).equals("w")) lon = -lon;
        if (lat < -90 || lat > 89 || lon < -180 || lon > 179) return null;
        return new BoundingBox(lat, lon, lat + 1, lon + 1);
    }

    // Mercator (spherical) conversion, in metres
    public static double getMercatorY(double latitude) {
        return EARTH_RADIUS_M * Math.log((1.0 + Math.sin(Math.toRadians(latitude)))
                / (1.0 - Math.sin(Math.toRadians(latitude)))) / 2;
    }

    public static double getMercatorX(double longitude) {
        return EARTH_RADIUS_M * Math.toRadians(longitude);
    }

    /**
     * The point of the segment a-b nearest to p (in a plane scaled to metres around p), the ends
     * included.
     */
    public static LatLong nearestPointOnLine(LatLong a, LatLong b, LatLong p) {
        double cosLat = Math.cos(Math.toRadians(p.latitude));
        double ax = (a.longitude - p.longitude) * cosLat;
        double ay = a.latitude - p.latitude;
        double bx = (b.longitude - p.longitude) * cosLat;
        double by = b.latitude - p.latitude;
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        double t = 0;
        if (len2 > 0) {
            t = -(ax * dx + ay * dy) / len2;
            if (t < 0) t = 0;
            if (t > 1) t = 1;
        }
        return new LatLong(a.latitude + t * (b.latitude - a.latitude),
                a.longitude + t * (b.longitude - a.longitude));
    }

    /**
     * Length of the path in metres.
     */
    public static double calcDistMeter(ArrayList<LatLongH> llhs) {
        double dist = 0;
        for (int i = 1; i < llhs.size(); i++) {
            dist += getDistanceKm(llhs.get(i - 1).latitude, llhs.get(i - 1).longitude,
                    llhs.get(i).latitude, llhs.get(i).longitude) * 1000;
        }
        return dist;
    }

    /**
     * Highest altitude of the path in whole metres, 0 when there is none above 0.
     */
    public static int getHmax(List<LatLongH> llhs) {
        double hMax = 0;
        for (LatLongH llh : llhs) {
            if (llh.h > hMax) hMax = llh.h;
        }
        return (int) hMax;
    }

    /**
     * Keeps the first point, every point at least toleranceM metres from the last point kept,
     * and the last point.
     */
    public static List<LatLongH> reduceWithTolerance(List<LatLongH> llhs, double toleranceM) {
        List<LatLongH> result = new ArrayList<>();
        if (llhs.isEmpty()) return result;
        LatLongH lastKept = llhs.get(0);
        result.add(lastKept);
        for (int i = 1; i < llhs.size() - 1; i++) {
            LatLongH llh = llhs.get(i);
            if (getDistanceKm(lastKept.latitude, lastKept.longitude, llh.latitude, llh.longitude) * 1000 >= toleranceM) {
                result.add(llh);
                lastKept = llh;
            }
        }
        if (llhs.size() > 1) {
            result.add(llhs.get(llhs.size() - 1));
        }
        return result;
    }

    /**
     * Straight line from "from" to "to", both included, with intermediate points
     * (3^log10(distance)+2 steps, as for the beelines of the multi-point routing).
     */
    public static ArrayList<LatLongH> createBeeline(LatLongH from, LatLongH to) {
        ArrayList<LatLongH> beeline = new ArrayList<>();
        beeline.add(from);
        float bearing = getBearing(from.latitude, from.longitude, to.latitude, to.longitude);
        double distanceM = getDistanceKm(from.latitude, from.longitude, to.latitude, to.longitude) * 1000d;
        double stepM = distanceM / (Math.pow(3.0, Math.log10(distanceM)) + 2.0);
        int i = 1;
        while (distanceM > stepM * i) {
            beeline.add(projectLatLong(from.latitude, from.longitude, stepM * i, bearing));
            i++;
        }
        beeline.add(to);
        return beeline;
    }

    /**
     * Round course of 8 legs starting and ending at the start point: an octagon on the circle
     * whose diameter runs from the start to the other point. 9 points, the other point is the
     * fifth.
     */
    public static ArrayList<LatLongH> createPolygon(double startLat, double startLon, double otherLat, double otherLon) {
        double radiusM = getDistanceKm(startLat, startLon, otherLat, otherLon) * 1000d / 2d;
        float bearing = getBearing(startLat, startLon, otherLat, otherLon);
        LatLongH centre = projectLatLong(startLat, startLon, radiusM, bearing);
        return createPolygon(new LatLongH(startLat, startLon), centre, radiusM, 8);
    }

    /**
     * Round course starting and ending at start: the circle of radiusM whose centre lies radiusM
     * from start towards cardinalIndex×45° (0 = N, 1 = NE ...), with "sides" corners on it.
     * sides+1 points.
     */
    public static ArrayList<LatLongH> createPolygon(LatLongH start, double radiusM, int cardinalIndex, int sides) {
        LatLongH centre = projectLatLong(start.latitude, start.longitude, radiusM, cardinalIndex * 45d);
        return createPolygon(start, centre, radiusM, sides);
    }

    private static ArrayList<LatLongH> createPolygon(LatLongH start, LatLongH centre, double radiusM, int sides) {
        ArrayList<LatLongH> polygon = new ArrayList<>();
        polygon.add(start);
        // clockwise around the centre, beginning at the start point
        float startBearing = getBearing(centre.latitude, centre.longitude, start.latitude, start.longitude);
        for (int i = 1; i < sides; i++) {
            polygon.add(projectLatLong(centre.latitude, centre.longitude, radiusM, startBearing + i * 360d / sides));
        }
        polygon.add(start);
        return polygon;
    }

    // destination point on the sphere
    private static LatLongH projectLatLong(double latInDeg, double lonInDeg, double distanceInMeter, double headingClockwiseFromNorth) {
        double angularDistance = distanceInMeter / EARTH_RADIUS_M;
        double lat = Math.toRadians(latInDeg);
        double lon = Math.toRadians(lonInDeg);
        double brng = Math.toRadians(headingClockwiseFromNorth);

        double lat2 = Math.asin(Math.sin(lat) * Math.cos(angularDistance) + Math.cos(lat) * Math.sin(angularDistance) * Math.cos(brng));
        double lon2 = lon + Math.atan2(Math.sin(brng) * Math.sin(angularDistance) * Math.cos(lat), Math.cos(angularDistance) - Math.sin(lat) * Math.sin(lat2));
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;
        return new LatLongH(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    /**
     * Elevation in metres from <mapFolderPath>/dem/<TILE>.hgt, 0 when unknown.
     */
    public static double getHgtElevation(LatLong latLong, String mapFolderPath) {
        File hgtFile = new File(mapFolderPath + File.separator + "dem",
                getTileName(latLong.latitude, latLong.longitude).toUpperCase(Locale.ENGLISH) + Const.HGT_EXT);
        synchronized (Utils.class) {
            HgtReader hgtReader;
            if (sHgtReader != null && hgtFile.getPath().equals(sHgtPath)) {
                hgtReader = sHgtReader;
            } else {
                hgtReader = new HgtReader(hgtFile);
                // kept only for a present tile, so a tile imported later is found
                if (hgtFile.exists()) {
                    sHgtReader = hgtReader;
                    sHgtPath = hgtFile.getPath();
                }
            }
            double elevation = hgtReader.getElevationFromHgt(latLong);
            if (elevation == HgtReader.NO_ELEVATION) {
                return 0;
            }
            return elevation;
        }
    }

    //------------------------------------ KML / GPX ---------------------------------------------

    /**
     * Points of the LineString coordinates (lon,lat[,alt]) of a KML string, null if the XML
     * cannot be parsed.
     */
    public static ArrayList<LatLongH> kmlString2Lllh(String kml) throws IOException {
        return parseKml(kml, null, new String[2]);
    }

    /**
     * One-line KML of the path: <kml><Placemark><Name>name</Name>[<description>instructions</description>]
     * <LineString><coordinates>lon,lat,h lon,lat,h ...</coordinates></LineString></Placemark></kml>.
     * Tuples are separated by single spaces, so a KML fits into one line of a text file.
     */
    public static String llhToKmlString(List<LatLongH> llhs, String name, String instructions) {
        DecimalFormat geoCoordinateFormater = new DecimalFormat("#0.00000");
        DecimalFormat hFormatter = new DecimalFormat("#0");
        // '.' as decimal separator whatever the locale, as ',' separates the tuple fields
        DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
        geoCoordinateFormater.setDecimalFormatSymbols(otherSymbols);
        hFormatter.setDecimalFormatSymbols(otherSymbols);

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", true);
            serializer.setPrefix("", KML_NS);
            serializer.startTag(KML_NS, "kml");
            serializer.startTag(KML_NS, "Placemark");
            serializer.startTag(KML_NS, "Name");
            if (name != null) {
                serializer.text(name);
            }
            serializer.endTag(KML_NS, "Name");
            // the instructions (JSON array) are read back from the description
            if (instructions != null) {
                serializer.startTag(KML_NS, "description");
                serializer.text(instructions);
                serializer.endTag(KML_NS, "description");
            }
            serializer.startTag(KML_NS, "LineString");
            serializer.startTag(KML_NS, "coordinates");
            StringBuilder coordinates = new StringBuilder();
            for (int i = 0; i < llhs.size(); i++) {
                LatLongH llh = llhs.get(i);
                if (i > 0) coordinates.append(' ');
                coordinates.append(geoCoordinateFormater.format(llh.longitude)).append(',')
                        .append(geoCoordinateFormater.format(llh.latitude)).append(',')
                        .append(hFormatter.format(llh.h));
            }
            serializer.text(coordinates.toString());
            serializer.endTag(KML_NS, "coordinates");
            serializer.endTag(KML_NS, "LineString");
            serializer.endTag(KML_NS, "Placemark");
            serializer.endTag(KML_NS, "kml");
            serializer.endDocument();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    /**
     * Writes the route as KML (see llhToKmlString) to folderPath/fileName; the route name is the
     * file name without extension.
     */
    public static void write2Kml(List<RouteGeoPointH> geoPoints, String fileName, String folderPath, String instructions) {
        ArrayList<LatLongH> llhs = new ArrayList<>();
        for (RouteGeoPointH geoPoint : geoPoints) {
            llhs.add(new LatLongH(geoPoint.getLatitude(), geoPoint.getLongitude(), geoPoint.h));
        }
        String routeName = fileName;
        if (routeName.toLowerCase(Locale.ENGLISH).endsWith(Const.KML_EXT)) {
            routeName = routeName.substring(0, routeName.length() - Const.KML_EXT.length());
        }
        File folder = new File(folderPath);
        dirChecker(folder.getPath());
        File kmlFile = new File(folder, fileName);
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(kmlFile, false), StandardCharsets.UTF_8))) {
            bw.write(llhToKmlString(llhs, routeName, instructions));
            myLog.i(kmlFile.getPath() + " " + llhs.size());
        } catch (IOException e) {
            myLog.I("write2Kml " + kmlFile.getPath() + " " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Track points (trkpt lat/lon, ele) of a GPX file, after the given start points.
     */
    public static ArrayList<LatLongH> readGpx(String path, List<LatLongH> startPoints)
            throws ParserConfigurationException, IOException, SAXException {
        ArrayList<LatLongH> llhs = new ArrayList<>();
        if (startPoints != null) {
            llhs.addAll(startPoints);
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
        InputStream inputStream = new FileInputStream(path);
        Document doc;
        try {
            doc = db.parse(inputStream);
        } finally {
            inputStream.close();
        }
        NodeList nList = doc.getDocumentElement().getElementsByTagName("trkpt");
        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node vEl = nList.item(temp);
            NamedNodeMap vAttributes = vEl.getAttributes();
            if (vAttributes != null) {
                double h = 0;
                NodeList vChildren = vEl.getChildNodes();
                for (int i = 0; i < vChildren.getLength(); i++) {
                    Node vNode = vChildren.item(i);
                    if (vNode.hasChildNodes() && vNode.getNodeName().equalsIgnoreCase("ele")) {
                        h = Double.parseDouble(vNode.getFirstChild().getNodeValue().trim());
                    }
                }
                if (vAttributes.getNamedItem("lat") != null && vAttributes.getNamedItem("lon") != null) {
                    double lat = Double.parseDouble(vAttributes.getNamedItem("lat").getTextContent());
                    double lon = Double.parseDouble(vAttributes.getNamedItem("lon").getTextContent());
                    llhs.add(new LatLongH(lat, lon, h));
                }
            }
        }
        myLog.i(path + " " + llhs.size());
        return llhs;
    }

    /**
     * Reads a KML file. [0]: the route as KML string (see llhToKmlString, the given start points
     * first), [1]: the instructions JSON array of its description or null. Null if the XML cannot
     * be parsed.
     */
    public static String[] readKml(String path, List<LatLongH> startPoints) throws IOException {
        File file = new File(path);
        FileInputStream fis = new FileInputStream(file);
        byte[] data = new byte[(int) file.length()];
        int read = 0;
        while (read < data.length) {
            int n = fis.read(data, read, data.length - read);
            if (n < 0) break;
            read += n;
        }
        fis.close();

        String[] nameDescription = new String[2];
        ArrayList<LatLongH> llhs = parseKml(new String(data, 0, read, StandardCharsets.UTF_8), startPoints, nameDescription);
        if (llhs == null) {
            return null;
        }
        String name = nameDescription[0];
        if (name == null) {
            name = file.getName();
            int dot = name.lastIndexOf('.');
            if (dot > 0) name = name.substring(0, dot);
        }
        return new String[]{llhToKmlString(llhs, name, nameDescription[1]), nameDescription[1]};
    }

    /**
     * Reads the coordinates of <LineString><coordinates> (tuples lon,lat[,alt] separated by
     * whitespace) after the start points; nameDescription receives the last name and the last
     * description starting with [{"instruction.name". Null on an XML error.
     */
    private static ArrayList<LatLongH> parseKml(String kml, List<LatLongH> startPoints, String[] nameDescription) throws IOException {
        ArrayList<LatLongH> llhs = new ArrayList<>();
        if (startPoints != null) {
            llhs.addAll(startPoints);
        }
        boolean inLineString = false;
        boolean inCoordinates = false;
        boolean inDescription = false;
        boolean inName = false;
        StringBuilder path = new StringBuilder();

        try {
            StringReader sin = new StringReader(kml);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(sin);
            int parserEvent = parser.getEventType();
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                String tag;
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        if (tag.equals("coordinates")) inCoordinates = true;
                        if (tag.equals("LineString")) inLineString = true;
                        if (tag.equalsIgnoreCase("description")) inDescription = true;
                        if (tag.equalsIgnoreCase("name")) inName = true;
                        break;
                    case XmlPullParser.END_TAG:
                        tag = parser.getName();
                        if (tag.equals("coordinates")) {
                            // separates the coordinates of several LineStrings
                            path.append(' ');
                            inCoordinates = false;
                        }
                        if (tag.equals("LineString")) inLineString = false;
                        if (tag.equalsIgnoreCase("description")) inDescription = false;
                        if (tag.equalsIgnoreCase("name")) inName = false;
                        break;
                    case XmlPullParser.TEXT:
                        if (inCoordinates && inLineString) {
                            path.append(parser.getText());
                        } else if (inDescription) {
                            if (parser.getText().startsWith("[{\"instruction.name\"")) {
                                nameDescription[1] = parser.getText();
                            }
                        } else if (inName) {
                            nameDescription[0] = parser.getText();
                        }
                        break;
                    default:
                        break;
                }
                parserEvent = parser.next();
            }
            sin.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            myLog.I("parseKml Exception reading KML data");
            return null;
        }

        String[] coordinates = path.toString().split("\\s+");
        for (int i = 0; i < coordinates.length; i++) {
            // skips empty tokens and anything too short for a tuple
            if (coordinates[i].length() <= 3) continue;
            String[] cp = coordinates[i].split(",");
            try {
                double lng = Double.parseDouble(cp[0]);
                double lat = Double.parseDouble(cp[1]);
                if (cp.length == 3) {
                    llhs.add(new LatLongH(lat, lng, Double.parseDouble(cp[2])));
                } else {
                    llhs.add(new LatLongH(lat, lng));
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                myLog.i("parse error " + i + " " + coordinates[i]);
            }
        }
        myLog.i(String.valueOf(llhs.size()));
        return llhs;
    }

    /**
     * Instructions of a JSON array (as written by AlminavInstruction.getJson), null for null or
     * empty input.
     */
    public static ArrayList<AlminavInstruction> createInstructionsFromJsonArray(Context context, String jsonArray) throws JSONException {
        if (jsonArray == null || TextUtils.isEmpty(jsonArray)) return null;
        JSONArray jArr = new JSONArray(jsonArray);
        ArrayList<AlminavInstruction> instructions = new ArrayList<>();
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject jObj = jArr.getJSONObject(i);
            instructions.add(new AlminavInstruction(context, jObj));
        }
        return instructions;
    }

    /**
     * Localized description of a GraphHopper instruction, like "turn left onto Main Street".
     */
    public static String getDirectionDescription(Instruction instruction, Context context) {
        String name = instruction.getName();
        boolean noName = name == null || name.isEmpty();
        int sign = instruction.getSign();
        String dir;
        switch (sign) {
            case Instruction.CONTINUE_ON_STREET:
                return noName ? context.getString(R.string.gh_continue)
                        : context.getString(R.string.gh_continue_onto, name);
            case Instruction.FINISH:
                return context.getString(R.string.navigation_end);
            case Instruction.REACHED_VIA:
                return context.getString(R.string.gh_stopover);
            case Instruction.TURN_SHARP_LEFT:
                dir = context.getString(R.string.gh_sharp_left);
                break;
            case Instruction.TURN_LEFT:
                dir = context.getString(R.string.gh_left);
                break;
            case Instruction.TURN_SLIGHT_LEFT:
                dir = context.getString(R.string.gh_slight_left);
                break;
            case Instruction.TURN_SLIGHT_RIGHT:
                dir = context.getString(R.string.gh_slight_right);
                break;
            case Instruction.TURN_RIGHT:
                dir = context.getString(R.string.gh_right);
                break;
            case Instruction.TURN_SHARP_RIGHT:
                dir = context.getString(R.string.gh_sharp_right);
                break;
            default:
                return noName ? "" : name;
        }
        return noName ? context.getString(R.string.gh_turn, dir)
                : context.getString(R.string.gh_turn_onto, dir, name);
    }

    //------------------------------------ formatting --------------------------------------------

    /**
     * Distance in km (metric) or miles: one decimal below 100, none above.
     */
    public static String formatDist(double distMetres, boolean bMetric) {
        String distUnit = "km";
        if (!bMetric) {
            distMetres *= Const.KM_TO_MILES;
            distUnit = "mi";
        }
        if (distMetres < 100000) {
            return String.format("%.1f%s", distMetres / 1000, distUnit);
        } else {
            return String.format("%.0f%s", distMetres / 1000, distUnit);
        }
    }

    /**
     * Short distance in whole metres or feet, e.g. "123m" or "404ft".
     */
    public static String formatDistM(double distMetres, boolean bMetric) {
        if (bMetric) {
            return String.format("%.0f%s", distMetres, "m");
        } else {
            return String.format("%.0f%s", distMetres * Const.M_TO_FT, "ft");
        }
    }

    /**
     * Altitude like "▲123m" or "▲404ft".
     */
    public static String formatAlti(double alti, boolean bMetric) {
        if (bMetric) {
            return String.format("%s%.0f%s", "\u25B2", alti, "m");
        } else {
            return String.format("%s%.0f%s", "\u25B2", alti * Const.M_TO_FT, "ft");
        }
    }

    /**
     * Speed given in km/h as "12.3 km/h" or "7.6 mph".
     */
    public static String formatSpeedAvg(double kmh, boolean bMetric) {
        if (bMetric) {
            return String.format("%.1f %s", kmh, "km/h");
        } else {
            return String.format("%.1f %s", kmh * Const.KM_TO_MILES, "mph");
        }
    }

    /**
     * Time span in ms as h:mm.
     */
    public static String formatTime(long ms) {
        long minutes = ms / (1000 * 60);
        return String.format(Locale.ENGLISH, "%d:%02d", minutes / 60, minutes % 60);
    }

    //------------------------------------ files / trips / app -----------------------------------

    /**
     * Rewrites cache/trips.txt with one trip (Trip.toJson) per line.
     */
    public static void saveTripsToCache(HashMap<Long, Trip> hashTrips, Context context) throws IOException {
        File tripsFile = new File(context.getCacheDir(), Const.TRIPS_FILENAME);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tripsFile, false), StandardCharsets.UTF_8));
        try {
            for (Trip trip : hashTrips.values()) {
                try {
                    bw.write(trip.toJson());
                    bw.newLine();
                } catch (JSONException e) {
                    myLog.I("trip not saved " + e.getMessage());
                }
            }
        } finally {
            bw.close();
        }
        myLog.i(tripsFile.getPath() + " " + hashTrips.size());
    }

    /**
     * Writes the trip as track file <track name>.gpx or .kml into folderPath and returns the file
     * name. GPX times are made up from the distances for the vehicle ("0".."3").
     */
    public static String saveTripAsTrack(Trip trip, LOGTYPE logType, String folderPath, String vehicle) {
        String baseName = trip.getTrackName().toLowerCase()
                .replace(Const.GPX_EXT, "")
                .replace(Const.KML_EXT, "");
        dirChecker(folderPath);
        String fileName;
        if (logType == LOGTYPE.gpx) {
            fileName = baseName + Const.GPX_EXT;
            new Gpx().writeLlh(new File(folderPath, fileName), trip.getListLlh(), Integer.parseInt(vehicle));
        } else {
            fileName = baseName + Const.KML_EXT;
            ArrayList<RouteGeoPointH> geoPoints = new ArrayList<>();
            for (LatLongH llh : trip.getListLlh()) {
                geoPoints.add(new RouteGeoPointH(llh.latitude, llh.longitude, llh.h));
            }
            write2Kml(geoPoints, fileName, folderPath, null);
        }
        myLog.i(folderPath + File.separator + fileName);
        return fileName;
    }

    /**
     * -1 with the pro version, else the number of tile maps that may still be imported: the
     * free ones (one more after a bought single import) less the tile maps in the map folder.
     */
    public static int checkUpgrade(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(Const.SETTING_PREMIUM, false)) {
            return -1;
        }
        int allowed = FREE_MAP_IMPORTS;
        if (prefs.getBoolean(Const.SETTING_ONEMAPFREE, Const.SETTING_ONEMAPFREE_DEFAULT)) {
            allowed++;
        }
        String mapFolderPath = prefs.getString("pref.mapfolder",
                new File(context.getFilesDir(), Const.SMALLTILES).getPath());
        File[] mapFiles = new File(mapFolderPath).listFiles();
        int imported = 0;
        if (mapFiles != null) {
            for (File mapFile : mapFiles) {
                String name = mapFile.getName();
                if (mapFile.isFile() && name.toLowerCase(Locale.ENGLISH).endsWith(Const.MAP_EXT)
                        && getTileBbox(name.substring(0, name.length() - Const.MAP_EXT.length())) != null) {
                    imported++;
                }
            }
        }
        myLog.i("allowed " + allowed + " imported " + imported);
        return Math.max(0, allowed - imported);
    }

    /**
     * Creates the folder if needed; true if it exists.
     */
    public static boolean dirChecker(String dir) {
        File f = new File(dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        return f.isDirectory();
    }

    /**
     * Copies the asset worldMapName into mapFolderPath unless it is there already.
     */
    public static void copyAssetWorldmap(Context context, String mapFolderPath, String worldMapName) {
        File worldMap = new File(mapFolderPath, worldMapName);
        if (worldMap.exists()) {
            myLog.i(worldMap.getPath() + " exists");
            return;
        }
        copyAssetFile(context, worldMapName, worldMap.getPath());
    }

    /**
     * Copies the files of the assets folder land_polygons into files/land_polygons, each one
     * unless it is there already.
     */
    public static void copyLandPolygons(Context context) {
        File folder = new File(context.getFilesDir(), Const.LAND_POLYGONS_FOLDER);
        try {
            String[] assets = context.getAssets().list(Const.LAND_POLYGONS_FOLDER);
            if (assets == null || assets.length == 0) {
                myLog.I("no assets in " + Const.LAND_POLYGONS_FOLDER);
                return;
            }
            dirChecker(folder.getPath());
            for (String asset : assets) {
                File target = new File(folder, asset);
                if (!target.exists()) {
                    copyAssetFile(context, Const.LAND_POLYGONS_FOLDER + "/" + asset, target.getPath());
                }
            }
        } catch (IOException e) {
            myLog.I("copyLandPolygons " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Copies an asset to targetPath (overwriting it).
     */
    public static void copyAssetFile(Context context, String assetName, String targetPath) {
        AssetManager assetManager = context.getAssets();
        try (InputStream in = assetManager.open(assetName)) {
            try (OutputStream out = new FileOutputStream(targetPath)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            } catch (IOException e) {
                // a partial file would be taken as a complete copy later
                new File(targetPath).delete();
                throw e;
            }
            myLog.i(assetName + " copied to " + targetPath);
        } catch (IOException e) {
            myLog.I("copyAssetFile " + assetName + " " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Number of files in dir and all its subfolders (folders not counted).
     */
    public static int getNumberOfFiles(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File file : files) {
            if (file.isDirectory()) {
                count += getNumberOfFiles(file);
            } else {
                count++;
            }
        }
        return count;
    }
}
