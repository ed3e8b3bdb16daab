/*
 * Starts an in-memory UnboundID directory holding a CA entry with a CRL and a person entry with a
 * certificate. It points cfg.file at a properties file with the directory URL and a reader
 * account. Against this it checks Retriever lookups by owner, issuer and version, by issuer and
 * serial, by a filter template, and of a CA's CRL. Because searches need a bind, every lookup must
 * authenticate as the configured user. The second test checks empty results, that no connection
 * stays open, and the outcome when nothing listens on the port.
 */
package com.taltavia.appmod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.test.TestPki;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.OperationType;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RetrieverTest {
    static final String CA = "cn=Test Root CA,o=Test", OWNER = "CN=John Doe,O=Test";
    static InMemoryDirectoryServer ds;
    static X509Certificate cert;
    static byte[] crl;
    static Path cfg;
    /** Connections the directory has accepted and not yet seen closed. */
    static final AtomicInteger open = new AtomicInteger();
    /**
     * The previous value is read when the class loads, so stopDirectory can put it back once all
     * tests are done.
     */
    static String oldCfg = System.getProperty("cfg.file");
    @TempDir
    static Path dir;

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("o=Test");
        c.setSchema(null); // issuer, version and crlsignature are in no standard schema
        c.addAdditionalBindCredentials("cn=Reader,o=Test", "secret");
        // Searches without a bind are refused, so an empty result from an unbound Retriever would
        // make the success checks fail.
        c.setAuthenticationRequiredOperationTypes(EnumSet.of(OperationType.SEARCH));
        c.setAccessLogHandler(new Handler() {
            public void publish(LogRecord r) {
                open.addAndGet(r.getMessage().contains(" CONNECT ") ? 1 : r.getMessage().contains(" DISCONNECT ") ? -1 : 0);
            }
            public void flush() {
            }
            public void close() {
            }
        });
        // Port 0 picks a free loopback port, and the cfg below reads it back through
        // getListenPort.
        c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ds = new InMemoryDirectoryServer(c);
        ds.startListening();
        KeyPair keys = TestPki.rsa();
        // The certificate is signed with its own key under the CA name, with serial 7, the value
        // the serial searches use.
        cert = TestPki.cert(OWNER, keys, CA, keys.getPrivate(), BigInteger.valueOf(7), false);
        crl = new X509v2CRLBuilder(new X500Name(CA), new Date())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        ds.add(new Entry("o=Test", new Attribute("objectClass", "organization")));
        ds.add(new Entry(CA, new Attribute("objectClass", "certificationAuthority"),
                new Attribute("crlSignature", "crl-sig"), new Attribute("certificateRevocationList", "crl-1".getBytes(), crl)));
        ds.add(new Entry("uid=jdoe,o=Test", new Attribute("objectClass", "person"), new Attribute("owner", OWNER),
                new Attribute("issuer", CA), new Attribute("version", "3"), new Attribute("serialNumber", "7"),
                new Attribute("userCertificate", cert.getEncoded())));
        // Keys read by Retriever: ldapURL, caDN.1 as a search base, and ldapUser with ldapPassword
        // for the bind.
        cfg = Files.writeString(dir.resolve("cfg.properties"), "ldapURL=ldap://127.0.0.1:" + ds.getListenPort()
                + "/\ncaDN.1=o=Test\nldapUser=cn=Reader,o=Test\nldapPassword=secret\n");
        System.setProperty("cfg.file", cfg.toString());
    }

    @AfterAll
    static void stopDirectory() {
        ds.shutDown(true);
        TestPki.restore("cfg.file", oldCfg);
    }

    @Test
    void findsCertificatesAndCrlBindingAsTheCfgUser() throws Exception {
        Retriever r = new Retriever();
        // The arguments are owner, issuer and version. The result is keyed by lowercased attribute
        // names, with the certificate as byte[] and the serial as a String.
        Hashtable t = r.retrieve(OWNER, CA, "3");
        assertArrayEquals(cert.getEncoded(), (byte[]) t.get("usercertificate"));
        assertEquals("7", t.get("serialnumber"));

        t = r.retrieve(CA, "7");
        assertEquals(OWNER, t.get("owner"));
        assertArrayEquals(cert.getEncoded(), (byte[]) t.get("usercertificate"));
        assertEquals("3", t.get("version"));

        // The filter template's {0} is filled from the array. Keys here keep the directory's own
        // case, such as userCertificate.
        t = Retriever.findAll(null, "(serialNumber={0})", new String[] {"7"});
        assertEquals(OWNER, t.get("owner"));
        assertArrayEquals(cert.getEncoded(), (byte[]) t.get("userCertificate"));

        t = r.getCRL(CA); // a DN with spaces, as CA names here have
        assertArrayEquals("crl-sig".getBytes(), (byte[]) t.get("crlsignature"));
        // Multiple values come back as a String[].
        String[] crls = (String[]) t.get("certificaterevocationlist");
        assertEquals("crl-1", crls[0]);
        // The String's ISO-8859-1 bytes equal the DER CRL, which means each byte was carried as
        // one char.
        assertArrayEquals(crl, crls[1].getBytes(StandardCharsets.ISO_8859_1)); // a DER CRL comes back whole
    }

    @Test
    void emptyTableWhenNothingMatchesOrNoServerAnswersAndNoConnectionIsLeftOpen() throws Exception {
        Retriever r = new Retriever();
        // Only the version differs from the successful lookup, so the match must cover all three
        // fields. Serial 8 likewise matches nothing.
        assertTrue(r.retrieve(OWNER, CA, "4").isEmpty());
        assertTrue(r.retrieve(CA, "8").isEmpty());
        assertTrue(Retriever.findAll(null, "(serialNumber={0})", new String[] {"8"}).isEmpty());
        assertTrue(r.getCRL("uid=jdoe,o=Test").isEmpty()); // not a certificationAuthority
        assertTrue(r.getCRL("cn=No CA,o=Test").isEmpty());
        // The loop waits up to five seconds for the counter to reach zero and then asserts it.
        for (long end = System.currentTimeMillis() + 5000; open.get() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20); // the directory sees a close a moment after the client makes it
        }
        assertEquals(0, open.get());

        int port;
        // A free port is found and closed again, so any connection to it is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // retrieve on an unreachable server returns an empty table instead of throwing.
        assertTrue(new Retriever("ldap://127.0.0.1:" + port + "/o=Test").retrieve(OWNER, CA, "3").isEmpty());
        // No CRL could be read: an error, never the empty table of an issuer without one.
        System.setProperty("cfg.file", Files.writeString(dir.resolve("down.properties"), "ldapURL=ldap://127.0.0.1:" + port + "/\nldapUser=u\nldapPassword=p\n").toString());
        try {
            assertThrows(SecurityException.class, () -> r.getCRL(CA));
        } finally {
            // The original cfg.file is restored in finally so that a failed assertion does not
            // leave the dead server configured.
            System.setProperty("cfg.file", cfg.toString());
        }
    }
}
