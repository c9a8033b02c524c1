/*
 * Lists points of interest from a per-map SQLite database named "pois_<map name>", opened
 * read-only. The user can filter them by category and by name, order them by name or by distance
 * from a position passed in the arguments, and check rows. Checked rows are kept in
 * mCheckedPositions by cursor position and reach the host through InfaPoiListFragment, either all
 * together as '#'-joined strings for display or, when exactly one is checked, as a navigation
 * destination. Every re-query goes through changeCursor, which clears that selection because the
 * positions refer to the old cursor. A popup menu deletes the database file and, in debuggable
 * builds only, zips the POI database files in a background task for sharing or unpacks a picked
 * zip into the database directory.
 */
package com.nornerex.core.ui;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.SendZipBroadcastReceiver;
import com.nornerex.core.data.HmapPoiCats;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.CheckableLinearLayout;
import com.nornerex.core.views.Poi_History_AutoCompleteTextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.mapsforge.core.model.LatLong;

public class PoiListFragment extends Fragment {
	/**
	 * Case-insensitive name fragment that keeps SQLite journal files out of the exported zip.
	 */
	private static final String JOURNAL = "journal";
	/**
	 * Size of the copy buffer and of the buffered input streams used while zipping.
	 */
	private static final int ZIP_BUFFER_SIZE = 2048;

	/**
	 * Host callback set through setCallBack; until then the map, destination and init-database
	 * buttons do nothing because they check it for null.
	 */
	private InfaPoiListFragment ifPoiListFragment;
	private View mRootView;

	/**
	 * Button row shown while at least one list row is checked; mLLCommonButtons is shown instead
	 * when none is checked.
	 */
	protected View mLLActionButtons;
	protected View mLLCommonButtons;

	private Button mButCat;
	private SwitchCompat mSwitchSort;
	private ImageButton mButDestination;
	private ListView mPoisList;
	/**
	 * Null or empty means no category filter; it is set from the category dialog and restored from
	 * saved state.
	 */
	private String mCategory;

	/**
	 * Opened read-only in onCreateView only when the file exists and closed in onDestroyView;
	 * initView, the only place the adapter is created, runs only after a successful open, so
	 * queries never run without it.
	 */
	private SQLiteDatabase mDatabase;

	//	Column names of the pois table
	private static final String KEY_NAME = "name";
	private static final String KEY_CATEGORY = "category";
	/**
	 * Projected coordinates that the distance ordering in selectRecords(LatLong, ...) compares
	 * against the current position.
	 */
	private static final String MERCATORX = "mercatorX";
	private static final String MERCATORY = "mercatorY";
	private static final String KEY_MERCATORX = "mercatorXkm";
	private static final String KEY_MERCATORY = "mercatorYkm";
	/**
	 * Stored as text or numbers; bindView parses them with Double.parseDouble after reading them
	 * as strings.
	 */
	private static final String LAT = "lat";
	private static final String LON = "lon";
	private static final String ID = "_id";
	/**
	 * Typing this word (in any case) into the search field and then closing the field wipes the
	 * search history.
	 */
	private static final String CLEAR = "clear";
	/**
	 * Projection shared by both queries; it includes "_id" because CursorAdapter requires a column
	 * with that name.
	 */
	final private String[] mCols = {
			ID,
			KEY_NAME,
			KEY_CATEGORY,
			LAT,
			LON,
			MERCATORX,
			MERCATORY,
			KEY_MERCATORX,
			KEY_MERCATORY
	};

	private PoisDbAdapter mPoisDbAdapter;

	/**
	 * Reference position from the arguments, used for row distances, bearing arrows and distance
	 * ordering.
	 */
	private double m_poslat;
	private double m_poslon;

	private final MyLog myLog = new MyLog(false);
	/**
	 * True shows kilometres and false shows miles; it defaults to metric when the argument is
	 * absent.
	 */
	private boolean bMetric = true;
	/**
	 * Current search text; an empty string means no name filter.
	 */
	private String mNameFilter = "";
	/**
	 * Checked state keyed by cursor position; unchecking stores false instead of removing the key,
	 * so counts must come from getCheckedItems rather than size().
	 */
	private final SparseBooleanArray mCheckedPositions = new SparseBooleanArray();
	/**
	 * Keys of the form database name + row _id, built from the placemark argument strings;
	 * bindView marks rows whose key is found here.
	 */
	private final ArrayList<String> mPlaceMarkKeys = new ArrayList<>();

