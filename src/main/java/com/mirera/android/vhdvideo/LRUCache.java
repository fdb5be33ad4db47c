package com.mirera.android.vhdvideo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered map of at most maxSize entries. The least recently used entry is handed to the
 * callback when it is pushed out.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;
    private final CleanupCallback<K, V> callback;

    public LRUCache(int maxSize, CleanupCallback<K, V> callback) {
        super(maxSize + 1, 1, true);
        this.maxSize = maxSize;
        this.callback = callback;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        if (size() > maxSize) {
            callback.cleanup(eldest);
            return true;
        }
        return false;
    }

    public interface CleanupCallback<K, V> {
        void cleanup(Map.Entry<K, V> eldest);
    }
}
