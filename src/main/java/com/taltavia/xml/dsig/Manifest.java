/*
 * Represents a signed manifest in two directions. The constructor taking a root element parses an
 * existing Manifest and checks the digest of every internal Reference against the matching Object
 * element. The id constructor builds a new manifest from added ObjectReference instances. On the
 * parse path, mapObjectsById indexes Object elements and validates transforms, then each Reference
 * is resolved, checked through checkDigest and recorded in objectHash; URIs that are not fragments
 * go to ExtInf instead. On the build path, addObjectReference fills objects, setNodeFactory
 * supplies the document writeObject needs, and createObjectReferenceElement digests the built
 * Manifest element as a reference of its own.
 */
package com.taltavia.xml.dsig;

import com.taltavia.appmod.AppUtils;
import com.taltavia.dom.util.DOMUtil;
import com.taltavia.xml.dsig.transform.W3CCanonicalizer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.fentetec.web.xmlsig.attach.InputFileResolver;

public class Manifest extends ObjectReference {
	/**
	 * Cached Manifest element; once it is set, getManifestElement returns an imported deep copy
	 * instead of rebuilding, so references added afterwards do not appear in it.
	 */
	Element objectElement;
	/**
	 * Document that writeObject uses to build the Manifest element when none exists yet; it is set
	 * through setNodeFactory.
	 */
	Document factory;
	protected Element elData=null;
	protected Element manifestElement;
	/**
	 * Object elements of the parsed document keyed by their Id attribute; empty when the document
	 * has none.
	 */
	Map<String,Element> dsigObjects;
	
	/**
	 * Places whitespace text after each Reference so the serialized manifest is indented; the last
	 * separator is two spaces shorter so the closing tag lines up. With two references: Reference,
	 * newline plus four spaces, Reference, newline plus two spaces.
	 */
	public Element getManifestElement(Document doc) throws TransformException {
		if ( objectElement != null ) {
			return (Element) doc.importNode(objectElement, true);
		}
		Element tmp = doc.createElement("Manifest");
		tmp.setAttribute("Id",id);
		for (int i=0; i<objects.size(); i++) {
			ObjectReference ref = objects.elementAt(i);
			Element refElement = ref.createObjectReferenceElement(doc);
			tmp.appendChild(refElement);
			tmp.appendChild((i == objects.size() - 1) ? doc.createTextNode("\n  ") : doc.createTextNode("\n    "));
		}
		objectElement = tmp;
		return(objectElement);
	}
   
    private ExtInf extInf;
   
    private Logger syslog = LoggerFactory.getLogger(Manifest.class.getName());	
	/**
	 * Verified Object elements keyed by the raw IDREF or URI value, including any leading '#', so
	 * lookups must use the same form the Reference used.
	 */
	private Hashtable<String,Element> objectHash = new Hashtable();

