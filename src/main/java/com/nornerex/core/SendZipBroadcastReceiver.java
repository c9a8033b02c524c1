/*
 * Handles the chooser callback sent after a zip export is shared, and stores a two- or three-line
 * text (zip name, current date and time, and the label of the chosen app when known) in the
 * default shared preferences under the key that the intent carries. The key comes from the intent,
 * so each export kind keeps its own last entry. A later export with the same key replaces the
 * earlier text.
 */
package com.nornerex.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import androidx.preference.PreferenceManager;

/**
 * Called back by the share chooser of a zip export: keeps "file name, date, app" under the
 * preference key the export names, so the import dialogs can show the last export.
 */
public class SendZipBroadcastReceiver extends BroadcastReceiver {
    private final MyLog myLog = new MyLog(false);

    @Override
    public void onReceive(Context context, Intent intent) {
        String prefKey = intent.getStringExtra(Const.PREF_LAST_EXPORT_KEY);
        String zipName = intent.getStringExtra(Const.EXPORT_ZIPFILE_NAME);
        // Both extras are required, and if either is missing nothing is written.
        if (prefKey == null || zipName == null) return;

        StringBuilder text = new StringBuilder(zipName).append('\n')
                .append(DateUtils.formatDateTime(context, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
        // The chosen component is present only when a target was picked, and without it the text
        // ends after the date line.
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (chosen != null) {
            PackageManager pm = context.getPackageManager();
            try {
                text.append('\n').append(pm.getApplicationLabel(pm.getApplicationInfo(chosen.getPackageName(), 0)));
            } catch (PackageManager.NameNotFoundException e) {
                // A package that cannot be resolved to an app label is shown by its package name
                // instead.
                text.append('\n').append(chosen.getPackageName());
            }
        }
        myLog.i(prefKey + " " + text);
        // apply writes in the background, so the method returns before the value reaches disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefKey, text.toString()).apply();
    }
}
