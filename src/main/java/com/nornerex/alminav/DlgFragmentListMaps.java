/*
 * Dialog that lists the .map files under the app's almimaps_smalltiles folder and lets the user
 * confirm, inspect or delete one. A menu shown only in debuggable builds exports or imports those
 * maps, and the cycleway and topotiles .mbtiles folders, as zip files. onCreateView fills two
 * parallel name lists through createMapItems, binds the displayed list to MapArrayAdapter, and
 * passes a confirmed map to the host through InfaDlgFragmentListMaps. Exports zip a folder into
 * the cache directory on a BackgroundTask and hand the file to a share chooser. Imports open a
 * document picker through result launchers registered at construction, then unzip the chosen
 * stream on a BackgroundTask, with the entry count read from a #N# tag in the export file name.
 * Every background job locks screen orientation until onPostExecute, and all buttons check
 * mLastSelectionPos before indexing the lists.
 */
package com.nornerex.alminav;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.SendZipBroadcastReceiver;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.CityQuery;
import com.nornerex.core.utils.FileUtils;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.BopfAlert;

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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileInfo;

public class DlgFragmentListMaps extends DialogFragment {
    private final MyLog myLog = new MyLog(false);
    /**
     * Host callback, null until setCallBacks is called; every use checks for null, so without a
     * host the download and confirm buttons only close the dialog.
     */
    private InfaDlgFragmentListMaps infaDlgFragmentListMaps;

    /**
     * Host contract: selectMap receives both the file-name stem and the displayed name of the
     * confirmed map, and downLoad is invoked by the download button.
     */
    public interface InfaDlgFragmentListMaps {
        /**
         * Callback.
         *
         * @param sMapNameOriginal   name of a map
         * @param sMapNameTranslated translated map name
         */
        void selectMap(String sMapNameOriginal, String sMapNameTranslated);

        /**
         * Called before dismiss, so the host gets it while the dialog is still attached.
         */
        void downLoad();
    }

