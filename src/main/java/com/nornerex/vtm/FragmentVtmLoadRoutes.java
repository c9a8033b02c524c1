/*
 * Shows the route-line style as a single-choice dialog with icons. The position of the tapped row
 * becomes the stored preference value, so the order of the routeline_vtm and route_line_imgs_vtm
 * arrays must match the numeric style codes.
 */
package com.nornerex.vtm;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.nornerex.core.data.ArrayAdapterWithIcon;
import com.nornerex.core.ui.FragmentLoadRoutes;

/**
 * The route list of the 3D map. Its route-line settings write key_vtm_routeline, the key the 3D
 * map reads: "0" textured line, "1" one wide line with white dashes, "2" (default) solid line.
 */
public class FragmentVtmLoadRoutes extends FragmentLoadRoutes {

    @Override
    public void dlgRouteSettings() {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference is stored as a string, so it is parsed to an int to use as the list
        // position that starts checked.
        int prefRouteline = Integer.parseInt(mPreferences.getString(
                getString(R.string.key_vtm_routeline), "2"));
        ArrayAdapterWithIcon arrayTypeAdapter = ArrayAdapterWithIcon.initListItems(
                getContext(),
                R.array.routeline_vtm,
                R.array.route_line_imgs_vtm,
                android.R.layout.select_dialog_singlechoice,
                false);
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        dlg.setTitle(getString(R.string.routedisplay));
        // prefRouteline selects the checked row, so a stored value outside the list's range leaves
        // no row checked.
        dlg.setSingleChoiceItems(arrayTypeAdapter, prefRouteline,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Each tap saves the choice at once. A single-choice click does not close
                        // the dialog.
                        PreferenceManager.getDefaultSharedPreferences(getContext())
                                .edit()
                                .putString(getString(R.string.key_vtm_routeline),
                                        String.valueOf(item))
                                .apply();
                    }
                });

        // With a null listener, the checkmark button only closes the dialog, because the choice is
        // already saved.
        dlg.setNegativeButton(getString(R.string.uc_checkmark), null);
        dlg.show();
    }
}
