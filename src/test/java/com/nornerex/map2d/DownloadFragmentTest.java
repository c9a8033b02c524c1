/*
 * Opens Map2dActivity with the download.fragment extra through the base class's open, finds its
 * DownloadFragment, and drives it as a user would. A user action here is centring the map and
 * tapping the crosshair, answering the prompt tagged BopfAlert, or choosing toolbar menu items and
 * dialog rows. Assertions read prompt texts, map layers, preferences, the activity result and
 * started intents. Expected download sizes are recomputed here from the maps catalogue and
 * compared with the size line of the prompt. One test points the storage listing at a temporary
 * folder through a system property and clears it afterwards.
 */
package com.nornerex.map2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nornerex.core.DownloadUtilService;
import com.nornerex.core.data.MapAttributes;
import com.nornerex.core.utils.MapQuery;
import com.nornerex.map2d.views.TileGrid;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The tile download screen as the maps screen opens it (download.fragment = true). */
public class DownloadFragmentTest extends Map2dTestBase {

    private static DownloadFragment download(ActivityController<Map2dActivity> controller) {
        // The download screen is found under the tag "Map2dFragment" and cast.
        return (DownloadFragment) controller.get().getSupportFragmentManager().findFragmentByTag("Map2dFragment");
    }

    /** The crosshair tapped on this tile's centre; the prompt it opens. */
    private static DialogFragment tapTile(DownloadFragment fragment, double lat, double lon) {
        // Centring the map puts this tile under the crosshair. The returned prompt is null if no
        // fragment carries the BopfAlert tag.
        fragment.mapView.setCenter(new LatLong(lat, lon));
        fragment.requireActivity().findViewById(R.id.ivhaircross).performClick();
        idle();
        return (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("BopfAlert");
    }

    private static String text(DialogFragment alert, int id) {
        // Reads from the dialog window the fragment shows, not from the fragment's own view.
        return ((TextView) alert.requireDialog().findViewById(id)).getText().toString();
    }

    /** Cycleway, graph and map parts (less the map when it is present), 2 MiB, 5 MiB more without contour lines. */
    private int sizeMb(String tile, boolean mapPresent) {
        MapQuery query = new MapQuery(app);
        MapAttributes a = query.getSmallTile(tile).get(0);
        query.close();
        // Bytes are summed as int and divided by 1024 * 1024 with integer division, which rounds
        // down to whole MiB. For example, 10 * 1024 * 1024 + 1 bytes gives 10.
        return (a.cyclewaysize + a.ghzsize + (mapPresent ? 0 : a.mapsize) + 2 * 1024 * 1024
                + (a.hasContourlines ? 0 : 5 * 1024 * 1024)) / (1024 * 1024);
    }

    private static int tileMarkers(DownloadFragment fragment) {
        int n = 0;
        // Counts Polygon layers. An import that fills a tile adds one.
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) if (layer instanceof Polygon) n++;
        return n;
    }

    @Test
    public void aTileTappedIsOfferedWithItsSizeDownloadedAndFilledOnImport() throws Exception {
        ActivityController<Map2dActivity> controller = open("n52e013", 50.5, 14.5,
                new Intent().putExtra("download.fragment", true));
        DownloadFragment fragment = download(controller);
        // it opens at zoom 7, where its tile grid draws; the 2D map's stored position stays
        assertEquals(7, fragment.mapView.getModel().mapViewPosition.getZoomLevel());
        // pref.zoom keeps 13 rather than the download screen's 7.
        assertEquals(13, prefs.getInt("pref.zoom", 0));
        // back from the upgrade screen: still one map layer and one tile grid
        controller.pause().resume();
        idle();
        int grids = 0, renderers = 0;
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            if (layer instanceof TileGrid) grids++;
            if (layer instanceof TileRendererLayer) renderers++;
        }
        assertEquals(1, grids);
        assertEquals(1, renderers);

