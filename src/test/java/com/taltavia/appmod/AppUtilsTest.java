/*
 * Exercises the AppUtils helpers. It reads a request from a stream, either as raw XML or as an
 * HTTP POST body, and checks validateReply's field rules for each action. It also covers splitting
 * a detached request and rebuilding it, hex conversion, substring removal and password prompting.
 * The cfg.file property is saved when the test instance is built and restored after each test,
 * because formRequestMode3 reads its root name from that file.
 */
package com.taltavia.appmod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.taltavia.test.TestPki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class AppUtilsTest {

    @TempDir
    Path dir;

    private final String cfgFile = System.getProperty("cfg.file");

    @AfterEach
    void restoreCfg() {
        TestPki.restore("cfg.file", cfgFile);
    }

    /**
     * Encodes the text as UTF-8 and names the same charset, so non-ASCII content must survive the
     * read.
     */
    private static AppDocumentContainer read(String s) throws Exception {
        return AppUtils.getRootElement(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), "UTF-8");
    }

    @Test
    void readsARawRequestAndAnHttpPostFromAStream() throws Exception {
        // Blank lines and the XML declaration are skipped. The raw bytes span exactly the first
        // element, inner newlines included, and the trailing <next/> is left out.
        AppDocumentContainer raw = read("\n\n<?xml version=\"1.0\"?>\n<req n=\"1\">\n  <pay>Привет</pay>\n</req>\n<next/>\n");
        assertEquals("<req n=\"1\">\n  <pay>Привет</pay>\n</req>", new String(raw.getRawBytes(), StandardCharsets.UTF_8));
        assertEquals("req", raw.getRawElement().getTagName());
        assertEquals("Привет", raw.getRawElement().getTextContent().trim());

        // With a prefixed root, the raw bytes still end at the matching </x:req>.
        AppDocumentContainer ns = read("<x:req xmlns:x=\"urn:x\"><x:a/>\n<x:b/></x:req>\n<other/>");
        assertEquals("<x:req xmlns:x=\"urn:x\"><x:a/>\n<x:b/></x:req>", new String(ns.getRawBytes(), StandardCharsets.UTF_8));

        String body = "<req><pay>Привет</pay></req>";
        // Content-Length counts bytes: the body is 28 chars but 34 bytes, since each of the 6
        // Cyrillic letters takes 2 bytes in UTF-8.
        int len = body.getBytes(StandardCharsets.UTF_8).length;
        AppDocumentContainer post = read("POST / HTTP/1.1\r\nHost: h\r\nContent-Length: " + len
                + "\r\nContent-Type: text/xml\r\n\r\n" + body);
        assertEquals(body, new String(post.getRawBytes(), StandardCharsets.UTF_8));
        // The first child is pay because the body has no whitespace between the elements.
        assertEquals("pay", ((Element) post.getRawElement().getFirstChild()).getTagName());

        // A non-XML content type gives an IOException, and so does input that holds no element.
        assertThrows(IOException.class, () -> read("POST / HTTP/1.1\r\nContent-Length: 7\r\n"
                + "Content-Type: application/json\r\n\r\n<req/>"));
        assertThrows(IOException.class, () -> read("\n\n"));
    }

    /**
     * The aux id and url keys are put only when non-null, so a test can leave a key out
     * altogether.
     */
    private static Hashtable ext(String action, String auxDocId, String url) {
        Hashtable h = new Hashtable();
        h.put("oper.action", action);
        if (auxDocId != null) h.put("req.srv.auxilary.doc.id", auxDocId);
        if (url != null) h.put("oper.url", url);
        return h;
    }

    @Test
    void validateReplyChecksTheFieldsOfEachAction() throws Exception {
        String data = "<doc/>";
        // "response" passes with data and no url. An empty action with an aux id passes.
        // echo-response passes with an aux id and no data. echo-forward passes with an aux id and
        // a url, even when the data is not XML.
        AppUtils.validateReply(data, ext("response", null, null));
        AppUtils.validateReply(data, ext("", "7", ""));
        AppUtils.validateReply(null, ext("echo-response", "7", null));
        AppUtils.validateReply("not xml", ext("echo-forward", "7", "http://h/"));
        // Failures: "response" with a url or without data, and echo-response with data or without
        // an aux id. echo-forward fails without a url, forward fails without data, and any call
        // fails with no ext table at all.
        assertThrows(AppmodProtocolException.class, () -> AppUtils.validateReply(data, ext("response", null, "http://h/")));
        assertThrows(AppmodProtocolException.class, () -> AppUtils.validateReply(null, ext("response", null, null)));
        assertThrows(AppmodProtocolException.class, () -> AppUtils.validateReply(data, ext("echo-response", "7", null)));
        assertThrows(AppmodProtocolException.class, () -> AppUtils.validateReply(null, ext("echo-response", null, null)));
        assertThrows(AppmodProtocolException.class, () -> AppUtils.validateReply(null, ext("echo-forward", "7", null)));
        assertThrows(AppmodProtocolException.class, () -> AppUtils.validateReply(null, ext("forward", "7", "http://h/")));
        assertThrows(AppmodProtocolException.class, () -> AppUtils.validateReply(data, null));
    }

    @Test
    void detachedRequestSplitsIntoDataAndExtInfo() throws Exception {
        Element e = AppUtils.getDocumentElement("<approot><application-data>\n <pay a=\"1\">5</pay></application-data>"
                + "<ext-info action=\"request\"><signers/></ext-info></approot>");
        // Element 0 is the markup of application-data's content with the leading whitespace
        // dropped. Element 1 is the ext-info element as written.
        String[] req = AppUtils.getDetachedRequest(e);
        assertEquals("<pay a=\"1\">5</pay>", req[0]);
        assertEquals("<ext-info action=\"request\"><signers/></ext-info>", req[1]);
        // An empty application-data and a missing ext-info give two nulls.
        assertArrayEquals(new String[2], AppUtils.getDetachedRequest(AppUtils.getDocumentElement(
                "<approot><application-data/></approot>")));
        // Whitespace-only application-data counts as empty.
        assertArrayEquals(new String[] {null, "<ext-info action=\"echo-response\"/>"}, AppUtils.getDetachedRequest(
                AppUtils.getDocumentElement("<approot>\n <application-data>\n </application-data>\n"
                        + " <ext-info action=\"echo-response\"/>\n</approot>")));
        assertNull(AppUtils.getDetachedRequest(null));
        assertThrows(Exception.class, () -> AppUtils.getDocumentElement("<a>"));
    }

    @Test
    void formRequestMode3WrapsInTheConfiguredRoot() throws Exception {
        // The default root is approot: the data goes inside application-data and ext-info follows
        // it.
        String[] req = {"<pay/>", "<ext-info/>"};
        assertEquals("<approot><application-data><pay/></application-data><ext-info/></approot>",
                AppUtils.formRequestMode3(req));
        // appRootElement renames the root. A null ext-info is left out and null data gives an
        // empty application-data.
        Path cfg = Files.writeString(dir.resolve("cfg.properties"), "appRootElement=bank-request\n");
        System.setProperty("cfg.file", cfg.toString());
        assertEquals("<bank-request><application-data/></bank-request>", AppUtils.formRequestMode3(new String[2]));
        // Splitting a formed request gives back the same two strings.
        String[] back = AppUtils.getDetachedRequest(AppUtils.getDocumentElement(AppUtils.formRequestMode3(req)));
        assertArrayEquals(req, back);
    }

    @Test
    void hexStringsRemoveAndPassword() {
        // Each byte becomes two lowercase hex digits: -1 gives ff and -128 gives 80. Parsing
        // accepts either case.
        byte[] bytes = {0, 10, -1, 127, -128};
        assertEquals("000aff7f80", AppUtils.toHexString(bytes));
        assertArrayEquals(bytes, AppUtils.parseHexString("000AFF7f80"));
        assertEquals("(null)", AppUtils.toHexString(null));
        // 2 × 1024 × 1024 + 1 = 2097153 bytes is over the limit and gives a marker instead of hex.
        assertEquals("(to big)", AppUtils.toHexString(new byte[2 * 1024 * 1024 + 1]));
        // A non-hex digit makes parsing give null.
        assertNull(AppUtils.parseHexString("0g"));

        assertEquals("abc", AppUtils.remove("a--b--c--", "--"));
        // Removal repeats after a cut joins a new match: "aabb" loses its middle "ab" to become
        // "ab", which is then removed too. An empty pattern leaves the input unchanged.
        assertEquals("", AppUtils.remove("aabb", "ab"));
        assertEquals("ab", AppUtils.remove("ab", ""));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each empty line prompts again, so two blank lines before "secret word" give three
        // prompts, and "next" is not read.
        String pass = AppUtils.getPassword(new ByteArrayInputStream("\n\nsecret word\nnext\n".getBytes()),
                new PrintStream(out, true), "Password: ");
        assertEquals("secret word", pass);
        assertEquals("Password: Password: Password: ", out.toString());
        // Input that ends before a password is typed gives null.
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> AppUtils.getPassword(
                new ByteArrayInputStream("\n".getBytes()), new PrintStream(out, true), "Password: ")));
    }
}
