// Stand-in for the Firebase Storage SDK, which no registry here serves. It works on a local folder:
// the size and time of a file below the storage root.
package com.google.firebase.storage;

public class StorageMetadata {

    private final long mSizeBytes;
    private final long mCreationTimeMillis;

    StorageMetadata(long sizeBytes, long creationTimeMillis) {
        mSizeBytes = sizeBytes;
        mCreationTimeMillis = creationTimeMillis;
    }

    public long getSizeBytes() {
        return mSizeBytes;
    }

    /** The file's last-modified time, i.e. when it was put into the folder. */
    public long getCreationTimeMillis() {
        return mCreationTimeMillis;
    }
}
