package com.nornerex.core;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;

/**
 * Opened by the stop action of the download notification. It cancels the running downloads, whose
 * canceled listener in DownloadUtilService ends the chain and removes the notification, and
 * finishes at once.
 */
public class DownloadStopActivity extends Activity {

    MyLog myLog = new MyLog(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ("stop.self".equals(getIntent().getAction())) {
            for (FileDownloadTask task : FirebaseStorage.getInstance().getReference().getActiveDownloadTasks()) {
                myLog.i("cancel " + task.cancel());
            }
        }
        finish();
    }
}
