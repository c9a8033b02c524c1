/*
 * Writes GPS tracks as GPX 1.1 text files and reads track points back out of them. Both
 * writeGpxFile overloads write the same fixed XML header, the opening gpx element, a metadata time
 * taken at the moment of writing, one trk holding a single trkseg, and the closing gpx tag. They
 * differ only in where the points come from: a database cursor or a list of LatLongH. readGpxFile
 * parses every trkpt element into an Android Location. All timestamps go through the one shared
 * UTC formatter DF, so the writers and the reader agree on the format.
 */
package com.nornerex.core.dbtracking;

import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import com.nornerex.core.MyLog;
import com.nornerex.core.data.LatLongH;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GenerateGPX {

    private final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
    /**
     * Opening gpx element with the GPX 1.1 namespace and schema location; each writeGpxFile writes
     * the matching close tag last.
     */
    private final String TAG_GPX = "<gpx version=\"1.1\" creator=\"Alminav 3d\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd \">";
    /**
     * The literal 'Z' marks UTC, and this formatter is set to the UTC time zone. The writers and
     * readGpxFile share this one pattern, so a file written here parses back here.
     * SimpleDateFormat keeps state, so one instance should not be used from several threads at
     * once.
     */
    private final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    {
        DF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    private MyLog myLog = new MyLog(false);

    /**
     * Package-private variant that takes its points from the tracking database's cursor. The
     * writer is closed in finally, even when a write throws an IOException.
     */
    void writeGpxFile(DBtrackingPoints tp, File targetFile) throws IOException {

        // The value is taken when the file is written, not from any track point; DF reads the
        // boxed Long as milliseconds since the epoch.
        String TAG_METADATA = "  <metadata>\n" +
                "    <time>" + DF.format(System.currentTimeMillis()) + "</time>\n" +
                "  </metadata>";
        // FileWriter below truncates an existing file, so writing to a name that is already taken
        // replaces the old track instead of appending to it.
        if (!targetFile.exists()) {
            targetFile.createNewFile();
        }
        FileWriter fw = new FileWriter(targetFile);
        try {
            fw.write(XML_HEADER + "\n");
            fw.write(TAG_GPX + "\n");
            fw.write(TAG_METADATA + "\n");

            writeTrackPoints(fw, tp);
            fw.write("</gpx>");
        } finally {
            fw.close();
        }

    }

    /**
     * Reads the track points of a GPX file.
     *
     * @param targetFile
     * @return ArrayList of Location
     */

    public ArrayList<Location> readGpxFile(File targetFile) throws IOException, ParserConfigurationException, SAXException, ParseException {

        ArrayList<Location> locations = new ArrayList<>();
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities
        try {
            // Turning these features off stops the parser from fetching content named by entity
            // declarations in the file. A parser that lacks them throws
            // ParserConfigurationException, which is ignored so that parsing still goes ahead.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException PCE) {
            // parser does not support these features
        }
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(targetFile);
        // normalize merges adjacent text nodes, so getTextContent on ele and time below returns
        // one whole string.
        doc.getDocumentElement().normalize();


        // This matches trkpt at any depth, so points from every trk and trkseg are collected into
        // one list in document order.
        NodeList nList = doc.getElementsByTagName("trkpt");

        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);
            System.out.println("Current Element :" + nNode.getNodeName());

            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                log("--> Tracking-Element: "  + eElement.getTagName());
                log("--> Tracking-Lat: "  + eElement.getAttribute("lat"));
                double lat = Double.parseDouble(eElement.getAttribute("lat"));
                log("--> Tracking-Lon: "  + eElement.getAttribute("lon"));
                double lon = Double.parseDouble(eElement.getAttribute("lon"));
                // Each trkpt must have an ele child. If it is missing, item(0) gives null and
                // getTextContent then throws a NullPointerException; non-numeric text throws
                // NumberFormatException.
                Node ATTRnNode = eElement.getElementsByTagName("ele").item(0);
                log("--> Tracking-ele: "  + ATTRnNode.getTextContent());
                double h = Double.parseDouble(ATTRnNode.getTextContent());
                ATTRnNode = eElement.getElementsByTagName("time").item(0);
                // The time element is optional, and without it the Location keeps 0. A time that
                // does not match DF's pattern makes parse throw ParseException, which ends the
                // whole read.
                long time = 0;
                if (ATTRnNode != null) {
                    log("--> Tracking-time: "  + ATTRnNode.getTextContent());
                    Date date = DF.parse(ATTRnNode.getTextContent());
                    log("--> Tracking-time: "  + date.getTime());
                    time = date.getTime();
                }
                Location l = new Location("alminav.vtm");//provider
                l.setLatitude(lat);
                l.setLongitude(lon);
                l.setAltitude(h);
                l.setTime(time);
                locations.add(l);
            }
        }
        return locations;
    }

    /**
     * Writes the trk and trkseg wrapper and then one trkpt line per row, taking lat, lon, ele and
     * time from the row's columns. The loop starts at the cursor's current position, so it relies
     * on getCursor returning a cursor already on its first row. Try-with-resources closes the
     * cursor when the loop ends.
     */
    private void writeTrackPoints(FileWriter fw, DBtrackingPoints tp) throws IOException {

        //---get all points---
        try (Cursor cursor = tp.getCursor()) {
            DBTrackingHelper dbTrackingHelper = tp.getDbHelper();
            fw.write("\t<trk>\n");
            fw.write("\t\t<name>Alminav 3D GPS track log</name>\n");
            fw.write("\t\t<trkseg>\n");
            while (!cursor.isAfterLast()) {
                StringBuffer stb = new StringBuffer();
                stb.append("\t\t\t<trkpt lat=\"" + cursor.getDouble(cursor.getColumnIndex(dbTrackingHelper.KEY_LATITUDE)) + "\"");
                stb.append(" lon=\"" + cursor.getDouble(cursor.getColumnIndex(dbTrackingHelper.KEY_LONGITUDE)) + "\">");
                stb.append("<ele>" + cursor.getDouble(cursor.getColumnIndex(dbTrackingHelper.KEY_ALTITUDE)) + "</ele>");
                // The row's long value is formatted as epoch milliseconds in UTC, the same pattern
                // readGpxFile parses.
                stb.append("<time>" + DF.format(cursor.getLong(cursor.getColumnIndex(dbTrackingHelper.KEY_DATETIME))) + "</time>");
                stb.append("</trkpt>\n");
                fw.write(stb.toString());
                cursor.moveToNext();
            }
            fw.write("\t\t</trkseg>\n");
            fw.write("\t</trk>\n");
        } catch (IllegalArgumentException IAE){
            IAE.printStackTrace();
            myLog.I(IAE.getMessage());
        }
    }

    /**
     * Public variant for points held in memory; it writes the same layout as the database version.
     */
    public void writeGpxFile(List<LatLongH> llhs, File targetFile) throws IOException {

        String TAG_METADATA = "  <metadata>\n" +
                "    <time>" + DF.format(System.currentTimeMillis()) + "</time>\n" +
                "  </metadata>";
        if (!targetFile.exists()) {
            targetFile.createNewFile();
        }
        FileWriter fw = new FileWriter(targetFile);
        try {
            fw.write(XML_HEADER + "\n");
            fw.write(TAG_GPX + "\n");
            fw.write(TAG_METADATA + "\n");

            writeLlhs(fw, llhs);
            fw.write("</gpx>");
        } finally {
            fw.close();
        }

    }

    private void writeLlhs(FileWriter fw, List<LatLongH> llhs) throws IOException {

        try {

            fw.write("\t<trk>\n");
            fw.write("\t\t<name>Alminav 3D GPS track log</name>\n");
            fw.write("\t\t<trkseg>\n");
            for (LatLongH llh : llhs) {
                StringBuffer stb = new StringBuffer();
                stb.append("\t\t\t<trkpt lat=\"" + llh.getLatitude() + "\"");
                stb.append(" lon=\"" + llh.getLongitude() + "\">");
                stb.append("<ele>" + llh.getAltitude() + "</ele>");
                // lTime is read as epoch milliseconds, so a point whose lTime is 0 gets the epoch
                // start as its time.
                stb.append("<time>" + DF.format(new Date(llh.lTime)) + "</time>");
                stb.append("</trkpt>\n");
                fw.write(stb.toString());
            }
            fw.write("\t\t</trkseg>\n");
            fw.write("\t</trk>\n");
        } catch (IllegalArgumentException IAE){
            IAE.printStackTrace();
            myLog.I(IAE.getMessage());
        }
    }

    /**
     * Logs at info level under the class's simple name; only readGpxFile calls it.
     */
    private void log(String s) {
        Log.i(getClass().getSimpleName(), "---GPX--- " + s );
    }

}
