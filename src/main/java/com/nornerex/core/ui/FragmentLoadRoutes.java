/*
 * Shows the route files (.kml and .gpx) kept in an app-private routes folder, and lets the user
 * filter, pick, preview, delete, share and import them, or back them all up to a zip and restore
 * them. createAdapterItems reads matching names from disk into mFileNames, which the list adapter
 * wraps directly. The ListView's checked positions then drive the action buttons and
 * getSelectedRoute. Picked routes reach the host through the IFDlgFragmentLoadRoutes callback
 * given to setCallBacks. Single files and folders are handed to ImportUtilFragment, shown as a
 * child dialog. Zip export and import run in a BackgroundTask with the screen orientation locked
 * and a progress bar shown. onCreate must set mFolderPath before onCreateView builds mItemsDir and
 * the adapter from it.
 */
package com.nornerex.core.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.SendZipBroadcastReceiver;
import com.nornerex.core.data.ArrayAdapterWithIcon;
import com.nornerex.core.data.IMPORTTYPE;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.views.BopfRoutePreview;
import com.nornerex.core.views.History_AutoCompleteTextView;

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
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Folder, layouts, menu, row layout, click handling and track mode come from non-private,
 * non-final methods, so a subclass can reuse this list with other values.
 */
public class FragmentLoadRoutes extends Fragment{
    final MyLog myLog = new MyLog(false);
    /**
     * Host callbacks. loadRoute gets a file name plus either null, when picked from the list, or
     * the KML text returned by the preview. loadTracks gets every checked name when usedForTracks
     * is true.
     */
    public interface IFDlgFragmentLoadRoutes {
        void loadRoute(String routeName, String kmlString);
        void loadTracks(ArrayList<String> routeNames);
    }
    /**
     * May be null. Each call site checks it and only logs when it is unset.
     */
    public IFDlgFragmentLoadRoutes ifDlgFragmentLoadRoutes;
    View mRootView;
    /**
     * Backing list of the adapter. It is final, so the adapter always sees this one instance, and
     * every change is made in place and followed by notifyDataSetChanged.
     */
    private final ArrayList<String> mFileNames = new ArrayList<>();
    ArrayAdapter<String> mAdapter;
    /**
     * Created in onCreateView from mFolderPath and read by listRouteItems, createAdapterItems and
     * getFileNames.
     */
    private File mItemsDir;
    private String mFolderPath;
    ImageButton butDisplay;
    ImageButton butRemove;
    ImageButton butSend;
    /**
     * Null or empty means no name filter. Otherwise names must contain it, ignoring case.
     */
    private String nameFilter;
    ListView mListItems;
    LinearLayout mLLActionButtons;
    LinearLayout mLLCommonButtons;
    /**
     * True unless the imperial-units preference is set, which defaults to false.
     */
    boolean mbMetric = true;
    /**
     * Typing this word, in any case, into the filter box and then closing the box wipes the search
     * history.
     */
    private static final String CLEAR = "clear";
    /**
     * Chunk size used both to buffer each route file and to copy it into the zip.
     */
    private static final int ZIP_BUFFER_SIZE = 2048;

