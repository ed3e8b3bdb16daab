/*
 * Checks the bytes buildTLV produces with the bundled stylesheet for each kind of document:
 * payment, group, free message and any other, chosen by which elements are present. It also checks
 * the document_type rules. Expected bytes come from tlv, which writes a fixed header ending in the
 * class byte, then one TLV per tag and value.
 */
package ru.fentetec.web.xmlsig.safetouch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taltavia.test.TestPki;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** buildTLV with the bundled basic-pi.xsl (the global resolver's default). */
class BuildTlvTest {

    private static final Charset CP1251 = Charset.forName("windows-1251");

    /** TLV.java's layout: tag, two length bytes (big-endian), value. */
    private static byte[] tlv(int docClass, Object... tagValue) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] { 1, 0, 2, 0x35, 0x35, 2, 0, 1, (byte) docClass });
        // Arguments alternate an Integer tag and either a String (encoded in windows-1251) or a
        // byte array. Lengths must fit in two bytes, because only their low 16 bits are written.
        for (int i = 0; i < tagValue.length; i += 2) {
            Object v = tagValue[i + 1];
            byte[] b = v instanceof String ? ((String) v).getBytes(CP1251) : (byte[]) v;
            o.write((Integer) tagValue[i]);
            // ByteArrayOutputStream.write keeps only the low eight bits, so these two calls write
            // the length high byte first.
            o.write(b.length >> 8);
            o.write(b.length);
            o.writeBytes(b);
        }
        return o.toByteArray();
    }

    private static byte[] build(String xml, byte[] digest) throws Exception {
        return new SafeTouchCanonicalizer().buildTLV(TestPki.parse(xml).getDocumentElement(), digest);
    }

    @Test
    void documentTypeDGivesInfoblockGroupFreeAndAutoMessages() throws Exception {
        // 300 bytes need the two length bytes 0x01 and 0x2C, and the digest is expected whole
        // under tag 0xff.
        byte[] digest = new byte[300]; // uncontrolled data is never cut to 128 bytes
        Arrays.fill(digest, (byte) 0x5a);
        // In windows-1251 each Cyrillic letter is one byte, so the value's byte length equals its
        // character count.
        String payee = "ООО \"Ромашка\"";
        byte[] pay = build("<p:payment xmlns:p='urn:p' document_type='d'><p:amount> 1234.5 </p:amount>"
                + "<currency>RUB</currency><x><payee-bic>044525225</payee-bic></x>"
                + "<payee-account>40702810900000000001</payee-account><payee-inn>7700000000</payee-inn>"
                + "<payee-name>" + payee + "</payee-name></p:payment>", digest);
        // Payment fields are expected in a fixed tag order, not document order. The BIC is found
        // even though it is nested in x. The prefixed amount is trimmed and given in cents, so
        // 1234.5 becomes 123450.
        assertArrayEquals(tlv(0x01, 0x81, "044525225", 0x82, "7700000000", 0x83, payee,
                0x84, "40702810900000000001", 0x85, "123450", 0x86, "RUB", 0xff, digest), pay);

        byte[] d = { 9, 8 };
        // 30000000.00 in cents is 3000000000, above the int maximum of 2147483647, and it is still
        // expected in full.
        assertArrayEquals(tlv(0x01, 0x81, "1", 0x85, "3000000000", 0xff, d), // past int's cents
                build("<p document_type='d'><amount>30000000.00</amount><payee-bic>1</payee-bic></p>", d));
        // doc-count makes the document a group, and 0.5 comes out as 050.
        assertArrayEquals(tlv(0x03, 0x88, "3", 0x85, "050", 0x86, "USD", 0xff, d),
                build("<g document_type='d'><amount>0.5</amount><currency>USD</currency><doc-count>3</doc-count></g>", d));
        // 0.059 comes out as 05, so digits past cents are dropped, not rounded.
        assertArrayEquals(tlv(0x03, 0x88, "1", 0x85, "05", 0xff, d),
                build("<g document_type='d'><amount>0.059</amount><doc-count>1</doc-count></g>", d));

        String longLine = "L".repeat(200); // strings are cut to 128 bytes
        // Lines are expected in number order whatever their document order, with inner runs of
        // spaces collapsed and the ends trimmed.
        assertArrayEquals(tlv(0xff, 0xf1, "a", 0xf2, "b c", 0xf3, "L".repeat(128), 0xf4, "d", 0xf5, "e", 0xff, d),
                build("<f document_type='d'><line5>e</line5><line1>a</line1><line2> b  c </line2>"
                        + "<line3>" + longLine + "</line3><line4>d</line4></f>", d));

        byte[] auto = tlv(0x10, 0x11, "AUTO", 0xff, d);
        // An element with none of the payment, group or free fields gets the AUTO message.
        assertArrayEquals(auto, build("<note document_type='d'><text>hi</text></note>", d));
    }

    @Test
    void documentTypeAIsAutosignAndAnyOtherIsAnError() throws Exception {
        byte[] d = { 1, 2, 3 };
        // Type a gives the AUTO message even though a payee BIC is present.
        assertArrayEquals(tlv(0x10, 0x11, "AUTO", 0xff, d),
                build("<p document_type='a'><payee-bic>044525225</payee-bic></p>", d));
        assertThrows(RuntimeException.class, () -> build("<p document_type='x'><payee-bic>1</payee-bic></p>", d));
        // A missing document_type is rejected just like an unknown one.
        assertThrows(RuntimeException.class, () -> build("<p><payee-bic>1</payee-bic></p>", d));
    }
}
