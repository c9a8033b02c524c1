/*
 * Route list variant whose popup menu omits the settings entry.
 */
package com.nornerex.core.ui;

import com.nornerex.core.R;

public class FragmentTopLoadRoutes extends FragmentLoadRoutes {

	@Override
	public int getPopupMenuResid() {
		return R.menu.menu_routes_without_settings;
	}
}
