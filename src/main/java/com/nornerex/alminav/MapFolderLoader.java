/*
 * Prepares map storage on a loader worker thread. It makes sure the map folder exists, calls Utils
 * to copy the world map asset and the land polygons, copies the bundled cities database and render
 * themes, and creates maps.db when it is absent. It then carries country maps, -car-gh graph
 * folders and a placemarks file over from the map folder's parent. The steps run in a fixed order
 * inside loadInBackground, and after each main step a name and percentage go to the optional
 * InfaMapFolderLoader set through setInfaProgress. The steps written here skip their work when the
 * target already exists, so a repeat run does little.
 */
package com.nornerex.alminav;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.loader.content.AsyncTaskLoader;

import com.nornerex.core.MyLog;
import com.nornerex.core.data.DbMaps;
import com.nornerex.core.utils.FileUtils;
import com.nornerex.core.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 *
 * If needed - create folder in internal memory for mapfolder.
 * Also if needed - copy assets/world.map to mapfolder
 */
public class MapFolderLoader extends AsyncTaskLoader<Void> {
	private final MyLog myLog = new MyLog(false);

	/**
	 * The map folder path. Its parent folder is where the migration steps look for old data.
	 */
	private final String prefMapPath;
    /**
     * Optional, and every report is guarded by a null check. It is called on the worker thread, so
     * the receiver must move its work to the UI thread itself.
     */
    private MainActivity.InfaMapFolderLoader mInfaProgress;

    public MapFolderLoader(Context context, String mapPath) {
		super(context);
        this.prefMapPath = mapPath;
	}

	@Override
	public Void loadInBackground() {
		myLog.i("+++ loadInBackground() called! +++");

        initMapFolders();

		return null;
	}

	@Override
	protected void onStartLoading() {
		myLog.i("+++ onStartLoading() called! +++ ");
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		myLog.i("+++ onStopLoading() called! +++");
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		myLog.i("+++ onReset() called! +++");
	}

    /**
     * Progress is reported as 0 after the world map copy, then 20, 40, 60 and 80 after each later
     * main step, and 100 only after both migration steps have finished. The dirChecker result is
     * only logged, so the later steps run even if the folder could not be made.
     */
    private void initMapFolders(){
        boolean dirCheckOk = Utils.dirChecker(prefMapPath);
        myLog.i(prefMapPath + " dirChecker " + dirCheckOk);

        myLog.i("copyAssetWorldmap");
        Utils.copyAssetWorldmap(getContext(), prefMapPath, "world.map");
        if (null!= mInfaProgress) {
            mInfaProgress.sendProgress("copyAssetWorldmap", 0);
        }

        myLog.i("copyLandPolygons");
        Utils.copyLandPolygons(getContext());
        if (null!= mInfaProgress) {
            mInfaProgress.sendProgress("copyLandPolygons", 20);
        }

        myLog.i("importCitesPoisDB");
        importCitesPoisDB();
        if (null!= mInfaProgress) {
            mInfaProgress.sendProgress("importCitesPoisDB", 40);
        }

        importMapsDB();
        if (null!= mInfaProgress) {
            mInfaProgress.sendProgress("importMapsDB", 60);
        }

        copyRenderThemes();
        if (null!= mInfaProgress) {
            mInfaProgress.sendProgress("copyRenderThemes", 80);
        }

        copyOldCountryMaps();
        copyOldPois();

        if (null!= mInfaProgress) {
            mInfaProgress.sendProgress("completed", 100);
        }
    }

    /**
     * Creates maps.db only when it is absent, and closes the DbMaps instance right after
     * createSmallTilesRecords.
     */
    private void importMapsDB(){
        File dbMaps = getContext().getDatabasePath("maps.db");
        if(dbMaps.exists()) {
            myLog.i(dbMaps.getPath() + " exists");
        } else {
            myLog.i(dbMaps.getPath() + " is created from resources");
            DbMaps dbMapsInstance = DbMaps.getInstance(getContext());
            dbMapsInstance.createSmallTilesRecords(getContext());
            dbMapsInstance.close();
        }
    }

