/*
 * Runs toolbar menu items of MainActivity, each test starting from a fresh start through
 * MainActivityTest's static helpers. The items are the units switch, rebuilding the maps database,
 * the privacy link with and without a browser, the debug-only import launcher and topo overview,
 * and the permissions item. Results are read back from preferences, the database, recorded
 * intents, toasts and files in the app's directories.
 */
package com.nornerex.alminav;

import static com.nornerex.alminav.MainActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.nornerex.core.ui.TestDocumentsProvider;
import com.nornerex.vtm.Map3dActivity;
import com.nornerex.vtm.Variable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The home menu's items. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
    /**
     * The Robolectric application. Its preferences, database and files are the same ones the
     * activity writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static Menu toolbarMenu(MainActivity activity) {
        // invalidateOptionsMenu only schedules the rebuild. Idling lets the menu be prepared
        // again, so check and visibility states match the current state before the toolbar's menu
        // is read.
        activity.invalidateOptionsMenu();
        idle(100);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void imperialUnitsSwitch() throws Exception {
        MainActivity activity = start();
        // A fresh install starts unchecked, matching the preference's false default read below.
        assertFalse(toolbarMenu(activity).findItem(R.id.frag_menu_imperial).isChecked());
        menu(activity, R.id.frag_menu_imperial);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting.imperial.units", false));
        assertTrue(toolbarMenu(activity).findItem(R.id.frag_menu_imperial).isChecked());
    }

    @Test
    public void rebuildMapsDb() throws Exception {
        MainActivity activity = start();
        // The expected row count is the length of this string array: one maps row per entry.
        int tiles = context.getResources().getStringArray(R.array.firebase_tiles).length;
        File maps = context.getDatabasePath("maps.db");
        // Removes one row directly in the database the first-run setup created, so the rebuild has
        // something to restore. Try-with-resources closes the handle before the menu action runs.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(maps.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("delete from maps where NAME = 'n52e010'");
        }
        menu(activity, R.id.action_init_dbmaps);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(maps.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("select NAME from maps", null)) {
            // After the rebuild, the table again holds exactly one row per array entry.
            assertEquals(tiles, rows.getCount());
        }
    }

    @Test
    public void privacyPolicyLink() throws Exception {
        MainActivity activity = start();
        menu(activity, R.id.action_privacy_policy);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(context.getString(R.string.privacy_policy_url)), browser.getData());

        // no browser on the device
        shadowOf(activity.getApplication()).checkActivities(true);
        menu(activity, R.id.action_privacy_policy);
        assertEquals(context.getString(R.string.noconnection), ShadowToast.getTextOfLatestToast());
    }

    /** Debug builds: the import launcher checks the picked file's name, then the import sheet imports it. */
    @Test
    public void importLauncher() throws Exception {
        // Setting FLAG_DEBUGGABLE on the application's ApplicationInfo before start makes the
        // debug-only items visible.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        TestDocumentsProvider.root = new File(context.getCacheDir(), "picker");
        TestDocumentsProvider.root.mkdirs();
        // Registers the documents provider whose root folder holds the files the picker results
        // point to.
        Robolectric.setupContentProvider(TestDocumentsProvider.class, TestDocumentsProvider.AUTHORITY);
        // A real zip with one entry, n52e010.map, holding the bytes of the test map. This is the
        // one file the import should accept.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(TestDocumentsProvider.root, "n52e010.map.zip")))) {
            zip.putNextEntry(new ZipEntry("n52e010.map"));
            zip.write(Files.readAllBytes(Paths.get("src/test/resources/maps/n52e010.map")));
        }
        // A file named n52e010.zip that holds three text bytes and is not a zip. Its name alone is
        // what the first three buttons refuse.
        Files.write(new File(TestDocumentsProvider.root, "n52e010.zip").toPath(), "zip".getBytes());
        MainActivity activity = start();
        assertTrue(toolbarMenu(activity).findItem(R.id.menu_import_laucher).isVisible());

        // Four rounds. The map-zip, ghz and hgt-zip buttons each get the wrongly named file and
        // must refuse it with their own toast. The map-zip button then comes again and gets the
        // good file.
        int[] buttons = {R.id.launch_import_mapzip, R.id.launch_import_ghz, R.id.launch_import_hgtzip, R.id.launch_import_mapzip};
        int[] refusals = {R.string.no_map_file, R.string.no_ghz_file, R.string.no_hgtzip_file};
        for (int i = 0; i < buttons.length; i++) {
            menu(activity, R.id.menu_import_laucher);
            ImportLauncherFragment launcher = (ImportLauncherFragment) dialog(shown(activity), ImportLauncherFragment.class);
            launcher.requireView().findViewById(buttons[i]).performClick();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            // Rounds 0 to 2 pick n52e010.zip. Round 3 picks n52e010.map.zip, because refusals has
            // three entries.
            String picked = i < refusals.length ? "n52e010.zip" : "n52e010.map.zip";
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(TestDocumentsProvider.document(picked)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            idle(100);
            if (i < refusals.length) {
                assertEquals(context.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
                // Refused rounds close the launcher here. The accepted round leaves it open while
                // the import runs.
                launcher.dismiss();
            }
        }
        // Waits for the launcher dialog to go: at most 100 rounds, each a 50 ms sleep for the
        // background import plus 50 ms of looper time for its posts.
        for (int i = 0; i < 100 && dialog(shown(activity), ImportLauncherFragment.class) != null; i++) {
            Thread.sleep(50);
            idle(50);
        }
        // The map ends up unzipped under almimaps_smalltiles, with the zip entry's name.
        assertTrue(new File(context.getFilesDir(), "almimaps_smalltiles/n52e010.map").isFile());
        assertEquals("n52e010 " + context.getString(R.string.import_complete), ShadowToast.getTextOfLatestToast());
    }

    /** Debug builds: the topo overview opens the 3D map on the world grid and keeps the stored map variables. */
    @Test
    public void topoOverview() throws Exception {
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Clears Variable's static singleton so getInstance builds a new instance that has to load
        // from storage.
        ReflectionHelpers.setStaticField(Variable.class, "variable", null);
        // A non-default max speed of 77. It must survive the overview storing its own map variant.
        Variable.getInstance(context).setMaxSpeed(77);
        Variable.getInstance(context).saveVariables(context);
        // a new process: nothing loaded yet
        ReflectionHelpers.setStaticField(Variable.class, "variable", null);
        MainActivity activity = start();
        assertTrue(toolbarMenu(activity).findItem(R.id.menu_topo_overview).isVisible());
        menu(activity, R.id.menu_topo_overview);
        Intent map = openedMap(activity);
        assertEquals(Map3dActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("world", map.getStringExtra("arg.mapname"));
        assertTrue(map.getBooleanExtra("arg.topogrid", false));

        // A fresh instance loaded from storage, so the asserts see what was saved rather than what
        // was held in memory.
        ReflectionHelpers.setStaticField(Variable.class, "variable", null);
        Variable.getInstance(context).loadVariables(context);
        // The overview saved topotiles as the variant and kept the earlier max speed of 77.
        assertEquals(Variable.MapVariant.topotiles, Variable.getInstance(context).getMapVariant());
        assertEquals(77, Variable.getInstance(context).getMaxSpeed());
    }

    /** Without the location permission the menu offers the permission screen; with it, the item is gone. */
    @Test
    public void permissionsItemOnlyWhileLocationIsMissing() throws Exception {
        MainActivity activity = start();
        // Robolectric grants no runtime permissions by default, so the item shows after start.
        assertTrue(toolbarMenu(activity).findItem(R.id.frag_action_permissions).isVisible());
        menu(activity, R.id.frag_action_permissions);
        assertTrue(shown(activity) instanceof PermissionFragment);
        // The permission is granted while the permission screen shows. Going back and idling
        // rebuilds the menu, which must now hide the item.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onBackPressed();
        idle(100);
        assertFalse(toolbarMenu(activity).findItem(R.id.frag_action_permissions).isVisible());
    }
}
