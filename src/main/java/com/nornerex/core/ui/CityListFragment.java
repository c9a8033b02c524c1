/*
 * Lists cities from a read-only SQLite database as a full-screen dialog and lets the user pick
 * some of them. Fragment arguments give a reference position, a map name, a query type, units and
 * an optional bounding box. Those choose which rows are shown: all cities, one country, a tile, a
 * big tile or a box. Rows are sorted by name, or by squared Mercator distance when the sort switch
 * is on. Every control change (search text, population spinner, sort switch, country dialog)
 * builds a new cursor in createCityCursor and hands it to the adapter, whose changeCursor clears
 * the checked positions. Checked rows go back to the host, either as one destination or as JSON
 * city strings, and onDestroyView releases the cursor before closing the database.
 */
package com.nornerex.core.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.ArrayAdapterWithIcon;
import com.nornerex.core.data.CITY_CURSOR;
import com.nornerex.core.data.City;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.CheckableLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;

public class CityListFragment extends DialogFragment {
	/**
	 * Callback the host implements. setDestination receives the position of the single checked
	 * city, and addCities receives one JSON string per checked city.
	 */
	public interface InfaCityListFragment {
		void setDestination(LatLong pos);
		void addCities(String[] citiesJson);
	}
	/**
	 * Set through setCallBack. Both action buttons test it for null, so while it is unset their
	 * taps do nothing.
	 */
	protected InfaCityListFragment ifCityListFragment;
	public void setCallBack(InfaCityListFragment listener) {
		ifCityListFragment = listener;
    }

	/**
	 * Table and column names of the cities database. mCols lists the columns every query here
	 * returns, in that order.
	 */
	private static final String TABLE_NAME = "cities";
	static final String ID = "_id";
	public static final String KEY_NAME = "name";
	public static final String COUNTRY_CODE = "countrycode";
	public static final String LAT = "lat";
	public static final String LON = "lon";
	public static final String POPULATION = "population";
	static final String MERCATORX = "mercatorx";
	static final String MERCATORY = "mercatory";
	static final String TILE = "tile";
	static final String BIGTILE = "bigtile";
	/**
	 * Name order is A to Z. Population order puts the largest city first and is used by the
	 * "biggest towns" queries.
	 */
	private final String mOrderByName = KEY_NAME + " ASC";
	private final String mOrderByPopulation = POPULATION + " DESC";
	private String mMapName;
	/**
	 * Reference position from the arguments; Bundle.getDouble yields 0.0 when a key is absent.
	 * bindView measures distance and bearing from it, and the distance-sorted queries order by it.
	 */
	private double m_poslat, m_poslon;

	private final MyLog myLog = new MyLog(false);
	private boolean bMetric = true;
	/**
	 * Lower population bound, applied as a strict "population > ?". With 10000, a city of exactly
	 * 10000 is left out.
	 */
	private int mPopulation = 10000;
	/**
	 * Keys built in createPlacemarkKeys from fields 3 and 4 of each placemark string. bindView
	 * compares them with "DBCities.sqlite" followed by the row _id to draw a checkmark.
	 */
	private final ArrayList<String> mPlaceMarkKeys = new ArrayList<>();
	private SQLiteDatabase mDatabase;
	private final String mCols[] = {ID, KEY_NAME, COUNTRY_CODE,
			LAT, LON, POPULATION, MERCATORX, MERCATORY, TILE, BIGTILE};
	/**
	 * Substring for the name LIKE condition. An empty string means the queries add no name
	 * condition at all.
	 */
	private String mNameFilter = "";
	/**
	 * Picks the query branch in createCityCursor. initCityCursorType may override it from the map
	 * name, and the country dialog may change it later.
	 */
	private CITY_CURSOR mCursorType = CITY_CURSOR.selectRecordsAll;
	/**
	 * Set from the map name by getCountryCode ("xx" when no name matches) or directly by the
	 * country dialog.
	 */
	private String mCountryCode;
	private List<String> mCountryNamesEn;
	Spinner mSpinnerPopulation;
	/**
	 * Maps list position to checked flag for the current cursor only. Unchecking stores false
	 * rather than removing the entry, which is why getCheckedItems counts true values instead of
	 * using size().
	 */
	protected final SparseBooleanArray mCheckedPositions = new SparseBooleanArray();
	protected View mLLActionButtons, mLLCommonButtons;
	protected ImageButton mButDestination;
	/**
	 * Holds the default box from onCreate unless a four-value "bbox" argument replaces it. Only
	 * the selectCitiesForBbox cursor type reads it.
	 */
	private BoundingBox mBoundingBox;
	private TextView gTvMapname;
	private ListView mCitiesList;
	private SwitchCompat mSwitchSortDist;
	protected CitiesDbAdapter mCitiesDbAdapter;

	@Override
	public void onPause() {
		super.onPause();
		myLog.i("");
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mSpinnerPopulationPos", mSpinnerPopulation.getSelectedItemPosition());
		outState.putBoolean("mbSortDist", mSwitchSortDist.isChecked());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myLog.i(mMapName);
		Bundle args = getArguments();
		if (args != null) {
			// Placemark strings only feed the checkmark keys. A missing or empty list leaves
			// mPlaceMarkKeys empty, so no row shows a checkmark.
			ArrayList<String> placeMarkStrings = args.getStringArrayList("placemark.strings");
			if (placeMarkStrings != null && !placeMarkStrings.isEmpty()) {
				createPlacemarkKeys(placeMarkStrings);
			}
		}
		// Mapsforge order is minLat, minLon, maxLat, maxLon, giving a default box of latitudes 20
		// to 60 and longitudes -20 to 40. The "bbox" argument array uses the same order.
		mBoundingBox = new BoundingBox(20.0, -20.0, 60.0, 40.0);
		mCountryNamesEn = Arrays.asList(getContext().getResources().getStringArray(R.array.country_names_en));
		initCityCursorType();
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
	}

