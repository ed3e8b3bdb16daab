/*
 * Verifies an XML Signature held in a DOM tree and keeps the results of each call for the getters.
 * verify walks the Signature's children. processSignedInfo picks the canonicalizer and signature
 * method and turns each Reference into an ObjectValidity through processObjectReference.
 * processKeyInfo resolves the public key and certificate, and Object elements are indexed by their
 * Id. The SignedInfo bytes are then checked against SignatureValue in verifySignedInfo, and every
 * reference is verified against objectHash; the getters only mean something after verify has run.
 */
package com.taltavia.xml.dsig;

import com.taltavia.appmod.X509Signer;
import com.taltavia.dom.util.DOMUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for a simple XML Signature verifier.
 */
public class VerifyDOM implements Verify {

    private static Logger syslog = LoggerFactory.getLogger(VerifyDOM.class);

    /**
     * Combined result of the last verify: true only when SignedInfo verified and every reference
     * verified. It is reset to false at the start of each verify, so a call that throws before the
     * reference loop leaves it false.
     */
    boolean allValid;
    /**
     * Result of checking SignatureValue over the canonical SignedInfo; stays false until
     * verifySignedInfo returns.
     */
    boolean signedInfoIsValid;
    /**
     * Set by processKeyInfo from the last key resolver or from the SKS branch; reset to null by
     * each verify.
     */
    private Certificate certificate;
    /**
     * Gains one signer per verify whose certificate is an X509Certificate. verify never clears it,
     * so repeated calls append unless setSigners replaces the list.
     */
    private Vector<X509Signer> signers = new Vector<X509Signer>();

    /**
     * One ObjectValidity per Reference in SignedInfo order, so index i in the getters is the i-th
     * Reference; null before the first verify.
     */
    Vector objects;
    /**
     * canonicalizer and signatureMethod come from the Algorithm attributes in SignedInfo. verify
     * does not reset them, so a value from an earlier call stays if a later SignedInfo lacks that
     * element.
     */
    Canonicalizer canonicalizer;
    SignatureMethod signatureMethod;
    /**
     * Maps each Object element's Id attribute to the element; passed to every
     * ObjectValidity.verify so local references can be looked up.
     */
    public Hashtable objectHash;

    /**
     * Key used by verifySignedInfo; processKeyInfo does nothing once it is non-null.
     */
    PublicKey publicKey = null;

    /**
     * Verifies the signature.
     */
    @Override
    public boolean isValid() {
        return allValid;
    }

    /**
     * Verifies the SignedInfo element.
     */
    @Override
    public boolean getSignedInfoValidity() {
        return signedInfoIsValid;
    }

    /**
     * Gets the number of Reference elements.
     */
    @Override
    public int getNumberOfObjects() {
        // Returns 0 before the first verify instead of failing.
        return objects == null ? 0 : objects.size();
    }

    /**
     * Gets the validity of the specified Reference elements.
     * @param objIndex Number of the Reference element.
     */
    @Override
    public boolean getObjectValidity(int objIndex) {
        // Precondition for this getter and the ones below: verify has run and objIndex lies in 0
        // to getNumberOfObjects() - 1; otherwise the Vector lookup throws.
        return ((ObjectValidity) objects.elementAt(objIndex)).valid;
    }

    /**
     * Gets the error message of the specified Reference.
     * @param objIndex Number of the Reference element.
     */
    @Override
    public String getObjectMessage(int objIndex) {
        return ((ObjectValidity) objects.elementAt(objIndex)).error;
    }

    /**
     * Gets the location type of the specified Reference.
     * @param objIndex Number of the Reference element.
     */
    @Override
    public int getObjectLocationType(int objIndex) {
        return ((ObjectValidity) objects.elementAt(objIndex)).locationType;
    }

    /**
     * Gets the location of the specified Reference.
     * @param objIndex Number of the Reference element.
     */
    @Override
    public String getObjectLocation(int objIndex) {
        return ((ObjectValidity) objects.elementAt(objIndex)).location;
    }

