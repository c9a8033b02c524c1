/*
 * A bottom-sheet dialog that copies map data into app storage and reports how the copy went. It
 * works in one of two modes. In the first, a single picked document in the "result.data" intent is
 * imported. In the second, a list of cached download files named after a tile is imported one
 * after another. Each import runs in a BackgroundTask: doInBackground dispatches on the IMPORTTYPE
 * to a copy or unzip helper, and onPostExecute passes the outcome to the current InfaImport. In
 * tile mode, that callback deletes the imported cache file, counts successes in mSuccess and
 * starts the next entry. onDismiss reports that count to the listener given through setInfa.
 */
package com.nornerex.core.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.IMPORTTYPE;
import com.nornerex.core.data.MapAttributes;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.FileUtils;
import com.nornerex.core.utils.MapQuery;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The dialog is driven by its arguments Bundle and by setInfa. onCreate reads the arguments, and
 * onCreateView starts the work once mTvAction exists, because every import path writes its
 * progress text there. The fields below are shared between the UI callbacks and the chained
 * imports, so an import must not be started before the view is inflated.
 */
public class ImportUtilFragment extends BottomSheetDialogFragment {

    private final MyLog myLog = new MyLog(false);
    /**
     * Progress label; it is set before each import starts, both in backgroundImportExternal and in
     * importFile.
     */
    private TextView mTvAction;
    /**
     * Intent whose data URI names the document to import in single-file mode; it is only used when
     * mTileName is null.
     */
    private Intent mResultData;

