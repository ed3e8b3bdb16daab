/*
 * Checks DigestMethod and SignatureMethod lookups by URI. Digests of "abc" are compared with known
 * values, and the GOST digests with BouncyCastle's own results. Signatures are signed and verified
 * with RSA keys and a GOST 2012 key. Unknown URIs differ between the two: DigestMethod returns
 * null, while SignatureMethod throws IllegalArgumentException.
 */
package com.taltavia.xml.dsig;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.test.TestPki;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class DigestSignatureMethodTest {

    static final byte[] ABC = "abc".getBytes(UTF_8);

    /**
     * Feeds the data through all three write forms in turn, a one-byte slice, a single byte and
     * then the rest, so a correct digest shows that they append in order; data needs at least two
     * bytes.
     */
    static byte[] digest(String uri, byte[] data) throws Exception {
        DigestMethod d = DigestMethod.getInstance(uri);
        assertEquals(uri, d.getURI());
        d.write(data, 0, 1);
        d.write(data[1]);
        d.write(java.util.Arrays.copyOfRange(data, 2, data.length));
        return d.getDigest();
    }

    static String hex(byte[] b) {
        // Gives two lowercase hex digits per byte. Signum 1 keeps a high first byte positive, and
        // the width pads leading zero bytes back, so {0x00, 0x0f} becomes %04x of 15, that is
        // "000f".
        return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
    }

    @Test
    void digestMethodsGiveTheStandardDigests() throws Exception {
        String sha1 = "a9993e364706816aba3e25717850c26c9cd0d89d";
        assertEquals(sha1, hex(digest(DigestMethod.URI_SHA1, ABC)));
        // The two SHA-1 URIs must give the same digest.
        assertEquals(sha1, hex(digest(DigestMethod.URI_200009SHA1, ABC)));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(digest(DigestMethod.URI_SHA256, ABC)));
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", hex(digest(DigestMethod.URI_SHA512, ABC)));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(digest(DigestMethod.URI_MD5, ABC)));
        assertNull(DigestMethod.getInstance("urn:none"));
    }

    @Test
    void gostDigestsAndSignaturesWithBouncyCastle() throws Exception {
        // addProvider returns -1 when BC is already installed, so finally removes BC only when
        // this test added it.
        boolean added = Security.addProvider(new BouncyCastleProvider()) != -1;
        try {
            String[][] gost = {{DigestMethod.URI_GOST3411, "GOST3411"},
                    {DigestMethod.URI_GOST3411_2012_256, "GOST3411-2012-256"},
                    {DigestMethod.URI_GOST3411_2012_512, "GOST3411-2012-512"}};
            for (String[] g : gost) {
                // Each GOST URI must produce the same bytes as the BC algorithm named beside it.
                assertArrayEquals(MessageDigest.getInstance(g[1], "BC").digest(ABC), digest(g[0], ABC), g[0]);
            }
            String more = "http://www.w3.org/2001/04/xmldsig-more#gostr3410";
            // These lookups only have to succeed; no key is used with them.
            SignatureMethod.getInstance("http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withGOST_R34.10-94");
            SignatureMethod.getInstance(more + "2001-gostr3411");
            SignatureMethod.getInstance(more + "2012-gostr34112012-512");
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECGOST3410-2012", "BC");
            kpg.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
            // Only the 2012-256 method is signed and verified, with a key on the Tc26 256-bit
            // paramSetA curve.
            roundTrip(more + "2012-gostr34112012-256", kpg.generateKeyPair());
            // BouncyCastle has no BicryptSG: an unavailable JCA algorithm throws, as XMLSignature relies on
            assertThrows(IllegalArgumentException.class,
                    () -> SignatureMethod.getInstance("http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withBicryptSG"));
        } finally {
            if (added) {
                Security.removeProvider("BC");
            }
        }
    }

    /**
     * Signs with one SignatureMethod and verifies with a second from the same URI. initVerify is
     * called again before the negative check so that verification starts over, and data changed
     * from abc to abd must then fail.
     */
    static void roundTrip(String uri, KeyPair keys) throws Exception {
        SignatureMethod s = SignatureMethod.getInstance(uri);
        assertEquals(uri, s.getURI());
        s.initSign(keys.getPrivate());
        s.update(ABC);
        byte[] sig = s.sign();
        SignatureMethod v = SignatureMethod.getInstance(uri);
        v.initVerify(keys.getPublic());
        v.update(ABC);
        assertTrue(v.verify(sig), uri);
        v.initVerify(keys.getPublic());
        v.update("abd".getBytes(UTF_8));
        assertFalse(v.verify(sig), uri);
    }

    @Test
    void rsaSignatureMethodsSignAndVerifyAndUnknownUrisThrow() throws Exception {
        KeyPair keys = TestPki.rsa();
        roundTrip("http://www.w3.org/2000/01/xmldsig/rsa-sha1", keys);
        // The 2000/01 and 2000/09 rsa-sha1 URIs both sign and verify.
        roundTrip("http://www.w3.org/2000/09/xmldsig#rsa-sha1", keys);
        assertThrows(IllegalArgumentException.class, () -> SignatureMethod.getInstance("urn:none"));
        // A null URI is rejected with the same exception as an unknown one.
        assertThrows(IllegalArgumentException.class, () -> SignatureMethod.getInstance(null));
    }
}
