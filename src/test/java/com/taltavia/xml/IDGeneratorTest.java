/*
 * Checks that IDGenerator, counting up from Res0, hands out only values that no Id attribute
 * anywhere in the parsed tree already holds.
 */
package com.taltavia.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taltavia.test.TestPki;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class IDGeneratorTest {

    @Test
    void skipsIdsAlreadyInTheDocument() throws Exception {
        Element root = TestPki.parse("<doc Id=\"Res0\"><a Id=\"Res2\"/><b><c Id=\"Res3\"/></b><d id=\"Res4\"/></doc>")
                .getDocumentElement();
        IDGenerator ids = new IDGenerator("Res", 0);
        assertEquals("Res1", ids.generate(root));
        // Res2 and Res3 are taken, but Res4 appears only under a lowercase id attribute, which
        // does not count, so Res4 is handed out.
        assertEquals("Res4", ids.generate(root));
        assertEquals("Res5", ids.generate((Element) root.getFirstChild()));
    }
}
