/*
 * Builds signature reference elements whose DigestValue is computed from one of four sources: raw
 * bytes (General), a DOM node wrapped in a new Object element (EmbededDOMXML), the first Body
 * element of a document (ExternalDOMXML), or an input stream (File). Each subclass feeds its bytes
 * into the DigestMethod set through setDigestMethod and attaches the result under the element
 * returned by the superclass's createObjectReferenceElement. A non-null uri marks a reference as
 * external, which changes both the URI attribute and what gets digested. A parent reference
 * collects child references with addObjectReference and serializes their Object content in
 * insertion order through writeObjectElement.
 */
package com.taltavia.xml.dsig;

import com.taltavia.dom.util.DOMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class CustomObjectReference extends ObjectReference {
	/**
	 * Passing a uri makes the reference external; the id stays null until setId is called.
	 */
	protected CustomObjectReference(String uri) {
		this.uri = uri;
		this.id = null;
	}
	
	protected CustomObjectReference() {
		this.uri = null;
		this.id = null;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public boolean isExternal() {
		return uri != null;
	}
	
	/**
	 * The list is created on first use, and the DOM subclasses run the transforms in the order
	 * they were added.
	 */
	public void addTransform(Transform transformer) {
		if(transforms == null)
			transforms = new Vector();
		transforms.addElement(transformer);
	}
	
	public void setDigestMethod(DigestMethod digester) {
		this.digester = digester;
	}
	
	protected DigestMethod getDigestMethod() {
		return this.digester;
	}

	/**
	 * Child references whose Object content writeObjectElement writes, in the order they were
	 * added.
	 */
	Vector objects = new Vector();
	
	public void addObjectReference(CustomObjectReference obj) {
		objects.add(obj);
	}

	/**
	 * Throws when no child was added; a File child, or a General child built with a uri, throws
	 * from its own writeObject.
	 */
	public void writeObjectElement(Writer writer) throws IOException {
		if(objects == null || objects.size() == 0)
			throw new RuntimeException("No Reference instances");
		
		for(int i = 0; i < objects.size(); i++) {
			ObjectReference ref = (ObjectReference)objects.elementAt(i);
			ref.writeObject(writer);
		}
		writer.write("\n");
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Used by the DOM subclasses only when the configured transforms leave no octets, so it must
	 * be non-null in that case.
	 */
	Transform defaultTransformer;
	public void setDefaultTransformer(Transform transform) {
		this.defaultTransformer = transform;
	}
	
	/**
	 * Becomes the value of xmlns:dsig on the Object element that EmbededDOMXML builds.
	 */
	String defaultxmldsigNamespace;
	public void setDefaultXmldsigNamespace(String xmldsig) {
		this.defaultxmldsigNamespace = xmldsig;
	}

	static class General extends CustomObjectReference {
		byte[] data;
		
		public General(byte[] data, String uri) {
			super(uri);
			this.data = data;
		}

		public General(byte[] data) {
			this.data = data;
		}
		
		/**
		 * An internal reference points at "#" + id and digests the exact Object text from
		 * writeObject0; an external one points at uri and digests the raw data bytes.
		 */
		public Element createObjectReferenceElement(Document factory) throws TransformException {
			Element or = super.createObjectReferenceElement(factory);

			if(isExternal())
				or.setAttribute("URI", uri);
			else 
				or.setAttribute("URI", "#" + id);

			Element digestValue = factory.createElement("DigestValue");
			digestValue.setAttribute("Encoding", XSignature.XMLDSIG_BASE64);

			// Clears any bytes left in the digester by an earlier use, so only this reference's
			// bytes are hashed.
			digester.reset();
			
			byte[] digest;
			if(isExternal()) {
				digester.write(data);
				digest = digester.getDigest();
			} else {
				try {
					// The writer encodes straight into the digester, and close flushes chars the
					// encoder still holds; without it getDigest would miss the tail of the text.
					Writer wr = new OutputStreamWriter(digester, "UTF8");
					writeObject0(wr);
					wr.close();
				} catch (UnsupportedEncodingException uee) {
					throw new RuntimeException("`UTF8' is not supported.");
				} catch (IOException ioe) {
				}
				
				digest = digester.getDigest();
			}

			digestValue.appendChild(factory.createTextNode("\n        " + Base64.encode(digest) + "\n      "));
			or.appendChild(digestValue);
			or.appendChild(factory.createTextNode("\n    "));

			return or;
		}
		
		/**
		 * With id "obj1" and no type, this writes "<Object Encoding='" + the encoding URI + "'
		 * Id='obj1'>", a newline, four spaces, the Base64 data, then a newline and "  </Object>".
		 */
		private void writeObject0(Writer writer) throws IOException {
			writer.write("<Object Encoding='");
			writer.write(XSignature.XMLDSIG_BASE64);
			writer.write("' Id='");
			writer.write(id);
			writer.write("'");
			if(type != null) {
				writer.write(" Type='");
				writer.write(type);
				writer.write("'");
			}
				
			writer.write(">\n    ");
			Base64.encode(data, 0, data.length, writer);
			writer.write("\n  </Object>");
		}

		/**
		 * The two leading spaces and the trailing newline are written outside writeObject0, so
		 * they are not covered by the digest computed in createObjectReferenceElement.
		 */
		protected void writeObject(Writer writer) throws IOException {
			if(isExternal())
				throw new RuntimeException("Internal Error");
			
			writer.write("  ");
			writeObject0(writer);
			writer.write("\n");
		}
	}
	static class EmbededDOMXML extends CustomObjectReference {
		Node resource;
		Element objectElement;
		public EmbededDOMXML(Node node, String id) {
			resource = node;
			setId(id);
			objectElement = null;
		}
		public Element createObjectReferenceElement(Document factory) throws TransformException {
			Document factory4obj;

			// The Object element is built once and reused on later calls, in the document that
			// owns the resource (or in the resource itself when it is a Document); appendChild
			// moves the resource out of any former parent.
			if(objectElement == null) {
				if(resource.getNodeType() == Node.DOCUMENT_NODE) {
					factory4obj = (Document) resource;
				} else {
					factory4obj = resource.getOwnerDocument();
				}
				objectElement = factory4obj.createElement("dsig:Object");
				objectElement.setAttribute("xmlns:dsig", defaultxmldsigNamespace);
				// Clears the default namespace for the wrapped content.
				objectElement.setAttribute("xmlns", "");
				objectElement.setAttribute("Id", id);
				if(type != null)
					objectElement.setAttribute("Type", type);
				objectElement.appendChild(resource);
			}
			
			// Each transform is applied in turn to the same TransformObject.
			TransformObject to = new TransformObject(objectElement);
			if(transforms != null) {
				for(int i = 0; i < transforms.size(); i++) {
					Transform trans = transforms.elementAt(i);
					trans.transform(to);
				}
			}
			byte[] data = to.getOctets();
			// If the configured transforms yield no octets, defaultTransformer must be set. It is
			// run and also appended to transforms, so later calls run it in the loop above.
			if(data == null) {
				Transform trans = defaultTransformer;
				addTransform(trans);
				trans.transform(to);
				data = to.getOctets();
			}
				
			Element or = super.createObjectReferenceElement(factory);
			or.setAttribute("URI", "#" + id);

			createDigestValueElement(factory, or, data);

			return or;
		}
		/**
		 * Serializes the cached Object element, which exists only after
		 * createObjectReferenceElement has run; serializer failures are rethrown as IOException
		 * with the cause attached.
		 */
		protected void writeObject(Writer writer) throws IOException {
			writer.write("  ");
			try {
				DOMUtil.write(writer, objectElement);
			} catch(Exception ex) {
				ex.printStackTrace();
				throw new IOException("XML serialization error: " + ex, ex);
			}
			writer.write("\n");
		}
	}
	
	static class ExternalDOMXML extends CustomObjectReference {
		Document resource;
		Element objectElement;
		
		public ExternalDOMXML(Document doc, String uri) {
			super(uri);
			resource = doc;
		}
		
		public Element createObjectReferenceElement(Document factory) throws TransformException {
			if(objectElement == null) {
				Document factory4obj;
				if(resource.getNodeType() == Node.DOCUMENT_NODE) {
					factory4obj = resource;
				} else {
					factory4obj = resource.getOwnerDocument();
				}
				// Takes the first element whose local name is Body, in any namespace; it stays
				// null if the document has none.
				objectElement = (Element)factory4obj.getElementsByTagNameNS("*", "Body").item(0);
			}
				
			TransformObject to = new TransformObject(objectElement);
			if(transforms != null) {
				for(int i = 0; i < transforms.size(); i++) {
					Transform trans = transforms.elementAt(i);
					trans.transform(to);
				}
			}

			byte[] data = to.getOctets();
			if(data == null) {
				Transform trans = defaultTransformer;
				addTransform(trans);
				trans.transform(to);
				data = to.getOctets();
			}
			Element or = super.createObjectReferenceElement(factory);
			// The fragment is built from uri, not id.
			or.setAttribute("URI", "#" + uri);			

			createDigestValueElement(factory, or, data);

			return or;
			
		}
		
		/**
		 * Unlike EmbededDOMXML, no trailing newline is written.
		 */
		protected void writeObject(Writer writer) throws IOException {
			writer.write("  ");
			try {
				DOMUtil.write(writer, objectElement);
			} catch(Exception ex) {
				ex.printStackTrace();
				throw new IOException("XML serialization error: " + ex, ex);
			}
		}
	}

	/**
	 * Digests an input stream; the constructor always sets a uri, so the reference is external.
	 */
	public static class File extends CustomObjectReference {
		InputStream fis;
		
		public File(InputStream is, String uri) {
			super(uri);
			fis = is;
		}

		public Element createObjectReferenceElement(Document factory) throws TransformException {
			Element or = super.createObjectReferenceElement(factory);

			or.setAttribute("URI", uri);
			
			Element digestValue = factory.createElement("DigestValue");
			digestValue.setAttribute("Encoding", XSignature.XMLDSIG_BASE64);

			digester.reset();
			// The stream is read into a 16 KiB buffer until it reports end of stream; a 40000-byte
			// stream needs at least three reads (16384, 16384, 7232), fewer bytes per read only
			// adding reads.
			int i = 0;
			byte[]data = new byte[1024 * 16];
			try {
				while((i = fis.read(data)) != -1) {
					digester.write(data, 0, i);
				}
			} catch(IOException ex) {
				throw new TransformException("Can't read data from file:" + ex);
			}
			byte[] digest = digester.getDigest();

			digestValue.appendChild(factory.createTextNode("\n        " + Base64.encode(digest) + "\n      "));
			or.appendChild(digestValue);
			or.appendChild(factory.createTextNode("\n    "));

			return or;
		}
		
		/**
		 * A stream reference has no Object content to write.
		 */
		protected void writeObject(Writer writer) throws IOException {
			throw new RuntimeException("Impossible write object:Internal Error");
		}
	}
}
