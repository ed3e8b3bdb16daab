/*
 * Tests VerifyMS on signatures wrapped in a doc element, both enveloping ones and detached ones
 * that reach an attachment through a manifest. Attachment files come from the InputFileResolver
 * passed to the constructor; with the no-argument constructor they come from TMPFILESDIR in the
 * file named by cfg.file. A failed check throws SignatureVerifyExceptionEx with a message naming
 * the failed step. The last test swaps the SignatureMethod factory to record the verification key
 * and puts the default back in finally.
 */
package com.taltavia.xml.dsig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.appmod.XMLSigner;
import com.taltavia.security.cert.mespro.MessageProPublicKey;
import com.taltavia.test.TestPki;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import ru.fentetec.web.xmlsig.attach.FileReference;
import ru.fentetec.web.xmlsig.attach.InputFileResolver;

class VerifyMSTest {

    static final String URI = "http://files.example/in/a.txt";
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

    /**
     * VerifyMS is always handed a doc element that holds the signature, never the signature
     * element itself.
     */
    static Element root(String xml) throws Exception {
        return TestPki.parse("<doc>" + xml + "</doc>").getDocumentElement();
    }

    /**
     * Describes file as the attachment for uri; the resolvers below return one of these for every
     * URI they are asked about.
     */
    static FileReference ref(String uri, Path file) {
        FileReference r = new FileReference();
        r.setManifestUri(uri);
        r.setLocalFile(file.toFile());
        r.setFileLink(file.toString());
        r.setOriginalName(file.getFileName().toString());
        return r;
    }

    /** A detached signature over pay() with the attachment file under URI. */
    static String detached(Path attachment) throws Exception {
        StringWriter out = new StringWriter();
        new XMLSigner().signDetached(out, pay(), new PrivateKey[] {keys.getPrivate()}, new Certificate[] {cert},
                new FileReference[] {ref(URI, attachment)});
        return out.toString();
    }

    @Test
    void envelopingIsTriedFirst() throws Exception {
        StringWriter out = new StringWriter();
        new XMLSigner().signEnveloping(out, pay(), keys.getPrivate(), cert);
        // A resolver that returns null for every URI is enough for the enveloping form.
        VerifyMS v = new VerifyMS(uri -> null);
        v.verify(root(out.toString()));
        assertTrue(v.isValid());
        assertEquals(2, v.getNumberOfObjects());
        assertEquals(cert, v.getCertificates()[0]);

        VerifyMS bad = new VerifyMS(uri -> null);
        // Changing the amount makes object 0 invalid, and this is reported through isValid rather
        // than as an exception.
        bad.verify(root(out.toString().replace("10.00", "90.00")));
        assertFalse(bad.isValid());
        assertFalse(bad.getObjectValidity(0));
    }

    @Test
    void aChangedDataElementManifestOrAttachmentFails() throws Exception {
        Path a = Files.writeString(dir.resolve("a.txt"), "attachment");
        String doc = detached(a);
        InputFileResolver resolver = uri -> ref(uri, a);
        VerifyMS good = new VerifyMS(resolver);
        good.verify(root(doc));
        assertEquals(1, good.getNumberOfObjects());

        // A changed data element, a Reference cut from the manifest and changed attachment
        // contents each fail with their own message.
        fails(resolver, doc.replace("10.00", "90.00"), "Reference verification with Id='Res0' failed");
        // The non-greedy pattern removes every Reference that has a URI attribute, together with
        // the whitespace after it.
        fails(resolver, doc.replaceAll("(?s)<Reference URI=.*?</Reference>\\s*", ""), "Manifest digest does not match");
        Files.writeString(a, "attachment, changed");
        fails(resolver, doc, "File digest does not match");
    }

    static void fails(InputFileResolver resolver, String doc, String why) {
        // A null resolver selects the no-argument constructor, which goes through cfg.file.
        VerifyMS v = resolver == null ? new VerifyMS() : new VerifyMS(resolver);
        String message = assertThrows(SignatureVerifyExceptionEx.class, () -> v.verify(root(doc))).getMessage();
        assertTrue(message.contains(why), message);
    }

    @Test
    void defaultResolverTakesAttachmentsFromTmpFilesDir() throws Exception {
        String doc = detached(Files.writeString(dir.resolve("a.txt"), "attachment"));
        Path tmp = Files.createDirectories(dir.resolve("tmpfiles"));
        Path copy = Files.writeString(tmp.resolve("a.txt"), "attachment");
        Path cfg = Files.writeString(dir.resolve("cfg.properties"), "TMPFILESDIR=" + tmp + "\n");
        // setProperty returns the earlier value, which restore puts back or clears.
        String old = System.setProperty("cfg.file", cfg.toString());
        try {
            VerifyMS v = new VerifyMS();
            v.verify(root(doc));
            // The default resolver picks the TMPFILESDIR copy, not the file that was signed, so
            // changing the copy makes verification fail.
            assertEquals(copy.toFile(), v.getExtInf().getAttaches().get(0).getLocalFile());
            Files.writeString(copy, "other");
            fails(null, doc, "File digest does not match");
        } finally {
            TestPki.restore("cfg.file", old);
        }
    }

    @Test
    void messageProKeyAlgorithmIsVerifiedWithMessageProPublicKey() throws Exception {
        Path a = Files.writeString(dir.resolve("a.txt"), "attachment");
        String doc = detached(a);
        List<PublicKey> used = new ArrayList<>();
        // Every method from the default factory is rewrapped around its own signature object, and
        // each key passed to initVerify(c, key) is recorded.
        SignatureMethod.setFactory(new SignatureMethodFactoryImpl() {
            @Override
            public SignatureMethod getInstance(String uri) {
                return new SignatureMethod(uri, super.getInstance(uri).signature) {
                    @Override
                    public void initVerify(X509Certificate c, PublicKey key) throws java.security.InvalidKeyException {
                        used.add(key);
                        super.initVerify(c, key);
                    }
                };
            }
        });
        // gpk.config names a properties file that sets provider.RSA; with it set, verification
        // must use a MessageProPublicKey.
        Path gpk = Files.writeString(dir.resolve("gpk.properties"), "provider.RSA=MessagePRO\n");
        String old = System.setProperty("gpk.config", gpk.toString());
        try {
            VerifyMS v = new VerifyMS(uri -> ref(uri, a));
            v.verify(root(doc));
            assertEquals(cert, v.getSigners().get(0).getCertificate());
            // Exactly one key is recorded, so initVerify ran once for the single signer.
            assertEquals(1, used.size());
            assertInstanceOf(MessageProPublicKey.class, used.get(0));
        } finally {
            TestPki.restore("gpk.config", old);
            // The default factory goes back in place so that later tests get plain SignatureMethod
            // instances.
            SignatureMethod.setFactory(new SignatureMethodFactoryImpl());
        }
    }
}
