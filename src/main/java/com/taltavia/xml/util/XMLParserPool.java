/*
 * Pools DOM DocumentBuilders in four queues, split by whether they validate and whether the
 * caller's expected document size is at most highLimit (1024 * 10 = 10240). getDocumentBuilder
 * hands out the oldest builder from the matching queue, or builds a new one when that queue is
 * empty. putDocumentBuilder puts a builder back in the queue chosen by its own isValidating() and
 * the size given at that call. Every pool read and write happens under the single static lock.
 */
package com.taltavia.xml.util;

import com.taltavia.tools.Cfg;
import com.taltavia.xml.sax.RawErrorHandler;

import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class XMLParserPool {
/*
 * (non Javadoc)
 * Using size of XML document for pool organization, provides extreme memory saving when working with small XML documents.
 */
  private static long highLimit = 1024 * 10;
  
  private static int maxPoolSize = 10;
  private static SAXParserFactory saxFactory;
  private static CustomCacheResolver resolver = new CustomCacheResolver();
  /**
   * Queues are used first-in first-out: builders leave from index 0 and come back at the end.
   * poolVS and poolVL hold validating builders and poolS and poolL non-validating ones, for sizes
   * up to highLimit and above it.
   */
  private static Vector poolVS = new Vector();
  private static Vector poolS = new Vector();
  private static Vector poolL = new Vector();
  private static Vector poolVL = new Vector();
  private static Object lock = new Object(); 
  
  /**
   * Namespace awareness follows whether the xsdFile setting exists when the builder is made.
   * Validating builders also get schema validation, a RawErrorHandler and the shared resolver.
   */
  private static DocumentBuilder getBuilder(boolean validate, long size)
  throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    if (Cfg.getProperty("xsdFile") != null) {
      factory.setNamespaceAware(true);
    }
    else {
      factory.setNamespaceAware(false);
    }
    factory.setValidating(validate);        
    if (validate) {
      factory.setAttribute("http://apache.org/xml/features/validation/schema", new Boolean(true));
    }
    // Deferred node expansion is turned off only for sizes 1 to 10240. A size of 0 is pooled as
    // small but keeps the factory default, and a parser that rejects the attribute is left
    // unchanged.
    if ((size <= highLimit) && (size != 0)) {
      try {
        factory.setAttribute("http://apache.org/xml/features/dom/defer-node-expansion", new Boolean(false));
      }
      catch (Exception e) {}
    }
    DocumentBuilder builder = factory.newDocumentBuilder();
    if (validate) {
      builder.setErrorHandler(new RawErrorHandler());
      builder.setEntityResolver(resolver);
    }
    return builder;
  }  
  
  public static DocumentBuilder getDocumentBuilder(boolean validate, long size)
  throws ParserConfigurationException {
    
    synchronized (lock)
    {
      DocumentBuilder docB = null;
      
      // The four branches cover every combination of size and validate, so one of them always
      // returns.
      if ((size <= highLimit) && (validate)) {
        if (poolVS.isEmpty()) {
          return getBuilder(validate, size);
        }
        else {
          docB = (DocumentBuilder)poolVS.elementAt(0);
          poolVS.removeElementAt(0);
          return docB;
        }
      }
      if ((size <= highLimit) && (!validate)) {
        if (poolS.isEmpty()) {
          return getBuilder(validate, size);
        }
        else {
          docB = (DocumentBuilder)poolS.elementAt(0);
          poolS.removeElementAt(0);
          return docB;
        }
      }
      if ((size > highLimit) && (validate)) {
        if (poolVL.isEmpty()) {
          return getBuilder(validate, size);
        }
        else {
          docB = (DocumentBuilder)poolVL.elementAt(0);
          poolVL.removeElementAt(0);
          return docB;
        }
      }
      if ((size > highLimit) && (!validate)) {
        if (poolL.isEmpty()) {
          return getBuilder(validate, size);
        }
        else {
          docB = (DocumentBuilder)poolL.elementAt(0);
          poolL.removeElementAt(0);
          return docB;
        }
      }   
      return null;
    }
  }
  
  
  public static void putDocumentBuilder(DocumentBuilder db, long size) {
    
      synchronized (lock) {
          if (db==null){
              return;
          }
          boolean validating=db.isValidating();
          
            if (size <= highLimit && validating) {
              poolVS.addElement(db);
            } else if (size > highLimit && validating) {
              poolVL.addElement(db);
            } else if (size <= highLimit && !validating) {
              poolS.addElement(db);
            } else if (size > highLimit && !validating) {
              poolL.addElement(db);
            } 
      }
  }
}