    /**
     * Inflated root; the progress views and the list are looked up through it later, so those
     * methods only work after onCreateView has run.
     */
    View mRootView;
    /**
     * Lowercased, sorted file-name stems of the .map files; index i here and in mMaps_translated
     * always names the same map, because createMapItems appends to both in one loop.
     */
    ArrayList<String> mMaps_original = new ArrayList<>();
    /**
     * Displayed names and also the adapter's backing list: it is cleared and refilled in place,
     * never reassigned, so notifyDataSetChanged shows the new content. World and tile maps show
     * their stem; a country map shows the string resource named like its stem when one exists.
     */
    ArrayList<String> mMaps_translated = new ArrayList<>();
    /**
     * Up to three town names joined with trailing spaces, keyed by stem; filled only for tile maps
     * (neither world nor a country) whose bounding box is known and whose town query returns
     * something.
     */
    HashMap<String, String> mHmapCities = new HashMap<>();
    /**
     * Whether <stem>.mbtiles exists in filesDir/cycleway; only tile maps with a bounding box get
     * an entry, so a missing key means world, a country map, or a tile map without a box.
     */
    HashMap<String, Boolean> mHmapCycleways = new HashMap<>();
    /**
     * Whether <stem>.mbtiles exists in filesDir/topotiles; set for world, for country maps and for
     * tile maps with a bounding box.
     */
    HashMap<String, Boolean> mHmapTopotiles = new HashMap<>();
    /**
     * Row index shared by both name lists, or -1 when nothing is selected; saved across recreation
     * by onSaveInstanceState.
     */
    private int mLastSelectionPos = -1;
    /**
     * Files written so far by zipSubFolder; reset at the start of each zipAlmimaps call.
     */
    int mProcessedZips = 0;
    /**
     * Total file count set by zipAlmimaps; the progress denominator in zipSubFolder and the number
     * placed between the '#' signs of the export name.
     */
    int mZipFiles = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and a fullscreen light Material theme, so the list layout fills the screen.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);

        // dismiss Alert
        BopfAlert bopfAlert = (BopfAlert) getChildFragmentManager().findFragmentByTag(BopfAlert.class.getSimpleName());
        // Every BopfAlert in this class is shown under its simple class name, so one restored by
        // the child fragment manager after recreation is found here and dismissed, and the
        // recreated dialog starts without an alert.
        if (bopfAlert != null) {
            bopfAlert.dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.list_maps, container, false);

        // Download hands control to the host and then closes the dialog, with or without a host
        // callback.
        Button buttonDownload = mRootView.findViewById(R.id.but_download);
        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infaDlgFragmentListMaps != null) {
                    infaDlgFragmentListMaps.downLoad();
                }
                dismiss();
            }
        });

        // Tapping the title closes the dialog without selecting anything.
        TextView textView = mRootView.findViewById(R.id.maps_title);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ImageButton butMore = mRootView.findViewById(R.id.but_more);
        butMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMapMenu(butMore);
            }
        });
        // display buttonMore button only in debuggable builds
        boolean bShow = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        butMore.setVisibility(bShow ? View.VISIBLE : View.GONE);

        // Action row with confirm, delete and info; visible only while a row is selected.
        LinearLayout ll_actions = mRootView.findViewById(R.id.ll_action_buttons);
        ImageButton but_confirm = mRootView.findViewById(R.id.but_confirm);
        but_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // make sure we have a valid map
                if (mLastSelectionPos < 0)
                    return;
                // getMapInfo doubles as a validity check: it returns null when the file is missing
                // or its mapsforge header can't be read, and only then is the selection refused
                // with a corrupt-map alert instead of being passed to the host.
                String sMapInfo = getMapInfo(mMaps_original.get(mLastSelectionPos));
                if (sMapInfo != null) {
                    if (infaDlgFragmentListMaps != null) {
                        if (mLastSelectionPos >= 0) {
                            String sMapNameOriginal = mMaps_original.get(mLastSelectionPos);
                            String sMapNameTranslated = mMaps_translated.get(mLastSelectionPos);
                            infaDlgFragmentListMaps.selectMap(sMapNameOriginal, sMapNameTranslated);
                        }
                    }
                    dismiss();
                } else {
                    // show Alert
                    String mapName = mMaps_original.get(mLastSelectionPos);
                    BopfAlert bopfAlert = new BopfAlert();
                    Bundle arguments = new Bundle();
                    arguments.putString("arg.alert.title", getString(R.string.map_corrupt, mapName));
                    arguments.putInt("arg.alert.icon", R.drawable.ic_baseline_error_24);
                    bopfAlert.setArguments(arguments);
                    bopfAlert.show(getChildFragmentManager(), BopfAlert.class.getSimpleName());
                }
            }
        });

        // Preselects the map stored under setting.mapname, defaulting to world; createMapItems
        // returns its sorted index, or -1 when no such file exists.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String sCurMapName = sharedPreferences.getString("setting.mapname", "world");
        mLastSelectionPos = createMapItems(sCurMapName);

        // A saved index wins over the preference, so after a rotation the user's current choice
        // stays selected rather than the stored map.
        if (savedInstanceState != null) {
            mLastSelectionPos = savedInstanceState.getInt("mLastSelectionPos");
        }
        myLog.i("mLastSelectionPos " + mLastSelectionPos);

        final ListView listView = mRootView.findViewById(R.id.list_maps);
        final ArrayAdapter<String> adapter = new MapArrayAdapter(getContext(), R.layout.list_map_item, android.R.id.text1, mMaps_translated);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(mLastSelectionPos, true);
        if (mLastSelectionPos >= 0) { // last selected item is a valid map item
            ll_actions.setVisibility(View.VISIBLE);
            listView.setSelection(mLastSelectionPos);
        }

        // set listener for listView
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In single-choice mode the ListView has already moved its checked position to the
                // tapped row when this runs, so equality with the previous selection means the
                // same row was tapped again and it is deselected. Example: row 2 selected, tap row
                // 2 → checked 2 equals 2 → uncheck, hide actions, -1; tap row 4 instead →
                // selection becomes 4.
                if (mLastSelectionPos == listView.getCheckedItemPosition()) {
                    listView.setItemChecked(mLastSelectionPos, false);
                    ll_actions.setVisibility(View.GONE);
                    mLastSelectionPos = -1;
                } else {
                    mLastSelectionPos = position;
                    ll_actions.setVisibility(View.VISIBLE);
                }
            }
        });

        ImageButton but_delete = mRootView.findViewById(R.id.but_delete);
        but_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // make sure we have a valid map
                if (mLastSelectionPos < 0)
                    return;
                // ask for delete
                BopfAlert bopfAlert = new BopfAlert();
                Bundle arguments = new Bundle();
                arguments.putString("arg.alert.title", getString(R.string.ask_delete_map,
                        mMaps_original.get(mLastSelectionPos)));
                arguments.putString("arg.alert.button1", getString(R.string.uc_checkmark));
                bopfAlert.setArguments(arguments);
                // Only the confirm button acts; the other two callbacks do nothing, so cancelling
                // keeps the current selection.
                bopfAlert.setCallback(new BopfAlert.InfaBopfAlert() {
                    @Override
                    public void clickButton1() {
                        // The stem is read before mLastSelectionPos is reset; afterwards both
                        // lists are emptied and rebuilt from disk with no preselection, and the
                        // adapter is notified because it shares mMaps_translated.
                        deleteMap(mMaps_original.get(mLastSelectionPos));
                        mLastSelectionPos = -1;
                        mMaps_original.clear();
                        mMaps_translated.clear();
                        createMapItems("");
                        adapter.notifyDataSetChanged();
                        // clearChoices drops the ListView's own checked row so it agrees with
                        // mLastSelectionPos = -1.
                        listView.clearChoices();
                        ll_actions.setVisibility(View.GONE);
                        bopfAlert.dismiss();
                    }

                    @Override
                    public void clickButton2() {
                    }

                    @Override
                    public void dismiss() {
                    }
                });
                bopfAlert.show(getChildFragmentManager(), BopfAlert.class.getSimpleName());
            }
        });

        ImageButton butInfo = mRootView.findViewById(R.id.but_info);
        butInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // make sure we have a valid map
                if (mLastSelectionPos < 0)
                    return;
                // A null result (unreadable map) is still passed on; showMapInfo then shows the
                // corrupt-map alert.
                String sInfo = getMapInfo(mMaps_original.get(mLastSelectionPos));
                showMapInfo(sInfo);
            }
        });

        return mRootView;
    } //onCreateView

    /**
     * Show popup-menu
     * @param view view
     */
    private void showPopupMapMenu (View view) {
        myLog.i( "");
        // Anchored to the more button with END gravity; each entry starts one export or import
        // job.
        PopupMenu popup = new PopupMenu(getContext(), view, Gravity.END);
        // inflate menu
        popup.inflate(R.menu.menu_maps);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.menu_create_zip) {
                    createZipBackGround();
                } else if (itemId == R.id.menu_import_zip) {
                    // Selection is cleared before the picker opens because a successful import
                    // rebuilds both name lists, which would make old indexes point at other maps.
                    mLastSelectionPos = -1;
                    mRootView.findViewById(R.id.ll_action_buttons).setVisibility(View.GONE);
                    ListView listView = mRootView.findViewById(R.id.list_maps);
                    listView.clearChoices();
                    askLaunchImportZip();
                } else if (itemId == R.id.menu_cycleway_create_zip) {
                    // Cycleway and topotiles exports share one routine, parameterised by the
                    // folder name under filesDir.
                    createMbtilesZipBackGround("cycleway");
                } else if (itemId == R.id.menu_cycleway_import_zip) {
                    askLaunchImportCyclewayZip();
                } else if (itemId == R.id.menu_topomaps_create_zip) {
                    createMbtilesZipBackGround("topotiles");
                } else if (itemId == R.id.menu_topomaps_import_zip) {
                    askLaunchImportTopotilesZip();
                }
                // Returning false reports the click as not consumed; the chosen job has already
                // been started above.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Delete map
     */
    private void deleteMap(String mapName) {
        // Counts successful deletions over up to six targets: the .map file, the <stem>3d-gh
        // directory, the cycleway and topotiles .mbtiles files, the pois_<stem> database and
        // coli/<stem>_coli.map. Missing files just don't count; e.g. only the map and a topotiles
        // file present → deleted = 2 in the toast.
        int deleted = 0;
        // delete mapfile itself
        File mapsDir = new File(getContext().getFilesDir(), "almimaps_smalltiles");
        File mapFile = new File(mapsDir, mapName + ".map");
        boolean bDeleted = mapFile.delete();
        if (bDeleted) {
            deleted++;
        }
        myLog.I(mapFile.getPath() + " delete " + bDeleted);
        // delete the associated 3d-gh dir
        File graphDir = new File(mapsDir, mapName + "3d-gh");
        // Emptied first because File.delete only removes an empty directory.
        FileUtils.deleteDirContents(graphDir);
        bDeleted = graphDir.delete();
        if (bDeleted) {
            deleted++;
        }
        myLog.I(graphDir.getPath() + " delete " + bDeleted);

        // delete a possible associated mbtiles file
        File filesDir = mapsDir.getParentFile();
        // The mbtiles folders are siblings of almimaps_smalltiles, both directly under filesDir.
        File tilesDir = new File(filesDir, "cycleway");
        File mbtilesFile = new File(tilesDir, mapName + ".mbtiles");
        bDeleted = mbtilesFile.delete();
        if (bDeleted) {
            deleted++;
        }
        myLog.I(mbtilesFile.getPath() + " delete " + bDeleted);

        tilesDir = new File(filesDir, "topotiles");
        mbtilesFile = new File(tilesDir, mapName + ".mbtiles");
        bDeleted = mbtilesFile.delete();
        if (bDeleted) {
            deleted++;
        }
        myLog.I(mbtilesFile.getPath() + " delete " + bDeleted);

        // delete a possible POI database
        File poiDbFile = getContext().getDatabasePath("pois_" + mapName);
        // getDatabasePath resolves the name inside the app's databases directory.
        bDeleted = poiDbFile.delete();
        if (bDeleted) {
            deleted++;
        }
        myLog.I(poiDbFile.getPath() + " delete " + bDeleted);

        // delete a possible coli map
        File coliDir = new File(mapsDir, "coli");
        File coliMapFile = new File(coliDir, mapName + "_coli.map");
        bDeleted = coliMapFile.delete();
        if (bDeleted) {
            deleted++;
        }
        myLog.I(coliMapFile.getPath() + " delete " + bDeleted);

        myLog.I("files deleted: " + deleted);
        // The toast reports the count together with the deleted stem.
        Toast.makeText(getContext(), getString(R.string.mapfiles_deleted, deleted, mapName), Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds both name lists and the status maps from filesDir/almimaps_smalltiles and returns
     * the sorted index of curMap (case-insensitive), or -1. It only appends, so callers clear the
     * lists first. Example: files Alps.map and world.map give stems [alps, world]; curMap "world"
     * returns 1, and an empty curMap returns -1.
     */
    private int createMapItems(String curMap) {
        File file = new File(getContext().getFilesDir(), "almimaps_smalltiles");
        myLog.i(file.getPath());
        File[] mapFiles = file.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".map");
            }
        });
        // listFiles returns null when the folder doesn't exist or can't be read; then the dialog
        // closes itself and no rows are built. An empty folder gives an empty array, not null, and
        // an empty list.
        if (mapFiles == null) {
            myLog.i("mapFiles == null");
            dismiss();
            return -1;
        }
        for (File file_ : mapFiles) {
            String mapName = file_.getName();
            // Lowercasing happens before the extension is removed, so "X.MAP" also becomes "x".
            mapName = mapName.toLowerCase().replace(".map", "");
            // fill in the original mapnames
            mMaps_original.add(mapName);
        }
        // Sorting precedes the second loop, so the returned index and both lists follow the sorted
        // order.
        Collections.sort(mMaps_original);
        int lastSelectionPos = -1;
        for (int i = 0; i < mMaps_original.size(); i++) {
            String mapName = mMaps_original.get(i);
            if (mapName.equalsIgnoreCase(curMap)) {
                lastSelectionPos = i;
            }
            // fill in the translated (screen) mapnames
            // world
            if (mapName.equalsIgnoreCase("world")) {
                mMaps_translated.add(mapName);
                boolean bTopotilesFile = checkTopotiles(mapName);
                mHmapTopotiles.put(mapName, bTopotilesFile);
            } else if (Const.COUNTRY_MAPS.contains(mapName)) {
                // get translated country name from string resource
                int resId = getContext().getResources().getIdentifier(mapName, "string", getContext().getPackageName());
                // getIdentifier looks the stem up as a string resource name and returns 0 when
                // there is none; the stem itself is then shown.
                if (resId != 0) {
                    mMaps_translated.add(getString(resId));
                } else {
                    mMaps_translated.add(mapName);
                }
                boolean bTopotilesFile = checkTopotiles(mapName);
                mHmapTopotiles.put(mapName, bTopotilesFile);
            } else {
                mMaps_translated.add(mapName);
                // get the first 3 cities/towns/villages for this map
                BoundingBox boundingBox = Utils.getTileBbox(mapName);
                // Any other map is a tile map; Utils.getTileBbox is given its stem, and with a
                // null box no towns, cycleway or topotiles entry is recorded for it.
                if (boundingBox != null) {
                    CityQuery cityQuery = new CityQuery(getContext());
                    // Each lookup opens and closes its own CityQuery and asks for at most three
                    // towns; the joined text keeps a trailing space, e.g. "A B C ".
                    ArrayList<String> citiesArrayList = cityQuery.getBiggestTownsArrayBbox(boundingBox, 3);
                    cityQuery.close();

                    StringBuilder cities = new StringBuilder();
                    if (citiesArrayList != null && !citiesArrayList.isEmpty()) {
                        for (String city : citiesArrayList) {
                            cities.append(city).append(" ");
                            myLog.i(city);
                        }
                        mHmapCities.put(mapName, cities.toString());
                    }
                    boolean bCycleways = checkCycleway(mapName);
                    mHmapCycleways.put(mapName, bCycleways);

                    boolean bTopotilesFile = checkTopotiles(mapName);
                    mHmapTopotiles.put(mapName, bTopotilesFile);
                } else {
                    myLog.I("BoundingBox = null " + mapName);
                }
            }
        }
        return lastSelectionPos;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selected index is saved; the name lists are rebuilt from disk in onCreateView
        // every time.
        outState.putInt("mLastSelectionPos", mLastSelectionPos);
    }

    /**
     * get information about a map.
     *
     * @param mapName map-name
     * @return sMapInfo or null if the file is missing or can't be read
     */
    @SuppressLint("DefaultLocale")
    private String getMapInfo(String mapName) {
        File file = new File(getContext().getFilesDir(), "almimaps_smalltiles");
        File file1 = new File(file, mapName + ".map");
        if (file1.exists()) {
            try {
                // The MapFile is opened only to read its header info and closed before formatting;
                // any exception while reading ends in the null return below.
                MapFile mapFile = new MapFile(file1);
                MapFileInfo mapFileInfo = mapFile.getMapFileInfo();
                mapFile.close();
                StringBuilder builder = new StringBuilder();
                // Whole megabytes by integer division, e.g. 157,286,400 bytes → 150 MB; the date
                // follows with an abbreviated month.
                builder.append(getString(R.string.file_size)).append(": ").append(mapFileInfo.fileSize / 1024 / 1024).append(" MB \n");
                builder.append(getString(R.string.map_date)).append(": ").append(DateUtils.formatDateTime(getContext(), mapFileInfo.mapDate, DateUtils.FORMAT_ABBREV_MONTH)).append("\n");
                if (mapFileInfo.boundingBox != null) {
                    builder.append(getString(R.string.bounding_box)).append(": ").append(mapFileInfo.boundingBox.toString()).append("\n");
                }
                if (mapFileInfo.startPosition != null) {
                    builder.append(getString(R.string.start_position)).append(": ").append(mapFileInfo.startPosition.toString()).append("\n");
                }
                // Towns are added only for tile maps, as in createMapItems, but here the box comes
                // from the file header rather than from Utils.getTileBbox.
                if (!mapName.equalsIgnoreCase("world") && !Const.COUNTRY_MAPS.contains(mapName)) {
                    // get the first 3 cities/towns/villages for this map
                    CityQuery cityQuery = new CityQuery(getContext());
                    ArrayList<String> citiesArrayList = cityQuery.getBiggestTownsArrayBbox(mapFileInfo.boundingBox, 3);
                    cityQuery.close();
                    if (citiesArrayList != null && !citiesArrayList.isEmpty()) {
                        builder.append("\n");
                        for (String city : citiesArrayList) {
                            builder.append(city).append("\n");
                            myLog.i(city);
                        }
                    }
                }
                String sOut = builder.toString();
                myLog.I(sOut);
                return sOut;
            } catch (Exception e) {
                e.printStackTrace();
                myLog.I(e.getMessage());
            }
        }
        return null;
    }

    /**
     * show info about map
     */
    @SuppressLint("SetTextI18n")
    private void showMapInfo(String sInfo) {
        // Depends on a valid mLastSelectionPos; the info button returns early before calling when
        // it is negative.
        String sMapName = mMaps_original.get(mLastSelectionPos);
        BopfAlert bopfAlert = new BopfAlert();
        Bundle arguments = new Bundle();
        // Null info yields the same corrupt-map alert as the confirm button: error icon, no
        // message.
        if (sInfo != null) {
            arguments.putString("arg.alert.title", sMapName);
            arguments.putString("arg.alert.msg", sInfo);
        } else {
            arguments.putString("arg.alert.title", getString(R.string.map_corrupt, sMapName));
            arguments.putInt("arg.alert.icon", R.drawable.ic_baseline_error_24);
        }
        bopfAlert.setArguments(arguments);
        bopfAlert.show(getChildFragmentManager(), BopfAlert.class.getSimpleName());
    }

    /**
     * Inner class.
     * View holder class.
     * used to display map data in listview.
     */
    private class ViewHolder {
        /**
         * View holder kept in each row's tag so a recycled row skips findViewById: display name,
         * town line and tile-status line.
         */
        private TextView tvText1;
        private TextView tvText2;
        private TextView tvText3;
    }

    /**
     * Inner class.
     * Array Adapter class.
     */
    class MapArrayAdapter extends ArrayAdapter<String> {
        /**
         * The list passed in is mMaps_translated itself, so in-place changes to it reach the
         * adapter.
         */
        public MapArrayAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @SuppressLint("DefaultLocale")
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder viewHolder;
            // convertView is null only when the ListView has no recycled row; then the row is
            // inflated and its holder stored as tag, otherwise the stored holder is read back.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_map_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvText1 = convertView.findViewById(android.R.id.text1);
                viewHolder.tvText2 = convertView.findViewById(android.R.id.text2);
                viewHolder.tvText3 = convertView.findViewById(R.id.text3);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // getItem gives the displayed name, while the status maps are keyed by the stem at the
            // same position in mMaps_original.
            String sMapName = getItem(position);
            String sMapNameOriginal = mMaps_original.get(position);
            viewHolder.tvText1.setText(sMapName);
            // cities
            String cities = mHmapCities.get(sMapName);
            // Towns are looked up by displayed name; they are stored only for tile maps, whose
            // displayed name equals their stem, so the key matches.
            if (cities != null) {
                viewHolder.tvText2.setVisibility(View.VISIBLE);
                viewHolder.tvText2.setText(cities);
            } else {
                viewHolder.tvText2.setVisibility(View.GONE);
            }
            // Three layouts for the third line: both entries present (tile maps) → two lines
            // marking topo maps and cycleways; only topotiles present (world and country maps) →
            // one topo line; neither (tile map without a box) → hidden.
            Boolean bCyclewayExists = mHmapCycleways.get(sMapNameOriginal);
            Boolean bTopotilesExists = mHmapTopotiles.get(sMapNameOriginal);
            String sInfo;
            if (bCyclewayExists != null && bTopotilesExists != null) {
                boolean bCycleway = bCyclewayExists;
                boolean bTopotile = bTopotilesExists;
                viewHolder.tvText3.setVisibility(View.VISIBLE);
                // Locale.ENGLISH fixes the format pattern; the check or no-check marks and the
                // labels come from string resources.
                sInfo = String.format(Locale.ENGLISH, "%s %s\n%s %s", bTopotile ? getString(R.string.uc_checkmark) : getString(R.string.uc_nocheck),
                        getString(R.string.topo_maps), bCycleway ? getString(R.string.uc_checkmark) : getString(R.string.uc_nocheck),
                        getString(R.string.cycleways));
                viewHolder.tvText3.setText(sInfo);
            } else if (bTopotilesExists != null) {
                boolean bTopotile = bTopotilesExists;
                viewHolder.tvText3.setVisibility(View.VISIBLE);
                sInfo = String.format(Locale.ENGLISH, "%s %s",
                        bTopotile ? getString(R.string.uc_checkmark) : getString(R.string.uc_nocheck),
                        getString(R.string.topo_maps));
                viewHolder.tvText3.setText(sInfo);
            } else {
                viewHolder.tvText3.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * set callback for InfaDlgFragmentListMaps
     *
     * @param infaDlgFragmentListMaps -
     */
    public void setCallBacks(InfaDlgFragmentListMaps infaDlgFragmentListMaps) {
        // Read at click time, so it can be set before or after the dialog is shown.
        this.infaDlgFragmentListMaps = infaDlgFragmentListMaps;
    }

    /**
     * zip files in almimaps_smalltiles folder
     *
     * @param progressBar progressbar to display progress
     * @return full path of created file, null when zipping failed
     */
    private String zipAlmimaps(ProgressBar progressBar) {
        // Called from doInBackground of createZipBackGround; the counter must start at 0 so
        // progress runs from 0 to 100 for each export.
        mProcessedZips = 0;
        // check if almimaps_smalltiles dir exists
        File sourceDirectoryFile = new File(getContext().getFilesDir(), "almimaps_smalltiles");
        // The count becomes both the progress denominator and the #N# tag; e.g. 12 files give
        // almimaps_smalltiles#12#<yyyyMMdd_HHmmss>.zip in the cache directory, and
        // importExternalZip later splits that name on '#' to get 12 back.
        mZipFiles = Utils.getNumberOfFiles(sourceDirectoryFile);
        // Locale.US keeps the timestamp digits ASCII whatever the device locale.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        Date now = new Date();
        String sNo = String.format(Locale.ENGLISH, "%s%s%s", "#", mZipFiles, "#");
        String zipFileName = getContext().getCacheDir().getPath() + File.separator + "almimaps_smalltiles" + sNo + dateFormat.format(now) + ".zip";
        String sourcePath = sourceDirectoryFile.getPath();
        myLog.i("sourcePath " + sourcePath);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(zipFileName);
            ZipOutputStream zipOutputStream = new ZipOutputStream(
                    new BufferedOutputStream(fileOutputStream));
            // if only a file is selected for zipping
            if (!sourceDirectoryFile.isDirectory() || sourceDirectoryFile.getParent() == null) {
                // Runs when filesDir/almimaps_smalltiles is not a directory; the single entry is
                // named by the last path element. If the path doesn't exist FileInputStream
                // throws, null is returned and createZipBackGround shows no_files_to_export.
                byte[] data = new byte[2048];
                String unmodifiedFilePath = sourcePath;
                FileInputStream fileInputStream = new FileInputStream(unmodifiedFilePath);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 2048);
                ZipEntry entry = new ZipEntry(getLastPathComponent(unmodifiedFilePath));
                myLog.i("[1] ZipEntry " + entry.getName());
                entry.setTime(sourceDirectoryFile.lastModified()); // to keep modification time after unzipping
                zipOutputStream.putNextEntry(entry);
                int count;
                while ((count = bufferedInputStream.read(data, 0, 2048)) != -1) {
                    zipOutputStream.write(data, 0, count);
                }
            }
            // if a complete folder is selected for zipping
            else {
                // Cutting off the parent path plus its separator makes entry names start with
                // "almimaps_smalltiles/"; unzipExternalZip extracts into filesDir and so recreates
                // that folder. Example: <filesDir>/almimaps_smalltiles/a.map becomes entry
                // almimaps_smalltiles/a.map.
                zipSubFolder(zipOutputStream, sourceDirectoryFile,
                        sourceDirectoryFile.getParent().length() + 1, progressBar);
            }
            // Closing writes the zip's central directory; a zip not closed this way can't be read
            // back.
            zipOutputStream.close();
        } catch (Exception e) {
            myLog.I(e.getMessage());
            e.printStackTrace();
            // Any failure returns null, which the caller treats as nothing to send.
            return null;
        }
        return zipFileName;
    }

    /**
     * zip all mbtiles files from the given folder
     */
    private String zipMbtiles(ProgressBar progressBar, String sFilesFolderName) {
        // check if the folder exists
        File mbtilesDirectoryFile = new File(getContext().getFilesDir(), sFilesFolderName);
        // A missing folder keeps this empty array and a failed listFiles gives null; both lead to
        // the else branch and a null return, and createMbtilesZipBackGround then only logs.
        File[] mbTilesFiles = new File[0];
        if (mbtilesDirectoryFile.exists()) {
            // get a list of *.mbtiles files
            mbTilesFiles = mbtilesDirectoryFile.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".mbtiles");
                }
            });
        }
        String zipFileName = null;
        if (mbTilesFiles != null && mbTilesFiles.length > 0) {
            // The total byte count drives byte-based progress here, unlike the file-count progress
            // of zipSubFolder: 50 MB written of 200 MB sets 25.
            long totalFileSize = 0;
            for (File mbTilesFile : mbTilesFiles) {
                totalFileSize += mbTilesFile.length();
            }
            myLog.i(mbTilesFiles.length + " files will be compressed");
            // set name of zip file
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            Date now = new Date();
            // The #N# tag holds the number of .mbtiles files, which importExternalMbtilesZip reads
            // back for its progress bar.
            String sNo = String.format(Locale.ENGLISH, "%s%s%s", "#", mbTilesFiles.length, "#");
            zipFileName = getContext().getCacheDir().getPath() + File.separator
                    + sFilesFolderName + sNo + dateFormat.format(now) + ".zip";
            File cyclewayZipFile = new File(zipFileName);
            try {
                ZipOutputStream outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(cyclewayZipFile)));
                byte[] ab = new byte[2048];
                long totalFileSizeProcessed = 0;
                for (int i = 0; i < mbTilesFiles.length; i++) {
                    // create a new zip entry for the source file to be zipped
                    FileInputStream fileInputStream = new FileInputStream(mbTilesFiles[i]);
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 2048);
                    // Entries carry bare file names, so on import they land directly in whichever
                    // of cycleway or topotiles the user picked.
                    outputStream.putNextEntry(new ZipEntry(mbTilesFiles[i].getName()));
                    // read the source file and put it in the zip
                    int readLen;
                    while ((readLen = bufferedInputStream.read(ab, 0, 2048)) != -1) {
                        outputStream.write(ab, 0, readLen);
                        totalFileSizeProcessed += readLen;
                        progressBar.setProgress((int) (100. * totalFileSizeProcessed / totalFileSize));
                    }
                    bufferedInputStream.close();
                    myLog.i(mbTilesFiles[i].getName() + " Zipping done");
                }
                // Closing writes the central directory and closes the file stream beneath it.
                outputStream.close();
                myLog.i("Zipping done " + cyclewayZipFile.getPath());
            } catch (IOException e) {
                myLog.I(e.getMessage());
                e.printStackTrace();
                // An I/O failure returns null, so nothing is offered for sharing.
                zipFileName = null;
            }
        } else {
            myLog.I(getString(R.string.no_mbtiles_found, (String)null));
        }
        return zipFileName;
    }

    /**
     * Recursively adds each regular file under folder, naming the entry by its path minus the
     * first basePathLength characters; subfolders appear only as parts of entry names. Progress is
     * mProcessedZips of mZipFiles in percent, e.g. 3 of 12 → 25.
     */
    private void zipSubFolder(ZipOutputStream out, File folder, int basePathLength, ProgressBar progressBar) throws IOException {
        myLog.i("folder " + folder.getPath() + " basePathLength " + basePathLength);
        File[] fileList = folder.listFiles();
        // listFiles gives null for an unreadable folder; that subtree is skipped instead of
        // failing the whole export.
        if (fileList == null) {
            myLog.I(folder.getPath() + " listFiles = null");
            return;
        }
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength, progressBar);
            } else {
                byte[] data = new byte[2048];
                String unmodifiedFilePath = file.getPath();
                myLog.i("unmodifiedFilePath " + unmodifiedFilePath);
                /* create ZipEntry from relative path */
                String relativePath = unmodifiedFilePath.substring(basePathLength);
                myLog.i("relativePath " + relativePath);

                FileInputStream fileInputStream = new FileInputStream(unmodifiedFilePath);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 2048);
                ZipEntry entry = new ZipEntry(relativePath);
                myLog.i("[2] ZipEntry " + entry.getName());
                entry.setTime(file.lastModified()); // to keep modification time after unzipping
                mProcessedZips++;
                out.putNextEntry(entry);
                int count;
                /* Write file to ZIP. */
                while ((count = bufferedInputStream.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
                bufferedInputStream.close();
                myLog.i("processed$ " + mProcessedZips + "/" + mZipFiles);
                progressBar.setProgress(100 * mProcessedZips / mZipFiles);
                myLog.i("progress " + progressBar.getProgress());
            }
        }
    }

    /**
     * get last part of a path
     */
    private String getLastPathComponent(String filePath) {
        myLog.i(filePath);
        // Splits on '/', so "<dir>/almimaps_smalltiles" gives "almimaps_smalltiles"; a path of
        // only slashes splits into no elements, because trailing empty strings are dropped, and
        // returns "".
        String[] segments = filePath.split("/");
        if (segments.length == 0)
            return "";
        String lastPathComponent = segments[segments.length - 1];
        myLog.i(lastPathComponent);
        return lastPathComponent;
    }

    /**
     * unzip a zipfile which was created manually or by "createZip"
     *
     * @return number of newly extracted files
     */
    private int unzipExternalZip(InputStream inputStream, int files, ProgressBar progressBar) {
        // Extracts into filesDir itself, relying on the almimaps_smalltiles prefix in the entry
        // names from zipAlmimaps. Only files not already present are written and counted, so
        // importing the same zip twice returns 0 the second time.
        String sTargetLocation = getContext().getFilesDir().getPath();
        _dirChecker(sTargetLocation);
        int filesExtracted = 0;
        ZipInputStream zipinputstream = null;
        FileOutputStream fileoutputstream = null;
        File partialFile = null;

        try {
            myLog.i("Starting to unzip to " + sTargetLocation);
            zipinputstream = new ZipInputStream(inputStream);
            // The canonical form resolves ".." and symbolic links, so the containment test below
            // compares real locations.
            String canonicalTarget = new File(sTargetLocation).getCanonicalPath();
            ZipEntry zipentry;
            int count;
            int buffersize = 1024 * 32;
            // counter advances for every file entry, written or skipped, so progress reaches 100
            // when it equals the #N# count from the file name.
            int counter = 0;
            // read the name of all entries in zip file and compare them with files in the target dir
            while ((zipentry = zipinputstream.getNextEntry()) != null) {
                myLog.i("Unzipping " + zipentry.getName().toLowerCase());
                if (zipentry.isDirectory()) {
                    // A directory entry is created only if its canonical path starts with the
                    // target path; the created name is lowercased.
                    File mapSubFolder = new File(sTargetLocation, zipentry.getName());
                    myLog.i("isDirectory " + sTargetLocation + " " + zipentry.getName());
                    String canonicalPath = mapSubFolder.getCanonicalPath();
                    if (canonicalPath.startsWith(sTargetLocation)) {
                        _dirChecker(sTargetLocation + File.separator + zipentry.getName().toLowerCase());
                    }
                } else {
                    myLog.i("Unzipping " + zipentry.getName().toLowerCase());
                    myLog.i("sTargetLocation " + sTargetLocation);
                    // possibly a subfolder exists, recreate it
                    String sParentPath = getParentPath(zipentry.getName());
                    // getParentPath gives null for names without a separator such as "a.map", and
                    // "almimaps_smalltiles/sub" for "almimaps_smalltiles/sub/a.map"; _dirChecker
                    // then makes that one level.
                    if (sParentPath != null) {
                        _dirChecker(sTargetLocation + File.separator + sParentPath);
                    }
                    // all the other files
                    File file = new File(sTargetLocation, zipentry.getName());
                    // skip entries that would end up outside the target dir
                    if (!file.getCanonicalPath().startsWith(canonicalTarget + File.separator)) {
                        // Example: entry "../x.map" resolves beside filesDir and lacks the
                        // "<filesDir>/" prefix, so it is neither written nor counted; the appended
                        // separator also rejects a sibling folder whose name merely begins with
                        // the target's name.
                        myLog.I(zipentry.getName() + " outside target, skipped");
                    } else if (!file.exists()) {
                        // Counted before writing; if the write fails, the catch block deletes
                        // partialFile and takes the count back.
                        filesExtracted++;
                        fileoutputstream = new FileOutputStream(file);
                        partialFile = file;

                        // Each chunk read from the current entry goes through outStream to the
                        // file and outStream is reset, so at most one 32 KiB buffer is held; read
                        // returns -1 at the end of this entry, not of the archive.
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        byte[] tempBuf = new byte[buffersize];
                        while ((count = zipinputstream.read(tempBuf)) != -1) {
                            outStream.write(tempBuf, 0, count);
                            fileoutputstream.write(outStream.toByteArray());
                            outStream.reset();
                        }
                        fileoutputstream.close();
                        // Clearing these marks the file complete, so a later exception no longer
                        // deletes it.
                        fileoutputstream = null;
                        partialFile = null;
                        zipinputstream.closeEntry();
                    } else {
                        myLog.i(zipentry.getName() + " skipped");
                    }
                    counter++;
                    // files is 0 when the name had no usable #N# tag; the bar then stays
                    // indeterminate and is not set. Example: counter 3, files 12 → 25.
                    if (files > 0) {
                        progressBar.setProgress(100 * counter / files);
                        myLog.i("progress " + progressBar.getProgress());
                    }
                }
            } //while
            zipinputstream.close();
        } catch (Exception e) {
            // Any error ends the whole import: the open output is closed, an unfinished file is
            // deleted, and the source is closed; files finished before the error stay and stay
            // counted.
            myLog.I("Unzip Error");
            myLog.I(e.getMessage());
            FileUtils.closeQuietly(fileoutputstream);
            if (partialFile != null && partialFile.delete()) {
                filesExtracted--;
            }
            // Closing the ZipInputStream also closes the underlying stream; if it was never
            // created, inputStream is closed directly.
            FileUtils.closeQuietly(zipinputstream != null ? zipinputstream : inputStream);
        }
        return filesExtracted;
    }

    /**
     * unzip a zipfile with mbtiles files into sTargetLocation
     *
     * @return number of newly extracted files
     */
    private int unzipExternalMbtilesZip(InputStream inputStream, int files, ProgressBar progressBar, String sTargetLocation) {
        // Same extraction as unzipExternalZip but into sTargetLocation (filesDir/cycleway or
        // filesDir/topotiles), whose folder is created first; .mbtiles files already there are
        // kept and not counted.
        _dirChecker(sTargetLocation);
        int filesExtracted = 0;
        ZipInputStream zipinputstream = null;
        FileOutputStream fileoutputstream = null;
        File partialFile = null;

        try {
            myLog.i("Starting to unzip to " + sTargetLocation);
            zipinputstream = new ZipInputStream(inputStream);
            // Containment below is checked against this folder, so an entry like "../x.mbtiles",
            // which would land in filesDir, is skipped.
            String canonicalTarget = new File(sTargetLocation).getCanonicalPath();
            ZipEntry zipentry;
            int count;
            int buffersize = 1024 * 32;
            int counter = 0;
            // read the name of all entries in zip file
            while ((zipentry = zipinputstream.getNextEntry()) != null) {
                myLog.i("Unzipping " + zipentry.getName().toLowerCase());
                if (zipentry.isDirectory()) {
                    File mapSubFolder = new File(sTargetLocation, zipentry.getName());
                    myLog.i("isDirectory " + sTargetLocation + " " + zipentry.getName());
                    String canonicalPath = mapSubFolder.getCanonicalPath();
                    if (canonicalPath.startsWith(sTargetLocation)) {
                        _dirChecker(sTargetLocation + File.separator + zipentry.getName().toLowerCase());
                    }
                } else {
                    myLog.i("Unzipping " + zipentry.getName().toLowerCase());
                    myLog.i("sTargetLocation " + sTargetLocation);
                    // possibly a subfolder exists, recreate it
                    String sParentPath = getParentPath(zipentry.getName());
                    if (sParentPath != null) {
                        _dirChecker(sTargetLocation + File.separator + sParentPath);
                    }
                    // all the other files
                    File file = new File(sTargetLocation, zipentry.getName());
                    // skip entries that would end up outside the target dir
                    if (!file.getCanonicalPath().startsWith(canonicalTarget + File.separator)) {
                        myLog.I(zipentry.getName() + " outside target, skipped");
                    } else if (!file.exists()) {
                        filesExtracted++;
                        fileoutputstream = new FileOutputStream(file);
                        partialFile = file;

                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        byte[] tempBuf = new byte[buffersize];
                        while ((count = zipinputstream.read(tempBuf)) != -1) {
                            outStream.write(tempBuf, 0, count);
                            fileoutputstream.write(outStream.toByteArray());
                            outStream.reset();
                        }
                        fileoutputstream.close();
                        fileoutputstream = null;
                        partialFile = null;
                        zipinputstream.closeEntry();
                    } else {
                        myLog.i(zipentry.getName() + " skipped");
                    }
                    // As in unzipExternalZip, written and skipped entries both advance the
                    // progress.
                    counter++;
                    if (files > 0) {
                        progressBar.setProgress(100 * counter / files);
                        myLog.i("progress " + progressBar.getProgress());
                    }
                }
            } //while
            zipinputstream.close();
        } catch (Exception e) {
            myLog.I("Unzip Error");
            myLog.I(e.getMessage());
            FileUtils.closeQuietly(fileoutputstream);
            if (partialFile != null && partialFile.delete()) {
                filesExtracted--;
            }
            FileUtils.closeQuietly(zipinputstream != null ? zipinputstream : inputStream);
        }
        return filesExtracted;
    }

    /**
     * Makes only the last element of the path (File.mkdir) and ignores whether that succeeded; an
     * existing directory is left as is.
     */
    private void _dirChecker(String dir) {
        File f = new File(dir);
        myLog.i("creating dir " + dir);
        if (!f.isDirectory()) {
            f.mkdir();
        }
    }

    /**
     * Send zip file with FileProvider.
     */
    private void sendZipWithFeedback(String fileName, String sLastExportKey) {
        // The zip is expected in the cache directory, where zipAlmimaps and zipMbtiles write it; a
        // missing file is only logged.
        File zipFile = new File(fileName);
        if (zipFile.exists()) {
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // the cache directory, otherwise getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(getContext(), "map2d.file.provider", zipFile);
            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
            intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);
            intentShareFile.setType("application/zip");
            // Read permission lets the chosen app open the content URI.
            intentShareFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentShareFile.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            // The chooser fires this broadcast when the user picks a target; it carries the zip
            // name and the preference key (pref.last.export.maps, .cycleways or .topotiles) that
            // the askLaunchImport methods read.
            Intent intent = new Intent(getContext(), SendZipBroadcastReceiver.class);
            intent.putExtra("export.zipfile.name", zipFile.getName());
            intent.putExtra("pref.last.export.key", sLastExportKey);
            // With a fixed request code and FLAG_UPDATE_CURRENT, the same PendingIntent is reused
            // and its extras are replaced by those of the latest export. Mutable: the chooser fills
            // in the chosen app.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 999,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            startActivity(Intent.createChooser(intentShareFile,
                    getString(R.string.export_, zipFile.getName()), pendingIntent.getIntentSender()));
        } else {
            myLog.I(fileName + " not found");
        }
    }

    /**
     * Handle selection of external zip file
     * @param result: ActivityResult
     */
    private void handleImportZipResult(ActivityResult result) {
        myLog.i("");
        // Without a data intent nothing is imported and nothing is shown.
        if (result.getData() != null) {
            importZip(result.getData());
        }
    }

    /**
     * Handle selection of external zip file
     * @param result: ActivityResult
     */
    private void handleImportCyclewayZipResult(ActivityResult result) {
        myLog.i("");
        if (result.getData() != null) {
            // Cycleway zips go straight into filesDir/cycleway, the folder checkCycleway and
            // deleteMap use.
            String sTargetLocation = getContext().getFilesDir().getPath() + File.separator + "cycleway";
            importMbtilesZip(result.getData(), sTargetLocation);
        }
    }

    /**
     * Handle selection of external zip file
     * @param result: ActivityResult
     */
    private void handleImportTopotilesZipResult(ActivityResult result) {
        myLog.i("");
        if (result.getData() != null) {
            // Topotiles zips go into filesDir/topotiles, the folder checkTopotiles and deleteMap
            // use.
            String sTargetLocation = getContext().getFilesDir().getPath() + File.separator + "topotiles";
            importMbtilesZip(result.getData(), sTargetLocation);
        }
    }

    /**
     * Implement importMbtiles and unzip file
     */
    @SuppressLint("Range")
    public void importMbtilesZip(Intent resultData, String sTargetLocation) {
        // per docs resultData.getData() is a <content://something/> uri.
        Uri uri = resultData.getData();
        if (uri != null) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
            myLog.i("documentFile: " + documentFile.getName());
            // The DocumentFile display name is preferred and the URI path is the fallback; only
            // names ending in .zip, in any case, go on, others get a no_zip_file toast.
            String name = documentFile.getName() != null ? documentFile.getName() : uri.getPath();
            if (name != null && name.toLowerCase().endsWith( ".zip")) {
                try {
                    // unzip
                    importExternalMbtilesZip(resultData, sTargetLocation);
                } catch (FileNotFoundException e) {
                    // FileNotFoundException comes from opening the content stream; it is only
                    // logged, with no toast.
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
            } else {
                myLog.I(documentFile.getName() + " " + getString(R.string.no_zip_file));
                Toast.makeText(getContext(), getString(R.string.no_zip_file), Toast.LENGTH_LONG).show();
            }
        } else {
            myLog.I("resultData.getData() = null");
        }
    }

    /**
     * Implement importZip and unzip file
     */
    @SuppressLint("Range")
    public void importZip(Intent resultData) {
        // per docs resultData.getData() is a <content://something/> uri.
        Uri uri = resultData.getData();
        if (uri != null) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
            myLog.i("documentFile: " + documentFile.getName());
            String name = documentFile.getName() != null ? documentFile.getName() : uri.getPath();
            // Same name check as importMbtilesZip; the entries are later extracted into filesDir
            // itself.
            if (name != null && name.toLowerCase().endsWith( ".zip")) {
                try {
                    // unzip
                    importExternalZip(resultData);
                } catch (FileNotFoundException e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
            } else {
                myLog.I(documentFile.getName() + " " + getString(R.string.no_zip_file));
                Toast.makeText(getContext(), getString(R.string.no_zip_file), Toast.LENGTH_LONG).show();
            }
        } else {
            myLog.I("resultData.getData() = null");
        }
    }

    /**
     * import an external zip file with mbtiles files.
     *
     * @param resultData resultData
     */
    @SuppressLint("Range")
    private void importExternalMbtilesZip(Intent resultData, String sTargetLocation) throws FileNotFoundException {
        Uri uri = Uri.parse(resultData.getDataString());
        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
        if (documentFile != null) {
            ContentResolver contentResolver = getContext().getContentResolver();
            // Keeps access across restarts, limited to the read and write bits the picker granted;
            // takePersistableUriPermission throws SecurityException when the grant isn't
            // persistable.
            contentResolver.takePersistableUriPermission(uri,
                    resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            // The display name is read again from the first row's OpenableColumns.DISPLAY_NAME,
            // with the URI path as fallback.
            Cursor returnCursor = contentResolver.query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            String fileName = returnCursor.getString(nameIndex);
            returnCursor.close();
            if (fileName == null) fileName = uri.getPath();
            myLog.i("uri " + uri + " " + fileName);

            // get files$
            String[] splits = fileName.split("#");
            // Splitting on '#' recovers the count: "topotiles#5#<timestamp>.zip" gives three parts
            // and files = 5; a name without two '#' signs or with a non-digit middle leaves 0,
            // which makes the bar indeterminate.
            myLog.i("splits.length " + splits.length);
            int files = 0;
            if (splits.length == 3) {
                myLog.i("splits[1] " + splits[1]);
                if (TextUtils.isDigitsOnly(splits[1]))
                    files = Integer.parseInt(splits[1]);
            }
            myLog.i("files$ " + files);
            // The stream is handed over open; the unzip routine closes it when it finishes or
            // fails.
            InputStream inputStream = contentResolver.openInputStream(uri);
            unzipExternalMbtilesZipBackGround(inputStream, fileName, files, sTargetLocation);
        }
    }

    /**
     * import an external zip file.
     *
     * @param resultData resultData
     */
    @SuppressLint("Range")
    private void importExternalZip(Intent resultData) throws FileNotFoundException {
        Uri uri = Uri.parse(resultData.getDataString());
        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
        if (documentFile != null) {
            ContentResolver contentResolver = getContext().getContentResolver();
            contentResolver.takePersistableUriPermission(uri,
                    resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            Cursor returnCursor = contentResolver.query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            String fileName = returnCursor.getString(nameIndex);
            returnCursor.close();
            if (fileName == null) fileName = uri.getPath();
            myLog.i("uri " + uri + " " + fileName);

            // get files$
            String[] splits = fileName.split("#");
            // Same #N# parsing as for mbtiles; for a maps export the number is the count of files
            // zipped from almimaps_smalltiles.
            myLog.i("splits.length " + splits.length);
            int files = 0;
            if (splits.length == 3) {
                myLog.i("splits[1] " + splits[1]);
                if (TextUtils.isDigitsOnly(splits[1]))
                    files = Integer.parseInt(splits[1]);
            }
            myLog.i("files$ " + files);
            InputStream inputStream = contentResolver.openInputStream(uri);
            unzipExternalZipBackGround(inputStream, fileName, files);
        }
    }

    private void unzipExternalZipBackGround(InputStream inputStream, String fileName, int files) {
        // Orientation is locked for the job, since a rotation would recreate the activity while
        // the task still updates these views; onPostExecute restores the previous request unless
        // it was already LOCKED.
        final int prevOrientation = requireActivity().getRequestedOrientation();
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        final View ll_progressBar = mRootView.findViewById(R.id.ll_progress);
        final ProgressBar progressBar = mRootView.findViewById(R.id.pb_init);
        final TextView progressText = mRootView.findViewById(R.id.tv1_progress);
        ll_progressBar.setVisibility(View.VISIBLE);
        // Determinate only when the file name supplied a count.
        progressBar.setIndeterminate(files == 0);
        progressText.setText(getString(R.string.import_maps_, fileName));
        // One-element array so the anonymous task can store the result that onPostExecute reads.
        final int[] newFilesCounter = {0};
        new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask() {
            @Override
            public void onPostExecute() {
                myLog.I("");
                ll_progressBar.setVisibility(View.GONE);
                progressBar.setIndeterminate(false);
                if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                    // re-enable orientation changes
                    requireActivity().setRequestedOrientation(prevOrientation);
                }
                // New maps trigger a rebuild of both lists with no preselection and an adapter
                // refresh; the count goes into the toast.
                if (newFilesCounter[0] > 0) {
                    myLog.i("newFiles$ " + newFilesCounter[0]);
                    mLastSelectionPos = -1;
                    mMaps_original.clear();
                    mMaps_translated.clear();
                    createMapItems("");
                    ListView listView = mRootView.findViewById(R.id.list_maps);
                    ArrayAdapter<?> adapter = (ArrayAdapter<?>) listView.getAdapter();
                    adapter.notifyDataSetChanged();
                    // feedback
                    Toast.makeText(getContext(), getString(R.string.newmaps, newFilesCounter[0]), Toast.LENGTH_LONG).show();
                } else {
                    // no new files feedback
                    Toast.makeText(getContext(), getString(R.string.nonewmaps), Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            public void doInBackground() {
                super.doInBackground();
                // The unzip runs here and its count is read back in onPostExecute.
                newFilesCounter[0] = unzipExternalZip(inputStream, files, progressBar);
            }
        }.execute();
    }

    private void unzipExternalMbtilesZipBackGround(InputStream inputStream, String fileName, int files, String sTargetLocation) {
        final int prevOrientation = requireActivity().getRequestedOrientation();
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        final View ll_progressBar = mRootView.findViewById(R.id.ll_progress);
        final ProgressBar progressBar = mRootView.findViewById(R.id.pb_init);
        final TextView progressText = mRootView.findViewById(R.id.tv1_progress);
        ll_progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(files == 0);
        // The progress text names the picked file with the generic import wording.
        progressText.setText(getString(R.string.import_, fileName));
        final int[] newFilesCounter = {0};
        new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask() {
            @Override
            public void onPostExecute() {
                myLog.I("");
                ll_progressBar.setVisibility(View.GONE);
                progressBar.setIndeterminate(false);
                if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                    // re-enable orientation changes
                    requireActivity().setRequestedOrientation(prevOrientation);
                }
                if (newFilesCounter[0] > 0) {
                    myLog.i("newFiles$ " + newFilesCounter[0]);
                    // feedback
                    Toast.makeText(getContext(), getString(R.string.newmaps, newFilesCounter[0]), Toast.LENGTH_LONG).show();
                } else {
                    // no new files feedback
                    Toast.makeText(getContext(), getString(R.string.nonewmaps), Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            public void doInBackground() {
                super.doInBackground();
                // Extracts into the folder chosen by the launcher that started the import.
                newFilesCounter[0] = unzipExternalMbtilesZip(inputStream, files, progressBar, sTargetLocation);
            }
        }.execute();
    }

    // callback
    ActivityResultLauncher<Intent> mImportZipResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            handleImportZipResult(result);
                        }
                    });

    /**
     * Launchers are registered in field initializers, so registration happens while the fragment
     * is being constructed, as registerForActivityResult requires; each one routes its picker
     * result to its own handler and target folder.
     */
    ActivityResultLauncher<Intent> mImportCyclewayZipResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            handleImportCyclewayZipResult(result);
                        }
                    });

    ActivityResultLauncher<Intent> mImportTopotilesZipResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            handleImportTopotilesZipResult(result);
                        }
                    });

    /**
     * ask if a zip file should be imported
     */
    private void askLaunchImportZip() {
        // A value stored under pref.last.export.maps, the key sendZipWithFeedback passes along for
        // map exports, is shown as the message before the picker opens; without one the picker
        // opens at once, and Close does nothing.
        String preference_maps_key = PreferenceManager.getDefaultSharedPreferences(getContext()).
                getString("pref.last.export.maps", null);
        if (preference_maps_key != null) {
            // there is preference_maps_key, so zip files with maps was exported already
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.last_export))
                    .setMessage(preference_maps_key)
                    .setPositiveButton(getString(R.string.import__), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchImportZip();
                        }
                    })
                    .setNegativeButton(getString(R.string.uc_close), null)
                    .show();
        } else {
            // no preference present, start the import without message
            launchImportZip();
        }
    }

    private void launchImportZip() {
        // create a file chooser
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Filter to only show results that can be "opened", such as a file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is offered; the .zip check is made on the name after picking.
        intent.setType("*/*");
        // Requests a grant that can be persisted, which importExternalZip then takes.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        mImportZipResultLauncher.launch(intent);
    }

    /**
     * ask if a zip file should be imported
     */
    private void askLaunchImportCyclewayZip() {
        // Same flow as askLaunchImportZip, using the cycleways export key.
        String preference_maps_key = PreferenceManager.getDefaultSharedPreferences(getContext()).
                getString("pref.last.export.cycleways", null);
        if (preference_maps_key != null) {
            // there is preference_maps_key, so zip files with maps was exported already
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.last_export))
                    .setMessage(preference_maps_key)
                    .setPositiveButton(getString(R.string.import__), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchImportCyclewayZip();
                        }
                    })
                    .setNegativeButton(getString(R.string.uc_close), null)
                    .show();
        } else {
            // no preference present, start the import without message
            launchImportCyclewayZip();
        }
    }

    private void launchImportCyclewayZip() {
        // create a file chooser
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Filter to only show results that can be "opened", such as a file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        mImportCyclewayZipResultLauncher.launch(intent);
    }

    /**
     * ask if a zip file should be imported
     */
    private void askLaunchImportTopotilesZip() {
        // Same flow as askLaunchImportZip, using the topotiles export key.
        String preference_maps_key = PreferenceManager.getDefaultSharedPreferences(getContext()).
                getString("pref.last.export.topotiles", null);
        if (preference_maps_key != null) {
            // there is preference_maps_key, so zip files with maps was exported already
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.last_export))
                    .setMessage(preference_maps_key)
                    .setPositiveButton(getString(R.string.import__), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchImportTopotilesZip();
                        }
                    })
                    .setNegativeButton(getString(R.string.uc_close), null)
                    .show();
        } else {
            // no preference present, start the import without message
            launchImportTopotilesZip();
        }
    }

    private void launchImportTopotilesZip() {
        // create a file chooser
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Filter to only show results that can be "opened", such as a file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        mImportTopotilesZipResultLauncher.launch(intent);
    }

    /**
     * Zips filesDir/<sFilesFolderName> in the background and shares the result; "cycleway" in any
     * case selects the pref.last.export.cycleways key, any other folder name
     * pref.last.export.topotiles.
     */
    private void createMbtilesZipBackGround(String sFilesFolderName) {
        final int prevOrientation = requireActivity().getRequestedOrientation();
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        final View ll_progressBar = mRootView.findViewById(R.id.ll_progress);
        final ProgressBar progressBar = mRootView.findViewById(R.id.pb_init);
        final TextView progressText = mRootView.findViewById(R.id.tv1_progress);
        ll_progressBar.setVisibility(View.VISIBLE);
        // Determinate because zipMbtiles reports progress by bytes written.
        progressBar.setIndeterminate(false);
        progressText.setText(getString(R.string.export_, sFilesFolderName));
        final String[] zipFile = new String[1];
        new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask() {
            @Override
            public void onPostExecute() {
                myLog.I("");
                ll_progressBar.setVisibility(View.GONE);
                if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                    // re-enable orientation changes
                    requireActivity().setRequestedOrientation(prevOrientation);
                }
                // send zip file if available
                if (zipFile[0] == null || TextUtils.isEmpty(zipFile[0])) {
                    // With nothing zipped only a log entry is made; no toast is shown here.
                    myLog.I("No zipfile to send");
                } else {
                    // send zip file to a storage
                    sendZipWithFeedback(zipFile[0], sFilesFolderName.equalsIgnoreCase("cycleway")?
                            "pref.last.export.cycleways":"pref.last.export.topotiles");
                }
            }
        }) {
            @Override
            public void doInBackground() {
                super.doInBackground();
                zipFile[0] = zipMbtiles(progressBar, sFilesFolderName);
            }
        }.execute();
    }

    /**
     * create a zip file with files from almimaps_smalltiles folder
     * and send it to another storage
     */
    private void createZipBackGround() {
        // Same orientation lock and restore as the import jobs, around zipAlmimaps.
        final int prevOrientation = requireActivity().getRequestedOrientation();
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        final View ll_progressBar = mRootView.findViewById(R.id.ll_progress);
        final ProgressBar progressBar = mRootView.findViewById(R.id.pb_init);
        final TextView progressText = mRootView.findViewById(R.id.tv1_progress);
        ll_progressBar.setVisibility(View.VISIBLE);
        // Determinate because zipSubFolder sets the percentage of files processed.
        progressBar.setIndeterminate(false);
        progressText.setText(getString(R.string.export_maps));
        final String[] zipFile = new String[1];
        new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask() {
            @Override
            public void onPostExecute() {
                myLog.I("");
                ll_progressBar.setVisibility(View.GONE);
                if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                    // re-enable orientation changes
                    requireActivity().setRequestedOrientation(prevOrientation);
                }
                // send zip file if available
                if (zipFile[0] == null || TextUtils.isEmpty(zipFile[0])) {
                    myLog.I("No zipfile to send");
                    // Reached when zipAlmimaps returns null, e.g. when the maps folder is missing.
                    Toast.makeText(getContext(), getString(R.string.no_files_to_export), Toast.LENGTH_LONG).show();
                } else {
                    // send zip file to a storage
                    sendZipWithFeedback(zipFile[0], "pref.last.export.maps");
                }
            }
        }) {
            @Override
            public void doInBackground() {
                super.doInBackground();
                zipFile[0] = zipAlmimaps(progressBar);
            }
        }.execute();
    }

    private String getParentPath(String fullPath) {
        // File.separator is '/' on Android, as in zip entry names: "a/b/c.map" → "a/b", while
        // "c.map" (index -1) and "/c.map" (index 0) → null, so no folder is made for them.
        int lastSeparatorIndex = fullPath.lastIndexOf(File.separator);
        // check for files without parent path
        if (lastSeparatorIndex > 0) {
            String parentPath = fullPath.substring(0, lastSeparatorIndex);
            myLog.i(parentPath);
            return parentPath;
        } else {
            return null;
        }
    }

    /**
     * Check if a map has an associated Mbtiles file in cycleway folder
     * @param mapName map name
     * @return true if file exists
     */
    private boolean checkCycleway(String mapName) {
        // Checks filesDir/cycleway/<stem>.mbtiles, the same path deleteMap removes.
        File file = new File(getContext().getFilesDir(), "cycleway");
        return new File(file, mapName + ".mbtiles").exists();
    }

    /**
     * Check if a map has an associated Mbtiles file in topotiles folder
     * @param mapName map name
     * @return true if file exists
     */
    private boolean checkTopotiles(String mapName) {
        // Checks filesDir/topotiles/<stem>.mbtiles, the same path deleteMap removes.
        File file = new File(getContext().getFilesDir(), "topotiles");
        return new File(file, mapName + ".mbtiles").exists();
    }

}
