/*
 * Runs the app's start screen, where the user picks an offline map, a render theme and a 2D or 3D
 * navigation mode, and the screen checks that the needed map files exist before starting a map
 * activity. Every Map2dActivity or Map3dActivity start goes through runAnimation, which plays a
 * one-second curve animation and then launches through mMapActivityResultLauncher. That activity's
 * result can request a tile download, an upgrade screen or a corrupt-map alert. The selected map
 * name is kept in the default SharedPreferences under setting.mapname and is read again by each
 * check, so the map dialog and initMapSpinner keep it current. Saved trips are read from a cache
 * file with one JSON record per line and shown in a dialog, whose callback shows, exports, edits
 * or deletes them and rewrites the cache.
 */
package com.nornerex.alminav;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.nornerex.alminav.billingv4.BillingV3Activity;
import com.nornerex.alminav.numberpickerpreference.NumberPickerDialog;
import com.nornerex.alminav.views.CurveVisualizer;
import com.nornerex.alminav.views.ThemeSlider;
import com.nornerex.alminav.views.ThemeSliderAdapter;
import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.data.LOGTYPE;
import com.nornerex.core.data.Trip;
import com.nornerex.core.ui.DlgFragmentTrips;
import com.nornerex.core.ui.DownloadUtil;
import com.nornerex.core.utils.CityQuery;
import com.nornerex.core.utils.LocationUtils;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.BopfAlert;
import com.nornerex.map2d.Map2dActivity;
import com.nornerex.vtm.Map3dActivity;
import com.nornerex.vtm.Variable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;

/**
 * Lifecycle order matters: onCreateView sets mRootView, mMapFolder and mAnimator, and
 * onViewCreated wires the buttons. Listeners and menu actions can therefore only run once both
 * have finished, and runAnimation needs mAnimator and mCurveVisualizer to exist.
 */
public class FirstFragment extends Fragment {
    /**
     * Created in initAnimationButton and placed inside ll_navigation. Its interpolator is copied
     * onto mAnimator, and setFraction forwards each animated value to it.
     */
    private CurveVisualizer mCurveVisualizer;
    /**
     * Animates this fragment's "fraction" property from 0 to 0.95. ObjectAnimator drives it by
     * calling setFraction reflectively on each frame. It is built in initAnimationButton and
     * reused, and its listeners are reset, on every runAnimation call.
     */
    private ObjectAnimator mAnimator = null;
    private View mRootView;
    private final MyLog myLog = new MyLog(false);
    /**
     * Folder for the vector .map files, taken from pref.mapfolder with files/almimaps_smalltiles
     * as the default. Its parent folder is where searchForTopotile and searchForCycletile look for
     * the topotiles and cycleway subfolders.
     */
    private File mMapFolder;
    /**
     * True unless setting.imperial.units is set. It is read again on each onCreateView and passed
     * to the trips dialog as its "metric" argument.
     */
    private boolean gbMetric = true;
    /**
     * At most one listener is registered at a time. callPermissionFragment replaces it, and
     * onDestroy unregisters it and clears the field.
     */
    private NavController.OnDestinationChangedListener mDestinationListener = null;

