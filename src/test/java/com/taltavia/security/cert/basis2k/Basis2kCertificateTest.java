/*
 * Wraps an EC certificate in Basis2kCertificate. The wrapper ignores the certificate's own names.
 * Its subject is built from the public key bytes plus O and C values, and its issuer is a fixed
 * name. The public key comes back as a Basis2kPublicKey with the same encoding, the wrapper equals
 * the certificate it wraps, and two wrappers of one certificate give principals that hash alike.
 */
package com.taltavia.security.cert.basis2k;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.test.TestPki;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class Basis2kCertificateTest {

    @Test
    void subjectComesFromKeyAndSerialAndIssuerIsFixed() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X509Certificate cert = TestPki.cert("CN=Ignored", keys, "CN=Some CA", TestPki.rsa().getPrivate(),
                BigInteger.valueOf(0x8002), false);
        Basis2kCertificate w = new Basis2kCertificate(cert);

        byte[] key = keys.getPublic().getEncoded();
        // The CN is the uppercase hex of the encoded key from byte 12 to the end.
        String subject = "CN=" + HexFormat.of().withUpperCase().formatHex(key, 12, key.length) + ", O=028000, C=RU";
        assertEquals(subject, w.getSubjectDN().getName());
        assertEquals(new X500Principal(subject), w.getSubjectX500Principal());
        assertEquals("CN=Examplebank, C=RU", w.getIssuerDN().getName());
        assertEquals(new X500Principal("CN=Examplebank, C=RU"), w.getIssuerX500Principal());

        assertTrue(w.getPublicKey() instanceof Basis2kPublicKey);
        assertArrayEquals(key, w.getPublicKey().getEncoded());
        assertEquals(w, cert);

        // Principals of two wrappers of one certificate are one key in a hashed set.
        Basis2kCertificate again = new Basis2kCertificate(cert);
        // Two principals built separately must be equal with equal hash codes, or the set would
        // hold two.
        assertEquals(1, new HashSet<>(List.of(w.getSubjectDN(), again.getSubjectDN())).size());
        assertEquals(1, new HashSet<>(List.of(w.getIssuerDN(), again.getIssuerDN())).size());
    }
}
