// Stand-in for the Firebase Storage SDK, which no registry here serves. It works on a local folder:
// the storage root is the folder named by the system property "firebase.storage.root" (default
// <java.io.tmpdir>/firebase-storage), and a remote path is a path below that folder.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    /** System property naming the local folder that stands for the storage bucket. */
    private static final String ROOT_PROPERTY = "firebase.storage.root";

    private static FirebaseStorage sInstance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    /** The reference to the root of the storage folder. */
    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** Read on each use, so the property can be set or changed at any time. */
    static File getRootFolder() {
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null || root.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
        }
        return new File(root);
    }
}
