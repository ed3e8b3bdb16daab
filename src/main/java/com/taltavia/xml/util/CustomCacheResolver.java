/*
 * Resolves XML entities from a cache shared by every instance through the static entityCache,
 * returning an InputSource over the cached stream. System and public ids set through the setters
 * override the ones the parser passes, both for the lookup and on the returned source. With no
 * parser system id, or no stream from the cache, it returns null so the parser resolves the entity
 * itself.
 */
package com.taltavia.xml.util;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class CustomCacheResolver
    implements EntityResolver {
  private static int[] lock = new int[1];
  private static EntityCache entityCache = new EntityCache();
  private String systemId;
  private String publicId;

  public CustomCacheResolver() {
    super();
  }

  public void setPublicId(String publicId) {
    this.publicId = publicId;
  }

  public void setSystemId(String systemId) {
    this.systemId = systemId;
  }

  public InputSource resolveEntity(String publicId, String systemId) {
    
    if ((entityCache != null) && (systemId != null)) {
      
      InputStream is = null;
      
      if (this.systemId != null) {
        is = entityCache.getEntity(this.systemId);
      } else {
        is = entityCache.getEntity(systemId);
      }
      
      if (is != null) {
        
        InputSource retval = new InputSource(is);
        
        if (this.systemId != null) {
          retval.setSystemId(this.systemId);
        } else {
          retval.setSystemId(systemId);
        }
        
        if (this.publicId != null) {
          retval.setPublicId(this.publicId);
        } else {
          retval.setPublicId(publicId);
        }
        
        return retval;
      }
    }
    
    return null;
  }
}
