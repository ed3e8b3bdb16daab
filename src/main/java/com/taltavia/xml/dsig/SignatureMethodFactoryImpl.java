/*
 * Maps signature algorithm URIs to a JCA algorithm name and a digest URI, and builds a fresh
 * SignatureMethod over a new java.security.Signature on each lookup. The constructor registers a
 * fixed set of URIs, addImplementation can add or replace entries later, and getInstance reads
 * them.
 */
package com.taltavia.xml.dsig;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.HashMap;

/**
 * Registry of signature algorithms: URI to JCA algorithm name and the URI of its digest.
 */
public class SignatureMethodFactoryImpl {

    protected HashMap<String, SignatureMethodDesc> implementations = new HashMap<String, SignatureMethodDesc>();

    public SignatureMethodFactoryImpl() {
        addImplementation("http://www.w3.org/2000/01/xmldsig/rsa-sha1", "SHA1withRSA", DigestMethod.URI_SHA1);
        // Both RSA-SHA1 URIs use the same JCA algorithm but are paired with different digest URIs.
        addImplementation("http://www.w3.org/2000/09/xmldsig#rsa-sha1", "SHA1withRSA", DigestMethod.URI_200009SHA1);
        addImplementation("http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withGOST_R34.10-94", "GOST3411withGOST3410", DigestMethod.URI_GOST3411);
        addImplementation("http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withBicryptSG", "GOST3411withBicryptSG", DigestMethod.URI_GOST3411);
        addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411", "GOST3411withECGOST3410", DigestMethod.URI_GOST3411);
        addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-256", "GOST3411-2012-256withECGOST3410-2012-256", DigestMethod.URI_GOST3411_2012_256);
        addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512", "GOST3411-2012-512withECGOST3410-2012-512", DigestMethod.URI_GOST3411_2012_512);
        // The JCA name "SKS" resolves only when an installed provider offers it; otherwise
        // getInstance throws for this URI.
        addImplementation("http://www.w3.org/2000/01/xmldsig/sks", "SKS", DigestMethod.URI_SHA1);
    }

    /**
     * Adding an existing URI replaces its entry.
     */
    public void addImplementation(String uri, String algorithm, String digestUri) {
        implementations.put(uri, new SignatureMethodDesc(algorithm, digestUri));
    }

    /**
     * @throws IllegalArgumentException if the URI is not registered, or no installed provider
     *                                  has its JCA algorithm
     */
    public SignatureMethod getInstance(String uri) {
        SignatureMethodDesc desc = uri == null ? null : implementations.get(uri);
        if (desc == null) {
            throw new IllegalArgumentException("SignatureMethod for uri: " + uri + " not defined");
        }
        try {
            // Signature.getInstance returns a new, uninitialized object, so callers must call
            // initSign or initVerify before update.
            return new SignatureMethod(uri, Signature.getInstance(desc.algorithm));
        } catch (NoSuchAlgorithmException e) {
            // The NoSuchAlgorithmException is kept as the cause, so the missing algorithm shows in
            // the stack trace.
            throw new IllegalArgumentException("Error creating SignatureMethod for uri=" + uri + ". No such algorithm: " + desc.algorithm, e);
        }
    }

    protected static class SignatureMethodDesc {
        String algorithm;
        String digestUri;

        SignatureMethodDesc(String algorithm, String digestUri) {
            this.algorithm = algorithm;
            this.digestUri = digestUri;
        }
    }
}
