// Stand-in for the Firebase Realtime Database SDK, which no registry here serves. It works in
// memory: one tree of values for the process, kept as nested maps by child name.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    /** The root of the tree; a node is a Map of child name to node, a leaf is its value. */
    private final Map<String, Object> mRoot = new HashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    /** The value at path, or null when there is none. */
    synchronized Object getValue(String[] path) {
        Object node = mRoot;
        for (String name : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(name);
        }
        return node;
    }

    /** Stores value at path, replacing what was there; a null value removes the path. */
    @SuppressWarnings("unchecked")
    synchronized void setValue(String[] path, Object value) {
        if (path.length == 0) {
            return;
        }
        Map<String, Object> node = mRoot;
        for (int i = 0; i < path.length - 1; i++) {
            Object child = node.get(path[i]);
            if (!(child instanceof Map)) {
                child = new HashMap<String, Object>();
                node.put(path[i], child);
            }
            node = (Map<String, Object>) child;
        }
        if (value == null) {
            node.remove(path[path.length - 1]);
        } else {
            node.put(path[path.length - 1], value);
        }
    }
}