    /**
     * Parsed from the "import.type" argument; it selects the helper used in single-file mode and
     * the single-entry chains for topotiles and cycleway.
     */
    private IMPORTTYPE mImportType;
    /**
     * Map root directory; it receives .map files and unzipped archives. Its parent receives the
     * cycleway and topotiles folders.
     */
    private String mPrefMapPath;
    /**
     * Listener given by setInfa. Unlike mInfaImport, it is never replaced, so onDismiss can still
     * reach it after importFile installs its own callback.
     */
    private InfaImport mParentInfaImport;
    /**
     * Callback that onPostExecute reports to. It starts as the setInfa listener and is replaced by
     * an anonymous chaining callback on each importFile step.
     */
    private InfaImport mInfaImport;
    /**
     * Directory holding the downloaded tile files that importFile builds its cache names from; it
     * must be set in tile mode, since new File(null) throws NullPointerException.
     */
    private String mCacheDir;
    /**
     * Non-null selects tile mode; it is also the prefix or stem of every cache filename in
     * importFile.
     */
    private String mTileName;
    /**
     * Incremented only by importFile's callback when a chained step returns RESULT_OK, so in
     * single-file mode it stays 0 when onDismiss reports it.
     */
    private int mSuccess = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        mResultData = arguments.getParcelable("result.data");
        if (mResultData != null)
            myLog.i("result.data " + mResultData);
        mPrefMapPath = arguments.getString("map.path");
        mCacheDir = arguments.getString("arg.download.cachedir.path");
        final String sImportType = arguments.getString("import.type");
        myLog.i(sImportType + " " + mPrefMapPath);
        // IMPORTTYPE.valueOf throws IllegalArgumentException for a name that is not an enum
        // constant; only a missing argument falls back to undefined.
        if (sImportType != null) {
            mImportType = IMPORTTYPE.valueOf(sImportType);
        } else {
            myLog.i("import.type" + " sImportType = " + null);
            mImportType = IMPORTTYPE.undefined;
        }
        mTileName = arguments.getString("arg.download.mapname");
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mParentInfaImport != null) {
            myLog.i("mSuccess$ " + mSuccess);
            mParentInfaImport.notifyDismiss(mSuccess);
        } else if (mInfaImport != null){
            myLog.i("mSuccess$ " + mSuccess);
            mInfaImport.notifyDismiss(mSuccess);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dlg_fragment_import_utils, container, false);
        mTvAction = v.findViewById(R.id.tv_action);
        // Single-file mode: the picked document is imported using the type from the arguments.
        if (mTileName == null) {
            this.backgroundImportExternal(mResultData, mImportType);
        } else {
            // Topotiles and cycleway downloads are one-entry chains of the same type. The cache
            // file for either is "<tile>.mbtiles", as built in importFile.
            if (mImportType.equals(IMPORTTYPE.topotiles)) {
                final ArrayList<IMPORTTYPE> imports = new ArrayList<>();
                imports.add(mImportType);
                importFile(0, imports);
            } else if (mImportType.equals(IMPORTTYPE.cycleway)) {
                final ArrayList<IMPORTTYPE> imports = new ArrayList<>();
                imports.add(mImportType);
                importFile(0, imports);
            } else if (Const.COUNTRY_MAPS.contains(mTileName)) {
                final ArrayList<IMPORTTYPE> imports = new ArrayList<>();
                imports.add(IMPORTTYPE.mapzip);
                imports.add(IMPORTTYPE.ghz);
                importFile(0, imports);
            } else {
                // Any other tile imports map, routing graph, pois and elevation first, then
                // optional extras decided by the single matching small-tile record.
                final MapQuery mapQuery = new MapQuery(getContext());
                final ArrayList<IMPORTTYPE> imports = new ArrayList<>();
                imports.add(IMPORTTYPE.mapzip);
                imports.add(IMPORTTYPE.ghz);
                imports.add(IMPORTTYPE.pois);
                imports.add(IMPORTTYPE.hgt);
                // The query connection is closed right after the lookup, because the result list
                // is all that is used afterwards.
                final ArrayList<MapAttributes> smallTile = mapQuery.getSmallTile(mTileName);
                mapQuery.close();
                // Exactly one record must match the tile name; zero or several matches show the
                // invalid-tile toast and start no import.
                if (smallTile != null && smallTile.size() == 1) {
                    // Contour lines come from a separate coli archive only when the tile's own
                    // record has none.
                    if (!smallTile.get(0).hasContourlines) {
                        imports.add(IMPORTTYPE.colizip);
                    }
                    if (smallTile.get(0).hasCycleWay) {
                        imports.add(IMPORTTYPE.cycleway);
                    }
                    // A poistype of 0 adds the cities archive, which is imported through the same
                    // POI unzip path as pois.
                    if (smallTile.get(0).poistype == 0) {
                        imports.add(IMPORTTYPE.cities);
                    }
                    importFile(0, imports);
                } else {
                    Toast.makeText(getContext(),getString(R.string.tilename_invalid_, mTileName), Toast.LENGTH_LONG).show();
                }
            }
        }
        return v;
    }

    private void backgroundImportExternal(final Intent result, final IMPORTTYPE importType) {
        // Runs one import: it shows a label, runs the matching helper off the UI path through
        // BackgroundTask, then reports a filename and result code. The intent must carry a data
        // URI string, since Uri.parse is given getDataString() directly.
        final String uriString = result.getDataString();
        myLog.i(importType.name() + " " + uriString);
        Uri uri = Uri.parse(uriString);
        // The provider's display name is preferred for the label, and the raw URI path is used
        // when the provider gives none.
        String name = DocumentFile.fromSingleUri(getContext(), uri).getName();
        if (name == null)
            name = uri.getPath();
        final String msg;
        // Builds the label only. The map and mapzip types share one text, and pois uses a literal
        // instead of a resource.
        switch (importType) {
            case map:
            case mapzip:
                msg = getString(R.string.import_maps) + " " + name;
                break;
            case ghz:
                msg = getString(R.string.import_ghz) + " " + name;
                break;
            case cycleway:
                msg = getString(R.string.import_cycleway_mbtiles) + " " + name;
                break;
            case topotiles:
                msg = getString(R.string.import_topo_mbtiles) + " " + name;
                break;
            case colizip:
                msg = getString(R.string.import_colimap) + " " + name;
                break;
            case poi_database:
                msg = getString(R.string.import_poi_database) + " " + name;
                break;
            case hgt:
                msg = getString(R.string.import_hgt) + " " + name;
                break;
            case ghdir:
                msg = getString(R.string.import_ghdir) + " " + name;
                break;
            case routedir:
                msg = getString(R.string.import_routedir) + " " + name;
                break;
            case route:
                msg = getString(R.string.import_route) + " " + name;
                break;
            case pois:
                msg = "pois".toUpperCase() + " " + name;
                break;
            case cities:
                msg = getString(R.string.cities) + " " + name;
                break;
            // Types with no case here, such as undefined, throw before any background work starts.
            default:
                throw new IllegalStateException("Unexpected value for " + IMPORTTYPE.class.getSimpleName() + ": " + importType);
        }
        mTvAction.setText(msg);

        // A one-slot array lets doInBackground hand its result to onPostExecute. It stays null
        // when a helper returns null or throws FileNotFoundException, and it is never set for pois
        // and cities.
        final String[] filename = new String[1];
        new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask() {
            @Override
            public void onPostExecute() {
                // Result code is RESULT_CANCELED when the import returned null, except for pois and
                // cities, which return no name. A null filename
                // is reported as the dummy string instead of null.
                String msg = filename[0] != null ? filename[0] : getString(R.string.dummy);
                final boolean ok = filename[0] != null || importType == IMPORTTYPE.pois || importType == IMPORTTYPE.cities;
                // In tile mode mInfaImport is importFile's chaining callback, which starts the
                // next step. In single-file mode it is the setInfa listener, if any.
                if (mInfaImport != null)
                    mInfaImport.setResult(msg, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                // Only single-file mode closes the sheet here. In tile mode the chain closes it
                // with dismissAllowingStateLoss after its last step.
                if (mTileName == null)
                    dismiss();
            }
        }) {
            @Override
            public void doInBackground() {
                // Each branch stores the helper's return value as the reported name.
                // FileNotFoundException from opening the stream is logged, which leaves
                // filename[0] null, so the result becomes RESULT_CANCELED.
                switch (importType) {
                    case map:
                        filename[0] = importExternalMap(result);
                        break;
                    case mapzip:
                        try {
                            filename[0] = importExternalMapzip(result);
                        } catch (FileNotFoundException e) {
                            myLog.I(e.getMessage());
                            e.printStackTrace();
                        }
                        break;
                    case ghz:
                        try {
                            filename[0] = importExternalGhz(result);
                        } catch (FileNotFoundException e) {
                            myLog.I(e.getMessage());
                            e.printStackTrace();
                        }
                        break;
                    case cycleway:
                        filename[0] = importExternalCyclewayMbtiles(result);
                        break;
                    case topotiles:
                        filename[0] = importExternalTopoMbtiles(result);
                        break;
                    case colizip:
                        try {
                            filename[0] = importExternalColiMapzip(result);
                        } catch (FileNotFoundException e) {
                            myLog.I(e.getMessage());
                            e.printStackTrace();
                        }
                        break;
                    case hgt:
                        try {
                            filename[0] = importExternalHgt(result);
                        } catch (FileNotFoundException e) {
                            myLog.I(e.getMessage());
                            e.printStackTrace();
                        }
                        break;
                    case ghdir:
                        try {
                            filename[0] = importExternalGhDir(result);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            myLog.I(e.getMessage());
                        }
                        break;
                    case routedir:
                        try {
                            filename[0] = importExternalRouteDir(result);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            myLog.I(e.getMessage());
                        }
                        break;
                    case route:
                        filename[0] = importExternalRoute(result);
                        break;
                    case poi_database:
                        filename[0] = importExternalPoiDatabase(result);
                        break;
                    // Pois and cities share the POI unzip, which returns nothing. onPostExecute
                    // therefore counts them as RESULT_OK even if unzipping failed.
                    case pois:
                        try {
                            importExternalPoiZip(result);
                        } catch (FileNotFoundException e) {
                            myLog.I(e.getMessage());
                            e.printStackTrace();
                        }
                        break;
                    case cities:
                        try {
                            importExternalPoiZip(result);
                        } catch (FileNotFoundException e) {
                            myLog.I(e.getMessage());
                            e.printStackTrace();
                        }
                        break;
                    default: {
                        throw new IllegalStateException("Unexpected value for " + IMPORTTYPE.class.getSimpleName() + ": " + importType);
                    }
                }
            }
        }.execute();
    }

    /**
     * Copies one picked route or image document into filesDir/routes and returns its last name
     * segment. It returns null when the document cannot be resolved or reading fails.
     */
    private String importExternalRoute(final Intent result) {
        final String routesDirPath = getContext().getFilesDir().getPath() + File.separator + "routes";
        File file = new File(routesDirPath);
        // mkdir creates only this one level; getFilesDir already exists, and false here just means
        // the folder was there before.
        boolean created = file.mkdir();
        myLog.I(file + " mkdir " + created);
        final String dataString = result.getDataString();
        Uri uri = Uri.parse(dataString);
        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
        if (documentFile != null) {
            final ContentResolver contentResolver = getContext().getContentResolver();
            String path = documentFile.getName();
            // Persistable permission is taken only when the provider supplied a display name,
            // keeping only the read and write grant bits the picker set on the intent.
            if (path != null) {
                int takeFlags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                contentResolver.takePersistableUriPermission(uri, takeFlags);
            } else {
                path = uri.getPath();
            }
            // Keeps the text after the last separator, so a raw path such as "/docs/trip.gpx"
            // becomes "trip.gpx".
            final String[] split = path.split(File.separator);
            final String filename = split[split.length - 1];
            InputStream inputStream = null;
            try {
                inputStream = contentResolver.openInputStream(uri);
                // The extension check is case-insensitive, so "Trip.GPX" is copied as
                // routes/Trip.GPX. Other extensions are not copied.
                if (filename.toLowerCase().endsWith(".gpx") || filename.toLowerCase().endsWith(".kml") || filename.toLowerCase().endsWith(".jpg")) {
                    final File toFile = new File(file, filename);
                    myLog.i("toFile " + toFile);
                    FileUtils.copyInputStreamToFile(inputStream, toFile);
                }
                // The name is returned even when the extension did not match and nothing was
                // copied, so the caller still reports RESULT_OK.
                return filename;
            } catch (IOException e) {
                myLog.I(e.getMessage());
                e.printStackTrace();
                return null;
            } finally {
                FileUtils.closeQuietly(inputStream);
            }
        }
        return null;
    }

    /**
     * Imports a picked folder tree: every direct child document is copied into filesDir/routes.
     * Subfolders are not descended into.
     */
    private String importExternalRouteDir(final Intent result) throws FileNotFoundException {
        final Uri uri = result.getData();
        final String mRoutesPath = getContext().getFilesDir().getPath() + File.separator + "routes";
        File routesDir = new File(mRoutesPath);
        boolean mkdir = routesDir.mkdir();
        myLog.I(routesDir + " mkdir " + mkdir);
        // The tree's root document URI is built from the tree ID and passed to importDirectory,
        // which lists that document's children.
        final String mapsTree = DocumentsContract.getTreeDocumentId(uri);
        final Uri uriTree = DocumentsContract.buildDocumentUriUsingTree(uri, mapsTree);
        if (uriTree != null) {
            importDirectory(uriTree, routesDir);
        }
        // An empty string is returned rather than a name, so onPostExecute treats any run that
        // gets this far as RESULT_OK, even if copying failed inside importDirectory.
        return "";
    }

    private String importExternalGhDir(final Intent result) throws FileNotFoundException {
        // Copies the direct children of a picked folder tree into a folder of the same last name
        // under mPrefMapPath.
        final String uriString = result.getDataString();
        myLog.i(uriString);
        Uri uri = Uri.parse(uriString);
        myLog.i("uri.getPath() " + uri.getPath());
        // The folder name is taken from the last segment of the URI's own path, wrapped in a
        // file-based DocumentFile, not queried from the provider.
        final DocumentFile documentFile = DocumentFile.fromFile(new File(uri.getPath()));
        final String[] split = documentFile.getName().split(File.separator);
        for (int i = 0; i < split.length; i++) {
            myLog.i("split + " + i + " " + split[i]);
        }
        final String ghdirname = split[split.length - 1];
        File ghdirFile = new File(mPrefMapPath, ghdirname);
        // Only one level is created, so mPrefMapPath must already exist for the copy to have a
        // target.
        boolean mkdir = ghdirFile.mkdir();
        myLog.I(ghdirFile + " mkdir " + mkdir);
        final String mapsTree = DocumentsContract.getTreeDocumentId(uri);
        final Uri uriTree = DocumentsContract.buildDocumentUriUsingTree(uri, mapsTree);
        if (uriTree != null) {
            importDirectory(uriTree, ghdirFile);
        } else {
            myLog.I("uriTree " + uriTree);
        }
        // As in importExternalRouteDir, the empty string is read as success by onPostExecute.
        return "";
    }

    private String importExternalHgt(final Intent result) throws FileNotFoundException {
        // Unzips an elevation archive into mPrefMapPath/dem and returns the lowercased tile stem,
        // or null on failure.
        final String dataString = result.getDataString();
        Uri uri = Uri.parse(dataString);
        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
        String mapname = null;
        String filename = null;
        if (documentFile != null) {
            final ContentResolver contentResolver = getContext().getContentResolver();
            filename = documentFile.getName();
            if (filename != null) {
                int takeFlags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                contentResolver.takePersistableUriPermission(uri, takeFlags);
            } else {
                filename = uri.getPath();
            }
            final String[] split = filename.split(File.separator);
            mapname = split[split.length - 1];
            // Example: "Tilehgt.zip" lowercases to "tilehgt.zip", and removing "hgt.zip" leaves
            // "tile". This is the name importFile gives hgt cache files.
            mapname = mapname.toLowerCase().replace("hgt.zip", "");
            // The opened stream is handed over to unzipExternalFile, which closes it in its
            // finally block. A missing document throws FileNotFoundException out to
            // doInBackground.
            return unzipExternalFile(contentResolver.openInputStream(uri), mapname, "dem");
        }
        return null;
    }

    private String importExternalColi(final Intent result) throws FileNotFoundException {
        final String dataString = result.getDataString();
        Uri uri = Uri.parse(dataString);
        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
        String mapname = null;
        String filename = null;
        if (documentFile != null) {
            final ContentResolver contentResolver = getContext().getContentResolver();
            filename = documentFile.getName();
            if (filename != null) {
                int takeFlags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                contentResolver.takePersistableUriPermission(uri, takeFlags);
            } else {
                filename = uri.getPath();
            }
            final String[] split = filename.split(File.separator);
            mapname = split[split.length - 1];
            mapname = mapname.toLowerCase().replace("_coli.map.zip", "").replace("-coli.map.zip", "");
            return unzipExternalFile(contentResolver.openInputStream(uri), mapname, "coli");
        }
        return null;
    }

    private void importExternalPoiZip(final Intent result) throws FileNotFoundException {
        // Unzips a POI or cities archive into filesDir/pois. Nothing is returned, so the caller
        // cannot tell whether it worked.
        final String dataString = result.getDataString();
        Uri uri = Uri.parse(dataString);
        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
        if (documentFile != null) {
            final ContentResolver contentResolver = getContext().getContentResolver();
            if (documentFile.getName() != null) {
                int takeFlags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                contentResolver.takePersistableUriPermission(uri, takeFlags);
            }
            // The stream is closed by unzipExternalPoiZip. An open failure propagates as
            // FileNotFoundException.
            unzipExternalPoiZip(contentResolver.openInputStream(uri));
        }
    }

    private String importExternalMapzip(final Intent result) throws FileNotFoundException {
        // Unzips a ".map.zip" archive straight into mPrefMapPath and returns the lowercased stem,
        // or null on failure.
        final String dataString = result.getDataString();
        Uri uri = Uri.parse(dataString);
        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
        String mapname = null;
        String filename = null;
        if (documentFile != null) {
            final ContentResolver contentResolver = getContext().getContentResolver();
            filename = documentFile.getName();
            if (filename != null) {
                int takeFlags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                contentResolver.takePersistableUriPermission(uri, takeFlags);
            } else {
                filename = uri.getPath();
            }
            myLog.i("documentFile path " + filename);

            final String[] split = filename.split(File.separator);
            mapname = split[split.length - 1];
            // Example: "Tile.map.zip" becomes "tile.map.zip" and then "tile". replace removes
            // every occurrence, not just the suffix.
            mapname = mapname.toLowerCase().replace(".map.zip","");
            // A null subPath makes unzipExternalFile extract into mPrefMapPath itself, without a
            // subfolder.
            return unzipExternalFile(contentResolver.openInputStream(uri), mapname, null);
        }
        return null;
    }

    private String importExternalColiMapzip(final Intent result) throws FileNotFoundException {
        // Unzips a contour-line archive named "<tile>_coli.map.zip", as built by importFile, into
        // mPrefMapPath/coli.
        final String dataString = result.getDataString();
        Uri uri = Uri.parse(dataString);
        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
        String mapname = null;
        String filename = null;
        if (documentFile != null) {
            final ContentResolver contentResolver = getContext().getContentResolver();
            filename = documentFile.getName();
            if (filename != null) {
                int takeFlags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                contentResolver.takePersistableUriPermission(uri, takeFlags);
            } else {
                filename = uri.getPath();
            }

            final String[] split = filename.split(File.separator);
            mapname = split[split.length - 1];
            // Example: "Tile_coli.map.zip" lowercases and loses the suffix, giving "tile".
            mapname = mapname.toLowerCase().replace("_coli.map.zip","");
            return unzipExternalFile(contentResolver.openInputStream(uri), mapname, "coli");
        }
        return null;
    }

    private String importExternalPoiDatabase(final Intent result) {
        // Copies the picked document byte for byte over the app database with the same file name,
        // creating it or overwriting it. It returns that name, or null on an IOException.
        final String dataString = result.getDataString();
        Uri uri = Uri.parse(dataString);
        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
        String filename = null;
        String dbName = null;
        if (uri != null) {
            // Permission is taken before the name is read, unlike the other helpers, which take it
            // only when a display name exists.
            final int takeFlags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            final ContentResolver contentResolver = getContext().getContentResolver();
            contentResolver.takePersistableUriPermission(uri, takeFlags);
            filename = documentFile.getName();
            final String[] split = filename.split(File.separator);
            dbName = split[split.length - 1];
            InputStream inputStream = null;
            FileOutputStream replaceDbFileStream = null;
            try {
                inputStream = contentResolver.openInputStream(uri);
                // getDatabasePath maps the bare name into the app's database directory, so
                // "places.db" lands beside the app's other databases.
                final File externalDbFile = getContext().getDatabasePath(dbName);
                boolean exists = externalDbFile.exists();
                // FileOutputStream truncates an existing file, so the old database content is
                // replaced rather than merged. exists only decides the log wording.
                replaceDbFileStream = new FileOutputStream(externalDbFile);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    replaceDbFileStream.write(buffer, 0, read);
                }
                // Streams are closed explicitly here and again by closeQuietly in finally, which
                // also covers the path where the copy throws midway.
                inputStream.close();
                replaceDbFileStream.flush();
                replaceDbFileStream.close();
                myLog.I(externalDbFile.getPath() + (exists ? " replaced" : " created"));
            } catch (IOException e) {
                e.printStackTrace();
                myLog.I(e.getMessage());
                return null;
            } finally {
                FileUtils.closeQuietly(inputStream);
                FileUtils.closeQuietly(replaceDbFileStream);
            }
        }
        return dbName;
    }

    private String importExternalMap(final Intent result) {
        // Copies a picked ".map" file into mPrefMapPath and returns its lowercased name without
        // ".map".
        final String uriString = result.getDataString();
        Uri uri = Uri.parse(uriString);
        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
        String filename = null;
        if (documentFile != null) {
            final ContentResolver contentResolver = getContext().getContentResolver();
            filename = documentFile.getName();
            if (filename != null) {
                int takeFlags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                contentResolver.takePersistableUriPermission(uri, takeFlags);
            } else {
                filename = uri.getPath();
            }
            final String[] split = filename.split(File.separator);
            filename = split[split.length - 1];

            InputStream inputStream = null;
            try {
                inputStream = contentResolver.openInputStream(uri);
                // Files without the ".map" extension are not copied, yet the stripped name is
                // still returned and reported as success.
                if (filename.toLowerCase().endsWith(".map")) {
                    final File mapDir = new File(mPrefMapPath);
                    final File toFile = new File(mapDir, filename);
                    myLog.i("toFile " + toFile);
                    FileUtils.copyInputStreamToFile(inputStream, toFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                FileUtils.closeQuietly(inputStream);
            }
            // Example: "Region.MAP" is copied as Region.MAP and reported as "region".
            return filename.toLowerCase().replace(".map", "");
        }
        return null;
    }

    private String importExternalCyclewayMbtiles(final Intent result) {
        // Copies a picked ".mbtiles" file into a "cycleway" folder beside the map directory and
        // returns the lowercased stem.
        final String uriString = result.getDataString();
        Uri uri = Uri.parse(uriString);
        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
        String filename = null;
        if (documentFile != null) {
            final ContentResolver contentResolver = getContext().getContentResolver();
            filename = documentFile.getName();
            if (filename != null) {
                int takeFlags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                contentResolver.takePersistableUriPermission(uri, takeFlags);
            } else {
                filename = uri.getPath();
            }
            final String[] split = filename.split(File.separator);
            filename = split[split.length - 1];

            InputStream inputStream = null;
            try {
                inputStream = contentResolver.openInputStream(uri);
                if (filename.toLowerCase().endsWith(".mbtiles")) {
                    // The target is a sibling of the map root. For example, a map path of /x/maps
                    // gives /x/cycleway/<name>.mbtiles. mkdirs creates any missing levels.
                    final File mapRootDir = new File(mPrefMapPath).getParentFile();
                    final File cyclewayDir = new File(mapRootDir, "cycleway");
                    cyclewayDir.mkdirs();
                    final File toFile = new File(cyclewayDir, filename);
                    myLog.i("toFile " + toFile);
                    FileUtils.copyInputStreamToFile(inputStream, toFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                FileUtils.closeQuietly(inputStream);
            }
            // Example: "Tile.mbtiles" is reported as "tile" whether or not it was copied.
            return filename.toLowerCase().replace(".mbtiles", "");
        }
        return null;
    }

    private String importExternalTopoMbtiles(final Intent result) {
        // Same as the cycleway import, but it writes into a "topotiles" folder beside the map
        // directory.
        final String uriString = result.getDataString();
        Uri uri = Uri.parse(uriString);
        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
        String filename = null;
        if (documentFile != null) {
            final ContentResolver contentResolver = getContext().getContentResolver();
            filename = documentFile.getName();
            if (filename != null) {
                int takeFlags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                contentResolver.takePersistableUriPermission(uri, takeFlags);
            } else {
                filename = uri.getPath();
            }
            final String[] split = filename.split(File.separator);
            filename = split[split.length - 1];

            InputStream inputStream = null;
            try {
                inputStream = contentResolver.openInputStream(uri);
                if (filename.toLowerCase().endsWith(".mbtiles")) {
                    final File mapRootDir = new File(mPrefMapPath).getParentFile();
                    // Example: a map path of /x/maps gives /x/topotiles/<name>.mbtiles, with
                    // missing folders created by mkdirs.
                    final File topodir = new File(mapRootDir, "topotiles");
                    topodir.mkdirs();
                    final File toFile = new File(topodir, filename);
                    myLog.i("toFile " + toFile);
                    FileUtils.copyInputStreamToFile(inputStream, toFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                FileUtils.closeQuietly(inputStream);
            }
            return filename.toLowerCase().replace(".mbtiles", "");
        }
        return null;
    }

    private String importExternalGhz(final Intent result) throws FileNotFoundException {
        // Unzips a routing-graph archive "<tile>3d.ghz" into its own folder under mPrefMapPath.
        final String dataString = result.getDataString();
        Uri uri = Uri.parse(dataString);
        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
        String mapname = null;
        String filename = null;
        if (documentFile != null) {
            final ContentResolver contentResolver = getContext().getContentResolver();
            filename = documentFile.getName();
            if (filename != null) {
                int takeFlags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                contentResolver.takePersistableUriPermission(uri, takeFlags);
            } else {
                filename = uri.getPath();
            }
            final String[] split = filename.split(File.separator);
            mapname = split[split.length - 1];
            // Unlike the other helpers, the name is not lowercased. "Tile3d.ghz" gives "Tile",
            // which unzipExternalGhz turns into the folder "Tile3d-gh".
            mapname = mapname.replace("3d.ghz", "");
            return unzipExternalGhz(contentResolver.openInputStream(uri), mapname);
        }
        return null;
    }

    private String unzipExternalGhz(final InputStream inputStream, final String mapname) {
        // The extraction folder is the stem plus "3d-gh". Only this one level is created, so
        // mPrefMapPath must exist.
        String extractPath = mPrefMapPath+ File.separator + mapname + "3d-gh";
        _dirChecker(extractPath);

        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try  {
            ZipEntry ze = null;
            myLog.i("Starting to unzip to " + extractPath);
            zin = new ZipInputStream(inputStream);
            while ((ze = zin.getNextEntry()) != null) {
                myLog.i("Unzipping " + ze.getName().toLowerCase());
                if (ze.isDirectory()) {
                    // A folder is created under its original name, and only if both the
                    // original and the lower-cased name stay inside extractPath. File entries keep
                    // their original case.
                    if (entryFile(extractPath, ze.getName()) != null
                            && entryFile(extractPath, ze.getName().toLowerCase()) != null) {
                        _dirChecker(extractPath + "/" + ze.getName());
                    }
                } else {
                    // entryFile returns null for names that resolve outside or onto extractPath;
                    // those entries are logged and skipped while the rest of the archive
                    // continues.
                    final File outFile = entryFile(extractPath, ze.getName());
                    if (outFile != null) {
                        fout = new FileOutputStream(outFile);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[32*1024];
                        int size;
                        // Each chunk read from the current entry is written straight to the output
                        // file, so memory use stays at one buffer regardless of entry size.
                        while ((size = zin.read(buffer)) != -1) {
                            baos.write(buffer, 0, size);
                            byte[] unzippedBytes = baos.toByteArray();
                            fout.write(unzippedBytes);
                            baos.reset();
                        }
                        fout.close();
                    } else {
                        myLog.I("Skipping " + ze.getName());
                    }
                }
                zin.closeEntry();
            }
            zin.close();
            // The stem is returned only after every entry has been processed. Any exception leads
            // to the catch block and a null result, even if some files were already written.
            return mapname;
        } catch (Exception e) {
            myLog.I("Unzip Error");
            myLog.I(e.getMessage());
        } finally {
            FileUtils.closeQuietly(fout);
            FileUtils.closeQuietly(zin);
            FileUtils.closeQuietly(inputStream);
        }
        return null;
    }

    private String unzipExternalFile(final InputStream inputStream, final String mapname, @Nullable String subPath) {
        // Extracts every entry of the archive into mPrefMapPath, or into mPrefMapPath/subPath, and
        // returns mapname on success or null on any exception. It always closes the input stream
        // it receives.
        String extractPath = mPrefMapPath;
        if (subPath != null) {
            extractPath = mPrefMapPath+ File.separator + subPath;
        }
        // Only extractPath itself is created. An entry inside a subfolder can be written only if
        // that folder already exists, otherwise FileOutputStream throws and the whole unzip
        // returns null.
        _dirChecker(extractPath);

        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try  {
            ZipEntry ze = null;
            myLog.i("Starting to unzip to " + extractPath);
            zin = new ZipInputStream(inputStream);
            while ((ze = zin.getNextEntry()) != null) {
                myLog.i("Unzipping " + ze.getName().toLowerCase());
                // Entries that resolve outside extractPath are skipped with closeEntry, so the
                // loop moves to the next entry instead of aborting.
                final File outFile = entryFile(extractPath, ze.getName());
                if (outFile == null) {
                    myLog.I("Skipping " + ze.getName());
                    zin.closeEntry();
                    continue;
                }
                // An existing file with the same resolved path is overwritten, which lets a
                // re-import of the same tile replace its earlier files.
                fout = new FileOutputStream(outFile);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[2*32*1024];
                int size;
                while ((size = zin.read(buffer)) != -1) {
                    baos.write(buffer, 0, size);
                    byte[] unzippedBytes = baos.toByteArray();
                    fout.write(unzippedBytes);
                    baos.reset();
                }
                fout.close();
                zin.closeEntry();
            }
            zin.close();
            return mapname;
        } catch (Exception e) {
            myLog.I("Unzip Error");
            myLog.I(e.getMessage());
        } finally {
            FileUtils.closeQuietly(fout);
            FileUtils.closeQuietly(zin);
            FileUtils.closeQuietly(inputStream);
        }
        return null;
    }

    private void unzipExternalPoiZip(final InputStream inputStream) {
        // Extracts the archive into filesDir/pois with the same entry checks as unzipExternalFile.
        // Failures are only logged, since there is no return value.
        String extractPath = getContext().getFilesDir().getPath() + File.separator + "pois";
        _dirChecker(extractPath);

        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try  {
            ZipEntry ze = null;
            myLog.i("Starting to unzip to " + extractPath);
            zin = new ZipInputStream(inputStream);
            while ((ze = zin.getNextEntry()) != null) {
                myLog.i("Unzipping " + ze.getName().toLowerCase());
                final File outFile = entryFile(extractPath, ze.getName());
                if (outFile == null) {
                    myLog.I("Skipping " + ze.getName());
                    zin.closeEntry();
                    continue;
                }
                fout = new FileOutputStream(outFile);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[2*32*1024];
                int size;
                while ((size = zin.read(buffer)) != -1) {
                    baos.write(buffer, 0, size);
                    byte[] unzippedBytes = baos.toByteArray();
                    fout.write(unzippedBytes);
                    baos.reset();
                }
                fout.close();
                zin.closeEntry();
            }
            zin.close();
        } catch (Exception e) {
            myLog.I("Unzip Error");
            myLog.I(e.getMessage());
        } finally {
            FileUtils.closeQuietly(fout);
            FileUtils.closeQuietly(zin);
            FileUtils.closeQuietly(inputStream);
        }
    }

    @Nullable
    private File entryFile(final String extractPath, final String entryName) throws IOException {
        // Both sides are made canonical so that ".." segments and symbolic links are resolved
        // before the prefix comparison.
        final File base = new File(extractPath).getCanonicalFile();
        final File file = new File(base, entryName).getCanonicalFile();
        // The trailing separator requires a real child path. For base /m, "../x" resolves to /x
        // and an entry of "." resolves to /m itself, and both give null. A sibling such as /m2/a
        // also fails the /m/ prefix.
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            return null;
        }
        return file;
    }

    private void _dirChecker(final String destination) {
        // Creates the folder if it is not already a directory. mkdir makes only the last level,
        // and a failure is not reported, so a later write into it is where the error appears.
        File f = new File(destination);
        myLog.i("creating dir " + destination);

        if(!f.isDirectory()) {
            f.mkdir();
        }
    }

    /**
     * Must be called before the view is created for single-file results to reach this listener. In
     * tile mode the listener only receives notifyDismiss, because importFile replaces mInfaImport.
     */
    public void setInfa(InfaImport infaImport) {
        mParentInfaImport = infaImport;
        mInfaImport = infaImport;
    }

    /**
     * Lists the direct children of a tree document and copies each into toFile under its display
     * name's last segment. Child folders are not descended into.
     */
    private void importDirectory(@NonNull final Uri uri, @NonNull final File toFile) {
        myLog.i(toFile.getPath());
        final String[] projection = new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME};
        final ContentResolver contentResolver = getContext().getContentResolver();
        Cursor cursor = null;
        final String mapsTree = DocumentsContract.getTreeDocumentId(uri);
        // The children URI is built from the tree ID, so the listing is of the picked tree's root,
        // not of a nested document.
        final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, mapsTree);
        try {
            cursor = contentResolver.query(childrenUri, projection,null,null,null);
            String documentId = null;
            String displayName = null;
            // An empty or null cursor copies nothing and still counts as a normal return for the
            // callers.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    documentId = cursor.getString(0);
                    displayName = cursor.getString(1);
                    myLog.i("documentId " + documentId + " " + displayName);
                    final Uri childUriDoc = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
                    final InputStream inputStream = contentResolver.openInputStream(childUriDoc);
                    DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), childUriDoc);
                    // Each child's name is queried from the provider. Only the text after the last
                    // separator is kept as the local file name.
                    final String[] split = documentFile.getName().split(File.separator);
                    final String filename = split[split.length - 1];
                    final File fToFile = new File(toFile, filename);
                    myLog.i("toFile " + fToFile.getPath());
                    FileUtils.copyInputStreamToFile(inputStream, fToFile);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            myLog.I("Failed query: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Imports entry dataId of the chain by turning its type into a cache filename in mCacheDir and
     * running it through backgroundImportExternal as a file URI. The callback it installs advances
     * to dataId + 1 until the list is exhausted.
     */
    private void importFile(final int dataId, final ArrayList<IMPORTTYPE> imports) {
        File file = null;
        Uri uri = null;
        final IMPORTTYPE dataType = imports.get(dataId);
        final File rootDir = new File(mCacheDir);
        switch (dataType) {
            case mapzip: {
                // For a tile named "Tile" the names are: "Tile.map.zip" for mapzip, "Tile3d.ghz"
                // for ghz, and "Tile.mbtiles" for both cycleway and topotiles.
                final String localFilename = String.format("%s%s%s", mTileName, ".map", ".zip");
                file = new File(rootDir, localFilename);
                uri = Uri.fromFile(file);
                break;
            }
            case ghz: {
                final String localFilename = String.format("%s%s", mTileName, "3d.ghz");
                file = new File(rootDir, localFilename);
                uri = Uri.fromFile(file);
                break;
            }
            case cycleway: {
                final String localFilename = String.format("%s%s", mTileName, ".mbtiles");
                file = new File(rootDir, localFilename);
                uri = Uri.fromFile(file);
                break;
            }
            case topotiles: {
                final String localFilename = String.format("%s%s", mTileName, ".mbtiles");
                file = new File(rootDir, localFilename);
                uri = Uri.fromFile(file);
                break;
            }
            case colizip: {
                // Coli, hgt, pois and cities become "Tile_coli.map.zip", "Tilehgt.zip",
                // "pois_Tile.zip" and "cities_Tile.zip". These match the stripping rules of the
                // helpers that import them.
                final String localFilename = String.format("%s%s", mTileName, "_coli.map.zip");
                file = new File(rootDir, localFilename);
                uri = Uri.fromFile(file);
                break;
            }
            case hgt: {
                final String localFilename = String.format("%s%s", mTileName, "hgt.zip");
                file = new File(rootDir, localFilename);
                uri = Uri.fromFile(file);
                break;
            }
            case pois: {
                final String localFilename = String.format("%s%s%s", "pois_", mTileName, ".zip");
                file = new File(rootDir, localFilename);
                uri = Uri.fromFile(file);
                break;
            }
            case cities: {
                final String localFilename = String.format("%s%s%s", "cities_", mTileName, ".zip");
                file = new File(rootDir, localFilename);
                uri = Uri.fromFile(file);
                break;
            }
            // Only the eight types above can appear in a chain. Any other type, such as map or
            // route, throws here.
            default: {
                throw new IllegalStateException("Unexpected dataType value: " + dataType);
            }
        }
        mTvAction.setText(getString(R.string.import_started, dataType.name()));
        myLog.i(getString(R.string.import_started, dataType.name()));
        // A final copy is needed so the anonymous callback can delete this exact file after a
        // successful import.
        final File localFile = file;
        Intent intent = new Intent();
        intent.setData(uri);
        // Installed before the background task starts, because onPostExecute reads mInfaImport
        // when it finishes.
        mInfaImport = new InfaImport() {
            @Override
            public void setResult(String notifyText, int success) {
                myLog.i("local file imported " + localFile.getPath() + " result[" + success + "]");
                // The cached download is deleted and counted only on RESULT_OK, so a failed file
                // stays in mCacheDir.
                if (success == Activity.RESULT_OK) {
                    final boolean delete = localFile.delete();
                    myLog.i(localFile.getPath() + " delete " + delete);
                    mSuccess = mSuccess + 1;
                }
                // import the next file of the list, or close when all are done
                if (dataId < imports.size() - 1) {
                    importFile(dataId + 1, imports);
                } else {
                    dismissAllowingStateLoss();
                }
            }

            @Override
            public void notifyDismiss(int success) {

            }
        };
        // Runs the same single-document path as an external pick, so tile files and picked files
        // share every helper.
        backgroundImportExternal(intent, dataType);
    }

    /**
     * Callback contract: setResult receives the display text and an Activity result code for one
     * import, and notifyDismiss receives the number of chained imports that succeeded.
     */
    public interface InfaImport {
        void setResult(final String msg, final int success);
        void notifyDismiss(final int success);
    }
}
