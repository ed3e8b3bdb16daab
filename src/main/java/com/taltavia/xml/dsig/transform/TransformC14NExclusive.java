package com.taltavia.xml.dsig.transform;

import com.taltavia.xml.dsig.CanonicalizerExclOmitComments;
import com.taltavia.xml.dsig.Infoset;
import com.taltavia.xml.dsig.Transform;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.TransformFactory;
import com.taltavia.xml.dsig.TransformObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <p>Title: </p> This tranformer implements canonicalization method Exclusive XML Canonicalization. <p>Description:
 * Exclusive XML Canonicalization</p>
 *
 */

public class TransformC14NExclusive extends Transform implements TransformFactory {

	/**
	 * Uri of transform
	 */
	public static final String URI = "http://www.w3.org/2001/10/xml-exc-c14n#";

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

		// A new canonicalizer is created on every call, so nothing is carried between transforms.
		CanonicalizerExclOmitComments c = new CanonicalizerExclOmitComments();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			c.canonicalize(new Infoset(src.getDOM()), baos);
			// The object's content is replaced by the canonical bytes; on IOException it is left
			// unchanged and a TransformException is thrown.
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
		return new TransformC14NExclusive();
	}

  @Override
  public String getUri() {
    // Both getURI and getUri return URI.
    return URI;
  }

}
