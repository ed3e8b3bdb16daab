package com.taltavia.xml.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Use to cache entities based on their system id.
 */
public class EntityCache {
  /**
   * 5 * 1024 * 1024 = 5,242,880 bytes. An entity that fills this buffer is never cached.
   */
  public static final int MAXCHUNCK = 1024 * 1024 * 5;
  /**
   * Shared by all instances. Soft references let the garbage collector drop cached bytes, and the
   * entity is then fetched again on the next request.
   */
  private static Map entities = Collections.synchronizedMap(new HashMap());
  private byte[] buf = new byte[MAXCHUNCK];
  private static Object lock = new Object();

  public EntityCache() {
    super();
  }

  /**
   * If the Entity is in the cache, return the cached version of the entity.
   * Otherwise, store the entity in the cache and return it.
   * If there is an error in putting the Entity in the cache, return null.
   * @param systemId corresponding to entity to retrieve
   * @return cached version of entity, or entity itself if not in the cache.
   */
  public InputStream getEntity(String systemId) {
    
    InputStream retval = null;
    byte[] data = null;
    
    SoftReference ref = (SoftReference)entities.get(systemId);
    if (ref != null) {
      data = (byte[])ref.get();
    }
    
    if (data == null) {
      synchronized(lock) {
        retval = cacheEntity(systemId);
      }
    } else {
      retval = new ByteArrayInputStream(data);
    }
    
    return retval;
  }

  /**
   * Store the entity in the cache, and return it.
   * Or, if there is an error, return null.
   * @param systemId corrensponding to entity
   * @return InputStream to added entity, or null if there is an error.
   */
  private InputStream cacheEntity(String systemId) {
    
    InputStream is = null;
    InputStream retval = null;

    try {
      
      is = new BufferedInputStream((new URL(systemId)).openStream());
      
      int seek = 0;
      int count = 0;
      
      // Reads until end of stream (read returns -1) or until the buffer is full.
      while ((seek < buf.length) && ((count = is.read(buf, seek, buf.length - seek)) >= 0)) {
        seek += count;
      }
      
      byte[] data = new byte[seek];
      System.arraycopy(buf, 0, data, 0, seek);
      
      // A full buffer may mean more data is left. The caller gets the buffered bytes followed by
      // the rest of the open stream, and nothing is cached. This includes an entity of exactly
      // MAXCHUNCK bytes.
      if (seek == buf.length) {
        retval = new SequenceInputStream(new ByteArrayInputStream(data), is);
      } else {
        is.close();
        entities.put(systemId, new SoftReference(data));
        retval = new ByteArrayInputStream(data);
      }
      
    } catch (Exception exception) {
      // Any failure yields null, which the resolver treats as "not cached".
      exception.printStackTrace();
      try {
        if (is != null) {
          is.close();
        }
      } catch (Exception e) {
      }
    }
    
    return retval;
  }
}