	/**
	 * Throws IllegalArgumentException when the root or its Manifest child is missing, and
	 * SignatureException at the first reference that cannot be resolved or whose digest differs,
	 * so a constructed instance means every internal reference matched.
	 */
	public Manifest(Element documentRootElement, InputFileResolver fileResolver) throws SignatureException {
		if ( syslog.isDebugEnabled() ){
			syslog.debug("::Manifest <- el="+DOMUtil.toString(documentRootElement));
		}
		if ( documentRootElement == null ) 
			throw new IllegalArgumentException("::Manifest:No data");
		Element manifestElement = DOMUtil.getChildElement(documentRootElement, "Manifest");
		if ( manifestElement == null ) 
			throw new IllegalArgumentException("::Manifest:No Manifest element");
		this.id = manifestElement.getAttribute("Id");
		this.manifestElement=manifestElement;
		this.elData = documentRootElement;
		// Searches all descendants and uses the prefixed name only when no unprefixed Object
		// element exists; a document mixing both forms indexes just the unprefixed ones.
		NodeList objectsNodes = documentRootElement.getElementsByTagName("Object");
		if ( objectsNodes.getLength() == 0 )
			objectsNodes = documentRootElement.getElementsByTagName("dsig:Object");
		NodeList references =  manifestElement.getElementsByTagName("Reference");
		dsigObjects = mapObjectsById(objectsNodes, references);
		extInf = new ExtInf(fileResolver);
		for ( int i=0; i < references.getLength(); i++ ){
			Element ref = (Element)references.item(i);
			String rawRefId = ref.getAttribute("IDREF");
			// DOM returns an empty string for an absent attribute, so IDREF takes precedence and
			// URI is read only when IDREF is empty; a URI not starting with '#' is external and is
			// left to ExtInf rather than digested here.
			if( rawRefId == null || rawRefId.length() == 0 ) {
				rawRefId = ref.getAttribute("URI");
				if ( rawRefId != null && rawRefId.length() > 0 && !rawRefId.startsWith("#") ){ //external
					extInf.addReference(ref);
					continue;
				}
			}
			
			if ( rawRefId == null || rawRefId.length() == 0 )
				throw new SignatureException("Manifest's Reference contains no valid IDREF or URI");
			
			// Example: URI '#obj1' gives refId 'obj1'; the second lookup below covers Object
			// elements whose Id itself is written as '#obj1'.
			String refId = rawRefId.startsWith("#") ? rawRefId.substring(1) : rawRefId;

			Element dsigObjectElement = dsigObjects.get(refId);
			if ( dsigObjectElement == null ) {
				dsigObjectElement = dsigObjects.get("#"+refId);	
			}
			if ( dsigObjectElement == null ) 
				throw new SignatureException("Error verify manifest reference #"+refId+": Object not found.");
			
			byte[] manifestDigestValue;
			manifestDigestValue = Base64.decode(DOMUtil.getValue(ref, "DigestValue"));
			Element digestMethodElement = DOMUtil.getChildElement(ref, "DigestMethod");
			if ( digestMethodElement == null ){
				throw new SignatureException("No 'DigestMethod' in manifest's reference uri="+refId);
			}
			String digestAlgo =digestMethodElement.getAttribute("Algorithm");
			DigestMethod digester = DigestMethod.getInstance(digestAlgo);
			
			if(digester == null){
				throw new SignatureException("Unknown digest algorithm ["+digestAlgo+"] in manifest's reference #"+refId);
			}
			// The canonicalizer is chosen from the Object element, not from the Reference's
			// Transforms, which mapObjectsById only validates.
			Canonicalizer canonicalizer = CanonicalizeUtil.getCanonicalizer(dsigObjectElement);
			boolean digestOk = checkDigest( canonicalizer, digester, dsigObjectElement, manifestDigestValue);
			
			if(!digestOk)
				throw new SignatureException("Reference verification with Id='"+refId+"' failed. Detail: [Digest value not equal with expected digest value]");
			objectHash.put(rawRefId,dsigObjectElement);
		}
		syslog.debug("::Manifest ->.");
	}
	
	/**
	 * Canonicalizes the Object element, digests the bytes and compares them byte for byte with the
	 * expected value. On a mismatch with debug logging on, it logs both digests, the canonical
	 * bytes as hex and as UTF-8 text, and the source element.
	 */
	private boolean checkDigest(Canonicalizer canonicalizer, DigestMethod digester, 
			Element dsigObjectElement, byte[] manifestDigestValue) {
		byte[] canonic = CanonicalizeUtil.getCanonic(dsigObjectElement, canonicalizer);
		digester.write(canonic);
		byte[] calculatedDigestValue = digester.getDigest();
		if ( Arrays.equals(manifestDigestValue, calculatedDigestValue) )
			return true;
		if (syslog.isDebugEnabled()) 
			try {
			syslog.debug("Calculated Digest value not equal with expected digest value. Calculated algo: "+digester.algo+", cannon: "+canonicalizer.getURI()+"\n"
					+"manifest:   "+AppUtils.toHexString(manifestDigestValue).toUpperCase()+"\n"
					+"calculated: "+AppUtils.toHexString(calculatedDigestValue).toUpperCase()+"\n"
					+"canonic:    "+AppUtils.toHexString(canonic).toUpperCase()+"\n"
					+"canonic(s): "+new String(canonic,"utf-8")+"\n"
					+"source:     "+DOMUtil.toString(dsigObjectElement)
					);
			} catch (UnsupportedEncodingException e) {
				//ignored
			}
		return false;
		
	}

	public Element getParsedManifestElement() {
		return manifestElement;
	}
	
	public Map<String,Element> getParsedDsigObjects() {
		return dsigObjects;
	}

