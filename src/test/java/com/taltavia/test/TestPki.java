package com.taltavia.test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;

/**
 * Keys, certificates and documents made for tests.
 */
public final class TestPki {

    private TestPki() {
    }

    public static KeyPair rsa() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /** A certificate for subject's key, signed by issuerKey under issuer's name. */
    public static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey,
                                       BigInteger serial, boolean ca) throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), serial,
                new Date(now.getTime() - 60_000L), new Date(now.getTime() + 86_400_000L),
                new X500Name(subject), subjectKeys.getPublic());
        if (ca) {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** A self-signed certificate. */
    public static X509Certificate selfSigned(String subject, KeyPair keys) throws Exception {
        return cert(subject, keys, subject, keys.getPrivate(), BigInteger.valueOf(System.nanoTime()), true);
    }

    /** Puts a system property back to its earlier value, or clears it when there was none. */
    public static void restore(String property, String value) {
        if (value == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, value);
        }
    }

    /** Parses xml without namespace awareness, as the library's own callers do. */
    public static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Whether this process still has a descriptor open on f (read from Linux's /proc). */
    public static boolean held(File f) throws IOException {
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(f.toPath().toAbsolutePath());
                } catch (IOException e) {
                    return false; // closed while listing
                }
            });
        }
    }
}
