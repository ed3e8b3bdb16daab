/*
 * Tests canonicalizers found by URI through Canonicalizer.getInstance: the W3C and SKSB variants,
 * the sped-canonic variant, the inclusive and exclusive c14n forms, and SafeTouch as chosen by
 * CanonicalizeUtil from a SignedInfo element. Input reaches a canonicalizer as an Infoset built
 * either from a DOM node or from a SAX parser wrapped in NamespaceAdapter. Every result goes
 * through c14n into a byte buffer and is compared as UTF-8 text.
 */
package com.taltavia.xml.dsig;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.test.TestPki;
import com.taltavia.xml.sax.NamespaceAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Base64;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.fentetec.web.xmlsig.safetouch.SafeTouchCanonicalizer;
import ru.fentetec.web.xmlsig.safetouch.res.SafeTouchResource;

class CanonicalizerTest {

    static final String W3C = Canonicalizer.W3C;

    /** Default namespace urn:z sorts after p's urn:p; a comment, CDATA, char references, an xmlns="" child. */
    static final String DOC = "<?pi data?><!--c--><r xmlns='urn:z' xmlns:p='urn:p' z='1' p:b='2'"
            + " a='t&#9;&#10;&quot;&lt;&amp;>'><p:c>x&lt;&amp;&gt;\"&#13;<![CDATA[<y>]]></p:c><e xmlns=''/></r><?q?>";

    /** By the rules: n1: for the element's namespace, unprefixed attributes first, declarations dropped. */
    static final String DOC_C14N = "<?pi data?>\n<n1:r xmlns:n1=\"urn:z\" a=\"t&#x9;&#xA;&quot;&lt;&amp;>\" z=\"1\""
            + " n2:b=\"2\" xmlns:n2=\"urn:p\"><n1:c xmlns:n1=\"urn:p\">x&lt;&amp;&gt;\"&#xD;&lt;y&gt;</n1:c><e></e></n1:r>\n<?q?>\n";

    /**
     * Runs one canonicalization into memory and decodes the bytes as UTF-8, so expected output can
     * be written as plain string literals.
     */
    static String c14n(Canonicalizer c, Infoset in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.canonicalize(in, out);
        return out.toString(UTF_8);
    }

    /**
     * The JDK SAXParser's getParser() gives the SAX1 Parser interface, which is wrapped in
     * NamespaceAdapter and fed from the string, giving a SAX-driven Infoset to set beside the DOM
     * one.
     */
    static Infoset sax(String xml) throws Exception {
        NamespaceAdapter na = new NamespaceAdapter(SAXParserFactory.newInstance().newSAXParser().getParser());
        na.setInputSource(new InputSource(new StringReader(xml)));
        return new Infoset(na);
    }

