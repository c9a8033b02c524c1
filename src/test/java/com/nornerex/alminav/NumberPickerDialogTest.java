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
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.nornerex.alminav.numberpickerpreference.NumberPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GPS altitude correction as the home menu opens it (FirstFragment.callGpsSettings) in a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class NumberPickerDialogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AlertDialog open(AppCompatActivity activity) {
        String prefKey = context.getString(R.string.pref_gps_key);
        NumberPickerDialog numberPickerDialog = new NumberPickerDialog();
        numberPickerDialog.setValueChangeListener((numberPicker, i, i1) ->
                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(prefKey, i).apply());
        numberPickerDialog.show(activity.getSupportFragmentManager(), NumberPickerDialog.class.getSimpleName());
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) numberPickerDialog.getDialog();
    }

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
    public void storesTheSignedCorrection() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AlertDialog dialog = open(activity);
        picker(dialog.getWindow().getDecorView()).setValue(12);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-12, PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.pref_gps_key), 0));

        // opened again: the title shows the signed value, the picker its size
        dialog = open(activity);
        assertTrue(DescriptionPagerActivityTest.texts(dialog.getWindow().getDecorView())
                .contains(context.getString(R.string.gps_altitude_correction, -12)));
        assertEquals(12, picker(dialog.getWindow().getDecorView()).getValue());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.pref_gps_key), 0));
    }
}
