/*
 * Checks that AppUtils.signDetached, given the attachments that parseExtInfo reads from an
 * ext-info request, sends a named attachment zlib-compressed to a local upload server and signs it
 * by the URI that server gives back. It also checks that the digests use SHA-256 and that VerifyMS
 * accepts the result when each URI resolves to a local file. The cfg file property points AppUtils
 * at the server. The server and the earlier property value are reset after each test.
 */
package com.taltavia.appmod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.stubs.trnmod.UploadServer;
import com.taltavia.test.TestPki;
import com.taltavia.tools.Cfg;
import com.taltavia.xml.dsig.DigestMethod;
import com.taltavia.xml.dsig.VerifyMS;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import ru.fentetec.web.xmlsig.attach.FileReference;

class AppUtilsSignDetachedTest {

    @TempDir
    Path dir;
    private UploadServer server;
    /**
     * Read when the test instance is built, before the test changes the property, so restore can
     * put back the earlier value, null included.
     */
    private final String oldCfg = System.getProperty(Cfg.FILE_PROPERTY);

    @AfterEach
    void restore() {
        // Null when the test failed before creating the server, so there is nothing to stop.
        if (server != null) {
            server.stop();
        }
        TestPki.restore(Cfg.FILE_PROPERTY, oldCfg);
    }

    /**
     * Attachments as parseExtInfo gives them from an ext-info request: a named one is zipped,
     * uploaded and referenced by the URI the server answers; one without an original name is
     * referenced by its manifest name as it is. The result verifies.
     */
    @Test
    void attachmentsAreUploadedZippedAndTheSignatureVerifies() throws Exception {
        File uploads = dir.resolve("uploads").toFile();
        // The real port is read back with getPort when the expected URI is built below.
        server = new UploadServer(0, uploads);
        server.start();
        // The cfg file maps TRNMOD to the server's upload URL, and the property makes AppUtils
        // read this file.
        Path cfg = Files.writeString(dir.resolve("cfg.properties"), "TRNMOD=" + server.getUploadUrl() + "\n");
        System.setProperty(Cfg.FILE_PROPERTY, cfg.toString());

        // "Quarterly report\n" is 17 bytes, so the body is 17 × 200 = 3400 bytes.
        byte[] report = "Quarterly report\n".repeat(200).getBytes("UTF-8");
        Path reportFile = Files.write(dir.resolve("report.txt"), report);
        Path plainFile = Files.write(dir.resolve("plain.bin"), new byte[] {1, 2, 3});
        // The first file has an original-name and the second has only a manifest-uri, which covers
        // both attachment cases.
        Hashtable ext = AppUtils.parseExtInfo("<ext-info><attaches><file file-link='" + reportFile
                + "' original-name='report.txt'/><file file-link='" + plainFile + "' manifest-uri='plain.bin'/>"
                + "</attaches></ext-info>");
        KeyPair keys = TestPki.rsa();
        X509Certificate cert = TestPki.selfSigned("CN=App,O=Test", keys);
        StringWriter out = new StringWriter();
        AppUtils.signDetached(out, TestPki.parse("<pay><amount>10.00</amount></pay>").getDocumentElement(),
                keys.getPrivate(), cert, ext);

        // Only the named attachment reaches the server, and it is stored under a name ending in
        // _report.txt.
        File[] stored = uploads.listFiles();
        assertEquals(1, stored.length);
        assertTrue(stored[0].getName().endsWith("_report.txt"));
        // Inflating the stored file gives back the original bytes, which shows the upload is zlib
        // data.
        try (InflaterInputStream in = new InflaterInputStream(new FileInputStream(stored[0]))) {
            assertArrayEquals(report, in.readAllBytes());
        }
        // No compressed ".z" copy is left beside the source file.
        assertFalse(new File(reportFile + ".z").exists());
        String uri = "http://127.0.0.1:" + server.getPort() + "/files/" + stored[0].getName();
        String signed = out.toString();
        assertTrue(signed.contains("URI=\"" + uri + "\""), signed);
        assertTrue(signed.contains("DigestMethod Algorithm=\"" + DigestMethod.URI_SHA256 + "\""), signed);
        assertFalse(signed.contains(DigestMethod.URI_MD5), signed);

        Element root = TestPki.parse("<root>" + signed + "</root>").getDocumentElement();
        // The resolver maps the server URI to the stored compressed file and any other URI to
        // plain.bin. This mirrors what signDetached referenced.
        VerifyMS verify = new VerifyMS(u -> {
            FileReference ref = new FileReference();
            ref.setFileLink(u);
            ref.setOriginalName(u);
            ref.setLocalFile(u.equals(uri) ? stored[0] : plainFile.toFile());
            return ref;
        });
        verify.verify(root);
        assertTrue(verify.isValid());
        assertEquals(cert, verify.getCertificates()[0]);
        assertEquals("10.00", verify.getSignedData().getTextContent());
        assertEquals(2, verify.getExtInf().getAttaches().size());
        // The uploaded attachment counts as transformed and the plain one does not.
        assertTrue(verify.getExtInf().getAttaches().get(0).isTransformed());
        assertFalse(verify.getExtInf().getAttaches().get(1).isTransformed());
    }
}
