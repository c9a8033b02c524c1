/*
 * Opens the places screen of PlacesMainActivity with a new FragmentListPlacemarks2D as its
 * placemark list.
 */
package com.nornerex.map2d;

import com.nornerex.core.ui.FragmentListPlacemarks;
import com.nornerex.core.ui.PlacesMainActivity;

public class PlacesMainActivity2D extends PlacesMainActivity {

    @Override
    public FragmentListPlacemarks getPlacemarksFragment() {
        return new FragmentListPlacemarks2D();
    }
}