    /**
     * Launcher for the folder-tree picker. It is registered as a field initializer because
     * registerForActivityResult must be called before the fragment is created.
     */
    ActivityResultLauncher<Intent> mImportRouteDirResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled picker returns no data, and nothing is imported.
                    if (result.getData() != null) {
                        importRouteDir(result.getData());
                    }
                }
            }
    );

    /**
     * Launcher for the multi-select document picker opened from the routes menu.
     */
    ActivityResultLauncher<Intent> mImportRouteResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    if (data == null) {
                        myLog.I("result.getData() = null");
                        return;
                    }
                    // Only a ClipData with two or more items takes the chained path. A ClipData
                    // with exactly one item falls through to getData.
                    if (data.getClipData()!=null && data.getClipData().getItemCount()>1) {
                        myLog.i("clipData.getItemCount() "+data.getClipData().getItemCount());
                        importMultiRoutes(data.getClipData(), 0);
                    } else {
                        Uri uri = data.getData();
                        if (uri != null) {
                            myLog.i("Uri: " + uri.toString());
                            myLog.i("Uri: " + Uri.decode(uri.toString()));
                            importRoute(uri, new ImportUtilFragment.InfaImport() {
                                @Override
                                public void setResult(String downloadedName, int result) {
                                    getFileNames();
                                    // Re-reads the folder so the newly imported route shows up in
                                    // the list.
                                    createAdapterItems();
                                    mAdapter.notifyDataSetChanged();
                                }
                                @Override
                                public void notifyDismiss(int result_OK) {
                                }
                            });
                        }
                    }
                }
            }
    );

    /**
     * Launcher for the zip picker opened by launchImportZip.
     */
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
     * Must run before the user presses display or picks a preview. Until then, selections are only
     * logged.
     */
    public void setCallBacks(IFDlgFragmentLoadRoutes callbacks){
        myLog.i("");
        ifDlgFragmentLoadRoutes = callbacks;
    }

    /**
     * Adds any text left in the filter box to its search history. This uses mRootView, so
     * onCreateView must have run.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        History_AutoCompleteTextView autoCompleteTextView = mRootView.findViewById(R.id.routename_filter);
        if (autoCompleteTextView.getText()!=null && !TextUtils.isEmpty(autoCompleteTextView.getText().toString())) {
            autoCompleteTextView.saveSearch(getContext());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Resolves the folder path here because onCreateView reads mFolderPath when it builds
        // mItemsDir.
        super.onCreate(savedInstanceState);
        mFolderPath = getFolderPath();
        myLog.i("mFolderPath " + mFolderPath);
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The stored preference is the imperial flag, so metric is its negation.
        mbMetric = !mPreferences.getBoolean("setting.imperial.units", false);
        FragmentManager supportFragmentManager = getChildFragmentManager();
        // A preview dialog restored by the child FragmentManager after recreation is a new
        // instance on which setInfaRoutePreview was never called, so it is closed.
        BopfRoutePreview preview = (BopfRoutePreview) supportFragmentManager.findFragmentByTag(BopfRoutePreview.class.getSimpleName());
        if (preview != null) {
            preview.dismiss();
        }
    }

    /**
     * Resolves to <filesDir>/routes, the folder the list reads from and deletes in.
     */
    public String getFolderPath(){
        return getContext().getFilesDir().getPath()+File.separator+"routes";
    }

    public int getLayoutResId(){
        return R.layout.fragment_load_routes;
    }

    public int getPopupMenuResid(){
        return R.menu.menu_routes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        myLog.i(mFolderPath);
        // Layout comes from getLayoutResId, so a subclass layout must contain every view id looked
        // up below.
        mRootView = inflater.inflate(getLayoutResId(), container, false);
        butDisplay = mRootView.findViewById(R.id.but_display);
        butRemove = mRootView.findViewById(R.id.but_remove);
        butSend = mRootView.findViewById(R.id.but_send);
        mLLActionButtons = mRootView.findViewById(R.id.ll_action_buttons);
        mLLCommonButtons = mRootView.findViewById(R.id.ll_common_buttons);
        History_AutoCompleteTextView editFilter = mRootView.findViewById(R.id.routename_filter);
        // Hidden at start, so nameFilter stays null and the full list shows until the search
        // button opens the box.
        editFilter.setVisibility(View.GONE);
        editFilter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press empties the stored history. Returning false lets the view's default
                // long-press handling still run.
                editFilter.clearSearch_history(getContext());
                editFilter.dismissDropDown();
                return false;
            }
        });
        editFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-reads the folder with the new filter instead of filtering the
                // current list.
                nameFilter = s.toString();
                createAdapterItems();
                TextView tvNoItems = mRootView.findViewById(R.id.tv_no_items);
                // The "no items" label shows exactly when the filtered list is empty.
                tvNoItems.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
                myLog.i(s.toString());
            }
        });
        editFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Losing focus records the current term in the history.
                    editFilter.saveSearch(getContext());
                }
            }
        });
        ImageButton butSearch = mRootView.findViewById(R.id.but_search);
        butSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the box drops the filter but keeps its text, so reopening it (the else
                // branch) applies the same text again.
                if (editFilter.getVisibility()==View.VISIBLE){
                    editFilter.setVisibility(View.GONE);
                    if (editFilter.getText().toString().equalsIgnoreCase(CLEAR)){
                        editFilter.clearSearch_history(getContext());
                        editFilter.setText("");
                    }
                    nameFilter = null;
                } else {
                    editFilter.setVisibility(View.VISIBLE);
                    nameFilter = editFilter.getText().toString();
                }
                createAdapterItems();
                mRootView.findViewById(R.id.tv_no_items).setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            }
        });
        // Must be set before listRouteItems, which creates the folder and reads it.
        mItemsDir = new File(mFolderPath);
        ImageButton butRoutesMenu = mRootView.findViewById(R.id.but_routes_menu);
        butRoutesMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupRoutesMenu(butRoutesMenu);
            }
        });
        mListItems = mRootView.findViewById(R.id.routes_list);
        listRouteItems();
        return mRootView;
    }

    /**
     * Creates the routes folder if needed. Only when it exists are the adapter created and the
     * buttons and list listeners wired.
     */
    private void listRouteItems() {
        myLog.i(mItemsDir.getPath());
        mItemsDir.mkdirs();
        if (mItemsDir.exists()) {
            createAdapterItems();
            // The adapter wraps mFileNames itself, so adapter position i is always mFileNames
            // index i.
            mAdapter = new ArrayAdapter<>(requireContext(),
                    getItemViewResid(), android.R.id.text1,
                    mFileNames);
            mListItems.setAdapter(mAdapter);
            butDisplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Collects the checked names in list order. In track mode all of them go to
                    // loadTracks; otherwise only the first goes to loadRoute, with null KML so the
                    // host loads it by name.
                    ArrayList<String> slectedRouteNames = new ArrayList<>();
                    SparseBooleanArray checked = mListItems.getCheckedItemPositions();
                    for (int i = 0; i < mListItems.getCount(); i++) {
                        if (checked.get(i)) {
                            myLog.i(mAdapter.getItem(i));
                            slectedRouteNames.add(mAdapter.getItem(i));
                        }
                    }
                    if (!slectedRouteNames.isEmpty()) {
                        myLog.i(String.valueOf(slectedRouteNames.size()));
                        if (ifDlgFragmentLoadRoutes!=null) {
                            if (usedForTracks())
                                ifDlgFragmentLoadRoutes.loadTracks(slectedRouteNames);
                            else
                                ifDlgFragmentLoadRoutes.loadRoute(slectedRouteNames.get(0), null);
                        } else {
                            myLog.I("ifDlgFragmentLoadRoutes = null");
                        }
                    } else {
                        myLog.i("routeNames.isEmpty");
                    }
                }
            });
            butRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes every checked file. Clearing the choices afterwards matters because
                    // checked flags are kept by position and would otherwise mark the rows that
                    // moved up.
                    getFileNames();
                    mAdapter.notifyDataSetChanged();
                    mListItems.clearChoices();
                    mLLActionButtons.setVisibility(View.GONE);
                    mLLCommonButtons.setVisibility(View.VISIBLE);
                    TextView tvNoItems = mRootView.findViewById(R.id.tv_no_items);
                    tvNoItems.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                }
            });
            butSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getSelectedRoute returns the first checked name, or null when nothing is
                    // checked, in which case nothing is shared.
                    if (getSelectedRoute()!=null) {
                        String filepath  = String.format("%s%s%s", mFolderPath, File.separator, getSelectedRoute());
                        sendRouteFile(new File(filepath));
                    }
                }
            });
            // Starting state with nothing checked: the common buttons show and the action buttons
            // stay hidden.
            mLLActionButtons.setVisibility(View.GONE);
            mLLCommonButtons.setVisibility(View.VISIBLE);
            // The list allows many checks, but the base click listener unchecks all other rows, so
            // only one row stays checked unless a subclass changes the listener.
            mListItems.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            mListItems.setOnItemClickListener(getItemClickListener());
            mListItems.setOnItemLongClickListener(getItemLongClickListener());
            TextView tvNoItems = mRootView.findViewById(R.id.tv_no_items);
            tvNoItems.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The ListView toggles the tapped row before this runs. The loop then unchecks every other
     * row. Example: row 2 checked, tap row 4, so row 4 turns on, row 2 turns off, one row is
     * checked, and row 4 is previewed. Tapping row 4 again leaves none checked and restores the
     * common buttons.
     */
    AdapterView.OnItemClickListener getItemClickListener(){
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (position!=i) {
                        mListItems.setItemChecked(i, false);
                    }
                }
                if (mListItems.getCheckedItemCount()>0) {
                    mLLActionButtons.setVisibility(View.VISIBLE);
                    mLLCommonButtons.setVisibility(View.GONE);
                    // Opens a preview only if a matching .jpg exists next to the route.
                    showRoutePreview(getSelectedRoute());
                } else {
                    mLLActionButtons.setVisibility(View.GONE);
                    mLLCommonButtons.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    AdapterView.OnItemLongClickListener getItemLongClickListener(){
        // No long-click handling here. A subclass may return a listener.
        return null;
    }

    int getItemViewResid(){
        // Single-choice rows draw a radio mark for the checked position.
        return android.R.layout.simple_list_item_single_choice;
    }

    public boolean usedForTracks(){
        // When false, the display button sends only the first checked route, through loadRoute.
        return false;
    }

    /**
     * Rebuilds mFileNames from disk. listFiles returns null if the folder cannot be read, and the
     * list is then left empty. Sorting uses String order, which is case-sensitive, so "Zeta.kml"
     * sorts before "alpha.gpx".
     */
    void createAdapterItems(){
        mFileNames.clear();
        File[] files = mItemsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The extension test ignores case, so "Trip.GPX" is kept. With nameFilter "lake",
                // "Big_Lake.kml" passes and "hill.kml" does not.
                boolean result = name.toLowerCase().endsWith(".kml") || name.toLowerCase().endsWith(".gpx");
                if (nameFilter!=null && !TextUtils.isEmpty(nameFilter)) {
                    result = result && name.toLowerCase().contains(nameFilter.toLowerCase());
                }
                return result;
            }
        });
        if (files != null) {
            for (File f : files) {
                mFileNames.add(f.getName());
            }
            Collections.sort(mFileNames);
        }
    }

    // Deletes the checked route files and removes them from the list.
    void getFileNames(){
        // Checked flags are keyed by the row position before anything is removed.
        SparseBooleanArray checked = mListItems.getCheckedItemPositions();
        ArrayList<String> temp = new ArrayList<>();
        // Loops over a copy because mFileNames shrinks during the loop, while index i must keep
        // matching the old positions. Example: [a,b,c] with rows 1 and 2 checked removes "b" and
        // "c" by value. Names are unique because they come from one folder.
        temp.addAll(mFileNames);
        for(int i=0;i<temp.size();i++) {
            String item = temp.get(i);
            myLog.i(String.format("%d %s %s", i, item, checked.get(i)));
            if (checked.get(i)) {
                mFileNames.remove(item);
                // The delete result is only logged. The name leaves the list either way, until the
                // next rebuild from disk.
                boolean delete = new File(mItemsDir, item).delete();
                myLog.i(item + " delete "+delete);
            }
        }
    }

    private void showPopupRoutesMenu(View v){
        myLog.i("");
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        popupMenu.inflate(getPopupMenuResid());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int resid = item.getItemId();
                if (resid == R.id.route_menu_settings) {
                    dlgRouteSettings();
                } else if (resid == R.id.menu_external_routes) {
                    // Offers any file type and allows several picks. The result goes to
                    // mImportRouteResultLauncher.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    mImportRouteResultLauncher.launch(intent);
                } else if (resid == R.id.menu_external_routedir) {
                    // Folder import. The chosen tree comes back through
                    // mImportRouteDirResultLauncher to importRouteDir.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    mImportRouteDirResultLauncher.launch(intent);
                } else if (resid == R.id.menu_create_zip) {
                    createZipBackGround();
                } else if (resid == R.id.menu_import_zip) {
                    askLaunchImportZip();
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Scans positions in order and returns the first checked name, or null if none is checked.
     */
    private String getSelectedRoute() {
        SparseBooleanArray checked = mListItems.getCheckedItemPositions();
        for (int i = 0; i < mListItems.getCount(); i++) {
            if (checked.get(i)) {
                return mAdapter.getItem(i);
            }
        }
        return null;
    }

    // Imports the clip items one after another; each finished import starts the next one.
    private void importMultiRoutes(ClipData clipData, int clipItemNo){
        // The index is always below the item count: the first call uses 0 with at least two items,
        // and later calls are guarded by the nextItem check.
        ClipData.Item item = clipData.getItemAt(clipItemNo);
        myLog.i(item.toString());
        // Index of the following item, held in a local that the anonymous callback can capture.
        int nextItem = ++clipItemNo;
        myLog.i("nextItem "+nextItem);
        ImportUtilFragment.InfaImport infaImport = new ImportUtilFragment.InfaImport() {
            @Override
            public void setResult(String importedName, int result) {
                myLog.i(importedName);
                // The next import starts only after this one reports back, so one
                // ImportUtilFragment is shown at a time. The result code is not checked, so a
                // failed item still moves on. Example: with 3 items, 0, 1 and 2 are imported, and
                // after item 2 nextItem is 3, so the list is rebuilt.
                if (nextItem < clipData.getItemCount()) {
                    importMultiRoutes(clipData, nextItem);
                } else {
                    getFileNames();
                    createAdapterItems();
                    mAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void notifyDismiss(int result_OK) {
            }
        };
        importRoute(item.getUri(), infaImport);
    }

    /**
     * Wraps the single Uri in an Intent under "result.data", the same key startImportFragment uses
     * for the folder picker's result.
     */
    private void importRoute(Uri uri, ImportUtilFragment.InfaImport infaImport) {
        // The same map path is passed under both "map.path" and "arg.download.mapfolder.path".
        String mapPath = getContext().getFilesDir().getPath() + File.separator + "almimaps_smalltiles";
        ImportUtilFragment importFragment = new ImportUtilFragment();
        Bundle args = new Bundle();
        Intent intent = new Intent();
        intent.setData(uri);
        args.putParcelable("result.data", intent);
        args.putString("import.type", IMPORTTYPE.route.name());
        args.putString("map.path", mapPath);
        args.putString("arg.download.cachedir.path", getContext().getCacheDir().getPath());
        args.putString("arg.download.mapfolder.path", mapPath);
        importFragment.setArguments(args);
        importFragment.setInfa(infaImport);
        importFragment.show(getChildFragmentManager(), ImportUtilFragment.class.getSimpleName());
    }

    /**
     * The decoded Uri is only logged. The whole result Intent is passed on, so ImportUtilFragment
     * gets the tree Uri and its flags.
     */
    private void importRouteDir(Intent resultData){
        Uri ghFolderUri = resultData.getData();
        if (ghFolderUri != null) {
            String ghFolder = Uri.decode(ghFolderUri.toString());
            myLog.i("ghFolderUri: " + ghFolder);
            startImportFragment(IMPORTTYPE.routedir.name(), resultData);
        } else {
            myLog.I("resultData.getData() = null");
        }
    }

    private void sendRouteFile(File file) {
        // The authority string must match a FileProvider declared for the app, and the file must
        // sit in a path that provider exposes.
        Uri path = FileProvider.getUriForFile(getContext(), "map2d.file.provider", file);
        Intent fileIntent = new Intent(Intent.ACTION_SEND);
        fileIntent.putExtra(Intent.EXTRA_STREAM, path);
        fileIntent.setType("text/plain");
        // setFlags replaces any flags set before it; addFlags then adds the persistable bit. The
        // read grant lets the receiving app open the content Uri.
        fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fileIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivity(fileIntent);
    }

    /**
     * Shows ImportUtilFragment for the given import type and reports the outcome with a toast. On
     * success the list is rebuilt from disk.
     */
    private void startImportFragment(String sImportType, Intent resultData) {
        String mapPath = getContext().getFilesDir().getPath() + File.separator + "almimaps_smalltiles";
        ImportUtilFragment importFragment = new ImportUtilFragment();
        Bundle args = new Bundle();
        args.putParcelable("result.data", resultData);
        args.putString("import.type", sImportType);
        args.putString("map.path", mapPath);
        args.putString("arg.download.cachedir.path", getContext().getCacheDir().getPath());
        args.putString("arg.download.mapfolder.path", mapPath);
        importFragment.setArguments(args);
        importFragment.setInfa(new ImportUtilFragment.InfaImport() {
            @Override
            public void setResult(String importedName, int result) {
                myLog.i(importedName);
                if (result == Activity.RESULT_OK) {
                    // When the reported name equals the dummy string, only the generic "import
                    // complete" text is shown, without a name.
                    Toast.makeText(getContext(), importedName.equalsIgnoreCase(getString(R.string.dummy)) ? getString(R.string.import_complete) :
                            importedName + " " + getString(R.string.import_complete), Toast.LENGTH_LONG).show();
                    getFileNames();
                    createAdapterItems();
                    mAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getContext(), getString(R.string.import_failed), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void notifyDismiss(int result_OK) {
            }
        });
        importFragment.show(getChildFragmentManager(), ImportUtilFragment.class.getSimpleName());
    }

    /**
     * Line style is stored as a string holding the index of the choice, with "0" (the first
     * choice) as the default. A stored value that is not a number makes parseInt throw.
     */
    public void dlgRouteSettings() {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        int prefRouteline = Integer.parseInt(mPreferences.getString(
                getString(R.string.key_routeline), "0"));
        ArrayAdapterWithIcon arrayTypeAdapter = ArrayAdapterWithIcon.initListItems(
                getContext(),
                R.array.routeline,
                R.array.route_line_imgs_2d,
                android.R.layout.select_dialog_singlechoice,
                false);
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        dlg.setTitle(getString(R.string.routedisplay));
        dlg.setSingleChoiceItems(arrayTypeAdapter, prefRouteline,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Saved as soon as a row is tapped. A single-choice list does not close
                        // the dialog; the checkmark button does.
                        PreferenceManager.getDefaultSharedPreferences(getContext())
                                .edit()
                                .putString(getString(R.string.key_routeline),
                                        String.valueOf(item))
                                .apply();
                    }
                });

        dlg.setNegativeButton(getString(R.string.uc_checkmark), null);
        // The neutral button opens the colour dialog after this one closes.
        dlg.setNeutralButton(getString(R.string.color_), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dlgRouteColor();
            }
        });
        dlg.show();
    }

    /**
     * Works like dlgRouteSettings, but stores the route colour index under its own key, with
     * colour names and images.
     */
    private void dlgRouteColor() {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        int prefRouteline = Integer.parseInt(mPreferences.getString(
                getString(R.string.key_routecolor), "0"));
        ArrayAdapterWithIcon arrayTypeAdapter = ArrayAdapterWithIcon.initListItems(
                getContext(),
                R.array.routecolor_names,
                R.array.route_color_imgs_2d,
                android.R.layout.select_dialog_singlechoice,
                false);
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        dlg.setTitle(getString(R.string.routecolor));
        dlg.setSingleChoiceItems(arrayTypeAdapter, prefRouteline,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        PreferenceManager.getDefaultSharedPreferences(getContext())
                                .edit()
                                .putString(getString(R.string.key_routecolor),
                                        String.valueOf(item))
                                .apply();
                    }
                });

        dlg.setNegativeButton(getString(R.string.uc_checkmark), null);
        dlg.show();
    }

    private void showRoutePreview(String routeName){
        if (routeName==null) {
            myLog.I("routeName = null");
            return;
        }
        // The preview image is stored beside the route as <name>.jpg
        String previewName = routeName.toLowerCase().replace(".gpx","").replace(".kml","");
        previewName = String.format("%s%s", previewName, ".jpg");
        File previewFile = new File(mFolderPath, previewName);
        if (previewFile.exists()) {
            BopfRoutePreview preview = new  BopfRoutePreview();
            Bundle args = new Bundle();
            args.putString("arg.route.name", routeName);
            preview.setArguments(args);
            // The preview hands back KML text. Only a non-null text with a host set reaches
            // loadRoute.
            preview.setInfaRoutePreview(new BopfRoutePreview.InfaRoutePreview() {
                @Override
                public void selected(String routeName, String kmlString) {
                    myLog.i(routeName);
                    if (ifDlgFragmentLoadRoutes != null && kmlString!=null)
                        ifDlgFragmentLoadRoutes.loadRoute(routeName, kmlString);
                    else myLog.I(routeName+" not loaded");
                }
            });
            preview.show(getChildFragmentManager(), BopfRoutePreview.class.getSimpleName());
        } else {
            myLog.I(previewFile.getPath()+ " not found");
        }
    }

    private void createZipBackGround(){
        // Locks the orientation so a rotation does not recreate the activity while the task runs.
        // The previous value is kept so it can be restored afterwards.
        final int prevOrientation = requireActivity().getRequestedOrientation();
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        ProgressBar progressBar = mRootView.findViewById(R.id.pb_init);
        progressBar.setVisibility(View.VISIBLE);
        // A one-element array lets the anonymous task store its result, since captured locals must
        // be effectively final.
        final String[] zipfile = new String[1];
        BackgroundTask backgroundTask = new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask(){
            @Override
            public void onPostExecute() {
                progressBar.setVisibility(View.GONE);
                // If the activity was already locked before, it is left locked.
                if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED)
                    requireActivity().setRequestedOrientation(prevOrientation);
                if (zipfile[0] != null) {
                    sendZipWithFeedback(zipfile[0]);
                } else {
                    // A null path means there were no routes or zipping failed. Both cases show
                    // the same toast.
                    Toast.makeText(getContext(), getString(R.string.no_files_to_export), Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            public void doInBackground(){
                super.doInBackground();
                zipfile[0] = createZip(progressBar);
            }
        };
        backgroundTask.execute();
    }

    /**
     * Zips every .kml and .gpx file in <filesDir>/routes into the cache folder. Returns the zip
     * path, or null when there are no routes or writing fails.
     */
    private String createZip(ProgressBar progressBar) {
        String almicaroutes_path = getContext().getFilesDir().getPath() + File.separator + "routes";
        File routesDir = new File(almicaroutes_path);
        // Starts as an empty array, so a missing folder gives length 0 and a null result.
        File[] routes = new File[0];
        if (routesDir.exists()) {
            routes = routesDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".kml") ||  name.toLowerCase().endsWith(".gpx");
                }
            });
        }
        File zip = null;
        if (routes!=null && routes.length>0) {
            myLog.i(routes.length + " files will be compressed");
            SimpleDateFormat timeStamp =
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            String stamp = timeStamp.format(new Date());
            // The file count is embedded between '#' so an import can show progress
            String sAlicamaBackup = getContext().getString(R.string.routes_)
                    + String.format(Locale.ENGLISH, "%s%s%s", "#", routes.length, "#")
                    + stamp;

            // Example name: "<routes_ text>#12#yyyyMMdd_HHmmss.zip" for 12 routes.
            zip = new File(getContext().getCacheDir(), sAlicamaBackup+".zip");
            try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(zip)))) {
                int BUFFER = ZIP_BUFFER_SIZE;
                BufferedInputStream origin;
                byte data[] = new byte[BUFFER];
                for (int i = 0; i < routes.length; i++) {
                    FileInputStream fi = new FileInputStream(routes[i]);
                    origin = new BufferedInputStream(fi, BUFFER);
                    try {
                        // Entries use bare file names, so the archive is flat and unzips straight
                        // back into the routes folder.
                        ZipEntry entry = new ZipEntry(routes[i].getName());
                        out.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                    } finally {
                        origin.close();
                    }
                    myLog.I(routes[i].getName() + " Zipping done");
                    // Progress is computed before the file count advances. With 4 files it steps
                    // 0, 25, 50, 75.
                    progressBar.setProgress(i * 100 / routes.length);
                }
                out.close();
                myLog.i("Zipping done " + zip.getPath());
            } catch (IOException ioException) {
                myLog.I(ioException.getMessage());
                ioException.printStackTrace();
                // zip is always non-null here, since it is created before the try, so a partly
                // written file is removed and null is returned.
                zip.delete();
                zip = null;
            }
        }
        return zip!=null ? zip.getPath() : null;
    }

    /**
     * Shares the zip through a chooser whose IntentSender broadcasts to SendZipBroadcastReceiver
     * once the user picks a target.
     */
    private void sendZipWithFeedback(String zipPath) {
        File file = new File(zipPath);
        if (file.exists()) {
            Uri path = FileProvider.getUriForFile(getContext(), "map2d.file.provider", file);
            Intent fileIntent = new Intent(Intent.ACTION_SEND);
            fileIntent.putExtra(Intent.EXTRA_STREAM, path);
            fileIntent.setType("application/zip");
            fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            // Receiver is notified with the chosen target to remember the last export
            Intent intent = new Intent(getContext(), SendZipBroadcastReceiver.class);
            intent.putExtra("export.zipfile.name", file.getName());
            // askLaunchImportZip reads a default preference under this same key to offer the last
            // export.
            intent.putExtra("pref.last.export.key", "pref.last.export.routes");
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
            // its extras with the latest file name. FLAG_MUTABLE lets the system add the chosen
            // component to the broadcast.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(),
                    999,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            startActivity(Intent.createChooser(fileIntent,
                    getString(R.string.export_, file.getName()),
                    pendingIntent.getIntentSender()));
        } else {
            myLog.I(zipPath+" not found");
        }
    }

    /**
     * Takes a lasting grant on the picked document, reads its display name, and gets the file
     * count from that name for progress. Then it hands the opened stream to the background unzip.
     * openInputStream can throw FileNotFoundException.
     */
    private void importExternalZip(Intent resultData) throws FileNotFoundException {
        Uri uri = Uri.parse(resultData.getDataString());
        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
        if (documentFile!=null) {
            ContentResolver contentResolver = getContext().getContentResolver();
            // Keeps only the read and write bits, since takePersistableUriPermission accepts only
            // those.
            final int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            contentResolver.takePersistableUriPermission(uri, takeFlags);

            // Queries the provider for the OpenableColumns display name of the picked document.
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

            cursor.moveToFirst();
            String name = cursor.getString(nameIndex);
            cursor.close();
            // Falls back to the Uri path when the provider gives no display name.
            if (name == null) name = uri.getPath();

            myLog.i("uri " + uri + " " + name);
            // Exported zips are named <prefix>#<count>#<timestamp>
            String[] splits = name.split("#");
            myLog.i("splits.length "+splits.length);
            int files$ = 0;
            // Example: "<prefix>#12#<stamp>.zip" splits into three parts, giving a count of 12.
            // Names with no '#' or with extra '#' give 0, which makes the progress bar
            // indeterminate.
            if (splits.length==3) {
                myLog.i("splits[1] "+splits[1]);
                if (TextUtils.isDigitsOnly(splits[1])) {
                    files$ = Integer.parseInt(splits[1]);
                }
            }
            myLog.i("files$ "+files$);
            unzipExternalZipBackGround(contentResolver.openInputStream(uri), files$);
        }
    }

    /**
     * Runs unzipExternalZip with the same orientation lock and progress bar as the export.
     * Afterwards it rebuilds the list and reports how many routes were new.
     */
    private void unzipExternalZipBackGround(final InputStream zipfileUri, final int files$){
        final int prevOrientation = requireActivity().getRequestedOrientation();
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        ProgressBar progressBar = mRootView.findViewById(R.id.pb_init);
        progressBar.setVisibility(View.VISIBLE);
        // With no known file count there is no way to compute a percentage, so the bar spins
        // instead.
        progressBar.setIndeterminate(files$==0);
        final int[] newFiles$ = new int[]{0};
        BackgroundTask backgroundTask = new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask(){
            @Override
            public void onPostExecute() {
                progressBar.setVisibility(View.GONE);
                progressBar.setIndeterminate(false);
                if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED)
                    requireActivity().setRequestedOrientation(prevOrientation);
                if (newFiles$[0]>0) {
                    myLog.i("newFiles$ "+newFiles$[0]);
                    // listRouteItems refills the cleared list and creates a new adapter over the
                    // same mFileNames.
                    mFileNames.clear();
                    listRouteItems();
                    Toast.makeText(getContext(), getString(R.string.newroutes, newFiles$[0]), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.nonewroutes), Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            public void doInBackground(){
                super.doInBackground();
                newFiles$[0] = unzipExternalZip(zipfileUri, files$, progressBar);
            }
        };
        backgroundTask.execute();
    }

    /**
     * Extracts the zip entries into <filesDir>/routes and returns how many new files were written.
     * Existing files are never overwritten, so importing the same backup again returns 0. An
     * IOException ends extraction, and the count so far is returned.
     */
    private int unzipExternalZip(InputStream inputStream, int files$, ProgressBar progressBar)   {
        String almicaroutes_path = getContext().getFilesDir().getPath() + File.separator + "routes";
        int newFiles$ = 0;
        try (ZipInputStream inputStreamZip = new ZipInputStream(inputStream)) {
            myLog.i("Starting unzip to " + almicaroutes_path);
            // The trailing separator makes sure a sibling such as "routes2" does not pass the
            // prefix check against "routes".
            String routesDirPath = new File(almicaroutes_path).getCanonicalPath() + File.separator;
            ZipEntry zipEntry = null;
            int percent = 0, filesextracted = 0;
            while ((zipEntry = inputStreamZip.getNextEntry()) != null) {
                int count;
                byte[] buf = new byte[32768];
                myLog.i("Unzipping " + zipEntry.getName().toLowerCase());
                File newFile = new File(almicaroutes_path, zipEntry.getName());
                // Entries that would land outside the routes folder are not extracted
                boolean insideRoutesDir = newFile.getCanonicalPath().startsWith(routesDirPath);
                // Counted as new before writing, so an entry that fails mid-write is still
                // counted.
                if (insideRoutesDir && !newFile.exists()) {
                    newFiles$++;
                    myLog.i("uncompress file " + zipEntry.getName());
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive.
                        while ((count = inputStreamZip.read(buf)) != -1) {
                            baos.write(buf, 0, count);
                            byte[] bytes = baos.toByteArray();
                            fos.write(bytes);
                            baos.reset();
                        }
                        fos.close();
                    }
                    inputStreamZip.closeEntry();
                } else {
                    myLog.i(zipEntry.getName()+ " skipped");
                }
                // Counts skipped entries too, so progress follows the position in the archive.
                // Example: a count of 8 and 2 entries read gives 25 percent.
                filesextracted++;
                if (files$>0) {
                    percent = (filesextracted * 100) / files$;
                    progressBar.setProgress(percent);
                    myLog.i("progress "+ progressBar.getProgress());
                }
            }
            inputStreamZip.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return newFiles$;
    }

    /**
     * A cancelled picker returns no data, and nothing happens.
     */
    private void handleImportZipResult(ActivityResult result){
        myLog.i("");
        if (result.getData()!=null) {
            importZip(result.getData());
        }
    }

    /**
     * Goes ahead only when the display name, or failing that the Uri path, ends in ".zip" in any
     * case. Otherwise it shows a toast.
     */
    public void importZip(Intent resultData) {
        Uri uri = resultData.getData();
        if (uri != null) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
            myLog.i("documentFile: " + documentFile.getName());
            String name = documentFile.getName() != null ? documentFile.getName() : uri.getPath();
            if (name != null && name.toLowerCase().endsWith(".zip")) {
                try {
                    importExternalZip(resultData);
                } catch (FileNotFoundException fileNotFoundException) {
                    myLog.I(fileNotFoundException.getMessage());
                    fileNotFoundException.printStackTrace();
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
     * If a last export was recorded, shows its name first, and the import button opens the picker.
     * With nothing recorded, the picker opens at once.
     */
    private void askLaunchImportZip(){
        String lastExport = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("pref.last.export.routes", null);
        if (lastExport!=null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle(getString(R.string.last_export))
                    .setMessage(lastExport)
                    .setPositiveButton(getString(R.string.import__), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            launchImportZip();
                        }
                    })
                    .setNegativeButton(getString(R.string.uc_close), null)
                    .show();
        } else {
            launchImportZip();
        }
    }

    private void launchImportZip(){
        // Offers any file type. The .zip check is done later, in importZip.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        mImportZipResultLauncher.launch(intent);
    }

}
