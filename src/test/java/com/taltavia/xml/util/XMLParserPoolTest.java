/*
 * Checks the shared parser pool, which hands out and takes back builders by validation flag and
 * document size. Validating builders load the schema named in the configuration file, throw on
 * schema errors and keep the schema after the first read. The tests change the cfg.file system
 * property and put it back after each test.
 */
package com.taltavia.xml.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.test.TestPki;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

class XMLParserPoolTest {

    @TempDir
    Path dir;

    /**
     * Captured before any test runs, so restoreCfg can put the value back even when it was unset.
     */
    private final String cfgFile = System.getProperty("cfg.file");

    @AfterEach
    void restoreCfg() {
        TestPki.restore("cfg.file", cfgFile);
    }

    @Test
    void handsOutAndTakesBackBuildersBySizeAndValidation() throws Exception {
        DocumentBuilder v = XMLParserPool.getDocumentBuilder(true, 100);
        assertTrue(v.isValidating());
        XMLParserPool.putDocumentBuilder(v, 100);
        // A builder returned with size 100 is handed out again for 10_240, so both sizes fall in
        // one group.
        assertSame(v, XMLParserPool.getDocumentBuilder(true, 10_240));
        XMLParserPool.putDocumentBuilder(v, 10_241);
        // Returned with 10_241, the builder sits in a larger group: a request for 100 gets another
        // builder, while one for 50_000 gets it back.
        assertNotSame(v, XMLParserPool.getDocumentBuilder(true, 100));
        assertSame(v, XMLParserPool.getDocumentBuilder(true, 50_000));

        DocumentBuilder n = XMLParserPool.getDocumentBuilder(false, 100);
        assertFalse(n.isValidating());
        XMLParserPool.putDocumentBuilder(n, 100);
        // A non-validating builder is not given out for a validating request of the same size.
        assertNotSame(n, XMLParserPool.getDocumentBuilder(true, 100));
    }

    @Test
    void validatingBuilderThrowsSchemaErrorsAndCachesEntities() throws Exception {
        Path xsd = Files.writeString(dir.resolve("pay.xsd"), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"pay\"><xs:complexType><xs:attribute name=\"sum\" type=\"xs:int\"/>"
                + "</xs:complexType></xs:element></xs:schema>");
        // The configuration file names the schema by URI, and the builder finds that file through
        // cfg.file.
        Files.writeString(dir.resolve("cfg.properties"), "xsdFile=" + xsd.toUri() + "\n");
        System.setProperty("cfg.file", dir.resolve("cfg.properties").toString());
        String head = "<pay xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\""
                + xsd.toUri() + "\" sum=";
        DocumentBuilder b = XMLParserPool.getDocumentBuilder(true, 200);
        assertEquals("5", b.parse(new InputSource(new StringReader(head + "\"5\"/>"))).getDocumentElement().getAttribute("sum"));
        assertFalse(TestPki.held(xsd.toFile())); // cached, and the file closed
        // Content that is not a valid xs:int is thrown as a SAXParseException rather than only
        // reported.
        SAXParseException e = assertThrows(SAXParseException.class,
                () -> b.parse(new InputSource(new StringReader(head + "\"five\"/>"))));
        assertEquals(1, e.getLineNumber());

        // The schema file is overwritten with junk, yet a new builder still validates and parses,
        // so the schema read earlier is kept in memory.
        Files.writeString(xsd, "not a schema");
        DocumentBuilder fresh = XMLParserPool.getDocumentBuilder(true, 200);
        assertNotSame(b, fresh);
        assertEquals("7", fresh.parse(new InputSource(new StringReader(head + "\"7\"/>"))).getDocumentElement().getAttribute("sum"));
    }
}