    /**
     * Gets the type of the specified Reference.
     * @param objIndex Number of the Reference element.
     */
    @Override
    public String getObjectType(int objIndex) {
        return ((ObjectValidity) objects.elementAt(objIndex)).type;
    }

    /**
     * Verifies the signature.
     * @param signature DOM Document Element.
     */
    public void verify(Element signature) throws SignatureVerifyException {
        // Reuse or create the collections so the getters never see entries left from a previous
        // call.
        if (objects == null) {
            objects = new Vector();
        } else {
            objects.removeAllElements();
        }

        if (objectHash == null) {
            objectHash = new Hashtable();
        } else {
            objectHash.clear();
        }

        // Results are reset first so that a failure anywhere below leaves the instance reporting
        // invalid.
        allValid = false;
        signedInfoIsValid = false;
        publicKey = null;
        certificate = null;
        // Collects SignatureProperty data from Object elements during the walk; it is kept only if
        // an X.509 certificate is found.
        X509Signer signer = new X509Signer();

        Element signedInfoNode = null;
        byte[] signatureValue = null;
        Element keyInfoNode = null;
        Element el = null;
        Node ch = null;
        String local = null;
        String ns = null;

        // getElementsByTagName matches descendants by qualified tag name, so only an unprefixed
        // Signature below the argument is found. If one exists, the first in document order is
        // verified; otherwise the argument itself is taken as the Signature.
        NodeList nl = signature.getElementsByTagName("Signature");

        if (nl.getLength() != 0) {
            signature = (Element) nl.item(0);
        }

        // Children are handled in document order; only elements in the XML Signature namespace
        // count, and unknown local names are ignored.
        for (ch = DOMUtil.getFirstChild2(signature); ch != null; ch = DOMUtil.getNextSibling2(ch)) {
            if (ch.getNodeType() == Node.ELEMENT_NODE) {
                el = (Element) ch;
                local = DOMUtil.getLocalPart(el);
                ns = DOMUtil.getNamespace(el);

                if (XSignature.isXmldsig(ns)) {
                    syslog.trace("local=" + local);
                    if ("SignedInfo".equals(local)) {
                        signedInfoNode = el;
                        // Fills canonicalizer, signatureMethod and objects before the checks after
                        // the loop use them.
                        processSignedInfo(el);
                    } else if ("SignatureValue".equals(local)) {
                        // Base64-decoded; a later SignatureValue element would replace an earlier
                        // one.
                        signatureValue = Base64.decode(DOMUtil.getStringValue(el));
                        if (syslog.isDebugEnabled()) {
                            syslog.debug("verify:signatureValue length = " + signatureValue.length + " byte(s)");
                        }
                        if (syslog.isDebugEnabled()) {
                            // BigInteger reads the bytes as signed two's complement, so the logged
                            // hex drops leading zero bytes and starts with a minus sign when the
                            // first byte is 0x80 or higher.
                            syslog.debug("signatureValue data = [" + new BigInteger(signatureValue).toString(16) + "]");
                        }
                    } else if ("KeyInfo".equals(local)) {
                        keyInfoNode = el;
                        try {
                            processKeyInfo(el);
                        } catch(CertificateException ce) {
                            // Only the message is carried over; the original exception is not
                            // attached as a cause.
                            throw new SignatureVerifyException(ce.getMessage());
                        }
                    } else if ("Object".equals(local)) {
                        String id = el.getAttribute("Id");
                        // Objects must have an Id, because references reach them through
                        // objectHash by that Id.
                        if (id == null || id.length() == 0) {
                            throw new SignatureVerifyException("No support for an Object without an Id attribute.");
                        }

                        if (syslog.isDebugEnabled()) {
                            syslog.debug("verify:Object=[" + DOMUtil.toString(el) + "]");
                        }

                        NodeList sp = el.getElementsByTagName("SignatureProperty");

                        // Only the first SignatureProperty descendant is read; any further ones
                        // are ignored.
                        if (sp != null && sp.getLength() != 0) {
                            Element spr = (Element) sp.item(0);

                            XMLSignature.processSignatureProperties(spr, signer);
                        }

                        // A repeated Id replaces the element stored earlier.
                        objectHash.put(id, el);
                    }
                }
            }
        }

        // A signer is recorded only for X.509 certificates; the issuer and subject strings come
        // from the DN objects' toString.
        if (certificate instanceof X509Certificate) {
            signer.setCertificate((X509Certificate) certificate);
            signer.setIssuer("" + ((X509Certificate) certificate).getIssuerDN());
            signer.setSubject("" + ((X509Certificate) certificate).getSubjectDN());
            signers.add(signer);
        }

        // Required parts are checked after the walk in this order, so the first missing one
        // decides the message.
        if (signedInfoNode == null) {
            throw new SignatureVerifyException("No SignedInfo element.");
        }

        if (keyInfoNode == null) {
            throw new SignatureVerifyException("No KeyInfo element.");
        }

        if (signatureValue == null) {
            throw new SignatureVerifyException("Could not get the signature value.");
        }

        if (canonicalizer == null) {
            throw new SignatureVerifyException("No CanonicalizationMethod.");
        }

        if (signatureMethod == null) {
            throw new SignatureVerifyException("No SignatureMethod.");
        }

        try {
            // The three checked exceptions are rewrapped with their message only.
            signedInfoIsValid = verifySignedInfo(signedInfoNode, signatureValue);
            syslog.debug("verify:SignedInfo is OK? = " + signedInfoIsValid);
        } catch (IOException ioe) {
            throw new SignatureVerifyException(ioe.getMessage());
        } catch (InvalidKeyException ike) {
            throw new SignatureVerifyException(ike.getMessage());
        } catch (SignatureException se) {
            throw new SignatureVerifyException(se.getMessage());
        }

        // One 2048-byte scratch buffer is shared by all reference checks.
        byte[] readBuf = new byte[2048];

        // Each reference's verify is still called after an earlier failure. Example: SignedInfo
        // valid and references true, false, true give allValid false.
        allValid = signedInfoIsValid;
        if (objects != null) {
            for (int i = 0; i < objects.size(); i++) {
                ObjectValidity ov = (ObjectValidity) objects.elementAt(i);

                ov.verify(readBuf, objectHash);
                allValid = allValid && ov.valid;
            }
        }

        syslog.debug("verify:All valid? =" + allValid);
    }

