/*
 * The three list sheets are shown in a bare AppCompatActivity under Robolectric and driven by taps
 * on their rows and buttons. Each callback the sheets make is appended to answers, and a test
 * compares the whole list in order at its end. tap lays a list out before the click, because rows
 * exist only after layout. Trips are built as JSON from Trip objects, and the country sheet reads
 * the map folder to decide which countries still lack a map.
 */
package com.nornerex.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.nornerex.core.R;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.LOGTYPE;
import com.nornerex.core.data.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The instruction, trip and country lists. */
@RunWith(RobolectricTestRunner.class)
public class ListSheetsTest {
    private AppCompatActivity activity;
    /**
     * Callback arguments from every sheet, in call order, for comparison at a test's end.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void host() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(DialogFragment dlg, Bundle args) {
        dlg.setArguments(args);
        dlg.show(activity.getSupportFragmentManager(), dlg.getClass().getSimpleName());
        idle();
    }

    /** Lays the list out so its rows exist, then taps the row. */
    private void tap(ListView list, int position) {
        // 480 × 2000 px is tall enough for every row of these short lists to be laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void instructionTapSetsThePosition() throws Exception {
        ArrayList<String> instructions = new ArrayList<>();
        instructions.add(new AlminavInstruction(activity, 0, "Hauptstraße", 1500, 0, new LatLong(52.1, 10.1)).toJson());
        // The second instruction is shown as the right-turn text plus "Ring", with 250 as its
        // length ("250m") and 1500 as its distance ("1.5km").
        instructions.add(new AlminavInstruction(activity, 2, "Ring", 250, 1500, new LatLong(52.2, 10.2)).toJson());
        DlgFragmentListInstructions dlg = new DlgFragmentListInstructions();
        dlg.setInfaInstruction((json, position) -> answers.addAll(Arrays.asList(json, position)));
        Bundle args = new Bundle();
        args.putStringArrayList("arg.instruction.list", instructions);
        // Index 1 is the nearest instruction, so its row gets the yellow background checked below.
        args.putInt("arg.nearest.instruction", 1);
        show(dlg, args);

        ListView list = dlg.requireView().findViewById(R.id.instructions_list);
        // The adapter builds row 1 directly, without depending on what the list has laid out.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(activity.getString(R.string.gh_right) + " Ring",
                ((TextView) row.findViewById(R.id.instruction_text)).getText().toString());
        assertEquals("250m", ((TextView) row.findViewById(R.id.instruction_length)).getText().toString());
        assertEquals("1.5km", ((TextView) row.findViewById(R.id.instruction_dist)).getText().toString());
        // the nearest instruction is marked
        assertEquals(0xFFFFFF00, ((ColorDrawable) row.getBackground()).getColor());

