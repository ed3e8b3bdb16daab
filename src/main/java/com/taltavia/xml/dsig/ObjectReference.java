/*
 * Base for the entries of a signature's reference list: each subclass builds a Reference element
 * with Transforms, DigestMethod and DigestValue children, and may write the Object it points to. A
 * reference counts as external when it has a URI; internal ones are identified by IDREF. The
 * shared createObjectReferenceElement builds everything up to DigestMethod and
 * createDigestValueElement adds the digest, so setDigestMethod must be called before either.
 * Subclasses differ in what they digest: raw bytes, a DOM element, a whole external document, or a
 * stream read once at construction.
 */
package com.taltavia.xml.dsig;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.xml.dsig.transform.W3CCanonicalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ObjectReference {
	/**
	 * Created on the first addTransform; while null, no Transforms element is written.
	 */
	Vector<Transform> transforms;
	String uri;
	String id;
	String type;

	protected ObjectReference() { uri=null; id=null; }
	protected ObjectReference(String uri) { this.uri=uri; id=null; }
	
	public void setId(String id) { this.id=id; }
	public void setType(String type) { this.type=type; }
	
	protected abstract void writeObject(Writer writer) throws IOException;
	
	/**
	 * Any non-null URI, even an empty string, makes the reference external.
	 */
	public boolean isExternal() { return uri!=null; }
	
	public void addTransform(Transform transformer) {
		if (transforms==null) {
			transforms = new Vector<Transform>();
		}
		
		transforms.addElement(transformer);
	}	
	
	protected DigestMethod digester;
	
	public void setDigestMethod(DigestMethod digester) {
		this.digester=digester;
	}
	
	protected DigestMethod getDigestMethod() {
		return digester;
	}
	
	/**
	 * Appends Transforms, if any, then DigestMethod with indentation text, and leaves the element
	 * for the caller to finish with DigestValue; digester must already be set because its URI is
	 * read here.
	 */
	protected Element createObjectReferenceElement(Document factory) throws TransformException {
		Element or = factory.createElement("Reference");
		or.appendChild(factory.createTextNode("\n      "));
		
		// Transforms
		if (transforms!=null) {
			Element transformsElement = factory.createElement("Transforms");
			for (int i=0; i<transforms.size(); i++) {
				Transform transform = transforms.elementAt(i);
				Element transformElement = transform.createTransformElement(factory);
				transformsElement.appendChild(transformElement);
			}
			
			or.appendChild(transformsElement);
			or.appendChild(factory.createTextNode("\n      "));			
		}

		// Digest Method
		Element digestMethod = factory.createElement("DigestMethod");
		digestMethod.setAttribute("Algorithm", digester.getURI());
		or.appendChild(digestMethod);
		or.appendChild(factory.createTextNode("\n      "));			
		
		return or;
	}
	
	/**
	 * Resets the digester first so bytes from an earlier use do not enter this digest, then stores
	 * the Base64 digest between indentation text.
	 */
	protected void createDigestValueElement(Document factory, Element or, byte[] data) {
		// Digest Value
		Element digestValue = factory.createElement("DigestValue");
		digestValue.setAttribute("Encoding", XSignature.XMLDSIG_BASE64);
		digester.reset();
		digester.write(data);
		byte[] digest = digester.getDigest();
		digestValue.appendChild(factory.createTextNode("\n        "+Base64.encode(digest)+"\n      "));
		or.appendChild(digestValue);
		or.appendChild(factory.createTextNode("\n    "));			
	}

	public String getId() {
		return id;
	}

	/**
	 * Reference to raw bytes: an external one digests the bytes directly, while an internal one
	 * digests the UTF-8 text of the Object element that writeObject0 produces, the same text
	 * writeObject emits.
	 */
	static class General extends ObjectReference {
		byte[] data;
		
		public General(byte[] data) { this.data=data; }
		public General(byte[] data, String uri) { super(uri); this.data=data; }
		
		public Element createObjectReferenceElement(Document factory) throws TransformException {
			Element or = super.createObjectReferenceElement(factory);
			if (isExternal()) {
				or.setAttribute("URI", uri);
			} else {
				or.setAttribute("IDREF", id);
			}
			
			// Digest Value
			Element digestValue = factory.createElement("DigestValue");
			digestValue.setAttribute("Encoding", XSignature.XMLDSIG_BASE64);
			digester.reset();
			
			byte[] digest;
			if (isExternal()) {
				digester.write(data);				
				digest = digester.getDigest();
			} else {
				try {
					// The digester serves as the OutputStream, so the UTF-8 encoding of the Object
					// text feeds it; closing the writer flushes its buffered characters before
					// getDigest is read.
					Writer wr = new OutputStreamWriter(digester,"UTF8");
					writeObject0(wr);
					wr.close();
				} catch (UnsupportedEncodingException uee) { 
					throw new RuntimeException("`UTF8' is not supported.");
				} catch (IOException ioe) {
					// ignore this
				}
				digest = digester.getDigest();
			}			
			
			digestValue.appendChild(factory.createTextNode("\n        "+Base64.encode(digest)+"\n      "));
			or.appendChild(digestValue);
			or.appendChild(factory.createTextNode("\n    "));
			
			return or;
		}

		/**
		 * Emits an Object element whose content is the data in Base64, with Id and optional Type
		 * attributes in single quotes.
		 */
		private void writeObject0(Writer writer) throws IOException {
			writer.write("<Object Encoding='");
			writer.write(XSignature.XMLDSIG_BASE64);
			writer.write("' Id='");
			writer.write(id);
			writer.write("'");
			if (type!=null) {
				writer.write(" Type='");
				writer.write(type);
				writer.write("'");
			}
			writer.write(">\n    ");
			Base64.encode(data, 0, data.length, writer);
			writer.write("\n  </Object>");
		}
		
		/**
		 * Only internal entries have an Object to write; external ones throw.
		 */
		protected void writeObject(Writer writer) throws IOException {
			if (isExternal()) {
				throw new RuntimeException("Internal Error");
			} else {
				writer.write("  ");
				writeObject0(writer);
				writer.write("\n");
			}
		}
	}
	/**
	 * Reference to an existing Object element, whose Id becomes the IDREF; writeObject writes
	 * nothing for it.
	 */
	static class EmbededReferenceDOMXML extends ObjectReference {
		Node resource;
		Element objectElement;
				
		public EmbededReferenceDOMXML(Node resource, Element objectElement) {
			this.resource = resource;
			this.objectElement = objectElement;
			setId(objectElement.getAttribute("Id"));
		}
		@Override
		public Element createObjectReferenceElement(Document factory) throws TransformException {
			
			// Runs the configured transforms in order; if they leave no octets, a W3C
			// canonicalizer is added and applied, and it then also appears in the Reference built
			// below.
			TransformObject to = new TransformObject(objectElement);
			if (transforms!=null) {
				for (int i=0; i<transforms.size(); i++) {
					Transform trans = transforms.elementAt(i);
					trans.transform(to);
				}
			}
			byte[] data = to.getOctets();
			if (data==null) {
				Transform trans = new W3CCanonicalizer();
				addTransform(trans);
				trans.transform(to);
				data = to.getOctets();
			}		
			Element or = super.createObjectReferenceElement(factory);
			or.setAttribute("IDREF", id);
			createDigestValueElement(factory, or, data);
			return or;
		}
		@Override
		protected void writeObject(Writer writer) throws IOException {
			// NOTHING		
		}
	}
	
	static class EmbededDOMXML extends ObjectReference {
		Node resource;
		Element objectElement;
				
		/**
		 * Wraps a node or a whole document in a new dsig:Object element, which is built on first
		 * use and reused by later calls.
		 */
		public EmbededDOMXML(Node resource, String Id) {
			this.resource = resource;
			setId(Id);
			objectElement = null;
		}		
		
		public Element createObjectReferenceElement(Document factory) throws TransformException {
			if ( objectElement == null ) {
				Document factory4obj;
				if ( resource.getNodeType() == Node.DOCUMENT_NODE ) 
					factory4obj = (Document)resource;
				else
					factory4obj = resource.getOwnerDocument();
				// Created in the resource's own document so the resource can be appended without
				// importing; xmlns is set to empty so unprefixed content inside is in no
				// namespace.
				objectElement = factory4obj.createElement("dsig:Object");
				objectElement.setAttribute("xmlns:dsig"     , XSignature.XMLDSIG_NAMESPACE);
				objectElement.setAttribute("xmlns"          , "");
				objectElement.setAttribute("Id",id);
				if (type!=null) {
					objectElement.setAttribute("Type",type);
				}
				// A node that already has a parent is moved, not copied, into the new Object
				// element; for a whole document, its document element is.
				objectElement.appendChild(resource.getNodeType() == Node.DOCUMENT_NODE
						? ((Document) resource).getDocumentElement() : resource);
			}
			
			TransformObject to = new TransformObject(objectElement);
			if (transforms!=null) {
				for (int i=0; i<transforms.size(); i++) {
					Transform trans = transforms.elementAt(i);
					trans.transform(to);
				}
			}
			byte[] data = to.getOctets();
			if (data==null) {
				Transform trans = new W3CCanonicalizer();
				addTransform(trans);
				trans.transform(to);
				data = to.getOctets();
			}
			
			Element or = super.createObjectReferenceElement(factory);
			or.setAttribute("IDREF", id);
			createDigestValueElement(factory, or, data);
			return or;
		}

		@Override
		protected void writeObject(Writer writer) throws IOException {
			writer.write("  ");
			try {
				DOMUtil.write(writer, objectElement);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new IOException("XML serialization error: " + ex, ex);
			}
			writer.write("\n");			
		}
	}
	
	/**
	 * Digests the document element of a separate document named by URI; it has no Object to write.
	 */
	static class ExternalDOMXML extends ObjectReference {
		Document resource;

		public ExternalDOMXML(Document doc, String uri) {
			super(uri);
			resource = doc;
		}
		
		public Element createObjectReferenceElement(Document factory) throws TransformException {
			TransformObject to = new TransformObject(resource.getDocumentElement());
			if (transforms!=null) {
				for (int i=0; i<transforms.size(); i++) {
					Transform trans = transforms.elementAt(i);
					trans.transform(to);
				}
			}
			byte[] data = to.getOctets();
			if (data==null) {
				Transform trans = new W3CCanonicalizer();
				addTransform(trans);
				trans.transform(to);
				data = to.getOctets();
			}
			
			Element or = super.createObjectReferenceElement(factory);
			or.setAttribute("URI", uri);
			createDigestValueElement(factory, or, data);
			return or;
		}

		@Override
		protected void writeObject(Writer writer) throws IOException {
			throw new RuntimeException("Internal Error"); //it can't be
		}
	}
	
	/**
	 * The digest is computed once in the constructor from the stream, which is closed afterwards
	 * whether reading succeeded or not, so createObjectReferenceElement only copies the stored
	 * value.
	 */
	public static class File extends ObjectReference {
		byte[] digest;

		public File(InputStream is, String uri, DigestMethod digester) throws TransformException {
			super(uri);
			this.digester = digester;
			calcDigest(is);
		}

		private void calcDigest(InputStream is) throws TransformException {
			try {
				digester.reset();
				
				// Reads in 16384-byte chunks and passes only the i bytes actually read; a
				// 20000-byte stream feeds 16384 and then 3616.
				byte[] data = new byte[16384];
				try {
					int i;
					while((i=is.read(data))!=-1) {
						digester.write(data, 0, i);
					}
				} catch (IOException ex) {
					throw new TransformException("Can't read data from file:" + ex);
				}
				digest = digester.getDigest();
			} finally {
				try {
					is.close();
				} catch (IOException ex2) {
					
				}
			}
		}

		public Element createObjectReferenceElement(Document factory) throws TransformException {
			Element or = super.createObjectReferenceElement(factory);
			
			or.setAttribute("URI", uri);
			Element digestValue = factory.createElement("DigestValue");
			digestValue.setAttribute("Encoding", XSignature.XMLDSIG_BASE64);
			digestValue.appendChild(factory.createTextNode("\n        "+Base64.encode(digest)+"\n      "));
			or.appendChild(digestValue);
			or.appendChild(factory.createTextNode("\n    "));			
			return or;
		}
		@Override
		protected void writeObject(Writer writer) throws IOException {
			throw new RuntimeException("Impossible write object:Internal Error");
		}
	}

}