	/**
	 * Reads all state that comes from the arguments. The country dialog's Reset button calls it
	 * again, which restores the argument values after the user has changed the scope.
	 */
	private void initCityCursorType() {
		myLog.i("");
		Bundle args = getArguments();
		if (args != null) {
			m_poslat = args.getDouble("arg.poslat");
			m_poslon = args.getDouble("arg.poslon");
			myLog.i(m_poslat + " " + m_poslon);
			mMapName = args.getString("arg.mapname");
			bMetric = args.getBoolean("arg.metric", true);
			String cursorString = args.getString("arg.cursortype");
			// When arguments exist they must hold "arg.cursortype" with the exact name of a
			// CITY_CURSOR constant. Enum.valueOf throws for a null or unknown name.
			CITY_CURSOR cursorType = CITY_CURSOR.valueOf(cursorString);
			mCursorType = cursorType;
			if (args.containsKey("bbox")) {
				double[] bbox = args.getDoubleArray("bbox");
				if (bbox != null && bbox.length == 4) {
					mBoundingBox = new BoundingBox(bbox[0], bbox[1], bbox[2], bbox[3]);
				} else {
					myLog.I("bbox parameter array has not length 4");
				}
			} else {
				myLog.i("no bbox parameter");
			}
		}
		// Without a map name the fragment falls back to the whole world.
		if (mMapName == null) {
			mMapName = "world";
		}
		// The map name wins over the argument type. "world" in any case gives every city, and an
		// English country name gives that country. Any other name keeps the argument type, with
		// the name then used as the tile or big tile key.
		if (mMapName.equalsIgnoreCase("world")) {
			mCursorType = CITY_CURSOR.selectRecordsAll;
		} else if (mCountryNamesEn.contains(mMapName)) {
			mCursorType = CITY_CURSOR.selectRecordsCountryCode;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mCitiesDbAdapter != null) {
			mCitiesDbAdapter.changeCursor(null);
		}
		if (mDatabase != null) {
			mDatabase.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		myLog.i("");
		View view = inflater.inflate(R.layout.citylistfragment, container, false);
		mLLActionButtons = view.findViewById(R.id.ll_action_buttons);
		mLLCommonButtons = view.findViewById(R.id.ll_common_buttons);
		ImageButton gButMap = view.findViewById(R.id.but_map);
		// Sends every checked row to the host through addCities. This button lives in the action
		// bar, which is only visible while at least one row is checked.
		gButMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ifCityListFragment != null) {
					addCities();
				}
			}
		});
		mButDestination = view.findViewById(R.id.but_navto);
		// Only visible when exactly one row is checked, so setDestination always finds a single
		// candidate.
		mButDestination.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ifCityListFragment != null) {
					setDestination();
				}
			}
		});
		mCitiesList = view.findViewById(R.id.cities);
		mSwitchSortDist = view.findViewById(R.id.cities_sortdistance);
		final EditText inputSearch = view.findViewById(R.id.inputsearch);
		// The search field starts hidden and the search button toggles it. While it is hidden,
		// mNameFilter stays empty.
		inputSearch.setVisibility(View.GONE);
		Drawable iconSearch = VectorDrawableCompat.create(getResources(), R.drawable.ic_baseline_search_black_24, null);
		inputSearch.setCompoundDrawablesWithIntrinsicBounds(iconSearch, null, null, null);
		inputSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			// Re-queries on every keystroke. The adapter test matters because the adapter only
			// exists after the spinner's first selection.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mNameFilter = s.toString();
				myLog.i("mNameFilter " + mNameFilter);
				if (mCitiesDbAdapter != null) {
					myLog.i("call createCityCursor [1]");
					Cursor cursor = createCityCursor();
					mCitiesDbAdapter.changeCursor(cursor);
				}
			}
		});

		ImageButton gButSearch = view.findViewById(R.id.but_search);
		gButSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the field also drops the name filter and reloads the list without it.
				if (inputSearch.getVisibility() == View.VISIBLE) {
					inputSearch.setVisibility(View.GONE);
					mNameFilter = "";
					if (mCitiesDbAdapter != null) {
						myLog.i("call createCityCursor [2]");
						Cursor cursor = createCityCursor();
						mCitiesDbAdapter.changeCursor(cursor);
					}
				} else {
					inputSearch.setVisibility(View.VISIBLE);
				}
			}
		});

		mSpinnerPopulation = view.findViewById(R.id.population_spinner);
		// Population bound per spinner position. The spinner entries are read by index, so their
		// count and order must match these five values.
		final int[] populationOptions = new int[]{
				10000, 50000, 100000, 500000, 1000000
		};
		mSpinnerPopulation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				myLog.i("spinnerPopulation onItemSelected " + position + " " + populationOptions[position]);
				try {
					// A new population bound yields a new row set, so old checked positions and
					// the action bar are reset first.
					mCheckedPositions.clear();
					mLLActionButtons.setVisibility(View.GONE);
					mLLCommonButtons.setVisibility(View.VISIBLE);
					mPopulation = populationOptions[position];
					myLog.i("call createCityCursor [3]");
					myLog.i("mSwitchSortDist.isChecked() " + mSwitchSortDist.isChecked());
					Cursor cursor = createCityCursor();
					// On the first selection setupAdapter creates the adapter around this cursor,
					// and changeCursor with the same cursor changes nothing. On later selections
					// setupAdapter does nothing and changeCursor swaps in the new cursor, closing
					// the old one.
					setupAdapter(cursor);
					mCitiesDbAdapter.changeCursor(cursor);
				} catch (IndexOutOfBoundsException e) {
					// Falls back to the smallest bound, 10000, when the position lies outside the
					// array.
					mPopulation = populationOptions[0];
					myLog.I(e.getMessage());
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		if (savedInstanceState != null) {
			// The listener is already attached, so restoring the position also rebuilds the cursor
			// with the restored population bound and sort mode.
			mSpinnerPopulation.setSelection(savedInstanceState.getInt("mSpinnerPopulationPos"));
			mSwitchSortDist.setChecked(savedInstanceState.getBoolean("mbSortDist"));
		}
		gTvMapname = view.findViewById(R.id.tvmapname);
		// Requires mMapName to be non-null, which initCityCursorType guarantees by defaulting it
		// to "world".
		initMapName();
		gTvMapname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aldiCountries();
			}
		});

		try {
			// The database lives in the app's standard database directory and is opened read-only.
			// initView runs only if opening succeeds, so after a failure the sort switch and row
			// taps get no listeners, and createCityCursor returns null.
			File dbFile = getContext().getDatabasePath("DBCities.sqlite");
			myLog.i("dbFile " + dbFile.getPath());
			mDatabase = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			initView();
		} catch (SQLiteDatabaseLockedException |
				SQLiteCantOpenDatabaseException e) {
			myLog.I(e.getMessage());
			Toast.makeText(getContext(), getString(R.string.database_open_error, "DBCities.sqlite"), Toast.LENGTH_LONG).show();
		}

		return view;
	}

	private void initMapName() {
		// Compares against the localized "world" string resource. An English country name also
		// sets mCountryCode.
		if (mMapName.equalsIgnoreCase(getString(R.string.world))) {
			gTvMapname.setText(getString(R.string.all));
		} else if (mCountryNamesEn.contains(mMapName)) {
			mCountryCode = getCountryCode();
			// Looks for a string resource whose name equals the map name. getIdentifier returns 0
			// when there is none, and then the raw name is shown.
			int id = getContext().getResources().getIdentifier(mMapName, "string", getContext().getPackageName());
			if (id != 0) {
				gTvMapname.setText(getString(id));
			} else {
				gTvMapname.setText(mMapName);
			}
		} else {
			gTvMapname.setText(mMapName);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Single entry point for every list refresh. It reads the cursor type, map name, country code,
	 * population bound, name filter and sort switch together. It returns null when the database
	 * never opened, and changeCursor(null) then empties the list.
	 */
	private Cursor createCityCursor() {
		myLog.i(String.valueOf(mCursorType));
		myLog.i(String.valueOf(mMapName));
		myLog.i(String.valueOf(mCountryCode));
		myLog.i("mPopulation " + mPopulation);
		myLog.i("mSwitchSortDist.isChecked() " + mSwitchSortDist.isChecked());
		Cursor cursor;
		if (mDatabase == null) {
			return null;
		}
		if (!mSwitchSortDist.isChecked()) {
			// Cursor types without a case here fall through default to the tile query, with
			// mMapName used as the tile.
			switch (mCursorType) {
				default:
				case selectRecordsTile:
					cursor = selectRecordsTile(mMapName, mPopulation, mNameFilter);
					break;
				// With the switch off, both big-tile types sort by name; with it on, both sort by
				// distance. The switch decides the order, not the ByName or ByDist part of the
				// type name.
				case selectRecordsBigtileByName:
				case selectRecordsBigtileByDist:
					cursor = selectRecordsBigtileByName(mMapName, mPopulation, mNameFilter);
					break;
				case selectRecordsCountryCode:
					// This query gets no ORDER BY and no limit, so row order is whatever SQLite
					// returns.
					cursor = selectRecordsCountryCode(mCountryCode, mPopulation, mNameFilter, null);
					break;
				case selectRecordsAll:
					cursor = selectRecordsAll(mPopulation, mNameFilter);
					break;
				case selectCitiesForBbox:
					cursor = selectCitiesForBbox(mBoundingBox, mNameFilter, mPopulation);
					break;
			}
		} else {
			// Likewise, cursor types without a case here go to the tile query when sorting by
			// distance.
			switch (mCursorType) {
				default:
				case selectRecordsTile:
					cursor = selectRecordsTile(mMapName, new LatLong(m_poslat, m_poslon), mPopulation, mNameFilter);
					break;
				case selectRecordsBigtileByDist:
				case selectRecordsBigtileByName:
					cursor = selectRecordsBigtileByDist(mMapName, new LatLong(m_poslat, m_poslon), mPopulation, mNameFilter);
					break;
				case selectRecordsCountryCode:
					cursor = selectRecordsCountryCode(mCountryCode, new LatLong(m_poslat, m_poslon), mPopulation, mNameFilter);
					break;
				case selectRecordsAll:
					cursor = selectRecordsAll(new LatLong(m_poslat, m_poslon), mPopulation, mNameFilter);
					break;
				case selectCitiesForBbox:
					cursor = selectCitiesForBbox(new LatLong(m_poslat, m_poslon), mBoundingBox, mNameFilter, mPopulation);
					break;
			}
		}
		return cursor;
	}

	private void initView() {
		myLog.i(String.valueOf(mCursorType));
		myLog.i("mPopulation " + mPopulation);
		mSwitchSortDist.setOnClickListener(new View.OnClickListener() {
			// Toggling the sort order reorders the rows, so checked positions would point at other
			// cities. They are cleared before the new cursor is built.
			@Override
			public void onClick(View view) {
				myLog.i("onClick mSwitchSortDist.isChecked() " + mSwitchSortDist.isChecked());
				mCheckedPositions.clear();
				mLLActionButtons.setVisibility(View.GONE);
				mLLCommonButtons.setVisibility(View.VISIBLE);
				myLog.i("call createCityCursor [5]");
				Cursor cursor = createCityCursor();
				mCitiesDbAdapter.changeCursor(cursor);
			}
		});
		myLog.i("mSwitchSortDist.isChecked() " + mSwitchSortDist.isChecked());
		mCitiesList.setOnItemClickListener(getOnItemClickListener());
	}

	public AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			// Toggles the tapped position. The action bar replaces the common buttons while at
			// least one row is checked. Example: checking rows 2 and 5 gives a count of 2 and
			// hides the destination button; unchecking row 5 gives 1 and shows it again.
			public void onItemClick(
					AdapterView<?> arg0,
					View view,
					int position,
					long id)
			{
				boolean bChecked = mCheckedPositions.get(position) ;
				mCheckedPositions.put(position, !bChecked);
				if (getCheckedItems() > 0) {
					mLLActionButtons.setVisibility(View.VISIBLE);
					mLLCommonButtons.setVisibility(View.GONE);
				} else {
					mLLActionButtons.setVisibility(View.GONE);
					mLLCommonButtons.setVisibility(View.VISIBLE);
				}
				if (getCheckedItems() == 1) {
					mButDestination.setVisibility(View.VISIBLE);
				} else {
					mButDestination.setVisibility(View.GONE);
				}
				// Redraws so that bindView reapplies the checked state from mCheckedPositions.
				mCitiesDbAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Creates the adapter only once and attaches it to the list. Every later cursor must arrive
	 * through changeCursor.
	 */
	private void setupAdapter(Cursor cursor) {
		if (mCitiesDbAdapter == null) {
			mCitiesDbAdapter = new CitiesDbAdapter(getContext(), cursor, 0);
			mCitiesList.setAdapter(mCitiesDbAdapter);
		}
	}

	/**
	 * Counts true values only, because unchecked rows stay in the array as false. Example:
	 * {2:true, 5:false} gives 1.
	 */
	protected int getCheckedItems() {
		int count = 0;
		for (int i = 0; i < mCheckedPositions.size(); i++) {
			myLog.i(i + " " + mCheckedPositions.valueAt(i));
			if (mCheckedPositions.valueAt(i)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Takes meters and picks the precision from the meter value in both unit modes. 1234 m gives
	 * "1.2km", and 25000 m gives "25km". In imperial mode the km value is multiplied by
	 * Const.KM_TO_MILES. String.format uses the default locale, so the decimal separator can be a
	 * comma.
	 */
	private String formatDist(double dist) {
		String distString;
		if (bMetric) {
			if (dist < 9999) {
				distString = String.format("%.1f%s", dist / 1000, "km");
			} else {
				distString = String.format("%.0f%s", dist / 1000, "km");
			}
		} else {
			if (dist < 9999) {
				distString = String.format("%.1f%s", Const.KM_TO_MILES * dist / 1000, "mi");
			} else {
				distString = String.format("%.0f%s", Const.KM_TO_MILES * dist / 1000, "mi");
			}
		}
		return distString;
	}

	/**
	 * Walks the cursor positions in order and sends the first checked row whose name, lat and lon
	 * columns exist, then stops. If a column is missing it logs the error and goes on to the next
	 * checked row. The checked-row loop moves the adapter's shared cursor.
	 */
	private void setDestination() {
		Cursor c = mCitiesDbAdapter.getCursor();
		if (c.getCount() > 0) {
			for (int i = 0; i < c.getCount(); i++) {
				if (mCheckedPositions.get(i)) {
					c.moveToPosition(i);
					try {
						String poiName = c.getString(c.getColumnIndexOrThrow("name"));
						double poiLat = c.getDouble(c.getColumnIndexOrThrow("lat"));
						double poiLon = c.getDouble(c.getColumnIndexOrThrow("lon"));
						myLog.i("poiName " + poiName);
						if (ifCityListFragment != null) {
							ifCityListFragment.setDestination(new LatLong(poiLat, poiLon));
						}
						break;
					} catch (IllegalArgumentException e) {
						myLog.I(e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Works in two passes over the current cursor. The first counts checked positions within the
	 * cursor's range, so stale positions beyond it are ignored. The second builds a City from each
	 * checked row, marks it with the "LOCATION_" category and collects it for JSON conversion.
	 */
	protected void addCities() {
		Cursor c = mCitiesDbAdapter.getCursor();
		ArrayList<City> pois = new ArrayList<>();
		if (c.getCount() > 0) {
			int n = 0;
			for (int i = 0; i < c.getCount(); i++) {
				if (mCheckedPositions.get(i)) {
					n++;
				}
			}
			final String wmID[] = new String[n];
			n = 0;
			for (int i = 0; i < c.getCount() && n < wmID.length; i++) {
				if (mCheckedPositions.get(i)) {
					c.moveToPosition(i);
					try {
						String poiName = c.getString(c.getColumnIndexOrThrow("name"));
						String poiCountrycode = c.getString(c.getColumnIndexOrThrow("countrycode"));
						double poiLat = c.getDouble(c.getColumnIndexOrThrow("lat"));
						double poiLon = c.getDouble(c.getColumnIndexOrThrow("lon"));
						int poiPopulation = c.getInt(c.getColumnIndex(POPULATION));
						int poiMercatorX = c.getInt(c.getColumnIndex(MERCATORX));
						int poiMercatorY = c.getInt(c.getColumnIndex(MERCATORY));
						String poiTile = c.getString(c.getColumnIndex(TILE));
						String poiBigTile = c.getString(c.getColumnIndex(BIGTILE));
						// The row id is read as a string and stored in the City together with its
						// tile, big tile and Mercator coordinates.
						String cityID = c.getString(c.getColumnIndexOrThrow(ID));
						City city = new City(poiName, new LatLong(poiLat, poiLon),
								poiCountrycode, poiPopulation,
								poiMercatorX, poiMercatorY, poiTile, poiBigTile, cityID);
						city.category = "LOCATION_";
						myLog.i(city.ToString());
						pois.add(city);
						wmID[n] = poiName + "#" + poiCountrycode + "#" + poiLat + "#" + poiLon +
								"#" + cityID;
						n++;
					} catch (IllegalArgumentException e) {
						myLog.I(e.getMessage());
					}
				}
			}
			// True when at least one position was checked, even if every such row then failed on a
			// missing column. In that case the host receives an empty array.
			if (wmID.length > 0) {
				final String strings[] = new String[pois.size()];
				int n1 = 0;
				for (City poi : pois) {
					try {
						// n1 is advanced before toJson runs. If a city fails to convert, its slot
						// keeps null and the next city goes into the following slot.
						strings[n1++] = poi.toJson();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (ifCityListFragment != null) {
					ifCityListFragment.addCities(strings);
				}
			} else {
				myLog.I("No records selected");
			}
		} else {
			myLog.I("No records selected");
		}
	}

	/**
	 * Opens a full-screen country picker. Picking a country switches to the country query. "All"
	 * switches to every city but keeps mMapName. Reset re-reads the arguments and relabels the map
	 * name. Close only dismisses the dialog.
	 */
	private void aldiCountries() {
		AlertDialog.Builder adb = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
		adb.setTitle(getString(R.string.cities));
		adb.setIcon(R.drawable.ic_baseline_language_24);
		final ArrayAdapterWithIcon adapter = ArrayAdapterWithIcon
				.initListItems(getContext(),
						R.menu.menu_countries,
						android.R.layout.select_dialog_item,
						false);
		// The same click position indexes both the adapter items and this list, so the two must
		// come in the same order.
		final List<String> countryCodes = ArrayAdapterWithIcon.getTitlesCondensed();
		adb.setAdapter(adapter,
			new DialogInterface.OnClickListener () {
				public void onClick(DialogInterface dialog, int position) {
					mMapName = adapter.getItem(position);
					// A picked country replaces mMapName, so a later Reset is the only way back to
					// the argument's map name.
					mCountryCode = countryCodes.get(position);
					mCursorType = CITY_CURSOR.selectRecordsCountryCode;
					gTvMapname.setText(mMapName);
					myLog.i("call createCityCursor [6]");
					Cursor cursor = createCityCursor();
					mCitiesDbAdapter.changeCursor(cursor);
				}
            });
		adb.setNeutralButton(getString(R.string.all), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				mCursorType = CITY_CURSOR.selectRecordsAll;
				gTvMapname.setText(getString(R.string.all));
				myLog.i("call createCityCursor [7]");
				Cursor cursor = createCityCursor();
				mCitiesDbAdapter.changeCursor(cursor);
			}
		});
		adb.setNegativeButton(getString(R.string.reset_), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				initCityCursorType();
				initMapName();
				myLog.i("call createCityCursor [8]");
				Cursor cursor = createCityCursor();
				mCitiesDbAdapter.changeCursor(cursor);
			}
		});
		adb.setPositiveButton(getString(R.string.uc_close), null);
		adb.show();
	}

	/**
	 * Looks the map name up in the English country names, ignoring case, and returns the code at
	 * the same index. The two resource arrays must therefore be parallel. Returns "xx" when
	 * nothing matches, which the country queries then treat as a literal code.
	 */
	private String getCountryCode() {
		myLog.i("mMapName " + mMapName);
		String gCountryStringsEn[] = getContext().getResources().getStringArray(R.array.country_names_en);
		String gCountryCodes[] = requireContext().getResources().getStringArray(R.array.country_codes);
		String country_code = "xx";
		for (int i = 0; i < gCountryStringsEn.length; i++) {
			if (gCountryStringsEn[i].equalsIgnoreCase(mMapName)) {
				country_code = gCountryCodes[i];
				break;
			}
		}
		myLog.i(country_code);
		return country_code;
	}

	public class CitiesDbAdapter extends CursorAdapter {
		CitiesDbAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		/**
		 * Every new cursor (name, population, country or sort change) drops the checked positions,
		 * which refer to rows of the previous cursor, and hides the action buttons.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			mCheckedPositions.clear();
			mLLActionButtons.setVisibility(View.GONE);
			mLLCommonButtons.setVisibility(View.VISIBLE);
			super.changeCursor(cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.citylist_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView t1 = view.findViewById(android.R.id.text1);
			t1.setText(cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)));
			TextView t2 = view.findViewById(android.R.id.text2);
			TextView cityCheck = view.findViewById(R.id.city_check);
			String wmID = String.format("%s%s", "DBCities.sqlite", cursor.getString(cursor.getColumnIndexOrThrow(ID)));
			// Extract properties from cursor
			try {
				double poiLat = cursor.getDouble(cursor.getColumnIndexOrThrow(LAT));
				double poiLon = cursor.getDouble(cursor.getColumnIndexOrThrow(LON));
				// Utils.getDistanceKm returns kilometers, and the result is scaled to meters
				// because formatDist expects meters.
				double distm = 1000.0f * Utils.getDistanceKm(poiLat, poiLon, m_poslat, m_poslon);
				float bear = Utils.getBearing(m_poslat, m_poslon, poiLat, poiLon);
				// Brings a negative bearing into 0 to 360, so -90 becomes 270 before the arrow is
				// chosen.
				if (bear < 0) {
					bear = bear + 360.0f;
				}
				// Within 50 m only the distance is shown, since a direction that close carries
				// little meaning.
				if (distm > 50.0) {
					t2.setText(String.format("%s %s", formatDist(distm), Utils.getArrowDirection(bear, context)));
				} else {
					t2.setText(formatDist(distm));
				}
			} catch (IllegalArgumentException e) {
				myLog.I(e.getMessage());
			}
			cityCheck.setText((mPlaceMarkKeys.contains(wmID)) ? getString(R.string.uc_checkmark) : "");
			boolean isChecked = mCheckedPositions.get(cursor.getPosition());
			// The row layout's root view must be a CheckableLinearLayout, otherwise this cast
			// throws.
			CheckableLinearLayout cl = (CheckableLinearLayout) view;
			cl.setChecked(isChecked);
		}
	}

	/**
	 * Every row sorted by name, with the cursor moved to its first row. Returns null if the query
	 * throws IllegalStateException.
	 */
	public Cursor selectRecords() {
		Cursor cursor = null;
		try {
			cursor = mDatabase.query(TABLE_NAME, mCols, null,
					null, null, null, mOrderByName);
			if (cursor != null) {
				cursor.moveToFirst();
			}
		} catch (IllegalStateException e) {
			myLog.I("IllegalStateException");
			myLog.I(e.getMessage());
			return null;
		}
		return cursor;
	}

	/**
	 * Rows with population strictly above the bound, sorted by name. A SQLiteException or
	 * IllegalStateException is logged and leaves the result null.
	 */
	public Cursor selectRecords(int population) {
		String selection = POPULATION + " > ?";
		final String[] selectionArgs = {String.valueOf(population)};
		Cursor cursor = null;
		try {
			cursor = mDatabase.query(TABLE_NAME, mCols, selection,
					selectionArgs, null, null, mOrderByName);
			if (cursor != null) {
				cursor.moveToFirst();
			}
		} catch (SQLiteException |
				IllegalStateException e) {
			myLog.I(e.getMessage());
		}
		return cursor;
	}

	/**
	 * Names of up to iLimit cities of one country, the largest first. Returns null rather than an
	 * empty list when no row matches, and closes the cursor in both cases.
	 */
	public ArrayList<String> getBiggestCountryTownsArray(String country_code, int iLimit) {
		myLog.i("country_code " + country_code);
		Cursor c;
		ArrayList<String> list = new ArrayList<>();
		String query = COUNTRY_CODE + " = ?";
		String selectionArgs[] = {country_code};
		c = mDatabase.query(TABLE_NAME, mCols, query,
				selectionArgs, null, null, mOrderByPopulation, String.valueOf(iLimit));
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();

			do {
				// get the value from the database in column 1
				// then add it to the ArrayList
				try {
					list.add(c.getString(c.getColumnIndexOrThrow(KEY_NAME)));
				} catch (IllegalArgumentException e) {
					myLog.I(e.getMessage());
				}

			} while (c.moveToNext());
			c.close();
		} else {
			if (c != null) {
				c.close();
			}
			return null;
		}

		// return the ArrayList results
		return list;
	}

	/**
	 * Like the country version, but rows must also match the given big tile. Null when no row
	 * matches.
	 */
	public ArrayList<String> getBiggestNationalTownsArray(String tile, String country_code, int iLimit) {
		myLog.i(tile + " " + country_code);
		Cursor c;
		ArrayList<String> list = new ArrayList<>();
		String query = BIGTILE + " = ? AND " + COUNTRY_CODE + " = ?";
		String selectionArgs[] = {tile, country_code};
		c = mDatabase.query(TABLE_NAME, mCols, query,
				selectionArgs, null, null, mOrderByPopulation, String.valueOf(iLimit));
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();

			do {
				// get the value from the database in column 1
				// then add it to the ArrayList
				try {
					list.add(c.getString(c.getColumnIndexOrThrow(KEY_NAME)));
				} catch (IllegalArgumentException e) {
					myLog.I(e.getMessage());
				}

			} while (c.moveToNext());
			c.close();
		} else {
			if (c != null) {
				c.close();
			}
			return null;
		}

		// return the ArrayList results
		return list;
	}

	/**
	 * Up to iLimit entries formatted as "name (countrycode)" for one tile, the largest first. Null
	 * when the tile has no city with a population above 0.
	 */
	public ArrayList<String> getBiggestTownsArray(String tile, int iLimit) {
		Cursor c;
		ArrayList<String> list = new ArrayList<>();
		c = select3CitiesForTile(tile, iLimit);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();

			do {
				try {
					list.add(String.format("%s (%s)",
							c.getString(c.getColumnIndexOrThrow(KEY_NAME)),
							c.getString(c.getColumnIndexOrThrow(COUNTRY_CODE))));
				} catch (IllegalArgumentException e) {
					myLog.I(e.getMessage());
				}

			} while (c.moveToNext());
			c.close();
		} else {
			if (c != null) {
				c.close();
			}
			return null;
		}

		// return the ArrayList results
		return list;
	}

	private Cursor select3CitiesForTile(String tile, int iLimit) {
		myLog.i(tile);
		Cursor c;
		String query = TILE;
		// The arguments follow the placeholder order: tile first, then the population bound of 0.
		String selectionArgs[] = {tile, String.valueOf(0)};
		query += " = ? AND " + POPULATION + " > ?";
		c = mDatabase.query(TABLE_NAME, mCols, query,
				selectionArgs, null, null, mOrderByPopulation, String.valueOf(iLimit));
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Returns a cursor for the most populous cities inside the bounding box.
	 * An iLimit of -1 means no limit.
	 */
	Cursor selectCitiesForBboxLimited(BoundingBox boundingBox, int iLimit) {
		myLog.i(boundingBox.toString());
		// Strict comparisons, so a city lying exactly on an edge of the box is excluded. The bound
		// arguments below must keep the order max lat, min lat, max lon, min lon, population.
		String query = LAT + " < ? AND "+ LAT + " > ?" +
				" AND " + LON + " < ? AND " + LON + " > ?" +
				" AND " + POPULATION + " > ?";
		String[] selectionArgs = {String.valueOf(boundingBox.maxLatitude), String.valueOf(boundingBox.minLatitude),
				String.valueOf(boundingBox.maxLongitude), String.valueOf(boundingBox.minLongitude),
				String.valueOf(0)};
		Cursor c = mDatabase.query(TABLE_NAME, mCols, query,
				selectionArgs, null, null, mOrderByPopulation,
				iLimit == -1 ? null : String.valueOf(iLimit));
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Box query sorted by name. A non-empty sName adds a LIKE condition, and its pattern is
	 * appended as the last argument to match the placeholder added last.
	 */
	Cursor selectCitiesForBbox(BoundingBox boundingBox, String sName, int pop) {
		String query = LAT + " < ? AND "+ LAT + " > ?" +
				" AND " + LON + " < ? AND " + LON + " > ?" +
				" AND " + POPULATION + " > ?";
		String[] selectionArgs;
		if (sName != null && !TextUtils.isEmpty(sName)) {
			selectionArgs = new String[]{
					String.valueOf(boundingBox.maxLatitude), String.valueOf(boundingBox.minLatitude),
					String.valueOf(boundingBox.maxLongitude), String.valueOf(boundingBox.minLongitude),
					String.valueOf(pop), "%" + sName + "%"};
			query += " AND " + KEY_NAME + " LIKE ?";
		} else {
			selectionArgs = new String[]{
					String.valueOf(boundingBox.maxLatitude), String.valueOf(boundingBox.minLatitude),
					String.valueOf(boundingBox.maxLongitude), String.valueOf(boundingBox.minLongitude),
					String.valueOf(pop)};
		}

		Cursor c = mDatabase.query(TABLE_NAME, mCols, query,
				selectionArgs, null, null, mOrderByName, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Box query sorted by squared distance in Mercator units. The reference point is truncated to
	 * int and inlined into the ORDER BY, and no square root is needed because squaring keeps the
	 * order. Example: with reference (100, 200), a row at (103, 204) scores 9+16=25, and a row at
	 * (110, 200) scores 100 and comes later.
	 */
	Cursor selectCitiesForBbox(LatLong latLong, BoundingBox boundingBox, String sName, int pop) {
		int mercX = (int) Utils.getMercatorX(latLong.longitude);
		int mercY = (int) Utils.getMercatorY(latLong.latitude);
		String orderBy = "((" + MERCATORX + " - " + mercX + ") * (" + MERCATORX + " - " + mercX + ")" +
				" + (" + MERCATORY + " - " + mercY + ") * (" + MERCATORY + " - " + mercY + "))" +
				" ASC";
		myLog.i(boundingBox.toString());
		String query = LAT + " < ? AND "+ LAT + " > ?" +
				" AND " + LON + " < ? AND " + LON + " > ?" +
				" AND " + POPULATION + " > ?";
		String[] selectionArgs;
		if (sName != null && !TextUtils.isEmpty(sName)) {
			selectionArgs = new String[]{
					String.valueOf(boundingBox.maxLatitude), String.valueOf(boundingBox.minLatitude),
					String.valueOf(boundingBox.maxLongitude), String.valueOf(boundingBox.minLongitude),
					String.valueOf(pop), "%" + sName + "%"};
			query += " AND " + KEY_NAME + " LIKE ?";
		} else {
			selectionArgs = new String[]{
					String.valueOf(boundingBox.maxLatitude), String.valueOf(boundingBox.minLatitude),
					String.valueOf(boundingBox.maxLongitude), String.valueOf(boundingBox.minLongitude),
					String.valueOf(pop)};
		}

		Cursor c = mDatabase.query(TABLE_NAME, mCols, query,
				selectionArgs, null, null, orderBy, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Formats the box's largest cities as "name (countrycode)". An iLimit of -1 returns all of
	 * them. Null when the box holds no city with a population above 0.
	 */
	public ArrayList<String> getBiggestTownsArrayBbox(BoundingBox boundingBox, int iLimit) {
		Cursor c;
		ArrayList<String> list = new ArrayList<>();
		c = selectCitiesForBboxLimited(boundingBox, iLimit);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();

			do {
				try {
					list.add(String.format("%s (%s)",
							c.getString(c.getColumnIndexOrThrow(KEY_NAME)),
							c.getString(c.getColumnIndexOrThrow(COUNTRY_CODE))));
				} catch (IllegalArgumentException e) {
					myLog.I(e.getMessage());
				}

			} while (c.moveToNext());
			c.close();
		} else {
			if (c != null) {
				c.close();
			}
			return null;
		}

		// return the ArrayList results
		return list;
	}

	/**
	 * The filter is wrapped in % so it matches anywhere in the name; "ber" matches any name
	 * containing "ber". SQLite LIKE ignores case for ASCII letters, and % or _ typed by the user
	 * act as wildcards.
	 */
	Cursor selectRecordsBigtileByName(String sBigtile, int population, String sName) {
		myLog.i(sBigtile);
		String query;
		String[] selectionArgs;
		// The name condition comes first, so its pattern is the first argument. Without a filter
		// the big tile is the first argument.
		if (sName != null && !TextUtils.isEmpty(sName)) {
			query = KEY_NAME + " LIKE ? AND ";
			query += BIGTILE;
			query += " = ? AND " + POPULATION + " > ?";
			selectionArgs = new String[]{"%" + sName + "%", sBigtile, String.valueOf(population)};
		} else {
			query = BIGTILE;
			query += " = ? AND " + POPULATION + " > ?";
			selectionArgs = new String[]{sBigtile, String.valueOf(population)};
		}
		Cursor c = mDatabase.query(TABLE_NAME, mCols, query,
				selectionArgs, null, null, mOrderByName, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Same rows as selectRecordsBigtileByName, ordered by squared Mercator distance to latLong, as
	 * in selectCitiesForBbox.
	 */
	Cursor selectRecordsBigtileByDist(String sBigtile, LatLong latLong, int population, String sName) {
		int mercX = (int) Utils.getMercatorX(latLong.longitude);
		int mercY = (int) Utils.getMercatorY(latLong.latitude);
		String orderBy = "((" + MERCATORX + " - " + mercX + ") * (" + MERCATORX + " - " + mercX + ") + " +
				"(" + MERCATORY + " - " + mercY + ") * (" + MERCATORY + " - " + mercY + "))" +
				" ASC";
		String query;
		String[] selectionArgs;
		if (sName != null && !TextUtils.isEmpty(sName)) {
			query = KEY_NAME + " LIKE ? AND ";
			query += BIGTILE;
			query += " = ? AND " + POPULATION + " > ?";
			selectionArgs = new String[]{"%" + sName + "%", sBigtile, String.valueOf(population)};
		} else {
			query = BIGTILE;
			query += " = ? AND " + POPULATION + " > ?";
			selectionArgs = new String[]{sBigtile, String.valueOf(population)};
		}
		Cursor c = mDatabase.query(TABLE_NAME, mCols, query,
				selectionArgs, null, null, orderBy, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Cities of one tile above the population bound, with an optional name filter, sorted by name.
	 */
	Cursor selectRecordsTile(String sTile, int population, String sName) {
		myLog.i(sTile);
		Cursor c;
		String query;
		String[] selectionArgs;
		if (sName != null && !TextUtils.isEmpty(sName)) {
			query = KEY_NAME + " LIKE ? AND ";
			query += TILE;
			query += " = ? AND " + POPULATION + " > ?";
			selectionArgs = new String[]{"%" + sName + "%", sTile, String.valueOf(population)};
		} else {
			query = TILE;
			query += " = ? AND " + POPULATION + " > ?";
			selectionArgs = new String[]{sTile, String.valueOf(population)};
		}
		c = mDatabase.query(TABLE_NAME, mCols, query,
                selectionArgs, null, null, mOrderByName, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Returns a cursor for the cities in sTile above the population minimum,
	 * sorted by distance to latLong.
	 */
	Cursor selectRecordsTile(String sTile, LatLong latLong, int population, String sName) {
		// Distance order is the same squared Mercator sum used by the other distance queries.
		int mercX = (int) Utils.getMercatorX(latLong.longitude);
		int mercY = (int) Utils.getMercatorY(latLong.latitude);
		String orderBy = "((" + MERCATORX + " - " + mercX + ") * (" + MERCATORX + " - " + mercX + ")" +
				" + (" + MERCATORY + " - " + mercY + ") * (" + MERCATORY + " - " + mercY + "))" +
				" ASC";
		Cursor c;
		String query;
		String[] selectionArgs;
		if (sName != null && !TextUtils.isEmpty(sName)) {
			query = KEY_NAME + " LIKE ? AND ";
			query += TILE;
			query += " = ? AND " + POPULATION + " > ?";
			selectionArgs = new String[]{"%" + sName + "%", sTile, String.valueOf(population)};
		} else {
			query = TILE;
			query += " = ? AND " + POPULATION + " > ?";
			selectionArgs = new String[]{sTile, String.valueOf(population)};
		}
		c = mDatabase.query(TABLE_NAME, mCols, query,
				selectionArgs, null, null, orderBy, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * No ORDER BY is given. A null sLimit means no LIMIT clause, and createCityCursor passes null.
	 */
	public Cursor selectRecordsCountryCode(String country_code, int population, String sName, String sLimit) {
		Cursor c;
		String query;
		String[] selectionArgs;
		if (sName != null && !TextUtils.isEmpty(sName)) {
			query = KEY_NAME + " LIKE ? AND ";
			query += COUNTRY_CODE;
			query += " = ? AND " + POPULATION + " > ?";
			selectionArgs = new String[]{"%" + sName + "%", country_code, String.valueOf(population)};
		} else {
			query = COUNTRY_CODE;
			query += " = ? AND " + POPULATION + " > ?";
			selectionArgs = new String[]{country_code, String.valueOf(population)};
		}
		c = mDatabase.query(TABLE_NAME, mCols, query,
                selectionArgs, null, null, null, sLimit);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Country query ordered by squared Mercator distance to latLong. It takes no limit.
	 */
	Cursor selectRecordsCountryCode(String country_code, LatLong latLong, int population, String sName) {
		int mercX = (int) Utils.getMercatorX(latLong.longitude);
		int mercY = (int) Utils.getMercatorY(latLong.latitude);
		String orderBy = "((" + MERCATORX + " - " + mercX + ") * (" + MERCATORX + " - " + mercX + ")" +
				" + (" + MERCATORY + " - " + mercY + ") * (" + MERCATORY + " - " + mercY + "))" +
				" ASC";
		String query;
		String[] selectionArgs;
		if (sName != null && !TextUtils.isEmpty(sName)) {
			query = KEY_NAME + " LIKE ? AND ";
			query += COUNTRY_CODE;
			query += " = ? AND " + POPULATION + " > ?";
			selectionArgs = new String[]{"%" + sName + "%", country_code, String.valueOf(population)};
		} else {
			query = COUNTRY_CODE;
			query += " = ? AND " + POPULATION + " > ?";
			selectionArgs = new String[]{country_code, String.valueOf(population)};
		}
		Cursor c = mDatabase.query(TABLE_NAME, mCols, query,
                selectionArgs, null, null, orderBy, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Every city above the bound, optionally filtered by name, sorted by name. This is the query
	 * used for the "world" map.
	 */
	Cursor selectRecordsAll(int population, String sName) {
		String query;
		String[] selectionArgs;
		if (sName != null && !TextUtils.isEmpty(sName)) {
			query = KEY_NAME + " LIKE ? AND ";
			query += POPULATION + " > ?";
			selectionArgs = new String[]{"%" + sName + "%", String.valueOf(population)};
		} else {
			query = POPULATION + " > ?";
			selectionArgs = new String[]{String.valueOf(population)};
		}
		Cursor c = mDatabase.query(TABLE_NAME, mCols, query,
                selectionArgs, null, null, mOrderByName, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Every city above the bound, ordered by squared Mercator distance to latLong. The closest
	 * city is first.
	 */
	Cursor selectRecordsAll(LatLong latLong, int population, String sName) {
		myLog.i("");
		int mercX = (int) Utils.getMercatorX(latLong.longitude);
		int mercY = (int) Utils.getMercatorY(latLong.latitude);
		String orderBy = "((" + MERCATORX + " - " + mercX + ") * (" + MERCATORX + " - " + mercX + ")" +
				" + (" + MERCATORY + " - " + mercY + ") * (" + MERCATORY + " - " + mercY + "))" +
				" ASC";
		String query;
		String[] selectionArgs;
		if (sName != null && !TextUtils.isEmpty(sName)) {
			query = KEY_NAME + " LIKE ? AND ";
			query += POPULATION + " > ?";
			selectionArgs = new String[]{"%" + sName + "%", String.valueOf(population)};
		} else {
			query = POPULATION + " > ?";
			selectionArgs = new String[]{String.valueOf(population)};
		}
		Cursor c = mDatabase.query(TABLE_NAME, mCols, query,
                selectionArgs, null, null, orderBy, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Keeps only strings with exactly eight "#" fields whose field 1 is not "ROUTE_". The key
	 * joins fields 3 and 4 without a separator: fields "X" and "42" give "X42". It only matches a
	 * row in bindView when field 3 is "DBCities.sqlite" and field 4 is the row's _id.
	 */
	private void createPlacemarkKeys(ArrayList<String> placeMarkStrings) {
		for (String markString : placeMarkStrings) {
			String[] parts = markString.split("#");
			if (parts.length == 8 && !parts[1].equals("ROUTE_")) {
				String wmID = String.format("%s%s", parts[3], parts[4]);
				mPlaceMarkKeys.add(wmID);
			}
		}
		myLog.i("mPlaceMarkKeys " + mPlaceMarkKeys.size());
	}
}
