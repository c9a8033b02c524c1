// Stand-in for the Firebase Storage SDK, which no registry here serves. It works on a local folder:
// the failure of a storage task (missing file, or an I/O error while copying).
package com.google.firebase.storage;

public class StorageException extends Exception {

    StorageException(String message) {
        super(message);
    }

    StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