	/**
	 * When the file is absent, copies assets/DBCities.sqlite into the databases folder in 1 KB
	 * chunks. On any exception both streams are closed quietly and the partial file is deleted, so
	 * the next run finds no file and tries again.
	 */
	private void importCitesPoisDB() {
		File dbCities = getContext().getDatabasePath("DBCities.sqlite");
		if (dbCities.exists()) {
			myLog.i(dbCities.getPath() + " exists");
		} else {
            myLog.i(dbCities.getPath() + " is created from assets");
			AssetManager assetManager = getContext().getAssets();
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open("DBCities.sqlite");
				myLog.i("Assets DBCities.sqlite to " + dbCities.getAbsolutePath());
				out = new FileOutputStream(dbCities);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				out.flush();
				out.close();
				myLog.i(dbCities.getPath() + " created");
			} catch (Exception e) {
                myLog.i("Exception " + e.getMessage());
				e.printStackTrace();
				FileUtils.closeQuietly(in);
				FileUtils.closeQuietly(out);
				boolean deleted = dbCities.delete();
				myLog.i(dbCities.getPath() + " delete " + deleted);
			}
		}
	}

	/**
	 * Does nothing when files/renderthemes already holds entries. Otherwise it copies the archive
	 * from assets into the cache, unpacks it, and deletes the cached zip once unpacking returns.
	 * If no zip appears after the copy, the step does nothing.
	 */
	private void copyRenderThemes() {
		File checkFileBaseFolder = new File(getContext().getFilesDir() + File.separator + "renderthemes");
		// if files present - no copy;
		if (checkFileBaseFolder.exists() && checkFileBaseFolder.listFiles().length > 0) {
			return;
		}

        File zipRenderThemes = new File(getContext().getCacheDir().getPath(), "renderthemes.zip");

        Utils.copyAssetFile(getContext(), "renderthemes.zip", zipRenderThemes.getPath());

		if (zipRenderThemes.exists()) {
			try {
				unzipRenderThemes(new FileInputStream(zipRenderThemes));

                //delete render copy from cache
                boolean delete = zipRenderThemes.delete();
                myLog.I(zipRenderThemes.getPath() + " delete " + delete);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	// unzip the render themes archive to files/renderthemes
	private void unzipRenderThemes(InputStream archive) {
		String zipLocalFileRender = getContext().getFilesDir() + File.separator + "renderthemes";

		File unzipDir = new File(zipLocalFileRender);
		// Creates only the last folder level. If the folder still does not exist afterwards, the
		// unzip is abandoned.
		if (!unzipDir.exists()) {
            boolean mkdir = unzipDir.mkdir();
            myLog.I(unzipDir.getPath() + " mkdir " + mkdir);
        }

		if (unzipDir.exists() == false) {
            myLog.I(unzipDir.getPath() + " unzip failed");
            return;
        }

		ZipInputStream is = null;
		FileOutputStream fout = null;
		try {
            myLog.i("Starting to unzip to " + zipLocalFileRender);
			is = new ZipInputStream(archive);
			ZipEntry ze;
			byte[] buffer = new byte[32768];
			int count;

			// Directory entries only create a folder, and only when their canonical path starts
			// with the target path. File entries get their parent folders from mkdirs, whose false
			// result is normal when those folders already exist.
			while ((ze = is.getNextEntry()) != null) {
                myLog.i("Unzipping " + ze.getName().toLowerCase());
				if (ze.isDirectory()) {
					File fmd = new File(zipLocalFileRender, ze.getName());
					if (fmd.getCanonicalPath().startsWith(zipLocalFileRender)) {
						_dirChecker(zipLocalFileRender + "/" + ze.getName().toLowerCase());
					}
					is.closeEntry();
					continue;
				}

				File outFile = new File(zipLocalFileRender, (ze.getName()));
				boolean mkdirs = outFile.getParentFile().mkdirs();
				myLog.i(outFile.getParent() + " mkdirs " + mkdirs);

				fout = new FileOutputStream(outFile);
				ByteArrayOutputStream bais = new ByteArrayOutputStream();

				// Each read returns up to 32 KB, which is written to the output file straight
				// away.
				while ((count = is.read(buffer)) != -1) {
					bais.write(buffer, 0, count);
					fout.write(bais.toByteArray());
					bais.reset();
				}

				fout.close();
				is.closeEntry();
			}
			is.close();

		} catch (Exception ex) {
            myLog.I("Unzip Error");
            myLog.I(ex.getMessage());
            FileUtils.closeQuietly(fout);
            FileUtils.closeQuietly(is);
        }
	}

	/**
	 * mkdir creates only the last path element, and only when no directory exists there yet.
	 */
	private void _dirChecker(String dir) {
        File f = new File(dir);
        myLog.i("creating dir " + dir);

        if (!f.isDirectory()) {
            f.mkdir();
        }
    }

    /**
     * Copies pois_2d.txt to placemarks.txt in the map folder's parent, once: an existing
     * placemarks.txt or a missing source ends the step.
     */
    private void copyOldPois() {
        File dirForMaps = new File(prefMapPath).getParentFile();

        File checkFileTarget = new File(dirForMaps, "placemarks.txt");
        if(checkFileTarget.exists()) {
            // Placemarks file present, nothing to do
            return;
        }

        File checkFileSource = new File(dirForMaps, "pois_2d.txt");
        if (!checkFileSource.exists()) {
            myLog.I("Old Pois file " + checkFileSource.getPath() + " not found");
            return;
        }

        try {
            FileUtils.copyFile(checkFileSource, checkFileTarget);
            myLog.I("copy file " + checkFileSource.getName() + " -> " + checkFileTarget.getName() + " ok");
        } catch (IOException e) {
            myLog.I("copy file " + checkFileSource.getName() + " -> " + checkFileTarget.getName() + " failed");
            myLog.I(e.getMessage());
            e.printStackTrace();
        }
    }

    private void copyOldCountryMaps() {
        // Looks in almimaps_countries beside the map folder. A missing folder is only logged;
        // listFiles then returns null, and the null checks turn that into no work.
        File dirForMaps = new File(prefMapPath).getParentFile();

        File folderCountryMaps = new File(dirForMaps,"almimaps_countries");
        if(!folderCountryMaps.exists()) {
           myLog.i("no old country maps folder found");
        }

        // Files ending in .map, in any case, are copied into the map folder unless a file of that
        // name is already there; a failed copy is logged and the loop goes on.
        File[] countryMaps = folderCountryMaps.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.toLowerCase().endsWith(".map");
            }
        });
        if(countryMaps!=null) {
            for (File mapF : countryMaps) {
                File toCopy = new File(prefMapPath, mapF.getName());
                if (!toCopy.exists()) {
                    try {
                        FileUtils.copyFile(mapF, toCopy);
                        myLog.I("copy of " + mapF.getPath() + " successfull");
                    } catch (IOException e) {
                        myLog.I("copy of " + mapF.getPath() + " failed");
                        myLog.I(e.getMessage());
                    }
                } else {
                    myLog.I(toCopy.getPath() + " exists");
                }
            }
        }

        File[] oldCarGraphFolders = folderCountryMaps.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.endsWith("-car-gh");
            }
        });

        if(oldCarGraphFolders!=null) {
            for (File oldCarGraphFolder : oldCarGraphFolders) {
                // Each folder ending in -car-gh is copied to a folder with the suffix replaced by
                // 3d-gh, e.g. alps-car-gh becomes alps3d-gh. A target that already exists is
                // skipped.
                File toCopy = new File(prefMapPath, oldCarGraphFolder.getName().replace("-car-gh", "3d-gh"));
                if (!toCopy.exists()) {
                    toCopy.mkdir();
                    try {
                        FileUtils.copyDirectory(oldCarGraphFolder, toCopy);
                        myLog.i("copy of " + oldCarGraphFolder.getPath() + " successfull");
                    } catch (IOException e) {
                        myLog.I("copy of " + oldCarGraphFolder.getPath() + " failed");
                        myLog.I(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Must be set before loading starts for the first step to be reported; MainActivity sets it in
     * onCreateLoader.
     */
    public void setInfaProgress(MainActivity.InfaMapFolderLoader infaProgress) {
        this.mInfaProgress = infaProgress;
    }
}
