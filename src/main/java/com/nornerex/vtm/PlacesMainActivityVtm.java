/*
 * Opens the placemark list with the Vtm fragment in place of the base one.
 */
package com.nornerex.vtm;

import com.nornerex.core.ui.FragmentListPlacemarks;
import com.nornerex.core.ui.PlacesMainActivity;

public class PlacesMainActivityVtm extends PlacesMainActivity {

    public FragmentListPlacemarks getPlacemarksFragment() {
        return new FragmentListPlacemarksVtm();
    }

}
