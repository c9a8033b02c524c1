/*
 * Drives the all-routes tab of RoutesMainActivity through its buttons, popup menus and document
 * pickers, with route files written straight into the routes folder before the activity starts.
 * Results are read back from what the activity leaves behind: its result intent when a route is
 * displayed, the intents it starts for sending, picking and sharing a zip, the files in the routes
 * folder and the shared preferences. The helpers below find the tab, its fragment and the list
 * rows; the shared steps of starting, clicking and waiting come from RoutesTestSupport.
 */
package com.nornerex.core.ui;

import static com.nornerex.core.ui.RoutesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.R;
import com.nornerex.core.data.Gpx;
import com.nornerex.core.data.RouteGeoPointH;
import com.nornerex.core.utils.FileUtils;
import com.nornerex.core.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Routes tab (FragmentLoadRoutes) of RoutesMainActivity, and the zip export callback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutesTabTest {
    /**
     * Two points, so a route written from it reads back with a size of 2.
     */
    private static final List<RouteGeoPointH> ROUTE = Arrays.asList(new RouteGeoPointH(47.3, 8.5, 400),
            new RouteGeoPointH(47.31, 8.51, 450));

    private static View tab(Activity a) {
        return a.findViewById(R.id.fragment_allroutes_container);
    }

    /**
     * Reads the row labels from the adapter, which holds file names as strings, in the order
     * shown.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    /**
     * The fragment is found by its simple class name as tag; its child fragment manager holds the
     * preview sheet.
     */
    private static Fragment routesFragment(RoutesMainActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag(FragmentLoadRoutes.class.getSimpleName());
    }

    @Test
    public void listsFiltersAndReturnsTheChosenRoute() throws Exception {
        // A JSON instruction list stored with the KML; the result intent must carry it back
        // unchanged.
        String instructions = "[{\"instruction.name\":\"Seestrasse\",\"instruction.sign\":2}]";
        Utils.write2Kml(ROUTE, "Lake.kml", routesDir().getPath(), instructions);
        new Gpx().writeGeoPoints(new File(routesDir(), "Alps.gpx"), ROUTE, 1);
        // A .txt file is not a route and must not appear; the list is sorted, so Alps.gpx comes
        // before Lake.kml.
        new File(routesDir(), "notes.txt").createNewFile();
        RoutesMainActivity a = startRoutes();
        ListView list = tab(a).findViewById(R.id.routes_list);
        assertEquals(Arrays.asList("Alps.gpx", "Lake.kml"), rows(list));

        tab(a).findViewById(R.id.but_search).performClick();
        ((EditText) tab(a).findViewById(R.id.routename_filter)).setText("LAK");
        assertEquals(Arrays.asList("Lake.kml"), rows(list));
        // closing the filter lists all routes, reopening it filters by the text again
        tab(a).findViewById(R.id.but_search).performClick();
        assertEquals(Arrays.asList("Alps.gpx", "Lake.kml"), rows(list));
        tab(a).findViewById(R.id.but_search).performClick();
        assertEquals(Arrays.asList("Lake.kml"), rows(list));

        clickRow(list, 0);
        tab(a).findViewById(R.id.but_display).performClick();
        waitFor(a::isFinishing);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("Lake", result.getStringExtra("route.name"));
        assertEquals(2, Utils.kmlString2Lllh(result.getStringExtra("route.kmlstring")).size());
        assertEquals(instructions, result.getStringExtra("route.instructions"));
    }

    @Test
    public void previewSheetReturnsTheRouteOfItsImage() throws Exception {
        Utils.write2Kml(ROUTE, "Lake.kml", routesDir().getPath(), null);
        // The preview JPEG holds 1234 in its description and a KML named Lake with three points in
        // its user comment.
        writePreview("lake", "1234", kml("Lake", 47.3));
        RoutesMainActivity a = startRoutes();
        clickRow(tab(a).findViewById(R.id.routes_list), 0);

        DialogFragment sheet = (DialogFragment) routesFragment(a).getChildFragmentManager()
                .findFragmentByTag("BopfRoutePreview");
        TextView name = sheet.getDialog().findViewById(R.id.preview_routename);
        // 1234 meters show as 1.23 km under the file name, in metric units.
        assertEquals("Lake.kml\n1.23 km", name.getText().toString());
        sheet.getDialog().findViewById(R.id.preview_routeimage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the image returns the preview's own name and the three-point KML from its user
        // comment, not the two points of Lake.kml.
        assertEquals("lake", shadowOf(a).getResultIntent().getStringExtra("route.name"));
        assertEquals(kml("Lake", 47.3), shadowOf(a).getResultIntent().getStringExtra("route.kmlstring"));
    }

    @Test
    public void removesAndSendsRoutesAndStoresTheLineSettings() throws Exception {
        Utils.write2Kml(ROUTE, "a.kml", routesDir().getPath(), null);
        Utils.write2Kml(ROUTE, "b.kml", routesDir().getPath(), null);
        RoutesMainActivity a = startRoutes();
        ListView list = tab(a).findViewById(R.id.routes_list);

        clickRow(list, 0);
        // Removing deletes the file on disk and drops its row, leaving b.kml at position 0.
        tab(a).findViewById(R.id.but_remove).performClick();
        assertFalse(new File(routesDir(), "a.kml").exists());
        assertEquals(Arrays.asList("b.kml"), rows(list));

        clickRow(list, 0);
        tab(a).findViewById(R.id.but_send).performClick();
        // Sending shares the file through a content URI of the app's FileProvider, whose cache
        // startRoutes cleared for this test's folders.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("map2d.file.provider", stream.getAuthority());
        try (Scanner shared = new Scanner(a.getContentResolver().openInputStream(stream))) {
            // The shared stream is read back to confirm it is b.kml, whose KML names it b.
            assertTrue(shared.nextLine().contains("<Name>b</Name>"));
        }

        tab(a).findViewById(R.id.but_routes_menu).performClick();
        clickMenu(R.id.route_menu_settings);
        AlertDialog lines = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks line style 3 in the first list; the neutral button then opens the colour list,
        // where index 1 is picked.
        lines.getListView().performItemClick(null, 3, 3);
        lines.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Both choices are stored as strings of their list index.
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(a).getString("key.routeline", null));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(a).getString("key.routecolor", null));
    }

    @Test
    public void importsPickedFilesAndAFolderThroughTheImportSheet() throws Exception {
        RoutesMainActivity a = startRoutes();
        ListView list = tab(a).findViewById(R.id.routes_list);
        // Files offered by the test documents provider; the dir entries make up a folder that is
        // picked as a tree.
        pickable("Hike.gpx", "<gpx/>");
        pickable("Ride.kml", kml("Ride", 47));
        pickable("dir/Walk.kml", kml("Walk", 46));
        pickable("dir/walk.jpg", "jpeg");

        tab(a).findViewById(R.id.but_routes_menu).performClick();
        clickMenu(R.id.menu_external_routes);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // The file picker must allow several documents, and the picked ones arrive as ClipData
        // items rather than as the intent's data.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", TestDocumentsProvider.document("Hike.gpx"));
        clip.addItem(new ClipData.Item(TestDocumentsProvider.document("Ride.kml")));
        picked.setClipData(clip);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, picked);
        // Import copies the files later, so the test waits until both rows appear.
        waitFor(() -> rows(list).equals(Arrays.asList("Hike.gpx", "Ride.kml")));

        tab(a).findViewById(R.id.but_routes_menu).performClick();
        clickMenu(R.id.menu_external_routedir);
        answerPicker(a, Intent.ACTION_OPEN_DOCUMENT_TREE, TestDocumentsProvider.tree("dir"));
        // The folder import copies Walk.kml and also walk.jpg, but only the KML adds a row, giving
        // three.
        waitFor(() -> rows(list).size() == 3);
        try (Scanner copied = new Scanner(new File(routesDir(), "Walk.kml"))) {
            assertEquals(kml("Walk", 46), copied.nextLine());
        }
        assertTrue(new File(routesDir(), "walk.jpg").exists());
    }

    @Test
    public void zipExportStoresTheLastExportAndZipImportAddsOnlyNewRoutes() throws Exception {
        Utils.write2Kml(ROUTE, "a.kml", routesDir().getPath(), null);
        new Gpx().writeGeoPoints(new File(routesDir(), "b.gpx"), ROUTE, 1);
        RoutesMainActivity a = startRoutes();
        ListView list = tab(a).findViewById(R.id.routes_list);

        tab(a).findViewById(R.id.but_routes_menu).performClick();
        clickMenu(R.id.menu_create_zip);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File zip = new File(a.getCacheDir(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // The zip is written to the cache folder, and its name ends in a date and time stamp of
        // eight and six digits.
        assertTrue(zip.getName(), zip.getName().matches("routes_#2#\\d{8}_\\d{6}\\.zip"));
        IntentSender callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Firing the chooser's result IntentSender reports a chosen target; after that the last
        // export preference begins with the zip's name.
        callback.sendIntent(a, 0, new Intent(), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        String lastExport = PreferenceManager.getDefaultSharedPreferences(a).getString("pref.last.export.routes", "");
        assertTrue(lastExport, lastExport.startsWith(zip.getName()));

        // With a.kml deleted and b.gpx kept, importing the exported zip should add only a.kml,
        // hence 1 new route.
        new File(routesDir(), "a.kml").delete();
        FileUtils.copyInputStreamToFile(new FileInputStream(zip), new File(TestDocumentsProvider.root, zip.getName()));
        tab(a).findViewById(R.id.but_routes_menu).performClick();
        clickMenu(R.id.menu_import_zip);
        AlertDialog last = (AlertDialog) ShadowDialog.getLatestDialog();
        // The import dialog first shows the stored last export, and its positive button then opens
        // the document picker.
        assertEquals(lastExport, ((TextView) last.findViewById(android.R.id.message)).getText().toString());
        last.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answerPicker(a, Intent.ACTION_OPEN_DOCUMENT, TestDocumentsProvider.document(zip.getName()));
        waitFor(() -> "1 new routes imported".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("a.kml", "b.gpx"), rows(list));
    }
}
