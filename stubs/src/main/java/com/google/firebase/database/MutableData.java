// Stand-in for the Firebase Realtime Database SDK, which no registry here serves. It works in
// memory: the value a transaction reads and changes.
package com.google.firebase.database;

public class MutableData {

    private Object mValue;

    MutableData(Object value) {
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(mValue);
    }

    public void setValue(Object value) {
        mValue = value;
    }
}
