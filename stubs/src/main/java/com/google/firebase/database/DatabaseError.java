// Stand-in for the Firebase Realtime Database SDK, which no registry here serves. It works in
// memory, where a transaction cannot fail, so onComplete always gets null for this error.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
