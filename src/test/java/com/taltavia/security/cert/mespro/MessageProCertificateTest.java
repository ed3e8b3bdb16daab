/*
 * Builds a certificate whose names hold windows-1251 bytes stored as Latin-1 characters.
 * MessageProCertificate must present them decoded as Cyrillic in both DN and X500Principal form.
 * Everything else passes through to the wrapped certificate: encoding, signature check and key
 * bytes, with the key typed as MessageProPublicKey. Equality and hash code also follow the wrapped
 * certificate.
 */
package com.taltavia.security.cert.mespro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.test.TestPki;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class MessageProCertificateTest {

    @Test
    void namesAreRedecodedAsWindows1251AndTheRestIsTheWrappedCertificate() throws Exception {
        KeyPair issuerKeys = TestPki.rsa();
        KeyPair keys = TestPki.rsa();
        // windows-1251 bytes of "Привет" and "Банк" read as Latin-1 (BouncyCastle order: O first).
        X509Certificate cert = TestPki.cert("O=Test,CN=\u00cf\u00f0\u00e8\u00e2\u00e5\u00f2", keys,
                "CN=\u00c1\u00e0\u00ed\u00ea", issuerKeys.getPrivate(), BigInteger.valueOf(77), false);
        MessageProCertificate w = new MessageProCertificate(cert);

        // The RDNs were written O first, yet the name shows CN first.
        assertEquals("CN=Привет, O=Test", w.getSubjectDN().getName());
        assertEquals("CN=Банк", w.getIssuerDN().getName());
        assertEquals(new X500Principal("CN=Привет,O=Test"), w.getSubjectX500Principal());
        assertEquals(new X500Principal("CN=Банк"), w.getIssuerX500Principal());

        assertTrue(w.getPublicKey() instanceof com.taltavia.security.x509msgpro.MessageProPublicKey);
        assertArrayEquals(keys.getPublic().getEncoded(), w.getPublicKey().getEncoded());
        assertArrayEquals(cert.getEncoded(), w.getEncoded());
        // verify returns normally only when the signature checks out against the issuer key.
        w.verify(issuerKeys.getPublic());

        assertEquals(w, cert);
        assertEquals(cert.hashCode(), w.hashCode());
        assertEquals(w, new MessageProCertificate(cert));
        // The other certificate has the same key, so equality does not rest on the key alone.
        assertNotEquals(w, new MessageProCertificate(TestPki.selfSigned("CN=Other", keys)));
        // MDM subjects come from the serial: two wrappers of one certificate are one key in a hashed set.
        assertEquals(1, new HashSet<>(List.of(new MdmCertificate(cert).getSubjectDN(), new MdmCertificate(cert).getSubjectDN())).size());
    }
}
