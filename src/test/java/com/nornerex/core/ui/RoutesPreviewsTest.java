/*
 * Exercises the previews tab of the routes screen: previews are written into the routes folder by
 * shared helpers, the activity is started, the second tab is selected, and the list is awaited
 * until its adapter holds the expected number of rows. Tests then click rows, tab buttons and
 * overflow menu items and check what the activity leaves behind: its result intent, started share
 * intents, files deleted or written, stored preferences, dialogs and toasts. Work that finishes
 * later (PDF and zip creation, import) is awaited with waitFor rather than a single looper idle.
 * Native graphics mode lets decoded previews and PDF page pictures carry real pixels.
 */
package com.nornerex.core.ui;

import static com.nornerex.core.ui.RoutesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.nornerex.core.R;
import com.nornerex.core.utils.FileUtils;
import com.nornerex.core.utils.PdfUtil;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

/** Previews tab (FragmentRoutePreviews) of RoutesMainActivity: rows, display, remove, send, PDF, zip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutesPreviewsTest {

    /**
     * Tab index 1 is the previews tab; its list is filled later, so the method waits until the
     * adapter exists and reports the expected row count.
     */
    private static ListView openPreviews(RoutesMainActivity a, int rows) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = tab(a).findViewById(R.id.routes_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /**
     * The previews tab's root, where its list and buttons are looked up.
     */
    private static View tab(RoutesMainActivity a) {
        return a.findViewById(R.id.fragment_previews_container);
    }

    @Test
    public void rowsShowDistanceAndChartFromExifAndDisplayReturnsTheRoute() throws Exception {
        // The distance text "12345" appears in the row as "12.3 km".
        writePreview("lake", "12345", kml("Lake", 47.3));
        writePreview("Alps", "800", kml("Alps", 46));
        RoutesMainActivity a = startRoutes();
        ListView list = openPreviews(a, 2);

        // Rows are in name order, not write order: "Alps" at 0, "lake" at 1.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("lake", ((TextView) row.findViewById(R.id.preview_routename)).getText().toString());
        assertEquals("12.3 km", ((TextView) row.findViewById(R.id.preview_routedist)).getText().toString());
        // The elevation chart stays hidden until its row is selected.
        assertEquals(View.GONE, row.findViewById(R.id.elevation_chart).getVisibility());

        clickRow(list, 1);
        LineChartView chart = list.getAdapter().getView(1, null, list).findViewById(R.id.elevation_chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        List<PointValue> values = chart.getLineChartData().getLines().get(0).getValues();
        assertEquals(3, values.size());
        assertEquals(450, values.get(1).getY(), 0.5);
        assertEquals(1.3, values.get(1).getX(), 0.1);

        // Display finishes the activity and returns the selected route's name and KML in the
        // result intent.
        tab(a).findViewById(R.id.but_display).performClick();
        assertTrue(a.isFinishing());
        assertEquals("lake", shadowOf(a).getResultIntent().getStringExtra("route.name"));
        assertEquals(kml("Lake", 47.3), shadowOf(a).getResultIntent().getStringExtra("route.kmlstring"));
    }

    @Test
    public void sendsRemovesWritesAndShowsThePdfOverviewAndStoresThePlacemarksSwitch() throws Exception {
        writePreview("alps", "800", kml("Alps", 46));
        writePreview("lake", "12345", kml("Lake", 47.3));
        RoutesMainActivity a = startRoutes();
        ListView list = openPreviews(a, 2);

        // Selects "alps", which sorts first.
        clickRow(list, 0);
        tab(a).findViewById(R.id.but_send).performClick();
        Uri image = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        // The share intent carries the preview through the file provider of this authority.
        assertEquals("map2d.file.provider", image.getAuthority());
        // Remove deletes the selected preview file and the list drops to one row.
        tab(a).findViewById(R.id.but_remove).performClick();
        assertFalse(new File(routesDir(), "alps.jpg").exists());
        assertEquals(1, list.getAdapter().getCount());

        tab(a).findViewById(R.id.but_more).performClick();
        // Toggling the menu item stores false under a key whose default here is true.
        clickMenu(R.id.menu_show_route_placemarks);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("pref.show.route.placemarks", true));

        tab(a).findViewById(R.id.but_more).performClick();
        clickMenu(R.id.menu_create_pdf);
        // The PDF is built later; the latest dialog's message signals that it is done.
        waitFor(() -> "Route overview PDF is ready".contentEquals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
        File[] pdfs = a.getCacheDir().listFiles((dir, name) -> name.startsWith("routes_overview_") && name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        try (PDDocument pdf = Loader.loadPDF(pdfs[0])) {
            // One page because only "lake" is left after the removal.
            assertEquals(1, pdf.getNumberOfPages());
            assertEquals(40, pdf.getPage(0).getMediaBox().getWidth(), 0.1);
        }
        // A companion .txt with the PDF's base name holds one line per page, each with the route's
        // name tag.
        List<String> lines = Files.readAllLines(new File(a.getCacheDir(), pdfs[0].getName().replace(".pdf", ".txt")).toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("<Name>lake</Name>"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pdfs[0].getName(), ((Uri) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // the overview as the maps show it (DlgRoutesPdf): one row per page with its picture
        DlgRoutesPdf overview = new DlgRoutesPdf(a.getCacheDir().getPath(), true);
        // The overview finds the same PDF in the cache dir as its last file.
        assertEquals(pdfs[0], overview.getLastPdfFile());
        boolean[] finished = {false};
        overview.showPdf(a, null, null, null, null, new DlgRoutesPdf.InfaShowPdf() {
            public void finished() { finished[0] = true; }
            public void showProgress(int progress) { }
        }, null);
        // showPdf reports through finished, so the test waits for that flag.
        waitFor(() -> finished[0]);
        ListView pages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View page = pages.getAdapter().getView(0, null, pages);
        assertEquals("lake", ((TextView) page.findViewById(android.R.id.text1)).getText().toString());
        // Index 3 of the relative compound drawables is the bottom one, where the page picture
        // sits.
        Bitmap picture = ((BitmapDrawable) ((TextView) page.findViewById(android.R.id.text2)).getCompoundDrawablesRelative()[3]).getBitmap();
        assertEquals(30, picture.getWidth());
        int pixel = picture.getPixel(15, 5);
        // The hex value of the pixel is the failure message.
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 50);
    }

    @Test
    public void overviewAsTheMapsBuildItFromTheFolderSkipsAnUpperCaseJpg() throws Exception {
        writePreview("lake", "12345", kml("Lake", 47.3));
        // writePreview returns the file it wrote; renamed to the upper-case extension, it is not
        // counted by the PDF build, leaving one page.
        assertTrue(writePreview("alps", "800", null).renameTo(new File(routesDir(), "Alps.JPG")));
        RoutesMainActivity a = startRoutes();
        String[] pdf = {null};
        // PdfUtil reads the routes folder directly and hands the finished PDF's path to the
        // callback.
        new PdfUtil(routesDir().getPath(), true, path -> pdf[0] = path, null).createPdf(a);
        waitFor(() -> pdf[0] != null);
        try (PDDocument doc = Loader.loadPDF(new File(pdf[0]))) {
            assertEquals(1, doc.getNumberOfPages());
        }
    }

    @Test
    public void zipExportStoresTheLastExportAndZipImportRestoresPreviews() throws Exception {
        writePreview("lake", "12345", kml("Lake", 47.3));
        RoutesMainActivity a = startRoutes();
        ListView list = openPreviews(a, 1);

        tab(a).findViewById(R.id.but_more).performClick();
        clickMenu(R.id.menu_create_zip);
        // The zip is built later, then a chooser is started; the test waits for it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Uri zipUri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        File zip = new File(a.getCacheDir(), zipUri.getLastPathSegment());
        // The zip name carries the route count between # signs and a date-time stamp.
        assertTrue(zip.getName(), zip.getName().matches("route_previews_#1#\\d{8}_\\d{6}\\.zip"));
        ((IntentSender) chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)).sendIntent(a, 0, new Intent(), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        String lastExport = PreferenceManager.getDefaultSharedPreferences(a).getString("pref.last.export.routepreviews", "");
        assertTrue(lastExport, lastExport.startsWith(zip.getName()));

        clickRow(list, 0);
        tab(a).findViewById(R.id.but_remove).performClick();
        // Copies the zip into the test documents provider's root, so the picker answer below can
        // point at it.
        FileUtils.copyInputStreamToFile(new FileInputStream(zip), new File(TestDocumentsProvider.root, zip.getName()));
        tab(a).findViewById(R.id.but_more).performClick();
        clickMenu(R.id.menu_import_zip);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answerPicker(a, Intent.ACTION_OPEN_DOCUMENT, TestDocumentsProvider.document(zip.getName()));
        // The toast reports one new route and the removed row comes back.
        waitFor(() -> "1 new routes imported".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getCount() == 1);
        // The restored preview still carries its EXIF user comment.
        assertNotNull(new androidx.exifinterface.media.ExifInterface(new File(routesDir(), "lake.jpg").getPath())
                .getAttribute(androidx.exifinterface.media.ExifInterface.TAG_USER_COMMENT));
    }
}
