/*
 * Bottom-sheet list of vehicles built from a menu resource. The constructor looks up the passed
 * "vehicle.weighting" key in hMapLocomotion to pick the list position handed to MenuListView. A
 * tap reports the row's tag to InfaVehicle and closes the sheet. Subclasses swap the menu and the
 * table by overriding getMenuId and initHmap. The constructor calls both, so overrides run before
 * any subclass field is initialised and should only touch hMapLocomotion.
 */
package com.nornerex.core.ui;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.views.MenuListView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.HashMap;

public  class BotDlgVehicles extends BottomSheetDialog {

    /**
     * Maps a "vehicle.weighting" key to a row position in the menu from getMenuId.
     */
    HashMap<String, Integer> hMapLocomotion = new HashMap<>();

    public BotDlgVehicles(@NonNull Context context, String sLocomotion, final InfaVehicle infaVehicle) {
        super(context);
        setContentView(R.layout.botdlg_vehicles);
        initHmap();
        final MyLog myLog = new MyLog(false);
        myLog.i("sLocomotion " + sLocomotion);
        // An unknown key, including null, leaves the first row as the position.
        int iLocomotion = 0;
        if (hMapLocomotion.containsKey(sLocomotion)) {
            iLocomotion = hMapLocomotion.get(sLocomotion);
        }
        myLog.i(iLocomotion + " " + iLocomotion);
        float scale = context.getResources().getDisplayMetrics().density;
        LinearLayout linearLayout = findViewById(R.id.ll_botdlg_vehicles);
        MenuListView vehiclesListView = new MenuListView(context, getMenuId(), iLocomotion, scale) {
            @Override
            protected void initListItems(int menuId) {
                // A PopupMenu with no anchor is used only to obtain an empty Menu, which is filled
                // from the resource; menuItems keeps the items in menu order.
                menu = new PopupMenu(getContext(), null).getMenu();
                MenuInflater inflater = new MenuInflater(getContext());
                inflater.inflate(menuId, menu);
                menuItems = new MenuItem[menu.size()];
                for (int i = 0; i < menu.size(); i++) {
                    menuItems[i] = menu.getItem(i);
                }
            }
        };
        linearLayout.addView(vehiclesListView);
        vehiclesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reports the tag the list view put on the tapped row, not the adapter position.
                infaVehicle.selected((int) view.getTag());
                dismiss();
            }
        });
    }

    /**
     * Overridden by the country and world variants to show a shorter list.
     */
    protected int getMenuId() {
        return R.menu.menu_vehicle;
    }

    // "vehicle.weighting" -> menu position
    protected void initHmap() {
        // Same table as the key branches in BotDlgRecalcRoute.initToggleVehicle: both walking
        // weightings share row 0, and both airplane weightings share row 5.
        hMapLocomotion.put("0.0", 0);
        hMapLocomotion.put("0.1", 0);
        hMapLocomotion.put("1.1", 1);
        hMapLocomotion.put("1.0", 2);
        hMapLocomotion.put("2.1", 3);
        hMapLocomotion.put("2.0", 4);
        hMapLocomotion.put("3.0", 5);
        hMapLocomotion.put("3.1", 5);
    }

    public interface InfaVehicle {
        void selected(int selected);
    }
}
