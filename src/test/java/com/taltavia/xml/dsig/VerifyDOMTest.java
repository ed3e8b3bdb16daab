/*
 * Signs a small pay document once with XMLSigner.signEnveloping and a self-signed RSA certificate.
 * Each test then changes the signed text and checks what VerifyDOM reports. SignedInfo and each
 * reference get their own validity, location and message. The last test builds a signature by hand
 * with XSignature in another namespace.
 */
package com.taltavia.xml.dsig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.appmod.XMLSigner;
import com.taltavia.test.TestPki;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VerifyDOMTest {

    static KeyPair keys;
    static X509Certificate cert;
    static String signed;

    @BeforeAll
    static void sign() throws Exception {
        keys = TestPki.rsa();
        cert = TestPki.selfSigned("CN=Signer,O=Test", keys);
        StringWriter out = new StringWriter();
        new XMLSigner().signEnveloping(out, TestPki.parse("<pay><amount>10.00</amount></pay>").getDocumentElement(),
                keys.getPrivate(), cert, true);
        signed = out.toString();
    }

    /**
     * Each call parses fresh text with TestPki.parse, so the verifier always gets a DOM that is
     * not namespace aware.
     */
    static VerifyDOM verify(String xml) throws Exception {
        VerifyDOM v = new VerifyDOM();
        v.verify(TestPki.parse(xml).getDocumentElement());
        return v;
    }

    @Test
    void eachReferenceAndTheSignedInfoAreJudgedApart() throws Exception {
        // Changing MeaningCode alters only the Res1 object, so reference 0 and SignedInfo still
        // pass, and isValid is false.
        VerifyDOM props = verify(signed.replace("<MeaningCode>1<", "<MeaningCode>0<"));
        assertTrue(props.getSignedInfoValidity());
        assertTrue(props.getObjectValidity(0));
        assertNull(props.getObjectMessage(0));
        assertFalse(props.getObjectValidity(1));
        assertEquals(1, props.getObjectLocationType(1));
        assertEquals("Res1", props.getObjectLocation(1));
        assertEquals("Digest value of reference Res1 does not match.", props.getObjectMessage(1));
        assertFalse(props.isValid());

        // The searched prefix is 21 characters long, so the index falls nine characters into the
        // base64 value. Swapping that character between A and B changes the signature bytes but no
        // reference.
        int at = signed.indexOf("<SignatureValue>\n    ") + 30;
        char c = signed.charAt(at);
        VerifyDOM value = verify(signed.substring(0, at) + (c == 'A' ? 'B' : 'A') + signed.substring(at + 1));
        assertFalse(value.getSignedInfoValidity());
        assertTrue(value.getObjectValidity(0));
        assertTrue(value.getObjectValidity(1));
        assertFalse(value.isValid());
    }

    @Test
    void aReusedVerifierTakesEachDocumentsOwnKey() throws Exception {
        KeyPair other = TestPki.rsa();
        X509Certificate otherCert = TestPki.selfSigned("CN=Other,O=Test", other);
        StringWriter out = new StringWriter();
        new XMLSigner().signEnveloping(out, TestPki.parse("<pay/>").getDocumentElement(), other.getPrivate(), otherCert, true);
        // The same verifier then checks a document signed with another key; it must pass and
        // report the second document's certificate.
        VerifyDOM v = verify(signed);
        v.verify(TestPki.parse(out.toString()).getDocumentElement());
        assertTrue(v.isValid());
        assertEquals(otherCert, v.getCertificate());
    }

    @Test
    void aMissingObjectOrKeyInfoIsAnError() {
        // With the Res1 object removed, the exception message must name the missing id.
        String noObject = signed.replaceAll("(?s)<dsig:Object Id=\"Res1\".*?</dsig:Object>", "");
        assertTrue(assertThrows(SignatureVerifyException.class, () -> verify(noObject)).getMessage().contains("Res1"));
        // The greedy pattern removes everything from the first KeyInfo to the last.
        String noKeyInfo = signed.replaceAll("(?s)<KeyInfo>.*</KeyInfo>", "");
        assertThrows(SignatureVerifyException.class, () -> verify(noKeyInfo));
    }

    @Test
    void signatureInAnotherNamespaceVerifies() throws Exception {
        String ns = "urn:test:xmldsig";
        // The signature is built by hand: node factory, canonicalizer, RSA-SHA1, X509 key info and
        // SHA-1 digests, then one object reference with id Res0.
        XSignature signature = new XSignature(ns);
        signature.setNodeFactory(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
        signature.setCanonicalizer(Canonicalizer.getInstance("http://www.w3.org/TR/1999/WD-xml-c14n-19991115"));
        signature.setSignatureMethod(SignatureMethod.getInstance("http://www.w3.org/2000/01/xmldsig/rsa-sha1"));
        signature.setKeyInfoGenerator(new KeyInfoGeneratorX509(cert));
        signature.setDefaultDigestMethod(DigestMethod.getInstance(DigestMethod.URI_200009SHA1));
        signature.addObjectReference(signature.createObjectReference(true,
                TestPki.parse("<pay><amount>10.00</amount></pay>"), "Res0")); // a whole document
        StringWriter out = new StringWriter();
        signature.sign(keys.getPrivate(), out);
        // The custom namespace is declared as the default on Signature, and VerifyDOM must still
        // find the signature and verify it.
        assertTrue(out.toString().startsWith("<Signature xmlns=\"" + ns + "\">"));

        VerifyDOM v = verify(out.toString());
        assertTrue(v.getSignedInfoValidity());
        assertTrue(v.isValid());
    }
}
