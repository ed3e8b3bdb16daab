/*
 * Checks the two stylesheet resolvers for SafeTouch: the resource-based one with its bundled
 * default, and the folder-based one. An external URL carries the file name and an unpadded
 * URL-safe Base64 MD5 of the content. On verify, only the file name picks the file, and the hash
 * is checked according to HashCheckMode. The last step installs the folder resolver globally and
 * builds a TLV through it; the saved global resolver is put back after each test.
 */
package ru.fentetec.web.xmlsig.safetouch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taltavia.test.TestPki;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.web.xmlsig.safetouch.SafeTouchXslResolver.HashCheckMode;

class XslResolverTest {

    /**
     * Read when the test instance is created, before any test swaps the global resolver.
     */
    private final SafeTouchXslResolver saved = SafeTouch.getSafeTouchXslResolver();

    @AfterEach
    void restore() {
        SafeTouch.setSafeTouchXslResolver(saved);
    }

    private static String md5(byte[] data) throws Exception {
        // Uses the same encoding as the md5 query parameter of external URLs.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("MD5").digest(data));
    }

    @Test
    void bundledDefaultXslIsNamedByItsHashAndResolvedByNameOnVerify() throws Exception {
        byte[] bundled;
        // The resource path is relative to this class's package, where the resolver's bundled
        // default is expected to live.
        try (InputStream in = getClass().getResourceAsStream("res/basic-pi.xsl")) {
            bundled = in.readAllBytes();
        }
        SafeTouchXsl def = new ResXslResolver(HashCheckMode.No).getDefaultXsl();
        assertArrayEquals(bundled, def.getContent());
        String good = "http://www.xsl-provider.example/stylesheets/basic-pi.xsl?md5=" + md5(bundled);
        assertEquals(good, def.getExternalUrl().toString());

        // Any host and path: only the file name picks the bundled file.
        String wrong = "http://elsewhere.example/v301/basic-pi.xsl?md5=" + md5(new byte[1]);
        // In every mode the matching URL resolves. Only Error rejects a mismatched hash; the other
        // modes return the bundled file anyway.
        for (HashCheckMode mode : HashCheckMode.values()) {
            ResXslResolver r = new ResXslResolver(mode);
            assertArrayEquals(bundled, r.getFromExternalForVerify(new URL(good)).getContent(), mode.name());
            if (mode == HashCheckMode.Error) {
                assertThrows(SafeTouchXslResolveException.class, () -> r.getFromExternalForVerify(new URL(wrong)));
            } else {
                assertArrayEquals(bundled, r.getFromExternalForVerify(new URL(wrong)).getContent(), mode.name());
            }
        }
        // An unknown file name fails even when hashes are not checked.
        assertThrows(SafeTouchXslResolveException.class, () -> new ResXslResolver(HashCheckMode.No)
                .getFromExternalForVerify(new URL("http://elsewhere.example/missing.xsl?md5=AA")));
    }

    @Test
    void baseDirResolverReadsItsFolderAndLetsACanonicalizerBeMade(@TempDir Path dir) throws Exception {
        // A stylesheet that always asks for a free message with one line.
        byte[] xsl = ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><free><line1>folder</line1></free></xsl:template></xsl:stylesheet>")
                .getBytes(StandardCharsets.UTF_8);
        Files.write(dir.resolve("mine.xsl"), xsl);
        String good = "http://x.example/a/mine.xsl?md5=" + md5(xsl);

        BaseDirXslResolver r = new BaseDirXslResolver(HashCheckMode.Error, dir.toFile());
        // A folder resolver has no default stylesheet.
        assertNull(r.getDefaultXsl());
        // Only the file name of the local URL is used; the content comes from the resolver's own
        // folder.
        SafeTouchXsl local = r.getFromLocalForSign(new URL("file:/elsewhere/mine.xsl"));
        assertArrayEquals(xsl, local.getContent());
        // This stylesheet has no xsl:output; the transformer still omits the declaration.
        assertEquals("yes", local.getTransformer().getOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION));
        // The external URL is rebuilt on the same fixed host and path as the bundled default,
        // whatever the local URL was.
        assertEquals("http://www.xsl-provider.example/stylesheets/mine.xsl?md5=" + md5(xsl),
                local.getExternalUrl().toString());
        assertArrayEquals(xsl, r.getFromExternalForVerify(new URL(good)).getContent());
        // Error mode rejects the right file name when it comes with the wrong hash.
        assertThrows(SafeTouchXslResolveException.class,
                () -> r.getFromExternalForVerify(new URL("http://x.example/mine.xsl?md5=" + md5(new byte[1]))));

        SafeTouch.setSafeTouchXslResolver(r);
        SafeTouchCanonicalizer c = new SafeTouchCanonicalizer();
        // METAXSL names the stylesheet by its external URL, which the globally set resolver maps
        // back to the folder file.
        c.setAuxParameter("METAXSL", good);
        byte[] tlv = c.buildTLV(TestPki.parse("<doc document_type='d'/>").getDocumentElement(), new byte[] { 7 });
        // The stylesheet ignores the document's content. The expected result is the header with
        // class 0xff, then tag 0xf1 with length 0,6 and "folder", then tag 0xff with the one
        // digest byte.
        assertArrayEquals(new byte[] { 1, 0, 2, 0x35, 0x35, 2, 0, 1, (byte) 0xff,
                (byte) 0xf1, 0, 6, 'f', 'o', 'l', 'd', 'e', 'r', (byte) 0xff, 0, 1, 7 }, tlv);
    }
}
