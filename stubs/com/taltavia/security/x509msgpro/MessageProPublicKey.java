/*
 * Stand-in for com.taltavia.security.x509msgpro.MessageProPublicKey, the public key of the
 * Message-PRO crypto provider (not available to this build). It carries the certificate's own key
 * so the JDK's verifiers can take it.
 */
package com.taltavia.security.x509msgpro;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.RSAPublicKey;

/**
 * The public key of a certificate: its algorithm, its X.509 (SubjectPublicKeyInfo) encoding, and
 * for an RSA key its modulus and exponent. It is an RSAPublicKey because the JDK picks an RSA
 * verifier by the key's interface (SunRsaSign accepts only RSAPublicKey); a verifier then
 * translates the key from its encoding. For a key of another algorithm the RSA getters throw
 * UnsupportedOperationException.
 */
public class MessageProPublicKey implements RSAPublicKey {

    private final PublicKey key;
    private final byte[] encoded;

    /**
     * @throws CertificateEncodingException if the certificate has no encoded public key
     */
    public MessageProPublicKey(Certificate certificate) throws CertificateEncodingException {
        key = certificate.getPublicKey();
        encoded = key == null ? null : key.getEncoded();
        if (encoded == null) {
            throw new CertificateEncodingException("Certificate has no encoded public key");
        }
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    public BigInteger getModulus() {
        return rsaKey().getModulus();
    }

    public BigInteger getPublicExponent() {
        return rsaKey().getPublicExponent();
    }

    private RSAPublicKey rsaKey() {
        if (!(key instanceof RSAPublicKey)) {
            throw new UnsupportedOperationException("Not an RSA key: " + key.getAlgorithm());
        }
        return (RSAPublicKey) key;
    }

    @Override
    public String toString() {
        return "MessageProPublicKey [algorithm=" + getAlgorithm() + ", format=X.509, " + encoded.length + " bytes]";
    }
}
