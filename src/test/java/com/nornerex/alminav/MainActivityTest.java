/*
 * Starts MainActivity as on a fresh install under Robolectric and checks the home screen's main
 * jobs. These are the first-run setup, trips from closed tracks, the map list and its zips, the
 * map buttons behind the location permission, results handed back by map screens, and routes. The
 * static helpers (start, setupFinished, idle, shown, menu, tap, dialog, openedMap, installMap,
 * closeTrack, tripsFile) are shared with the other home-screen tests. Background work is waited
 * for by polling: the test thread sleeps so worker threads can advance, then main-looper time is
 * run so their posted results land.
 */
package com.nornerex.alminav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.nornerex.alminav.billingv4.BillingV3Activity;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.RouteGeoPointH;
import com.nornerex.core.data.Trip;
import com.nornerex.core.ui.DlgFragmentTrips;
import com.nornerex.core.utils.Utils;
import com.nornerex.map2d.Map2dActivity;
import com.nornerex.vtm.Map3dActivity;

import org.junit.After;
import org.mapsforge.core.model.BoundingBox;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The app as a user starts it: MainActivity (launcher) with the home screen, from a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application, used for resources, preferences, the database and the app's
     * file and cache directories.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** JobIntentService keeps each service's enqueuer, with this test's JobScheduler, in a static map. */
    @After
    public void forgetDownloadEnqueuer() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due in that window,
        // delayed ones included. It does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts MainActivity and lets the first-run setup (loader 321, a background thread) finish. */
    static MainActivity start() throws InterruptedException {
        // setup() runs create, start, postCreate, resume and visible. The loader work started
        // there is then waited for by setupFinished.
        return setupFinished(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Waits for the setup's last step (100 %) and the panel hiding after it. */
    static MainActivity setupFinished(MainActivity activity) throws InterruptedException {
        ProgressBar progress = activity.findViewById(R.id.progress_work);
        // At most 600 rounds, each a 50 ms sleep for the background loader plus 200 ms of looper
        // time for its posts, so about 30 s of real time. The loop ends early once the bar reaches
        // 100.
        for (int i = 0; i < 600 && progress.getProgress() < 100; i++) {
            Thread.sleep(50);
            idle(200);
        }
        // 1.1 s more looper time, so the panel's hide step after 100 % has run before the caller
        // looks at the home screen.
        idle(1100);
        return activity;
    }

    static Fragment shown(MainActivity activity) {
        // The home screen and the screens that replace it, such as the permission screen, live in
        // the NavHostFragment's child manager. Its primary navigation fragment is the current
        // destination.
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Taps an item of the toolbar's menu. */
    static void menu(MainActivity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Runs the item's action as a tap would, without opening the overflow menu. The 100 ms
        // idle lets posted follow-up work run.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle(100);
    }

    static void tap(ListView list, int position) {
        // Gives the list a fixed size of 480 by 1600 px and lays it out, so its rows exist as
        // views before the item click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        shadowOf(list).performItemClick(position);
        idle(100);
    }

    /** The map screen the home screen opened after its 1 s curve animation. */
    static Intent openedMap(MainActivity activity) {
        // 1.5 s of looper time covers the 1 s animation. The map is started for result, and
        // reading it here takes it off the recorded queue, so the next call returns the next map.
        idle(1500);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    static String text(View root, int id) {
        // A missing id gives a NullPointerException, and a view that is not a TextView gives a
        // ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void installMap(Context context, String name) throws Exception {
        // Every installed map is the same test file under another name. Files.copy without options
        // throws if the target already exists, so a name can be installed only once per test.
        Files.copy(Paths.get("src/test/resources/maps/n52e013.map"),
                new File(context.getFilesDir(), "almimaps_smalltiles/" + name + ".map").toPath());
    }

    static DialogFragment dialog(Fragment parent, Class<?> type) {
        // Returns null if no fragment with that tag is attached to the parent. The cast fails if
        // the tag belongs to something that is not a DialogFragment.
        return (DialogFragment) parent.getChildFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    /** The track-closed broadcast as the location service sends it. */
    static void closeTrack(Context context, long start, int totalPoints, String trackName) {
        List<LatLongH> points = new ArrayList<>();
        // Points step 0.001 degrees north from 52.5, 13.4, with heights 40, 41 and so on. A count
        // of 8 gives heights 40 to 47.
        for (int i = 0; i < totalPoints; i++) points.add(new LatLongH(52.5 + i * 0.001, 13.4, 40 + i));
        // Built only so the point list is serialized to JSON in the same form the service sends.
        Trip track = new Trip(null, 0, 0, start, true, trackName, "world", null);
        track.setListLlh(points);
        Intent intent = new Intent("com.nornerex.core.LocationUpdatesService.close.track");
        intent.putExtra("extra.trackName", trackName);
        // Distance 560 and travel time 600000 ms (10 min) are fixed. The tests check only the
        // points, the name and the start time.
        intent.putExtra("extra.gDistM", 560);
        intent.putExtra("extra.StartTime", start);
        intent.putExtra("extra.TraveledTime", 600000L);
        intent.putExtra("extra.totalPoints", totalPoints);
        intent.putExtra("extra.listLlhJson", track.createJsonStringForLlhs());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // LocalBroadcastManager delivers through the main looper, so this idle lets the receiver
        // store the trip before the caller reads the file.
        idle(100);
    }

    static List<String> tripsFile(Context context) throws Exception {
        // One line per stored trip. Files.readAllLines throws NoSuchFileException when the file
        // does not exist, so callers check absence with exists() instead.
        return Files.readAllLines(new File(context.getCacheDir(), "trips.txt").toPath());
    }

    /** The setup copies and builds the map data while its panel shows the steps. */
    @Test
    public void firstRunSetup() throws Exception {
        // Only create() here, so the visible panel can be checked and a listener added before the
        // later lifecycle calls let the setup write its first step.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        View panel = activity.findViewById(R.id.ll_progress_loader);
        assertEquals(View.VISIBLE, panel.getVisibility());
        List<String> steps = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.text_work)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // Records every text change of text_work, which gives the order of the setup
                // steps.
                steps.add(s.toString());
            }
        });
        // The same lifecycle calls that setup() makes, done by hand after the listener is in
        // place.
        controller.start().postCreate(null).resume().visible();
        // Same polling limits as setupFinished, but it ends when the panel stops being VISIBLE.
        for (int i = 0; i < 600 && panel.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle(200);
        }
        // The panel ends INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // Exactly these six texts in this order, so a step repeated or left out fails the
        // comparison.
        assertEquals(Arrays.asList("copyAssetWorldmap", "copyLandPolygons", "importCitesPoisDB", "importMapsDB",
                "copyRenderThemes", context.getString(R.string.completed)), steps);

        assertTrue(new File(context.getFilesDir(), "almimaps_smalltiles/world.map").exists());
        assertTrue(context.getDatabasePath("DBCities.sqlite").exists());
        assertTrue(context.getDatabasePath("maps.db").exists());
        assertTrue(new File(context.getFilesDir(), "renderthemes/" + context.getString(R.string.RELPATH_Hiking)).exists());
        // The themes zip in the cache is unpacked into renderthemes and does not remain
        // afterwards.
        assertFalse(new File(context.getCacheDir(), "renderthemes.zip").exists());
        View home = shown(activity).requireView();
        // The map button shows the current map's name, which is world after setup.
        assertEquals("world", text(home, R.id.but_map));
    }

    /** A closed track becomes a trip, shown in the trips dialog, opened in the 2D map, saved, removed. */
    @Test
    public void closedTrackBecomesATrip() throws Exception {
        MainActivity activity = start();
        // Eight points pass the rule that a trip needs more than five, so one trip line is stored.
        closeTrack(context, 1700000000000L, 8, "trk_20231114_2213.kml");
        assertEquals(1, tripsFile(context).size());
        assertEquals("trk_20231114_2213.kml", new Trip(tripsFile(context).get(0)).getTrackName());

        Fragment home = shown(activity);
        menu(activity, R.id.frag_action_trips);
        View trips = dialog(home, DlgFragmentTrips.class).requireView();
        tap(trips.findViewById(R.id.trackslist), 0);
        trips.findViewById(R.id.but_select_2d_3d).performClick();
        idle(100);
        // Item 0 of the 2D/3D choice opens the 2D map.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent map = openedMap(activity);
        assertEquals(Map2dActivity.class.getName(), map.getComponent().getClassName());
        String[] kml = map.getStringArrayExtra("bundle.trips.lllh");
        // The 2D map gets each trip as a KML string. The first one decodes back to the 8 points.
        assertEquals(8, Utils.kmlString2Lllh(kml[0]).size());
        // The trip name is the track name without .kml.
        assertEquals("trk_20231114_2213", map.getStringExtra("bundle.trips.tripname"));

        menu(activity, R.id.frag_action_trips);
        trips = dialog(home, DlgFragmentTrips.class).requireView();
        tap(trips.findViewById(R.id.trackslist), 0);
        trips.findViewById(R.id.but_save_gpx).performClick();
        idle(100);
        // Saving writes a GPX file under gpstracks with the same base name.
        File gpx = new File(context.getFilesDir(), "gpstracks/trk_20231114_2213.gpx");
        assertTrue(gpx.exists());

        menu(activity, R.id.frag_action_trips);
        trips = dialog(home, DlgFragmentTrips.class).requireView();
        tap(trips.findViewById(R.id.trackslist), 0);
        trips.findViewById(R.id.but_trips_remove).performClick();
        idle(100);
        // Removing the trip empties the trips file and also deletes the GPX saved for it.
        assertTrue(tripsFile(context).isEmpty());
        assertFalse(gpx.exists());
    }

    /** The map button's list chooses a map (button, towns), shows its info, deletes it; the theme slider. */
    @Test
    public void mapListAndThemeSlider() throws Exception {
        MainActivity activity = start();
        installMap(context, "n52e013");
        View home = shown(activity).requireView();
        home.findViewById(R.id.but_map).performClick();
        idle(100);
        DlgFragmentListMaps maps = (DlgFragmentListMaps) dialog(shown(activity), DlgFragmentListMaps.class);
        View list = maps.requireView();
        // Row 0 is n52e013, listed before world.
        tap(list.findViewById(R.id.list_maps), 0);
        list.findViewById(R.id.but_info).performClick();
        idle(100);
        View info = dialog(maps, com.nornerex.core.views.BopfAlert.class).requireView();
        assertEquals("n52e013", text(info, R.id.text_title));
        String msg = text(info, R.id.text_msg);
        // The copied test map shows as 0 MB. Only the date's label is checked, not the date
        // itself.
        assertTrue(msg, msg.startsWith(context.getString(R.string.file_size) + ": 0 MB \n" + context.getString(R.string.map_date) + ": "));
        // mapsforge's BoundingBox takes min latitude, min longitude, max latitude, max longitude,
        // so this is the 52 to 53 north, 13 to 14 east box as its toString writes it.
        assertTrue(msg, msg.contains(context.getString(R.string.bounding_box) + ": " + new BoundingBox(52, 13, 53, 14)));
        // The message ends with the towns listed for the map, one per line.
        assertTrue(msg, msg.endsWith("\nBerlin (DE)\nPotsdam (DE)\nOranienburg (DE)\n"));
        info.findViewById(R.id.button1).performClick();
        list.findViewById(R.id.but_confirm).performClick();
        idle(100);
        assertEquals("n52e013", text(home, R.id.but_map));
        // Confirming also puts the same town list into the home screen's tv_cities.
        assertEquals("Berlin (DE)\nPotsdam (DE)\nOranienburg (DE)\n", text(home, R.id.tv_cities));
        assertEquals("n52e013", PreferenceManager.getDefaultSharedPreferences(context).getString("setting.mapname", null));

        home.findViewById(R.id.but_map).performClick();
        idle(100);
        maps = (DlgFragmentListMaps) dialog(shown(activity), DlgFragmentListMaps.class);
        // No row is tapped this time. The reopened list checks the current map, n52e013, and
        // delete applies to it.
        maps.requireView().findViewById(R.id.but_delete).performClick();
        idle(100);
        dialog(maps, com.nornerex.core.views.BopfAlert.class).requireView().findViewById(R.id.button1).performClick();
        idle(100);
        assertFalse(new File(context.getFilesDir(), "almimaps_smalltiles/n52e013.map").exists());
        // Only world remains.
        assertEquals(1, ((ListView) maps.requireView().findViewById(R.id.list_maps)).getCount());

        ViewPager themes = home.findViewById(R.id.themePager);
        // the maps read setting.theme as an index into render_themes: no theme may be left out
        assertEquals(context.getResources().getStringArray(R.array.render_themes).length, themes.getAdapter().getCount());
        // A fresh install starts the slider on item 4.
        assertEquals(4, themes.getCurrentItem());
        themes.setCurrentItem(1);
        idle(100);
        // Moving the pager to item 1 stores 1 in setting.theme. The 4 passed here is only the
        // fallback for when nothing was stored.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("setting.theme", 4));
        // The slider shows each theme name framed by arrows and two spaces.
        assertTrue(DescriptionPagerActivityTest.texts(themes).contains("<  " + context.getString(R.string.THEMENAME_Hiking) + "  >"));
    }

    /** Debuggable build: the list's menu shares zips of the maps, cycleways and topo tiles; after a delete they import back. */
    @Test
    public void mapZipsSharedAndImported() throws Exception {
        // The debuggable flag makes the list's but_more menu available.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity activity = start();
        installMap(context, "n52e013");
        String[] files = {"almimaps_smalltiles/n52e013.map", "cycleway/n52e013.mbtiles", "topotiles/n52e013.mbtiles"};
        // Expected contents: the real map bytes, and two short text byte strings written as the
        // mbtiles files. The import must restore them exactly.
        byte[][] contents = {Files.readAllBytes(new File(context.getFilesDir(), files[0]).toPath()), "cycleway".getBytes(), "topo".getBytes()};
        for (int k = 1; k < 3; k++) {
            new File(context.getFilesDir(), files[k]).getParentFile().mkdirs();
            Files.write(new File(context.getFilesDir(), files[k]).toPath(), contents[k]);
        }
        shown(activity).requireView().findViewById(R.id.but_map).performClick();
        idle(100);
        DlgFragmentListMaps maps = (DlgFragmentListMaps) dialog(shown(activity), DlgFragmentListMaps.class);
        View list = maps.requireView();
        View more = list.findViewById(R.id.but_more);
        View progress = list.findViewById(R.id.ll_progress);
        assertEquals(View.VISIBLE, more.getVisibility());
        // Row 0 holds the create-zip items and row 1 the import items, each in map, cycleway, topo
        // order to match files.
        int[][] items = {{R.id.menu_create_zip, R.id.menu_cycleway_create_zip, R.id.menu_topomaps_create_zip},
                {R.id.menu_import_zip, R.id.menu_cycleway_import_zip, R.id.menu_topomaps_import_zip}};
        Uri[] zips = new Uri[3];
        for (int k = 0; k < 3; k++) {
            more.performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // The menu item is handed straight to the popup's click listener.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[0][k]));
            // Waits while the list's progress panel shows, at most 100 rounds of 50 ms sleep plus
            // 50 ms looper time, while the zip is built.
            for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(50);
                idle(50);
            }
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            // The share goes through a chooser. The real ACTION_SEND is its EXTRA_INTENT and
            // carries the zip's Uri as EXTRA_STREAM.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            zips[k] = send.getParcelableExtra(Intent.EXTRA_STREAM);
            List<String> names = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(context.getContentResolver().openInputStream(zips[k]))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
            }
            // The map zip keeps the relative path almimaps_smalltiles/n52e013.map as its entry
            // name. The mbtiles zips hold the bare file name.
            assertTrue(names.toString(), names.contains(k == 0 ? files[0] : "n52e013.mbtiles"));
            // the user picks an app in the chooser
            ((IntentSender) chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)).sendIntent(context, 0,
                    new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.drive", "Upload")), null, null);
            // Sending the chooser's result IntentSender with EXTRA_CHOSEN_COMPONENT tells the app
            // which package took the zip. The import alert later names that package.
            idle(100);
        }

        tap(list.findViewById(R.id.list_maps), 0);
        // Deleting the checked n52e013 also removes its cycleway and topo files, as the loop below
        // checks first.
        list.findViewById(R.id.but_delete).performClick();
        idle(100);
        dialog(maps, com.nornerex.core.views.BopfAlert.class).requireView().findViewById(R.id.button1).performClick();
        idle(100);
        for (int k = 0; k < 3; k++) {
            assertFalse(new File(context.getFilesDir(), files[k]).exists());
            more.performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[1][k]));
            androidx.appcompat.app.AlertDialog last = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            String exported = ((TextView) last.findViewById(android.R.id.message)).getText().toString();
            // Each import item first shows an alert that starts with the last exported zip's name
            // and ends with the package it was shared to.
            assertTrue(exported, exported.startsWith(zips[k].getLastPathSegment() + "\n") && exported.endsWith("\ncom.example.drive"));
            last.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(100);
            // The alert's positive button opens the document picker.
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            // The picker returns the zip's own Uri from the share, with read permission granted.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(zips[k]).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(50);
                idle(50);
            }
            // The file is byte for byte what it was before the delete, and a toast reports one new
            // map.
            assertArrayEquals(contents[k], Files.readAllBytes(new File(context.getFilesDir(), files[k]).toPath()));
            assertEquals(context.getString(R.string.newmaps, 1), ShadowToast.getTextOfLatestToast());
        }
        // Back to two rows: world and the re-imported n52e013.
        assertEquals(2, ((ListView) list.findViewById(R.id.list_maps)).getCount());
    }

    /** The location gate, then the 2D, 3D and topo buttons open their map screens. */
    @Test
    public void mapButtonsBehindThePermissionGate() throws Exception {
        MainActivity activity = start();
        // Without the location permission, the 2D button leads to the permission screen instead of
        // a map.
        shown(activity).requireView().findViewById(R.id.button_intopo_alminav2d).performClick();
        idle(100);
        Fragment gate = shown(activity);
        assertTrue(gate instanceof PermissionFragment);
        // the home menu is cleared while the permission is asked
        assertEquals(0, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
        assertEquals(context.getString(R.string.grantneededfor, context.getString(R.string.gps_title)),
                text(gate.requireView(), R.id.text_gps));
        // Ticking cb_gps makes the runtime request. Its request code is read back so the result
        // can be delivered as the system would.
        gate.requireView().findViewById(R.id.cb_gps).performClick();
        idle(100);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The grant is set in the shadow first, and then onRequestPermissionsResult is called
        // directly, because Robolectric does not deliver the result itself.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(100);
        // Once granted, the app navigates back to the home fragment.
        assertTrue(shown(activity) instanceof FirstFragment);

        View home = shown(activity).requireView();
        home.findViewById(R.id.button_intopo_alminav2d).performClick();
        // openedMap takes each recorded map intent off the queue, so each of the following buttons
        // is checked by its own intent.
        assertEquals(Map2dActivity.class.getName(), openedMap(activity).getComponent().getClassName());
        // world has no cycleway entry: straight to the 3D map
        home.findViewById(R.id.button_intopo_alminav3d).performClick();
        assertEquals(Map3dActivity.class.getName(), openedMap(activity).getComponent().getClassName());
        // world has topo tiles to download: the prompt first, "navigation" opens the 3D map
        home.findViewById(R.id.button_nav3d_topo).performClick();
        idle(100);
        View prompt = dialog(shown(activity), com.nornerex.core.views.BopfAlert.class).requireView();
        assertEquals(context.getString(R.string.missing_topomap, "world"), text(prompt, R.id.text_title));
        prompt.findViewById(R.id.button2).performClick();
        assertEquals(Map3dActivity.class.getName(), openedMap(activity).getComponent().getClassName());
    }

    /** What a map screen hands back: downloads, the upgrade screen, the corrupt-map alert. */
    @Test
    public void mapResultsDoTheirActions() throws Exception {
        // Granted before start so the 2D button opens the map without the permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = start();
        View home = shown(activity).requireView();

        home.findViewById(R.id.button_intopo_alminav2d).performClick();
        // a second tap while the start animation runs opens the map only once
        home.findViewById(R.id.button_intopo_alminav2d).performClick();
        Intent map = openedMap(activity);
        // peek returns null: the tap during the animation started nothing further.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // A map screen can return download.topo with a map name. The home screen then shows a
        // dialog whose first text is the download-started message for that name.
        shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("download.topo", "world"));
        idle(100);
        assertEquals(context.getString(R.string.download_started, "world"),
                DescriptionPagerActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));

        home.findViewById(R.id.button_intopo_alminav2d).performClick();
        map = openedMap(activity);
        // download.vector works the same way for a vector map name.
        shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("download.vector", "n52e010"));
        idle(100);
        assertEquals(context.getString(R.string.download_started, "n52e010"),
                DescriptionPagerActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));

        home.findViewById(R.id.button_intopo_alminav2d).performClick();
        map = openedMap(activity);
        shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("download.upgrade", true));
        idle(100);
        // download.upgrade starts the billing screen with a plain start, not for result.
        assertEquals(BillingV3Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.button_intopo_alminav2d).performClick();
        map = openedMap(activity);
        shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("map.corrupted", "world"));
        idle(100);
        // map.corrupted shows the corrupt-map alert as a child dialog of the home fragment.
        View alert = dialog(shown(activity), com.nornerex.core.views.BopfAlert.class).requireView();
        assertEquals(context.getString(R.string.map_corrupt, "world"), text(alert, R.id.text_title));
    }

    /** Menu "routes" opens the routes screen; the route it returns opens in the chosen map. */
    @Test
    public void routeFromTheRoutesScreen() throws Exception {
        MainActivity activity = start();
        List<RouteGeoPointH> route = new ArrayList<>();
        route.add(new RouteGeoPointH(52.5, 13.4, 40));
        route.add(new RouteGeoPointH(52.51, 13.41, 45));
        File routes = new File(context.getFilesDir(), "routes");
        routes.mkdirs();
        // A two-point KML, Lake.kml, in files/routes is the one route the routes list shows.
        Utils.write2Kml(route, "Lake.kml", routes.getPath(), null);

        menu(activity, R.id.action_routes);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RoutesMainActivityTop.class.getName(), open.getComponent().getClassName());
        // The recorded intent is built into a real RoutesMainActivityTop, because Robolectric only
        // records the start.
        RoutesMainActivityTop routesScreen = Robolectric.buildActivity(RoutesMainActivityTop.class, open).setup().get();
        View tab = routesScreen.findViewById(R.id.fragment_allroutes_container);
        tap(tab.findViewById(R.id.routes_list), 0);
        tab.findViewById(R.id.but_display).performClick();
        // Polls until the routes screen finishes after but_display, at most 100 rounds of 50 ms
        // sleep plus 50 ms looper time.
        for (int i = 0; i < 100 && !routesScreen.isFinishing(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        // The routes screen's result intent is fed back to MainActivity as if that screen had
        // returned.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(routesScreen).getResultIntent());
        idle(100);

        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The choice's title names the route without .kml.
        assertEquals(context.getString(R.string.show_route_in, "Lake"), shadowOf(choice).getTitle().toString());
        // Item 1 of the choice opens the 3D map.
        shadowOf(choice).clickOnItem(1);
        Intent map = openedMap(activity);
        assertEquals(Map3dActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Lake", map.getStringExtra("bundle.route.name"));
        // The 3D map gets the route as a KML string that decodes back to both points.
        assertEquals(2, Utils.kmlString2Lllh(map.getStringExtra("bundle.route.kmlstring")).size());
    }
}
