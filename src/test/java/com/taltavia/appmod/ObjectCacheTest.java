package com.taltavia.appmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The cache keeps at most its capacity and, when full, evicts the entry read least often. A put on
 * an existing key keeps the old value.
 */
class ObjectCacheTest {

    @Test
    void evictsTheLeastUsedEntryAtCapacity() {
        ObjectCache cache = new ObjectCache(3);
        cache.put("a", "A");
        cache.put("b", "B");
        cache.put("c", "C");
        cache.get("a");
        cache.get("a");
        cache.get("c");
        // Reads counted up to the last put: a 3, c 2, d 3. So e evicts c, just as d evicted the
        // unread b.
        cache.put("a", "other");
        cache.put("d", "D");
        assertNull(cache.get("b"));
        assertEquals("A", cache.get("a"));
        assertEquals("C", cache.get("c"));
        assertEquals("D", cache.get("d"));
        cache.get("d");
        cache.get("d");
        cache.put("e", "E");
        assertNull(cache.get("c"));
        assertEquals("E", cache.get("e"));
        assertNull(cache.get(null));
    }
}
