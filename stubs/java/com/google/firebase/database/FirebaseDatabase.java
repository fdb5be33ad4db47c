/*
 * Stand-in for Firebase Realtime Database, a hosted service that is not rebuilt here: one
 * in-memory tree. setValue stores; value listeners get the current value at once and again on
 * each change, on the main looper; a child holds a Map and whole numbers are read back as Long.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    final Map<String, Object> root = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
