/*
 * Stand-in for Firebase Realtime Database, a hosted service that is not rebuilt here: one
 * in-memory tree. setValue stores; value listeners get the current value at once and again on
 * each change, on the main looper; a child holds a Map and whole numbers are read back as Long.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public RuntimeException toException() {
        return new RuntimeException(message);
    }
}
