/*
 * Signs a small payment document with XMLSigner.signEnveloping and checks it with VerifyDOM. The
 * check covers overall validity, every referenced object, and the signer certificate. Editing the
 * amount afterwards must leave the SignedInfo signature valid while the first object fails, so
 * overall validity is false.
 */
package com.taltavia.appmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.test.TestPki;
import com.taltavia.xml.dsig.VerifyDOM;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class SignEnvelopingTest {

    @Test
    void signedDocumentVerifiesAndATamperedOneDoesNot() throws Exception {
        KeyPair keys = TestPki.rsa();
        X509Certificate cert = TestPki.selfSigned("CN=Signer,O=Test", keys);
        StringWriter out = new StringWriter();
        new XMLSigner().signEnveloping(out, TestPki.parse("<pay><amount>10.00</amount></pay>").getDocumentElement(),
                keys.getPrivate(), cert, false);
        String signed = out.toString();

        VerifyDOM good = new VerifyDOM();
        good.verify(TestPki.parse(signed).getDocumentElement());
        assertTrue(good.isValid());
        // The verifier reports two referenced objects for this output, and each one must be valid.
        assertEquals(2, good.getNumberOfObjects());
        for (int i = 0; i < good.getNumberOfObjects(); i++) {
            assertTrue(good.getObjectValidity(i));
        }
        assertEquals(cert, good.getSigners().get(0).getCertificate());

        VerifyDOM bad = new VerifyDOM();
        // Only the signed content changes, so its digest no longer matches. The SignedInfo itself
        // is untouched and still verifies.
        bad.verify(TestPki.parse(signed.replace("10.00", "90.00")).getDocumentElement());
        assertTrue(bad.getSignedInfoValidity());
        assertFalse(bad.getObjectValidity(0));
        assertFalse(bad.isValid());
    }
}