    /**
     * Unlike TestPki.parse this DOM is namespace aware; the inclusive and exclusive c14n tests and
     * the CanonicalizeUtil test feed their nodes from it.
     */
    static Document nsParse(String xml) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF_8)));
    }

    @Test
    void w3cAndSksbGiveTheRuleBytesOnDomAndSaxAlike() throws Exception {
        // Both URIs must yield exactly DOC_C14N from DOM and from SAX input, and each input is run
        // twice on one instance so that a reused canonicalizer is covered.
        for (String uri : new String[] {W3C, W3C + "#SKSB"}) {
            Canonicalizer c = Canonicalizer.getInstance(uri);
            assertEquals(uri, c.getURI());
            Document doc = TestPki.parse(DOC);
            assertEquals(DOC_C14N, c14n(c, new Infoset(doc)), uri);
            assertEquals(DOC_C14N, c14n(c, new Infoset(doc)), uri + " reused"); // cached visitor, new writer
            assertEquals(DOC_C14N, c14n(c, sax(DOC)), uri + " SAX");
            assertEquals(DOC_C14N, c14n(c, sax(DOC)), uri + " SAX reused");
        }
        // Unknown and null URIs return null here, whereas SignatureMethod.getInstance throws for
        // them.
        assertNull(Canonicalizer.getInstance("urn:unknown"));
        assertNull(Canonicalizer.getInstance(null));
    }

    @Test
    void spedTakesTheFirstChildOfSpedData() throws Exception {
        Canonicalizer c = Canonicalizer.getInstance("http://www.ftc.ru/2004/04/sped-canonic-0#");
        // From a tree holding SPEDData, only its first element child d is written, with attributes
        // sorted and no trailing newline; the sibling x and the header h are left out.
        Element env = TestPki.parse("<env><h/><SPEDData><d b='2' a='1'>t</d><x/></SPEDData></env>").getDocumentElement();
        assertEquals("<d a=\"1\" b=\"2\">t</d>", c14n(c, new Infoset(env)));
        // Starting at the document node gives the same bytes as starting at env.
        assertEquals("<d a=\"1\" b=\"2\">t</d>", c14n(c, new Infoset(env.getOwnerDocument())));
        String plain = "<d b='2' a='1'><e/></d>";
        // Without SPEDData the whole root is written and, unlike the case above, a newline follows
        // it.
        assertEquals("<d a=\"1\" b=\"2\"><e></e></d>\n", c14n(c, new Infoset(TestPki.parse(plain).getDocumentElement())));
        assertEquals("<d a=\"1\" b=\"2\"><e></e></d>\n", c14n(c, sax(plain)));
    }

    @Test
    void aReusedAdapterForgetsTheScopesOfAnAbortedParse() throws Exception {
        Canonicalizer c = Canonicalizer.getInstance(W3C);
        NamespaceAdapter na = new NamespaceAdapter(SAXParserFactory.newInstance().newSAXParser().getParser());
        // The input stops inside b, so the parse throws while the urn:x default namespace is still
        // open on a.
        na.setInputSource(new InputSource(new StringReader("<a xmlns='urn:x'><b>")));
        assertThrows(Exception.class, () -> c14n(c, new Infoset(na)));
        na.setInputSource(new InputSource(new StringReader("<c/>")));
        // The second parse on the same adapter must show c with no namespace at all, which holds
        // only if the scope left over from the aborted parse was dropped.
        assertEquals("<c></c>\n", c14n(c, new Infoset(na)));
    }

    /**
     * b:x sits under a's default namespace urn:a and a prefix u that nothing uses; x also holds a
     * comment.
     */
    static final String NS = "<a xmlns='urn:a' xmlns:u='urn:u'><b:x xmlns:b='urn:b' k='v'><!--c--><y/></b:x></a>";

    @Test
    void apacheAdaptersGiveInclusiveAndExclusiveC14n() throws Exception {
        Node x = nsParse(NS).getDocumentElement().getFirstChild();
        // The inclusive form carries every declaration in scope on x, the unused u included, and
        // drops the comment.
        assertEquals("<b:x xmlns=\"urn:a\" xmlns:b=\"urn:b\" xmlns:u=\"urn:u\" k=\"v\"><y></y></b:x>",
                c14n(Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"), new Infoset(x)));
        // The exclusive form declares only what is visibly used: b on x, and the default urn:a
        // first on y, the element that uses it.
        assertEquals("<b:x xmlns:b=\"urn:b\" k=\"v\"><y xmlns=\"urn:a\"></y></b:x>",
                c14n(Canonicalizer.getInstance("http://www.w3.org/2001/10/xml-exc-c14n#"), new Infoset(x)));
        // The exclusive form fails with an IOException when given SAX input.
        assertThrows(java.io.IOException.class,
                () -> c14n(Canonicalizer.getInstance("http://www.w3.org/2001/10/xml-exc-c14n#"), sax(NS)));
    }

    @Test
    void safeTouchGivesW3cBytesAndReadsMetaXslThroughCanonicalizeUtil() throws Exception {
        // The stylesheet bytes are hashed with MD5, and the digest, in base64url without padding,
        // becomes the md5 query value of the METAXSL URL.
        byte[] xsl = new SafeTouchResource("basic-pi.xsl").get().openStream().readAllBytes();
        String url = "http://www.xsl-provider.example/stylesheets/basic-pi.xsl?md5="
                + Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("MD5").digest(xsl));
        Element si = TestPki.parse("<SignedInfo><CanonicalizationMethod Algorithm='" + SafeTouchCanonicalizer.uri
                + "' METAXSL='" + url + "'/><z b='1' a='2'/></SignedInfo>").getDocumentElement();
        // The Algorithm attribute of the CanonicalizationMethod child selects SafeTouch, and
        // METAXSL is handed on as an auxiliary parameter.
        Canonicalizer c = CanonicalizeUtil.getCanonicalizer(si);
        assertTrue(c instanceof SafeTouchCanonicalizer);
        assertEquals(url, c.getAuxParameters().get("METAXSL"));
        String expected = "<SignedInfo><CanonicalizationMethod Algorithm=\"" + SafeTouchCanonicalizer.uri
                + "\" METAXSL=\"" + url + "\"></CanonicalizationMethod><z a=\"2\" b=\"1\"></z></SignedInfo>\n";
        // For this input SafeTouch gives the W3C result: sorted attributes, empty elements written
        // out in full, and a trailing newline.
        assertEquals(expected, new String(CanonicalizeUtil.getCanonic(si), UTF_8));

        si.getFirstChild().getAttributes().getNamedItem("METAXSL").setNodeValue("http://h/missing.xsl?md5=AA");
        // A METAXSL file that cannot be found makes the lookup throw a RuntimeException.
        assertThrows(RuntimeException.class, () -> CanonicalizeUtil.getCanonicalizer(si));
        si.removeChild(si.getFirstChild()); // no CanonicalizationMethod: W3C
        assertEquals(CanonicalizerW3C.class, CanonicalizeUtil.getCanonicalizer(si).getClass());
        assertEquals("<SignedInfo><z a=\"2\" b=\"1\"></z></SignedInfo>\n", new String(CanonicalizeUtil.getCanonic(si), UTF_8));
    }

    @Test
    void canonicalizeUtilUsesTheNamedAlgorithm() throws Exception {
        Element si = nsParse("<SignedInfo xmlns='urn:s' xmlns:u='urn:u'><CanonicalizationMethod"
                + " Algorithm='http://www.w3.org/2001/10/xml-exc-c14n#'/></SignedInfo>").getDocumentElement();
        // Only xmlns="urn:s" is kept, since u is never used; exclusive output has no trailing
        // newline.
        assertEquals("<SignedInfo xmlns=\"urn:s\"><CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\">"
                + "</CanonicalizationMethod></SignedInfo>", new String(CanonicalizeUtil.getCanonic(si), UTF_8));
    }
}
