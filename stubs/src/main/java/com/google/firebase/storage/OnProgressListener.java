// Stand-in for the Firebase Storage SDK, which no registry here serves. It works on a local folder:
// the listener for the progress of a local copy.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