    /**
     * Canonicalizes SignedInfo into memory, initializes the signature method with publicKey, feeds
     * it the bytes and checks them against the decoded SignatureValue.
     */
    private boolean verifySignedInfo(Element signedInfoNode, byte[] signatureValue)
        throws IOException, InvalidKeyException, SignatureException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        canonicalizer.canonicalize(new Infoset(signedInfoNode), baos);
        // publicKey is non-null here: verify only reaches this point after processKeyInfo
        // succeeded, and that method throws when no key was found.
        signatureMethod.initVerify(publicKey);
        byte[] buf = baos.toByteArray();

        if (syslog.isDebugEnabled()) {
            syslog.debug("verifySignedInfo: Bytes (" + buf.length + ")=[" + new String(buf) + "]");
        }

        //trim first 2 bytes 0xFF, 0xFE
        if (((buf[0] & 0xFF) == 0xFF) && ((buf[1] & 0xFF) == 0xFE)) {
            // Example: canonical bytes FF FE 3C 61 3E become 3C 61 3E; a buffer without that
            // leading pair passes through unchanged.
            byte[] tmp = new byte[buf.length - 2];

            System.arraycopy(buf, 2, tmp, 0, buf.length - 2);
            buf = tmp;
        }

        signatureMethod.update(buf);

