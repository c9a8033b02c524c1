// Stand-in for the Firebase Realtime Database SDK, which no registry here serves. It works in
// memory: the value at a path after a transaction.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object mValue;

    DataSnapshot(Object value) {
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }
}
