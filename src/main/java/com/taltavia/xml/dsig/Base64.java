package com.taltavia.xml.dsig;

import java.io.IOException;
import java.io.Writer;

/**
 * Base64 encoding of binary data as the signature elements carry it (DigestValue, SignatureValue,
 * X509Certificate, Object content).
 */
public class Base64 {

    private Base64() {
    }

    /**
     * @param data bytes to encode
     * @return the Base64 text of data, on one line
     */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Writes the Base64 text of len bytes of data, starting at off, to writer.
     */
    public static void encode(byte[] data, int off, int len, Writer writer) throws IOException {
        byte[] part = new byte[len];
        System.arraycopy(data, off, part, 0, len);
        writer.write(encode(part));
    }

    /**
     * Decodes Base64 text. Line breaks, indentation and any other character outside the Base64
     * alphabet are skipped, as element text in a signature carries them.
     */
    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
