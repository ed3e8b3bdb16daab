/*
 * Checks AppUtils.makeExtInfo and AppUtils.parseExtInfo as a pair. One request table is written in
 * two forms. Version 1 is an ExtInfo root with one element per field and carries only the
 * attaches. Version 2 is a namespaced ext-info root with attributes, signers and attaches. Parsing
 * each form must give back exactly the keys that form carries. The other tests cover null results
 * from makeExtInfo, defaults filled in by the parser, and the inputs it rejects with SAXException.
 */
package com.taltavia.appmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class ExtInfoXmlTest {

    @Test
    void bothVersionsParseBackIntoTheSameKeys() throws Exception {
        // Each FileAttache holds a link, an original name and a manifest URI, in that order.
        // Parsed attaches are later compared through toString, so they match only when their
        // string forms match.
        Vector files = new Vector(List.of(new FileAttache("/tmp/a.bin", "a.txt", "att/a"),
                new FileAttache("/tmp/b.bin", "b.txt", "att/b")));
        X509Signer signer = new X509Signer("CN=CA,O=T", "CN=Signer,O=T");
        signer.setMeaning(true);
        Hashtable req = new Hashtable();
        req.put("req.file.attaches", files);
        req.put("req.signers.x509", new Vector(List.of(signer)));
        // The URL holds an ampersand, so version 2 must write it as &amp; inside the attribute and
        // the parser must turn it back into a plain ampersand.
        req.put("oper.url", "http://host/doc?id=1&x=2");
        req.put("oper.action", "echo-forward");
        req.put("req.need.sign", "yes");
        req.put("req.srv.auxilary.doc.id", "srv-7");

        // Version 1 writes only the attaches. The signer, URL, action, sign flag and server
        // auxiliary id in the table are left out of its output.
        String v1 = AppUtils.makeExtInfo(req, 1);
        assertEquals("<ExtInfo><Attach><File><fileLink>/tmp/a.bin</fileLink><originalName>a.txt</originalName>"
                + "<manifestURI>att/a</manifestURI></File><File><fileLink>/tmp/b.bin</fileLink>"
                + "<originalName>b.txt</originalName><manifestURI>att/b</manifestURI></File></Attach></ExtInfo>", v1);
        Hashtable p1 = AppUtils.parseExtInfo(v1);
        // Because version 1 carried nothing else, its parse yields the attaches key alone.
        assertEquals(Set.of("req.file.attaches"), p1.keySet());
        assertEquals(files.toString(), p1.get("req.file.attaches").toString());

        String v2 = AppUtils.makeExtInfo(req, 2);
        // Attributes come out in alphabetical order, and setMeaning(true) on the signer is written
        // as meaning-code="1".
        assertEquals("<ext-info action=\"echo-forward\" auxilary-doc-id=\"srv-7\" need-sign=\"yes\" "
                + "url=\"http://host/doc?id=1&amp;x=2\" xmlns=\"http://www.ftc.ru/XMLSignature#ext-info\"><signers>"
                + "<x509-data issuer-name=\"CN=CA,O=T\" meaning-code=\"1\" subject-name=\"CN=Signer,O=T\"/></signers>"
                + "<attaches><file file-link=\"/tmp/a.bin\" manifest-uri=\"att/a\" original-name=\"a.txt\"/>"
                + "<file file-link=\"/tmp/b.bin\" manifest-uri=\"att/b\" original-name=\"b.txt\"/></attaches></ext-info>", v2);
        Hashtable p2 = AppUtils.parseExtInfo(v2);
        // The parse also adds req.signers.sks, although the request had no such key.
        assertEquals(Set.of("req.file.attaches", "req.signers.x509", "req.signers.sks", "oper.url", "oper.action",
                "req.need.sign", "req.srv.auxilary.doc.id"), p2.keySet());
        assertEquals(files.toString(), p2.get("req.file.attaches").toString());
        assertEquals("http://host/doc?id=1&x=2", p2.get("oper.url"));
        assertEquals("echo-forward", p2.get("oper.action"));
        assertEquals("yes", p2.get("req.need.sign"));
        assertEquals("srv-7", p2.get("req.srv.auxilary.doc.id"));
        // The x509 signer comes back as an X509Signer. Only its issuer and subject names are
        // checked here.
        X509Signer back = (X509Signer) ((Vector) p2.get("req.signers.x509")).get(0);
        assertEquals("CN=CA,O=T", back.getIssuer());
        assertEquals("CN=Signer,O=T", back.getSubject());
    }

    @Test
    void makeExtInfoGivesNullWithoutDataOrAttachesOrForAnUnknownVersion() {
        // An empty table gives null for version 2.
        Hashtable req = new Hashtable();
        assertNull(AppUtils.makeExtInfo(req, 2));
        req.put("oper.action", "response");
        // An action alone still gives null for version 1, which needs attaches. Version 3 is
        // unknown and gives null as well.
        assertNull(AppUtils.makeExtInfo(req, 1));
        assertNull(AppUtils.makeExtInfo(req, 3));
        // With an action and a client auxiliary id, version 2 produces output. The client id goes
        // into the same auxilary-doc-id attribute the server id used above, and signers and
        // attaches are written as empty elements.
        req.put("req.clnt.auxilary.doc.id", "clnt-1");
        assertEquals("<ext-info action=\"response\" auxilary-doc-id=\"clnt-1\" xmlns=\"http://www.ftc.ru/XMLSignature#ext-info\">"
                + "<signers/><attaches/></ext-info>", AppUtils.makeExtInfo(req, 2));
    }

    @Test
    void parseExtInfoReadsSksSignersDefaultsNeedSignAndRejectsOtherRoots() throws Exception {
        // An empty string parses to an empty table rather than throwing.
        assertTrue(AppUtils.parseExtInfo("").isEmpty());
        // Each sks-data element becomes a String[] of issuer-name then version, kept in document
        // order.
        Hashtable p = AppUtils.parseExtInfo("<ext-info><signers><sks-data issuer-name=\"Bank\" version=\"3\"/>"
                + "<sks-data issuer-name=\"Branch\" version=\"4\"/></signers></ext-info>");
        // When need-sign is absent the parser puts "no". A missing action or attaches stays null,
        // while the x509 signer list comes back as an empty Vector.
        assertEquals("no", p.get("req.need.sign"));
        assertNull(p.get("oper.action"));
        assertNull(p.get("req.file.attaches"));
        Vector sks = (Vector) p.get("req.signers.sks");
        assertEquals(List.of("Bank", "3"), List.of((String[]) sks.get(0)));
        assertEquals(List.of("Branch", "4"), List.of((String[]) sks.get(1)));
        assertTrue(((Vector) p.get("req.signers.x509")).isEmpty());

        // The parser rejects three inputs with SAXException: a root that is neither ExtInfo nor
        // ext-info, a version 1 File element without a fileLink, and a document that is not
        // closed.
        assertThrows(SAXException.class, () -> AppUtils.parseExtInfo("<Other/>"));
        assertThrows(SAXException.class, () -> AppUtils.parseExtInfo(
                "<ExtInfo><Attach><File><originalName>a</originalName></File></Attach></ExtInfo>"));
        assertThrows(SAXException.class, () -> AppUtils.parseExtInfo("<ext-info>"));
    }
}
