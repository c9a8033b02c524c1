/*
 * Builds, from the poicats string array, a map from each category key to its localized label. It
 * also builds two maps from the key to its large and small icon drawables. All resources are found
 * by name at runtime, so a renamed drawable shows up only as a log line and an icon id of 0.
 */
package com.nornerex.core.data;

import android.content.Context;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;

import java.util.HashMap;
import java.util.Locale;

public class HmapPoiCats extends HashMap<String, String> {
	MyLog myLog = new MyLog(false);
	private final HashMap<String, Integer>	hashMapIcons = new HashMap<String, Integer>();
	private final HashMap<String, Integer>	hashMapIcons_small = new HashMap<String, Integer>();

	public HmapPoiCats(final Context context) {
		final String [] catarray = context.getResources().getStringArray(R.array.poicats);

		for(String s:catarray) {
			int id = context.getResources().getIdentifier(s, "string", context.getPackageName());
			if(id== 0) {
				myLog.I("String resource not found: "+s);
			}
			this.put(s, context.getString(id));

			// Example: the key Shop looks up the drawables s_shopblack and s_shopsmall.
			// Locale.ROOT keeps the lowercasing the same whatever the device language.
			String iconname  = "s_"+s.toLowerCase(Locale.ROOT)+"black";
			String iconsmall = "s_"+s.toLowerCase(Locale.ROOT)+"small";
			int icon = context.getResources().getIdentifier(iconname,  "drawable", context.getPackageName());
			if(icon== 0) {
				myLog.I("drawable resource not found: "+iconname);
			}
			else {
				hashMapIcons.put(s, icon);
			}
			int iconSmallId = context.getResources().getIdentifier(iconsmall,  "drawable", context.getPackageName());
			if(iconSmallId== 0) {
				myLog.I("drawable resource not found: "+iconsmall);
			}
			else {
				hashMapIcons_small.put(s, iconSmallId);
			}
		}

		for (String key : super.keySet()) {
			myLog.i(key + " "+ this.get(key));
		}
	}

	public int getIcon(final String cat) {
		myLog.i(cat);
		// 0 is the same value getIdentifier returns for not found, so a missing icon and an
		// unknown category look alike.
		return hashMapIcons.containsKey(cat) ? hashMapIcons.get(cat):0;
	}

	public int getIconSmall(final String cat) {
		myLog.i(cat);
		return hashMapIcons_small.containsKey(cat) ? hashMapIcons_small.get(cat):0;
	}

}
