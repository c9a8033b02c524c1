/*
 * Builds a full-screen list dialog of routes from the newest PDF in a folder, with one row per PDF
 * page. The constructor picks the PDF, reads the matching .txt file line by line and parses each
 * line as KML into a route name plus one distance per coordinates element. showPdf then renders
 * every page to a bitmap on a background task and, when that ends, shows the dialog with names,
 * distances and page images. The constructor must have found a PDF before showPdf is called, and
 * the lists it fills are only appended to, never cleared.
 */
package com.nornerex.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.ArrayAdapterWithIcon;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DlgRoutesPdf {

    private final MyLog myLog = new MyLog(false);


    /**
     * Callback for showPdf: showProgress gets a percentage from the rendering loop, and finished
     * runs first in onPostExecute, before the dialog is built.
     */
    public interface InfaShowPdf {
        void finished();
        void showProgress(int progress);
    }


    /**
     * Passed to Utils.formatDist to choose metric or imperial distance text.
     */
    private boolean gbMetric = true;
    /**
     * One entry per parsed text line, read by page index in renderPdf, so line n names page n.
     */
    private final ArrayList<String> mRouteNames = new ArrayList<>();
    /**
     * One entry per coordinates element across all lines, handed to the adapter as the second text
     * of each row.
     */
    private final ArrayList<String> mRouteDists = new ArrayList<>();
    /**
     * Row titles and page images are filled in page order by renderPdf, so index i of both belongs
     * to page i.
     */
    private final List<String> mItems = new ArrayList<>();
    private final List<Drawable> mImageDrawables = new ArrayList<>();

    /**
     * Null until the constructor finds at least one PDF.
     */
    private File mLastPdfFile;
    /**
     * Raw lines of the .txt file, kept in file order.
     */
    private final ArrayList<String> mKmlStrings = new ArrayList<>();

    public DlgRoutesPdf(String pdfPath, boolean gbMetric) {
        this.gbMetric = gbMetric;

        File pdfDir = new File(pdfPath);
        // Matching ignores case, so both .pdf and .PDF pass.
        File[] fARROfFiles = pdfDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return (name.toLowerCase().endsWith(".pdf"));
            }
        });

        // A missing folder gives null and an empty one gives length 0; in both cases nothing is
        // loaded and mLastPdfFile stays null.
        if (!(fARROfFiles == null || fARROfFiles.length <= 0)) {
            List<File> fileArrayList = new ArrayList<>(Arrays.asList(fARROfFiles));
            // Plain String order on names, so the last file is the greatest name: r_2.pdf sorts
            // after r_10.pdf because '2' is greater than '1'.
            Collections.sort(fileArrayList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });

            // Get last pdf file
            mLastPdfFile = fileArrayList.get(fileArrayList.size() - 1);
            // Get kml file
            String kmlName = mLastPdfFile.getName().replace(".pdf", ".txt");
            // The text file sits beside the PDF under the same base name, e.g. routes.pdf pairs
            // with routes.txt.
            File kmlFile = new File(pdfDir, kmlName);
            if (kmlFile.exists()) {
                try (FileInputStream fin = new FileInputStream(kmlFile);
                     BufferedReader reader = new BufferedReader(new InputStreamReader(fin))) {
                    // Each line must hold one complete KML document, because parseKml parses every
                    // line on its own.
                    String line = reader.readLine();
                    while (line != null) {
                        mKmlStrings.add(line);

                        // The line is stored raw before parsing, so mKmlStrings keeps it even when
                        // parsing fails.
                        parseKml(line);

                        line = reader.readLine();
                    }
                    reader.close();
                    fin.close();
                } catch (IOException w) {
                    w.printStackTrace();
                }
            }

        }
    }

    public File getLastPdfFile() {
        return mLastPdfFile;
    }

    public ArrayList<String> getKmlStrings() {
        return mKmlStrings;
    }

    public void showPdf(
            final Context context,
            final DialogInterface.OnClickListener listenerOnclick,
            final DialogInterface.OnClickListener listenerPost,
            final DialogInterface.OnClickListener listenerNeutral,
            final DialogInterface.OnClickListener listenerNegative,
            final InfaShowPdf infaShowPdf,
            @Nullable final String name_filter) {
        myLog.i("");

        // The context is cast to Activity, so showPdf needs an Activity context.
        BackgroundTask backgroundTask = new BackgroundTask((Activity)context, new BackgroundTask.InfaBackgroundTask() {
            @Override
            public void onPostExecute() {
                infaShowPdf.finished();

                AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);

                // Rows pair mItems with mRouteDists and mImageDrawables by index.
                ArrayAdapterWithIcon adapter = ArrayAdapterWithIcon.initListItems(context, mItems, mRouteDists, mImageDrawables, android.R.layout.simple_list_item_2, 5, true);
                if (name_filter != null)
                    adapter.setFilter(name_filter);

                builder.setTitle(mLastPdfFile.getName());
                builder.setAdapter(adapter, listenerOnclick);
                // The filter button appears only when its listener is given; the send and refresh
                // buttons are always added.
                if (listenerPost != null)
                    builder.setPositiveButton(context.getString(R.string.routename_filter), listenerPost);
                builder.setNegativeButton(context.getString(R.string.send_), listenerNegative);
                builder.setNeutralButton(context.getString(R.string.refresh_), listenerNeutral);

                builder.show();
            }
        }) {
            @Override
            public void doInBackground() {
                try {
                    // Any exception is logged and not rethrown, so rows added before it stay in
                    // the lists.
                    renderPdf(context, infaShowPdf);
                } catch (Exception e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        backgroundTask.execute();
    }


    private void renderPdf(Context context, InfaShowPdf infaShowPdf) throws IOException {
        // Opened read-only and closed in the outer finally, after the renderer.
        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(mLastPdfFile, ParcelFileDescriptor.MODE_READ_ONLY);

        PdfRenderer renderer = null;
        try {
            renderer = new PdfRenderer(fileDescriptor);
            myLog.i("renderer.getPageCount() " + renderer.getPageCount());

            for (int count = 0; count < renderer.getPageCount(); count++) {
                // Pages render at 75% of their size in PDF points, e.g. a 612×792 page gives a
                // 459×594 bitmap.
                float scale = 0.75f;
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);

                PdfRenderer.Page page = renderer.openPage(count);
                try {
                    // The rect and the bitmap use the same truncated sizes, so the render fills
                    // the whole bitmap.
                    Rect rect = new Rect(0, 0, (int) (page.getWidth() * scale), (int) (page.getHeight() * scale));
                    myLog.i(count + " " + rect.toString());
                    // ARGB_4444 takes 2 bytes per pixel, half of ARGB_8888, and every page bitmap
                    // is held in memory at once.
                    Bitmap bitmap = Bitmap.createBitmap((int) (page.getWidth() * scale), (int) (page.getHeight() * scale), Bitmap.Config.ARGB_4444);
                    page.render(bitmap, rect, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                    mImageDrawables.add(bitmapDrawable);

                    // Page index n takes the name parsed from line n of the text file.
                    String name = mRouteNames.get(count);
                    // An empty name falls back to the page position, e.g. index 2 of 5 pages gives
                    // "3 - 5".
                    if (TextUtils.isEmpty(name))
                        name = String.format(Locale.ENGLISH, "%d - %d", (count+1), renderer.getPageCount());

                    mItems.add(name);
                } finally {
                    // Each page is closed before the next openPage call, as PdfRenderer allows
                    // only one open page at a time.
                    page.close();
                }

                // Integer percent of pages done before this one: with 4 pages it reports 0, 25, 50
                // and 75, never 100.
                infaShowPdf.showProgress((count*100)/renderer.getPageCount());
            }
        } finally {
            // renderer is null when the PdfRenderer constructor threw, and then only the
            // descriptor is closed.
            if (renderer != null)
                renderer.close();
            fileDescriptor.close();
        }
    }


    /**
     * Parses one KML line. On success it adds exactly one name, using "" when there is no name
     * tag. On a parser or I/O error it adds an empty name.
     */
    private void parseKml(String kmlString) {
        try {
            // getBytes uses the platform default charset.
            InputStream inputStream = new ByteArrayInputStream(kmlString.getBytes());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(inputStream);
            // A null document returns before any name is added.
            if (doc == null)
                return;
            NodeList nameElement = doc.getElementsByTagName("name");
            // The lowercase tag is tried first, and Name is looked up only when no name element
            // exists.
            if (nameElement != null && nameElement.getLength() == 0) {
                nameElement = doc.getElementsByTagName("Name");
            }
            if (nameElement != null && nameElement.getLength() > 0) {
                myLog.i("nameElement.getLength() " + nameElement.getLength());
                Node item = nameElement.item(0);
                if (item != null) {
                    Node firstChild = item.getFirstChild();
                    // An empty name element has no child node and yields "".
                    String name = firstChild != null ? firstChild.getNodeValue() : "";
                    myLog.i(name);
                    mRouteNames.add(name);
                } else {
                    myLog.I("Tag name not found");
                    mRouteNames.add("");
                }
            } else {
                myLog.I("Tag name not found");
                mRouteNames.add("");
            }

            // Each coordinates element adds one distance, so a line with two tracks adds two
            // entries and a line with none adds none.
            NodeList trackList = doc.getElementsByTagName("coordinates");
            for (int s = 0; s < trackList.getLength(); s++) {
                String coords = trackList.item(s).getFirstChild().getNodeValue();
                coords = coords.trim();
                // Points are split on single spaces and each point reads lon,lat[,alt]:
                // "8.5,47.3,400" becomes LatLongH(47.3, 8.5) and the altitude is dropped.
                String[] lonLatAlti = coords.split(" ");
                ArrayList<LatLongH> positions = new ArrayList<>();
                for (String str_LatLonH : lonLatAlti) {
                    LatLongH position = new LatLongH(
                            Double.parseDouble(str_LatLonH.split(",")[1]),
                            Double.parseDouble(str_LatLonH.split(",")[0])
                    );
                    positions.add(position);
                }
                myLog.i(positions.get(0).toString());
                myLog.i("positions.size() " + positions.size());

                // The distance is taken along the points in order, then turned into display text
                // for the chosen units.
                double meter = Utils.calcDistMeter(positions);
                String routeDist = Utils.formatDist(meter, gbMetric);
                mRouteDists.add(routeDist);
            }
        } catch (ParserConfigurationException | IOException | SAXException w) {
            w.printStackTrace();
            mRouteNames.add("");
        }
    }
}
