/*
 * Exercises XMLSigner's enveloping overloads, detached signing with file attachments, and
 * addSignature. Every output is read back with VerifyDOM or VerifyMS. The checks cover the
 * algorithm URIs written out, the properties the verifier recovers on its X509Signer (meaning, XSL
 * URI, lite login type, on-behalf-of, date, auxiliary authentication), and signing with an SKS
 * certificate through the test provider and cfg.file. A single RSA key pair and self-signed
 * certificate are made once and shared by all tests.
 */
package com.taltavia.appmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.gss.SKSCertificate;
import com.taltavia.stubs.sks.SKSProvider;
import com.taltavia.test.TestPki;
import com.taltavia.xml.dsig.DigestMethod;
import com.taltavia.xml.dsig.VerifyDOM;
import com.taltavia.xml.dsig.VerifyMS;
import com.taltavia.xml.dsig.transform.Zlib;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import ru.fentetec.web.xmlsig.attach.FileReference;
import ru.fentetec.web.xmlsig.attach.InputFileResolver;

class XMLSignerTest {

    static KeyPair keys;
    static X509Certificate cert;

    @TempDir
    Path dir;

    @BeforeAll
    static void pki() throws Exception {
        keys = TestPki.rsa();
        cert = TestPki.selfSigned("CN=Signer,O=Test", keys);
    }

    static Element pay() throws Exception {
        return TestPki.parse("<pay><amount>10.00</amount></pay>").getDocumentElement();
    }

    static VerifyDOM verify(String xml) throws Exception {
        VerifyDOM v = new VerifyDOM();
        v.verify(TestPki.parse(xml).getDocumentElement());
        return v;
    }

    /**
     * The local file, link and original name all come from the path. The resolver in the detached
     * test reuses this helper to hand files to the verifier.
     */
    static FileReference ref(String uri, Path file) {
        FileReference r = new FileReference();
        r.setManifestUri(uri);
        r.setLocalFile(file.toFile());
        r.setFileLink(file.toString());
        r.setOriginalName(file.getFileName().toString());
        return r;
    }

