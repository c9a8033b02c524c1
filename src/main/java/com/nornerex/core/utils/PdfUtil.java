/*
 * Builds a multi-page PDF in the app cache directory, one page per route preview image with a
 * centred caption, plus a companion .txt file of KML lines for previews that carry a KML string.
 * createPdf shows a non-cancelable progress dialog, locks orientation and starts a background
 * task. That task deletes old .pdf/.txt pairs from the cache, scans the items directory for .jpg
 * files and their EXIF user comments, then renders pages either from the supplied preview items or
 * from images loaded from disk. Progress is posted to the main thread, and onPostExecute dismisses
 * the dialog and passes the PDF path to the callback. initRouteItems fills hmapKmlString and
 * mPreviewNames, which both rendering loops read, so it must run first.
 */
package com.nornerex.core.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.ui.FragmentRoutePreviews;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PdfUtil {

    MyLog myLog = new MyLog(false);

    /**
     * When non-null, these items are rendered directly and the items directory is read only for
     * KML strings; when null, pages come from the .jpg files.
     */
    private final ArrayList<FragmentRoutePreviews.PreviewItem> mPreviewItems;
    /**
     * Key is the image base name (file name without ".jpg"), value is its EXIF user comment; only
     * non-empty comments are stored.
     */
    private final HashMap<String, String> hmapKmlString = new HashMap<>();
    private final File mItemsDir;
    private final boolean mbMetric;
    /**
     * Base names of the .jpg files in mItemsDir, sorted case-insensitively; that order becomes the
     * page order when no preview items were supplied.
     */
    private final ArrayList<String> mPreviewNames = new ArrayList<>();
    private final InfaPdfUtil mInfaPdfUtil;

    /**
     * Called from onPostExecute with the path of the PDF file that was targeted.
     */
    public interface InfaPdfUtil {
        void finished(String pdfPath);
    }

    /**
     * bMetric chooses km or mi in formatDist; infaPdfUtil may be null, and previewItems may be
     * null to load previews from disk.
     */
    public PdfUtil(String itemsDir, boolean bMetric, InfaPdfUtil infaPdfUtil,
                   ArrayList<FragmentRoutePreviews.PreviewItem> previewItems) {
        mItemsDir = new File(itemsDir);
        mbMetric = bMetric;
        mInfaPdfUtil = infaPdfUtil;
        mPreviewItems = previewItems;
    }

    public void createPdf(final Activity activity) {

        // The name is fixed before the task starts, so the background writer and the completion
        // callback use the same path.
        final File file = getOutputPdfFile(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        View customView = LayoutInflater.from(activity).inflate(R.layout.progressbar_dlg_indeterminate, null, false);
        builder.setView(customView);

        final AlertDialog dlg =  builder.create();

        TextView txtView = customView.findViewById(R.id.progress_title);
        txtView.setText(activity.getString(R.string.create_pdf));

        final ProgressBar progressBar = customView.findViewById(R.id.progress_bar);
        // Made determinate so the 0..100 values posted from the rendering loops show as a filling
        // bar.
        progressBar.setIndeterminate(false);

        dlg.show();

        // Locking stops a rotation from recreating the activity while the dialog and progress bar
        // are still being updated.
        int prevOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        new BackgroundTask(activity, new BackgroundTask.InfaBackgroundTask() {
            @Override
            public void onPostExecute() {
                dlg.dismiss();
                // If the earlier request was already LOCKED, it is left as it is.
                if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                    activity.setRequestedOrientation(prevOrientation);
                }
                myLog.I(file.getPath() + " created");
                if (mInfaPdfUtil != null) {
                    mInfaPdfUtil.finished(file.getPath());
                }
            }

        }) {

            @Override
            public void doInBackground() {
                try {
                    // Runs before the new file is written, so every earlier .pdf in the cache, and
                    // its .txt, is removed but the new output is not.
                    cleanupFiles(activity);
                    // Must precede either branch: both read hmapKmlString, and addImages2Pdf
                    // iterates mPreviewNames.
                    initRouteItems();

                    if (mPreviewItems != null) {
                        addPreviews2Pdf(activity, file, progressBar);
                    } else {
                        addImages2Pdf(activity, file, progressBar);
                    }
                } catch (FileNotFoundException e) {
                    myLog.I(e.getMessage());
                } catch (IOException e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Deletes every .pdf in the cache directory and the .txt beside it with the same base name;
     * the counts are only logged. A null listing leaves nothing to delete.
     */
    private void cleanupFiles(Activity activity){
        FilenameFilter filenameFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".pdf");
            }
        };

        File[] pdfFiles = activity.getCacheDir().listFiles(filenameFilter);

        ArrayList<File> filesList2Delete = new ArrayList<>();
        if (pdfFiles != null) {
            filesList2Delete.addAll(Arrays.asList(pdfFiles));
        }
        if (!filesList2Delete.isEmpty()) {
            int pdfCount = 0;
            int txtCount = 0;
            for (File f : filesList2Delete) {
                if (f.delete()) {
                    pdfCount++;
                    myLog.i(f.getPath() + " deleted");
                } else {
                    myLog.i(f.getPath() + " not deleted");
                }
                // Mirrors the naming in writeTxtFile so each PDF and its text file are removed
                // together.
                String txtName = f.getName().replace(".pdf", ".txt");
                File txtFile = new File(activity.getCacheDir(), txtName);
                if (txtFile.delete()) {
                    txtCount++;
                    myLog.i(txtFile.getPath() + " deleted");
                } else {
                    myLog.i(txtFile.getPath() + " not deleted");
                }
            }
            myLog.i("PDF files deleted " + pdfCount);
            myLog.i("TXT files deleted " + txtCount);
        }
    }

    /**
     * Adds one page per supplied item in list order and, for each item whose name has an EXIF
     * comment, parses the string with kmlString2Lllh and re-serialises it with llhToKmlString
     * under that name; writes the PDF, then the .txt.
     */
    private void addPreviews2Pdf(Activity activity, File file, final ProgressBar progressBar) throws IOException {

        ArrayList<String> kmlList = new ArrayList<>();

        PdfDocument pdfDocument = new PdfDocument();

        for (int i = 0; i < mPreviewItems.size(); i++) {
            FragmentRoutePreviews.PreviewItem previewItem = mPreviewItems.get(i);
            addImage2Pdf(previewItem, pdfDocument, activity, i);
            String name = previewItem.name;
            if (name != null && hmapKmlString.get(name) != null) {
                kmlList.add(Utils.llhToKmlString(Utils.kmlString2Lllh(hmapKmlString.get(name)), name, null));
            }
            // Progress percent uses integer math with multiplication first, e.g. the 3rd of 4
            // items gives 300 / 4 = 75.
            final int finalI = i + 1;
            // The progress bar may only be changed on the main thread, so each update is posted to
            // the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress((finalI * 100) / mPreviewItems.size()); // fortschritt anzeigen
                }
            });
        }
        try (FileOutputStream pdfOut = new FileOutputStream(file)) {
            pdfDocument.writeTo(pdfOut);
        }
        pdfDocument.close();

        writeTxtFile(file, kmlList);
    }

    /**
     * Same flow as addPreviews2Pdf, but each preview is loaded from disk by name. A name that
     * fails to load is skipped, while later pages keep using its index for page number and
     * progress.
     */
    private void addImages2Pdf(Activity activity, File file, final ProgressBar progressBar) throws IOException {

        ArrayList<String> kmlList = new ArrayList<>();

        PdfDocument pdfDocument = new PdfDocument();

        for (int i = 0; i < mPreviewNames.size(); i++) {
            FragmentRoutePreviews.PreviewItem previewItem = loadPreview(mPreviewNames.get(i));
            if (previewItem == null) {
                continue;
            }
            addImage2Pdf(previewItem, pdfDocument, activity, i);
            String name = previewItem.name;
            if (name != null && hmapKmlString.get(name) != null) {
                kmlList.add(Utils.llhToKmlString(Utils.kmlString2Lllh(hmapKmlString.get(name)), name, null));
            }
            final int finalI = i+1;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress((finalI * 100 / mPreviewNames.size())); // fortschritt anzeigen
                }
            });
        }
        try (FileOutputStream pdfOut = new FileOutputStream(file)) {
            pdfDocument.writeTo(pdfOut);
        }
        pdfDocument.close();

        writeTxtFile(file, kmlList);
    }

    /**
     * The page is sized to the bitmap, so one bitmap pixel maps to one PDF unit. The page is
     * filled blue, the bitmap is drawn at the origin, and the caption is drawn at the bottom edge.
     */
    private void addImage2Pdf(FragmentRoutePreviews.PreviewItem previewItem,
                              PdfDocument pdfDocument, Activity activity, int index) {

        Bitmap imageBitmap = previewItem.image;

        // Seite erstellen
        PdfDocument.PageInfo pageInfo =
                new PdfDocument.PageInfo.Builder(imageBitmap.getWidth(), imageBitmap.getHeight(), index + 1)
                        .create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        Canvas canvas = page.getCanvas();

        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawPaint(paint);

        // Bild auf die Seite zeichnen
        canvas.drawBitmap(imageBitmap, 0, 0, null);

        // Density scales the caption size and margin, e.g. at density 2 the text is 40 px and the
        // layout is 32 px narrower than the page.
        float scale = activity.getResources().getDisplayMetrics().density;
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.rgb(31, 31, 31));
        textPaint.setTextSize((int) (20 * scale));
        textPaint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        int textWidth = canvas.getWidth() - (int) (16 * scale);
        String text = previewItem.name;
        // The caption is the name alone, or the name plus a second line holding the distance text
        // when that text is non-empty.
        if (previewItem.textDist != null && !TextUtils.isEmpty(previewItem.textDist)) {
            text = String.format("%s\n%s", previewItem.name, previewItem.textDist);
        }
        // StaticLayout wraps the caption to textWidth and centres each line within it.
        StaticLayout textLayout = new StaticLayout(text, textPaint, textWidth,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        int textHeight = textLayout.getHeight();
        // x centres the layout, leaving 8 * scale on each side; y puts the last text line on the
        // bottom edge, e.g. a 1000 px tall image with 100 px of text gives y = 900.
        float x = (imageBitmap.getWidth() - textWidth) / 2.0f;
        float y = imageBitmap.getHeight() - textHeight;

        // save/restore limits the translation to the caption drawing.
        canvas.save();
        canvas.translate(x, y);
        textLayout.draw(canvas);
        canvas.restore();

        pdfDocument.finishPage(page);
    }

    /**
     * Writes the .txt beside the PDF with the same base name, one string per line; an empty list
     * yields an empty file.
     */
    private void writeTxtFile(File pdfFile, ArrayList<String> res) throws IOException {
        String txtName = pdfFile.getName().replace(".pdf", ".txt");
        File txtFile = new File(pdfFile.getParentFile(), txtName);

        FileOutputStream fos = new FileOutputStream(txtFile);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
        for (String q : res) {
            bw.write(q);
            bw.newLine();
        }
        bw.close();
        fos.close();
    }

    /**
     * The timestamp pattern uses Locale.US so the digits stay ASCII whatever the device locale;
     * two calls in the same second give the same name.
     */
    private File getOutputPdfFile(Activity activity) {
        File mediaStorageDir = activity.getCacheDir();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String timeStamp = sdf.format(new Date());
        String fileName = activity.getString(R.string.route_overview_prefix) + timeStamp;
        return new File(mediaStorageDir, fileName  + ".pdf");
    }

    /**
     * If the directory is missing, nothing is added and both collections stay as they were.
     */
    private void initRouteItems() {
        myLog.i(mItemsDir.getPath());
        if (mItemsDir.exists()) {

            FilenameFilter filenameFilter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    // Matches .jpg in any letter case.
                    return name.toLowerCase().endsWith(".jpg");
                }
            };

            File[] files = mItemsDir.listFiles(filenameFilter);

            if (files != null) {
                for (File file : files) {
                    String imageName = file.getName().replace(".jpg", "");
                    mPreviewNames.add(imageName);
                    try {
                        ExifInterface exif = new ExifInterface(file.getPath());
                        String kmlString = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                        if (kmlString != null && !kmlString.isEmpty()) {
                            myLog.i("hmapKmlString.put " + imageName + " kmlString.length " + kmlString.length());
                            hmapKmlString.put(imageName, kmlString);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Collections.sort(mPreviewNames, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.toLowerCase().compareTo(rhs.toLowerCase());
                }
            });
        }
    }

    /**
     * Returns null when the .jpg does not exist or its EXIF data cannot be read. RGB_565 uses 2
     * bytes per pixel, half of ARGB_8888, and dithering smooths the reduced colour depth.
     */
    private FragmentRoutePreviews.PreviewItem loadPreview(String name) {
        String fileName = String.format("%s%s%s%s", mItemsDir, File.separator, name, ".jpg");
        myLog.i(fileName);
        File imgFile = new File(fileName);
        if(imgFile.exists()){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            final Bitmap imageBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
            try {
                ExifInterface exif = new ExifInterface(imgFile.getPath());
                String measure = exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
                // unparsable descriptions are shown as they are
                String distText = measure;
                if (measure != null) {
                    try {
                        // The description is treated as a whole number of metres, e.g. "12345"
                        // becomes "12.3 km"; any other text is kept unchanged as the distance
                        // text.
                        int m =  Integer.parseInt(measure);
                        distText = formatDist(m);
                    } catch (NumberFormatException e) {
                        myLog.I("NumberFormatException " + measure);
                    }
                }
                return new FragmentRoutePreviews.PreviewItem(name, imageBitmap, distText, null);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Ergebnis in km; mile;
    private String formatDist(double m) {

        String result;
        String units;
        // m is in metres; for imperial the value is scaled by KM_TO_MILES before dividing by 1000.
        // The thresholds apply after scaling: below 10000 gives two decimals (5000 gives "5.00
        // km"), below 100000 gives one, anything larger gives none. String.format uses the default
        // locale, so the decimal separator follows the device.
        if (!mbMetric) {
            m = m * Const.KM_TO_MILES;
            units = "mi";
        } else {
            units = "km";
        }
        if (m < 10000) {
            result = String.format("%.2f %s", m/1000, units);
        } else if (m < 100000) {
            result = String.format("%.1f %s", m/1000, units);
        } else {
            result = String.format("%.0f %s", m/1000, units);
        }
        return result;
    }

}
