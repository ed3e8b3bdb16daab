/*
 * Checks the event classes built from signed documents, certificates and attachments. RequestEvent
 * turns each X.509 certificate into an X509Signer and copies the signers, aux doc id and
 * attachments into its ExtInfo. ResponseEvent and EchoResponseEvent keep the event they answer as
 * their cause. CommunicationMode maps SSL and HTTPS to an SSLCommunication.
 */
package com.taltavia.appmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.stubs.sks.SKSProvider;
import com.taltavia.test.TestPki;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class EventsTest {

    @Test
    void eventsKeepTheirDataInExtInfoAndListItInToString() throws Exception {
        KeyPair ca = TestPki.rsa();
        // Signed by a separate CA key under a different name, so issuer and subject differ and
        // each can be told apart in the checks.
        X509Certificate cert = TestPki.cert("CN=Payer,O=Shop", TestPki.rsa(), "CN=Root CA,O=Bank", ca.getPrivate(),
                BigInteger.TEN, false);
        Element doc = TestPki.parse("<pay sum=\"5\"/>").getDocumentElement();
        FileAttache file = new FileAttache("/tmp/f1", "invoice.pdf", "att/1");

        RequestEvent req = new RequestEvent("aux-1", List.of(doc), List.of(cert), List.of(file));
        // The expected strings are the DN objects' toString forms, which are what the signer
        // stores.
        String issuer = "" + cert.getIssuerDN(), subject = "" + cert.getSubjectDN();
        X509Signer signer = (X509Signer) req.getSigners().iterator().next();
        assertEquals(issuer, signer.getIssuer());
        assertEquals(subject, signer.getSubject());
        // ExtInfo's data authentication carries the same issuer name as the signer.
        assertEquals(issuer,
                req.getExtInfo().getSecureInfo().getAuthentication().getDataAuthentication()[0].getX509Data().getIssuerName());
        assertEquals("aux-1", req.getExtInfo().getSecureInfo().getNonRepudation().getOriginNonRepudation().getAuxilaryDocId());
        assertEquals("invoice.pdf", req.getExtInfo().getAttaches().getaFile()[0].getOriginalName());
        assertEquals(file.toString(), req.getFileAttaches().iterator().next().toString());
        // A request built this way needs no signing and has no action.
        assertFalse(req.getNeedSign());
        assertNull(req.getAction());
        String text = req.toString();
        // toString lists the objects, attachments and signers, each with its index.
        assertTrue(text.contains(" obj[0]=<pay sum=\"5\"/>"), text);
        assertTrue(text.contains(" attache[0]=" + file), text);
        assertTrue(text.contains(" signer[0]=X509Signer{issuer=[" + issuer + "],subject=[" + subject + "]"), text);

        // needSign true makes ExtInfo claim content integrity, and the signers are taken over from
        // the request.
        ResponseEvent rep = new ResponseEvent(req, true, req.getSigners(), List.of(), "aux-2");
        assertTrue(rep.getNeedSign());
        assertTrue(rep.getExtInfo().getSecureInfo().getDataIntegrity().isContentIntegrity());
        assertEquals("aux-2", rep.getAuxDocId());
        assertTrue(rep.getFileAttaches().isEmpty());
        assertEquals(signer.toString(), rep.getSigners().iterator().next().toString());
        // The response's toString embeds its cause's event text.
        assertTrue(rep.toString().contains(", cause= Event (action=null"), rep.toString());

        EchoResponseEvent echo = new EchoResponseEvent(rep, "aux-3");
        assertEquals("aux-3", echo.getAuxDocId());
        // An echo response carries no signers of its own.
        assertTrue(echo.getSigners().isEmpty());
        assertEquals(rep, echo.getCause());

        // A null certificate in the list is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new RequestEvent(null, null, java.util.Collections.singletonList(null), null));
    }

    @Test
    void aRequestFromSksCertificatesKeepsOnlyItsX509SignersInExtInfo() throws Exception {
        // The stub SKS provider builds a non-X.509 certificate from three bytes.
        Certificate sks = CertificateFactory.getInstance("SKS", new SKSProvider())
                .generateCertificate(new ByteArrayInputStream(new byte[] {1, 2, 3}));
        RequestEvent onlySks = new RequestEvent("aux", null, List.of(sks), null);
        // A certificate that is not X.509 gives no signer, while the aux doc id is still kept.
        assertTrue(onlySks.getSigners().isEmpty());
        assertEquals("aux", onlySks.getAuxDocId());

        X509Certificate cert = TestPki.selfSigned("CN=Clerk", TestPki.rsa());
        RequestEvent mixed = new RequestEvent(null, null, List.of(sks, cert), null);
        // In a mixed list only the X.509 certificate becomes a signer.
        assertEquals(List.of("CN=Clerk"), mixed.getSigners().stream().map(s -> ((X509Signer) s).getSubject()).toList());
    }

    @Test
    void sslAndHttpsGiveAnSslCommunication() throws Exception {
        assertTrue(CommunicationMode.getCommunication("SSL") instanceof SSLCommunication);
        Communication https = CommunicationMode.getCommunication("HTTPS");
        assertTrue(https instanceof SSLCommunication);
        // HTTPS maps to the registered protocol "https".
        assertEquals("https", https.getRegisterdProtocol());
    }
}
