/*
 * Runs transforms looked up by URI on a TransformObject and checks the octets they leave. The
 * cases are the 1999 canonical form, zlib compression chained after it, exclusive canonicalization
 * with and without comments, and refusal of input of the wrong kind.
 */
package com.taltavia.xml.dsig.transform;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taltavia.test.TestPki;
import com.taltavia.xml.dsig.Transform;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.TransformObject;

import java.io.ByteArrayInputStream;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class TransformTest {

    static final String W3C = "http://www.w3.org/TR/1999/WD-xml-c14n-19991115";
    static final String EXC = "http://www.w3.org/2001/10/xml-exc-c14n#";
    static final String ZLIB = "http://www.ftc.ru/xmldsig#zlib";

    /**
     * Looks up a transform, checks that it reports the requested URI, applies it in place and
     * requires type 0 afterwards, the type an octet result leaves. The object keeps the result, so
     * calls can be chained on one object.
     */
    static byte[] run(String uri, TransformObject o) throws TransformException {
        Transform t = Transform.getInstance(uri);
        assertEquals(uri, t.getURI());
        t.transform(o);
        assertEquals(0, o.getType());
        return o.getOctets();
    }

    @Test
    void w3cThenZlibInflatesBackToTheCanonicalBytes() throws Exception {
        Element doc = TestPki.parse("<d xmlns:p='urn:p' p:k='1' b='2'><e>&lt;\u00e9</e></d>").getDocumentElement();
        TransformObject o = new TransformObject(doc);
        // In the expected form, attributes are sorted with b before the prefixed one, and prefix p
        // is rewritten as n1 with its declaration last. The escaped less-than is kept and a
        // newline is added at the end.
        String c14n = "<d b=\"2\" n1:k=\"1\" xmlns:n1=\"urn:p\"><e>&lt;\u00e9</e></d>\n";
        assertEquals(c14n, new String(run(W3C, o), UTF_8));

        // Reuses o, which now holds the canonical octets, so zlib compresses exactly those bytes.
        byte[] z = run(ZLIB, o);
        Inflater inf = new Inflater();
        inf.setInput(z);
        // 100 bytes exceed the canonical text's length, so one inflate call returns all of it, and
        // finished confirms that the stream ended.
        byte[] back = new byte[100];
        int n = inf.inflate(back);
        assertEquals(true, inf.finished());
        assertEquals(c14n, new String(back, 0, n, UTF_8));

        assertEquals(ZLIB, Transform.getInstance(ZLIB).createTransformElement(doc.getOwnerDocument()).getAttribute("Algorithm"));
        // An unknown URI yields null rather than an exception.
        assertNull(Transform.getInstance("urn:none"));
    }

    @Test
    void exclusiveTransformsWithAndWithoutComments() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Node x = f.newDocumentBuilder().parse(new ByteArrayInputStream(
                "<a xmlns='urn:a' xmlns:u='urn:u'><b:x xmlns:b='urn:b' k='v'><!--c--><y/></b:x></a>".getBytes(UTF_8)))
                .getDocumentElement().getFirstChild();
        // Only the subtree of b:x is canonicalized. The unused xmlns:u is dropped, the inherited
        // default namespace is written on y (the element that uses it), and the comment is
        // removed.
        assertEquals("<b:x xmlns:b=\"urn:b\" k=\"v\"><y xmlns=\"urn:a\"></y></b:x>",
                new String(run(EXC, new TransformObject(x)), UTF_8));
        assertEquals("<b:x xmlns:b=\"urn:b\" k=\"v\"><!--c--><y xmlns=\"urn:a\"></y></b:x>",
                new String(run(EXC + "WithComments", new TransformObject(x)), UTF_8));
    }

    @Test
    void eachTransformRefusesTheWrongObjectType() throws Exception {
        // An object built on a null node and given bytes through set holds octets, which both
        // exclusive variants refuse.
        TransformObject octets = new TransformObject(null);
        octets.set(new byte[] {1});
        assertThrows(TransformException.class, () -> Transform.getInstance(EXC).transform(octets));
        assertThrows(TransformException.class, () -> Transform.getInstance(EXC + "WithComments").transform(octets));
        TransformObject dom = new TransformObject(TestPki.parse("<a/>"));
        assertThrows(TransformException.class, () -> Transform.getInstance(ZLIB).transform(dom));
        // The refused zlib call leaves the type at 1, the type of an object built on a DOM node.
        assertEquals(1, dom.getType());
    }
}