        DialogFragment alert = tapTile(fragment, 50.5, 14.5);
        assertEquals(app.getString(R.string.download_, "n50e014"), text(alert, R.id.text_title));
        // n50e014 is passed as absent, so its map part counts towards the expected size.
        assertTrue(text(alert, R.id.text_msg).endsWith(app.getString(R.string.size_) + " " + sizeMb("n50e014", false) + "MB"));
        alert.requireDialog().findViewById(R.id.button1).performClick();
        idle();
        // The confirmation is matched in any shown dialog, using the text gathered from its whole
        // content tree.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(android.R.id.content) != null
                && String.valueOf(textOf(d.findViewById(android.R.id.content))).contains(app.getString(R.string.download_started, "n50e014"))));

        // the import service's last entry fills the tile
        int before = tileMarkers(fragment);
        // sendBroadcastSync calls the registered receivers before returning. Progress 100 with the
        // last-entry flag marks the import as finished.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(DownloadUtilService.class.getSimpleName())
                .putExtra("arg.download.action", "service.import").putExtra("download.mapname", "n50e014")
                .putExtra("download.progress", 100).putExtra("download.last.entry", true));
        idle();
        assertEquals(before + 1, tileMarkers(fragment));
    }

    private static CharSequence textOf(android.view.View view) {
        // Walks the tree depth first and appends each TextView's text in child order. Any other
        // view contributes an empty string.
        if (view instanceof TextView) return ((TextView) view).getText();
        if (view instanceof android.view.ViewGroup) {
            StringBuilder sb = new StringBuilder();
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(textOf(group.getChildAt(i)));
            return sb;
        }
        return "";
    }

    @Test
    public void withTheFreeImportsUsedATileTapAsksForTheUpgrade() throws Exception {
        // Two more maps are copied in. With them, the tap brings up the max-imports prompt instead
        // of a download offer.
        copyMap("n52e010", "n52e012");
        ActivityController<Map2dActivity> controller = open("n52e013", 50.5, 14.5,
                new Intent().putExtra("download.fragment", true));
        DialogFragment alert = tapTile(download(controller), 50.5, 14.5);
        assertEquals(app.getString(R.string.maximportreached), text(alert, R.id.text_title));
    }

    @Test
    public void aPresentMapWithoutItsCyclewaysIsOfferedForTheMissingPartsOnly() throws Exception {
        ActivityController<Map2dActivity> controller = open("n52e013", 52.5, 13.5,
                new Intent().putExtra("download.fragment", true));
        DialogFragment alert = tapTile(download(controller), 52.5, 13.5);
        // n52e013 is present without cycleways. The title therefore offers cycleways, and the size
        // leaves out the map part.
        assertEquals(app.getString(R.string.download_cycleway, "n52e013"), text(alert, R.id.text_title));
        assertTrue(text(alert, R.id.text_msg).endsWith(app.getString(R.string.size_) + " " + sizeMb("n52e013", true) + "MB"));
    }

    /**
     * Triggers the item through the action bar's menu rather than by clicking a view, then idles
     * so the result is shown.
     */
    private static void menu(ActivityController<Map2dActivity> controller, int item) {
        ((Toolbar) controller.get().findViewById(androidx.appcompat.R.id.action_bar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void unpaidCountryMapsAskForPremiumAndTheScreenReturnsTheUpgrade() throws Exception {
        ActivityController<Map2dActivity> controller = open("n52e013", 50.5, 14.5,
                new Intent().putExtra("download.fragment", true));
        DownloadFragment fragment = download(controller);
        menu(controller, R.id.frag_menu_countries);
        DialogFragment countries = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("DlgFragmentListCountries");
        ((ListView) countries.requireView().findViewById(R.id.list_countries)).performItemClick(null, 0, 0);
        // With row 0 chosen, the download button asks for premium instead of starting a download.
        countries.requireView().findViewById(R.id.but_download).performClick();
        idle();
        DialogFragment alert = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("BopfAlert");
        assertEquals(app.getString(R.string.premium_required), text(alert, R.id.text_title));
        // Confirming finishes the screen with RESULT_OK and a download.upgrade extra for the
        // caller.
        alert.requireDialog().findViewById(R.id.button1).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals("download.upgrade", shadowOf(controller.get()).getResultIntent().getStringExtra("download.upgrade"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theStorageListingWritesOneLinePerFileAndSharesIt() throws Exception {
        File root = Files.createTempDirectory("storage").toFile();
        new File(root, "cycleway_tiles").mkdirs();
        // A single 1234-byte file in cycleway_tiles is the only entry to list.
        Files.write(new File(root, "cycleway_tiles/n52e013.mbtiles").toPath(), new byte[1234]);
        // The listing reads its root from this property. The property is cleared in finally so
        // later tests are unaffected.
        System.setProperty("firebase.storage.root", root.getPath());
        try {
            ActivityController<Map2dActivity> controller = open("n52e013", 50.5, 14.5,
                    new Intent().putExtra("download.fragment", true));
            menu(controller, R.id.list_cycleway_tiles);
            // The listing completes later, so the test waits until the share intent has been
            // started.
            until(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
            Intent send = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The list file name carries the current date in yyyy_MM_dd form, so the test derives
            // the name the same way.
            File list = new File(app.getCacheDir(), "cycleway_tiles" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".txt");
            // One line per file: the path relative to the root and the size in bytes, inside item
            // tags.
            assertEquals(Arrays.asList("<item>cycleway_tiles/n52e013.mbtiles,1234</item>"), Files.readAllLines(list.toPath()));
        } finally {
            System.clearProperty("firebase.storage.root");
        }
    }

    @Test
    public void theCityChosenInTheCitiesSearchIsMarkedAndCentred() throws Exception {
        ActivityController<Map2dActivity> controller = open("n52e013", 50.5, 14.5,
                new Intent().putExtra("download.fragment", true));
        DownloadFragment fragment = download(controller);
        menu(controller, R.id.frag_menu_cities);
        DialogFragment cities = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("CityListFragment");
        cities.requireView().findViewById(R.id.but_search).performClick();
        ((EditText) cities.requireView().findViewById(R.id.inputsearch)).setText("Potsdam");
        // Idling after "Potsdam" is typed lets the filtered list update before row 0 is chosen.
        idle();
        ((ListView) cities.requireView().findViewById(R.id.cities)).performItemClick(null, 0, 0);
        cities.requireView().findViewById(R.id.but_map).performClick();
        idle();
        // The last Marker layer found is taken as the chosen city.
        LatLong potsdam = null;
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            if (layer instanceof Marker) potsdam = layer.getPosition();
        }
        assertEquals(52.4, potsdam.latitude, 0.05);
        assertEquals(13.06, potsdam.longitude, 0.05);
        LatLong target = potsdam;
        // The map moves to the city after the click, so the test waits for the centre rather than
        // checking it at once.
        until(() -> Math.abs(fragment.getCenter().latitude - target.latitude) < 1e-4
                && Math.abs(fragment.getCenter().longitude - target.longitude) < 1e-4);
    }
}
