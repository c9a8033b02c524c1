/*
 * Vehicle list for country maps. Both car keys select row 0 and both airplane keys select row 1 of
 * the country menu; any other key falls back to row 0 in the base constructor.
 */
package com.nornerex.core.ui;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nornerex.core.R;

public class BotDlgVehiclesCountries extends BotDlgVehicles {
    public BotDlgVehiclesCountries(@NonNull Context context, String sLocomotion, InfaVehicle infaVehicle) {
        super(context, sLocomotion, infaVehicle);
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_vehicle_countries;
    }

    @Override
    protected void initHmap() {
        hMapLocomotion.put("2.1", 0);
        hMapLocomotion.put("2.0", 0);
        hMapLocomotion.put("3.0", 1);
        hMapLocomotion.put("3.1", 1);
    }
}
