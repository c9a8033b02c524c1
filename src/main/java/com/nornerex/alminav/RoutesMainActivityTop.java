/*
 * Makes the routes activity use a new FragmentTopLoadRoutes as its routes fragment, replacing the
 * inherited choice.
 */
package com.nornerex.alminav;

import com.nornerex.core.ui.FragmentLoadRoutes;
import com.nornerex.core.ui.FragmentTopLoadRoutes;
import com.nornerex.core.ui.RoutesMainActivity;

public class RoutesMainActivityTop extends RoutesMainActivity {
    @Override
    public FragmentLoadRoutes getRoutesFragment() {
        return new FragmentTopLoadRoutes();
    }

}