        return signatureMethod.verify(signatureValue);
    }

    private void processKeyInfo(Element keyInfo)
        throws SignatureVerifyException, CertificateException {
        syslog.trace("processKeyInfo(+)");
        // verify clears publicKey first, so this early return only matters for a second KeyInfo in
        // the same Signature.
        if (publicKey != null) {
            return ;
        }

        for (Node ch = DOMUtil.getFirstChild2(keyInfo); ch != null; ch = DOMUtil.getNextSibling2(ch)) {
            if (ch.getNodeType() == Node.ELEMENT_NODE) {
                Element el = (Element) ch;
                String local = DOMUtil.getLocalPart(el);
                syslog.trace("local=" + local);
                String ns = DOMUtil.getNamespace(el);

                // Every XML Signature child except AdditionalInfo is resolved by its local name.
                // Children are not skipped once a key is found, so the last one resolved
                // overwrites publicKey and certificate, even with null.
                if (XSignature.isXmldsig(ns) && !"AdditionalInfo".equals(local)) {
                    KeyInfoResolver keyResolver;
                    try {
                        syslog.trace("KeyInfoObject.getInstance()");
                        keyResolver = KeyInfoObject.getInstance(local);
                    } catch (Exception e) {
                        syslog.error("KeyInfoObject instantiation error", e);
                        throw new SignatureVerifyException("can't find KeyResolver : " + e);
                    }
                    if (keyResolver == null) {
                        // A local name with no registered resolver stops verification.
                        throw new SignatureVerifyException("unregistered KeyInfo element:" + local);
                    }

                    syslog.trace("KeyInfoObject.process()");
                    keyResolver.process(el);
                    publicKey = keyResolver.getPublicKey();
                    certificate = keyResolver.getCertificate();
                    if ("KeyName".equals(local)) {
                        // For a KeyName whose direct text child is exactly SKS, the key and
                        // certificate come from the SKS certificate factory and replace what the
                        // resolver returned.
                        for (Node child=el.getFirstChild(); child!=null; child=child.getNextSibling()) {
                            if (child.getNodeType()==Node.TEXT_NODE) {
                                if ("SKS".equals(child.getNodeValue())) {
                                    syslog.trace("CertificateFactory.getInstance()");
                                    CertificateFactory certFactory = CertificateFactory.getInstance("SKS");
                                    syslog.trace("certFactory.generateCertificate()");
                                    certificate = certFactory.generateCertificate(null);
                                    publicKey = certificate.getPublicKey();
                                }
                            }
                        }
                    }
                }
            }
        }
        syslog.trace("processKeyInfo(-)");

        // Fails when no child produced a key, including a KeyInfo with no usable children.
        if (publicKey == null) {
            throw new SignatureVerifyException("The KeyInfo element has no key.");
        }
    }

    private void processSignedInfo(Element signedInfo) throws SignatureVerifyException {
        syslog.trace("processSignedInfo(+)");
        // A repeated CanonicalizationMethod or SignatureMethod replaces the earlier one. Each
        // Reference is appended, so objects follows document order.
        for (Node ch = DOMUtil.getFirstChild2(signedInfo); ch != null; ch = DOMUtil.getNextSibling2(ch)) {
            if (ch.getNodeType() == Node.ELEMENT_NODE) {
                Element el = (Element) ch;
                String local = DOMUtil.getLocalPart(el);
                String ns = DOMUtil.getNamespace(el);

                if (XSignature.isXmldsig(ns)) {
                    syslog.trace("localName=" + local);
                    if ("CanonicalizationMethod".equals(local)) {
                        canonicalizer = Canonicalizer.getInstance(el.getAttribute("Algorithm"));
                    } else if ("SignatureMethod".equals(local)) {
                        signatureMethod = SignatureMethod.getInstance(el.getAttribute("Algorithm"));
                    } else if ("Reference".equals(local)) {
                        processObjectReference(el);
                    }
                }
            }
        }
        syslog.trace("processSignedInfo(-)");
    }

    private void processObjectReference(Element refElement) throws SignatureVerifyException {
        String idref = null;
        String uri = null;
        // URI takes precedence: IDREF is read only when no URI attribute exists. Examples:
        // URI="#obj1" gives location type 1 with obj1; URI="data.xml" gives type 0 with that URI;
        // URI="" leaves both null and yields type 1 with a null location.
        Attr attr = refElement.getAttributeNode("URI");

        if (attr != null) {
            String uriValue = attr.getNodeValue();

            if ((uriValue != null) && (uriValue.length() != 0)) {
                if (!uriValue.startsWith("#")) {
                    uri = uriValue;
                } else {
                    idref = uriValue.substring(1);
                }
            }
        } else {
            attr = refElement.getAttributeNode("IDREF");
            idref = (attr != null) ? attr.getNodeValue() : null;
        }

        attr = refElement.getAttributeNode("Type");
        String type = (attr != null) ? attr.getNodeValue() : null;
        // location type 0 is an external URI, 1 is a local Id reference
        ObjectValidity objectValidity = (uri != null) ?
                                        new ObjectValidity(0, uri, type) :
                                        new ObjectValidity(1,
                                                          idref, type);

        // Only children in the XML Signature namespace count; Transform elements are added in
        // document order.
        for (Node gch = DOMUtil.getFirstChild2(refElement); gch != null; gch = DOMUtil.getNextSibling2(gch)) {
            if (gch.getNodeType() == Node.ELEMENT_NODE) {
                Element el = (Element) gch;
                String glocal = DOMUtil.getLocalPart(el);
                String gns = DOMUtil.getNamespace(el);

                if (XSignature.isXmldsig(gns)) {
                    if ("Transforms".equals(glocal)) {
                        for (Node tr = DOMUtil.getFirstChild2(el); tr != null;
                                                                   tr = DOMUtil.getNextSibling2(tr)) {
                            if (tr.getNodeType() == Node.ELEMENT_NODE) {
                                Element trElement = (Element) tr;
                                String tlocal = DOMUtil.getLocalPart(trElement);
                                String tns = DOMUtil.getNamespace(trElement);

                                if (XSignature.isXmldsig(tns) && "Transform".equals(tlocal)) {
                                    objectValidity.addTransform(createTransform(trElement));
                                }
                            }
                        }
                    } else if ("DigestMethod".equals(glocal)) {
                        // Stored as the raw Algorithm string; nothing here checks it.
                        objectValidity.digestMethod = el.getAttribute("Algorithm");
                    } else if ("DigestValue".equals(glocal)) {
                        // An absent or empty Encoding and the XMLDSIG_BASE64 value are decoded the
                        // same way; any other value throws.
                        String enc = el.getAttribute("Encoding");

                        if ((enc == null) || (enc.length() == 0)) {
                            objectValidity.digest = Base64.decode(DOMUtil.getStringValue(el));
                        } else {
                            if (!enc.equals(XSignature.XMLDSIG_BASE64)) {
                                throw new SignatureVerifyException("This Encoding '" + enc + "' is not supported.");
                            }
                            objectValidity.digest = Base64.decode(DOMUtil.getStringValue(el));
                        }
                    }
                }
            }
        }

        // The entry is appended only after all children were read, so a throw above leaves no
        // partial entry.
        objects.addElement(objectValidity);
    }

    /**
     * Maps the Algorithm attribute to a Transform. An empty attribute and an unknown algorithm
     * both throw, so the returned value is never null.
     */
    private Transform createTransform(Element transformElement) throws SignatureVerifyException {
        String alg = transformElement.getAttribute("Algorithm");

        if ((alg == null) || (alg.length() == 0)) {
            throw new SignatureVerifyException("Invlid Transform algorithm ID '" + alg + "'");
        }

        Transform tr = Transform.getInstance(alg);

        if (tr == null) {
            throw new SignatureVerifyException("Can't find Tranformer for '" + alg + "' algorithm");
        }
        return tr;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * Returns the live list, so callers also see signers that later verify calls append.
     */
    public Vector<X509Signer> getSigners() {
        return signers;
    }

    /**
     * Replaces the list; later verify calls append to the list given here.
     */
    public void setSigners(Vector<X509Signer> signers) {
        this.signers = signers;
    }
}
