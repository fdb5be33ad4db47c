/*
 * Stand-in for Firebase Realtime Database, a hosted service that is not rebuilt here: one
 * in-memory tree. setValue stores; value listeners get the current value at once and again on
 * each change, on the main looper; a child holds a Map and whole numbers are read back as Long.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
