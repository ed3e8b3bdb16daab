package com.taltavia.xml.dsig;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A signature algorithm named by its URI, over a JCA Signature. The algorithms come from the
 * installed factory; SafeTouch installs its own.
 */
public class SignatureMethod {
    private static Logger logger = LoggerFactory.getLogger(SignatureMethod.class);

    private static SignatureMethodFactoryImpl factory = new SignatureMethodFactoryImpl();

    /**
     * Replaces the factory that getInstance takes algorithms from.
     */
    public static void setFactory(SignatureMethodFactoryImpl signatureMethodFactory) {
        factory = signatureMethodFactory;
    }

    /**
     * Each call builds a new instance, so signature state is never shared.
     *
     * @param uri algorithm URI
     * @return a new SignatureMethod
     * @throws IllegalArgumentException if the URI is not registered, or its JCA algorithm is not
     *                                  available
     */
    public static SignatureMethod getInstance(String uri) {
        return factory.getInstance(uri);
    }

    protected String uri;
    protected Signature signature;

    protected SignatureMethod(String uri, Signature signature) {
        this.uri = uri;
        this.signature = signature;
    }

    public String getURI() {
        return uri;
    }

    public void initSign(PrivateKey key) throws InvalidKeyException {
        signature.initSign(key);
    }

    public void initVerify(PublicKey key) throws InvalidKeyException {
        signature.initVerify(key);
    }

    /**
     * Verifies with key, the key of the signer's certificate cert.
     */
    public void initVerify(X509Certificate cert, PublicKey key) throws InvalidKeyException {
        if (logger.isDebugEnabled()) {
            logger.debug("initVerify: " + uri + " for " + cert.getSubjectX500Principal());
        }
        signature.initVerify(key);
    }

    public void update(byte[] data) throws SignatureException {
        signature.update(data);
    }

    public byte[] sign() throws SignatureException {
        return signature.sign();
    }

    public boolean verify(byte[] signatureValue) throws SignatureException {
        return signature.verify(signatureValue);
    }
}
