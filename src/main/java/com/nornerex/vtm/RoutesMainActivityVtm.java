/*
 * Opens route loading with the Vtm fragment in place of the base one.
 */
package com.nornerex.vtm;

import com.nornerex.core.ui.FragmentLoadRoutes;
import com.nornerex.core.ui.RoutesMainActivity;

public class RoutesMainActivityVtm extends RoutesMainActivity {

    public FragmentLoadRoutes getRoutesFragment() {
        return new FragmentVtmLoadRoutes();
    }

}
