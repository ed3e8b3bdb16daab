package com.taltavia.xml.dsig;

import com.taltavia.xml.dsig.transform.W3CCanonicalizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * One Reference of a signature being verified, and the result of its check.
 */
public class ObjectValidity {

    /** true when the digest of the referenced data matches */
    public boolean valid;
    /** why the reference is not valid, or null */
    public String error;
    /** 0 for an external URI, 1 for a local Id */
    public int locationType;
    public String location;
    public String type;
    /** DigestMethod algorithm URI */
    public String digestMethod;
    /** declared digest value */
    public byte[] digest;

    Vector<Transform> transforms = new Vector<Transform>();

    public ObjectValidity(int locationType, String location, String type) {
        this.locationType = locationType;
        this.location = location;
        this.type = type;
    }

    public void addTransform(Transform transform) {
        transforms.addElement(transform);
    }

    /**
     * Digests the referenced data after the listed transforms, with the W3C canonicalization when
     * they leave no octets, and compares it with the declared digest.
     *
     * @param readBuf    buffer for reading external data
     * @param objectHash Object elements of the signature by Id
     * @throws SignatureVerifyException if the data cannot be found or transformed
     */
    public void verify(byte[] readBuf, Hashtable objectHash) throws SignatureVerifyException {
        valid = false;
        DigestMethod digester = DigestMethod.getInstance(digestMethod);
        if (digester == null) {
            throw new SignatureVerifyException("Unknown digest algorithm [" + digestMethod + "] in reference " + location);
        }
        if (digest == null) {
            throw new SignatureVerifyException("No DigestValue in reference " + location);
        }
        TransformObject to;
        if (locationType == 1) {
            Element object = location == null ? null : (Element) objectHash.get(location);
            if (object == null) {
                throw new SignatureVerifyException("Object with Id '" + location + "' not found.");
            }
            to = new TransformObject(object);
        } else {
            to = new TransformObject(null);
            to.set(read(readBuf));
        }
        try {
            for (Transform transform : transforms) {
                transform.transform(to);
            }
            if (to.getOctets() == null) {
                new W3CCanonicalizer().transform(to);
            }
        } catch (TransformException e) {
            throw new SignatureVerifyException("Reference " + location + ": " + e.getMessage());
        }
        digester.write(to.getOctets());
        valid = Arrays.equals(digest, digester.getDigest());
        error = valid ? null : "Digest value of reference " + location + " does not match.";
    }

    private byte[] read(byte[] readBuf) throws SignatureVerifyException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (InputStream is = new URL(location).openStream()) {
            int i;
            while ((i = is.read(readBuf)) != -1) {
                baos.write(readBuf, 0, i);
            }
        } catch (IOException e) {
            throw new SignatureVerifyException("Can't read reference " + location + ": " + e);
        }
        return baos.toByteArray();
    }
}