        tap(list, 1);
        idle();
        // The tap passes the row's JSON and its position to the callback, then dismisses the
        // sheet.
        assertEquals(Arrays.asList(instructions.get(1), 1), answers);
        assertFalse(dlg.isAdded());
    }

    private static String trip(long start, int metres, String trackName) throws Exception {
        // The start time also serves as the trip's key in the callbacks, and the name is built
        // from it.
        return new Trip("trip " + start, metres, 600_000, start, true, trackName, "world.map", null).toJson();
    }

    private DlgFragmentTrips showTrips() throws Exception {
        DlgFragmentTrips dlg = new DlgFragmentTrips();
        dlg.setCallBack(new DlgFragmentTrips.InfaTrips() {
            @Override
            public void removeTrips(ArrayList<Long> selTrips) {
                answers.add("remove " + selTrips);
            }

            @Override
            public void selectedTrips(ArrayList<Long> selTrips) {
                answers.add("show " + selTrips);
            }

            @Override
            public void saveTrip(Long starttime, LOGTYPE logtype) {
                answers.add("save " + starttime + " " + logtype);
            }

            @Override
            public void refreshTrip(Trip trip) {
            }
        });
        Bundle args = new Bundle();
        args.putBoolean("metric", true);
        args.putInt("menu.mode", 1);
        args.putStringArrayList("arg.array.trips",
                new ArrayList<>(Arrays.asList(trip(2000L, 2700, "trk_2.kml"), trip(1000L, 1500, "trk_1.gpx"))));
        show(dlg, args);
        return dlg;
    }

    @Test
    public void tripsShowTotalAndActOnTheSelection() throws Exception {
        DlgFragmentTrips dlg = showTrips();
        View root = dlg.requireView();
        ListView list = root.findViewById(R.id.trackslist);
        // 2700 m + 1500 m = 4200 m, shown as "4.2km".
        assertEquals(activity.getString(R.string.totaldistance, "4.2km"),
                ((TextView) root.findViewById(R.id.sumdist)).getText().toString());

        // sorted by start: row 0 is the GPX trip, offered as KML only
        tap(list, 0);
        assertEquals(View.VISIBLE, root.findViewById(R.id.but_select_2d_3d).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.but_save_gpx).getVisibility());
        // Saving reports the start and the KML type ("save 1000 kml") and closes the sheet.
        root.findViewById(R.id.but_save_kml).performClick();
        idle();
        assertFalse(dlg.isAdded());

        dlg = showTrips();
        list = dlg.requireView().findViewById(R.id.trackslist);
        tap(list, 0);
        tap(list, 1);
        // With two trips checked, the single-trip save is hidden, while the show button still acts
        // on both.
        assertEquals(View.GONE, dlg.requireView().findViewById(R.id.but_save_kml).getVisibility());
        dlg.requireView().findViewById(R.id.but_select_2d_3d).performClick();
        idle();

        dlg = showTrips();
        root = dlg.requireView();
        // Row 1 is trip 2000. Removing it leaves 1500 m and one row.
        tap(root.findViewById(R.id.trackslist), 1);
        root.findViewById(R.id.but_trips_remove).performClick();
        assertEquals(activity.getString(R.string.totaldistance, "1.5km"),
                ((TextView) root.findViewById(R.id.sumdist)).getText().toString());
        assertEquals(1, ((ListView) root.findViewById(R.id.trackslist)).getAdapter().getCount());

        // One entry per action above; the first showing's save comes first.
        assertEquals(Arrays.asList("save 1000 kml", "show [1000, 2000]", "remove [2000]"), answers);
    }

    @Test
    public void tripsKeepTheCheckedTripAndTheirButtonsWhenRecreated() throws Exception {
        // The test keeps the controller so it can recreate the activity; the host from @Before is
        // replaced.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = host.get();
        tap(showTrips().requireView().findViewById(R.id.trackslist), 0);
        // The checked row and the buttons it enables must survive a recreate, where the sheet is
        // restored by the fragment manager.
        host.recreate();
        idle();
        View root = ((DialogFragment) host.get().getSupportFragmentManager()
                .findFragmentByTag(DlgFragmentTrips.class.getSimpleName())).requireView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.but_select_2d_3d).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.but_save_kml).getVisibility());
    }

    @Test
    public void countriesWithoutMapOfferTheirDownloadSize() throws Exception {
        File maps = new File(activity.getFilesDir(), "almimaps_smalltiles");
        maps.mkdirs();
        // An empty file is enough for Austria to count as having its map, so it drops out of the
        // list.
        new File(maps, "austria.map").createNewFile();
        DlgFragmentListCountries dlg = new DlgFragmentListCountries();
        dlg.setCallBacks((name, translated, size) -> answers.addAll(Arrays.asList(name, translated, size)));
        show(dlg, new Bundle());

        View root = dlg.requireView();
        ListView list = root.findViewById(R.id.list_countries);
        // austria has its map already: belgium comes first
        assertEquals("Belgium", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(android.R.id.text1)).getText().toString());
        tap(list, 0);
        assertEquals(View.VISIBLE, root.findViewById(R.id.but_download).getVisibility());
        root.findViewById(R.id.but_download).performClick();
        idle();
        // The callback gets the lowercase name, the shown name and the summed size.
        assertEquals(Arrays.asList("belgium", "Belgium", 250000000 + 140000000), answers);
        assertFalse(dlg.isAdded());
    }
}