	// ActivityResultHandler
	ActivityResultLauncher<Intent> mImportZipResultLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				handleImportZipResult(result);
			}

		}
	);

	/**
	 * Default map name, replaced by "arg.mapname" in onCreate; it selects the database file
	 * "pois_<name>".
	 */
	private String mMapName = "world";

	/**
	 * Callbacks the host implements; poiDbRemoved is also called after a successful import.
	 */
	public interface InfaPoiListFragment {
		void initPoiDatabase();
		void setDestination(LatLong ll_dest_poi);
		void showDbPois(String[] poiStrings);
		void poiDbRemoved();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		myLog.i("");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		myLog.i("");
	}

	// Container Activity must implement this interface
	public void setCallBack(InfaPoiListFragment infaPoiListFragment) {
		myLog.i(infaPoiListFragment.toString());
		ifPoiListFragment = infaPoiListFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myLog.i("");

		Bundle args = getArguments();
		if (args != null) {
			// Missing keys read as 0.0, which places the reference position at latitude 0 and
			// longitude 0.
			m_poslat = args.getDouble("arg.poslat");
			m_poslon = args.getDouble("arg.poslon");
			mMapName = args.getString("arg.mapname");
			myLog.i(mMapName);
			bMetric = args.getBoolean("arg.metric", true);
			// Only a non-empty list is parsed; each entry must follow the '#' layout that
			// createPlacemarkKeys expects.
			ArrayList<String> strings = args.getStringArrayList("placemark.strings");
			if (strings != null && !strings.isEmpty()) {
				createPlacemarkKeys(strings);
			}

		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
		// Reads mButCat and mSwitchSort, so this relies on onCreateView having run; the values
		// come back in onCreateView and initView.
		savedInstanceState.putString("mCategory", mCategory);
		savedInstanceState.putString("mButCatText", mButCat.getText().toString());
		savedInstanceState.putBoolean("mbSortDist", mSwitchSort.isChecked());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		myLog.i("");
	}

	@Override
	public void onStop() {
		super.onStop();
		myLog.i("");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		myLog.i("");
		// Passing null to changeCursor closes the adapter's cursor, which has to happen before the
		// database it reads from is closed.
		if (mPoisDbAdapter != null) {
			mPoisDbAdapter.changeCursor(null);
			mPoisDbAdapter = null;
		}
		if (mDatabase != null ) mDatabase.close();
		Poi_History_AutoCompleteTextView actv = mRootView.findViewById(R.id.inputsearch);
		// Any text still in the search field is kept in the search history when the view goes
		// away.
		if (actv.getText() != null && !TextUtils.isEmpty(actv.getText().toString())) actv.saveSearch(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myLog.i("");

		mRootView = inflater.inflate(R.layout.poilistfragment, container, false);
		mLLActionButtons = mRootView.findViewById(R.id.ll_action_buttons);
		mLLCommonButtons = mRootView.findViewById(R.id.ll_common_buttons);

		ImageButton butMap = mRootView.findViewById(R.id.but_map);
		butMap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ifPoiListFragment != null) addPois();
			}
		});

		mButDestination = mRootView.findViewById(R.id.but_navto);
		mButDestination.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ifPoiListFragment != null) setDestination();
			}
		});

		mPoisList = mRootView.findViewById(R.id.pois);

		mSwitchSort = mRootView.findViewById(R.id.poissortdistance);

		final Poi_History_AutoCompleteTextView actv = mRootView.findViewById(R.id.inputsearch);
		// The search field starts hidden; the search button toggles it.
		actv.setVisibility(View.GONE);
		actv.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Each keystroke re-queries with the new substring, which also clears the current
				// selection.
				mNameFilter = charSequence.toString();
				if (mPoisDbAdapter != null) changeCursor();
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		actv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) actv.saveSearch(getContext());
			}
		});

		ImageButton butSearch = mRootView.findViewById(R.id.but_search);
		butSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the field drops the name filter but leaves its text in place unless that
				// text was the clear keyword.
				if (actv.getVisibility() == View.VISIBLE) {
					actv.setVisibility(View.GONE);
					if (actv.getText().toString().equalsIgnoreCase(CLEAR)) {
						actv.clearSearch_history(getContext());
						actv.setText("");
					}
					mNameFilter = "";
					if (mPoisDbAdapter != null) changeCursor();
				} else actv.setVisibility(View.VISIBLE);
			}
		});

		ImageButton butMore = mRootView.findViewById(R.id.but_more);
		butMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showPopupPoiMenu(butMore);
			}
		});

		mButCat = mRootView.findViewById(R.id.but_category);
		// After recreation the category and button label come from saved state, so the label keeps
		// showing the chosen category.
		if (savedInstanceState != null) {
			mCategory = savedInstanceState.getString("mCategory");
			String catButtonText = savedInstanceState.getString("mButCatText");
			myLog.i("mButCatText " + catButtonText);
			mButCat.setText(catButtonText);
		} else {
			mButCat.setText(getString(R.string.all));
		}
		mButCat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				callDlgCategories(mButCat);
			}
		});

		try {
			// For example, map name "world" gives "pois_world", resolved in the app's database
			// directory.
			String dbName  = String.format("%s_%s", "pois", mMapName);
			File dbFile = getContext().getDatabasePath(dbName);
			if (dbFile.exists()) {
				myLog.i("dbFile " + dbFile.getPath());
				mDatabase = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				initView(savedInstanceState, dbName);
			} else {
				// Without a database file the list stays empty and a button asks the host to build
				// the database for this map.
				Button initPoiDb = mRootView.findViewById(R.id.init_poi_database);
				initPoiDb.setVisibility(View.VISIBLE);
				initPoiDb.setText(getString(R.string.init_poi_database, mMapName));
				initPoiDb.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (ifPoiListFragment != null) ifPoiListFragment.initPoiDatabase();
					}
				});
			}
		} catch (SQLiteDatabaseLockedException | SQLiteCantOpenDatabaseException e) {
			// A locked or unopenable database only produces a toast; mDatabase and the adapter
			// stay null, so the filter listeners skip re-querying.
			myLog.I(e.getMessage());
			Toast.makeText(getContext(), getString(R.string.database_open_error, mMapName),
					Toast.LENGTH_LONG).show();
		}
		return mRootView;
	}

	/**
	 * Confirms, then deletes the current map's database file and, on success, notifies the host
	 * through poiDbRemoved.
	 */
	private void askForDeleteDb() {
		AlertDialog.Builder stopDownLoadDialog = new AlertDialog.Builder(getContext());
		stopDownLoadDialog.setMessage(getString(R.string.ask_delete_db, mMapName));
		stopDownLoadDialog.setPositiveButton(
			R.string.uc_checkmark,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Same "pois_<map>" name that onCreateView opens.
					File file = getContext().getDatabasePath(String.format("pois_%s", mMapName));
					boolean deleted = false;
					if (file != null) {
						deleted = file.delete();
					}
					if (deleted) {
						myLog.I(getString(R.string.deleted, file.getPath()));
						Toast.makeText(
								getContext(),
								getString(R.string.deleted, file.getPath()),
								Toast.LENGTH_LONG).show();
						ifPoiListFragment.poiDbRemoved();
					} else {
						myLog.I(getString(R.string.not_deleted, file.getPath()));
						Toast.makeText(
								getContext(),
								getString(R.string.not_deleted, file.getPath()),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		);
		stopDownLoadDialog.setNegativeButton(getString(R.string.uc_close), null);
		stopDownLoadDialog.show();
	}

	/**
	 * Picks name order or distance order from the sort switch, then clears the selection and
	 * restores the common button row, because checked positions would point at different rows in
	 * the new cursor.
	 */
	private void changeCursor() {
		if (mPoisDbAdapter != null) {
			Cursor cursor;
			if (!mSwitchSort.isChecked()) {
				cursor = selectRecords(mCategory, mNameFilter, null);
			} else {
				cursor = selectRecords(new LatLong(m_poslat, m_poslon), mCategory, mNameFilter, null);
			}

			mCheckedPositions.clear();
			mLLActionButtons.setVisibility(View.GONE);
			mLLCommonButtons.setVisibility(View.VISIBLE);
			// CursorAdapter.changeCursor closes the previous cursor.
			mPoisDbAdapter.changeCursor(cursor);
		}
	}

	/**
	 * The first cursor is ordered by distance even when a restored sort switch is off; name order
	 * applies only once changeCursor runs after a switch click.
	 */
	private void initView(Bundle savedInstanceState, String dbName) {
		Cursor cursor = selectRecords(new LatLong(m_poslat, m_poslon), mCategory, mNameFilter, null);

		if (savedInstanceState != null) {
			mSwitchSort.setChecked(savedInstanceState.getBoolean("mbSortDist"));
		} else {
			mSwitchSort.setChecked(true);
		}

		mPoisDbAdapter = new PoisDbAdapter(getContext(), cursor, 0, dbName);
		mPoisList.setAdapter(mPoisDbAdapter);
		// The visible checked state comes from mCheckedPositions in bindView, not from the ListView's own
		// checked items.
		mPoisList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mSwitchSort.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCursor();
			}
		});
		// A tap flips that position's checked flag; the visible button rows follow the new count.
		mPoisList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				boolean b = mCheckedPositions.get(i);
				mCheckedPositions.put(i, !b);
				if (getCheckedItems() > 0) {
					mLLActionButtons.setVisibility(View.VISIBLE);
					mLLCommonButtons.setVisibility(View.GONE);
				} else {
					mLLActionButtons.setVisibility(View.GONE);
					mLLCommonButtons.setVisibility(View.VISIBLE);
				}

				// The destination button needs exactly one checked row, since setDestination uses
				// only the first one it finds.
				if (getCheckedItems() == 1) {
					mButDestination.setVisibility(View.VISIBLE);
				} else {
					mButDestination.setVisibility(View.GONE);
				}
				// Rebinds the visible rows so bindView applies the new checked state to recycled
				// views.
				mPoisDbAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Walks the cursor in position order and sends the first checked row's lat/lon to the host,
	 * then stops; a missing column aborts without a callback.
	 */
	private void setDestination() {
		Cursor cursor = mPoisDbAdapter.getCursor();
		if (cursor.getCount() > 0) {
			for (int i = 0; i < cursor.getCount(); i++) {
				if (mCheckedPositions.get(i)) {
					cursor.moveToPosition(i);
					try {
						String poiName = cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME));
						double lat = cursor.getDouble(cursor.getColumnIndexOrThrow(LAT));
						double lon = cursor.getDouble(cursor.getColumnIndexOrThrow(LON));
						myLog.i("poiName " + poiName);
						if (ifPoiListFragment != null) ifPoiListFragment.setDestination(new LatLong(lat, lon));
						break;
					} catch (IllegalArgumentException e) {
						myLog.I(e.getMessage());
						return;
					}
				}
			}
		}
	}

	/**
	 * First counts the checked positions to size the array, then fills it in cursor order with
	 * strings of the form "name#category#lat#lon#_id", for example "Cafe#food#48.1#11.5#42".
	 */
	private void addPois() {
		Cursor cursor = mPoisDbAdapter.getCursor();
		myLog.i("poiCursor.getCount " + cursor.getCount());
		if (cursor.getCount() > 0) {
			int cntRecords = 0;
			for (int i = 0; i < cursor.getCount(); i++) if (mCheckedPositions.get(i)) cntRecords++;

			String[] strings = new String[cntRecords];
			int count = 0;
			// Stops once every counted slot is filled, so rows after the last checked one are not
			// visited.
			for (int i = 0; i < cursor.getCount() && count < cntRecords; i++) {
				if (mCheckedPositions.get(i)) {
					cursor.moveToPosition(i);
					try {
						strings[count] =
							cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)) + "#" +
							cursor.getString(cursor.getColumnIndexOrThrow(KEY_CATEGORY)) + "#" +
							cursor.getString(cursor.getColumnIndexOrThrow(LAT)) + "#" +
							cursor.getString(cursor.getColumnIndexOrThrow(LON)) + "#" +
							cursor.getString(cursor.getColumnIndexOrThrow(ID));
						count++;
					} catch (IllegalArgumentException e) {
						myLog.I(e.getMessage());
					}
				}
			}
			myLog.i("poiCursor.close: " + count + " records selected");
			// The host is called only when at least one row was checked.
			if (cntRecords > 0) {
				if (ifPoiListFragment != null) ifPoiListFragment.showDbPois(strings);
			}
		} else {
			myLog.I("No records selected");
		}
	}

	/**
	 * Binds each POI row: name with category icon, distance and arrow from the reference position,
	 * a placemark mark when the row's key is in mPlaceMarkKeys, and the checked state from
	 * mCheckedPositions. mDbName prefixes the row _id to build that key.
	 */
	public class PoisDbAdapter extends CursorAdapter {
		HmapPoiCats hmapPoiCats;
		String mDbName;

		PoisDbAdapter(Context context, Cursor c, int flags, String dbName) {
			// Flags 0 registers no content observer, so the list only changes when changeCursor is
			// called.
			super(context, c, flags);
			hmapPoiCats = new HmapPoiCats(context);
			mDbName = dbName;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.poilist_item, parent, false);
		}

		@SuppressLint("SetTextI18n")
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Which text view do we want to show the data in
			try {
				TextView textName = view.findViewById(android.R.id.text1);
				textName.setText(cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)));
				TextView textDist = view.findViewById(android.R.id.text2);
				TextView tvPlacemark = view.findViewById(R.id.placemark_check);
				String id = cursor.getString(cursor.getColumnIndexOrThrow(ID));
				// For example, database "pois_world" and _id "42" give the key "pois_world42".
				String key = String.format("%s%s", mDbName, id);
				String category = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CATEGORY));
				@SuppressLint("UseCompatLoadingForDrawables") Drawable drawableIcon = ContextCompat.getDrawable(getContext(), hmapPoiCats.getIconSmall(category));
				textName.setCompoundDrawablesWithIntrinsicBounds(drawableIcon, null, null, null);

				double lat = Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow(LAT)));
				double lon =Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow(LON)));
				// Distance in kilometres scaled to metres for formatDist and the 50 m arrow
				// threshold.
				double metersDist = Utils.getDistanceKm(lat, lon, m_poslat, m_poslon) * 1000.0f;
				float bearingTwoTargets = Utils.getBearing(m_poslat, m_poslon, lat, lon);
				// Translate -180..180 to 0..360
				if (bearingTwoTargets < 0) bearingTwoTargets += 360.0f;
				// Within 50 m no direction arrow is added, only the distance.
				if (metersDist > 50) {
					textDist.setText(String.format("%s %s", formatDist(metersDist), Utils.getArrowDirection(bearingTwoTargets, context)));
				} else {
					textDist.setText(formatDist(metersDist));
				}
				tvPlacemark.setText(mPlaceMarkKeys.contains(key) ? getString(R.string.uc_checkmark) : "");
				// The checked state is looked up by cursor position and not taken from the
				// recycled view.
				boolean b = mCheckedPositions.get(cursor.getPosition());
				((CheckableLinearLayout) view).setChecked(b);

			} catch (IllegalArgumentException e) {
				myLog.I(e.getMessage());
			}
		}
	}

	/**
	 * Below 9999 m one decimal is shown, otherwise none; for example 1234 m gives "1.2km" and
	 * 12345 m gives "12km". Miles apply Const.KM_TO_MILES to the same split, and String.format
	 * uses the default locale's decimal separator.
	 */
	private String formatDist(double metersDist) {
		String text;
		if (bMetric) {
			if (metersDist < 9999) {
				text = String.format("%.1f%s", (metersDist / 1000.0d), "km");
			} else {
				text = String.format("%.0f%s", (metersDist / 1000.0d), "km");
			}
		} else {
			if (metersDist < 9999) {
				text = String.format("%.1f%s", (metersDist * Const.KM_TO_MILES / 1000.0d), "mi");
			} else {
				text = String.format("%.0f%s", (metersDist * Const.KM_TO_MILES / 1000.0d), "mi");
			}
		}
		return text;
	}

	/**
	 * Counts only true entries, because unchecked positions remain in the array as false; each
	 * entry is also logged.
	 */
	private int getCheckedItems() {
		int count = 0;
		for (int i = 0; i< mCheckedPositions.size(); i++) {
			myLog.i(i + " " + mCheckedPositions.valueAt(i));
			if (mCheckedPositions.valueAt(i)) {
				count ++;
			}
		}
		return count;
	}

	/**
	 * Name-ordered query; it builds one of four WHERE forms from an optional substring filter and
	 * an optional exact category. With filter "caf" and category "food" it becomes "name LIKE ?
	 * AND category = ?" with arguments "%caf%" and "food". A null sLimit means no limit.
	 */
	Cursor selectRecords(String category, String nameFilter, String sLimit) {
		String whereClause = null;
		String[] whereArgs = null;
		// Values go in as bound arguments, but % and _ typed into the filter still act as LIKE
		// wildcards.
		if (nameFilter != null && !TextUtils.isEmpty(nameFilter) ) {
			if (category != null && !TextUtils.isEmpty(category)) {
				whereClause = KEY_NAME + " LIKE ? AND " + KEY_CATEGORY + " = ?";
				whereArgs = new String[]{"%" + nameFilter + "%", category};
			} else {
				whereClause = KEY_NAME + " LIKE ?";
				whereArgs = new String[]{"%" + nameFilter + "%"};
			}
		} else {
			if (category != null && !TextUtils.isEmpty(category)) {
				whereClause = KEY_CATEGORY + " = ?";
				whereArgs = new String[]{category};
			}
		}
		Cursor cursor = mDatabase.query( "pois", mCols, whereClause, whereArgs,
						null, null, KEY_NAME + " ASC", sLimit);
		// The cursor is moved to its first row before it is handed to the adapter.
		if (cursor != null) cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Same filters as the name-ordered query, but rows are ordered by squared planar distance in
	 * the mercatorX/mercatorY columns from the truncated position. The square root is not needed
	 * because it keeps the order. For example, position (100, 200) and row (103, 204) give 9 + 16
	 * = 25.
	 */
	Cursor selectRecords(LatLong llPos, String category, String nameFilter, String sLimit) {
		int mercatorX = (int) Utils.getMercatorX(llPos.longitude);
		int mercatorY = (int) Utils.getMercatorY(llPos.latitude);
		// The integer position is built into the ORDER BY text as literals, because an ORDER BY
		// clause takes no bound arguments here.
		String orderBy = "((" + MERCATORX + " - " + mercatorX + ") * (" + MERCATORX + " - " + mercatorX + ") + ("
				+ MERCATORY + " - " + mercatorY + ") * (" + MERCATORY + " - " + mercatorY + ")) ASC";
		String whereClause = null;
		String[] whereArgs = null;
		if (nameFilter != null && !TextUtils.isEmpty(nameFilter) ) {
			if (category != null && !TextUtils.isEmpty(category)) {
				whereClause = KEY_NAME + " LIKE ? AND " + KEY_CATEGORY + " = ?";
				whereArgs = new String[]{"%" + nameFilter + "%", category};
			} else {
				whereClause = KEY_NAME + " LIKE ?";
				whereArgs = new String[]{"%" + nameFilter + "%"};
			}
		} else {
			if (category != null && !TextUtils.isEmpty(category)) {
				whereClause = KEY_CATEGORY + " = ?";
				whereArgs = new String[]{category};
			}
		}
		Cursor cursor = mDatabase.query("pois", mCols, whereClause, whereArgs, null, null, orderBy, sLimit);
		if (cursor != null) cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Opens the category dialog; a category whose lowercase form starts with the "all" string
	 * clears the filter, and any other value filters on exactly that category. The button then
	 * shows the display name.
	 */
	private void callDlgCategories(final Button butCat) {
		DlgFragmentListPoiCats dlg = new DlgFragmentListPoiCats(); 	// callbacks implemented as anonymous class below
		dlg.setCallBacks(new DlgFragmentListPoiCats.InfaDlgFragmentListCategories() {
			@Override
			public void selectCategory(String category, String display_name, int id) {
				myLog.i(category+" "+display_name);
				if (category.toLowerCase().startsWith(getString(R.string.all_))) {
					mCategory = null;
				} else {
					mCategory = category;
				}
				changeCursor();
				butCat.setText(display_name);
			}
		});
		dlg.show(getChildFragmentManager(), DlgFragmentListPoiCats.class.getSimpleName());

	}

	/**
	 * Keeps entries that split on '#' into exactly 8 fields and whose second field is not
	 * "ROUTE_", keying them by fields 3 and 4 joined. For example, "a#CAT#b#pois_world#42#c#d#e"
	 * gives "pois_world42", which matches row _id 42 in database pois_world.
	 */
	private void createPlacemarkKeys(ArrayList<String> strings) {
		for (String string : strings) {
			String[] splitted = string.split("#");
			if (!splitted[1].equals("ROUTE_") && splitted.length == 8) {
				String key = String.format("%s%s", splitted[3], splitted[4]);
				mPlaceMarkKeys.add(key);
			}
		}
		myLog.i("mPlaceMarkKeys " + mPlaceMarkKeys.size());
	}

	/**
	 * Shows the database menu; create zip and import zip are visible only when the app is built
	 * debuggable.
	 */
	private void showPopupPoiMenu(View ivMore) {
		myLog.i("");
		PopupMenu popupMenu = new PopupMenu(getContext(), ivMore, Gravity.END);
		popupMenu.inflate(R.menu.menu_pois);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.menu_delete_poidb) {
					askForDeleteDb();
				} else if (id == R.id.menu_create_zip) {
					createZipBackGround();
				} else if (id == R.id.menu_import_zip) {
					askLaunchImportZip();
				}
				// Returning false means the click is not reported as consumed.
				return false;
			}
		});
		popupMenu.getMenu().findItem(R.id.menu_create_zip).setVisible((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		popupMenu.getMenu().findItem(R.id.menu_import_zip).setVisible((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		popupMenu.show();
	}

	/**
	 * Locks orientation so the activity is not recreated while the task runs, then shows the
	 * progress bar and zips into the cache directory under a timestamped name. When the task
	 * finishes it restores the earlier orientation, unless that was already locked, and offers the
	 * zip for sharing.
	 */
	private void createZipBackGround() {
		int prevOrientation = requireActivity().getRequestedOrientation();
		requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		ProgressBar pbInit = mRootView.findViewById(R.id.pb_init);
		pbInit.setVisibility(View.VISIBLE);
		String timestamp = new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.US).format(new Date());
		String zipname = "poi_databases" + timestamp;
		File zipFile = new File(getContext().getCacheDir(), zipname + ".zip");
		BackgroundTask bgTask = new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask() {
			@Override
			public void onPostExecute() {
				pbInit.setVisibility(View.GONE);
				if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED)
					requireActivity().setRequestedOrientation(prevOrientation);
				sendZipWithFeedback(zipFile.getPath());
			}
		}) {

			@Override
			public void doInBackground() {
				super.doInBackground();
				// sendZipWithFeedback later finds no file if zipping produced nothing or failed,
				// and shows the no-files toast.
				createDbZip(zipFile, pbInit);
			}
		};
		bgTask.execute();
	}

	/**
	 * Zips every file in the database directory whose name starts with "pois_", which covers all
	 * maps and not just the current one, and skips journal files. Progress is i * 100 / n after
	 * each file, so 4 files give 0, 25, 50 and 75. An IOException deletes the partial zip.
	 */
	private void createDbZip(File zipFile, ProgressBar pbInit) {
		File file = getContext().getDatabasePath("pois_" + mMapName);
		File parentDir = file.getParentFile();
		File[] filesToZip = new File[0];

		// listFiles can return null, which the next check treats like no files.
		if (parentDir.exists()) {
			filesToZip = parentDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File file, String name) {
					if (name.toLowerCase().contains(JOURNAL) || name.toLowerCase().contains(JOURNAL.toLowerCase())) return false;
					return name.toLowerCase().startsWith("pois_");
				}
			});
		}

		if (filesToZip != null && filesToZip.length > 0) {
			myLog.i(filesToZip.length + " files will be compressed");
			try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
						new FileOutputStream(zipFile)))) {
				byte data[] = new byte[ZIP_BUFFER_SIZE];

				for (int i = 0; i < filesToZip.length; i++) {
					try (FileInputStream fi = new FileInputStream(filesToZip[i]);
						 BufferedInputStream origin = new BufferedInputStream(fi, ZIP_BUFFER_SIZE)) {
						// Each entry uses only the bare file name, so the archive has no
						// directories.
						ZipEntry entry = new ZipEntry(filesToZip[i].getName());
						out.putNextEntry(entry);
						int count;
						while ((count = origin.read(data, 0, ZIP_BUFFER_SIZE)) != -1) {
							out.write(data, 0, count);
						}
						origin.close();
					}
					myLog.I(filesToZip[i].getName() + " Zipping done");
					pbInit.setProgress(i * 100/filesToZip.length);
				}
				out.close();
				myLog.i("Zipping done " + zipFile.getPath());
			} catch (IOException ioe) {
				myLog.I(ioe.getMessage());
				ioe.printStackTrace();
				zipFile.delete();
			}
		}
	}

	/**
	 * Same copy loop as createDbZip, but it takes ".kml" files starting with "pois_" or "cities_"
	 * from files/pois, and a failure leaves the partial zip in place.
	 */
	private void createZip(File zipFile, ProgressBar pbInit) {
		String dir = getContext().getFilesDir().getPath() + File.separator + "pois";
		File parentDir = new File(dir);
		File[] filesToZip = new File[0];

		if (parentDir.exists()) {
			filesToZip = parentDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File file, String name) {
					return name.toLowerCase().endsWith(".kml") && (name.toLowerCase().startsWith("pois_") || name.toLowerCase().startsWith("cities_"));
				}
			});
		}

		if (filesToZip != null && filesToZip.length > 0) {
			myLog.i(filesToZip.length + " files will be compressed");
			try  {
				ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
						new FileOutputStream(zipFile)));
				byte data[] = new byte[ZIP_BUFFER_SIZE];

				for (int i = 0; i < filesToZip.length; i++) {
					FileInputStream fi = new FileInputStream(filesToZip[i]);
					BufferedInputStream origin = new BufferedInputStream(fi, ZIP_BUFFER_SIZE);
					ZipEntry entry = new ZipEntry(filesToZip[i].getName());
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, ZIP_BUFFER_SIZE)) != -1) {
						out.write(data, 0, count);
					}
					origin.close();
					myLog.I(filesToZip[i].getName() + " Zipping done");
					pbInit.setProgress(i * 100/filesToZip.length);
				}
				out.close();
				myLog.i("Zipping done " + zipFile.getPath());
			} catch (IOException ioe) {
				myLog.I(ioe.getMessage());
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Shares the zip through the "map2d.file.provider" FileProvider authority with read permission
	 * granted to the receiver. The chooser's IntentSender fires a broadcast to
	 * SendZipBroadcastReceiver carrying the zip name and the preference key that
	 * askLaunchImportZip reads back.
	 */
	private void sendZipWithFeedback(String zipFileName) {
		File zipFile = new File(zipFileName);
		if (zipFile.exists()) {
			Uri uriFile = FileProvider.getUriForFile(getContext(), "map2d.file.provider", zipFile);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
			shareIntent.setType("application/zip");
			// setFlags replaces any earlier flags, so the persistable grant has to be added after
			// it.
			shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

			Intent intent = new Intent(getContext(), SendZipBroadcastReceiver.class);
			intent.putExtra("export.zipfile.name", zipFile.getName());
			intent.putExtra("pref.last.export.key", "pref.last.export.poidatabases");

			// FLAG_MUTABLE lets the system fill in details of the chosen target before the
			// broadcast is sent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 999, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			startActivity(Intent.createChooser(shareIntent, getString(R.string.export_, zipFile.getName()), pendingIntent.getIntentSender()));
		} else {
			Toast.makeText(getContext(), getString(R.string.no_files_to_export), Toast.LENGTH_LONG).show();
			myLog.I(zipFileName + " not found");
		}
	}

	/**
	 * Keeps persistent access to the picked document using only the read/write grant bits of the
	 * result intent, then hands its stream to the background unzip.
	 */
	private void importExternalZip(Intent importZipIntent) throws FileNotFoundException {
		Uri uri = Uri.parse(importZipIntent.getDataString());
		DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(),uri);
		if (documentFile != null) {
			ContentResolver cr = getContext().getContentResolver();
			int takeFlags = importZipIntent.getFlags();
			takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			cr.takePersistableUriPermission(uri, takeFlags);
			InputStream inputStream = cr.openInputStream(uri);
			unzipExternalZipBackGround(inputStream);
		}
	}

	/**
	 * Unzips on a background task behind an indeterminate progress bar with orientation locked.
	 * The count goes through a one-element array because the anonymous task can only capture
	 * effectively final locals. On completion it toasts the count and calls poiDbRemoved when at
	 * least one file was added.
	 */
	private void unzipExternalZipBackGround(final InputStream inputStream) {
		int prevOrientation = requireActivity().getRequestedOrientation();
		requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		ProgressBar pbInit = mRootView.findViewById(R.id.pb_init);
		pbInit.setVisibility(View.VISIBLE);
		pbInit.setIndeterminate(true);

		final int[] newFiles = {0};
		BackgroundTask bgTask = new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask() {
			@Override
			public void onPostExecute() {
				pbInit.setVisibility(View.GONE);
				pbInit.setIndeterminate(false);
				if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED)
					requireActivity().setRequestedOrientation(prevOrientation);
				if (newFiles[0] > 0) {
					myLog.i("newFiles$ " + newFiles[0]);
					Toast.makeText(getContext(), getString(R.string.newpoifiles, newFiles[0]), Toast.LENGTH_LONG).show();
					if (ifPoiListFragment!= null) ifPoiListFragment.poiDbRemoved();
				} else {
					Toast.makeText(getContext(), getString(R.string.no_poi_files), Toast.LENGTH_LONG).show();
				}

			}
		}) {

			@Override
			public void doInBackground() {
				super.doInBackground();
				newFiles[0] = unzipExternalDbZip(inputStream);
			}
		};
		bgTask.execute();
	}
	/**
	 * Extracts each entry into the app's database directory, taken as the parent of the
	 * "DBCities.sqlite" path, and returns how many new files were written. Files that already
	 * exist are skipped, never overwritten. An IOException stops extraction and returns the count
	 * so far.
	 */
	private int unzipExternalDbZip(InputStream inputStream) {
		int newFiles = 0;
		File file = getContext().getDatabasePath("DBCities.sqlite");
		String dir = file.getParent();

		try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
			myLog.i("Starting unzip to " + dir);
			ZipEntry zipEntry;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				myLog.i("Unzipping " + zipEntry.getName().toLowerCase());
				File newFile = new File(dir, zipEntry.getName());
				// Skip entries that would end up outside the target directory
				if (!newFile.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) {
					myLog.i(zipEntry.getName() + " skipped");
					continue;
				}

				// The count rises before copying, so an entry whose copy fails still counts.
				if (!newFile.exists()) {
					newFiles++;
					myLog.i("uncompress file " + zipEntry.getName());
					try (FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {

						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						byte[] bytes = new byte[32768];
						int length;
						// ZipInputStream.read returns -1 at the end of the current entry, so this
						// copies one entry; each chunk passes through the byte buffer and is
						// written out right away.
						while ((length = zipInputStream.read(bytes)) != -1) {
							byteArrayOutputStream.write(bytes, 0, length);
							byteArrayOutputStream.writeTo(fileOutputStream);
							byteArrayOutputStream.reset();
						}
						fileOutputStream.close();
					}
					zipInputStream.closeEntry();
				} else myLog.i(zipEntry.getName() + " skipped");
			}
			zipInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return newFiles;
	}

	/**
	 * Same extraction as unzipExternalDbZip, but into files/pois, with the streams closed
	 * explicitly rather than by try-with-resources.
	 */
	private int unzipExternalZip(InputStream inputStream) {
		int newFiles = 0;
		String dir = getContext().getFilesDir().getPath() + File.separator + "pois";

		try  {
			myLog.i("Starting unzip to " + dir);
			ZipInputStream zipInputStream = new ZipInputStream(inputStream);
			ZipEntry zipEntry;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				myLog.i("Unzipping " + zipEntry.getName().toLowerCase());
				File newFile = new File(dir, zipEntry.getName());
				// Skip entries that would end up outside the target directory
				if (!newFile.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) {
					myLog.i(zipEntry.getName() + " skipped");
					continue;
				}

				if (!newFile.exists()) {
					newFiles++;
					myLog.i("uncompress file " + zipEntry.getName());
					FileOutputStream fileOutputStream = new FileOutputStream(newFile);

					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					byte[] bytes = new byte[32768];
					int length;
					while ((length = zipInputStream.read(bytes)) != -1) {
						byteArrayOutputStream.write(bytes, 0, length);
						byteArrayOutputStream.writeTo(fileOutputStream);
						byteArrayOutputStream.reset();
					}
					fileOutputStream.close();
					zipInputStream.closeEntry();
				} else myLog.i(zipEntry.getName() + " skipped");
			}
			zipInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return newFiles;
	}

	/**
	 * A cancelled picker returns no data, and nothing happens.
	 */
	private void handleImportZipResult(ActivityResult result) {
		myLog.i("");
		if (result.getData() != null) {
			importZip(result.getData());
		}
	}

	/**
	 * Accepts only names ending in ".zip", in any case, using the document's display name or, when
	 * that is null, the URI path; anything else gets a toast.
	 */
	public void importZip(Intent resultData) {
		Uri documentUri = resultData.getData();
		if (documentUri != null) {
			DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(),documentUri);
			myLog.i("documentFile: " + documentFile.getName());
			String name = documentFile.getName() != null ? documentFile.getName() : documentUri.getPath();
			if (name != null && name.toLowerCase().endsWith(".zip")) {
				try {
					importExternalZip(resultData);
				} catch (FileNotFoundException fnf) {
					myLog.I(fnf.getMessage());
					fnf.printStackTrace();
				}
			} else {
				myLog.I(documentFile.getName() + " " + getString(R.string.no_zip_file));
				Toast.makeText(getContext(), getString(R.string.no_zip_file), Toast.LENGTH_LONG).show();
			}
		} else {
			myLog.I("resultData.getData() = null");
		}
	}

	private void askLaunchImportZip() {
		// Ask for import zip file if there is a last export file
		String lastExport = PreferenceManager.getDefaultSharedPreferences(getContext())
				.getString("pref.last.export.poidatabases", null);
		// When an earlier export name is stored, it is shown for confirmation before the picker
		// opens; otherwise the picker opens directly.
		if (lastExport != null) {
			final AlertDialog.Builder askDialog = new AlertDialog.Builder(getContext());
			askDialog.setTitle(getString(R.string.last_export));
			askDialog.setMessage(lastExport);
			askDialog.setPositiveButton(getString(R.string.import__),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						launchImportZip();
					}
				}
			);
			askDialog.setNegativeButton(getString(R.string.uc_close), null);
			askDialog.show();
		} else launchImportZip();
	}

	private void launchImportZip() {
		Intent importZipIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		// Filter to only show results that can be "opened", such as a
		// file (as opposed to a list of contacts or timezones)
		importZipIntent.addCategory(Intent.CATEGORY_OPENABLE);

		// Any MIME type can be picked, because importZip checks the ".zip" extension afterwards.
		importZipIntent.setType("*/*");
		// Asks for a grant that importExternalZip can make persistent with
		// takePersistableUriPermission.
		importZipIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		mImportZipResultLauncher.launch(importZipIntent);
	}
}
