/*
 * Both tests go through the real import paths: the map-zip sheet via ImportSheetTest.importAs, and
 * the routes zip via the routes menu of a started RoutesMainActivity answered by the test document
 * picker. The first test packs entries with ".." paths next to a plain one and checks that only
 * the plain entry is written. The second reads the routes progress bar once the import has
 * finished and the bar is hidden.
 */
package com.nornerex.core.ui;

import static com.nornerex.core.ui.RoutesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.nornerex.core.R;
import com.nornerex.core.data.IMPORTTYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The rules zip imports rest on: entries never leave the target folder; "#count#" in the name sizes the progress. */
@RunWith(RobolectricTestRunner.class)
public class ImportZipRulesTest {

    @Test
    public void entriesEscapingTheTargetFolderAreSkipped() throws Exception {
        RoutesMainActivity a = startRoutes();
        File maps = new File(a.getFilesDir(), "almimaps_smalltiles");
        maps.mkdirs();
        // Two entries try to climb out of maps, and only "ok.map" stays inside it.
        zip(new File(TestDocumentsProvider.root, "evil.map.zip"), "../../evil.map", "x",
                "../almimaps_smalltiles2/sibling.map", "x", "ok.map", "m");
        ImportSheetTest.importAs(a, maps, IMPORTTYPE.mapzip, TestDocumentsProvider.document("evil.map.zip"));
        assertTrue(new File(maps, "ok.map").isFile());
        // "../../evil.map" resolved from maps would land in the parent of the files dir.
        assertFalse(new File(a.getFilesDir().getParentFile(), "evil.map").exists());
        // This sibling folder shares the name prefix "almimaps_smalltiles", so a check by string
        // prefix alone would let the entry through.
        assertFalse(new File(a.getFilesDir(), "almimaps_smalltiles2/sibling.map").exists());

        zip(new File(TestDocumentsProvider.root, "routes_#2#20240101_000000.zip"), "../escape.kml", "<kml/>", "fine.kml", "<kml/>");
        importRoutesZip(a, "routes_#2#20240101_000000.zip");
        // The toast counts one route: "../escape.kml" is skipped and only fine.kml is written.
        waitFor(() -> "1 new routes imported".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(routesDir(), "fine.kml").isFile());
        assertFalse(new File(a.getFilesDir(), "escape.kml").exists());
    }

    @Test
    public void theCountBetweenHashesSizesTheImportProgress() throws Exception {
        RoutesMainActivity a = startRoutes();
        ProgressBar progress = a.findViewById(R.id.fragment_allroutes_container).findViewById(R.id.pb_init);
        // No usable count: a non-numeric value between the hashes, no hashes at all, and a name
        // that is not routes_ with extra hashes. For each of these the bar must stay at 0.
        String[] withoutCount = {"routes_#x#20240101_000000.zip", "routes_20240101_000000.zip", "a#2#b#c.zip"};
        for (int i = 0; i < withoutCount.length; i++) {
            zip(new File(TestDocumentsProvider.root, withoutCount[i]), "r" + i + ".kml", "<kml/>");
            importRoutesZip(a, withoutCount[i]);
            String name = "r" + i + ".kml";
            // Waits for both the file and the hidden bar, so the progress is read only after the
            // import has ended.
            waitFor(() -> new File(routesDir(), name).exists() && progress.getVisibility() == View.GONE);
            assertEquals(withoutCount[i], 0, progress.getProgress());
        }
        zip(new File(TestDocumentsProvider.root, "routes_#4#20240101_000000.zip"), "c1.kml", "<kml/>", "c2.kml", "<kml/>");
        // The name announces four entries, but the zip holds only two.
        importRoutesZip(a, "routes_#4#20240101_000000.zip");
        waitFor(() -> new File(routesDir(), "c2.kml").exists() && progress.getVisibility() == View.GONE);
        // two entries of the four announced
        assertEquals(50, progress.getProgress());
    }

    private static void importRoutesZip(RoutesMainActivity a, String name) {
        // Opens the routes menu, picks the zip import, and answers the document picker with the
        // named document.
        a.findViewById(R.id.fragment_allroutes_container).findViewById(R.id.but_routes_menu).performClick();
        clickMenu(R.id.menu_import_zip);
        answerPicker(a, Intent.ACTION_OPEN_DOCUMENT, TestDocumentsProvider.document(name));
    }
}
