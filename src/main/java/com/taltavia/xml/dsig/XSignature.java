package com.taltavia.xml.dsig;

import com.taltavia.appmod.AppUtils;
import com.taltavia.dom.util.ToXMLVisitor;
import com.taltavia.dom.util.TreeTraversal;

import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.fentetec.web.xmlsig.safetouch.SafeTouchCanonicalizer;

/**
 * <p>
 * For a sign using that class you need to create all the signature infos (DigestMethod,
 * Canonicalization, SignatureMethod....) and the signature itself.
 * As nodeFactory, use a org.w3c.dom.Document.
 * You can call more than one times sign() method for a unique signature object.
 * </p>
 *
 */
public class XSignature {
    // хранить имя класса
    private Logger syslog = LoggerFactory.getLogger(XSignature.class.getName());

    public static final String XMLDSIG_NAMESPACE = "http://www.w3.org/2000/01/xmldsig/";
    public static final String XMLDSIG_NAMESPACE_KPK_PATCH = "http://www.w3.org/2000/01/xmldsig";
    public static final String XMLDSIG_BASE64 = "http://www.w3.org/2000/01/xmldsig/base64";
    public static final String XMLDSIG_NAMESPACE_200104 = "http://www.w3.org/2001/04/";
    private String nameSpace = null;

    /**
     * Static and shared by every instance; only the keys matter, since every value put is null.
     * Any namespace registered by any instance stays registered for the life of the class.
     */
    protected static HashMap<String, Object> registeredNameSpaces = new HashMap<>(4);

    protected DigestMethod defaultDigester;
    protected Canonicalizer c11r;
    protected SignatureMethod signatureMethod;
    protected KeyInfoGenerator keyGen;
    protected Document factory;

    protected Vector<ObjectReference> objects;

    public XSignature() {
        this(XMLDSIG_NAMESPACE);
    }

    /**
     * Throws IllegalArgumentException on a null or empty namespace. Registers it together with the
     * KPK_PATCH form, so isXmldsig accepts both that form and the given one.
     */
    public XSignature(String xmldsigNamespace) {

        if (xmldsigNamespace == null || xmldsigNamespace.length() == 0) {
            syslog.warn("::XSignature: xmldsig namespace can't be null or empty");
            throw new IllegalArgumentException("XSignature:xmldsig namespace can't be null or empty");
        }
        nameSpace = xmldsigNamespace;
        if (!registeredNameSpaces.containsKey(xmldsigNamespace)) {
            registeredNameSpaces.put(xmldsigNamespace, null);
        }

        if (!registeredNameSpaces.containsKey(XMLDSIG_NAMESPACE_KPK_PATCH)) {
            registeredNameSpaces.put(XMLDSIG_NAMESPACE_KPK_PATCH, null);
        }
    }

    public String getNameSpace() {
        return nameSpace;
    }

    /**
     * @param ns
     * @throws IllegalArgumentException if the namespace is null or empty
     */
    public void setNameSpace(String ns) {
        if (ns == null || ns.length() == 0) {
            syslog.warn("::XSignature: xmldsig namespace can't be null or empty");
            throw new IllegalArgumentException("XSignature:xmldsig namespace can't be null or empty");
        }
        nameSpace = ns;
        if (!registeredNameSpaces.containsKey(nameSpace)) {
            registeredNameSpaces.put(nameSpace, null);
        }
    }

    /**
     * True for any namespace ever registered through a constructor or setNameSpace on any
     * instance; null is always false.
     */
    public static boolean isXmldsig(String nsuri) {
        return(nsuri != null && registeredNameSpaces.containsKey(nsuri));
    }

