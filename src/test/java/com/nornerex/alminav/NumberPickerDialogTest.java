/*
 * Opens the GPS altitude correction dialog from MainActivity's menu, sets its number picker and
 * checks the signed value written to default shared preferences under pref_gps_key. The negative
 * button stores the picked size as a negative number and the positive button stores it as a
 * positive one. Reopening the dialog shows the signed value in its texts and only the size in the
 * picker. MainActivityTest helpers drive the menu and locate the dialog, and picker() searches the
 * dialog's view tree.
 */
package com.nornerex.alminav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.nornerex.alminav.numberpickerpreference.NumberPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GPS altitude correction from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class NumberPickerDialogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Picks the menu item, then looks up the NumberPickerDialog fragment by class from the
     * fragment MainActivityTest.shown returns, and casts its dialog to the AppCompat AlertDialog.
     */
    private AlertDialog open(MainActivity activity) {
        MainActivityTest.menu(activity, R.id.frag_action_gpssettings);
        return (AlertDialog) MainActivityTest.dialog(MainActivityTest.shown(activity), NumberPickerDialog.class).getDialog();
    }

    /**
     * Depth-first search in child order that returns the first NumberPicker found, or null if the
     * tree has none.
     */
    private static NumberPicker picker(View view) {
        if (view instanceof NumberPicker) return (NumberPicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker found = picker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void storesTheSignedCorrection() throws Exception {
        MainActivity activity = MainActivityTest.start();
        AlertDialog dialog = open(activity);
        picker(dialog.getWindow().getDecorView()).setValue(12);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs work the click posted, so the preference is written before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Picker 12 plus the negative button gives -12; the default of 0 makes a missing key fail
        // the check.
        assertEquals(-12, PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.pref_gps_key), 0));

        // opened again: the title shows the signed value, the picker its size
        dialog = open(activity);
        assertTrue(DescriptionPagerActivityTest.texts(dialog.getWindow().getDecorView())
                .contains(context.getString(R.string.gps_altitude_correction, -12)));
        // The picker holds the size 12, not -12, because the sign lives in the button choice.
        assertEquals(12, picker(dialog.getWindow().getDecorView()).getValue());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same size confirmed with the positive button turns the stored value back to +12.
        assertEquals(12, PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.pref_gps_key), 0));
    }
}
