/*
 * Tests ExtInf, which reads an ExtInfo block of attachments into a table from manifest URI to file
 * path and a second table of original names, and whose clone copies the files. Bare file links
 * resolve inside TMPFILESDIR, read from the properties file named by the cfg.file system property.
 * restoreCfg puts that property back after each test.
 */
package com.taltavia.xml.dsig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.test.TestPki;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class ExtInfTest {

    @TempDir
    Path dir;

    /**
     * Read when the test instance is created, before any test changes it, so restoreCfg can put it
     * back or clear it.
     */
    private final String cfgFile = System.getProperty("cfg.file");

    @AfterEach
    void restoreCfg() {
        TestPki.restore("cfg.file", cfgFile);
    }

    @Test
    void parsesPutsBareLinksInTmpDirAndClonesTheFilesThere() throws Exception {
        Path tmp = dir.resolve("tmpfiles");
        Path cfg = dir.resolve("cfg.properties");
        // Backslashes become forward slashes because Properties.load reads a backslash as an
        // escape, which would strip a Windows path's separators.
        Files.writeString(cfg, "TMPFILESDIR=" + tmp.toString().replace("\\", "/") + "\n");
        System.setProperty("cfg.file", cfg.toString());
        Files.createDirectories(tmp);
        Files.writeString(tmp.resolve("one"), "first attachment");
        Path two = Files.writeString(dir.resolve("two"), "second attachment");

        String xml = "<ExtInfo><Attach><File><fileLink>one</fileLink><originalName>one.txt</originalName>"
                + "<manifestURI>att/one</manifestURI></File><File><fileLink>" + two + "</fileLink>"
                + "<manifestURI>att/two</manifestURI></File></Attach></ExtInfo>";
        ExtInf ext = new ExtInf(xml);
        // The bare link "one" is joined to TMPFILESDIR, while the absolute link to two is kept as
        // given.
        assertEquals(tmp + File.separator + "one", ext.getFileTable().getProperty("att/one"));
        assertEquals(two.toString(), ext.getFileTable().getProperty("att/two"));
        assertEquals("one.txt", ext.getOriginalNameTable().getProperty("att/one"));
        // A File without originalName yields an empty string, not null.
        assertEquals("", ext.getOriginalNameTable().getProperty("att/two"));
        assertEquals(xml, ext.toString());

        // The clone copies each attachment into TMPFILESDIR under a fresh 16-hex-digit name and
        // points its own table at those names.
        ExtInf copy = (ExtInf) ext.clone();
        Properties links = copy.getFileTable();
        assertEquals(2, links.size());
        for (String uri : new String[] {"att/one", "att/two"}) {
            String link = links.getProperty(uri);
            assertTrue(link.matches("[0-9a-f]{16}"), link);
            assertEquals(Files.readString(Path.of(ext.getFileTable().getProperty(uri))),
                    Files.readString(tmp.resolve(link)));
        }
        assertNotEquals(links.getProperty("att/one"), links.getProperty("att/two"));
        // Parsing the clone's text turns the bare names back into full TMPFILESDIR paths.
        Properties reread = new ExtInf(copy.toString()).getFileTable();
        assertEquals(tmp + File.separator + links.getProperty("att/two"), reread.getProperty("att/two"));
        assertEquals("one.txt", new ExtInf(copy.toString()).getOriginalNameTable().getProperty("att/one"));
    }

    @Test
    void elementFormDecodesUrisAndOtherRootsOrNoFilesGiveAnEmptyTable() throws Exception {
        // The element constructor percent-decodes manifestURI, so a%20b becomes the key "a b".
        ExtInf ext = new ExtInf(TestPki.parse("<ExtInfo><Attach><File><fileLink>/x/f</fileLink>"
                + "<manifestURI>a%20b</manifestURI></File></Attach></ExtInfo>").getDocumentElement());
        assertEquals("/x/f", ext.getFileTable().getProperty("a b"));

        ExtInf noPrefix = new ExtInf("<ExtInfo><Attach><File><fileLink>f</fileLink></File></Attach></ExtInfo>", false);
        // With the flag false and no manifestURI, the file is keyed by its position, "0".
        assertEquals("f", noPrefix.getFileTable().getProperty("0"));

        assertTrue(new ExtInf("<Other><Attach><File><fileLink>f</fileLink></File></Attach></Other>").getFileTable().isEmpty());
        // An empty Attach is left out of the text form.
        assertEquals("<ExtInfo/>", new ExtInf("<ExtInfo><Attach/></ExtInfo>").toString());
        // A DOCTYPE is refused with a SAXException.
        assertThrows(SAXException.class, () -> new ExtInf("<!DOCTYPE ExtInfo SYSTEM \"x.dtd\"><ExtInfo/>"));
    }
}
