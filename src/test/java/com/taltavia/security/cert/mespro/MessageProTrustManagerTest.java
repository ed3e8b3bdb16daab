/*
 * Builds a PKCS12 store with an RSA CA, an EC CA and a key entry with its own self-signed
 * certificate. It names a config via gpk.config that maps RSA to MessagePRO and EC to Basis2000,
 * then creates the trust manager. The accepted issuers are the RSA CA and the key entry's
 * certificate, both as MdmCertificate, while the EC entry is left out. A leaf signed by the CA is
 * trusted as server and client. A copy signed by another key under the same names is refused both
 * ways.
 */
package com.taltavia.security.cert.mespro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.test.TestPki;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageProTrustManagerTest {

    // The name MdmPrincipal builds from serial 0x8001 (sign byte included), which the wrapped CA
    // takes as its subject. BouncyCastle writes the RDNs in the order given, the reverse of RFC 2253.
    private static final String CA = "C=RU, L=Novosibirsk, O=MDM, OU=MDM Client, CN=008001";

    @Test
    void trustsChainsOfTheWrappedMessageProCaOnly(@TempDir Path dir) throws Exception {
        KeyPair caKeys = TestPki.rsa();
        // The CA is self-signed with serial 0x8001 and the CA flag set.
        X509Certificate ca = TestPki.cert(CA, caKeys, CA, caKeys.getPrivate(), BigInteger.valueOf(0x8001), true);
        KeyPair leafKeys = TestPki.rsa();
        X509Certificate leaf = TestPki.cert("CN=Client,O=Bank", leafKeys, CA, caKeys.getPrivate(), BigInteger.TEN, false);
        // Another CA under the same name but with its own key.
        KeyPair otherKeys = TestPki.rsa();
        // Subject, issuer, serial and key all match the leaf. Only the signing key differs, so the
        // signature check alone must catch it.
        X509Certificate forged = TestPki.cert("CN=Client,O=Bank", leafKeys, CA, otherKeys.getPrivate(), BigInteger.TEN, false);
        X509Certificate own = TestPki.selfSigned("CN=Own", leafKeys);
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        // This EC CA certificate is issued by the same CA yet is absent from the accepted issuers.
        X509Certificate basis = TestPki.cert("CN=Basis", ec.generateKeyPair(), CA, caKeys.getPrivate(), BigInteger.TWO, true);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("ca", ca);
        ks.setCertificateEntry("basis", basis);
        // The key entry's chain certificate counts among the accepted issuers.
        ks.setKeyEntry("own", leafKeys.getPrivate(), "pw".toCharArray(), new X509Certificate[] {own});

        Path cfg = Files.writeString(dir.resolve("gpk.properties"), "provider.RSA=MessagePRO\nprovider.EC=Basis2000\n");
        String saved = System.getProperty("gpk.config");
        MessageProTrustManager tm;
        try {
            System.setProperty("gpk.config", cfg.toString());
            tm = new MessageProTrustManager("PKIX", ks);
        } finally {
            // The property is restored right after construction. The checks below therefore rely
            // on what the trust manager took in while it was being built.
            TestPki.restore("gpk.config", saved);
        }

        X509Certificate[] accepted = tm.getAcceptedIssuers();
        // The comparison ignores order and relies on an MdmCertificate wrapper equalling the plain
        // certificate it wraps.
        assertEquals(Set.of(ca, own), Set.of(accepted));
        for (X509Certificate c : accepted) {
            assertTrue(c instanceof MdmCertificate);
        }

        // Returning without an exception is the pass condition for both checks.
        tm.checkServerTrusted(new X509Certificate[] {leaf}, "RSA");
        tm.checkClientTrusted(new X509Certificate[] {leaf}, "RSA");
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] {forged}, "RSA"));
        assertThrows(CertificateException.class, () -> tm.checkClientTrusted(new X509Certificate[] {forged}, "RSA"));
    }
}
