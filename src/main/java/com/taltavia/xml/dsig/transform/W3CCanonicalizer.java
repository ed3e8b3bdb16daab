/*
 * Turns a DOM node into canonical UTF-8 bytes and stores them back into the transform object as an
 * xml-to-binary transform with no charset. transform walks the node with a canonicalizer visitor
 * writing into an in-memory buffer; getInstance returns a fresh transform with its own visitor.
 */
package com.taltavia.xml.dsig.transform;

import com.taltavia.dom.util.CanonicalizerVisitor;
import com.taltavia.dom.util.CanonicalizerVisitorFactory;
import com.taltavia.dom.util.TreeTraversal;
import com.taltavia.xml.dsig.Transform;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.TransformFactory;
import com.taltavia.xml.dsig.TransformObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Node;

public class W3CCanonicalizer
    extends Transform implements TransformFactory {
  public static final String URI = "http://www.w3.org/TR/1999/WD-xml-c14n-19991115";

  public W3CCanonicalizer() {
  }

  @Override
  public String getURI() {
    return URI;
  }

  @Override
  public String getType() {
    return "xml2bin";
  }

  @Override
  public String getCharset() {
    return null;
  }

  /**
   * Built on the first transform call and reused afterwards with only its writer swapped, so one
   * instance keeps its visitor across calls.
   */
  CanonicalizerVisitor c11rv;

  @Override
  public void transform(TransformObject src) throws TransformException {
    Node node = src.getDOM();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    try {
      Writer wr = new OutputStreamWriter(baos, "UTF8");

      if (c11rv == null) {
        c11rv = CanonicalizerVisitorFactory.getInstance(wr);
      }
      else {
        c11rv.setWriter(wr);
      }
      TreeTraversal tt = new TreeTraversal(c11rv);
      tt.traverse(node);
      // Closing flushes the writer's buffered characters into the byte buffer; without it the
      // bytes read below could come out cut short.
      wr.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException("Internal Error: "+e);
    }
    src.set(baos.toByteArray());
  }

  /**
   * Fabric of transfors
   * @return instance of this transform
   */

  @Override
  public Transform getInstance() {
    return new W3CCanonicalizer();
  }

  @Override
  public String getUri() {
      return URI;
  }

}
