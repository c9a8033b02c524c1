/*
 * Shows a dialog with a number picker (0 to 100) preset from the stored GPS preference, and passes
 * a signed result to a listener set from outside. The picker holds only the magnitude; the button
 * pressed picks the sign. The positive button sends the picker value and the negative button sends
 * its negation, as both old and new value. The neutral button only dismisses. The listener must be
 * set before the positive or negative button is pressed, because both click handlers call it
 * directly.
 */
package com.nornerex.alminav.numberpickerpreference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.nornerex.alminav.R;

public class NumberPickerDialog extends DialogFragment {

    private NumberPicker.OnValueChangeListener mValueChangeListener;

    public void setValueChangeListener(NumberPicker.OnValueChangeListener valueChangeListener) {
        mValueChangeListener=valueChangeListener;
    }
    public NumberPicker.OnValueChangeListener getValueChangeListener() { return mValueChangeListener; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getContext());

        // Falls back to 0 when the key has never been stored.
        int alt =prefs.getInt(getString(R.string.pref_gps_key), 0);

        final NumberPicker numberPicker = new NumberPicker(getActivity());
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(100);
        // The sign is dropped here, so a stored -25 shows as 25.
        numberPicker.setValue(Math.abs(alt));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The title shows the stored value with its sign, unlike the picker.
        builder.setTitle(getString(R.string.gps_altitude_correction, alt));
        builder.setMessage(getString(R.string.altitude_conversion));

        builder.setPositiveButton(getString(R.string.take_positive_value), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The chosen value is passed as both old and new value, so the listener gets the
                // final number either way.
                mValueChangeListener.onValueChange(numberPicker,numberPicker.getValue(),numberPicker.getValue());
            }
        });

        builder.setNegativeButton(getString(R.string.take_negative_value), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Negated, so choosing 25 here reports -25.
                mValueChangeListener.onValueChange(numberPicker,-numberPicker.getValue(),-numberPicker.getValue());
            }
        });

        builder.setNeutralButton(getString(R.string.uc_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });

        builder.setView(numberPicker);

        return builder.create();
    }
}
