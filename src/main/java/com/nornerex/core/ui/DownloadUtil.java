/*
 * Starts a map download as soon as the object is constructed. The constructor reads the map folder
 * from preferences and the cache dir, map name and tile flags from the bundle.
 * startDownloadService then checks the map, shows a short bottom-sheet notice and queues
 * DownloadUtilService with an intent that carries those values. A map not in Const.COUNTRY_MAPS
 * must match exactly one small tile through MapQuery, or the download is refused with a toast.
 */
package com.nornerex.core.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.DownloadUtilService;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.MapAttributes;
import com.nornerex.core.utils.MapQuery;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Download wrapper class
 * Calls {@link DownloadUtilService}
 */
public class DownloadUtil {

    private final MyLog myLog = new MyLog(false);

    private final File mMapFolder;
    private final String mCacheDir;
    private final String mMapName;
    private final boolean mbTopoTile;
    private final boolean mbCycleTile;

    public DownloadUtil(Bundle xMap, Context context) {
        // Falls back to almimaps_smalltiles under the app files dir when the preference is unset.
        String selectedPackPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pref.mapfolder", new File(context.getFilesDir(), "almimaps_smalltiles").getPath());
        mMapFolder = new File(selectedPackPath);
        // Missing keys give null for both strings and false for both flags.
        mCacheDir = xMap.getString("arg.download.cachedir.path");
        mMapName = xMap.getString("arg.download.mapname");
        mbTopoTile = (xMap.getBoolean("arg.download.topotile", false));
        mbCycleTile = (xMap.getBoolean("arg.download.cycletile", false));
        myLog.i("arg.download.mapname " + mMapName);
        myLog.i("mbTopoTile " + mbTopoTile);
        myLog.i("mbCycleTile " + mbCycleTile);

        startDownloadService(context);
    }

    private void startDownloadService(Context context) {
        myLog.i(mMapName);
        boolean hasContourlines = false;
        boolean hasCycleWay = false;
        int poistype = 0;

        // Country maps skip the lookup and go out with no contour lines, no cycle ways and
        // poistype 0.
        if (!Const.COUNTRY_MAPS.contains(mMapName)) {
            MapQuery mapQuery = new MapQuery(context);
            ArrayList<MapAttributes> mapAttributes = mapQuery.getSmallTile(mMapName);
            // The query is closed right after it runs, before its result is checked.
            mapQuery.close();
            // Zero matches and several matches both count as invalid: nothing is queued and no
            // start notice is shown.
            if (mapAttributes == null || mapAttributes.size() != 1) {
                Toast.makeText(context, context.getString(R.string.tilename_invalid_, mMapName), Toast.LENGTH_LONG).show();
                myLog.I(context.getString(R.string.tilename_invalid_, mMapName));
                return;
            } else {
                hasContourlines = mapAttributes.get(0).hasContourlines;
                hasCycleWay = mapAttributes.get(0).hasCycleWay;
                poistype = mapAttributes.get(0).poistype;
            }
        }

        String sMsgStart = context.getString(R.string.download_started, mMapName);
        // The notice is shown before the work is queued.
        msgDownloadStart(context, sMsgStart);

        // a new download service intent
        Intent intent = new Intent(context, DownloadUtilService.class);
        intent.putExtra("arg.download.cachedir.path", mCacheDir);
        intent.putExtra("arg.download.mapfolder.path", mMapFolder.getPath());
        intent.putExtra("arg.download.mapname", mMapName);
        intent.putExtra("arg.download.topotile", mbTopoTile);
        intent.putExtra("arg.download.cycletile", mbCycleTile);
        // new args for DownloadUtilService
        intent.putExtra("arg.mapfolder.path", mMapFolder.getPath());
        intent.putExtra("arg.map.has.contourlines", hasContourlines);
        intent.putExtra("arg.map.has.cycleways", hasCycleWay);
        intent.putExtra("arg.map.pois.type", poistype);
        DownloadUtilService.enqueueWork(context, intent);
    }

    private void msgDownloadStart(Context context, String sMsg) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        TextView textView = new TextView(context);
        textView.setText(sMsg);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // setTextSize(float) reads the value as sp, which is scaled again, so density 2.0 gives
        // 28sp, drawn at about 56px at the default font scale.
        textView.setTextSize(context.getResources().getDisplayMetrics().density * 14.0F);
        textView.setGravity(Gravity.CENTER);
        dialog.setContentView(textView);
        // Clearing the dim flag keeps the screen behind the sheet undimmed.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }

}
