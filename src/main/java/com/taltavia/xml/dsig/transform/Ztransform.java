/*
 * Zlib-compresses the octets held by a transform object, declared as a binary-to-binary transform
 * with no charset.
 */
package com.taltavia.xml.dsig.transform;

import com.taltavia.xml.dsig.Transform;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.TransformFactory;
import com.taltavia.xml.dsig.TransformObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

public class Ztransform extends Transform implements TransformFactory {
  public static final String URI = "http://www.ftc.ru/xmldsig#zlib";

  public Ztransform() {
  }

  @Override
  public String getURI() {
    return URI;
  }

  @Override
  public String getType() {
    return "bin2bin";
  }

  @Override
  public String getCharset() {
    return null;
  }

  @Override
  public void transform(TransformObject src)
      throws TransformException {
    // Only type 0 objects, whose content is read as octets below, are accepted; any other type
    // raises TransformException.
    if (src.getType() != 0) {
      throw new TransformException("Ztransform::transform:Wrong TransformObject type.");
    }
    try {
      byte buf[] = src.getOctets();
      byte dbuf[] = new byte[4096];
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ByteArrayInputStream bais = new ByteArrayInputStream(buf);
      DeflaterOutputStream dos = new DeflaterOutputStream(baos);
      int i = 0;
      // Copies the input in chunks of up to 4096 bytes; 10000 input bytes go through as 4096, 4096
      // and 1808.
      while ( (i = bais.read(dbuf, 0, dbuf.length)) != -1) {
        dos.write(dbuf, 0, i);
      }
      // finish writes the remaining compressed data and the stream trailer before the buffer is
      // read; any failure is rethrown as TransformException carrying the original exception's
      // text.
      dos.finish();
      dos.close();
      src.set(baos.toByteArray());
    }
    catch (Exception e) {
      throw new TransformException("ZTransform : exception :" + e);
    }
  }

  /**
   * Fabric of transfors
   * @return instance of this transform
   */

  @Override
  public Transform getInstance() {
    return new Ztransform();
  }

    @Override
    public String getUri() {
        return URI;
    }
}
