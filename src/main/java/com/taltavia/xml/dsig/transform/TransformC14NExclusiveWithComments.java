package com.taltavia.xml.dsig.transform;

import com.taltavia.xml.dsig.CanonicalizerExclWithComments;
import com.taltavia.xml.dsig.Infoset;
import com.taltavia.xml.dsig.Transform;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.TransformFactory;
import com.taltavia.xml.dsig.TransformObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <p>Title: </p> This tranformer implements canonicalization method Exclusive XML Canonicalization with comments. <p>Description:
 * Exclusive XML Canonicalization with comments</p>
 *
 */

public class TransformC14NExclusiveWithComments
    extends Transform implements TransformFactory {

  /**
   * Uri of transform
   */
  public static final String URI = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";

  /**
   * Returns transform uri
   * @return transform uri
   */

  @Override
  public String getURI() {
    return URI;
  }

  /**
   * transform operates with octet sequences, ie transform  type is xml2bin
   * @return "xml2bin"
   */

  @Override
  public String getType() {
    return "xml2bin";
  }

  /**
   * For "bin" types needs charset, in this case charset ignored
   * @return null
   */

  @Override
  public String getCharset() {
    return null;
  }

  /**
   * Implementation
   * @param src transform object
   * @throws TransformException wrong <code>TransformObject</code> type
   */

  @Override
  public void transform(TransformObject src) throws TransformException {
    // Only objects of type 1 are accepted; their DOM is read below.
    if (src.getType() != 1) {
      throw new TransformException("Wrong TransformObject type.");
    }

    // Same as the exclusive transform except that comments are kept in the canonical output.
    CanonicalizerExclWithComments c = new CanonicalizerExclWithComments();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    try {
      c.canonicalize(new Infoset(src.getDOM()), baos);
      // Replaces the object's content with the canonical bytes. On IOException the content stays
      // as it was and a TransformException is thrown.
      src.set(baos.toByteArray());
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new TransformException("can't transfrom object: "+e);
    }
  }


  /**
   * Fabric of transfors
   * @return instance of this transform
   */

  @Override
  public Transform getInstance() {
    return new TransformC14NExclusiveWithComments();
  }


  @Override
  public String getUri() {
    // Both getURI and getUri return URI.
    return URI;
  }

}