    @Test
    void envelopingCarriesPropertiesAndAlgorithmsThatTheVerifierReads() throws Exception {
        // Every auxiliary authentication field gets a distinct value so that each can be checked
        // after verification.
        AuxAuthProperty aux = new AuxAuthProperty();
        aux.setAuthMode(AuthMode.auth3ds);
        aux.setOtpChannel(AuxAuthProperty.OtpChannel.push);
        aux.setMd("md-1");
        aux.setPares("pares-1");
        List<SignatureProperty> props = List.of(new OnBehalfOfProperty("CN=Boss", "CN=CA"),
                new SignatureProperty(SignatureProperty.LITE_LOGIN_TYPE, "sms"), aux);
        StringWriter out = new StringWriter();
        // Argument order: writer, element, key, certificate, meaning flag, XSL URI, properties,
        // digest method URI, signature method URI.
        new XMLSigner().signEnveloping(out, pay(), keys.getPrivate(), cert, true, "http://x/a.xsl", props,
                DigestMethod.URI_SHA256, "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        String signed = out.toString();
        // The given signature and digest URIs are written out verbatim.
        assertTrue(signed.contains("<SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\"/>"));
        assertTrue(signed.contains("<DigestMethod Algorithm=\"" + DigestMethod.URI_SHA256 + "\"/>"));

        VerifyDOM v = verify(signed);
        assertTrue(v.isValid());
        X509Signer s = v.getSigners().get(0);
        assertTrue(s.getMeaning());
        assertEquals("http://x/a.xsl", s.getXslUri());
        assertEquals("sms", s.getLiteLoginType());
        assertEquals("CN=Boss", s.getOnBehalfOf().getSubject());
        assertEquals("CN=CA", s.getOnBehalfOf().getIssuer());
        Matcher date = Pattern.compile("<date>(.*?)</date>").matcher(signed);
        assertTrue(date.find());
        // The date element's text must equal the signature date formatted as yyyy-MM-dd. The
        // on-behalf-of property carries that same date.
        assertEquals(date.group(1), new SimpleDateFormat("yyyy-MM-dd").format(s.getSignatureDate()));
        assertEquals(s.getSignatureDate(), s.getOnBehalfOf().getSignatureDate());
        AuxAuthProperty read = s.getAuxAuthProperty();
        assertEquals(AuthMode.auth3ds, read.getAuthMode());
        assertEquals(AuxAuthProperty.OtpChannel.push, read.getOtpChannel());
        assertEquals("md-1", read.getMd());
        assertEquals("pares-1", read.getPares());
    }

    @Test
    void shorterEnvelopingOverloadsSignWithDefaults() throws Exception {
        StringWriter plain = new StringWriter();
        StringWriter withXsl = new StringWriter();
        // With only four arguments the signer uses rsa-sha1 under the 2000/01 URI and SHA-1 under
        // the 2000/09 URI, with meaning false and no XSL URI.
        new XMLSigner().signEnveloping(plain, pay(), keys.getPrivate(), cert);
        new XMLSigner().signEnveloping(withXsl, pay(), keys.getPrivate(), cert, false, "http://x/b.xsl");
        assertTrue(plain.toString().contains("<SignatureMethod Algorithm=\"http://www.w3.org/2000/01/xmldsig/rsa-sha1\"/>"));
        assertTrue(plain.toString().contains("<DigestMethod Algorithm=\"" + DigestMethod.URI_200009SHA1 + "\"/>"));

        VerifyDOM p = verify(plain.toString());
        assertTrue(p.isValid());
        assertFalse(p.getSigners().get(0).getMeaning());
        assertNull(p.getSigners().get(0).getXslUri());
        VerifyDOM x = verify(withXsl.toString());
        assertTrue(x.isValid());
        assertEquals("http://x/b.xsl", x.getSigners().get(0).getXslUri());
    }

    @Test
    void sksCertificateSignsAndVerifiesThroughKeyName() throws Exception {
        // The test provider supplies the SKS certificate factory. It reads sks.token and
        // sks.signer from the file named by cfg.file.
        Security.addProvider(new SKSProvider());
        Path cfg = Files.writeString(dir.resolve("cfg.properties"), "sks.token=0a1b2c3d4e5f\nsks.signer=CN=Sks\n");
        String old = System.setProperty("cfg.file", cfg.toString());
        try {
            // No stream is passed. The subject read back later equals the sks.signer value from
            // cfg.
            Certificate sks = CertificateFactory.getInstance("SKS").generateCertificate(null);
            StringWriter out = new StringWriter();
            // A null private key is enough for an SKS certificate. The output names the key as SKS
            // in KeyName and uses the sks signature algorithm.
            new XMLSigner().signEnveloping(out, pay(), null, sks);
            assertTrue(out.toString().contains("<KeyName>SKS</KeyName>"));
            assertTrue(out.toString().contains("Algorithm=\"http://www.w3.org/2000/01/xmldsig/sks\""));

            VerifyDOM v = verify(out.toString());
            assertTrue(v.isValid());
            assertInstanceOf(SKSCertificate.class, v.getCertificate());
            assertEquals("CN=Sks", ((SKSCertificate) v.getCertificate()).getSubject());
            // An SKS signature is reachable only through getCertificate and adds nothing to the
            // X509 signer list.
            assertTrue(v.getSigners().isEmpty());

            // Changing only the token makes the same document fail, so verification depends on the
            // token in cfg at the time of checking.
            Files.writeString(cfg, "sks.token=ffff\n");
            assertFalse(verify(out.toString()).getSignedInfoValidity());
        } finally {
            // The previous cfg.file value is put back even when an assertion fails.
            TestPki.restore("cfg.file", old);
        }
    }

    @Test
    void detachedWithAttachmentsAndASecondSignatureVerify() throws Exception {
        Path plain = Files.writeString(dir.resolve("a.txt"), "plain attachment");
        Path zipped = Files.writeString(dir.resolve("z.txt"), "zipped attachment ".repeat(40));
        Path stored = dir.resolve("z.zlib");
        // The signer reads the plain file for z.txt, marked as transformed, and writes a zlib
        // Transform. The verifier is handed the compressed copy for that URI, and the signature is
        // valid only if the two agree.
        Zlib.zip(zipped.toString(), stored.toString());
        FileReference z = ref("http://files/z.txt", zipped);
        z.setTransformed(true);
        StringWriter out = new StringWriter();
        new XMLSigner().signDetached(out, pay(), new PrivateKey[] {keys.getPrivate()}, new Certificate[] {cert},
                new FileReference[] {ref("http://files/a.txt", plain), z}, true, "http://x/a.xsl",
                List.of(new SignatureProperty(SignatureProperty.LITE_LOGIN_TYPE, "pwd")));
        // The detached output is wrapped in a doc root before parsing. addSignature later works on
        // that same tree.
        String doc = "<doc>" + out + "</doc>";
        assertTrue(doc.contains("<Transform Algorithm=\"http://www.ftc.ru/xmldsig#zlib\"/>"));

        Map<String, Path> files = Map.of("http://files/a.txt", plain, "http://files/z.txt", stored);
        // Each referenced URI resolves to a FileReference on the file the verifier should read.
        InputFileResolver resolver = uri -> ref(uri, files.get(uri));
        VerifyMS v = new VerifyMS(resolver);
        v.verify(TestPki.parse(doc).getDocumentElement());
        assertTrue(v.isValid());
        assertEquals(1, v.getSigners().size());
        X509Signer s = v.getSigners().get(0);
        assertEquals(cert, s.getCertificate());
        assertTrue(s.getMeaning());
        assertEquals("http://x/a.xsl", s.getXslUri());
        assertEquals("pwd", s.getLiteLoginType());
        // Both attachments show up in the extended info the verifier reads.
        assertEquals(2, v.getExtInf().getAttaches().size());

        KeyPair keys2 = TestPki.rsa();
        X509Certificate cert2 = TestPki.selfSigned("CN=Second,O=Test", keys2);
        StringWriter out2 = new StringWriter();
        // The signature method is passed as null. The second signer gets an on-behalf-of property
        // and a SHA-256 digest.
        new XMLSigner().addSignature(out2, TestPki.parse(doc).getDocumentElement(), keys2.getPrivate(), cert2,
                List.of(new OnBehalfOfProperty("CN=Boss", "CN=CA")), DigestMethod.URI_SHA256, null);
        VerifyMS v2 = new VerifyMS(resolver);
        v2.verify(TestPki.parse(out2.toString()).getDocumentElement());
        // Signers are listed in the order they signed: the original first, then the added one.
        assertEquals(2, v2.getSigners().size());
        assertEquals(cert, v2.getSigners().get(0).getCertificate());
        assertEquals(cert2, v2.getSigners().get(1).getCertificate());
        assertEquals("CN=Boss", v2.getSigners().get(1).getOnBehalfOf().getSubject());
    }
}