    /**
     * Registered as a field initializer because the Activity Result API requires launchers to be
     * registered before the fragment is created. Every map activity started by runAnimation
     * reports back through handleMapActivityResult.
     */
    ActivityResultLauncher<Intent> mMapActivityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            handleMapActivityResult(result);
                        }
                    });
    /**
     * Only launchRoutesActivity uses this launcher. Its result carries a route that
     * handleRoutesActivityResult offers to show in 2D or 3D.
     */
    ActivityResultLauncher<Intent> mRoutesActivity =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            handleRoutesActivityResult(result);
                        }
                    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myLog.i("");
        // Without this call the framework would not invoke onPrepareOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuLauncher = menu.findItem(R.id.menu_import_laucher);
        // The flag test is non-zero only for debuggable builds, so the import launcher and topo
        // overview items appear only there.
        menuLauncher.setVisible((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        menuLauncher = menu.findItem(R.id.menu_topo_overview);
        menuLauncher.setVisible((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Below API M, location is granted at install time, so the permission item keeps whatever
        // visibility the menu resource gives it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean permission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            MenuItem menuitemPermission = menu.findItem(R.id.frag_action_permissions);
            menuitemPermission.setVisible(!permission); // only if missing
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        // Each known id is sent to its own helper. Ids not listed fall through and do nothing, yet
        // still count as handled because of the return value below.
        if (id == R.id.action_routes) {
            launchRoutesActivity();
        }
        else if (id == R.id.frag_action_trips) {
            callDlgTrips();
        }
        else if (id == R.id.frag_action_permissions) {
            callPermissionFragment();
        }
        else if (id == R.id.frag_action_gpssettings) {
            callGpsSettings();
        }
        else if (id == R.id.menu_import_laucher) {
            callDlgImportLauncher();
        }
        else if (id == R.id.menu_topo_overview) {
            showTopoOverview();
        }

        // Returning true for every item marks it as consumed, so the hosting activity's handler is
        // not consulted for any of this menu's items.
        return true;
    }

    /**
     * The chosen value is stored under the key named by R.string.pref_gps_key. The write happens
     * on every change callback and is applied asynchronously with apply(), so closing the dialog
     * needs no separate save step.
     */
    private void callGpsSettings() {
        String prefKey = getString(R.string.pref_gps_key);

        NumberPickerDialog numberPickerDialog = new NumberPickerDialog();
        numberPickerDialog.setValueChangeListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                myLog.I( i + " " + i1);
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .edit().putInt(prefKey, i).apply();
            }
        });
        numberPickerDialog.show(getChildFragmentManager(), NumberPickerDialog.class.getSimpleName());
    }

    /**
     * Removing the previous listener before adding a new one keeps repeated menu taps from
     * stacking several logging listeners on the shared NavController.
     */
    private void callPermissionFragment() {
        // show permission fragment
        NavController navController = NavHostFragment.findNavController(this);
        if (mDestinationListener != null) {
            navController.removeOnDestinationChangedListener(mDestinationListener);
        }
        mDestinationListener = new NavController.OnDestinationChangedListener() {
            @Override
            public void onDestinationChanged(@NonNull NavController controller,
                                             @NonNull NavDestination destination,
                                             @Nullable Bundle arguments) {
                myLog.i("destination " + destination.getLabel());
            }
        };
        navController.addOnDestinationChangedListener(mDestinationListener);
        navController.navigate(R.id.action_FirstFragment_to_PermissionFragment);
    }

    /**
     * Unregistering here ensures the NavController, which can outlive this fragment, no longer
     * holds the anonymous listener and the fragment it references.
     */
    @Override
    public void onDestroy() {
        if (mDestinationListener != null) {
            NavHostFragment.findNavController(this).removeOnDestinationChangedListener(mDestinationListener);
            mDestinationListener = null;
        }
        super.onDestroy();
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        myLog.i("");
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_first, container, false);
        // The preferences are read before the init helpers run, because initMapSpinner builds
        // paths from mMapFolder.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        gbMetric = !PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("setting.imperial.units", false);
        // If pref.mapfolder was never set, this falls back to files/almimaps_smalltiles, the same
        // folder that checkMap always inspects.
        String msPath = sharedPref.getString("pref.mapfolder", new File(getContext().getFilesDir(),
                "almimaps_smalltiles").getPath());
        mMapFolder = new File(msPath);

        // After recreation the framework restores child dialog fragments from their arguments
        // only. Callbacks installed through setters are lost, so the alert is dismissed rather
        // than rewired, and the trips dialog receives a fresh callback. Passing null makes
        // getTripsInfa reread the trips file, because the earlier map is not kept.
        if(savedInstanceState != null) {
            // if fragment detached, restore it

            // warning message fragment (download?)
            BopfAlert bopfAlert = (BopfAlert) getChildFragmentManager()
                    .findFragmentByTag(BopfAlert.class.getSimpleName());
            if (bopfAlert != null) {
                bopfAlert.dismiss();
            }

            // track show dialog
            DlgFragmentTrips dlgFragmentTrips = (DlgFragmentTrips) getChildFragmentManager()
                    .findFragmentByTag(DlgFragmentTrips.class.getSimpleName());
            if (dlgFragmentTrips != null) {
                // re-New the interface
                dlgFragmentTrips.setCallBack(getTripsInfa(null));
                myLog.I("refresh DlgFragmentTrips interface");
            }
        }

        // Order matters: initAnimationButton must create mAnimator before any runAnimation call,
        // and initMapSpinner may reset setting.mapname before any button reads it.
        initMapSpinner();
        initAnimationButton();
        initThemeSlider();
        return mRootView;
    }

    /**
     * Each entry of firebase_topotiles has the form "name,size", and only the name is compared,
     * ignoring case. For example, an entry "Alps,5000" matches the map "alps". A match shows the
     * layout that includes the topo button, otherwise the layout without it is shown. Exactly one
     * of the two layouts is visible afterwards.
     */
    private void initNavButtons(String prefMapName) {
        boolean topoFound = false;
        String[] firebaseContent = getContext().getResources().getStringArray(R.array.firebase_topotiles);
        for(String mapEntry: firebaseContent) {
            String[] parts = mapEntry.split(",");
            if(parts[0].equalsIgnoreCase(prefMapName)) {
                topoFound = true;
                break;
            }
        }
        if(topoFound) {
            mRootView.findViewById(R.id.ll_navigation_buttons_notopo).setVisibility(View.GONE);
            mRootView.findViewById(R.id.ll_navigation_with_topo).setVisibility(View.VISIBLE);
        }
        else {
            mRootView.findViewById(R.id.ll_navigation_buttons_notopo).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.ll_navigation_with_topo).setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(@NonNull final View myView, Bundle savedInstanceState) {
        super.onViewCreated(myView, savedInstanceState);

        // Shared by the 2D buttons of both layouts. A failed checkMap stops the launch, because
        // checkMap has already shown its own corrupt-map alert.
        View.OnClickListener buttonListenerVector = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkMap())
                    return;

                // On API M and later, a missing fine-location grant sends the user to the
                // permission screen and nothing is launched. Below M, the animation runs straight
                // away.
                Intent intent = new Intent(getContext(), Map2dActivity.class);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    myLog.i("Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
                    boolean permission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                    if (!permission) {
                        // show permission fragment
                        NavHostFragment.findNavController(FirstFragment.this)
                                .navigate(R.id.action_FirstFragment_to_PermissionFragment);
                    } else {
                        runAnimation(intent);
                    }
                } else {
                    runAnimation(intent);
                }
            }
        };
        myView.findViewById(R.id.button_alminav2d).setOnClickListener(buttonListenerVector);
        myView.findViewById(R.id.button_intopo_alminav2d).setOnClickListener(buttonListenerVector);

        // Shared by the 3D buttons of both layouts. The smalltiles variant is loaded, set and
        // saved before the permission and file checks, so it stays persisted even when the user is
        // sent to the permission screen or asked to download.
        View.OnClickListener buttonListenerCycle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkMap())
                    return;

                Variable.getInstance(getContext()).loadVariables(getContext());
                Variable.getInstance(getContext()).setMapVariant(Variable.MapVariant.smalltiles);
                Variable.getInstance(getContext()).saveVariables(getContext());

                Intent intent = new Intent(getContext(), Map3dActivity.class);
                // Checked before the permission test. When the cycleway file is missing,
                // askForCycleDownload decides whether to download or to start Map3dActivity
                // without it.
                boolean localCycleMap = searchForCycletile();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    myLog.i("Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
                    boolean permission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                    if (!permission ) {
                        // show permission fragment
                        NavHostFragment.findNavController(FirstFragment.this)
                                .navigate(R.id.action_FirstFragment_to_PermissionFragment);
                    } else {
                        if(localCycleMap) {
                            runAnimation(intent);
                        }
                        else {
                            askForCycleDownload();
                        }
                    }
                } else {
                    if(localCycleMap) {
                        runAnimation(intent);
                    }
                    else {
                        askForCycleDownload();
                    }
                }
            }
        };
        // Unlike the other listeners this one skips checkMap. It saves the topotiles variant,
        // which Map3dActivity will find when it starts, and then takes the same permission and
        // file branches using the topo file.
        View.OnClickListener buttonTopoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if already saved
                Variable.getInstance(getContext()).loadVariables(getContext());
                Variable.getInstance(getContext()).setMapVariant(Variable.MapVariant.topotiles);
                Variable.getInstance(getContext()).saveVariables(getContext());
                boolean localTopoMap = searchForTopotile();

                Intent intent = new Intent(getContext(), Map3dActivity.class);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    myLog.i("Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
                    boolean permission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                    if (!permission ) {
                        // show permission fragment
                        NavHostFragment.findNavController(FirstFragment.this)
                                .navigate(R.id.action_FirstFragment_to_PermissionFragment);
                    } else {
                        if(localTopoMap) {
                            runAnimation(intent);
                        }
                        else {
                            askForTopoDownload();
                        }
                    }
                } else {
                    if(localTopoMap) {
                        runAnimation(intent);
                    }
                    else {
                        askForTopoDownload();
                    }
                }
            }
        };
        myView.findViewById(R.id.button_alminav3d).setOnClickListener(buttonListenerCycle);
        myView.findViewById(R.id.button_intopo_alminav3d).setOnClickListener(buttonListenerCycle);
        myView.findViewById(R.id.button_nav3d_topo).setOnClickListener(buttonTopoListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        myLog.i("");

        // The balloon slides from +100 to -100 px over 2 s on each resume and stays at -100. The
        // null check covers layouts that do not contain this image.
        ImageView ivBalloon = mRootView.findViewById(R.id.iv_balloon);
        if(ivBalloon != null) {
            ObjectAnimator animation = ObjectAnimator.ofFloat(ivBalloon, "translationX", 100f, -100f);
            animation.setDuration(2000);
            animation.start();
        }
    }

    /**
     * The result is true only when the selected map's .map file exists and mapsforge can open it.
     * A missing file, or a MapFileException while reading the header, shows the corrupt-map alert
     * and returns false.
     */
    private boolean checkMap() {
        boolean result = false;
        String mapName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("setting.mapname", "world");
        // This path is built from files/almimaps_smalltiles directly, not from mMapFolder, and the
        // map name defaults to world.
        File check = new File(new File(getContext().getFilesDir(), "almimaps_smalltiles"), mapName+".map");
        if (check.exists()) {
            try {
                // Constructing MapFile reads and validates the header. The instance is closed at
                // once because only the check is needed here.
                new MapFile(check).close();
                result = true;
            } catch (MapFileException mapFileException) {
                myLog.I( mapFileException.getMessage());
                result = false;
            }
        }

        if(!result){
            // alert with info
            BopfAlert bopfAlert = new BopfAlert();
            Bundle b = new Bundle();
            b.putString("arg.alert.title", getString(R.string.map_corrupt, mapName));
            b.putInt("arg.alert.icon", R.drawable.ic_baseline_error_24);
            bopfAlert.setArguments(b);
            bopfAlert.show(getChildFragmentManager(), BopfAlert.class.getSimpleName());
            return false;
        }

        return true;
    }

    /**
     * The size lookup matches firebase_topotiles entries ("name,size") by name, ignoring case, and
     * takes the first match.
     */
    private void askForTopoDownload() {
        String prefMapName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("setting.mapname", "world");
        // look up the download size in the resource list
        int downloadSize = 0;
        String[] firebaseContent = getContext().getResources().getStringArray(R.array.firebase_topotiles);
        for(String mapEntry: firebaseContent) {
            String[] parts = mapEntry.split(",");
            if(parts[0].equalsIgnoreCase(prefMapName)) {
                downloadSize = Integer.parseInt(parts[1]);
                break;
            }
        }

        // A size of 0 means no entry was found, or the entry lists size 0. Either way no prompt is
        // shown and Map3dActivity starts without a local topo file.
        if (downloadSize == 0) {
            // no entry for this map
            myLog.I("no firebase entry for topotile " + prefMapName);
            runAnimation(new Intent(getContext(), Map3dActivity.class));
            return;
        }

        // The size is in bytes and is divided as an integer. For example, 52428800 / 1048576 = 50
        // gives "50MB", and any size under 1048576 shows "0MB".
        String msg = String.format("\n\n%s %sMB", getString(R.string.size_), downloadSize / 1048576);
        BopfAlert bopfAlert = new BopfAlert();
        Bundle b = new Bundle();
        b.putString("arg.alert.title", getString(R.string.missing_topomap, prefMapName));
        b.putString("arg.alert.msg", msg);
        b.putString("arg.alert.button1", getString(R.string.download__));
        b.putString("arg.alert.button2", getString(R.string.navigation));
        bopfAlert.setArguments(b);
        // Button 1 starts the topo download. Button 2 starts 3D navigation without the file. Both
        // dismiss the alert themselves, and the dismiss hook does nothing.
        bopfAlert.setCallback(new BopfAlert.InfaBopfAlert() {
            @Override
            public void clickButton1() {
                downloadTopotile(prefMapName);
                bopfAlert.dismiss();
            }

            @Override
            public void clickButton2() {
                Intent intent = new Intent(getContext(), Map3dActivity.class);
                runAnimation(intent);
                bopfAlert.dismiss();
            }

            @Override
            public void dismiss() {

            }
        });
        bopfAlert.show(getChildFragmentManager(), BopfAlert.class.getSimpleName());
    }

    /**
     * Opens the world map in Map3dActivity with the topo grid flag. The topotiles variant is saved
     * first so the activity reads it on startup. There is no permission or map check here, because
     * this item is only visible in debuggable builds.
     */
    private void showTopoOverview() {
        Intent intent = new Intent(getContext(), Map3dActivity.class);
        intent.putExtra("arg.mapname", "world");
        intent.putExtra("arg.topogrid", true);

        Variable.getInstance(getContext()).loadVariables(getContext());
        Variable.getInstance(getContext()).setMapVariant(Variable.MapVariant.topotiles);
        Variable.getInstance(getContext()).saveVariables(getContext());

        runAnimation(intent);
    }

    /**
     * Passes the cache folder, the target map folder, the map name and topotile=false to
     * DownloadUtil.
     */
    private void downloadVectortile(String prefMapName) {
        myLog.i(prefMapName);
        Bundle b = new Bundle();
        b.putString("arg.download.cachedir.path", getContext().getCacheDir().getPath());
        b.putString("arg.download.mapfolder.path", mMapFolder.getPath());
        b.putString("arg.download.mapname", prefMapName);
        b.putBoolean("arg.download.topotile", false);

        // The DownloadUtil instance is not kept. Its constructor receives the bundle and context
        // and does its work from there.
        new DownloadUtil(b, getContext());
    }

    private void downloadTopotile(String prefMapName) {
        myLog.i(prefMapName);
        Bundle b = new Bundle();
        b.putString("arg.download.cachedir.path", getContext().getCacheDir().getPath());
        b.putString("arg.download.mapfolder.path", mMapFolder.getPath());
        b.putString("arg.download.mapname", prefMapName);
        b.putBoolean("arg.download.topotile", true);

        new DownloadUtil(b, getContext());
    }

    /**
     * The result is true if <parent of mMapFolder>/topotiles/<mapname>.mbtiles exists. For the
     * default folder files/almimaps_smalltiles and map world, that is
     * files/topotiles/world.mbtiles.
     */
    private boolean searchForTopotile() {
        String prefMapName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("setting.mapname", "world");
        File topotilesFolder = new File(mMapFolder.getParentFile(), "topotiles");
        File topoFile = new File(topotilesFolder, prefMapName+".mbtiles");
        myLog.i(topoFile.getPath() +" " + topoFile.exists());

        return topoFile.exists();
    }

    /**
     * Same lookup as searchForTopotile, but in the cycleway subfolder. For example, the map world
     * is checked at files/cycleway/world.mbtiles under the default folder.
     */
    private boolean searchForCycletile() {
        String prefMapName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("setting.mapname", "world");
        File cycletilesFolder = new File(mMapFolder.getParentFile(), "cycleway");
        File cycleFile = new File(cycletilesFolder, prefMapName+".mbtiles");
        myLog.i(cycleFile.getPath() +" " + cycleFile.exists());

        return cycleFile.exists();
    }

    /**
     * This has the same flow as askForTopoDownload but reads firebase_tiles_cycleway. A missing or
     * zero size starts Map3dActivity directly, and otherwise the user chooses between downloading
     * and navigating anyway.
     */
    private void askForCycleDownload() {
        String prefMapName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("setting.mapname", "world");
        // look up the download size in the resource list
        int downloadSize = 0;
        String[] firebaseContent = getContext().getResources().getStringArray(R.array.firebase_tiles_cycleway);
        for(String mapEntry: firebaseContent) {
            String[] parts = mapEntry.split(",");
            if(parts[0].equalsIgnoreCase(prefMapName)) {
                downloadSize = Integer.parseInt(parts[1]);
                break;
            }
        }

        if (downloadSize == 0) {
            // no entry for this map
            myLog.I("no firebase entry for cycleway " + prefMapName);
            runAnimation(new Intent(getContext(), Map3dActivity.class));
            return;
        }

        String msg = String.format("\n\n%s %sMB", getString(R.string.size_), downloadSize / 1048576);
        BopfAlert bopfAlert = new BopfAlert();
        Bundle b = new Bundle();
        b.putString("arg.alert.title", getString(R.string.missing_cycleway, prefMapName));
        b.putString("arg.alert.msg", msg);
        b.putString("arg.alert.button1", getString(R.string.download__));
        b.putString("arg.alert.button2", getString(R.string.navigation));

        bopfAlert.setArguments(b);
        bopfAlert.setCallback(new BopfAlert.InfaBopfAlert() {
            @Override
            public void clickButton1() {
                downloadCycletile(prefMapName);
                bopfAlert.dismiss();
            }

            @Override
            public void clickButton2() {
                Intent intent = new Intent(getContext(), Map3dActivity.class);
                runAnimation(intent);
                bopfAlert.dismiss();
            }

            @Override
            public void dismiss() {

            }
        });
        bopfAlert.show(getChildFragmentManager(), BopfAlert.class.getSimpleName());
    }

    /**
     * Unlike the other two download helpers, this bundle carries arg.download.cycletile=true and
     * no arg.download.topotile key.
     */
    private void downloadCycletile(String prefMapName) {
        Bundle b = new Bundle();
        b.putString("arg.download.cachedir.path", getContext().getCacheDir().getPath());
        b.putString("arg.download.mapfolder.path", mMapFolder.getPath());
        b.putString("arg.download.mapname", prefMapName);
        b.putBoolean("arg.download.cycletile", true);

        new DownloadUtil(b, getContext());
    }

    /**
     * Nothing beyond the default state is saved. onCreateView rebuilds everything from
     * SharedPreferences and rewires surviving dialogs.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens Map2dActivity in download mode (download.fragment=true). This is reached from the map
     * dialog's download callback and goes through the same permission gate as the map buttons.
     */
    private void callDownload() {
            Intent intent = new Intent(getContext(), Map2dActivity.class);
            intent.putExtra("download.fragment", true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                myLog.i("Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
                boolean permission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (!permission) {
                    // show permission fragment
                    NavHostFragment.findNavController(FirstFragment.this)
                            .navigate(R.id.action_FirstFragment_to_PermissionFragment);
                } else {
                    runAnimation(intent);
                }
            } else {
                runAnimation(intent);
            }
    }

    /**
     * When the preferred map's .map file is missing from mMapFolder, setting.mapname is reset to
     * world and saved, so checkMap, the searchFor helpers and the download prompts later read
     * world. The world file itself is not checked here.
     */
    private void initMapSpinner() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String prefMapName = sharedPref.getString("setting.mapname", "world");
        File check = new File(mMapFolder, prefMapName+".map");

        if (!check.exists()) {
            prefMapName = "world"; // reset to world
            sharedPref.edit().putString("setting.mapname", prefMapName).apply();
        }
        myLog.i("prefMapName "+ prefMapName);
        Button mapSelButton = mRootView.findViewById(R.id.but_map);
        // This updates, in one pass, the button label, the city list and which button layout is
        // shown. callDlgMaps's selectMap repeats the same three updates for a newly chosen map.
        mapSelButton.setText(getTranslatedMapName(prefMapName));

        TextView textView = mRootView.findViewById(R.id.tv_cities);
        showCities(prefMapName, textView);
        mapSelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callDlgMaps();
            }
        });
        initNavButtons(prefMapName);
    }

    /**
     * Only names in Const.COUNTRY_MAPS are translated, by looking up a string resource named
     * exactly like the map. If that lookup returns 0 (not found), or the map is not a country, the
     * raw name is returned unchanged.
     */
    private String getTranslatedMapName(String prefMapName) {
        if(Const.COUNTRY_MAPS.contains(prefMapName) ) {
            @SuppressLint("DiscouragedApi") int id = getContext().getResources().getIdentifier(
                    prefMapName, "string", getContext().getPackageName());
            if (id != 0) {
                myLog.i( "relevantCountries.add " + prefMapName + " " + getString(id));
                prefMapName = getString(id);
            }
        }
        return prefMapName;
    }


    /**
     * The views are looked up once here and captured by the callback, so selectMap updates this
     * screen without re-running initMapSpinner.
     */
    private void callDlgMaps() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        DlgFragmentListMaps dlgMaps = new DlgFragmentListMaps();
        TextView tvCities = mRootView.findViewById(R.id.tv_cities);
        Button butMap = mRootView.findViewById(R.id.but_map);
        dlgMaps.setCallBacks(new DlgFragmentListMaps.InfaDlgFragmentListMaps() {
            @Override
            public void selectMap(String newMap, String translateName) {
                myLog.i("Map " + newMap + " " + translateName);
                sharedPref.edit().putString("setting.mapname", newMap).apply();
                butMap.setText(translateName);
                showCities(newMap, tvCities);
                initNavButtons(newMap);
            }

            @Override
            public void downLoad() {
                callDownload();
            }
        });
        dlgMaps.show(getChildFragmentManager(), DlgFragmentListMaps.class.getSimpleName());
    }


    /**
     * If the cities database is absent, the method returns and leaves the view's text unchanged.
     * World and country maps always get an empty text. Other maps list up to three of the biggest
     * towns inside the map's tile bounding box.
     */
    private void showCities(String prefMapName, TextView textView) {
        if (!getContext().getDatabasePath("DBCities.sqlite").exists()) {
            // there is no cities database
            return;
        }

        if (prefMapName.equalsIgnoreCase("world") || Const.COUNTRY_MAPS.contains(prefMapName)) {
            textView.setText("");
        } else {
            // search for cities
            CityQuery cityquery = new CityQuery(getContext());
            BoundingBox bBox = Utils.getTileBbox(prefMapName);
            if (bBox != null) {
                // The names are joined one per line, each followed by a newline. For example,
                // ["A", "B", "C"] becomes "A\nB\nC\n". The query is closed on every path that
                // opened it.
                ArrayList<String> cityyArray = cityquery.getBiggestTownsArrayBbox(bBox, 3);
                cityquery.close();
                if(cityyArray != null && !cityyArray.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (String city: cityyArray) {
                        sb.append(city).append("\n");
                        myLog.i(city);
                    }
                    textView.setText(sb.toString());
                } else {
                    textView.setText("");
                }
            } else {
                cityquery.close();
                textView.setText("");
            }
        }
    }

    /**
     * The visualizer is titled with the app's versionName, and no title is set if the package
     * lookup fails. Tapping ll_navigation opens the changes pager, while the same container hosts
     * the launch animation.
     */
    private void initAnimationButton() {
        // button for animation and activity start
        LinearLayout view = mRootView.findViewById(R.id.ll_navigation);
        mCurveVisualizer = new CurveVisualizer(getContext());
        try {
            String version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            mCurveVisualizer.setTitle(version);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mCurveVisualizer.setInterpolator(new DecelerateInterpolator());
        // The end value is 0.95 rather than 1. setFraction(0) in runAnimation's end handler resets
        // the curve afterwards.
        mAnimator = ObjectAnimator.ofFloat(this, "fraction", 0f, 0.95f);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavHostFragment.findNavController(FirstFragment.this)
                        .navigate(R.id.action_FirstFragment_to_PagerChangesFragment);
            }
        });

        view.addView(mCurveVisualizer);
    }

    public void runAnimation(Intent intent) {
        // Location updates are flagged as requested before the map activity starts, so it can pick
        // up the flag when it starts.
        LocationUtils.setRequestingLocationUpdates(getContext(), true);
        // ll_navigation is forced visible for the animation. Its previous visibility is captured
        // first so the end handler can restore it.
        final int prevVisibility = mRootView.findViewById(R.id.ll_navigation).getVisibility();
        mRootView.findViewById(R.id.ll_navigation).setVisibility(View.VISIBLE);

        // Android's cancel() on a running animator also calls onAnimationEnd. If an earlier run is
        // still going, its listener therefore runs its cleanup here, without launching its intent,
        // before this call adds the new listener.
        mAnimator.cancel();
        mAnimator.setInterpolator(mCurveVisualizer.getInterpolator());
        mAnimator.setDuration(1000);
        mAnimator.addListener(new Animator.AnimatorListener() {
            // This is per listener instance: set only when this particular run is cancelled.
            // onAnimationEnd then skips launching this run's intent.
            private boolean mCancelled = false;

            @Override
            public void onAnimationStart(@NonNull Animator animation) {
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                if (!mCancelled) {
                    mMapActivityResultLauncher.launch(intent);
                }

                // Removing all listeners after each run keeps the next runAnimation call from
                // firing stale listeners, each of which would launch its own intent.
                mAnimator.removeAllListeners();
                setFraction(0.0f);
                mRootView.findViewById(R.id.ll_navigation).setVisibility(prevVisibility);
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {
            }
        });

        mAnimator.start();
    }

    /**
     * Must stay public and keep this name, because mAnimator finds it by reflection through the
     * "fraction" property.
     */
    public void setFraction(float fraction) {
        mCurveVisualizer.setFraction(fraction);
    }

    private void callDlgImportLauncher() {
        ImportLauncherFragment importLauncherFragment = new ImportLauncherFragment();
        importLauncherFragment.show(getChildFragmentManager(), ImportLauncherFragment.class.getSimpleName());
    }

    /**
     * Trips are read fresh from the cache file each time. Any trip whose toJson fails is left out
     * of the dialog's argument list but stays in the map given to the callback.
     */
    private void callDlgTrips() {
        HashMap<Long, Trip> hashTrips = readTripsFile();

        DlgFragmentTrips dlgFragmentTrips = new DlgFragmentTrips();

        Bundle bundle = new Bundle();
        bundle.putBoolean("metric", gbMetric);
        // The dialog receives the unit system and menu mode 1 in its arguments, so both survive
        // recreation. Only the callback must be reattached, which onCreateView does.
        bundle.putInt("menu.mode", 1);

        ArrayList<String> arrayListTrips = new ArrayList<>();
        for(Trip track: hashTrips.values()) {
            try {
                arrayListTrips.add(track.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        bundle.putStringArrayList("arg.array.trips", arrayListTrips);
        dlgFragmentTrips.setArguments(bundle);
        dlgFragmentTrips.setCallBack(getTripsInfa(hashTrips));
        dlgFragmentTrips.show(getChildFragmentManager(), DlgFragmentTrips.class.getSimpleName());
    }

    /**
     * A null argument means the callback is being rebuilt after recreation, so the trips are
     * reread from the cache file. The chosen map is then shared by every callback method, and
     * edits made by one are seen by the others.
     */
    private DlgFragmentTrips.InfaTrips getTripsInfa(HashMap<Long, Trip> hashTrips) {
        final HashMap<Long, Trip> finalHashTrips;
        if(hashTrips == null) {
            finalHashTrips = readTripsFile();
        }
        else {
            finalHashTrips = hashTrips;
        }
        return new DlgFragmentTrips.InfaTrips() {
            @Override
            public void selectedTrips(ArrayList<Long> selTrips) {
                // trips selected and show in map
                final String[] tripsKmlStrings = new String[selTrips.size()];
                String tripName = "";
                for (int i = 0; i < selTrips.size(); i++) {
                    Trip trip = finalHashTrips.get(selTrips.get(i));
                    if(tripName.isEmpty()) {
                        // Lowercasing before stripping lets extensions match in any case. For
                        // example, "Ride.GPX" becomes "ride.gpx" and then "ride".
                        tripName = trip.getTrackName().toLowerCase()
                                .replace(".kml", "")
                                .replace(".gpx", "");
                    }
                    tripsKmlStrings[i] = Utils.llhToKmlString(trip.getListLlh(), trip.getTrackName(), null);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.show_trips_in);
                final String finalTripName = tripName;
                // Index 0 of the two items is 2D. Both branches pass the same KML array and trip
                // name, and the 2D intent also sets download.fragment=false.
                builder.setItems(new String[]{"2D", "3D"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position of the selected item
                                if(which == 0) {
                                    Intent intent = new Intent(getContext(), Map2dActivity.class);
                                    intent.putExtra("download.fragment", false); // i know, its trips
                                    intent.putExtra("bundle.trips.lllh", tripsKmlStrings);
                                    intent.putExtra("bundle.trips.tripname", finalTripName);
                                    runAnimation(intent);
                                } else {
                                    Intent intent = new Intent(getContext(), Map3dActivity.class);
                                    intent.putExtra("bundle.trips.lllh", tripsKmlStrings);
                                    intent.putExtra("bundle.trips.tripname", finalTripName);
                                    runAnimation(intent);
                                }
                            }
                        });
                builder.setNegativeButton(R.string.uc_close, null);
                builder.show();
            }

            @Override
            public void saveTrip(Long tripTime, LOGTYPE logType) {
                // save as single track
                Trip trip = finalHashTrips.get(tripTime);
                if(trip != null) {
                    String vehicle = PreferenceManager.getDefaultSharedPreferences(getContext())
                            .getString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE));
                    File folder = new File(getContext().getFilesDir(), "gpstracks");
                    String gpxFileName = Utils.saveTripAsTrack(trip, logType, folder.getPath(), vehicle);
                    Toast.makeText(getContext(), getString(R.string.track_saved, gpxFileName, folder.getPath()), Toast.LENGTH_LONG).show();
                }
                else{
                    myLog.I("trip not found for key " + tripTime);
                }
            }

            @Override
            public void refreshTrip(Trip trip) {
                // refresh it in the store
                finalHashTrips.put(trip.getStartTimeMilliSec(), trip);
                try {
                    Utils.saveTripsToCache(finalHashTrips, getContext());
                } catch (IOException e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void removeTrips(ArrayList<Long> selTrips) {
                // Ids not in the map are skipped. For each removed trip, the .gpx and .kml files
                // with the lowercased, extension-stripped name are deleted from files/gpstracks. A
                // file that is already missing is ignored.
                for (Long lTime: selTrips) {
                    Trip remTrrip = finalHashTrips.remove(lTime);
                    if(remTrrip != null) {
                        // delete all track files
                        String tripTrackName = remTrrip.getTrackName().toLowerCase()
                                .replace(".gpx", "")
                                .replace(".kml", "");
                        File folder = new File(getContext().getFilesDir(), "gpstracks");
                        File gpxFile = new File(folder, tripTrackName + ".gpx");
                        if(gpxFile.delete()) {
                            myLog.I(gpxFile.getPath() + " deleted");
                        }
                        File kmlFile = new File(folder, tripTrackName + ".kml");
                        if(kmlFile.delete()) {
                            myLog.I(kmlFile.getPath() + " deleted");
                        }
                        myLog.i("trip time remove " + remTrrip + " " + lTime);
                    }
                }
                // The cache is rewritten once after the loop, even if none of the ids were found.
                try {
                    Utils.saveTripsToCache(finalHashTrips, getContext());
                } catch (IOException e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The file is cache/trips.txt, with one JSON trip per line. A missing file gives an empty map.
     * On an IOException while reading, the map stays empty because restoreTrips runs only after
     * every line has been read.
     */
    private HashMap<Long, Trip> readTripsFile() {
        HashMap<Long, Trip> hashTrips = new HashMap<>();

        File tripsFile = new File(getContext().getCacheDir(), "trips.txt");
        if(tripsFile.exists()) {
            try {
                ArrayList<String> arrayListTrips = new ArrayList<>();
                FileInputStream fisLogFile = new FileInputStream(tripsFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fisLogFile));

                String strLine = reader.readLine();
                while (strLine != null) {
                    arrayListTrips.add(strLine);
                    strLine = reader.readLine();
                }
                reader.close();
                fisLogFile.close();

                hashTrips = restoreTrips(arrayListTrips);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return hashTrips;
    }

    /**
     * Each line is parsed into a Trip and keyed by its start time in milliseconds. Lines that
     * throw JSONException are logged and skipped, and a null list gives an empty map.
     */
    private HashMap<Long, Trip> restoreTrips(ArrayList<String> arrayListTrips) {
        HashMap<Long, Trip> hashTrips = new HashMap<>();

        if(arrayListTrips == null) {
            myLog.I("arrayListTrips = null");
            return hashTrips;
        }
        myLog.i("arrayListTrips.size() " + arrayListTrips.size());

        for (String strTrip: arrayListTrips) {
            try {
                Trip trip = new Trip(strTrip);
                // Two lines with the same start time collide here, and the later line replaces the
                // earlier one.
                hashTrips.put(trip.getStartTimeMilliSec(), trip);
                myLog.i(trip.getTrackName());
            } catch (JSONException e) {
                myLog.I(e.getMessage());
                e.printStackTrace();
            }
        }
        return hashTrips;
    }

    /**
     * The extras are checked in a fixed order: download.topo, download.vector, download.upgrade,
     * then map.corrupted. Only the first one present is acted on, and a result without data does
     * nothing.
     */
    private void handleMapActivityResult(ActivityResult result) {
        myLog.i(result.toString());
        if(result.getData() != null) {
            // alert for download
            if (result.getData().hasExtra("download.topo")) {
                String mapName = result.getData().getStringExtra("download.topo");
                myLog.i(mapName);
                // download
                downloadTopotile(mapName);
            }
            else if (result.getData().hasExtra("download.vector")) {
                String mapName = result.getData().getStringExtra("download.vector");
                myLog.i(mapName);
                // download
                downloadVectortile(mapName);
            }
            else if (result.getData().hasExtra("download.upgrade")) {
                // The billing screen is started directly, without the launcher, so its result
                // never comes back to this fragment.
                Intent intent = new Intent(getContext(), BillingV3Activity.class);
                startActivity(intent);
            }
            else if (result.getData().hasExtra("map.corrupted")) {
                String mapName = result.getData().getStringExtra("map.corrupted");
                // show an alert for the corrupt map
                BopfAlert bopfAlert = new BopfAlert();
                Bundle b = new Bundle();
                b.putString("arg.alert.title", getString(R.string.map_corrupt, mapName));
                b.putInt("arg.alert.icon", R.drawable.ic_baseline_error_24);
                bopfAlert.setArguments(b);
                bopfAlert.show(getChildFragmentManager(), BopfAlert.class.getSimpleName());
            }
        }
        myLog.i("unregisterReceiver(mBroadcastReceiver)");
    }

    /**
     * The stored position defaults to 4. It indexes the filtered list from getImageList, not
     * render_themes itself.
     */
    private void initThemeSlider() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        int iThemePos = sharedPref.getInt("setting.theme", 4);
        ViewPager themePager = mRootView.findViewById(R.id.themePager);
        themePager.setAdapter(new ThemeSliderAdapter(getContext(), getImageList()));
        // The position is set before the listener is added, so restoring the saved page does not
        // write it back.
        themePager.setCurrentItem(iThemePos, true);
        themePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Each settled page is saved right away with apply(), making the last viewed theme
                // the one selected.
                sharedPref.edit().putInt("setting.theme", position).apply();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) { }

            @Override
            public void onPageScrollStateChanged(int arg0) { }
        });
    }

    /**
     * For a theme "X" the code looks up the string resource THEMENAME_X and the drawable icon_x.
     * Themes without a drawable are left out of the list, which shifts the positions of later
     * entries.
     */
    private List<ThemeSlider> getImageList(){

        List<ThemeSlider> imageList= new ArrayList<>();

        String themeList[] = getResources().getStringArray(R.array.render_themes);
        for (String theme: themeList) {
            myLog.i( theme );
            // convert theme name to resource name and check if it exists
            String titleName =  "THEMENAME_" + theme;
            String resIcon =  "icon_" + theme.toLowerCase();

            @SuppressLint("DiscouragedApi") int titleId = getContext().getResources().getIdentifier(
                    titleName, "string", getContext().getPackageName());
            if(titleId == 0) {
                myLog.I("String resource not found: " + titleName);
            }
            String title = getString(titleId);

            @SuppressLint("DiscouragedApi") int iconId = getContext().getResources().getIdentifier(
                    resIcon, "drawable", getContext().getPackageName());

            if(iconId == 0) {
                myLog.I("drawable resource not found: " + resIcon);
            }
            else {
                myLog.i( "drawable resource found: " + resIcon + String.format(" [%x]", iconId));
                imageList.add(new ThemeSlider(title, iconId));
            }
        }
        return imageList;
    }

    /**
     * Only results that carry route.kmlstring are shown. The name and instructions extras may be
     * absent, in which case null is passed along into the title and the intents.
     */
    private void handleRoutesActivityResult(ActivityResult result) {
        myLog.i(result.toString());
        if(result.getData() != null) {
            if (result.getData().hasExtra("route.kmlstring")) {
                final String kmlString = result.getData().getStringExtra("route.kmlstring");
                String sName = result.getData().getStringExtra("route.name");
                final String sInstructions = result.getData().getStringExtra("route.instructions");
                final String routeName = sName;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.show_route_in, sName));
                // Index 0 of the two items is 2D. Both branches pass the KML string, instructions
                // and name under bundle.route keys, and only the 2D intent sets
                // download.fragment=false.
                builder.setItems(new String[]{"2D", "3D"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position of the selected item
                                if(which == 0) {
                                    Intent intent = new Intent(getContext(), Map2dActivity.class);
                                    intent.putExtra("download.fragment", false); // i know, its routes
                                    intent.putExtra("bundle.route.kmlstring", kmlString);
                                    intent.putExtra("bundle.route.instructions", sInstructions);
                                    intent.putExtra("bundle.route.name", routeName);
                                    runAnimation(intent);
                                } else {
                                    Intent intent = new Intent(getContext(), Map3dActivity.class);
                                    intent.putExtra("bundle.route.kmlstring", kmlString);
                                    intent.putExtra("bundle.route.instructions", sInstructions);
                                    intent.putExtra("bundle.route.name", routeName);
                                    runAnimation(intent);
                                }
                            }
                        });
                builder.setNegativeButton(R.string.uc_close, null);
                builder.show();
            }
        }
    }

    /**
     * The result comes back to handleRoutesActivityResult through the mRoutesActivity launcher.
     */
    private void launchRoutesActivity() {
        Intent intent = new Intent(getContext(), RoutesMainActivityTop.class);
        mRoutesActivity.launch(intent);
    }
}
