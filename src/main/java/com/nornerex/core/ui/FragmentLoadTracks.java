/*
 * Shows saved GPS tracks in the inherited route-list screen, read from a folder under the app
 * files directory and listed as multiple-choice rows. onCreateView relabels the shared layout,
 * hides the route-only filter, search and menu controls, and adds a select-all toggle. Checking
 * rows swaps the action button bar in for the common one. While tracking runs, a popup menu saves
 * the current log as KML or GPX, reports the result in an alert and rebuilds the list.
 */
package com.nornerex.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nornerex.core.R;
import com.nornerex.core.data.LOGTYPE;
import com.nornerex.core.data.Trip;
import com.nornerex.core.dbtracking.Tracking;
import com.nornerex.core.views.BopfAlert;

import java.io.File;

public class FragmentLoadTracks extends FragmentLoadRoutes {

	@Override
	public String getFolderPath() {
		// Tracks sit in the app files directory, which the system does not clear when storage runs low.
		return getContext().getFilesDir().getPath() + File.separator + "gpstracks";
	}

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_load_routes;
	}

	@Override
	int getItemViewResid() {
		// Platform row layout with a check box, matching the checked-item counts the listeners
		// below rely on.
		return android.R.layout.simple_list_item_multiple_choice;
	}

	@Override
	public boolean usedForTracks() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflatedView = super.onCreateView(inflater, container, savedInstanceState);

		((TextView) inflatedView.findViewById(R.id.tv_title)).setText(R.string.tracks);
		((TextView) mRootView.findViewById(R.id.tv_no_items)).setText(R.string.no_tracks);
		inflatedView.findViewById(R.id.routename_filter).setVisibility(View.GONE);
		inflatedView.findViewById(R.id.but_search).setVisibility(View.GONE);
		inflatedView.findViewById(R.id.but_routes_menu).setVisibility(View.GONE);

		final View but = inflatedView.findViewById(R.id.but_gpslog_menu);
		// INVISIBLE keeps the button's space in the layout; the tracking state is read only when
		// the view is created.
		but.setVisibility(Tracking.getInstance(getContext()).isTracking() ? View.VISIBLE : View.INVISIBLE);
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupGpsLogMenu(v);
			}
		});

		final ImageButton ibClear = mRootView.findViewById(R.id.but_select_all);
		ibClear.setVisibility(View.VISIBLE);
		ibClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggle: select all unless everything is already checked
				final boolean doSelect = mListItems.getCheckedItemCount() != mListItems.getCount();
				for (int i = 0; i < mAdapter.getCount(); i++) {
					mListItems.setItemChecked(i, doSelect);
				}
				// Any selection shows the action bar in place of the common bar; the send button
				// is hidden either way.
				mLLActionButtons.setVisibility(doSelect ? View.VISIBLE : View.GONE);
				mLLCommonButtons.setVisibility(doSelect ? View.GONE : View.VISIBLE);
				butSend.setVisibility(View.GONE);
			}
		});
		return inflatedView;
	}

	private void showPopupGpsLogMenu(View v) {
		myLog.i("");
		PopupMenu popupMenu = new PopupMenu(getContext(), v);
		popupMenu.inflate(R.menu.menu_gps_log);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final int id = item.getItemId();
				if      (id == R.id.menu_save_gpslog_kml) saveTrack(LOGTYPE.kml);
				else if (id == R.id.menu_save_gpslog_gpx) saveTrack(LOGTYPE.gpx);
				// Returning false marks the click as not consumed; menu ids other than the two
				// save entries do nothing.
				return false;
			}
		});
		popupMenu.show();
	}

	private void saveTrack(LOGTYPE logType) {
		// A null trip means nothing was logged, which leads to the empty-log message instead of
		// the name, distance and time.
		Trip trip = Tracking.getInstance(getContext()).saveTracking(logType, mbMetric);
		String msg = (trip != null) ? getString(R.string.saved_to, trip.getTrackName()) + "\n"
				+ trip.getTraveledDistance() + " " + trip.getTraveledTime()
				: getString(R.string.gpslog_empty);
		myLog.i(msg);

		BopfAlert dialog = new BopfAlert();
		Bundle args = new Bundle();
		args.putString("arg.alert.msg", msg);
		args.putString("arg.alert.title", getString(R.string.active_gpslog));
		dialog.setArguments(args);
		// The child fragment manager ties the alert to this fragment rather than to the activity.
		dialog.show(getChildFragmentManager(), BopfAlert.class.getSimpleName());

		// Rebuild the items from the folder before notifying, so the newly saved track appears.
		// (getFileNames would delete the checked tracks, e.g. all rows after a long press.)
		createAdapterItems();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	AdapterView.OnItemClickListener getItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The bars are recomputed from the checked count after every tap, so unchecking
				// the last row brings the common bar back.
				if (mListItems.getCheckedItemCount() > 0) {
					mLLActionButtons.setVisibility(View.VISIBLE);
					mLLCommonButtons.setVisibility(View.GONE);
					butSend.setVisibility(View.GONE);
				} else {
					mLLActionButtons.setVisibility(View.GONE);
					mLLCommonButtons.setVisibility(View.VISIBLE);
				}
			}
		};
	}

	@Override
	AdapterView.OnItemLongClickListener getItemLongClickListener() {
		return new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press checks every row, whichever one was pressed, and reveals the remove
				// button; returning true consumes the event.
				for (int i = 0; i < mAdapter.getCount(); i++) {
					mListItems.setItemChecked(i, true);
				}
				mAdapter.notifyDataSetChanged();
				butRemove.setVisibility(View.VISIBLE);
				return true;
			}
		};
	}

}
