/*
 * Stand-in for Firebase Realtime Database, a hosted service that is not rebuilt here: one
 * in-memory tree. setValue stores; value listeners, until removed, get the current value at once
 * and again on each change, on the main looper; a child holds a Map and whole numbers are read
 * back as Long.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private static final Map<String, List<ValueEventListener>> listeners = new HashMap<>();
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Unlike Firebase, which rejects a path segment holding '.', '#', '$', '[' or ']' with a
     * DatabaseException, this stub takes any string and only trims slashes at both ends.
     */
    public DatabaseReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * Firebase also notifies listeners below the written location, and its Task completes only
     * once the server takes the write; this stub notifies only this location and the ones above
     * it, and hands back a Task that is already complete.
     */
    public Task<Void> setValue(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            value = ((Number) value).longValue();
        }
        synchronized (database) {
            String[] keys = path.split("/");
            Map<String, Object> node = database.root;
            for (int i = 0; i < keys.length - 1; i++) {
                Object next = node.get(keys[i]);
                if (!(next instanceof Map)) {
                    next = new HashMap<String, Object>();
                    node.put(keys[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (value == null) {
                node.remove(keys[keys.length - 1]);
            } else {
                node.put(keys[keys.length - 1], value);
            }
        }
        // this location and every one above it changed
        for (String changed = path; ; changed = changed.substring(0, Math.max(changed.lastIndexOf('/'), 0))) {
            List<ValueEventListener> list = listeners.get(changed);
            if (list != null) {
                for (ValueEventListener listener : new ArrayList<>(list)) {
                    deliver(listener, changed);
                }
            }
            if (changed.isEmpty()) {
                break;
            }
        }
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (listeners) {
            List<ValueEventListener> list = listeners.get(path);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(path, list);
            }
            list.add(listener);
        }
        deliver(listener, path);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (listeners) {
            List<ValueEventListener> list = listeners.get(path);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    /**
     * The value at the listener's location, as it is when the main looper gets to it.
     */
    private void deliver(final ValueEventListener listener, final String at) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(read(at)));
            }
        });
    }

    private Object read(String at) {
        synchronized (database) {
            Object node = database.root;
            for (String key : at.split("/")) {
                if (key.isEmpty()) {
                    continue;
                }
                if (!(node instanceof Map)) {
                    return null;
                }
                node = ((Map<String, Object>) node).get(key);
            }
            return copy(node);
        }
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }
}
