/*
 * Shows bottom sheet dialogs on a bare AppCompatActivity and checks what each shows, what it
 * writes to the default shared preferences and what it passes to its callback, which here appends
 * to the answers list. The GPS interval sheet stores the seek bar's seconds. The round course
 * sheet hands back meters and a compass letter and stores the chosen motion. The vehicle sheets
 * mark the row of the given key and answer the menu item id of the tapped row.
 */
package com.nornerex.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.nornerex.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** GPS update interval, round course and the vehicle choice. */
@RunWith(RobolectricTestRunner.class)
public class SmallSheetsTest {
    private AppCompatActivity activity;
    private SharedPreferences prefs;
    /**
     * Collects every value the sheets hand to their callbacks, in order, for one assertion at the
     * end of a test.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void host() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void gpsUpdateIntervalIsStored() {
        BotDlgGpsUpdateInterval dlg = new BotDlgGpsUpdateInterval(activity);
        dlg.setInfaGpsUpdateInterval(answers::add);
        dlg.show();
        idle();
        assertEquals("5 sec", text(dlg.findViewById(R.id.level_txt)));
        // With no stored value the sheet shows 5 sec and hides OK at first; progress 2 shows 3
        // sec, which OK stores and answers.
        assertEquals(View.INVISIBLE, dlg.findViewById(R.id.level_ok).getVisibility());
        ((SeekBar) dlg.findViewById(R.id.level_seek)).setProgress(2);
        assertEquals("3 sec", text(dlg.findViewById(R.id.level_txt)));
        dlg.findViewById(R.id.level_ok).performClick();
        idle();
        assertEquals(3, prefs.getInt("gps.update.interval.in.seconds", 0));
        assertEquals(Arrays.asList(3), answers);
        assertFalse(dlg.isShowing());
    }

    @Test
    public void roundCourseGivesDistanceAndDirectionAndStoresTheMotion() {
        prefs.edit().putString("setting.vehicle", "1").putString("setting.weighting", "0").apply();
        BotDlgCreateRoundcourse dlg = new BotDlgCreateRoundcourse(activity, "n52e010", true);
        dlg.setInfaRoundCourse((distance, cardinal) -> answers.addAll(Arrays.asList(distance, cardinal)));
        dlg.show();
        idle();
        String[] motions = activity.getResources().getStringArray(R.array.motion_names);
        // Stored vehicle 1 shows the third motion name, and the distance starts at 5km.
        assertEquals(motions[2], text(dlg.findViewById(R.id.tv_motion)));
        assertEquals("5km", text(dlg.findViewById(R.id.tv_distance)));

        ((SeekBar) dlg.findViewById(R.id.seekbar_distance)).setProgress(3);
        // Progress 3 shows 20km, which the callback receives as 20000 meters; spinner position 2
        // answers E.
        assertEquals("20km", text(dlg.findViewById(R.id.tv_distance)));
        ((Spinner) dlg.findViewById(R.id.cardinal_spinner)).setSelection(2);
        idle();
        // Tapping walk switches to the first motion, which create stores as vehicle 0 with
        // weighting 1.
        dlg.findViewById(R.id.directions_walk).performClick();
        assertEquals(motions[0], text(dlg.findViewById(R.id.tv_motion)));
        dlg.findViewById(R.id.but_create_roundcourse).performClick();
        idle();
        assertEquals(Arrays.asList(20000d, "E"), answers);
        assertEquals("0", prefs.getString("setting.vehicle", null));
        assertEquals("1", prefs.getString("setting.weighting", null));
        assertFalse(dlg.isShowing());

        // miles with the imperial units switch
        prefs.edit().putBoolean("setting.imperial.units", true).apply();
        dlg = new BotDlgCreateRoundcourse(activity, "world", false);
        dlg.show();
        idle();
        // Imperial units start the distance at 3mi, and a false last argument hides the direction
        // toggle.
        assertEquals("3mi", text(dlg.findViewById(R.id.tv_distance)));
        assertEquals(View.GONE, dlg.findViewById(R.id.directions_toggle).getVisibility());
        // creating there keeps the stored motion
        prefs.edit().putString("setting.vehicle", "2").apply();
        dlg.setInfaRoundCourse((distance, cardinal) -> { });
        dlg.findViewById(R.id.but_create_roundcourse).performClick();
        // With the toggle hidden, creating leaves a vehicle set after show untouched.
        assertEquals("2", prefs.getString("setting.vehicle", null));
    }

    /** Rows of the sheet's list, laid out. */
    private static ListView vehicleList(BotDlgVehicles dlg) {
        // The first child of ll_botdlg_vehicles is the sheet's list; measuring and laying it out
        // at 480 by 2000 makes the list create its row views.
        ListView list = (ListView) ((LinearLayout) dlg.findViewById(R.id.ll_botdlg_vehicles)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private int marked(ListView list) {
        // Returns the index of the first laid-out row whose text background has the selector
        // colour, or -1 when none has it.
        int selector = activity.getColor(R.color.listpopupmenu_selector);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(android.R.id.text1);
            if (((ColorDrawable) row.getBackground()).getColor() == selector) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void vehicleSheetsPreselectByKeyAndAnswerTheItemId() {
        BotDlgVehicles dlg = new BotDlgVehicles(activity, "2.0", answers::add);
        dlg.show();
        idle();
        ListView list = vehicleList(dlg);
        assertEquals(6, list.getCount());
        // Key 2.0 marks row 4, the fast car; tapping row 1 answers menu_bicycle_short and closes
        // the sheet.
        assertEquals(4, marked(list));
        assertEquals(activity.getString(R.string.vehicle_car_fast), text(list.getChildAt(4).findViewById(android.R.id.text1)));
        shadowOf(list).performItemClick(1);
        idle();
        assertFalse(dlg.isShowing());

        dlg = new BotDlgVehiclesCountries(activity, "3.1", answers::add);
        dlg.show();
        idle();
        list = vehicleList(dlg);
        // The countries sheet holds two rows; key 3.1 marks row 1, and row 0 answers
        // menu_car_fast.
        assertEquals(2, list.getCount());
        assertEquals(1, marked(list));
        shadowOf(list).performItemClick(0);

        dlg = new BotDlgVehiclesWorld(activity, "1.1", answers::add);
        dlg.show();
        idle();
        list = vehicleList(dlg);
        // Key 1.1 marks row 0 of the world sheet, which answers menu_airplane.
        assertEquals(0, marked(list));
        shadowOf(list).performItemClick(0);

        assertEquals(Arrays.asList(R.id.menu_bicycle_short, R.id.menu_car_fast, R.id.menu_airplane), answers);
    }
}
