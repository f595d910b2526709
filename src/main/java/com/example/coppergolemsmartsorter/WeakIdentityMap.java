package com.example.coppergolemsmartsorter;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A map whose keys are held weakly and compared by identity. An entry goes once its key is
 * collected. Not synchronized: callers guard it themselves.
 */
public final class WeakIdentityMap<K, V> extends AbstractMap<K, V> {
    private final Map<Key, V> entries = new HashMap<>();
    private final ReferenceQueue<Object> queue = new ReferenceQueue<>();

    @Override
    public V get(Object key) {
        purge();
        return entries.get(new Key(key, null));
    }

    @Override
    public boolean containsKey(Object key) {
        purge();
        return entries.containsKey(new Key(key, null));
    }

    @Override
    public V put(K key, V value) {
        purge();
        // An existing entry keeps its first Key, so only that one is ever purged.
        return entries.put(new Key(Objects.requireNonNull(key), queue), value);
    }

    @Override
    public V remove(Object key) {
        purge();
        return entries.remove(new Key(key, null));
    }

    @Override
    public void clear() {
        entries.clear();
    }

    /**
     * Iterates a snapshot of the live entries, so Iterator.remove works however next and hasNext
     * are interleaved. Entries are read-only.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        purge();
        return new AbstractSet<>() {
            @Override
            public int size() {
                return entries.size();
            }

            @Override
            @SuppressWarnings("unchecked")
            public Iterator<Map.Entry<K, V>> iterator() {
                List<Map.Entry<K, V>> snapshot = new ArrayList<>();
                for (Map.Entry<Key, V> entry : entries.entrySet()) {
                    K key = (K) entry.getKey().get();
                    if (key != null) snapshot.add(new SimpleImmutableEntry<>(key, entry.getValue()));
                }
                Iterator<Map.Entry<K, V>> iterator = snapshot.iterator();
                return new Iterator<>() {
                    Map.Entry<K, V> last;

                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        return last = iterator.next();
                    }

                    @Override
                    public void remove() {
                        if (last == null) throw new IllegalStateException();
                        entries.remove(new Key(last.getKey(), null));
                        last = null;
                    }
                };
            }
        };
    }

    // Drops the entries whose keys the collector has cleared.
    private void purge() {
        for (Object stale; (stale = queue.poll()) != null; ) entries.remove(stale);
    }

    private static final class Key extends WeakReference<Object> {
        // Kept, so a cleared key still finds its bucket when purged.
        private final int hash;

        Key(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        // Equal when both hold the same live object; a cleared key equals only itself.
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            Object referent = get();
            return referent != null && other instanceof Key key && referent == key.get();
        }
    }
}
