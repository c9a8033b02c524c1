/*
 * Vehicle list for the world map. Only the two airplane keys are known, both mapping to row 0, so
 * every key ends on the first row.
 */
package com.nornerex.core.ui;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nornerex.core.R;

public class BotDlgVehiclesWorld extends BotDlgVehicles {
    public BotDlgVehiclesWorld(@NonNull Context context, String sLocomotion, final InfaVehicle infaVehicle) {
        super(context, sLocomotion, infaVehicle);
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_vehicle_world;
    }

    @Override
    protected void initHmap() {
        hMapLocomotion.put("3.0", 0);
        hMapLocomotion.put("3.1", 0);
    }
}
