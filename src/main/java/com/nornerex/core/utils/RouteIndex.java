/*
 * Builds a text index of saved routes when constructed. It scans the routes folder under the app's
 * files directory for .jpg files and reads each file's EXIF user comment as a track through
 * Utils.kmlString2Lllh. For every file whose track has at least one point, it records the file
 * name, the ROUTE_ tag and the start latitude and longitude, joined by '#'. The entries are then
 * sorted case-insensitively and written one per line to route_index.txt in the cache directory.
 * Write errors are logged, not thrown.
 */
package com.nornerex.core.utils;

import android.content.Context;

import androidx.exifinterface.media.ExifInterface;

import com.nornerex.core.MyLog;
import com.nornerex.core.data.LatLongH;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class RouteIndex {

    MyLog myLog = new MyLog(false);

    public static final String ROUTE_TAG = "ROUTE_";
    public static final String INDEX_FILENAME = "route_index.txt";
    /**
     * Filled only by initRouteItems and read only by writeTxtFile, both called from the
     * constructor in that order.
     */
    private final ArrayList<String> mRouteItems = new ArrayList<String>();

    /**
     * Main constructor
     * @param context context
     */
    public RouteIndex(Context context) {

        File storage = context.getFilesDir();

        String routeFolder = storage.getPath() + File.separator + "routes";
        initRouteItems(routeFolder);

        try {

            // Runs even when no routes were found, which leaves an empty index file.
            writeTxtFile(context);

        } catch (IOException e) {
            myLog.I(e.getMessage());
        }

    }

    /**
     * Method to collect route items from the jpg files of a folder.
     * @param path folder of files
     */
    private void initRouteItems(String path){

        myLog.i(path);

        File root = new File(path);

        if(root.exists()){

            File[] list = root.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The extension test ignores case, but the later replace only removes a
                    // lowercase ".jpg", so "Trip.JPG" keeps its extension in the index.
                    return name.toLowerCase().endsWith(".jpg");
                }
            });

            if(list!=null){

                for (File f : list) {

                    // String.replace removes every occurrence, so "a.jpg.jpg" becomes "a".
                    String fileName = f.getName().replace(".jpg","");

                    try {

                        ExifInterface exifInterface = new ExifInterface(f.getPath());
                        String attribute = exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT);

                        if(attribute!=null && !attribute.isEmpty()){

                            ArrayList<LatLongH> run = Utils.kmlString2Lllh(attribute);

                            if(run!=null && run.size() > 0){
                                // fileName # Tag # Lat # Lon

                                String newRouteName = String.format( Locale.ENGLISH,
                                        "%s%s%s%s%.4f%s%.4f", fileName, "#", ROUTE_TAG, "#",
                                        run.get(0).latitude, "#", run.get(0).longitude);

                                // Locale.ENGLISH keeps '.' as the decimal mark and %.4f rounds,
                                // e.g. "walk#ROUTE_#45.1235#7.6543" for a track starting at
                                // 45.12349, 7.65432.
                                mRouteItems.add(newRouteName);
                                myLog.i(newRouteName);

                            }
                        }


                    } catch (IOException e) {
                        // A file whose EXIF data cannot be read is skipped, and the remaining
                        // files are still processed.
                        e.printStackTrace();
                    }


                }

            }

            // Compares whole lowercased entries, so the order follows the file name first.
            Collections.sort(mRouteItems, new Comparator<String>() {
                public int compare(String result1, String result2) {
                    return result1.toLowerCase().compareTo(result2.toLowerCase());
                }
            });


        }

    }

    /**
     * Method to write route index to txt.
     * @param context context
     * @throws IOException in case of error
     */
    private void writeTxtFile(Context context) throws IOException {

        // Recreated on every construction, so the file always matches the last folder scan.
        File cacheFile = new File(context.getCacheDir(), INDEX_FILENAME);
        FileOutputStream fos = new FileOutputStream(cacheFile);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));

        try {
            for(String routeItem : mRouteItems){
                writer.write(routeItem);
                writer.newLine();
            }

            writer.close();
        } finally {
            // writer.close() already closes fos on success; the finally block still closes the
            // stream when a write throws.
            fos.close();
        }

    }

}
