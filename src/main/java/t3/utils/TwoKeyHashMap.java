package t3.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Values under a pair of keys; all values under a first key can be dropped at once. Not
 * synchronized: callers lock on the map itself.
 */
public class TwoKeyHashMap<K1, K2, V> {

    private final Map<K1, Map<K2, V>> map = new HashMap<>();

    public V get(K1 key1, K2 key2) {
        Map<K2, V> inner = map.get(key1);
        return inner == null ? null : inner.get(key2);
    }

    public V put(K1 key1, K2 key2, V value) {
        // Gives the previous value under the pair, or null.
        return map.computeIfAbsent(key1, k -> new HashMap<>()).put(key2, value);
    }

    public V remove(K1 key1, K2 key2) {
        Map<K2, V> inner = map.get(key1);
        if (inner == null) {
            return null;
        }
        V removed = inner.remove(key2);
        // An emptied inner map is dropped, so no first key stays behind without values.
        if (inner.isEmpty()) {
            map.remove(key1);
        }
        return removed;
    }

    public void remove(K1 key1) {
        // Drops every value under key1 at once.
        map.remove(key1);
    }

    public void clear() {
        map.clear();
    }
}
