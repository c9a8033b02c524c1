// Stand-in for the Firebase Storage SDK, which no registry here serves. It works on a local folder:
// the listing of one folder below the storage root (files = items, sub-folders = prefixes).
package com.google.firebase.storage;

import java.util.List;

public class ListResult {

    private final List<StorageReference> mItems;
    private final List<StorageReference> mPrefixes;

    ListResult(List<StorageReference> items, List<StorageReference> prefixes) {
        mItems = items;
        mPrefixes = prefixes;
    }

    public List<StorageReference> getItems() {
        return mItems;
    }

    public List<StorageReference> getPrefixes() {
        return mPrefixes;
    }
}