	/**
	 * Indexes Object elements by Id, where a later element with the same Id replaces an earlier
	 * one. It then checks every Transform algorithm: zlib is accepted except on '#' URIs, the 1999
	 * canonicalization draft is accepted, and anything else throws. With no Object elements, the
	 * empty map is returned before any transform is checked.
	 */
	private Map<String,Element> mapObjectsById(NodeList dsigObjectNodes, NodeList refList) throws SignatureException{
		if (dsigObjectNodes.getLength() == 0) 
			return Collections.emptyMap();
		HashMap<String,Element> objectsById = new HashMap<String,Element>(dsigObjectNodes.getLength());
		for ( int i = 0; i<dsigObjectNodes.getLength();i++){
			Element e = (Element)dsigObjectNodes.item(i);
			String id = e.getAttribute("Id");
			objectsById.put(id, e);
		}
		
		for (int i=0; i<refList.getLength(); i++) {
				Element ref = (Element) refList.item(i);
				String refUri = ref.getAttribute("URI");
				Element transformsElement = DOMUtil.getChildElement(ref, "Transforms");
				if ( transformsElement == null ) 
					continue;
				NodeList transList = transformsElement.getElementsByTagName("Transform");
				for ( int j = 0; j<transList.getLength(); j++ ){
					String transformAlgorithm = ((Element) transList.item(j)).getAttribute("Algorithm");
					if ("http://www.ftc.ru/xmldsig#zlib".equals(transformAlgorithm)) {
						if( refUri != null && refUri.startsWith("#"))
							throw new SignatureException("Transform algorithm:"+transformAlgorithm+" is not supported. uri="+refUri);
					} else if ("http://www.w3.org/TR/1999/WD-xml-c14n-19991115".equals(transformAlgorithm)) {
						//okay
					} else {
						throw new SignatureException("Invalid transform:"+transformAlgorithm+". uri="+refUri);					
					}
				}
		}
		return objectsById;
	}	
	
	protected Vector<ObjectReference> objects;
	
	public Manifest(String id) {
		this.id = id;
		uri = "";
	}
	
	public void addObjectReference(ObjectReference obj) {
		if (obj==null) 
			throw new NullPointerException("addObjectReference(NULL)");
		
		if (objects==null) 
			objects = new Vector<ObjectReference>();

		objects.addElement(obj);
	}
	
	/**
	 * Writes each internal reference's own Object first and the Manifest element after them;
	 * external references add nothing here. Throws when no references were added.
	 */
	@Override
	protected void writeObject(Writer writer) throws IOException {
		if(objectElement == null){
			try {
				objectElement = getManifestElement(factory);
			} catch (TransformException ex) {
				throw new RuntimeException("Manifest::writeObject:Can't create element:"+ex,ex);
			}
		}
		if (objects==null || objects.size()==0) {
			throw new RuntimeException("No Reference instances");
		}
		for (int i=0; i<objects.size(); i++) {
			ObjectReference ref = objects.elementAt(i);			
			if (! ref.isExternal()) {
				ref.writeObject(writer);	
			} 
		} 
		writer.write("  ");
		try {
			DOMUtil.write(writer, objectElement);
		} catch (Exception ex) {
			syslog.error("XML serialization error",ex);
			throw new IOException("XML serialization error: " + ex, ex);
		}
		writer.write("\n");
	}
	
	
	/**
	 * Digests the Manifest element after its transforms run. If they yield no octets, a W3C
	 * canonicalizer is appended to the list and applied, so it also appears in the Transforms
	 * element the superclass builds next; the Reference points to the manifest by IDREF.
	 */
	@Override
	protected Element createObjectReferenceElement(Document factory) throws TransformException {
		objectElement = getManifestElement(factory);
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
		or.setAttribute("IDREF", this.id);
		createDigestValueElement(factory, or, data);
		return or;
	}
	
	public void setNodeFactory(Document factory) {
		this.factory = factory;
	}
	
	public void write(Writer writer) throws IOException{
		writeObject(writer);
	}

	public ExtInf getExtInf(){
		return extInf;
	}
	
   public Hashtable getObjectHash(){
      return objectHash;
   }
   
   public Vector getObjects(){
	   return objects;
   }
   

}
