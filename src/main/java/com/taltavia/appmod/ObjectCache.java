package com.taltavia.appmod;

import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that implements limited cache storage of objects
 * The cache accumulates the number of accesses to the object by key. When cache storage overflows,
 * the object with the smallest number of accesses is deleted - but only one at a time.
 */
public class ObjectCache {
  /**
   * Class logger
   */
  private Logger syslog = LoggerFactory.getLogger(ObjectCache.class.getName());
  /**
   * Synchronizing object
   */
  private Object lock = new Object();
  /**
   * Maximum cache size
   */
  private int cacheSize;
  /**
   * Hashtable that stores the number of calls to the object
   */
  private Hashtable keysCount;
  /**
   * Hashtable that stores the cached objects themselves
   */
  private Hashtable objs;

  /**
   * @param cacheSize int size of cache
   */
  public ObjectCache(int cacheSize) {
    this.cacheSize = cacheSize;
    keysCount = new Hashtable(cacheSize);
    objs = new Hashtable(cacheSize);
  }

  /**
   * Getting an object from the cache
   *
   * @param key key search
   * @return instance found or null
   */
  public Object get(Object key) {
    if (key == null) {
      return null;
    }

    synchronized (lock) {
      Object res = objs.get(key);

      if (res != null) {
        // objs and keysCount are always changed together under the lock, so a key found in objs
        // always has a count here.
        Integer count = (Integer) keysCount.get(key);

        // The count stops at Integer.MAX_VALUE instead of wrapping to a negative number, which
        // would make a heavily used entry the first to be evicted.
        if (count.intValue() != Integer.MAX_VALUE) {
          keysCount.put(key, new Integer(count.intValue() + 1));
        }

        return res;
      }
      else {
        return null;
      }
    }
  }

  /**
   * Adding the object to the cache
   *
   * @param key an object that acts as a key
   * @param obj object being cached
   */
  public void put(Object key, Object obj) {
    if (obj == null || key == null) {
      return;
    }

    synchronized (lock) {
      // An existing key keeps its old object and count; put never replaces a cached value.
      if (objs.containsKey(key)) {
        return;
      }

      // At capacity exactly one entry with the lowest count is evicted. On a tie the first key in
      // enumeration order goes, because the comparison is strict.
      if (objs.size() == cacheSize) {

        Enumeration keys = keysCount.keys();
        int min = Integer.MAX_VALUE;
        Object candidate, removeKey = null;

        do {
          candidate = keys.nextElement();
          int count = ((Integer) keysCount.get(candidate)).intValue();

          if (count < min) {
            min = count;
            removeKey = candidate;
          }
        }
        while (keys.hasMoreElements());

        keysCount.remove(removeKey);
        objs.remove(removeKey);
      }

      // New entries start at zero, so a key added just now is the likeliest to be evicted by the
      // next put at capacity.
      keysCount.put(key, new Integer(0));
      objs.put(key, obj);

      if (syslog.isDebugEnabled()) {
        syslog.debug("put: new cache size=" + objs.size());
      }
    }
  }
}
