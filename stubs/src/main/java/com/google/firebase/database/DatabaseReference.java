// Stand-in for the Firebase Realtime Database SDK, which no registry here serves. It works in
// memory: a reference is a path of child names in the FirebaseDatabase tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public class DatabaseReference {

    private final FirebaseDatabase mDatabase;
    private final String[] mPath;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        mDatabase = database;
        mPath = path;
    }

    /** pathString may hold several names separated by '/'. */
    public DatabaseReference child(String pathString) {
        String[] names = Arrays.stream(pathString.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        String[] path = Arrays.copyOf(mPath, mPath.length + names.length);
        System.arraycopy(names, 0, path, mPath.length, names.length);
        return new DatabaseReference(mDatabase, path);
    }

    /**
     * Runs doTransaction on the current value at once, on the calling thread, and stores the
     * result if it succeeded; onComplete follows on the main looper with the value now stored.
     */
    public void runTransaction(Transaction.Handler handler) {
        boolean committed;
        DataSnapshot snapshot;
        synchronized (mDatabase) {
            MutableData data = new MutableData(mDatabase.getValue(mPath));
            Transaction.Result result = handler.doTransaction(data);
            committed = result.isSuccess();
            if (committed) {
                mDatabase.setValue(mPath, result.getData().getValue());
            }
            snapshot = new DataSnapshot(mDatabase.getValue(mPath));
        }
        new Handler(Looper.getMainLooper()).post(() -> handler.onComplete(null, committed, snapshot));
    }
}
