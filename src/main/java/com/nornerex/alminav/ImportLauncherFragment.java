/*
 * Lets the user pick files or folders to import, then hands each pick to a separate import dialog.
 * A single click listener sends each of the ten buttons to onButtonClicked, which opens the system
 * document picker (or the folder picker for ghdir) through one of nine result launchers. Each
 * launcher's handler passes a non-null result intent to a per-type import method. Some of these
 * first check the file name's suffix, then call startImportFragment. That method packs the intent,
 * the import type name and the folder paths into arguments for an ImportUtilFragment, whose
 * callback shows a toast and closes this dialog.
 */
package com.nornerex.alminav;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.MyLog;
import com.nornerex.core.data.IMPORTTYPE;
import com.nornerex.core.ui.ImportUtilFragment;

import java.io.File;

/**
 * Full-screen dialog offering the import actions (maps, routing data, POIs, tiles, elevation data).
 */
public class ImportLauncherFragment extends DialogFragment {
    private final MyLog myLog = new MyLog(false);

    /**
     * Map folder read from preferences in onCreateView; null until then. startImportFragment reads
     * it, which is reached only from button clicks, so the view and this field already exist by
     * then.
     */
    private File mMapFolder;

    /**
     * All launchers are registered as field initializers, that is, during construction; AndroidX
     * requires registerForActivityResult before the fragment is created. This one serves both the
     * POI zip and the cities zip buttons.
     */
    ActivityResultLauncher<Intent> mImportPoisResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            handleImportPoisResult(result);
                        }
                    });

    /**
     * Receives the picked POI database file and forwards it to importPoiDatabase.
     */
    ActivityResultLauncher<Intent> mImportPoiDatabaseResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            handleImportPoiDatabaseResult(result);
                        }
                    });

    /**
     * Receives a folder chosen through ACTION_OPEN_DOCUMENT_TREE rather than a single file.
     */
    ActivityResultLauncher<Intent> mImportGhDirResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            handleImportGhDirResult(result);
                        }
                    });

    /**
     * Receives a single file that importGhz accepts only with a ".ghz" name.
     */
    ActivityResultLauncher<Intent> mImportGhzResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            handleImportGhzResult(result);
                        }
                    });

    /**
     * Receives a single file that importMapzip accepts only with a ".map.zip" name.
     */
    ActivityResultLauncher<Intent> mImportMapZipResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            handleImportMapZipResult(result);
                        }
                    });

    /**
     * Receives a map file; importMap applies no name check.
     */
    ActivityResultLauncher<Intent> mImportMapResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            handleImportMapResult(result);
                        }
                    });

    /**
     * Receives an elevation archive that importHgtZip accepts only when the name ends in
     * "hgt.zip".
     */
    ActivityResultLauncher<Intent> mImportHgtZipResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            handleImportHgtZipResult(result);
                        }
                    });

    /**
     * Receives a tile file for the cycleway import; no name check.
     */
    ActivityResultLauncher<Intent> mImportCyclewayResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            handleImportCyclewayResult(result);
                        }
                    });

    /**
     * Receives a tile file for the topotiles import; no name check.
     */
    ActivityResultLauncher<Intent> mImportTopoResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            handleImportTopoResult(result);
                        }
                    });

    /**
     * The framework recreates fragments through this no-argument constructor, so state must go
     * through arguments or preferences, not constructor parameters.
     */
    public ImportLauncherFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame plus a fullscreen theme makes the dialog cover the whole screen instead of
        // floating.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Fallback used only when "pref.mapfolder" has never been stored: a folder inside the
        // app's private files directory.
        String tmpDefaultDir = new File(getContext().getFilesDir(), "almimaps_smalltiles").getPath();
        String strMapFolder = prefs.getString("pref.mapfolder", tmpDefaultDir);
        mMapFolder = new File(strMapFolder);

        final View mRootView = inflater.inflate(R.layout.fragment_import_launcher, container, false);

        // Every id listed here must exist in fragment_import_launcher; findViewById would
        // otherwise return null and setOnClickListener would throw.
        int [] iaViewLayouts = new int[]{
                R.id.launch_import_mapzip,
                R.id.launch_import_map,
                R.id.launch_import_ghz,
                R.id.launch_import_ghdir,
                R.id.launch_import_poiszip,
                R.id.launch_import_citieszip,
                R.id.launch_import_cycleway,
                R.id.launch_import_topo,
                R.id.launch_import_hgtzip,
                R.id.launch_import_poidatabase,
        };

        // One listener for all buttons; the view id alone decides which picker and launcher are
        // used.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClicked(view.getId());
            }};

        for (int aiViewLayout : iaViewLayouts) {
            mRootView.findViewById(aiViewLayout)
                    .setOnClickListener(onClickListener);
        }

        return mRootView;
    }

    /**
     * Unlike the zip and ghz paths there is no file-name check here; the decoded URI string is
     * only logged, and the undecoded intent is what gets forwarded.
     */
    public void importMap(Intent resultData) {
        Uri mapFileUri = resultData.getData();

        if (mapFileUri != null) {
            String sUri = mapFileUri.toString();
            sUri = Uri.decode(sUri);
            myLog.i("mapFileUri: " + sUri);
            startImportFragment(IMPORTTYPE.map.name(), resultData);

        }else{
            myLog.I("resultData.getData() = null");
        }
    }

    public void importMapzip(Intent resultData) {
        Uri mapzipFileUri = resultData.getData();

        if (mapzipFileUri != null) {
            // The document's display name is preferred; if the provider gives none, the raw URI
            // path is tested instead. Example: "Alps.MAP.ZIP" lowercases to "alps.map.zip" and is
            // accepted, while "alps.map" shows the no_map_file toast and nothing is imported.
            DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), mapzipFileUri);
            String fileName = documentFile.getName();
            if(fileName==null){
                fileName = mapzipFileUri.getPath();
            }

            if(fileName!=null && fileName.toLowerCase().endsWith(".map.zip")){
                myLog.I("startImportFragment " + fileName);
                startImportFragment(IMPORTTYPE.mapzip.name(), resultData);
            }else{
                myLog.I(mapzipFileUri.toString() + " " + getString(R.string.no_map_file));
                Toast.makeText(getContext(), getString(R.string.no_map_file), Toast.LENGTH_LONG).show();
            }

        }else{
            myLog.I("resultData.getData() = null");
        }
    }

    public void importGhdir(Intent resultData) {
        Uri ghFolderUri = resultData.getData();

        if (ghFolderUri != null) {
            String sUri = ghFolderUri.toString();
            sUri = Uri.decode(sUri);
            myLog.i("ghFolderUri: " + sUri);
            startImportFragment(IMPORTTYPE.ghdir.name(), resultData);
        }else{
            myLog.I("resultData.getData() = null");
        }
    }

    public void importGhz(Intent resultData) {
        Uri ghzFileUri = resultData.getData();

        if (ghzFileUri != null) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), ghzFileUri);
            myLog.i("documentFile: " + documentFile.getName());
            // Same fallback as the map zip: display name first, then URI path; a null result from
            // both is treated as not a ghz file.
            String fileName = documentFile.getName() != null ? documentFile.getName() : ghzFileUri.getPath();
            if(fileName!=null && fileName.toLowerCase().endsWith(".ghz")){
                startImportFragment(IMPORTTYPE.ghz.name(), resultData);
            }else{
                myLog.I(documentFile.getName() + " " + getString(R.string.no_ghz_file));
                Toast.makeText(getContext(), getString(R.string.no_ghz_file), Toast.LENGTH_LONG).show();
            }
        }else{
            myLog.I("resultData.getData() = null");
        }
    }

    public void importHgtZip(Intent resultData) {
        Uri hgtZipFile = resultData.getData();

        if (hgtZipFile != null) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), hgtZipFile);
            myLog.i("documentFile: " + documentFile.getName());
            String fileName = documentFile.getName() != null ? documentFile.getName() : hgtZipFile.getPath();
            // The suffix has no leading dot, so both "x.hgt.zip" and "xhgt.zip" pass; the import
            // type sent is hgt, not hgtzip.
            if(fileName!=null && fileName.toLowerCase().endsWith("hgt.zip")){
                startImportFragment(IMPORTTYPE.hgt.name(), resultData);
            }else{
                myLog.I(documentFile.getName() + " " + getString(R.string.no_hgtzip_file));
                Toast.makeText(getContext(), getString(R.string.no_hgtzip_file), Toast.LENGTH_LONG).show();
            }
        }else{
            myLog.I("resultData.getData() = null");
        }
    }

    /**
     * Shared by the POI zip and cities zip buttons, so both go through the same pois import type;
     * a null URI is ignored without logging.
     */
    private void importPois(Intent resultData) {
        Uri zipFileUri = resultData.getData();

        if (zipFileUri != null) {
            startImportFragment(IMPORTTYPE.pois.name(), resultData);
        }
    }

    /**
     * Forwards any picked file as poi_database without checking its name; a null URI is silently
     * ignored.
     */
    private void importPoiDatabase(Intent resultData) {
        Uri poisFileUri = resultData.getData();

        if (poisFileUri != null) {
            startImportFragment(IMPORTTYPE.poi_database.name(), resultData);
        }
    }

    /**
     * Forwards any picked file as the cycleway type; the decoded URI is only for the log.
     */
    public void importCycleway(Intent resultData) {
        Uri mbtilesFileUri = resultData.getData();

        if (mbtilesFileUri != null) {
            String sUri = mbtilesFileUri.toString();
            sUri = Uri.decode(sUri);
            myLog.i("mbtilesFileUri: " + sUri);
            startImportFragment(IMPORTTYPE.cycleway.name(), resultData);

        }else{
            myLog.I("resultData.getData() = null");
        }
    }

    /**
     * Same flow as importCycleway but with the topotiles import type.
     */
    public void importTopo(Intent resultData) {
        Uri mbtilesFileUri = resultData.getData();

        if (mbtilesFileUri != null) {
            String sUri = mbtilesFileUri.toString();
            sUri = Uri.decode(sUri);
            myLog.i("mbtilesFileUri: " + sUri);
            startImportFragment(IMPORTTYPE.topotiles.name(), resultData);

        }else{
            myLog.I("resultData.getData() = null");
        }
    }

    /**
     * Builds the child import dialog; the whole picker result intent is parcelled so the child can
     * read the URI itself. The map folder path goes in under two keys, "map.path" and
     * "arg.download.mapfolder.path", and the app cache directory is passed as well.
     */
    private void startImportFragment(String importType, Intent resultData) {
        myLog.i("import.type " + importType);
        ImportUtilFragment mFragment = new ImportUtilFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("result.data", resultData);
        arguments.putString("import.type", importType);
        arguments.putString("map.path", mMapFolder.getPath());
        arguments.putString("arg.download.cachedir.path", getContext().getCacheDir().getPath());
        arguments.putString("arg.download.mapfolder.path", mMapFolder.getPath());
        mFragment.setArguments(arguments);
        // The child reports back here; both branches end in dismiss(), so this launcher closes
        // after every reported import, successful or not.
        mFragment.setInfa(new ImportUtilFragment.InfaImport() {
            @Override
            public void setResult(String msg, int result) {
                myLog.i(msg);
                // Any result other than RESULT_OK shows only the generic import_failed text and
                // drops msg from the screen.
                if(result!=Activity.RESULT_OK){
                    Toast.makeText(getContext(), getString(R.string.import_failed), Toast.LENGTH_LONG).show();
                }else{
                    // The dummy string marks "no specific message". Otherwise the completion text
                    // is appended, e.g. msg "Alps" gives "Alps " followed by import_complete.
                    if(msg.equalsIgnoreCase(getString(R.string.dummy))){
                        msg = getString(R.string.import_complete);
                    }else {
                        msg = msg + " " + getString(R.string.import_complete);
                    }
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
                dismiss();
            }

            @Override
            public void notifyDismiss(int result) {
                // Only logged; closing this dialog is handled in setResult.
                myLog.I("ImportLauncherFragment finished, successful " + result);
            }
        });

        // Using the child fragment manager keeps the import dialog's lifetime tied to this
        // fragment.
        mFragment.show(getChildFragmentManager(), ImportUtilFragment.class.getSimpleName());
    }

    /**
     * The result code is not checked, only whether data is present; a cancelled picker that
     * returns no intent ends here with nothing done.
     */
    private void handleImportMapResult(ActivityResult result) {
        myLog.i("");

        if (result.getData() != null) {
            importMap(result.getData());
        }
    }

    /**
     * Same pattern: a null intent is dropped, otherwise importGhz validates the name.
     */
    private void handleImportGhzResult(ActivityResult result) {
        myLog.i("");
        if (result.getData() != null) {
            importGhz(result.getData());
        }
    }

    /**
     * Null intent dropped; importHgtZip checks the "hgt.zip" suffix.
     */
    private void handleImportHgtZipResult(ActivityResult result) {
        myLog.i("");
        if (result.getData() != null) {
            importHgtZip(result.getData());
        }
    }

    /**
     * Handles results from both the POI zip and cities zip buttons.
     */
    private void handleImportPoisResult(ActivityResult result) {
        myLog.i("");
        if (result.getData() != null) {
            importPois(result.getData());
        }
    }

    /**
     * Null intent dropped; importPoiDatabase does no further checks.
     */
    private void handleImportPoiDatabaseResult(ActivityResult result) {
        myLog.i("");
        if (result.getData() != null) {
            importPoiDatabase(result.getData());
        }
    }

    /**
     * Handles the folder picker result; the intent carries a tree URI, not a single document.
     */
    private void handleImportGhDirResult(ActivityResult result) {
        myLog.i("");
        if (result.getData() != null) {
            importGhdir(result.getData());
        }
    }

    /**
     * Null intent dropped; importMapzip checks the ".map.zip" suffix.
     */
    private void handleImportMapZipResult(ActivityResult result) {
        myLog.i("");
        if (result.getData() != null) {
            importMapzip(result.getData());
        }
    }

    /**
     * Null intent dropped, otherwise forwarded to importCycleway.
     */
    private void handleImportCyclewayResult(ActivityResult result) {
        myLog.i("");
        if (result.getData() != null) {
            importCycleway(result.getData());
        }
    }

    /**
     * Null intent dropped, otherwise forwarded to importTopo.
     */
    private void handleImportTopoResult(ActivityResult result) {
        myLog.i("");
        if (result.getData() != null) {
            importTopo(result.getData());
        }
    }

    /**
     * The file-picker intent is built before branching and shared by every button except the
     * folder import; an id matching no branch builds the intent but launches nothing.
     */
    private void onButtonClicked(int viewResourceId){
        myLog.i("id " + viewResourceId);
        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        Intent mIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        mIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // All MIME types are offered, so wrong file kinds are caught afterwards by the name checks
        // in the import methods.
        mIntent.setType("*/*");

        // Request a persistable permission grant for the chosen document
        mIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        if (viewResourceId == R.id.launch_import_map) {
            mImportMapResultLauncher.launch(mIntent);

        }else if (viewResourceId == R.id.launch_import_mapzip) {
            mImportMapZipResultLauncher.launch(mIntent);

        }else if (viewResourceId == R.id.launch_import_ghz) {
            mImportGhzResultLauncher.launch(mIntent);

        }else if (viewResourceId == R.id.launch_import_ghdir) {
            // Folder selection uses a separate tree intent without the openable category, type
            // filter or persistable flag set above.
            Intent dIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            mImportGhDirResultLauncher.launch(dIntent);

        }else if (viewResourceId == R.id.launch_import_poidatabase) {
            mImportPoiDatabaseResultLauncher.launch(mIntent);

        }else if (viewResourceId == R.id.launch_import_poiszip) {
            mImportPoisResultLauncher.launch(mIntent);

        }else if (viewResourceId == R.id.launch_import_citieszip) {
            // Cities zip shares the POI launcher, so both end up in importPois with the same
            // import type.
            mImportPoisResultLauncher.launch(mIntent);

        }else if (viewResourceId == R.id.launch_import_hgtzip) {
            mImportHgtZipResultLauncher.launch(mIntent);

        }else if (viewResourceId == R.id.launch_import_cycleway) {
            mImportCyclewayResultLauncher.launch(mIntent);

        }else if (viewResourceId == R.id.launch_import_topo) {
            mImportTopoResultLauncher.launch(mIntent);
        }
    }
}
