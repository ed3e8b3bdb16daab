/*
 * Signs three references with an RSA key and exclusive canonicalization, then re-derives every
 * checked value from the emitted XML to pin down what each digest and the signature cover. The
 * helpers canonic and sha1 rebuild the bytes the signer must have hashed, using the library's own
 * canonicalizer, digest and Base64. The test compares those results with the DigestValue text it
 * finds and checks the SignatureValue with a JDK verifier.
 */
package com.taltavia.xml.dsig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.test.TestPki;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class XMLSignature200009Test {

    private static final String EXC = "http://www.w3.org/2001/10/xml-exc-c14n#";

    /**
     * Gives the exclusive canonical form, without comments, of the element and its subtree. This
     * is the same algorithm the signer is given as its canonicalizer, so the bytes here should
     * match what it digested.
     */
    private static byte[] canonic(Element e) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Canonicalizer.getInstance(EXC).canonicalize(new Infoset(e), out);
        return out.toByteArray();
    }

    /**
     * Computes SHA-1 through the library's DigestMethod and Base64-encodes it the way DigestValue
     * text is written, so results compare as plain strings.
     */
    private static String sha1(byte[] data) {
        DigestMethod dm = DigestMethod.getInstance(DigestMethod.URI_200009SHA1);
        dm.write(data);
        return Base64.encode(dm.getDigest());
    }

    /**
     * The output is parsed as the library's callers parse (without namespace awareness). The
     * SignatureValue verifies over the exclusive canonical SignedInfo; the embedded DOM Object's
     * digest is over its exclusive canonical form, the binary Object's over its text as written,
     * and an external reference's over the exclusive canonical SOAP Body it names.
     */
    @Test
    void signatureAndDigestsRecomputeFromTheOutput() throws Exception {
        KeyPair keys = TestPki.rsa();
        X509Certificate cert = TestPki.selfSigned("CN=Signer,O=Test", keys);
        XMLSignature200009 sig = new XMLSignature200009();
        sig.setNodeFactory(TestPki.parse("<f/>"));
        sig.setCanonicalizer(new CanonicalizerExclOmitComments());
        sig.setSignatureMethod(SignatureMethod.getInstance("http://www.w3.org/2000/09/xmldsig#rsa-sha1"));
        sig.setDefaultDigestMethod(DigestMethod.getInstance(DigestMethod.URI_200009SHA1));
        sig.setKeyInfoGenerator(new KeyInfoGeneratorX509(cert));
        Document data = TestPki.parse("<pay a=\"1\"><amount>10.00</amount></pay>");
        // true embeds the payment element in an Object with Id pay, which the reference then names
        // as #pay.
        sig.addObjectReference(sig.createObjectReference(true, data.getDocumentElement(), "pay"));
        // Raw bytes become a second Object; the Id is set after creation, giving the reference URI
        // #bin.
        ObjectReference bin = sig.createObjectReference("hello".getBytes(StandardCharsets.UTF_8), null);
        bin.setId("bin");
        sig.addObjectReference(bin);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the Body be looked up by namespace URI later, and gives
        // exclusive canonicalization real namespace declarations to work from.
        dbf.setNamespaceAware(true);
        Document soap = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<s:Envelope xmlns:s='urn:soap' xmlns:x='urn:x'><s:Body Id='body'><x:pay>1</x:pay></s:Body></s:Envelope>")));
        // false makes a reference to the Body through its Id attribute rather than embedding it.
        sig.addObjectReference(sig.createObjectReference(false, soap.getDocumentElement(), "body"));
        StringWriter out = new StringWriter();
        sig.sign(keys.getPrivate(), out);
        String signed = out.toString();

        // The signature output is a fragment; wrapping it in root gives the parser a single
        // document element.
        Element root = TestPki.parse("<root>" + signed + "</root>").getDocumentElement();
        Element signedInfo = (Element) root.getElementsByTagName("SignedInfo").item(0);
        assertEquals(EXC, DOMUtil.getChildElement(signedInfo, "CanonicalizationMethod").getAttribute("Algorithm"));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(cert);
        // Verification runs over SignedInfo canonicalized again from the parsed output, so any
        // difference between the written bytes and the signed bytes makes it fail.
        verifier.update(canonic(signedInfo));
        assertTrue(verifier.verify(Base64.decode(DOMUtil.getValue((Element) root.getElementsByTagName("SignatureValue").item(0)))));

        NodeList refs = signedInfo.getElementsByTagName("Reference");
        // References appear in the order they were added: pay, bin, body.
        assertEquals(3, refs.getLength());
        Element payRef = (Element) refs.item(0);
        assertEquals("#pay", payRef.getAttribute("URI"));
        assertEquals(EXC, ((Element) payRef.getElementsByTagName("Transform").item(0)).getAttribute("Algorithm"));
        // Without namespace awareness, tags match by qualified name. The embedded DOM Object is
        // therefore found as dsig:Object, while the binary one, written unprefixed, is not.
        Element payObject = (Element) root.getElementsByTagName("dsig:Object").item(0);
        assertEquals("pay", payObject.getAttribute("Id"));
        assertEquals(sha1(canonic(payObject)), DOMUtil.getValue(payRef, "DigestValue"));

        Element binRef = (Element) refs.item(1);
        assertEquals("#bin", binRef.getAttribute("URI"));
        // The binary Object is cut from the raw text, from the first unprefixed Object start tag
        // through its end tag; 9 is the length of the closing tag. Its digest covers exactly these
        // characters in UTF-8, single quotes included, not a canonical form.
        String binText = signed.substring(signed.indexOf("<Object "), signed.indexOf("</Object>") + 9);
        assertTrue(binText.contains(" Id='bin'") && binText.contains(Base64.encode("hello".getBytes())), binText);
        assertEquals(sha1(binText.getBytes(StandardCharsets.UTF_8)), DOMUtil.getValue(binRef, "DigestValue"));

        Element bodyRef = (Element) refs.item(2);
        assertEquals("#body", bodyRef.getAttribute("URI"));
        // The Body is taken from the original namespace-aware document. Its exclusive form keeps
        // only the s and x declarations that the Body subtree visibly uses.
        assertEquals(sha1(canonic((Element) soap.getElementsByTagNameNS("urn:soap", "Body").item(0))),
                DOMUtil.getValue(bodyRef, "DigestValue"));
    }
}
