package com.nornerex.core.graphhopper;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.graphhopper.GraphHopper;

import java.io.File;

/**
 * Loads a GraphHopper graph folder (&lt;map&gt;3d-gh) off the main thread. Weighting and vehicle
 * are switched at run time, so the graph is opened without contraction hierarchies.
 */
public class GhLoader extends AsyncTaskLoader<GraphHopper> {
    private final File mGhFolder;

    public GhLoader(Context context, File ghFolder) {
        super(context);
        mGhFolder = ghFolder;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public GraphHopper loadInBackground() {
        GraphHopper hopper = new GraphHopper().forMobile();
        hopper.disableCHShortcuts();
        hopper.setElevation(true);
        hopper.load(mGhFolder.getAbsolutePath());
        return hopper;
    }
}