    /**
     * Escapes only what character data needs; quotes pass through. CR is written as &#xD; because
     * XML parsers turn a literal CR into LF on reading. A null string throws NullPointerException.
     */
    static void writeEscapedCharData(Writer writer, String string) throws IOException {
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            if ('<' == ch) {
                writer.write("&lt;");
            } else if ('&' == ch) {
                writer.write("&amp;");
            } else if ('>' == ch) {
                writer.write("&gt;");
            } else if ('\r' == ch) {
                writer.write("&#xD;");
            } else {
                writer.write(ch);
            }
        }
    }

    /**
     * Sets the default digest method used for objects data representation.
     *
     * @param digester
     */
    public void setDefaultDigestMethod(DigestMethod digester) {
        defaultDigester = digester;
    }

    /**
     * Create object reference with content contained in byte array.
     *
     * @param data
     * @param uri
     */
    public ObjectReference createObjectReference(byte[] data, String uri) {
        // The current default digester is set on the reference now, so a later
        // setDefaultDigestMethod does not change references already created.
        ObjectReference or = new ObjectReference.General(data, uri);
        or.setDigestMethod(defaultDigester);
        return(or);
    }

    /**
     * Create object reference given DOMXML format (embeded or external).
     *
     * @param embeded - if true, creates an embeded reference, else, a external
     *                reference
     * @param node    - the node containing the DOMXML
     * @param name    - the uri of the object
     */
    public ObjectReference createObjectReference(boolean embeded, Node node, String name) {
        ObjectReference or = null;
        if (embeded) {
            // Only the embedded name is URL-decoded; the external name is kept as given. The
            // external branch needs node to be a Document or the cast throws ClassCastException.
            or = new ObjectReference.EmbededDOMXML(node, URLDecoder.decode(name, StandardCharsets.UTF_8));
            or.setDigestMethod(defaultDigester);
        } else {
            or = new ObjectReference.ExternalDOMXML((Document) node, name);
            or.setDigestMethod(defaultDigester);
        }
        return(or);
    }

    /**
     * @param node
     * @param objectElement
     * @return the new object reference.
     */
    public ObjectReference createObjectReference(Node node, Element objectElement) {
        ObjectReference or = new ObjectReference.EmbededReferenceDOMXML(node, objectElement);
        or.setDigestMethod(defaultDigester);
        return(or);
    }

    /**
     * @param obj Object reference to add.
     */
    public void addObjectReference(ObjectReference obj) {
        // Null is rejected here, so later loops over objects never meet a null entry. The list is
        // created on first add.
        if (obj == null) {
            throw new NullPointerException();
        }
        if (objects == null) {
            objects = new Vector<>();
        }
        objects.addElement(obj);
    }

    /**
     * Removes all object references.
     */
    public void removeAllObjectReferences() {
        // Leaves an empty list, which sign() treats the same as no list: it throws "No Reference
        // instances".
        if (objects != null) {
            objects.removeAllElements();
        }
    }

    /**
     * @param c11r
     */
    public void setCanonicalizer(Canonicalizer c11r) {
        this.c11r = c11r;
    }

    /**
     * @param sigMethod
     */
    public void setSignatureMethod(SignatureMethod sigMethod) {
        signatureMethod = sigMethod;
    }

    /**
     * @param keyGen
     */
    public void setKeyInfoGenerator(KeyInfoGenerator keyGen) {
        this.keyGen = keyGen;
    }

    /**
     * Remove key info generator. Disable KeyInfo element in final signed
     * document.
     */
    public void removeKeyInfoGenerator() {
        keyGen = null;
    }

    /**
     * Sets the document used to create nodes.
     *
     * @param doc
     */

    public void setNodeFactory(Document doc) {
        factory = doc;
    }

    /**
     * The Signature parent carries nameSpace, as the Signature start tag that writeSignatureXml
     * writes does. Only its SignedInfo child is used.
     */
    protected Element createSignedInfo() {
        Element signature = factory.createElement("Signature");
        signature.setAttribute("xmlns", nameSpace);

        Element signedInfo = factory.createElement("SignedInfo");
        signature.appendChild(signedInfo);
        return(signedInfo);
    }

    /**
     * @return SignedInfo element
     * @throws TransformException
     */
    private Element createSignedInfoElement() throws TransformException {
        Element signedInfo = createSignedInfo();


        // These whitespace nodes belong to SignedInfo, so they are part of the canonical bytes
        // that get signed as well as of the output. Children are indented four spaces; changing
        // this changes the signature value.
        signedInfo.appendChild(factory.createTextNode("\n    "));

        // Add info about canonicalization method ...


        Element c14nMethod = factory.createElement("CanonicalizationMethod");
        if (c11r == null) {
            throw new RuntimeException(
                    "You must specify a CanonicalizationMethod in this implementation.");
        }
        c14nMethod.setAttribute("Algorithm", c11r.getURI());

        // Each aux parameter becomes an extra attribute on CanonicalizationMethod and so is
        // covered by the signature.
        Map<String, String> auxParameters = c11r.getAuxParameters();
        if (auxParameters != null) {
            for (String name : auxParameters.keySet()) {
                c14nMethod.setAttribute(name, auxParameters.get(name));
            }
        }

        signedInfo.appendChild(c14nMethod);

        signedInfo.appendChild(factory.createTextNode("\n    "));

        // Add info about signature method ...


        Element signatureMethodElement = factory.createElement("SignatureMethod");
        if (signatureMethod == null) {
            throw new RuntimeException("You must specify a SignatureMethod.");
        }
        signatureMethodElement.setAttribute("Algorithm", signatureMethod.getURI());
        signedInfo.appendChild(signatureMethodElement);

        signedInfo.appendChild(factory.createTextNode("\n    "));

        // Add info about objects (documents) ...


        if (objects == null || objects.size() == 0) {
            throw new RuntimeException("No Reference instances");
        }


        for (int i = 0; i < objects.size(); i++) {
            ObjectReference ref = objects.elementAt(i);
            Element refElement = ref.createObjectReferenceElement(factory);
            signedInfo.appendChild(refElement);

            // After the last reference the indent drops to two spaces, so the closing SignedInfo
            // tag lines up under the Signature indent.
            signedInfo.appendChild(i == objects.size() - 1 ? factory.createTextNode("\n  ") : factory.createTextNode("\n    "));
        }

        return(signedInfo);
    }

    /**
     * Write "familiar" signature XML, and Value.
     *
     * @param pkey              - private key
     * @param writer            - stream to write to
     * @param canonicSignedInfo - canonical data
     * @param signedInfo        - SignedInfo element to write
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws IOException
     */
    private void writeSignatureXml(PrivateKey pkey, Writer writer, byte[] canonicSignedInfo, Element signedInfo) throws InvalidKeyException, SignatureException, IOException {
        if (syslog.isDebugEnabled()) {
            syslog.debug("sign:Canonical data = ["+ new String (canonicSignedInfo) + "]");
        }
        // The signature is computed before anything is written, so a key or signing failure leaves
        // the writer untouched.
        signatureMethod.initSign(pkey);
        signatureMethod.update(canonicSignedInfo);
        byte[] signatureValue = signatureMethod.sign();
        if (syslog.isTraceEnabled()) {
            syslog.trace("createSignature:\n" +
                    "Canonic signed info (document) = " + AppUtils.toHexString(canonicSignedInfo).toUpperCase() + "\n" +
                    "Signature value (calculated)   = " + AppUtils.toHexString(signatureValue).toUpperCase());
        }

        writer.write("<Signature xmlns=\"");
        writer.write(nameSpace);
        writer.write("\">\n  ");

        // Write signedInfo ....

        try {
            // Only IOException propagates from writing SignedInfo; other exceptions are printed
            // and the rest of the Signature is still written.
            TreeTraversal tt = new TreeTraversal(new ToXMLVisitor(writer));
            tt.traverse(signedInfo);
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        writer.write('\n');
        writer.write("  <SignatureValue>\n    ");
        Base64.encode(signatureValue, 0, signatureValue.length, writer);
        writer.write("\n  </SignatureValue>\n");

        // Write out key info if any ...

        if (keyGen != null) {
            keyGen.write(writer);
        }

        // Write out objects if any ...


        for (int i = 0; i < objects.size(); i++) {
            ObjectReference ref = objects.elementAt(i);
            if (!ref.isExternal()) {
                ref.writeObject(writer);
            }
        }

        writer.write("</Signature>\n");
    }

    /**
     * Sign data. Write the signature in the writer.
     *
     * @param pkey
     * @param writer
     * @throws IOException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws TransformException
     */
    public synchronized void sign(PrivateKey pkey, Writer writer) throws IOException, InvalidKeyException, SignatureException, TransformException {
        // Synchronized because it reads the mutable configuration and the reference list, which
        // setters and add/remove can change between calls.
        Element signedInfo = createSignedInfoElement();

        // SafeTouch needs the element with the signed data, which this version doesn't get.
        if (c11r instanceof SafeTouchCanonicalizer) {
            throw new SignatureException("sign() method version incompatible with SafeTouch");
        }

        byte[] canonicSignedInfo = CanonicalizeUtil.getCanonic(signedInfo, c11r);
        writeSignatureXml(pkey, writer, canonicSignedInfo, signedInfo);
    }

    /**
     * Sign data. Write the signature in the writer.
     *
     * @param mainDataElement - element, which contain signable data
     * @param pkey            - private key
     * @param writer          - writer object
     * @throws IOException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws TransformException
     */
    public synchronized void sign(Element mainDataElement, PrivateKey pkey, Writer writer) throws IOException, InvalidKeyException, SignatureException, TransformException {
        Element signedInfo = createSignedInfoElement();
        byte[] canonicSignedInfo = CanonicalizeUtil.getCanonic(signedInfo, c11r);

        // SafeTouch signs a TLV built from the signed data and the canonical SignedInfo.

        if (c11r instanceof SafeTouchCanonicalizer) {
            SafeTouchCanonicalizer safeTouch = (SafeTouchCanonicalizer) c11r;
            canonicSignedInfo = safeTouch.buildTLV(mainDataElement, canonicSignedInfo);
        }
        writeSignatureXml(pkey, writer, canonicSignedInfo, signedInfo);
    }
}
