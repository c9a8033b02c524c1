/*
 * Checks the rules the home screen relies on, using MainActivityTest's helpers. It covers trips
 * built from the location service's track-closed broadcast, the map list dialog's check state and
 * its refusal of a broken map file, and which navigation button row shows for the chosen map. Map
 * files are installed by copying the one test map under other names. Dialogs are found in the home
 * fragment's child manager by their class-name tags.
 */
package com.nornerex.alminav;

import static com.nornerex.alminav.MainActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.nornerex.core.data.Trip;
import com.nornerex.core.views.BopfAlert;
import com.nornerex.vtm.Map3dActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The rules the home screen's jobs rest on: trip collection, the map list's selection, the nav buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The map list as the map button opens it. */
    private static DlgFragmentListMaps openMapList(MainActivity activity) {
        // Taps the current home fragment's map button. The dialog is looked up under its simple
        // class name and is null if it did not open.
        shown(activity).requireView().findViewById(R.id.but_map).performClick();
        idle(100);
        return (DlgFragmentListMaps) dialog(shown(activity), DlgFragmentListMaps.class);
    }

    private static void chooseMap(MainActivity activity, String name) {
        // Taps every row whose adapter item equals name, so none if the name is absent, then
        // confirms, which applies the checked map.
        View list = openMapList(activity).requireView();
        ListView maps = list.findViewById(R.id.list_maps);
        for (int i = 0; i < maps.getCount(); i++) {
            if (name.equals(maps.getAdapter().getItem(i))) tap(maps, i);
        }
        list.findViewById(R.id.but_confirm).performClick();
        idle(100);
    }

    /** More than 5 points make a trip, one per start time; a fresh start clears them, a recreation keeps them. */
    @Test
    public void tripCollection() throws Exception {
        // A leftover trips file. A fresh start must delete it.
        File trips = new File(context.getCacheDir(), "trips.txt");
        Files.write(trips.toPath(), "old".getBytes());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setupFinished is used instead of start because the controller is needed later for
        // recreate.
        setupFinished(controller.get());
        assertFalse(trips.exists());

        // Five points are not enough, because a trip needs more than five, so the file still does
        // not exist.
        closeTrack(context, 1000L, 5, "five.kml");
        assertFalse(trips.exists());
        closeTrack(context, 1000L, 6, "first.kml");
        // Same start time 1000 as the previous track, so this track replaces it. One line remains,
        // naming second.kml.
        closeTrack(context, 1000L, 7, "second.kml");
        assertEquals(1, tripsFile(context).size());
        assertEquals("second.kml", new Trip(tripsFile(context).get(0)).getTrackName());
        // without a point count or a track name nothing is stored
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.nornerex.core.LocationUpdatesService.close.track").putExtra("extra.totalPoints", 9)
                        .putExtra("extra.StartTime", 3000L));
        idle(100);
        // Still one line: the broadcast carried start 3000 and 9 points but no track name or point
        // list, and it was ignored.
        assertEquals(1, tripsFile(context).size());

        // A recreation is not a fresh start, so the trips file is kept. The new start time 2000
        // then adds a second line.
        controller.recreate();
        setupFinished(controller.get());
        closeTrack(context, 2000L, 6, "third.kml");
        assertEquals(2, tripsFile(context).size());
    }

    /** The current map is checked; a second tap unchecks; a corrupt map is refused; a delete leaves nothing checked. */
    @Test
    public void mapListSelection() throws Exception {
        MainActivity activity = start();
        installMap(context, "n52e013");
        // A file named like a map but holding plain text, so opening it as a map fails.
        Files.write(new File(context.getFilesDir(), "almimaps_smalltiles/n51e013.map").toPath(), "no map".getBytes());
        DlgFragmentListMaps dlg = openMapList(activity);
        View root = dlg.requireView();
        ListView maps = root.findViewById(R.id.list_maps);
        // Three rows, and position 2 is checked. It holds the current map, world, which
        // setting.mapname still names below.
        assertEquals(2, maps.getCheckedItemPosition());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_action_buttons).getVisibility());

        // Tapping the checked row again unchecks it and hides the action buttons.
        tap(maps, 2);
        assertEquals(ListView.INVALID_POSITION, maps.getCheckedItemPosition());
        assertEquals(View.GONE, root.findViewById(R.id.ll_action_buttons).getVisibility());

        // Row 0 is the broken n51e013. Confirming shows the corrupt-map alert and leaves
        // setting.mapname at world.
        tap(maps, 0);
        root.findViewById(R.id.but_confirm).performClick();
        idle(100);
        assertEquals(context.getString(R.string.map_corrupt, "n51e013"),
                text(dialog(dlg, BopfAlert.class).requireView(), R.id.text_title));
        assertEquals("world", PreferenceManager.getDefaultSharedPreferences(context).getString("setting.mapname", null));

        dialog(dlg, BopfAlert.class).dismiss();
        idle(100);
        // Deleting and confirming removes n51e013. Two rows remain and none is checked.
        root.findViewById(R.id.but_delete).performClick();
        idle(100);
        dialog(dlg, BopfAlert.class).requireView().findViewById(R.id.button1).performClick();
        idle(100);
        assertEquals(2, maps.getCount());
        assertEquals(ListView.INVALID_POSITION, maps.getCheckedItemPosition());
        assertEquals(View.GONE, root.findViewById(R.id.ll_action_buttons).getVisibility());

        // Row 0 is now n52e013, which opens, so confirming stores its name as the map.
        tap(maps, 0);
        root.findViewById(R.id.but_confirm).performClick();
        idle(100);
        assertEquals("n52e013", PreferenceManager.getDefaultSharedPreferences(context).getString("setting.mapname", null));
    }

    /** Maps listed in firebase_topotiles get the topo button; the cycleway prompt only while its file is missing. */
    @Test
    public void navButtonsByTheTopoList() throws Exception {
        // Granted before start so the nav buttons open maps, not the permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = start();
        installMap(context, "n52e013");
        installMap(context, "n53e009");
        View home = shown(activity).requireView();

        // n53e009 is the test map copied under another name. Since that name is not in the topo
        // list, it gets the row without topo.
        chooseMap(activity, "n53e009");
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_navigation_buttons_notopo).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ll_navigation_with_topo).getVisibility());

        chooseMap(activity, "n52e013");
        assertEquals(View.GONE, home.findViewById(R.id.ll_navigation_buttons_notopo).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_navigation_with_topo).getVisibility());
        home.findViewById(R.id.button_intopo_alminav3d).performClick();
        idle(100);
        View prompt = dialog(shown(activity), BopfAlert.class).requireView();
        assertEquals(context.getString(R.string.missing_cycleway, "n52e013"), text(prompt, R.id.text_title));
        // The message shows the download size, 14MB, after two line breaks.
        assertEquals("\n\n" + context.getString(R.string.size_) + " 14MB", text(prompt, R.id.text_msg));
        // button2 skips the download, and the 3D map opens after the animation.
        prompt.findViewById(R.id.button2).performClick();
        assertEquals(Map3dActivity.class.getName(), openedMap(activity).getComponent().getClassName());

        File cycleway = new File(context.getFilesDir(), "cycleway/n52e013.mbtiles");
        cycleway.getParentFile().mkdirs();
        // An empty file is enough: once a cycleway file exists for the map, the same button opens
        // the 3D map without the prompt.
        assertTrue(cycleway.createNewFile());
        home.findViewById(R.id.button_intopo_alminav3d).performClick();
        assertEquals(Map3dActivity.class.getName(), openedMap(activity).getComponent().getClassName());
    }
}
