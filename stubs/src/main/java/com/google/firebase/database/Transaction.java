// Stand-in for the Firebase Realtime Database SDK, which no registry here serves. It works in
// memory: a transaction reads and writes one value of the FirebaseDatabase tree.
package com.google.firebase.database;

public class Transaction {

    private Transaction() {
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        private final boolean mSuccess;
        private final MutableData mData;

        private Result(boolean success, MutableData data) {
            mSuccess = success;
            mData = data;
        }

        boolean isSuccess() {
            return mSuccess;
        }

        MutableData getData() {
            return mData;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(true, resultData);
    }
}
